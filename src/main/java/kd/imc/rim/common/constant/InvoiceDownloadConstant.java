package kd.imc.rim.common.constant;

import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.StringUtils;

/**
 * Settings of invoice download and collection.
 */
public class InvoiceDownloadConstant {

    /** 统计金额改由新电子税局通道下载的乐企税号，逗号分隔 */
    private static final String LQ_COLLECT_ETAX_TAXNO = "leqi_taxno_collect_etax";

    /**
     * A positive whole number set under the key in the deduction settings, or the default.
     */
    public static int getPageSizeFromConfig(int defaultValue, String key) {
        return RimConfigUtils.getPageSizeFromConfig(defaultValue, DeductionConstant.DEDUCTION_CONFIG, key);
    }

    /**
     * The channel that collects for a tax number on the second channel: the new e-tax channel when
     * the deduction settings list the tax number for it, else the channel given.
     */
    public static String convertLqCollect(String taxNo, String dkType) {
        if (!DeductionConstant.TAX_SUPPLIER_LQ.equals(dkType) || StringUtils.isBlank(taxNo)) {
            return dkType;
        }
        String taxNos = RimConfigUtils.getConfig(DeductionConstant.DEDUCTION_CONFIG, LQ_COLLECT_ETAX_TAXNO);
        if (StringUtils.isNotBlank(taxNos)) {
            for (String configTaxNo : taxNos.split(",")) {
                if (taxNo.equals(configTaxNo.trim())) {
                    return DeductionConstant.TAX_SUPPLIER_NEW;
                }
            }
        }
        return dkType;
    }
}
