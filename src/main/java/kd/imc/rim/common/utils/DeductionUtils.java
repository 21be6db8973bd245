/*
 * Conversions and checks used by deduction processing. It maps risk levels, invoice sources and
 * agricultural handling types between the invoice cloud's values and local codes, and fills buyer
 * data. It recognizes small-scale agricultural rates and reads deduction settings. It also works
 * with the distributed cache: the statistics-table status is cached briefly per tax number, and
 * cached check results are removed per invoice.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;

/**
 * 抵扣相关的转换与判断
 */
public class DeductionUtils {

    /**
     * 查验结果缓存key前缀，后接发票代码与号码
     */
    public static final String CHECK_CACHE = "rim_check_";

    /**
     * The status is kept for 60 seconds before the deduction channel is asked again.
     */
    private static final int STATISTICS_STATUS_CACHE_SECONDS = 60;

    private static final List<String> DEDUCTION_PURPOSES = Arrays.asList(DeductionConstant.DEDUCTION_PURPOSE_1,
            DeductionConstant.DEDUCTION_PURPOSE_2, DeductionConstant.DEDUCTION_PURPOSE_3, DeductionConstant.DEDUCTION_PURPOSE_4);

    /**
     * 农产品：商品和服务税收分类编码以101开头(农、林、牧、渔业类产品)
     */
    private static final String AGRIC_GOODS_CODE_PREFIX = "101";

    /**
     * 小规模纳税人开具农产品的税率
     */
    private static final BigDecimal[] SMALL_SCALE_AGRIC_RATES = {new BigDecimal("0.03"), new BigDecimal("0.01")};

    private static final String RISK_LEVEL_NORMAL = "0";
    private static final String RISK_LEVEL_ABNORMAL = "1";
    private static final String AWS_RISK_LEVEL_NORMAL = "正常";
    private static final String AWS_RISK_LEVEL_ABNORMAL = "异常凭证";

    /**
     * 按配置(rim_deduction.add_buyer_info为1)补充空缺的购方税号与名称
     */
    public static void addBuyerInfo(JSONObject invoice, String taxNo, String companyName, String addFlag) {
        // Only empty buyer fields are filled, and only when the flag is exactly "1". Existing
        // values are never replaced.
        if (invoice == null || !"1".equals(addFlag)) {
            return;
        }
        if (StringUtils.isEmpty(invoice.getString("buyerTaxNo")) && StringUtils.isNotEmpty(taxNo)) {
            invoice.put("buyerTaxNo", taxNo);
        }
        if (StringUtils.isEmpty(invoice.getString("buyerName")) && StringUtils.isNotEmpty(companyName)) {
            invoice.put("buyerName", companyName);
        }
    }

    /**
     * 是否为有效的抵扣用途(1-4)
     */
    public static boolean checkDeductionPurpose(String deductionPurpose) {
        // The check is exact, so " 1" or 1 stored as a number is not accepted.
        return DEDUCTION_PURPOSES.contains(deductionPurpose);
    }

    /**
     * 当期统计表是否已生成或已确认(锁定勾选)
     */
    public static boolean checkStatisticsStatus(String taxNo, Long orgId) {
        String status = CacheHelper.get(DeductionConstant.STATISTICS_STATUS_CAHCHE + taxNo);
        if (StringUtils.isEmpty(status)) {
            // 未缓存时向抵扣通道查询当期统计状态(zt)
            DeductService service = DeductServiceFactory.newInstanceForDeduct(DeductionConstant.getDkType(taxNo), orgId);
            // When no deduction service is available, or the query fails, the status stays empty.
            // Nothing is cached, and the next call queries again.
            JSONObject result = service == null ? null : service.queryTaxperiod(taxNo);
            JSONObject data = result != null && ResultContant.isSuccess(result) ? result.getJSONObject("data") : null;
            status = data == null ? null : data.getString("zt");
            setStatisticsStatusCahche(taxNo, status);
        }
        // Status 1 (generated) and 2 (confirmed) both count as locked; 0 and unknown do not.
        return "1".equals(status) || "2".equals(status);
    }

    /**
     * 缓存统计表状态(0 未生成，1 已生成，2 已确认)，空值清除
     */
    public static void setStatisticsStatusCahche(String taxNo, String status) {
        if (StringUtils.isEmpty(status)) {
            CacheHelper.remove(DeductionConstant.STATISTICS_STATUS_CAHCHE + taxNo);
            return;
        }
        CacheHelper.put(DeductionConstant.STATISTICS_STATUS_CAHCHE + taxNo, status, STATISTICS_STATUS_CACHE_SECONDS);
    }

    /**
     * 抵扣模式转农产品加工处理方式：13 优惠(1)，14、17 非优惠(2)，15、16 部分优惠(3)
     */
    public static String convertAgricPrehandleType(String deductibleMode) {
        if (DeductionConstant.OPERATE_AGRIC_SELF_PRODUCED.equals(deductibleMode)) {
            return "1";
        }
        if (DeductionConstant.OPERATE_AGRIC_NOT_SELF_PRODUCED.equals(deductibleMode)
                || DeductionConstant.OPERATE_AGRIC_INVOICEAMOUNT.equals(deductibleMode)) {
            return "2";
        }
        if (DeductionConstant.OPERATE_AGRIC_PARTIAL_SELF_PRODUCED.equals(deductibleMode)
                || DeductionConstant.OPERATE_AGRIC_PARTIAL_INVOICEAMOUNT.equals(deductibleMode)) {
            return "3";
        }
        // Any other mode gives the empty string rather than null.
        return "";
    }

