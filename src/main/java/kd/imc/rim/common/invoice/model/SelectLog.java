/*
 * Carries one selection log row as a plain mutable bean; it has no logic, so nothing checks or
 * links its fields and callers must fill them consistently.
 */
package kd.imc.rim.common.invoice.model;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

/**
 * One selection log row (rim_select_log): the task and batch, the tax number and period, the kind of
 * operation, its handling and statistics state, and its result as JSON or as text.
 */
public class SelectLog {

    /**
     * All fields start null and stay null until set, including the boxed orgId, so readers must
     * handle missing values.
     */
    private String taskNo;
    private String batchNo;
    private String selectType;
    private String operateType;
    /**
     * selectOperaType is a separate field from operateType and selectType; setting one leaves the
     * others as they are.
     */
    private String selectOperaType;
    private Long orgId;
    private String taxNo;
    /**
     * taxPeriod holds a mutable Date by reference: the getter hands back the stored instance, so
     * changing it alters this log.
     */
    private Date taxPeriod;
    /**
     * asyncFlag, handleStatus and statisticsStatus are free strings; their allowed values are not
     * fixed by this class.
     */
    private String asyncFlag;
    private String handleStatus;
    private String statisticsStatus;
    private String account;
    /**
     * resultJson and resultJsonText are stored separately; setting one never updates the other, so
     * a caller that needs both forms must set both.
     */
    private JSONObject resultJson;
    private String resultJsonText;

    public String getTaskNo() {
        return taskNo;
    }

    public void setTaskNo(String taskNo) {
        this.taskNo = taskNo;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public String getSelectType() {
        return selectType;
    }

    public void setSelectType(String selectType) {
        this.selectType = selectType;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public String getSelectOperaType() {
        return selectOperaType;
    }

    public void setSelectOperaType(String selectOperaType) {
        this.selectOperaType = selectOperaType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    public Date getTaxPeriod() {
        return taxPeriod;
    }

    public void setTaxPeriod(Date taxPeriod) {
        this.taxPeriod = taxPeriod;
    }

    public String getAsyncFlag() {
        return asyncFlag;
    }

    public void setAsyncFlag(String asyncFlag) {
        this.asyncFlag = asyncFlag;
    }

    public String getHandleStatus() {
        return handleStatus;
    }

    public void setHandleStatus(String handleStatus) {
        this.handleStatus = handleStatus;
    }

    public String getStatisticsStatus() {
        return statisticsStatus;
    }

    public void setStatisticsStatus(String statisticsStatus) {
        this.statisticsStatus = statisticsStatus;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public JSONObject getResultJson() {
        return resultJson;
    }

    /**
     * Stores the given JSONObject itself, so later edits to it by the caller show up here.
     */
    public void setResultJson(JSONObject resultJson) {
        this.resultJson = resultJson;
    }

    public String getResultJsonText() {
        return resultJsonText;
    }

    public void setResultJsonText(String resultJsonText) {
        this.resultJsonText = resultJsonText;
    }
}
