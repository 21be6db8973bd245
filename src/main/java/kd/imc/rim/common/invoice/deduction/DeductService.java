/*
 * Base class for the input-tax deduction channels. The core operations (tax-period query, invoice
 * check selection, statistic tables, drawback tables and historical statistics) are abstract and
 * each channel implements them. The other operations have default bodies that return null, a
 * logged-in result, or a not-supported error. The one shared logic is tax-period refresh: the sync
 * and async paths both ask DeductionConstant.updateSkssq whether a refresh is due, call the
 * subclass's queryTaxperiod, and write the returned skssq through DeductionConstant.cacheSkssq.
 * That cache is therefore the state the two paths share.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 进项抵扣接口
 *
 */
public abstract class DeductService {
    private static Log LOGGER = LogFactory.getLog(DeductService.class);


    /**
     * 当前表单插件
     */
    protected AbstractFormPlugin plugin;
    /**
     * 当前组织ID
     */
    protected Long orgId;


    /**
     * 登陆，默认返回已登录结果
     */
    public JSONObject login(JSONObject param) {
        // Every login overload builds the same default result, so a channel that needs no login
        // works without overriding any of them.
        return getDefultLoginResult();
    }

    /**
     * 登陆，默认返回已登录结果
     */
    public JSONObject login(String taxNo,String operationKey,AbstractFormPlugin plugin){
        return getDefultLoginResult();
    }

    /**
     * 登陆，默认返回已登录结果
     */
    public JSONObject login(String taxNo){
        return getDefultLoginResult();
    }

    /**
     * Builds a success result whose data has loginType "1". needOpenLoginPage treats "1" as
     * already logged in, so this default never triggers the login page.
     */
    protected JSONObject getDefultLoginResult(){
        JSONObject data = new JSONObject();
        data.put("loginType", "1");
        return ResultContant.createSuccessJSONObject(data);
    }

    /**
     * 是否需要显示登录框
     */
    public boolean needOpenLoginPage(JSONObject data) {
        // True only when data is non-null, loginType is anything other than "1", and
        // etaxAccountType is exactly "-1". A missing loginType counts as not "1", so it can still
        // return true.
        return data != null && !"1".equals(data.getString("loginType")) &&
                "-1".equals(data.getString("etaxAccountType"));
    }

    /**
     * Empty by default; channels that need an interactive login override it.
     */
    public void showLoginPage(JSONObject param, AbstractFormPlugin plugin,String actionId){ }

    public void clearLoginState(String taxNo){}

    /**
     * 同步获取属期：按默认判断要不要更新属期。
     * 不更新属期的话，则返回缓存里的当前属期
     *
     * @return 返回税号关联的最新属期
     */
    public String syncGetTaxperiod(String taxNo) {
        // Blocks the caller until the query returns. A blank tax number returns "" without
        // touching the cache or calling the channel.
        LOGGER.info("同步获取税期" + taxNo);
        String taxPeriod = "";
        if (StringUtils.isBlank(taxNo)) {
            return taxPeriod;
        }

        // 如果更新属期
        if (DeductionConstant.updateSkssq(taxNo)) {
            // If the query fails or returns no skssq, nothing is cached and the method returns "".
            JSONObject resultJson = queryTaxperiod(taxNo);
            // 接口返回
            if (ResultContant.isSuccess(resultJson)) {
                JSONObject data = resultJson.getJSONObject("data");
                if (data != null) {
                    String ssq = data.getString("skssq");
                    if (StringUtils.isNotEmpty(ssq)) {
                        // 存在";"表示同时存在两个属期，取第一个属期
                        DeductionConstant.cacheSkssq(taxNo, ssq);
                        String[] ssqs = ssq.split(";");
                        // split always yields at least one element for a non-empty string. For
                        // example, "X;Y" caches "X;Y" and returns "X".
                        taxPeriod = ssqs[0];
                    }
                }
            }
        } else {//不更新属期，从缓存里取
            taxPeriod = DeductionConstant.getSkssq(taxNo);
        }
        LOGGER.info("当前属期为" + taxPeriod);
        return taxPeriod;
    }

    /**
     * Each channel supplies the raw query; callers read a success result whose data holds skssq.
     */
    public abstract JSONObject queryTaxperiod(String taxNo);

    /**
     * Resolves the tax number from the orgId field, so orgId must be set before calling this.
     */
    public void getTaxPeriod(){
        String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        getTaxPeriodByTaxNo(taxNo);
    }


