/*
 * Classifies invoices by the shape of their code and number or by InputInvoiceTypeEnum code, and
 * adjusts invoice JSON to match. The predicates do not depend on each other. DIGITS_20 is compiled
 * once, while the other patterns are built on each call.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

/**
 * 发票类型、代码号码的判断与转换
 */
public class InvoiceConvertUtils {

    private static final Pattern DIGITS_20 = Pattern.compile("\\d{20}");

    /**
     * 查验成功过的发票，新值为空时不覆盖原值
     */
    public static boolean canUpdateData(String prevCheckStatus, String value) {
        // Only a previous check status of "1" protects existing data: with status "1" an empty
        // value returns false, while any other status, or any non-empty value, returns true.
        return StringUtils.isNotEmpty(value) || !"1".equals(prevCheckStatus);
    }

    /**
     * 是否为20位数电票号码
     */
    public static boolean checkElectronicNo(String electronicNo) {
        // matches() requires the whole string to be exactly 20 digits, so surrounding spaces make
        // it fail.
        return electronicNo != null && DIGITS_20.matcher(electronicNo).matches();
    }

    /**
     * 从红字发票备注中取关键字(如"号码"、"发票代码")后面的数字，取不到为空串
     */
    public static String extractRemarkInvoiceCodeAndNo(String remark, String keyword) {
        if (StringUtils.isEmpty(remark) || StringUtils.isEmpty(keyword)) {
            return "";
        }
        // The keyword is matched literally, followed by any spaces or ASCII or full-width colons,
        // and then the first run of digits is taken; for keyword "号码" and a remark containing
        // "号码：12345678" the result is "12345678".
        Matcher matcher = Pattern.compile(Pattern.quote(keyword) + "[\\s:：]*(\\d+)").matcher(remark);
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * 深圳区块链发票：12位代码，第2-5位地区码4403，第9位为9，8位号码
     */
    public static boolean isBlockChainType(String invoiceCode, String invoiceNo) {
        return isBlockChain(invoiceCode, invoiceNo, "14403");
    }

    /**
     * 云南区块链发票：12位代码，第2-3位地区码53，第9位为9，8位号码
     */
    public static boolean isYunNanBlockchain(String invoiceCode, String invoiceNo) {
        return isBlockChain(invoiceCode, invoiceNo, "153");
    }

    private static boolean isBlockChain(String invoiceCode, String invoiceNo, String areaPrefix) {
        // The prefix includes the leading "1" before the area code, and charAt(8) is the ninth
        // character of the code.
        return invoiceCode != null && invoiceCode.length() == 12 && invoiceCode.startsWith(areaPrefix)
                && invoiceCode.charAt(8) == '9' && invoiceNo != null && invoiceNo.length() == 8;
    }

    /**
     * 财政电子票据：8位票据代码，10位票据号码
     */
    public static boolean isFinancialInvoice(String invoiceCode, String invoiceNo) {
        // Both parts must consist of digits only, so a code with letters or a 12-digit code is not
        // treated as a financial bill.
        return invoiceCode != null && invoiceCode.matches("\\d{8}") && invoiceNo != null && invoiceNo.matches("\\d{10}");
    }

    /**
     * 取不含税金额的类型：增值税发票、机动车销售统一发票、数电飞机票与火车票
     */
    public static boolean isInvoiceAmountInvoiceType(Long invoiceType) {
        // The motor, air and train electronic types are accepted in addition to the VAT group
        // reported by isVatType.
        return InputInvoiceTypeEnum.isVatType(invoiceType)
                || InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.MOTOR_ELE_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType);
    }

    /**
     * 可附销货清单的类型：增值税专用、普通发票(纸质与电子)
     */
    public static boolean isSaleListInvoiceType(Long invoiceType) {
        return InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType);
    }

    public static boolean isVatInvoiceType(Long invoiceType) {
        return InputInvoiceTypeEnum.isVatType(invoiceType);
    }

    /**
     * 数电发票没有发票代码，清空
     */
    public static void removeEleInvoiceCode(Long invoiceType, JSONObject invoiceJson) {
        // The JSON is changed in place, and the key stays present with an empty string rather than
        // being removed.
        if (invoiceJson != null && InputInvoiceTypeEnum.isEleInvoice(invoiceType)) {
            invoiceJson.put("invoiceCode", "");
        }
    }
}
