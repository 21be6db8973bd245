package kd.imc.rim.common.constant;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.imc.rim.common.utils.StringUtils;

/**
 * Checks of an invoice before it is recorded (入账) at the tax service.
 */
public class RecordedConstant {

    private static final int ELE_NO_LENGTH = 20;

    /**
     * Checks the invoice number and the electronic invoice number against the type: a fully
     * digital invoice's number has 20 characters; only the paper types that may carry one have an
     * electronic number, and it has 20 characters. Gives the error result, or null when both fit.
     */
    public static JSONObject checkEleNo(String invoiceNo, String etaxInvoiceNo, Integer awsInvoiceType,
            String codeGroup) {
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(
                awsInvoiceType == null ? null : String.valueOf(awsInvoiceType));
        if (InputInvoiceTypeEnum.isEleInvoice(invoiceType)) {
            if (invoiceNo == null || invoiceNo.length() != ELE_NO_LENGTH) {
                return ResultContant.createJSONObject("0202", String.format(ResManager.loadKDString(
                        "发票“%1$s”为数电发票，发票号码应为20位。", "RecordedConstant_1", "imc-rim-common"), codeGroup));
            }
            return null;
        }
        if (StringUtils.isEmpty(etaxInvoiceNo)) {
            return null;
        }
        if (!InputInvoiceTypeEnum.isExistEtaxInvoiceNo(invoiceType)) {
            return ResultContant.createJSONObject("0202", String.format(ResManager.loadKDString(
                    "发票“%1$s”的发票类型不能有数电发票号码。", "RecordedConstant_15", "imc-rim-common"), codeGroup));
        }
        if (etaxInvoiceNo.length() != ELE_NO_LENGTH) {
            return ResultContant.createJSONObject("0202", String.format(ResManager.loadKDString(
                    "发票“%1$s”的数电发票号码应为20位。", "RecordedConstant_14", "imc-rim-common"), codeGroup));
        }
        return null;
    }
}
