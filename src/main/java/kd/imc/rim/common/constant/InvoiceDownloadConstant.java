package kd.imc.rim.common.constant;

import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.StringUtils;

/**
 * Settings of invoice download and collection.
 */
public class InvoiceDownloadConstant {

    /** 抵扣配置类型，即 DeductionConstant.DEDUCTION_CONFIG */
    private static final String DEDUCTION_CONFIG = "rim_deduction";
    /** 乐企通道与电子税局新平台通道，即 DeductionConstant.TAX_SUPPLIER_LQ、TAX_SUPPLIER_NEW */
    private static final String TAX_SUPPLIER_LQ = "5";
    private static final String TAX_SUPPLIER_NEW = "4";
    /** 统计金额改由新电子税局通道下载的乐企税号，逗号分隔 */
    private static final String LQ_COLLECT_ETAX_TAXNO = "leqi_taxno_collect_etax";

    /**
     * A positive whole number set under the key in the deduction settings, or the default.
     */
    public static int getPageSizeFromConfig(int defaultValue, String key) {
        return RimConfigUtils.getPageSizeFromConfig(defaultValue, DEDUCTION_CONFIG, key);
    }

    /**
     * The channel that collects for a tax number on the second channel: the new e-tax channel when
     * the deduction settings list the tax number for it, else the channel given.
     */
    public static String convertLqCollect(String taxNo, String dkType) {
        if (!TAX_SUPPLIER_LQ.equals(dkType) || StringUtils.isBlank(taxNo)) {
            return dkType;
        }
        String taxNos = RimConfigUtils.getConfig(DEDUCTION_CONFIG, LQ_COLLECT_ETAX_TAXNO);
        if (StringUtils.isNotBlank(taxNos)) {
            for (String configTaxNo : taxNos.split(",")) {
                if (taxNo.equals(configTaxNo.trim())) {
                    return TAX_SUPPLIER_NEW;
                }
            }
        }
        return dkType;
    }
}