    /**
     * Fire-and-forget refresh: it returns at once and only the cache shows the outcome.
     */
    public void getTaxPeriodByTaxNo(String taxNo){
        if (StringUtils.isEmpty(taxNo)) {
            return;
        }
        // 如果需要更新属期
        if (DeductionConstant.updateSkssq(taxNo)) {
            // 另起线程获取
            ThreadPools.executeOnceIncludeRequestContext("HolytaxCommonsService.getTaxPeriod", () -> {
                // The lock name includes the tax number, so concurrent refreshes for the same
                // number are serialized while different numbers run independently.
                // try-with-resources releases the lock.
                try (DLock lock = DLock.create("rim.getTaxPeriod" + taxNo,
                        ResManager.loadKDString("获取所属税期","DeductService_0","imc-rim-common",new Object[0]))) {
                    // tryLock does not wait. If another holder has the lock, this run skips the
                    // query entirely rather than repeating it.
                    if (lock.tryLock()) {
                        JSONObject resultJson = queryTaxperiod(taxNo);
                        LOGGER.info("获取税期结果返回:" + resultJson);
                        if (ResultContant.isSuccess(resultJson)) {
                            JSONObject data = resultJson.getJSONObject("data");
                            if (data != null) {
                                String ssq = data.getString("skssq");
                                if (StringUtils.isNotEmpty(ssq)) {
                                    // Caches the whole skssq string unsplit, the same value
                                    // syncGetTaxperiod stores.
                                    DeductionConstant.cacheSkssq(taxNo, ssq);
                                }
                            }
                        }
                    }
                }
            });
        }

    }
    /**
     *  异步获取
     */
    public void getTaxPeriod(String taxNo) {
        // Same as getTaxPeriodByTaxNo; it adds no checks of its own.
        getTaxPeriodByTaxNo(taxNo);
    }

