/*
 * Submits invoice selections to a deduction channel and records the outcome.
 * moreTaxNoInvoiceSelect splits the invoices by buyer tax number, runs taxNoInvoiceSelect once per
 * group on a fresh copy of the request, and then merges the batch numbers and the success and fail
 * lists. For each group, the channel's DeductService does the submission, and its response
 * decides, invoice by invoice, whether selection fields are written now, the invoice is marked as
 * selecting, or it is listed as failed. Each group ends with one SelectAccountService call that
 * stores a log row and one ledger row per invoice.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 批量勾选：把预勾选的发票按购方税号分组提交给抵扣通道。同步通道按返回结果更新发票勾选状态，
 * 异步通道把发票标为勾选中，返回批次号待查询。每个税号写一条勾选日志和每张发票的勾选台账。
 */
public class DeductSelectService {

    private static Log LOGGER = LogFactory.getLog(DeductSelectService.class);

    /**
     * The channel code is fixed at construction; it picks the DeductService and, together with
     * rpa_select_syn, whether a submission is treated as synchronous.
     */
    private final String dkType;

    public DeductSelectService(String dkType) {
        this.dkType = dkType;
    }

    /**
     * 税号的勾选结果是否在提交时同步返回（异步勾选通道要另行查询结果）
     */
    public static boolean isSyncDown(String taxNo) {
        // Unlike the instance path, this reads the channel configured for the given tax number
        // rather than dkType, so it can be called before any service exists.
        return !DeductionConstant.isAsyncGxRequest(DeductionConstant.getDkType(taxNo));
    }

    /**
     * 多税号发票勾选
     *
     * @param param deductibleMode、taxNo、orgId、billType、selectOperationType、rpa_select_syn、invoices，可带 account
     * @return 成功时 data 含 batchNoList、success、fail
     */
    public JSONObject moreTaxNoInvoiceSelect(JSONObject param) {
        JSONArray invoices = param.getJSONArray("invoices");
        // An absent or empty invoice list fails before any channel call.
        if (CollectionUtils.isEmpty(invoices)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        // 按购方税号分组，发票未带税号的归入请求税号
        Map<String, JSONArray> taxNoInvoices = new LinkedHashMap<>(4);
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            String taxNo = invoice.getString("buyerTaxNo");
            if (StringUtils.isEmpty(taxNo)) {
                taxNo = param.getString("taxNo");
            }
            // LinkedHashMap keeps the groups in the order their first invoice appears; invoices
            // without buyerTaxNo, in a request that also has no taxNo, all land under a null key.
            taxNoInvoices.computeIfAbsent(taxNo, k -> new JSONArray()).add(invoice);
        }
        JSONArray batchNoList = new JSONArray();
        JSONArray success = new JSONArray();
        JSONArray fail = new JSONArray();
        JSONObject lastError = null;
        for (Map.Entry<String, JSONArray> entry : taxNoInvoices.entrySet()) {
            JSONObject body = new JSONObject();
            // Each group gets every request value, with taxNo and invoices replaced, so the
            // asyncFlag that taxNoInvoiceSelect adds does not reach other groups.
            body.putAll(param);
            body.put("taxNo", entry.getKey());
            body.put("invoices", entry.getValue());
            JSONObject result = taxNoInvoiceSelect(body);
            // A failed group is skipped; when another group succeeds, the failed group's invoices
            // appear in neither success nor fail, and only the last failure is kept.
            if (!ResultContant.isSuccess(result)) {
                lastError = result;
                continue;
            }
            JSONObject data = result.getJSONObject("data");
            // Each successful group adds exactly one batch number, because taxNoInvoiceSelect
            // always fills one in.
            batchNoList.add(data.getString("batchNo"));
            success.addAll(data.getJSONArray("success"));
            fail.addAll(data.getJSONArray("fail"));
        }
        // 全部税号都失败时返回失败原因
        if (batchNoList.isEmpty() && lastError != null) {
            return lastError;
        }
        JSONObject data = new JSONObject();
        data.put("batchNoList", batchNoList);
        data.put("success", success);
        data.put("fail", fail);
        return ResultContant.createSuccessJSONObject(data);
    }