    /**
     * 发票云的风险等级(正常、异常凭证)转为发票池的风险等级(0、1)
     */
    public static String convertInvoiceRiskLevel(String awsRiskLevel) {
        if (AWS_RISK_LEVEL_NORMAL.equals(awsRiskLevel)) {
            return RISK_LEVEL_NORMAL;
        }
        if (AWS_RISK_LEVEL_ABNORMAL.equals(awsRiskLevel)) {
            return RISK_LEVEL_ABNORMAL;
        }
        // Values that are already local codes pass through unchanged. Anything else becomes null.
        return RISK_LEVEL_NORMAL.equals(awsRiskLevel) || RISK_LEVEL_ABNORMAL.equals(awsRiskLevel) ? awsRiskLevel : null;
    }

    /**
     * 发票池的风险等级转为发票云的风险等级
     */
    public static String convertInvoiceRiskLevelToAws(String riskLevel) {
        if (RISK_LEVEL_NORMAL.equals(riskLevel)) {
            return AWS_RISK_LEVEL_NORMAL;
        }
        if (RISK_LEVEL_ABNORMAL.equals(riskLevel)) {
            return AWS_RISK_LEVEL_ABNORMAL;
        }
        // Unknown levels are passed through as they are.
        return riskLevel;
    }

    /**
     * 发票来源名称转为编码：1 增值税发票管理系统，2 电子发票服务平台
     */
    public static String convertInvoiceSource(String invoiceSource) {
        if ("增值税发票管理系统".equals(invoiceSource)) {
            return "1";
        }
        if ("电子发票服务平台".equals(invoiceSource)) {
            return "2";
        }
        return "1".equals(invoiceSource) || "2".equals(invoiceSource) ? invoiceSource : null;
    }

    /**
     * 删除发票的查验结果缓存
     */
    public static void deleteCheckCache(JSONObject invoiceJson, Long invoiceType) {
        if (invoiceJson == null) {
            return;
        }
        // The key must match the one used when the result was stored. Electronic invoice types are
        // keyed by number alone, others by code and number.
        String invoiceCode = InputInvoiceTypeEnum.isEleInvoice(invoiceType) ? "" : StringUtils.trimToEmpty(invoiceJson.getString("invoiceCode"));
        CacheHelper.remove(CHECK_CACHE + invoiceCode + StringUtils.trimToEmpty(invoiceJson.getString("invoiceNo")));
    }

    /**
     * 电子税局需重试的错误码(配置rim_deduction.etax_retry_errcodes，逗号分隔)
     */
    public static List<String> getEtaxRetryErrcodes() {
        return CommonUtils.getMultiValues(RimConfigUtils.getConfig(DeductionConstant.DEDUCTION_CONFIG, "etax_retry_errcodes"));
    }

    public static boolean isAgricItems(String goodsCode) {
        return goodsCode != null && goodsCode.trim().startsWith(AGRIC_GOODS_CODE_PREFIX);
    }

    /**
     * 农产品且为小规模纳税人的征收率(3%或1%)
     */
    public static boolean isAgricItems(String goodsCode, String taxRate) {
        if (!isAgricItems(goodsCode) || StringUtils.isBlank(taxRate)) {
            return false;
        }
        String rate = taxRate.trim();
        // The rate is brought to a fraction before comparing. "3%" becomes 3 and then 0.03. "3" is
        // 1 or more, so it becomes 0.03. "0.03" stays as it is, and "1" becomes 0.01.
        BigDecimal value = BigDecimalUtil.transDecimal(rate.replace("%", ""));
        if (rate.endsWith("%") || value.compareTo(BigDecimal.ONE) >= 0) {
            value = value.movePointLeft(2);
        }
        for (BigDecimal agricRate : SMALL_SCALE_AGRIC_RATES) {
            // compareTo ignores scale, so 0.030 matches 0.03. An unparseable rate becomes 0 and
            // matches nothing.
            if (agricRate.compareTo(value) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 不下载差异统计表：配置rim_deduction.not_down_diff_table为1或含该税号
     */
    public static boolean isNotDownDiffTable(String taxNo) {
        String config = RimConfigUtils.getConfig(DeductionConstant.DEDUCTION_CONFIG, "not_down_diff_table");
        // "1" turns the setting on for every tax number. Otherwise the value is read as a list of
        // tax numbers.
        return "1".equals(config) || (StringUtils.isNotEmpty(taxNo) && CommonUtils.getMultiValues(config).contains(taxNo));
    }

    /**
     * 在结果的data中写入批次号与异步标识
     */
    public static JSONObject setBatchNo2Result(JSONObject result, String asyncFlag, String batchNo) {
        // Without a batch number the result is returned untouched.
        if (result == null || StringUtils.isEmpty(batchNo)) {
            return result;
        }
        JSONObject data = result.getJSONObject("data");
        // A missing data object is created so that the batch number always has a place in the
        // result.
        if (data == null) {
            data = new JSONObject();
            result.put("data", data);
        }
        data.put("batchNo", batchNo);
        if (StringUtils.isNotEmpty(asyncFlag)) {
            data.put("asyncFlag", asyncFlag);
        }
        return result;
    }

    /**
     * 标记为税局下载采集的发票
     */
    public static void setTaxDownCollectInfo(JSONObject invoiceJson) {
        if (invoiceJson == null) {
            return;
        }
        // Overwrites any collect type and source already present.
        invoiceJson.put("collect_type", CollectTypeEnum.PC_SHUIPAN.getCode());
        invoiceJson.put("resource", CollectTypeEnum.PC_SHUIPAN.getName());
    }
}
