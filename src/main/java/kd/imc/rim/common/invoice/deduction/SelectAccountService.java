/*
 * Persists selection operations: one rim_select_log row per operation and, for each invoice, a
 * rim_select_account row that takes the log's tax number, organisation and tax period.
 * saveSelectLogAndAccount maps a loosely typed JSON request into a SelectLog, turns it into a row
 * through createSelectLog, builds the ledger rows and saves everything in one transaction.
 * insertSelectLog saves a prepared SelectLog on its own. createSelectLog is the single place where
 * SelectLog fields become rim_select_log columns, so a new log column added there reaches both
 * paths.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.model.SelectLog;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 勾选日志（rim_select_log）与每张发票的勾选台账（rim_select_account），两者以批次号关联
 */
public class SelectAccountService {

    private static Log LOGGER = LogFactory.getLog(SelectAccountService.class);

    /**
     * 写入一条勾选日志
     */
    public static void insertSelectLog(SelectLog selectLog) {
        // Saved on its own, with no transaction opened here.
        SaveServiceHelper.save(new DynamicObject[] {createSelectLog(selectLog)});
    }

    /**
     * 写入勾选日志及其发票台账
     *
     * @param logParam taxPeriod(yyyyMM)、orgId、taxNo、batchNo、asyncFlag、selectType、selectOperaType、
     *            deductibleMode、handleStatus，可带 taskNo、account
     * @param selectAccountList 每张发票一行，键为 rim_select_account 的字段名
     */
    public void saveSelectLogAndAccount(JSONObject logParam, JSONArray selectAccountList) {
        SelectLog selectLog = new SelectLog();
        selectLog.setTaskNo(logParam.getString("taskNo"));
        selectLog.setBatchNo(logParam.getString("batchNo"));
        selectLog.setSelectType(logParam.getString("selectType"));
        // The request's deductibleMode fills the log's operate type.
        selectLog.setOperateType(logParam.getString("deductibleMode"));
        selectLog.setSelectOperaType(logParam.getString("selectOperaType"));
        selectLog.setOrgId(logParam.getLong("orgId"));
        selectLog.setTaxNo(logParam.getString("taxNo"));
        selectLog.setAsyncFlag(logParam.getString("asyncFlag"));
        selectLog.setHandleStatus(logParam.getString("handleStatus"));
        selectLog.setAccount(logParam.getString("account"));
        selectLog.setResultJson(logParam.getJSONObject("resultJson"));
        String taxPeriod = logParam.getString("taxPeriod");
        // An empty or missing taxPeriod leaves the log's period unset, and the ledger rows below
        // then copy that same unset value.
        if (StringUtils.isNotEmpty(taxPeriod)) {
            selectLog.setTaxPeriod(DateUtils.stringToDate(taxPeriod, "yyyyMM"));
        }
        DynamicObject log = createSelectLog(selectLog);
        List<DynamicObject> accounts = new ArrayList<>(8);
        // With a null or empty list, only the log row is saved.
        if (!CollectionUtils.isEmpty(selectAccountList)) {
            // One timestamp for every row in the batch, so createtime and update_time match across
            // all of them.
            Date now = new Date();
            for (int i = 0; i < selectAccountList.size(); i++) {
                JSONObject accountJson = selectAccountList.getJSONObject(i);
                DynamicObject account = BusinessDataServiceHelper.newDynamicObject("rim_select_account");
                // Every JSON key is copied unchanged as a field name, so the keys must match
                // rim_select_account fields.
                for (Map.Entry<String, Object> entry : accountJson.entrySet()) {
                    account.set(entry.getKey(), entry.getValue());
                }
                // Set after the copy, so these three fields always come from the log and override
                // any values in the JSON row.
                account.set("tax_no", selectLog.getTaxNo());
                account.set("org", selectLog.getOrgId());
                account.set("tax_period", selectLog.getTaxPeriod());
                account.set("createtime", now);
                account.set("update_time", now);
                accounts.add(account);
            }
        }
        // Log and ledger rows commit together; any Throwable marks the transaction for rollback
        // and is rethrown, so neither part is left saved alone.
        try (TXHandle h = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[] {log});
                if (!accounts.isEmpty()) {
                    SaveServiceHelper.save(accounts.toArray(new DynamicObject[0]));
                }
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
        LOGGER.info("勾选日志保存:{},发票数:{}", selectLog.getBatchNo(), accounts.size());
    }

    /**
     * Builds an unsaved rim_select_log row whose createtime is the moment of building.
     */
    private static DynamicObject createSelectLog(SelectLog selectLog) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("rim_select_log");
        log.set("task_no", selectLog.getTaskNo());
        log.set("batch_no", selectLog.getBatchNo());
        log.set("select_type", selectLog.getSelectType());
        log.set("operate_type", selectLog.getOperateType());
        log.set("select_opera_type", selectLog.getSelectOperaType());
        log.set("org", selectLog.getOrgId());
        log.set("tax_no", selectLog.getTaxNo());
        log.set("tax_period", selectLog.getTaxPeriod());
        log.set("async_flag", selectLog.getAsyncFlag());
        log.set("handle_status", selectLog.getHandleStatus());
        log.set("statistics_status", selectLog.getStatisticsStatus());
        log.set("account", selectLog.getAccount());
        // 结果文本优先，没有时保存结果报文
        String resultText = selectLog.getResultJsonText();
        if (StringUtils.isEmpty(resultText) && selectLog.getResultJson() != null) {
            resultText = selectLog.getResultJson().toJSONString();
        }
        log.set("result_json_tag", resultText);
        log.set("createtime", new Date());
        return log;
    }
}
