/*
 * Requests invoice-header downloads and records each accepted request as a saved download log
 * record. applyTable builds a request JSON with a searchOpt block from the check state. It then
 * either sends the request through NewEtaxDeductService or, when AllEleAuthUtil intercepts the tax
 * number, substitutes an empty-batch result, and passes the search parameters to insertDownLog,
 * which fills a record from HeaderInvoiceDownServiceImpl and saves it. downAgricInvoice does the
 * same for agricultural purchase invoices through the DeductService picked for the tax number's
 * dkType, creating or reloading a rim_down_log record. The orgId given to the constructor is used
 * by applyTable and insertDownLog.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.invoice.download.impl.HeaderInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.InOutputInvoiceDownServiceImpl;
import kd.imc.rim.common.utils.AllEleAuthUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.UUID;

public class InvoiceHeaderDownService {
    private Long orgId;




    public InvoiceHeaderDownService(Long orgId) {
        this.orgId = orgId;
    }

    private static Log LOGGER = LogFactory.getLog(InvoiceHeaderDownService.class);

    /**
     * 申请下载已勾选发票表头
     */
    public void applySelectedTable(String taxNo, String billType, String deductFlag, String taxPeriod) {
        // Empty start, end and status make invoiceStatus "-1"; the deductFlag passed in picks the
        // sync type, and only "2" sends taxPeriod.
        applyTable(taxNo, billType, deductFlag, taxPeriod, "", "", "");
    }

    public void applyUnSelectTable(String taxNo, String billType, String startTime, String endTime, String invoiceStatus) {
        // The fixed deductFlag "0" takes the date-range branch of applyTable, so syncType is "8"
        // and startTime/endTime are sent instead of a tax period.
        applyTable(taxNo, billType, "0", "", startTime, endTime, invoiceStatus);
    }

    /**
     * rpa异步表头下载申请，成功时记录下载日志
     */
    public void applyTable(String taxNo, String billType, String deductFlag, String taxPeriod, String startTime, String endTime, String invoiceStatus) {
        NewEtaxDeductService newEtaxDeductService = new NewEtaxDeductService(orgId);

        JSONObject paramJson = new JSONObject();
        paramJson.put("taxNo", taxNo);
        paramJson.put("billType", billType);
        JSONObject searchOpt = new JSONObject();
        searchOpt.put("deductFlag", deductFlag);
        searchOpt.put("invoiceType", "-1");
        // A status containing a comma, such as "0,2", is sent whole as multInvoiceStatus, and
        // invoiceStatus is then left unset.
        if (StringUtils.isBlank(invoiceStatus)) {
            searchOpt.put("invoiceStatus", "-1");
        } else if (invoiceStatus.contains(",")) {
            searchOpt.put("multInvoiceStatus", invoiceStatus);
        } else {
            searchOpt.put("invoiceStatus", invoiceStatus);
        }
        searchOpt.put("deductionPurpose", "-1");
        // 按勾选状态确定同步类型
        String syncType = "8";
        // deductFlag "2" gives syncType "10" with taxPeriod only; "1" gives "9" with neither
        // period nor dates; anything else gives "8" with the start/end range. syncType is never
        // sent to the service and goes only into the log parameters.
        if ("2".equals(deductFlag)) {
            syncType = "10";
            searchOpt.put("taxPeriod", taxPeriod);
        } else if ("1".equals(deductFlag)) {
            syncType = "9";
        } else {
            searchOpt.put("startTime", startTime);
            searchOpt.put("endTime", endTime);
        }
        // billType "1" narrows the search from "-1" to the HGJKS aws type, which insertDownLog can
        // then store as aws_invoice_type.
        if ("1".equals(billType)) {
            searchOpt.put("invoiceType", InputInvoiceTypeEnum.HGJKS.getAwsType());
        }
        paramJson.put("searchOpt", searchOpt);

        // The interception check here always uses the TAX_SUPPLIER_NEW channel, whatever channel
        // the tax number is configured for.
        boolean intercepted = AllEleAuthUtil.shouldInterceptAutoDeduct(taxNo, DeductionConstant.TAX_SUPPLIER_NEW);


        JSONObject resultObject;
        // 被拦截时不调用接口，返回空批次号并标记为rpa异步下载
        if (intercepted) {
            resultObject = DeductionConstant.getEmptyBatchNo();
            paramJson.put("rpadownAsyn", "1");
        } else {
            resultObject = newEtaxDeductService.downInvoiceHeadApply(paramJson);
        }
        if (resultObject == null || !ResultContant.isSuccess(resultObject)) {
            LOGGER.info("rpa异步表头下载申请失败, 税号-{}, 返回值-{}", taxNo, resultObject);
            return;
        }
        // 记录日志
        JSONObject logParam = new JSONObject();
        logParam.put("searchOpt", searchOpt);
        // Null when the call was not intercepted, since only the intercepted branch sets
        // rpadownAsyn.
        logParam.put("rpadownAsyn", paramJson.getString("rpadownAsyn"));
        logParam.put("billType", billType);
        logParam.put("taxNo", taxNo);
        // Fallback task number only: insertDownLog prefers a taskNo returned in the result data.
        logParam.put("taskNo", UUID.getBatchNo(""));
        logParam.put("syncType", syncType);
        // paramJson is passed so that, when no batch number comes back, the full request replaces
        // logParam as the stored json_tag.
        insertDownLog(logParam, resultObject, paramJson);
    }

    public void insertDownLog(JSONObject param, JSONObject result) {
        this.insertDownLog(param, result, null);
    }

    /**
     * Saves nothing when the result failed or carries empty data. Otherwise the record is built
     * with total 0, syncType "1" when none is given, and the invoice type mapped from searchOpt's
     * aws type.
     */
    public void insertDownLog(JSONObject param, JSONObject result, JSONObject paramJsonRpa) {
        if (!ResultContant.isSuccess(result) || ObjectUtils.isEmpty(result.get("data"))) {
            LOGGER.info("异步表头下载，申请失败，{}", result);
            return;
        }
        JSONObject data = result.getJSONObject("data");
        String asyncFlag = param.getString("asyncFlag");
        // 添加记录日志
        String taxNo = param.getString("taxNo");
        String dkType = DeductionConstant.getDkType(taxNo);
        boolean isChannelSetting = DeductionConstant.TAX_SUPPLIER_NEW.equals(dkType);
        int totalNum = 0;
        JSONObject searchOpt = param.getJSONObject("searchOpt");
        InvoiceDownService downService = new HeaderInvoiceDownServiceImpl();
        String awsInvoiceType = searchOpt.getString("invoiceType");
        String syncType = StringUtils.isNotBlank(param.getString("syncType")) ? param.getString("syncType") : "1";
        // 任务号：优先使用返回的taskNo，其次使用参数的，最后由系统生成
        String taskNo = StringUtils.isNotEmpty(data.getString("taskNo")) ? data.getString("taskNo") :
                (StringUtils.isNotEmpty(param.getString("taskNo")) ? param.getString("taskNo") : UUID.getBatchNo("DOWN"));
        String batchNo = data.getString("batchNo");

        DynamicObject downLogObj = downService.getDownLogDynamicObject(taskNo, batchNo, orgId, taxNo,
                totalNum, syncType, InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsInvoiceType));


        // Only a concrete aws type that maps to a positive invoice type is recorded; the "-1"
        // wildcard set by applyTable is skipped.
        if (StringUtils.isNotBlank(awsInvoiceType) && !StringUtils.equals("-1", awsInvoiceType)
                && InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsInvoiceType) > 0) {
            downLogObj.set("aws_invoice_type", awsInvoiceType);
        }


        // 下载日期
        Date startTime = null;
        Date endTime = null;
        // taxPeriod takes precedence over the start/end range. As epoch millis, a yyyyMM string
        // such as "202403", or a Date, it sets the start, and the end is derived from that start
        // by DateUtils.getLastDateOfMonthZero. Any other type leaves both dates null.
        Object taxPeriod = searchOpt.get("taxPeriod");
        if (taxPeriod != null) {
            if (taxPeriod instanceof Long) {
                startTime = new Date((Long) taxPeriod);
            }
            if (taxPeriod instanceof String) {
                startTime = DateUtils.stringToDate(taxPeriod.toString(), "yyyyMM");
            }
            if (taxPeriod instanceof Date) {
                startTime = (Date) taxPeriod;
            }
            if (startTime != null) {
                endTime = DateUtils.getLastDateOfMonthZero(startTime);
            }
        } else {
            startTime = searchOpt.getDate("startTime");
            endTime = searchOpt.getDate("endTime");
        }

        downLogObj.set("invoice_startdate", startTime);
        downLogObj.set("invoice_enddate", endTime);
        downLogObj.set("json_tag", param.toJSONString());
        downLogObj.set("gov_status", "6");
        // The account from the service result takes precedence; searchOpt's specifiedAccount is
        // the fallback, and a blank account leaves the field unset.
        String account = result.getString("account");
        if (StringUtils.isBlank(account)) {
            account = searchOpt.getString("specifiedAccount");
        }
        if (StringUtils.isNotBlank(account)) {
            downLogObj.set("account", account);
        }
        // With no batch number the record gets error code "0", and the full request JSON, if
        // given, replaces json_tag.
        if (StringUtils.isBlank(batchNo)) {
            downLogObj.set("download_errcode", "0");
            if (paramJsonRpa != null) {
                downLogObj.set("json_tag", paramJsonRpa.toJSONString());
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{downLogObj});
    }

    /**
     * Passes downLogId 0, so a new download log record is always created.
     */
    public JSONObject downAgricInvoice(String taxNo, Long orgId, JSONObject param) {
        return downAgricInvoice(taxNo, orgId, param, 0);
    }

    /**
     * 下载农产品收购发票
     * @param taxNo 纳税人识别号
     * @param orgId 业务组织
     * @param param 入参
     * @param downLogId 下载日志Id, 大于0时更新该下载日志
     */
    public JSONObject downAgricInvoice(String taxNo, Long orgId, JSONObject param, long downLogId) {
        // Unlike applyTable, interception is checked against the tax number's own dkType, and the
        // same dkType selects the DeductService.
        String dkType = DeductionConstant.getDkType(taxNo);
        boolean intercepted = AllEleAuthUtil.shouldInterceptAutoDeduct(taxNo, dkType);
        JSONObject result;
        if (intercepted) {
            // An intercepted call succeeds with empty data, so taskNo below is null and no taskno
            // is written to the log.
            result = ResultContant.createSuccessJSONObject(new JSONObject());
        } else {
            DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, orgId);
            result = deductService.applyDownAgricInvoice(param);
        }
        if (ResultContant.isSuccess(result)) {
            JSONObject data = result.getJSONObject("data");
            // The service's batchNo becomes taskNo: it is passed as the second argument to
            // getDownLogDynamicObject and stored as taskno, while a freshly generated DOWN batch
            // number is the first argument.
            String taskNo = data.getString("batchNo");
            InvoiceDownService downService = new InOutputInvoiceDownServiceImpl();
            String applyBatchNo = UUID.getBatchNo("DOWN");
            DynamicObject downLog;
            // 存在下载日志id，更新下载日志
            if (downLogId > 0) {
                // An existing record is reloaded and overwritten with the fields below. A failed
                // result leaves any record untouched, and the service result is returned in both
                // cases.
                downLog = BusinessDataServiceHelper.loadSingle(downLogId, "rim_down_log");
            } else {
                downLog = downService.getDownLogDynamicObject(applyBatchNo, taskNo, orgId, taxNo, 0,"", 0L);
            }
            downLog.set("gov_status", "6");
            downLog.set("download_errcode", "0");
            downLog.set("inout", "9");
            downLog.set("apply_step", 1);
            // Dates come from param's startDate and endDate keys, not from the startTime/endTime
            // keys that applyTable uses.
            downLog.set("invoice_startdate", param.getDate("startDate"));
            downLog.set("invoice_enddate", param.getDate("endDate"));
            downLog.set("json_tag", param.toJSONString());
            String account = result.getString("account");
            if (StringUtils.isNotBlank(account)) {
                downLog.set("account", account);
            }
            if (StringUtils.isBlank(taskNo)) {
                downLog.set("download_errcode", "0");
            } else {
                downLog.set("taskno", taskNo);
            }
            SaveServiceHelper.save(new DynamicObject[]{downLog});
        }
        return result;
    }
}
