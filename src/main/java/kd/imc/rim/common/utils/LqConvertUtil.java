/*
 * Calls the 乐企 service through the invoice-cloud forwarding channel, and turns its
 * period-selection results into the standard invoice JSON. getPeriodInvoices picks the detail
 * array of one response page by invoice type. convertPeriodInvoice maps each item of that array,
 * using getInvoiceStatus and getRiskLevel for the status and risk fields.
 */
package kd.imc.rim.common.utils;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

/**
 * 乐企通道：接口调用(经发票云转发)与乐企返回数据的转换。
 */
public class LqConvertUtil {

    /**
     * 调用乐企服务：以服务名为消息类型经发票云新通道提交，请求体中的api_type指明接口，返回可能为null
     */
    public static JSONObject invokeService(JSONObject param, String serviceName) {
        // The only extra parameter is a request id from UUID.getReqid(); the taxpayer number is
        // read from param's "nsrsbh", so param must not be null.
        Map<String, Object> params = new HashMap<>(4);
        params.put("reqid", UUID.getReqid());
        return AwsFpyService.newInstance().postAppJsonByTenantNew(serviceName, null, param, params,
                param.getString("nsrsbh"), true);
    }

    /**
     * 异步任务尚在税局处理中，需稍后再查
     */
    public static boolean isAsyncRetry(JSONObject result) {
        return result != null && ErrorType.ETAX_HANDLING_1.getCode().equals(result.getString("errcode"));
    }

    /**
     * 乐企发票状态(fpzt 01正常 02作废 03红冲 04部分红冲 05全额红冲)与锁定状态(sdzt 01锁定)转为发票状态
     */
    public static String getInvoiceStatus(String fpzt, String sdzt) {
        // A lock flag of "01" wins over any fpzt and yields "4"; otherwise fpzt "01" gives "0",
        // "05" gives "8", and an unlisted code such as "06" is passed through unchanged.
        if ("01".equals(sdzt)) {
            return "4";
        }
        if (fpzt == null) {
            return null;
        }
        switch (fpzt) {
            case "01":
                return "0";
            case "02":
                return "2";
            case "03":
                return "3";
            case "04":
                return "7";
            case "05":
                return "8";
            default:
                return fpzt;
        }
    }

    /**
     * 是否异常凭证(sfycpz Y是 N否)转为风险等级
     */
    public static String getRiskLevel(String sfycpz) {
        // Empty input gives null, "Y" gives "异常凭证", and every other non-empty value, including "N"
        // or lowercase "y", gives "正常".
        if (StringUtils.isEmpty(sfycpz)) {
            return null;
        }
        return "Y".equals(sfycpz) ? "异常凭证" : "正常";
    }

    /**
     * 取一页明细：发票fpmx，海关缴款书hgjksmx(或jksmx)，代扣代缴完税凭证dkdjmx
     */
    public static JSONArray getPeriodInvoices(Long invoiceType, JSONObject data) {
        if (data == null) {
            return null;
        }
        // Customs payment books are read from "hgjksmx" first, and from "jksmx" only when that key
        // is absent; all other types, including null, read "fpmx".
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            JSONArray hgjksmx = data.getJSONArray("hgjksmx");
            return hgjksmx != null ? hgjksmx : data.getJSONArray("jksmx");
        }
        if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
            return data.getJSONArray("dkdjmx");
        }
        return data.getJSONArray("fpmx");
    }

    /**
     * 当期勾选明细转为标准发票
     */
    public static JSONArray convertPeriodInvoice(JSONArray items, Long invoiceType) {
        JSONArray invoices = new JSONArray();
        if (items == null) {
            return invoices;
        }
        // The type flags are computed once. The two special types fill the type, the number and
        // their own id fields, while every other type is read as an ordinary invoice, with its 乐企
        // type code mapped to the cloud type.
        boolean hgjks = InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType);
        boolean withholding = InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType);
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject invoice = new JSONObject();
            if (hgjks) {
                invoice.put("invoiceType", InputInvoiceTypeEnum.HGJKS.getAwsType());
                // Customs books get an empty invoice code, and the book number fills both
                // invoiceNo and customDeclarationNo.
                invoice.put("invoiceCode", "");
                invoice.put("invoiceNo", item.getString("jkshm"));
                invoice.put("customDeclarationNo", item.getString("jkshm"));
            } else if (withholding) {
                invoice.put("invoiceType", InputInvoiceTypeEnum.WITHHOLDING.getAwsType());
                // For withholding certificates the withholder tax id is stored as both invoiceCode
                // and salerTaxNo, and the certificate number as both invoiceNo and voucherNo.
                invoice.put("invoiceCode", item.getString("bkjnsrsbh"));
                invoice.put("invoiceNo", item.getString("dkdjwspzh"));
                invoice.put("voucherNo", item.getString("dkdjwspzh"));
                invoice.put("salerTaxNo", item.getString("bkjnsrsbh"));
            } else {
                invoice.put("invoiceType", InputInvoiceTypeEnum.getAwsTypeByLqType(item.getString("fplx")));
                invoice.put("invoiceCode", item.getString("fpdm"));
                invoice.put("invoiceNo", item.getString("fphm"));
                invoice.put("salerTaxNo", item.getString("xfsbh"));
                invoice.put("salerName", item.getString("xfmc"));
                invoice.put("invoiceAmount", item.getBigDecimal("je"));
                invoice.put("invoiceStatus", getInvoiceStatus(item.getString("fpzt"), item.getString("sdzt")));
                invoice.put("invoiceRiskLevel", getRiskLevel(item.getString("sfycpz")));
            }
            // kprq is preferred and tfrq is used when kprq is empty; either one is read as
            // yyyyMMdd and rewritten in the DateUtils.YYYY_MM_DD format.
            String date = StringUtils.isNotEmpty(item.getString("kprq")) ? item.getString("kprq") : item.getString("tfrq");
            invoice.put("invoiceDate", DateUtils.format(DateUtils.stringToDate(date, "yyyyMMdd"), DateUtils.YYYY_MM_DD));
            // These fields are filled for all three branches, and authenticateFlag is set to "1"
            // for every item.
            invoice.put("totalTaxAmount", item.getBigDecimal("se"));
            invoice.put("effectiveTaxAmount", item.getBigDecimal("yxdkse"));
            invoice.put("taxPeriod", item.getString("skssq"));
            invoice.put("selectTime", item.getString("gxsj"));
            invoice.put("deductionPurpose", item.getString("yt"));
            invoice.put("authenticateFlag", "1");
            invoices.add(invoice);
        }
        return invoices;
    }
}
