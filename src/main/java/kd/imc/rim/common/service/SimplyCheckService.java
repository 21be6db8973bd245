/*
 * Checks one invoice against the tax authority through the invoice cloud and turns the reply into
 * a result. checkInvoice builds the JSON request from the check parameters and posts it as the
 * check message through AwsFpyService. It then copies the reply's errcode into a CheckResult. The
 * data part is converted into the entity for the invoice type only when the reply reports success.
 */
package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 发票查验：经发票云向税局查验一张发票，查验结果转为该票种的发票实体。
 */
public class SimplyCheckService {

    /** 发票云的查验消息类型 */
    public static final String MSG_CHECK = "msg_invoice_check";

    public static CheckResult checkInvoice(CheckParam checkParam, Long orgId, String taxNo) {
        JSONObject body = new JSONObject();
        body.put("invoiceType", InputInvoiceTypeEnum.getAwsType(checkParam.getInvoiceType()));
        body.put("invoiceCode", checkParam.getInvoiceCode());
        body.put("invoiceNo", checkParam.getInvoiceNo());
        // Only the date part is sent as yyyy-MM-dd. A missing date is put as null instead of the
        // empty string DateUtils.format would give.
        body.put("invoiceDate", checkParam.getInvoiceDate() == null ? null : DateUtils.format(checkParam.getInvoiceDate(), "yyyy-MM-dd"));
        body.put("invoiceAmount", checkParam.getCheckAmount());
        body.put("checkCode", checkParam.getCheckCode());
        body.put("etaxInvoiceNo", checkParam.getEtaxInvoiceNo());
        // The extension map of the parameters becomes URL query parameters. With the last argument
        // true, the request and reply are logged.
        JSONObject response = AwsFpyService.newInstance().postAppJsonByTenant(MSG_CHECK, orgId, body, checkParam.getExtMap(), taxNo, true);
        CheckResult result = new CheckResult();
        // AwsFpyService returns null for a missing configuration, a transport error, a non-200
        // status or a non-JSON reply. All of these become FAIL with no data.
        if (response == null) {
            result.setErrcode(ErrorType.FAIL.getCode());
            return result;
        }
        result.setErrcode(response.getString("errcode"));
        JSONObject data = response.getJSONObject("data");
        // A reply that is not a success, or has no data, keeps its errcode but leaves the result
        // without data.
        if (ResultContant.isSuccess(response) && data != null) {
            result.setData(ConvertFieldUtil.convertCheckEntityByInvoiceType(checkParam.getInvoiceType(), data, "items"));
        }
        return result;
    }
}