    /**
     * 一个税号的发票勾选
     */
    private JSONObject taxNoInvoiceSelect(JSONObject body) {
        String taxNo = body.getString("taxNo");
        Long orgId = body.getLong("orgId");
        String deductibleMode = body.getString("deductibleMode");
        JSONArray invoices = body.getJSONArray("invoices");
        // When this instance came from DeductServiceFactory.newInstanceForDeductSelect, dkType is
        // one of the two codes that newInstanceForDeduct serves, so a service is returned.
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, orgId);
        // 异步勾选通道或页面要求异步时，提交后结果待查询
        boolean sync = !DeductionConstant.isAsyncGxRequest(dkType) && !"0".equals(body.getString("rpa_select_syn"));
        // Synchronous only when the channel answers at once and the request did not send
        // rpa_select_syn "0"; e.g. a synchronous channel with rpa_select_syn "0" still runs
        // asynchronously. The flag is put into the body before it goes to gxInvoices.
        body.put("asyncFlag", sync ? "0" : "1");
        LOGGER.info("批量勾选提交:{}-{}-{}张", taxNo, deductibleMode, invoices.size());
        JSONObject result = deductService.gxInvoices(body);
        // A channel failure is returned as it is: no invoice, log or ledger row is written for
        // this group.
        if (!ResultContant.isSuccess(result)) {
            return result;
        }
        JSONObject data = result.getJSONObject("data");
        if (data == null) {
            data = new JSONObject();
        }
        String batchNo = data.getString("batchNo");
        // A channel that returns no batch number gets a generated one with the prefix DEDUCT, so
        // the log and every ledger row still share one key.
        if (StringUtils.isEmpty(batchNo)) {
            batchNo = UUID.getBatchNo("DEDUCT");
        }
        // The request's taxPeriod is used when present; otherwise the period comes from
        // DeductionConstant.getSkssq for this tax number.
        String taxPeriod = StringUtils.isNotEmpty(body.getString("taxPeriod")) ? body.getString("taxPeriod")
                : DeductionConstant.getSkssq(taxNo);
        JSONArray success = new JSONArray();
        JSONArray fail = new JSONArray();
        JSONArray accounts = new JSONArray();
        // The left value is the authenticate flag, which is written to the invoice and used as the
        // ledger's select_status; the right value is the deduction purpose stored on the invoice.
        Pair<String, String> purpose = DeductionConstant.getDeductionPurpose(deductibleMode);
        String selectOperaType = body.getString("selectOperationType");
        JSONArray updateArray = new JSONArray();
        Map<String, String> selectingMap = new HashMap<>(invoices.size());
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            // The channel's fail list is checked first and wins in both modes; invoices are
            // matched through CommonUtils.compareInvoiceCodeNo for the billType.
            JSONObject failJson = findInvoice(data.getJSONArray("fail"), invoice, body.getString("billType"));
            if (failJson != null) {
                invoice.put("description", failJson.getString("description"));
                fail.add(invoice);
                // A failed invoice keeps the channel's description and gets a ledger row with
                // result 2, but no invoice update.
                accounts.add(createAccount(invoice, batchNo, deductibleMode, selectOperaType, purpose.getLeft(), "2"));
            } else if (sync) {
                JSONObject successJson = findInvoice(data.getJSONArray("success"), invoice, body.getString("billType"));
                // A period on the channel's matching success entry overrides the group period, for
                // this invoice only.
                String invoiceTaxPeriod = successJson != null && StringUtils.isNotEmpty(successJson.getString("taxPeriod"))
                        ? successJson.getString("taxPeriod") : taxPeriod;
                updateArray.add(createUpdateJson(invoice, purpose, invoiceTaxPeriod, selectOperaType));
                success.add(invoice);
                accounts.add(createAccount(invoice, batchNo, deductibleMode, selectOperaType, purpose.getLeft(), "1"));
            } else {
                // 异步：发票标为勾选中，结果待查询
                selectingMap.put(invoice.getString("serialNo"), DeductionConstant.AUTHENTICATE_FLAG_SELECTING);
                // In async mode, success means submitted: the ledger result is 3 and the handle
                // status is handling.
                success.add(invoice);
                accounts.add(createAccount(invoice, batchNo, deductibleMode, selectOperaType, purpose.getLeft(), "3"));
            }
        }
        DeductInvoiceOperateService operateService = new DeductInvoiceOperateService();
        // Both updates run every time; updateArray is filled only when sync is true and
        // selectingMap only when it is false, so one of the two inputs is always empty.
        operateService.updateBatchSelectedInvoice(updateArray, deductibleMode, taxNo);
        operateService.updateMainInvoiceSelecting(selectingMap, "1", selectOperaType);
        JSONObject logParam = new JSONObject();
        logParam.put("taxPeriod", toPeriod(taxPeriod));
        logParam.put("orgId", orgId);
        logParam.put("taxNo", taxNo);
        logParam.put("batchNo", batchNo);
        logParam.put("asyncFlag", sync ? "0" : "1");
        logParam.put("selectType", sync ? DeductionConstant.SELECT_TYPE_1 : DeductionConstant.SELECT_TYPE_2);
        logParam.put("selectOperaType", selectOperaType);
        logParam.put("deductibleMode", deductibleMode);
        logParam.put("handleStatus", sync ? DeductionConstant.SELECT_STATUS_SUCCESS : DeductionConstant.SELECT_STATUS_HANDLING);
        logParam.put("account", result.getString("account"));
        logParam.put("resultJson", result);
        // The log row and the per-invoice ledger rows are written by one call, which ties them
        // together through the batch number.
        new SelectAccountService().saveSelectLogAndAccount(logParam, accounts);

        JSONObject selectData = new JSONObject();
        selectData.put("batchNo", batchNo);
        selectData.put("success", success);
        selectData.put("fail", fail);
        return ResultContant.createSuccessJSONObject(selectData);
    }

    private static JSONObject findInvoice(JSONArray resultInvoices, JSONObject invoice, String billType) {
        // Returns the first result entry that matches the invoice, or null when the list is null
        // or empty or nothing matches; this is a linear scan for each invoice.
        if (CollectionUtils.isEmpty(resultInvoices)) {
            return null;
        }
        for (int i = 0; i < resultInvoices.size(); i++) {
            JSONObject resultInvoice = resultInvoices.getJSONObject(i);
            if (CommonUtils.compareInvoiceCodeNo(resultInvoice, invoice, billType)) {
                return resultInvoice;
            }
        }
        return null;
    }

    /**
     * updateBatchSelectedInvoice 的入参
     */
    private static JSONObject createUpdateJson(JSONObject invoice, Pair<String, String> purpose, String taxPeriod,
            String selectOperaType) {
        JSONObject update = new JSONObject();
        String authenticateFlag = purpose.getLeft();
        update.put("serial_no", invoice.getString("serialNo"));
        update.put("authenticate_flag", authenticateFlag);
        update.put("deduction_purpose", purpose.getRight());
        update.put("effective_tax_amount", invoice.getString("effectiveTaxAmount"));
        update.put("not_deductible_type", invoice.getString("notDeductibleType"));
        update.put("operate_time", new Date());
        // Flag "1" stores the normalized tax period and the selection time; any other flag records
        // the operation type in cancel_select_type instead.
        if ("1".equals(authenticateFlag)) {
            update.put("tax_period", toPeriod(taxPeriod));
            update.put("select_time", new Date());
        } else {
            update.put("cancel_select_type", selectOperaType);
        }
        return update;
    }

    /**
     * 属期转为 yyyyMM，有两个属期（";"分隔）时取第一个
     */
    private static String toPeriod(String taxPeriod) {
        if (StringUtils.isEmpty(taxPeriod)) {
            return null;
        }
        // Example: yyyy-MM;yyyy-MM keeps the first part and drops the dashes, giving yyyyMM; a
        // yyyyMMdd value is cut to its first six characters; empty input gives null.
        String period = taxPeriod.split(";")[0].replaceAll("-", "");
        return period.length() > 6 ? period.substring(0, 6) : period;
    }

    /**
     * rim_select_account 的一行：select_status 为操作后的勾选标识，select_result 1成功 2失败 3处理中
     */
    private static JSONObject createAccount(JSONObject invoice, String batchNo, String deductibleMode,
            String selectOperaType, String selectStatus, String selectResult) {
        JSONObject account = new JSONObject();
        account.put("batch_no", batchNo);
        account.put("serial_no", invoice.getString("serialNo"));
        account.put("deduction_purpose", deductibleMode);
        account.put("select_status", selectStatus);
        account.put("select_result", selectResult);
        account.put("select_opera_type", selectOperaType);
        // Only result 3 is still handling; results 1 and 2 are final when they are written.
        account.put("handle_status", "3".equals(selectResult) ? DeductionConstant.SELECT_STATUS_HANDLING
                : DeductionConstant.SELECT_STATUS_SUCCESS);
        account.put("pre_authenticate_flag", invoice.getString("preAuthenticateFlag"));
        account.put("description", invoice.getString("description"));
        return account;
    }
}