    public JSONObject changeTaxperiod(JSONObject bodyJson){
        // Default returns an error result that reuses the TAX_NO_NULL code with a "changing the
        // tax period is not supported" message. Channels that support the change override it.
        return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(), ResManager.loadKDString("非新电子平台或者乐企通道，不支持变更属期。","DeductService_1","imc-rim-common",new Object[0]));
    }
    /**
     *  【进项抵扣】查询勾选发票列表
     */
    public abstract  JSONObject queryInvoices(JSONObject paramJson);


    /**
     *  【进项抵扣】查询统计表明细
     */
    public abstract JSONObject getStatisticTable(JSONObject param);

    /**
     * 【抵扣重构新接口】查询统计表明细
     */
    public JSONObject queryStatisticTable(JSONObject param) {
        // The null defaults below give callers null unless the channel overrides the method, so
        // callers must check for null.
        return null;
    }

    /**
     *  【进项抵扣】生成统计表
     */
    public abstract JSONObject createStatisticTable(JSONObject param);

    /**
     * 生成统计表（异步）
     */

    public JSONObject createStatisticTableAsync(JSONObject paramJson) {
        return null;
    }


    /**
     *  【进项抵扣】作废统计表
     */
    public abstract JSONObject cancelStatisticTable(JSONObject param);

    /**
     * 作废统计表（异步）
     */
    public JSONObject cancelStatisticTableAsync(JSONObject paramJson) {
        return null;
    }


    /**
     *  【进项抵扣】确认申报
     */
    public abstract JSONObject confirmStatisticTable(JSONObject param);

    /**
     * 确认统计表（异步）
     */
    public JSONObject confirmStatisticTableAsync(JSONObject paramJson) {
        return null;
    }

    /**
     * 确认统计表查询
     */
    public JSONObject queryConfirmStatisticTable(JSONObject paramJson) {
        return null;
    }

    /**
     *  【进项抵扣】勾选认证
     */
    public abstract JSONObject gxInvoices(JSONObject param);

    /**
     * 勾选结果查询
     */
    public JSONObject gxInvoicesQuery(JSONObject bodyJson) {
        return null;
    }

    /**
     *  【进项抵扣】查询历史勾选统计信息
     */
    public JSONObject queryHistoryStatistics(String taxNo,String taxPeriod,String invoiceType){
        return null;
    }

    /**
     *  【进项抵扣】查询历史勾选统计信息
     */
    public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod, String invoiceType, String synctype) {
        return null;
    }

    /**
     *  【进项抵扣】查询历史勾选统计信息
     */
    public JSONObject queryHistoryStatistics(String taxNo,String taxPeriod) {
        // Delegates with an empty invoice type. Unless the three-argument overload is overridden,
        // the result is null.
        return  queryHistoryStatistics(taxNo,taxPeriod,"");
    };

    /**
     * 查询统计表结果
     */
    public abstract JSONObject queryHistoryStatistics(String taxNo,String taxPeriod,boolean isA);


    public JSONObject queryHistoryStatisticsTable(String taxNo,String taxPeriod){
        return null;
    }

    /**
     *  【进项抵扣】查询历史已认证统计表清单
     */
    public JSONObject queryHistoryStatisticsTable(JSONObject paramJson) {
        // paramJson must be non-null because getString is called on it directly. Missing keys pass
        // null through to the two-string overload.
        return queryHistoryStatisticsTable(paramJson.getString("taxNo"),paramJson.getString("taxPeriod"));
    };

    /**
     *  【进项抵扣】申请抬头
     */
    public JSONObject applyFullInvoice(JSONObject paramJson){
        return null;
    }

    /**
     *  【进项抵扣】获取抬头结果
     */
    public JSONObject downFullInvoice(JSONObject paramJson){
        return null;
    };

    /**
     *  【进项抵扣】增量下载抬头
     */
    public JSONObject incrementalDownFullInvoice(JSONObject paramJson){
        return null;
    };

    /**
     * 【抵扣新接口】查询发票勾选状态
     */
    public JSONObject queryInvoiceStatus(JSONObject paramJson) {
        return null;
    }

    /**
     *  【进项抵扣】查询退税勾选统计表明细
     */
    public abstract JSONObject getDrawbackStatisticTable(JSONObject param);

    /**
     *  【进项抵扣】退税勾选统计表确认申报
     */
    public abstract JSONObject drawbackStatisticConfirm(JSONObject param);


    /**
     *  【进项抵扣】申请下载归档
     */
    public JSONObject applyInvoiceFile(JSONObject param){return null;};
    /**
     * 异步勾选
     */
    public JSONObject gxInvoicesAsyn(JSONObject paramJson){return null;};

    /**
     * 下载发票文件
     */
    public JSONObject downInvoiceFile(JSONObject param){return null;};
    /**
     *  【进项抵扣】批量废弃任务
     */
    public JSONObject discardTasks(JSONObject paramJson) {
        return null;
    };

    /**
     *  【进项抵扣】农产品发票处理
     */
    public JSONObject agricInvoiceHandle(JSONObject param) {
        // The agricultural, head-download and recording defaults return ErrorType-based error
        // results instead of null, so callers get a result they can check for failure.
        return ResultContant.createJSONObject(ErrorType.AGRIC_HANDLE_NONSUPPORT);
    }

    /**
     *  【进项抵扣】农产品发票处理查询
     */
    public JSONObject agricInvoiceHandleQuery(JSONObject param) {
        return ResultContant.createJSONObject(ErrorType.AGRIC_HANDLE_NONSUPPORT);
    }

    /**
     *  【抵扣新接口】入账校验
     */
    public JSONObject checkRecordedInvoiceParam(JSONObject param, String operateType) {
        // The two recording-parameter defaults share code "0202" and the same resource key, so
        // they show identical messages.
        return ResultContant.createJSONObject("0202",
                ResManager.loadKDString("该组织的收票通道不支持税局入账操作。","DeductService_4","imc-rim-common",new Object[0]));
    }

    /**
     *  【抵扣新接口】入账生成参数
     */
    public JSONObject createRecordedInvoiceParam(JSONObject param) {
        return ResultContant.createJSONObject("0202",
                ResManager.loadKDString("该组织的收票通道不支持税局入账操作。","DeductService_4","imc-rim-common",new Object[0]));
    }

    /**
     *  【进项抵扣】入账提交
     */
    public JSONObject recordedCommit(JSONObject param) {
        // Reuses the TAX_NO_NULL code, but the message says recording submission is not supported.
        return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(), ResManager.loadKDString("非rpa入账接口，不支持入账提交。","DeductService_2","imc-rim-common",new Object[0]));
    }

    /**
     *  【进项抵扣】入账提交结果查询
     */
    public JSONObject queryRecordedCommitResult(JSONObject param) {
        return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(), ResManager.loadKDString("该组织的收票通道不支持入账提交结果查询。","DeductService_3","imc-rim-common",new Object[0]));
    }

    /**
     *  【进项抵扣】申请下载农产品发票
     */
    public JSONObject applyDownAgricInvoice(JSONObject paramJson){
        return ResultContant.createJSONObject(ErrorType.AGRIC_DOWN_NONSUPPORT);
    }

    public JSONObject downAgricInvoice(JSONObject paramJson){
        return ResultContant.createJSONObject(ErrorType.AGRIC_DOWN_NONSUPPORT);
    }

    public JSONObject getDownInvoiceHeadResult(JSONObject paramJson){
        return ResultContant.createJSONObject(ErrorType.DOWN_HEAD_NOT_SUPPORT);
    }

    public JSONObject downInvoiceHeadApply(JSONObject paramJson){
        return ResultContant.createJSONObject(ErrorType.DOWN_HEAD_NOT_SUPPORT);
    }

    public JSONObject batchTaskHandleQuery(JSONObject paramJson){
        // Default batch-task query always reports the generic FAIL result.
        return ResultContant.createJSONObject(ErrorType.FAIL);
    }

    /**
     * Public, non-final default of 500; subclasses or callers can assign their own value.
     */
    public int maxSizeRecorded = 500;
}
