/*
 * Wraps every deduction operation of the base DeductService around one remote API, reached through
 * allEPostAppJson. Each public method checks its JSON input, builds a request of short field keys
 * plus an api_type code, and rewrites the reply into the standard errcode, description and data
 * shape. Submit calls (apply, cancel and confirm statistics, invoice selection, agricultural
 * confirmation and invoice recording) hand back the batch serial pclsh as batchNo. The matching
 * query methods poll with that batchNo and sort each returned row into success and fail lists.
 * Error codes configured through CommonUtils.getCustomErrorCode take priority over the built-in
 * mappings. The current tax period from queryTaxperiod gates selection and cancellation, and a
 * successful period change clears the cached period and statistics status.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.DeductInvoiceTypeEnum;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.RecordedConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.constant.StatisticsStatusEnum;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductStatisticsService;
import kd.imc.rim.common.invoice.deduction.StatisticService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.LqConvertUtil;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 乐企抵扣服务
 */
public class LqDeductService extends DeductService {
    private static Log LOGGER = LogFactory.getLog(LqDeductService.class);
    /**
     * Fallback batch size for recording, used both as the default passed to the config lookup and
     * whenever the configured value is zero or negative.
     */
    private static final int RECORDED_DEFAULT_SIZE = 100;

    /**
     * Keeps orgId for the statistics lookups and the invoice status updates made later, and sets
     * the inherited maxSizeRecorded from config key recorded_size_5. A configured 0 or -5 gives
     * 100, while a configured 200 gives 200.
     */
    public LqDeductService(Long orgId) {
        this.orgId = orgId;
        int maxSize = InvoiceDownloadConstant
                .getPageSizeFromConfig(RECORDED_DEFAULT_SIZE, "recorded_size_5");
        if (maxSize <= 0) {
            maxSizeRecorded = RECORDED_DEFAULT_SIZE;
        } else {
            maxSizeRecorded = maxSize;
        }
    }

    /**
     * 查询当期收款所属期与当期税款所属期
     */
    @Override
    public JSONObject queryTaxperiod(String taxNo) {
        // An empty tax number returns null rather than an error object, so every caller has to be
        // ready for a null; gxInvoices checks for it explicitly.
        if (StringUtils.isEmpty(taxNo)) {
            return null;
        }
        JSONObject param = new JSONObject();
        param.put("nsrsbh", taxNo);
        param.put("api_type", "HQDQSKSSQYDQSKSSQTJZT");
        JSONObject result = allEPostAppJson(param);

        LOGGER.info("乐企-获取当前收款所属期与当期税款所属期统计状态：{}-{}", taxNo, result);
        if (ResultContant.isSuccess(result)) {
            JSONObject data = result.getJSONObject("data");
            if (data != null) {
                String skssq = data.getString("skssq");
                // taxPeriod is copied from skssq before the blank check. A blank skssq then throws
                // away the whole reply and returns a 0202 error instead.
                data.put("taxPeriod", skssq);
                if (StringUtils.isBlank(skssq)) {
                    return ResultContant.createJSONObject("0202",
                            ResManager.loadKDString("获取当前税期失败", "LqDeductService_35", "imc-rim-common"));
                }
                // Builds the selectable date range from a fixed start to the last day of the
                // period. For example, skssq 202403 parses to March 2024, its last date formats as
                // 20240331, and gxrqfw becomes 20170101-20240331.
                Date date = DateUtils.stringToDate(skssq, "yyyyMM");
                String format = DateUtils.format(DateUtils.getLastDateOfMonth(date), "yyyyMMdd");
                data.put("gxrqfw", "20170101-" + format);
            }
        }

        // An unsuccessful reply, or a successful one without data, is returned untouched, so its
        // errcode and description come straight from the remote service.
        return result;
    }

    /**
     * 变更税款所属期
     *
     * @param bodyJson
     * @return
     */
    @Override
    public JSONObject changeTaxperiod(JSONObject bodyJson) {
        // 输入参数处理
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        String taxPeriod = bodyJson.getString("taxPeriod");
        if (StringUtils.isBlank(taxPeriod)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(),
                    ResManager.loadKDString("变更后的所属期不能为空。", "NewEtaxDeductService_6", "imc-rim-common"));
        }
        // 申请变更税款所属期
        JSONObject param = new JSONObject();
        param.put("nsrsbh", taxNo);
        param.put("bgsq", taxPeriod);
        param.put("api_type", "SQSKSSQBG");
        // The requested period travels as bgsq. The reply is then judged in three steps: a null
        // reply, an unsuccessful errcode (returned as it is), and finally the sfbgcg flag inside
        // data.
        JSONObject result = allEPostAppJson(param);
        if (result == null) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(),
                    ResManager.loadKDString("变更税款所属期失败。", "LqDeductService_42", "imc-rim-common"));
        }
        if (!ResultContant.isSuccess(result)) {
            return result;
        }
        JSONObject data = result.getJSONObject("data");
        if (data == null) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(),
                    ResManager.loadKDString("变更税款所属期失败。", "LqDeductService_42", "imc-rim-common"));
        }
        String sfbgcg = data.getString("sfbgcg");
        // Only sfbgcg 01 counts as a completed change. skssq is overwritten with the granted bgsq,
        // and the cache entry keyed rim_skssq plus the tax number is removed, so no cached period
        // outlives the change. The statistics status cache for the tax number is reset to empty at
        // the same time.
        if ("01".equals(sfbgcg)) {
            data.put("skssq", data.getString("bgsq"));
            CacheHelper.remove(DeductionConstant.CACHE_SKSSQ + taxNo);
            //清空统计缓存
            DeductionUtils.setStatisticsStatusCahche(taxNo, "");
        } else {//变更失败
            // Any other sfbgcg value is a refusal. The service's errormsg is shown when it has
            // one, otherwise a generic failure text.
            String errormsg = data.getString("errormsg");
            if (StringUtils.isBlank(errormsg)) {
                errormsg = ResManager.loadKDString("变更税款所属期失败。", "LqDeductService_42", "imc-rim-common");
            }
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(), errormsg);
        }
        return result;
    }

    /**
     * 查询已勾选与统计发票总数
     *
     * @param bodyJson
     * @return
     */
    @Override
    public JSONObject queryInvoices(JSONObject bodyJson) {
        // Every call, whatever its input, gets the LQ_NONSUPPORT error, and no remote request is
        // made.
        return ResultContant.createJSONObject(ErrorType.LQ_NONSUPPORT);
    }

    /**
     * 查询统计明细
     *
     * @param bodyJson
     * @return
     */
    @Override
    public JSONObject getStatisticTable(JSONObject bodyJson) {
        // 输入参数处理
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        // The details are assembled by DeductStatisticsService from the tax number and the
        // constructor's orgId; this method makes no remote call itself.
        return DeductStatisticsService.getLqStatisticsInfo(taxNo, orgId);
    }

    /**
     * 纳税人申请抵扣统计
     *
     * @param bodyJson
     * @return
     */
    @Override
    public JSONObject createStatisticTable(JSONObject bodyJson) {
        // 输入参数处理
        if (ObjectUtils.isEmpty(bodyJson)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        // 调用接口
        JSONObject createResult = sendStatisticTable(taxNo, "1");
        if (null == createResult) {
            return ResultContant.createJSONObject("0202",
                    ResManager.loadKDString("生成统计表失败,请重新查询统计表", "LqDeductService_1", "imc-rim-common"));
        }
        // batchNo stays empty when the reply is unsuccessful, so setBatchNo2Result then receives
        // the failed reply together with an empty batch number.
        String batchNo = "";
        String asyncFlag = bodyJson.getString("asyncFlag");
        LOGGER.info("乐企-申请抵扣统计结果：{}-{}", taxNo, createResult);
        if (ResultContant.isSuccess(createResult)) {
            JSONObject data = createResult.getJSONObject("data");
            if (ObjectUtils.isEmpty(data)) {
                return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(),
                        ResManager.loadKDString("生成统计表返回数据data为空。", "LqDeductService_2", "imc-rim-common"));
            }
            // pclsh is the batch serial that queryStatisticTable later needs as batchNo to poll
            // for the outcome.
            batchNo = data.getString("pclsh");
        }
        return DeductionUtils.setBatchNo2Result(createResult, asyncFlag, batchNo);
    }

    /**
     * 撤销抵扣统计(申请统计或确认统计)
     *
     * @param bodyJson
     * @return
     */
    @Override
    public JSONObject cancelStatisticTable(JSONObject bodyJson) {
        // 输入参数处理
        if (ObjectUtils.isEmpty(bodyJson)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        // The caller may pass the current statistics status. When it is missing, the status comes
        // from the zt field of the tax-period lookup: zt 1 becomes CREATED_CONFIRM, zt 2 becomes
        // CONFIRMED, and any other value (for example no statistics applied yet) stops here with
        // 0205.
        String tjbbStatus = bodyJson.getString("tjbbStatus");
        if (StringUtils.isEmpty(tjbbStatus)) {
            // 调用查询接口,获取状态
            JSONObject cancelResult = queryTaxperiod(taxNo);
            if (!ResultContant.isSuccess(cancelResult)) {
                return cancelResult;
            }
            JSONObject data = cancelResult.getJSONObject("data");
            if (ObjectUtils.isEmpty(data)) {
                return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(),
                        ResManager.loadKDString("撤销统计表返回数据data为空。", "LqDeductService_4", "imc-rim-common"));
            }
            String zt = data.getString("zt");
            if ("1".equals(zt)) {
                // 已申请统计
                tjbbStatus = StatisticsStatusEnum.CREATED_CONFIRM.getCode();
            } else if ("2".equals(zt)) {
                // 已确认统计
                tjbbStatus = StatisticsStatusEnum.CONFIRMED.getCode();
            } else { // 其他状态
                return ResultContant.createJSONObject("0205",
                        ResManager.loadKDString("未申请统计,不能撤销。", "LqDeductService_10", "imc-rim-common"));
            }
        }
        JSONObject cancelResult;
        // Confirmed statistics are cancelled through confirmStatisticTable with sqbz 2, written
        // into bodyJson itself so that method picks the flag up. Statistics that were only applied
        // are cancelled through sendStatisticTable with sqbz 2.
        if (StatisticsStatusEnum.CONFIRMED.getCode().equals(tjbbStatus)) {
            // 已确认统计的撤销申请
            bodyJson.put("sqbz", "2");
            cancelResult = confirmStatisticTable(bodyJson);
        } else {
            // 申请统计的撤销申请
            cancelResult = sendStatisticTable(taxNo, "2");
        }
        if (null == cancelResult) {
            return ResultContant.createJSONObject("0202",
                    ResManager.loadKDString("撤销统计表失败，请重新查询统计表。", "LqDeductService_3", "imc-rim-common"));
        }
        LOGGER.info("乐企-申请撤销抵扣统计结果：{}-{}", taxNo, cancelResult);
        String batchNo = "";
        String asyncFlag = bodyJson.getString("asyncFlag");
        if (ResultContant.isSuccess(cancelResult)) {
            JSONObject data = cancelResult.getJSONObject("data");
            if (ObjectUtils.isEmpty(data)) {
                return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(),
                        ResManager.loadKDString("撤销统计表返回数据data为空。", "LqDeductService_4", "imc-rim-common"));
            }
            batchNo = data.getString("pclsh");
            // The status that was cancelled is echoed back in data, so the caller can tell which
            // of the two cancel paths produced this batch.
            data.put("tjbbStatus", tjbbStatus);
        }
        return DeductionUtils.setBatchNo2Result(cancelResult, asyncFlag, batchNo);
    }


    /**
     * Shared request for applying (sqbz 1) and cancelling (sqbz 2) statistics. It returns the raw
     * reply, possibly null, and leaves all checks to its callers.
     */
    private JSONObject sendStatisticTable(String taxNo, String sqbz) {
        JSONObject param = new JSONObject();
        param.put("nsrsbh", taxNo);
        param.put("sqbz", sqbz);
        param.put("api_type", "SQCXDKTJ");
        return allEPostAppJson(param);
    }

    /**
     * 查询统计表
     * (创建统计表,查询统计表,确认统计表,撤销统计表)通用一个方法
     *
     * @return
     */
    @Override
    public JSONObject queryStatisticTable(JSONObject param) {
        // batchNo is required because the poll is keyed on it, sent as pclsh. taxNo is forwarded
        // without being checked.
        if (StringUtils.isEmpty(param.getString("batchNo"))) {
            return ResultContant.createJSONObject("0202",
                    ResManager.loadKDString("批次号不能为空",
                            "LqDeductService_5", "imc-rim-common"));
        }
        // tjbz 1 marks a poll that follows an apply request and produces the full standardData
        // block. Any other value takes the shorter code mapping in the else branch.
        String applyFlag = param.getString("tjbz");

        JSONObject paramJson = new JSONObject();
        paramJson.put("pclsh", param.getString("batchNo"));
        String taxNo = param.getString("taxNo");
        paramJson.put("nsrsbh", taxNo);
        paramJson.put("api_type", "CXTJCLJG");

        JSONObject queryResult = allEPostAppJson(paramJson);
        if (queryResult == null) {
            return ResultContant.createJSONObject("0202",
                    ResManager.loadKDString("获取统计表失败", "LqDeductService_6", "imc-rim-common"));
        }
        LOGGER.info("乐企-申请抵扣统计查询处理结果：{}-{}", taxNo, queryResult);
        if (ResultContant.isSuccess(queryResult)) {
            // The defaults describe success. The switch below overwrites them for every code
            // except 01, and a configured custom error code can overwrite both afterwards.
            String errcode = "0000";
            String description = ResManager.loadKDString("统计成功", "LqDeductService_7", "imc-rim-common");
            // 返回参数处理
            JSONObject data = queryResult.getJSONObject("data");
            if (data == null) {
                return ResultContant.createJSONObject("0202",
                        ResManager.loadKDString("获取申请/撤销统计表失败：返回数据为空。", "LqDeductService_15", "imc-rim-common"));
            }
            String code = data.getString("code");
            // 申请统计查询时组装标准统计数据返回，其他查询根据code转换为错误信息
            if ("1".equals(applyFlag)) {
                JSONObject standardData = new JSONObject();// 申请统计标准返回数据
                String taxPeriod = data.getString("skssq");
                standardData.put("taxPeriod", taxPeriod);
                standardData.put("applyTime", data.getString("tjsj"));
                String createTjbbStatus = "";
                String updateTime = "";
                // These flag defaults fit a reply that produced no statistics: cancel is allowed,
                // confirm is not, and selection stays open. Only code 01 changes them.
                boolean isAllowQxTj = true;
                boolean isAllowQrtj = false;
                boolean isAllowGxInvoice = true;
                boolean isFinish = true;// 申请抵扣统计是否直接返回结果，目前都是直接返回结果
                boolean allowChangeSsqBySeason = false;
                // Code 01 is the only successful outcome. For example, skssq 202405 polled during
                // May 2024 gives PRE_CREATED with confirm and selection both disabled. The same
                // skssq polled in June gives CREATED_CONFIRM with confirm enabled and selection
                // disabled.
                switch (code) {
                    case "01":
                        createTjbbStatus = StatisticsStatusEnum.CREATED_CONFIRM.getCode();
                        isAllowQrtj = true;
                        isAllowGxInvoice = false;
                        //当前所属期,页面按钮需改成“预统计”
                        String curTaxPeriod = DateUtils.format(new Date(), "yyyyMM");
                        // Statistics for the month that is still running are downgraded to the
                        // pre-created status, and confirming them is switched off.
                        if (taxPeriod.equals(curTaxPeriod)) {
                            createTjbbStatus = StatisticsStatusEnum.PRE_CREATED.getCode();
                            isAllowQrtj = false;
                            isAllowGxInvoice = false;
                        }
                        break;
                    case "02":
                        errcode = "0202";
                        description = ResManager.loadKDString("重复申请统计", "LqDeductService_14", "imc-rim-common");
                        break;
                    case "03":
                        errcode = "0203";
                        description = ResManager.loadKDString("当期已确认,不可统计。", "LqDeductService_8", "imc-rim-common");
                        break;
                    case "04":
                        errcode = "0204";
                        description = ResManager.loadKDString("税号不存在", "LqDeductService_9", "imc-rim-common");
                        break;
                    case "11":
                        errcode = "0211";
                        description = ResManager.loadKDString("处理失败，存在异常数据。",
                                "LqDeductService_28", "imc-rim-common");
                        break;
                    case "12":
                        errcode = "0212";
                        description = ResManager.loadKDString("处理失败：无权限调用此接口。",
                                "LqDeductService_29", "imc-rim-common");
                        break;
                    case "13":
                        errcode = "0213";
                        description = ResManager.loadKDString("处理失败，汇总纳税人机构清单变化需重新确认。",
                                "LqDeductService_30", "imc-rim-common");
                        break;
                    case "14":
                        errcode = "0214";
                        description = ResManager.loadKDString("处理失败，请到“增值税发票综合服务平台”勾选抵扣",
                                "LqDeductService_53", "imc-rim-common");
                        break;
                    default:
                        errcode = "0299";
                        description = ResManager.loadKDString("其他异常", "LqDeductService_13", "imc-rim-common");
                        break;

                }
                // A code registered under lq_statistics_query replaces both errcode and
                // description. This includes code 01, so configuration can turn a success into an
                // error or reword it.
                ErrorCode errorCode = CommonUtils.getCustomErrorCode("lq_statistics_query", code);
                if (errorCode != null) {
                    errcode = errorCode.getCode();
                    description = errorCode.getMessage();
                }
                // 统计信息
                JSONArray tjxx = new JSONArray();
                // 全量抵扣数量
                int lqTotalNum = 0;

                // 取统计发票数量，tjjg为空时取gxtjjg第一组的统计结果
                JSONArray tjjg = data.getJSONArray("tjjg");
                // When the top-level tjjg list is empty, the tjjg of the first gxtjjg group is
                // used instead; any later groups are ignored.
                if (CollectionUtils.isEmpty(tjjg)) {
                    JSONArray gxtjjg = data.getJSONArray("gxtjjg");
                    if (!CollectionUtils.isEmpty(gxtjjg)) {
                        JSONObject firstGroup = gxtjjg.getJSONObject(0);
                        if (firstGroup != null) {
                            tjjg = firstGroup.getJSONArray("tjjg");
                        }
                    }
                }
                if (!CollectionUtils.isEmpty(tjjg)) {
                    for (int i = 0; i < tjjg.size(); i++) {
                        JSONObject tjInfo = tjjg.getJSONObject(i);
                        String fplx = tjInfo.getString("fplx");
                        // fplx 8 carries the grand total and is kept as lqTotalNum instead of
                        // becoming a row. For example, rows {fplx 0, hjfs 12} and {fplx 8, hjfs
                        // 15} give one row with deductibleNum 12 and lqTotalNum 15.
                        if ("8".equals(fplx)) {
                            // 8-汇总
                            lqTotalNum = tjInfo.getIntValue("hjfs");
                        } else {
                            // Rows whose fplx has no mapping in convertInvoiceType are left out of
                            // tjxx.
                            String invoiceType = convertInvoiceType(fplx);
                            if (invoiceType != null) {
                                JSONObject statistJson = StatisticService.getStatistJson(invoiceType);
                                statistJson.put("deductibleNum", tjInfo.getIntValue("hjfs"));
                                // 金额与税额均取有效抵扣税额
                                statistJson.put("deductibleAmount", tjInfo.getBigDecimal("hjyxdkse"));
                                statistJson.put("deductibleTax", tjInfo.getBigDecimal("hjyxdkse"));
                                tjxx.add(statistJson);
                            }
                        }
                    }
                }
                // When the service reports code 01 but no usable rows came back, statistics for
                // the period are built by DeductStatisticsService.createStatistics. Failing codes
                // keep an empty list.
                if (CollectionUtils.isEmpty(tjxx) && "01".equals(code)) {
                    // 返回空,自己统计查询
                    tjxx = DeductStatisticsService.createStatistics(taxPeriod, taxNo);
                }
                // tjxx and tjInfoArr refer to the same array, so both keys always show identical
                // rows.
                standardData.put("tjxx", tjxx);
                standardData.put("tjInfoArr", tjxx);
                standardData.put("lqTotalNum", lqTotalNum);
                standardData.put("createTjbbStatus", createTjbbStatus);
                standardData.put("isFinish", isFinish);
                standardData.put("allowChangeSsqBySeason", allowChangeSsqBySeason);
                standardData.put("isAllowQxTj", isAllowQxTj);
                standardData.put("isAllowQrtj", isAllowQrtj);
                standardData.put("isAllowGxInvoice", isAllowGxInvoice);
                standardData.put("updateTime", updateTime);
                // Besides building the message text, getMsgFromStatisticQuery schedules status
                // updates for the invoices listed in fpycxx.
                standardData.put("message", getMsgFromStatisticQuery(data));
                // 覆盖乐企返回结果
                queryResult.put("errcode", errcode);
                queryResult.put("description", description);
                queryResult.put("data", standardData);
            } else {
                // Outside the apply flow, only 01 keeps the reply, with isFinish added. Every
                // other code replaces queryResult with a new error object and drops the remote
                // data; for example, 06 and 10 both map to 0205 with different texts.
                switch (code) {
                    case "01":
                        // 给data设置一个标识
                        data.put("isFinish", true);
                        break;
                    case "03":
                        queryResult = ResultContant.createJSONObject("0203",
                                ResManager.loadKDString("当期已确认,不可统计。", "LqDeductService_8", "imc-rim-common"));
                        break;
                    case "04":
                        queryResult = ResultContant.createJSONObject("0204",
                                ResManager.loadKDString("税号不存在", "LqDeductService_9", "imc-rim-common"));
                        break;
                    case "05":
                        queryResult = ResultContant.createJSONObject("0205",
                                ResManager.loadKDString("未申请统计,不能撤销。", "LqDeductService_10", "imc-rim-common"));
                        break;
                    case "06":
                        queryResult = ResultContant.createJSONObject("0205",
                                ResManager.loadKDString("已申报,不能撤销统计。", "LqDeductService_11", "imc-rim-common"));
                        break;
                    case "10":
                        queryResult = ResultContant.createJSONObject("0205",
                                ResManager.loadKDString("已确认统计,不能撤销。", "LqDeductService_12", "imc-rim-common"));
                        break;
                    case "12":
                        queryResult = ResultContant.createJSONObject("0212",
                                ResManager.loadKDString("处理失败：无权限调用此接口。", "LqDeductService_29", "imc-rim-common"));
                        break;
                    case "14":
                        queryResult = ResultContant.createJSONObject("0214",
                                ResManager.loadKDString("处理失败，请到“增值税发票综合服务平台”勾选抵扣", "LqDeductService_53", "imc-rim-common"));
                        break;
                    default:
                        queryResult = ResultContant.createJSONObject("0299",
                                ResManager.loadKDString("其他异常", "LqDeductService_13", "imc-rim-common"));
                        break;
                }
                // A configured code under lq_statistics_query replaces whichever error object was
                // chosen above, while code 01 keeps its reply data.
                ErrorCode errorCode = CommonUtils.getCustomErrorCode("lq_statistics_query", code);
                if (errorCode != null) {
                    queryResult = ResultContant.createJSONObject(errorCode.getCode(), errorCode.getMessage());
                }
            }
        } else {
            // 异步处理中，转换为未完成的成功结果
            if (LqConvertUtil.isAsyncRetry(queryResult)) {
                // A reply that LqConvertUtil.isAsyncRetry flags is turned into a success whose
                // data holds only isFinish false, so the caller can poll the same batch again. Any
                // other failure passes through unchanged.
                JSONObject data = new JSONObject();
                data.put("isFinish", false);
                queryResult = ResultContant.createSuccessJSONObject(data);
            }
        }
        return queryResult;
    }

    // 获取异常信息
    private String getMsgFromStatisticQuery(JSONObject data) {
        // Builds one text line for each abnormal invoice in fpycxx and for each abnormal customs
        // payment document in hgjksycxx, each ending in ViewUtil.LINE_SEPARATOR. Data with neither
        // list gives an empty string; null data gives null.
        if (data == null) {
            return null;
        }
        StringBuilder message = new StringBuilder();
        // 发票异常处理
        JSONArray fpycxx = data.getJSONArray("fpycxx");
        if (!CollectionUtils.isEmpty(fpycxx)) {
            // Each abnormal invoice also becomes an update record, with its type, status and risk
            // level converted through InputInvoiceTypeEnum and LqConvertUtil into the internal
            // forms.
            JSONArray updateInvoices = new JSONArray();
            for (int i = 0; i < fpycxx.size(); i++) {
                JSONObject invoice = fpycxx.getJSONObject(i);
                String msg = String.format(ResManager.loadKDString("发票“%1$s”状态异常，请撤销勾选。",
                        "LqDeductService_31", "imc-rim-common"),
                        CommonUtils.getInvoiceCodeNoGroup(invoice.getString("fpdm"), invoice.getString("fphm")));
                message.append(msg).append(ViewUtil.LINE_SEPARATOR);
                // 更新发票
                JSONObject newJson = new JSONObject();
                // 发票类型(Aws)
                newJson.put("invoiceType",
                        InputInvoiceTypeEnum.getAwsTypeByLqType(invoice.getString("fplx")));
                // 发票代码
                newJson.put("invoiceCode", invoice.getString("fpdm"));
                // 发票号码
                newJson.put("invoiceNo", invoice.getString("fphm"));
                // 开票日期
                newJson.put("invoiceDate", invoice.getString("kprq"));
                // 发票状态
                newJson.put("invoiceStatus", LqConvertUtil.getInvoiceStatus(
                        invoice.getString("fpzt"), invoice.getString("sdzt")));
                // 异常状态
                newJson.put("invoiceRiskLevel", LqConvertUtil.getRiskLevel(invoice.getString("sfycpz")));
                updateInvoices.add(newJson);
            }
            // The collected updates are handed over as a single pooled task under a fixed name,
            // carrying the request context, an empty second argument and the constructor's orgId.
            // The message returned here does not depend on how that task turns out.
            ThreadPools.executeOnceIncludeRequestContext("AsyncStatisticsUpdateinvoiceRun",
                    () -> DeductStatisticsService.updateInvoiceStatus(updateInvoices, "", orgId));
        }
        //海关缴款书异常处理
        JSONArray hgjksycxx = data.getJSONArray("hgjksycxx");
        // Customs payment documents only add message lines; no status update is scheduled for
        // them.
        if (!CollectionUtils.isEmpty(hgjksycxx)) {
            for (int i = 0; i < hgjksycxx.size(); i++) {
                JSONObject hgjks = hgjksycxx.getJSONObject(i);
                String msg = String.format(ResManager.loadKDString("海关缴款书“%1$s”状态异常，请撤销勾选。",
                        "LqDeductService_32", "imc-rim-common"), hgjks.getString("jkshm"));
                message.append(msg).append(ViewUtil.LINE_SEPARATOR);
            }
        }
        return message.toString();
    }

    /**
     * 乐企统计发票类型转换
     *
     * @param lqType
     * @return
     */
    private String convertInvoiceType(String lqType) {
        // Maps the fplx of a statistics row to the internal type key that
        // StatisticService.getStatistJson expects. Some codes go through InputInvoiceTypeEnum's
        // aws type, others through DeductInvoiceTypeEnum codes.
        if (StringUtils.isEmpty(lqType)) {
            return null;
        }

        switch (lqType) {
            case "0":
                return InputInvoiceTypeEnum.SPECIAL_PAPER.getAwsType();
            case "1":
                return DeductInvoiceTypeEnum.PURCHASE_INVOICE.getCode();
            case "2":
                return DeductInvoiceTypeEnum.AGRICULTURE_INVOICE.getCode();
            case "3":
                return InputInvoiceTypeEnum.TOLL_ELECTRON.getAwsType();
            case "4":
                return DeductInvoiceTypeEnum.OTHER_ORDINARY.getCode();
            case "5":
                return InputInvoiceTypeEnum.MOTOR_INVOICE.getAwsType();
            case "6":
                return InputInvoiceTypeEnum.HGJKS.getAwsType();
            case "7":
                return InputInvoiceTypeEnum.WITHHOLDING.getAwsType();
            case "21":
                return InputInvoiceTypeEnum.AIR_ELE_INVOICE.getAwsType();
            case "22":
                return InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getAwsType();
            // 24 is passed on unchanged. Every code not listed, including the total code 8,
            // returns null.
            case "24":
                return "24";
            default:
                break;
        }

        return null;
    }

    /**
     * 确认抵扣统计(确认统计表)
     *
     * @param paramJson
     * @return
     */
    @Override
    public JSONObject confirmStatisticTable(JSONObject paramJson) {
        // 输入参数处理
        if (ObjectUtils.isEmpty(paramJson)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        String taxNo = paramJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }

        // sqbz falls back to 1 when it is absent or empty. cancelStatisticTable sets 2 on the same
        // object to cancel confirmed statistics through this method.
        String sqbz = Optional.ofNullable(paramJson.getString("sqbz"))
                .filter(StringUtils::isNotEmpty).orElse("1");
        JSONObject result = sendConfirmStatisticTable(taxNo, sqbz);
        if (result == null) {
            return ResultContant.createJSONObject("0202",
                    ResManager.loadKDString("确认统计表失败", "LqDeductService_16", "imc-rim-common"));
        }
        LOGGER.info("确认统计表结果:{}-{}", taxNo, result);
        String batchNo = "";
        String asyncFlag = paramJson.getString("asyncFlag");
        if (ResultContant.isSuccess(result)) {
            JSONObject data = result.getJSONObject("data");
            if (ObjectUtils.isEmpty(data)) {
                return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(),
                        ResManager.loadKDString("确认统计表返回数据data为空。", "LqDeductService_17", "imc-rim-common"));
            }
            // pclsh becomes the batchNo that queryConfirmStatisticTable needs to poll for the
            // outcome.
            batchNo = data.getString("pclsh");
        }
        return DeductionUtils.setBatchNo2Result(result, asyncFlag, batchNo);
    }

    /**
     * The null fallback repeats the caller's default, so the request always carries an sqbz. The
     * raw reply, possibly null, is logged and returned.
     */
    private JSONObject sendConfirmStatisticTable(String taxNo, String sqbz) {
        // 发送确认统计申请
        JSONObject param = new JSONObject();
        param.put("nsrsbh", taxNo);
        param.put("sqbz", Optional.ofNullable(sqbz).orElse("1"));
        param.put("api_type", "SQQRDKTJ");
        JSONObject result = allEPostAppJson(param);

        LOGGER.info("乐企-申请确认抵扣统计：{}", result);
        return result;
    }

    /**
     * 查询已确认统计表
     *
     * @param param
     * @return
     */
    @Override
    public JSONObject queryConfirmStatisticTable(JSONObject param) {
        if (StringUtils.isEmpty(param.getString("batchNo"))) {
            return ResultContant.createJSONObject("0202",
                    ResManager.loadKDString("批次流水号不能为空。", "LqDeductService_18", "imc-rim-common"));
        }

        JSONObject paramJson = new JSONObject();
        paramJson.put("nsrsbh", param.getString("taxNo"));
        paramJson.put("pclsh", param.getString("batchNo"));
        paramJson.put("api_type", "CXQRTJCLJG");
        // Polls the batch returned by confirmStatisticTable, sending the tax number and batch
        // serial with api_type CXQRTJCLJG.
        JSONObject queryResult = allEPostAppJson(paramJson);
        // 返回参数处理
        LOGGER.info("乐企-查询确认抵扣统计处理结果：{}-{}", param.getString("taxNo"), queryResult);

        if (ResultContant.isSuccess(queryResult)) {
            JSONObject data = queryResult.getJSONObject("data");
            if (ObjectUtils.isEmpty(data)) {
                return ResultContant.createJSONObject("0202",
                        ResManager.loadKDString("返回数据不能为空。", "LqDeductService_25", "imc-rim-common"));
            }
            // jgzt is the outcome of the batch. 01 means finished and returns the reply with
            // isFinish true; every other value becomes an error object from the switch below.
            String jgzt = data.getString("jgzt");
            if (StringUtils.isEmpty(jgzt)) {
                return ResultContant.createJSONObject("0202",
                        ResManager.loadKDString("返回统计状态为空。", "LqDeductService_19", "imc-rim-common"));
            }
            // 结果状态01-完成 04-纳税人税号不存在 09-当前月与属期相等,属期不能确认 10-已确认统计不能撤销 11-异常数据 07-未申请统计 08-不能重复确认 99-其他异常
            if ("01".equals(jgzt)) {
                // 给data设置一个标识
                data.put("isFinish", true);
                return queryResult;
            }
            switch (jgzt) {
                case "04":
                    queryResult = ResultContant.createJSONObject("0202",
                            ResManager.loadKDString("税号不存在", "LqDeductService_9", "imc-rim-common"));
                    break;
                case "07":
                    queryResult = ResultContant.createJSONObject("0202",
                            ResManager.loadKDString("确认失败,未申请统计。", "LqDeductService_20", "imc-rim-common"));
                    break;
                case "08":
                    queryResult = ResultContant.createJSONObject("0202",
                            ResManager.loadKDString("确认失败,不能重复确认。", "LqDeductService_21", "imc-rim-common"));
                    break;
                case "09":
                    queryResult = ResultContant.createJSONObject("0202",
                            ResManager.loadKDString("不符合确认条件：当前月与属期相等。", "LqDeductService_22", "imc-rim-common"));
                    break;
                case "10":
                    queryResult = ResultContant.createJSONObject("0202",
                            ResManager.loadKDString("已确认统计不能撤销。", "LqDeductService_23", "imc-rim-common"));
                    break;
                case "11":
                    // 给data设置，把异常返回前端
                    data.put("message", getMsgFromStatisticQuery(data));
                    // Only status 11 keeps the reply data, extended with the abnormal-item
                    // message, so the caller can see which items blocked confirmation. Building
                    // that message also schedules invoice status updates.
                    queryResult = ResultContant.createJSONObject("0211",
                            ResManager.loadKDString("处理失败，存在异常数据。", "LqDeductService_28", "imc-rim-common"), data);
                    break;
                case "12":
                    queryResult = ResultContant.createJSONObject("0212",
                            ResManager.loadKDString("处理失败：无权限调用此接口。", "LqDeductService_29", "imc-rim-common"));
                    break;
                case "13":
                    queryResult = ResultContant.createJSONObject("0213",
                            ResManager.loadKDString("处理失败，汇总纳税人机构清单变化需重新确认。", "LqDeductService_30", "imc-rim-common"));
                    break;
                case "14":
                    queryResult = ResultContant.createJSONObject("0214",
                            ResManager.loadKDString("处理失败，请到“增值税发票综合服务平台”勾选抵扣", "LqDeductService_53", "imc-rim-common"));
                    break;
                case "99":
                    queryResult = ResultContant.createJSONObject("0202",
                            ResManager.loadKDString("其他异常", "LqDeductService_13", "imc-rim-common"));
                    break;
                default:
                    queryResult = ResultContant.createJSONObject("0202",
                            ResManager.loadKDString("确认失败", "LqDeductService_24", "imc-rim-common"));
                    break;
            }
            // A code configured under lq_statistics_confirm_query replaces the chosen error
            // entirely, including the data kept for status 11. It never applies to 01, which has
            // already returned.
            ErrorCode errorCode = CommonUtils.getCustomErrorCode("lq_statistics_confirm_query", jgzt);
            if (errorCode != null) {
                queryResult = ResultContant.createJSONObject(errorCode.getCode(), errorCode.getMessage());
            }
            return queryResult;
        }
        // 异步处理中，转换为未完成的成功结果
        if (LqConvertUtil.isAsyncRetry(queryResult)) {
            // As in queryStatisticTable, a pending asynchronous reply is turned into a success
            // with isFinish false so the caller can keep polling.
            JSONObject data = new JSONObject();
            data.put("isFinish", false);
            queryResult = ResultContant.createSuccessJSONObject(data);
        }

        return queryResult;
    }

    /**
     * 提交抵扣勾选
     *
     * @param bodyJson
     * @return
     */
    @Override
    public JSONObject gxInvoices(JSONObject bodyJson) {
        // 输入参数处理
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        JSONArray invoices = bodyJson.getJSONArray("invoices");
        if (CollectionUtils.isEmpty(invoices)) {
            return ResultContant.createJSONObject("0202",
                    ResManager.loadKDString("参数错误", "LqDeductService_27", "imc-rim-common"));
        }
        String deductibleMode = bodyJson.getString("deductibleMode");
        // deductibleMode -2 is refused before any request is built.
        if ("-2".equals(deductibleMode)) {
            return ResultContant.createJSONObject("0202",
                    ResManager.loadKDString("暂不支持乐企通道退税撤销操作。",
                            "DeductOperateService_75", "imc-rim-formplugin"));
        }
        // deductibleMode maps to gxlxDm: 1 to 01, -1 to 02, 4 to 03, and -4 to 04. Mode 2 is a
        // refund application that skips the period check and sends no gxlxDm; any other mode sends
        // an empty gxlxDm.
        boolean drawBackApplyFlag = false;
        String gxlxDm = "";
        // 勾选类型转换为乐企勾选类型代码，2为退税申请
        switch (deductibleMode) {
            case "1":
                gxlxDm = "01";
                break;
            case "-1":
                gxlxDm = "02";
                break;
            case "4":
                gxlxDm = "03";
                break;
            case "-4":
                gxlxDm = "04";
                break;
            case "2": //退税申请不查询当期税期，也不传勾选类型
                drawBackApplyFlag = true;
                break;
            default:
                break;
        }

        if (!drawBackApplyFlag) {
            // 获取税期，检验当期是否可以勾选
            JSONObject taxPeriodRtn = queryTaxperiod(taxNo);
            // A failed period lookup stops the selection. The lookup's own reply is returned when
            // there is one, otherwise a generic 0202.
            if (!ResultContant.isSuccess(taxPeriodRtn)) {
                if (taxPeriodRtn != null) {
                    return taxPeriodRtn;
                }
                return ResultContant.createJSONObject("0202",
                        ResManager.loadKDString("获取当前税期失败", "LqDeductService_26", "imc-rim-common"));
            }
            JSONObject periodData = taxPeriodRtn.getJSONObject("data");
            if (!ObjectUtils.isEmpty(periodData)) {
                // skssq is written back into bodyJson as taxPeriod, so the caller's object records
                // the period the selection applies to.
                bodyJson.put("taxPeriod", periodData.getString("skssq"));
                String zt = periodData.getString("zt");
                // zt 1 or 2 means statistics were applied or confirmed for the period. Selection
                // is then refused until the statistics are cancelled.
                if ("1".equals(zt) || "2".equals(zt)) {
                    return ResultContant.createJSONObject("0202",
                            ResManager.loadKDString("当期已锁定勾选，请撤销统计表之后再操作。", "LqDeductService_41", "imc-rim-common"));
                }
            }
        }
        JSONObject param = new JSONObject();
        param.put("nsrsbh", taxNo);
        if (!drawBackApplyFlag) {
            param.put("gxlxDm", gxlxDm);
        }
        // billType chooses the payload builder: 1 for customs payment documents, 2 for withholding
        // certificates (which need kjywrsbh and do not support refunds), and anything else for
        // ordinary invoices. Each builder also sets api_type.
        String billType = bodyJson.getString("billType");
        if ("1".equals(billType)) {
            gxCustomParam(param, invoices, deductibleMode);
        } else if ("2".equals(billType)) {
            if (drawBackApplyFlag) { //代扣代缴发票暂不支持退税
                return ResultContant.createJSONObject("0202",
                        ResManager.loadKDString("乐企通道暂不支持代扣代缴发票的退税操作。", "LqDeductService_51", "imc-rim-common"));
            }
            param.put("kjywrsbh", taxNo);
            gxWithholdingParam(param, invoices, deductibleMode);
        } else {
            gxNormalParam(param, invoices, deductibleMode);
        }
        JSONObject result = allEPostAppJson(param);
        LOGGER.info("乐企-批量上传抵扣(发票或海关缴款书)：{}-{}", taxNo, result);
        // A null reply becomes a generic FAIL object so the steps below can still read it.
        if (result == null) {
            result = ResultContant.createJSONObject(ErrorType.FAIL);
        }
        JSONObject data = result.getJSONObject("data");
        if (ResultContant.isSuccess(result)) {
            // batchNo repeats pclsh for gxInvoicesQuery. data is expected on any successful reply.
            data.put("batchNo", data.getString("pclsh"));
        }
        // 处理失败发票
        if (data != null) {
            // Rejected rows are read back under the key the builder wrote: jksmx for a customs
            // refund, hgjksmx for customs selection, dkdjmx for withholding, and fpmx for
            // invoices. The key has to stay in step with gxCustomParam's choice.
            if ("1".equals(billType)) {
                handleCommitFialData(data, drawBackApplyFlag ? "jksmx" : "hgjksmx");
            } else if ("2".equals(billType)) {
                handleCommitFialData(data, "dkdjmx");
            } else {
                handleCommitFialData(data);
            }
            //退税申请：根据失败清单重新整理提交的发票
            if (drawBackApplyFlag) {
                // For a refund application, bodyJson.invoices is rebuilt from the submitted
                // entries that CommonUtils.compareInvoiceCodeNo matches with no fail entry. When
                // data.fail is empty, the original array stays in place.
                JSONArray fail = new JSONArray();
                if (data != null) {
                    fail = data.getJSONArray("fail");
                }
                if (!CollectionUtils.isEmpty(fail)) {
                    JSONArray checkedInvoiceArray = new JSONArray();
                    for (int j = 0; j < invoices.size(); j++) {
                        JSONObject invoice = invoices.getJSONObject(j);
                        boolean failed = false;
                        for (int i = 0; i < fail.size(); i++) {
                            JSONObject failJson = fail.getJSONObject(i);
                            failed = failed || CommonUtils.compareInvoiceCodeNo(failJson, invoice, billType);
                        }
                        if (!failed) {
                            checkedInvoiceArray.add(invoice);
                        }
                    }
                    bodyJson.put("invoices", checkedInvoiceArray);
                }
            }
        }
        return result;
    }

    /**
     * Builds the dkdjmx list with the certificate number, salerTaxNo as bkjnsrsbh and invoiceDate
     * as tfrq in yyyyMMdd. When the purpose from DeductionConstant.getDeductionPurpose is 2, the
     * non-deductible type goes as bdklx, and type 5 adds a fixed reason text in bdkyy.
     */
    private void gxWithholdingParam(JSONObject param, JSONArray invoices, String deductibleMode) {
        param.put("api_type", "PLSCZZSDKDJWSPZDKGX");
        Pair<String, String> deductionPair = DeductionConstant.getDeductionPurpose(deductibleMode);
        JSONArray dkdjmx = new JSONArray();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            JSONObject dkdjpz = new JSONObject();
            dkdjpz.put("dkdjwspzh", invoice.getString("invoiceNo"));
            dkdjpz.put("bkjnsrsbh", invoice.getString("salerTaxNo"));
            dkdjpz.put("tfrq", DateUtils.format(invoice.getDate("invoiceDate"), "yyyyMMdd"));
            // 用途为2时传不抵扣类型
            if ("2".equals(deductionPair.getRight())) {
                String notDeductibleType = invoice.getString("notDeductibleType");
                dkdjpz.put("bdklx", notDeductibleType);
                if ("5".equals(notDeductibleType)) {
                    dkdjpz.put("bdkyy", "其他");
                }
            }
            dkdjmx.add(dkdjpz);
        }
        param.put("dkdjmx", dkdjmx);
    }

    /**
     * Each invoice becomes one fpmx entry through convertInvoice, using the purpose yt.
     */
    private void gxNormalParam(JSONObject param, JSONArray invoices, String deductibleMode) {
        JSONArray fpmx = new JSONArray();
        Pair<String, String> deductionPurposePair = DeductionConstant.getDeductionPurpose(deductibleMode);
        String yt = deductionPurposePair.getRight();

        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            JSONObject info = new JSONObject();
            convertInvoice(invoice, info, yt);
            fpmx.add(info);
        }
        param.put("fpmx", fpmx);
        String apiType = "PLFPDKGX";
        // Purpose 3 switches api_type from PLFPDKGX to PLFPTSGXQR.
        if ("3".equals(yt)) {
            apiType = "PLFPTSGXQR";
        }
        param.put("api_type", apiType);
    }

    private void convertInvoice11(JSONObject sourceJson, JSONObject tagJson, String deductionPurpose) {

    }

    /**
     * This form passes an empty purpose, so bdklx is never added; agricInvoiceHandle uses it.
     */
    private void convertInvoice(JSONObject sourceJson, JSONObject tagJson) {
        convertInvoice(sourceJson, tagJson, "");
    }

    /**
     * Maps one internal invoice to the remote row: serialNo, kprq as yyyyMMdd, fpdm, fphm and
     * fplx. With purpose 2 it also adds bdklx, and for type 5 a fixed bdkyy. Null source or target
     * leaves the target untouched.
     */
    private void convertInvoice(JSONObject sourceJson, JSONObject tagJson, String deductionPurpose) {
        if (sourceJson == null || tagJson == null) {
            return;
        }
        tagJson.put("serialNo", sourceJson.getString("serialNo"));
        tagJson.put("kprq", DateUtils.format(sourceJson.getDate("invoiceDate"), "yyyyMMdd"));
        tagJson.put("fpdm", sourceJson.getString("invoiceCode"));
        tagJson.put("fphm", sourceJson.getString("invoiceNo"));

        // 乐企发票类型
        String awsInvoiceType = sourceJson.getString("invoiceType");
        String fplx = InputInvoiceTypeEnum.getLqInvoiceType(awsInvoiceType);
        // ckznxzmbh is sent only for types that InputInvoiceTypeEnum reports as carrying that
        // number, and only when the number is not blank.
        if (InputInvoiceTypeEnum.hasDomesticSaleCertNoByLqType(fplx)) {
            String domesticSaleCertNo = sourceJson.getString("domesticSaleCertNo");
            if (StringUtils.isNotBlank(domesticSaleCertNo)) {
                tagJson.put("ckznxzmbh", domesticSaleCertNo);
            }
        }
        // 有电子发票号码时，改用对应的乐企类型，去掉发票代码并以电子发票号码作为发票号码
        String etaxInvoiceNo = sourceJson.getString("etaxInvoiceNo");
        // An electronic number overrides the code and number. For example, an invoice whose type
        // maps to 01 and that has etaxInvoiceNo 123 goes out with fplx 85, fphm 123 and no fpdm.
        // Types 03, 04 and 15 become 87, 86 and 88; any other type keeps its fplx and its code and
        // number.
        if (StringUtils.isNotEmpty(etaxInvoiceNo)) {
            if ("03".equals(fplx)) {
                fplx = "87";
                tagJson.remove("fpdm");
                tagJson.put("fphm", etaxInvoiceNo);
            } else if ("01".equals(fplx)) {
                fplx = "85";
                tagJson.remove("fpdm");
                tagJson.put("fphm", etaxInvoiceNo);
            } else if ("04".equals(fplx)) {
                fplx = "86";
                tagJson.remove("fpdm");
                tagJson.put("fphm", etaxInvoiceNo);
            } else if ("15".equals(fplx)) {
                fplx = "88";
                tagJson.remove("fpdm");
                tagJson.put("fphm", etaxInvoiceNo);
            }
        }
        tagJson.put("fplx", fplx);

        // 用途为2时传不抵扣类型
        if ("2".equals(deductionPurpose)) {
            String notDeductibleType = sourceJson.getString("notDeductibleType");
            tagJson.put("bdklx", notDeductibleType);
            if ("5".equals(notDeductibleType)) {
                tagJson.put("bdkyy", "其他");
            }
        }
    }

    /**
     * Customs documents send jkshm and tfrq in place of code, number and kprq. ckznxzmbh is added
     * whenever it is not blank, without the type check that convertInvoice applies.
     */
    private void gxCustomParam(JSONObject param, JSONArray invoices, String deductibleMode) {
        // 组装海关缴款书勾选参数
        JSONArray fpmx = new JSONArray();

        Pair<String, String> deductionPurposePair = DeductionConstant.getDeductionPurpose(deductibleMode);
        String yt = deductionPurposePair.getRight();

        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            JSONObject info = new JSONObject();
            info.put("jkshm", invoice.getString("invoiceNo"));
            info.put("tfrq", DateUtils.format(invoice.getDate("invoiceDate"), "yyyyMMdd"));
            String domesticSaleCertNo = invoice.getString("domesticSaleCertNo");
            if (StringUtils.isNotBlank(domesticSaleCertNo)) {
                info.put("ckznxzmbh", domesticSaleCertNo);
            }

            // 用途为2时传不抵扣类型
            if ("2".equals(yt)) {
                String notDeductibleType = invoice.getString("notDeductibleType");
                info.put("bdklx", notDeductibleType);
                if ("5".equals(notDeductibleType)) {
                    info.put("bdkyy", "其他");
                }
            }
            fpmx.add(info);
        }
        // Purpose 3 moves the same list from hgjksmx to jksmx and uses api_type PLHGJKSTSGXQR; any
        // other purpose keeps hgjksmx and PLHGJKSDKGX.
        String apiType = "PLHGJKSDKGX";
        param.put("hgjksmx", fpmx);
        if ("3".equals(yt)) {
            param.remove("hgjksmx");
            param.put("jksmx", fpmx);
            apiType = "PLHGJKSTSGXQR";
        }
        param.put("api_type", apiType);
    }

    /**
     * 查询勾选结果
     *
     * @param bodyJson
     * @return
     */
    @Override
    public JSONObject gxInvoicesQuery(JSONObject bodyJson) {
        // 输入参数处理
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        String batchNo = bodyJson.getString("batchNo");
        String billType = bodyJson.getString("billType");
        String deductibleMode = bodyJson.getString("deductibleMode");
        // deductibleMode 2 marks a refund batch. Together with billType it selects the query
        // api_type, and withholding refunds are refused here just as in gxInvoices.
        boolean drawBackQueryFlag = "2".equals(deductibleMode);
        JSONObject param = new JSONObject();
        param.put("nsrsbh", taxNo);
        param.put("pclsh", batchNo);
        String apiType = "CXFPDKGXCLJG";
        if ("1".equals(billType)) {
            apiType = "CXHGJKSDKGXCLJG";
            if (drawBackQueryFlag) {
                apiType = "CXHGJKSTSGXQRCLJG";
            }
        } else if ("2".equals(billType)) {
            if (drawBackQueryFlag) {
                return ResultContant.createJSONObject("0202",
                        ResManager.loadKDString("乐企通道暂不支持代扣代缴发票的退税操作。", "LqDeductService_51", "imc-rim-common"));
            }
            param.put("kjywrsbh", taxNo);
            apiType = "CXZZSDKDJWSPZDKGXCLJG";
        } else {
            if (drawBackQueryFlag) {
                apiType = "CXFPTSGXQRCLJG";
            }
        }
        param.put("api_type", apiType);

        LOGGER.info("乐企-查询抵扣勾选处理结果(发票,海关缴款书,代扣代缴)参数：{}-{}", taxNo, param);
        JSONObject result = allEPostAppJson(param);
        LOGGER.info("乐企-查询抵扣勾选处理结果(发票,海关缴款书,代扣代缴)：{}-{}", taxNo, result);
        // 返回参数处理
        if (ResultContant.isSuccess(result)) {
            JSONObject data = result.getJSONObject("data");

            // 按处理结果分组
            JSONArray success = new JSONArray();
            JSONArray fail = new JSONArray();
            JSONArray handling = new JSONArray();

            JSONArray invoicesData = null;
            if ("1".equals(billType)) {
                // Customs results may come under hgjksmx or jksmx, so both keys are handed to
                // CommonUtils.getJsonValue.
                invoicesData = CommonUtils.getJsonValue(data, JSONArray.class, "hgjksmx", "jksmx");
            } else if ("2".equals(billType)) {
                invoicesData = data.getJSONArray("dkdjmx");
            } else {
                invoicesData = data.getJSONArray("fpmx");
            }
            // A successful reply without a detail list gives error 2002 instead of an empty
            // grouping.
            if (invoicesData == null) {
                return ResultContant.createJSONObject("2002", ResManager.loadKDString("未获取到发票明细数据。", "LqDeductService_34", "imc-rim-common"));
            }

            for (int i = 0; i < invoicesData.size(); i++) {
                JSONObject invoice = invoicesData.getJSONObject(i);
                JSONObject invoiceParam = new JSONObject();
                // Rows are identified in this order: jkshm with an empty code, then dkdjwspzh with
                // bkjnsrsbh as the code, then fpdm and fphm. The date comes from tfrq when
                // present, otherwise from kprq.
                if (StringUtils.isNotEmpty(invoice.getString("jkshm"))) {
                    invoiceParam.put("invoiceCode", "");
                    invoiceParam.put("invoiceNo", invoice.get("jkshm"));
                } else if (StringUtils.isNotBlank(invoice.getString("dkdjwspzh"))) {
                    invoiceParam.put("invoiceCode", invoice.getString("bkjnsrsbh"));
                    invoiceParam.put("invoiceNo", invoice.get("dkdjwspzh"));
                } else {
                    invoiceParam.put("invoiceCode", invoice.get("fpdm"));
                    invoiceParam.put("invoiceNo", invoice.get("fphm"));
                }
                if (StringUtils.isNotEmpty(invoice.getString("tfrq"))) {
                    invoiceParam.put("invoiceDate", invoice.get("tfrq"));
                } else {
                    invoiceParam.put("invoiceDate", invoice.get("kprq"));
                }
                invoiceParam.put("taxPeriod", invoice.get("skssq"));
                invoiceParam.put("selectDate", invoice.get("gxsj"));
                String selectResult = "";
                String cljg = invoice.getString("cljg");

                // A configured code under lq_select_query wins over the built-in mapping.
                // Otherwise cljg 01 gives 1, 02 gives 2, 03 and 12 give 3 with a status or risk
                // description, 04 gives 5, 05 gives 20, 06 gives 19, 07 gives 10, and 31, 32, 99
                // or anything unknown give 34.
                ErrorCode errorCode = CommonUtils.getCustomErrorCode("lq_select_query", cljg);
                if (errorCode != null) {
                    selectResult = errorCode.getCode();
                    invoiceParam.put("description", errorCode.getMessage());
                } else if ("01".equals(cljg)) {
                    // 成功  1
                    selectResult = "1";
                } else if ("02".equals(cljg)) {
                    // 失败 2
                    selectResult = "2";
                } else if ("03".equals(cljg) || "12".equals(cljg)) {
                    // 异常 3
                    selectResult = "3";
                    invoiceParam.put("description", getGxErrorMsg(invoice));
                } else if ("04".equals(cljg)) {
                    selectResult = "5";
                } else if ("05".equals(cljg)) {
                    selectResult = "20";
                } else if ("06".equals(cljg)) {
                    // 发票已勾选 19
                    selectResult = "19";
                    invoiceParam.put("description", ResManager.loadKDString("该发票已勾选。", "LqDeductService_54", "imc-rim-common"));
                } else if ("07".equals(cljg)) {
                    selectResult = "10";
                } else if ("31".equals(cljg)) {
                    // 待处理农产品发票未确认 34
                    selectResult = "34";
                    invoiceParam.put("description", ResManager.loadKDString("待处理农产品发票未确认。", "LqDeductService_33", "imc-rim-common"));
                } else if ("32".equals(cljg)) {
                    // 不得抵扣及退税发票 34
                    selectResult = "34";
                    invoiceParam.put("description", ResManager.loadKDString("不得抵扣及退税发票", "LqDeductService_50", "imc-rim-common"));
                } else if ("99".equals(cljg)) {
                    // 乐企系统返回异常 34
                    selectResult = "34";
                    invoiceParam.put("description", ResManager.loadKDString("乐企系统返回异常，请联系税局人员处理。", "LqDeductService_52", "imc-rim-common"));
                } else {
                    selectResult = "34";
                }
                invoiceParam.put("selectResult", selectResult);
                // Only selectResult 1 counts as success, even when it comes from a custom code.
                // The handling list is never filled in this method.
                if ("1".equals(selectResult)) {
                    success.add(invoiceParam);
                } else {
                    fail.add(invoiceParam);
                }
                // data is cleared and refilled on every pass with the same three growing arrays,
                // so afterwards it holds only success, fail and handling. With an empty detail
                // list the loop never runs and data keeps its raw fields.
                data.clear();
                data.put("success", success);
                data.put("fail", fail);
                data.put("handling", handling);
            }
        }
        LOGGER.info("LQ-gxInvoicesQuery result :{}-{}", taxNo, result);
        return result;
    }

    /**
     * Describes why a row came back abnormal. A converted invoice status other than 0 takes
     * priority and is shown by its rim_invoice invoice_status label. Otherwise a risk level other
     * than the normal label is returned as it is, and null when neither applies.
     */
    private String getGxErrorMsg(JSONObject invoice) {
        if (ObjectUtils.isEmpty(invoice)) {
            return null;
        }
        String fpzt = LqConvertUtil.getInvoiceStatus(
                invoice.getString("fpzt"), invoice.getString("sdzt"));
        if (StringUtils.isNotEmpty(fpzt) && !"0".equals(fpzt)) {
            return String.format(ResManager.loadKDString("发票状态异常[%1$s]", "LqDeductService_36", "imc-rim-common"),
                    MetadataUtil.getComboItemName("rim_invoice", "invoice_status", fpzt));
        }
        String sfycpz = LqConvertUtil.getRiskLevel(invoice.getString("sfycpz"));
        if (StringUtils.isNotEmpty(sfycpz) && !"正常".equals(sfycpz)) {
            return sfycpz;
        }

        return null;
    }


    /**
     * 查询所属期内发票
     *
     * @param taxNo
     * @param taxPeriod
     * @return
     */
    @Override
    public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod) {
        // 查询所属期内发票
        return DeductStatisticsService.queryTaxPeriodInvoices(taxNo, taxPeriod);
    }

    @Override
    public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod, boolean queryStatistics) {
        return null;
    }

    @Override
    public JSONObject getDrawbackStatisticTable(JSONObject paramJson) {
        return null;
    }

    @Override
    public JSONObject drawbackStatisticConfirm(JSONObject paramJson) {
        return null;
    }

    @Override
    public JSONObject applyFullInvoice(JSONObject paramJson) {
        return super.applyFullInvoice(paramJson);
    }

    @Override
    public JSONObject downFullInvoice(JSONObject paramJson) {
        return super.downFullInvoice(paramJson);
    }

    /**
     * 查询当期已抵扣发票
     */
    public JSONObject quereyCurrDeductInvoices(String taxNo) {
        //发票分页查询
        JSONArray data = new JSONArray();
        // 增值税发票
        JSONObject resultVat = quereyCurrDeductInvoices(taxNo, 0L);
        // Three separate queries are merged: 0L falls through to the ordinary invoice API in the
        // two-argument form, then customs documents and withholding certificates. A failed query
        // adds nothing, and the combined result is always a success.
        if (ResultContant.isSuccess(resultVat)) {
            data.addAll(resultVat.getJSONArray("data"));
        }
        //  海关缴款书
        JSONObject resultHgjks = quereyCurrDeductInvoices(taxNo, InputInvoiceTypeEnum.HGJKS.getCode());
        if (ResultContant.isSuccess(resultHgjks)) {
            data.addAll(resultHgjks.getJSONArray("data"));
        }
        // 代扣代缴
        JSONObject resultDjdj = quereyCurrDeductInvoices(taxNo, InputInvoiceTypeEnum.WITHHOLDING.getCode());
        if (ResultContant.isSuccess(resultDjdj)) {
            data.addAll(resultDjdj.getJSONArray("data"));
        }
        return ResultContant.createSuccessJSONObject(data);
    }

    /**
     * type 发票类型
     */
    public JSONObject quereyCurrDeductInvoices(String taxNo, Long invoiceType) {

        // 参数
        JSONObject param = new JSONObject();
        // cxym is the page number and starts at 1. api_type is chosen by invoiceType, and
        // withholding also needs kjywrsbh.
        param.put("nsrsbh", taxNo);
        param.put("cxym", 1);// 查询页码
        param.put("api_type", "HQDQSKSSQFPDKGXCLJG"); // 查询发票
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            param.put("api_type", "HQDQSKSSQHGJKSDKGXCLJG"); // 海关缴款书
        } else if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
            param.put("kjywrsbh", taxNo);
            param.put("api_type", "HQDQSKSSQDKDJWSPZDKGXCLJG"); // 代扣代缴缴款书
        }

        // 调用接口获取记录信息
        JSONObject result = allEPostAppJson(param);
        // 返回参数
        if (result != null && "6904".equals(result.getString("errcode"))) {
            result.put("errcode", ErrorType.SUCCESS.getCode());
            result.put("data", new JSONArray());
            return result;
        }
        if (result != null && ResultContant.isSuccess(result)) {
            JSONArray items = new JSONArray();
            JSONObject data = result.getJSONObject("data");
            // zys is the total page count; 0 returns the reply without conversion. For example,
            // zys 3 takes page 1 here and pages 2 and 3 in downSurplusInvoice, and all rows are
            // then converted together by LqConvertUtil.convertPeriodInvoice.
            int pageNum = data.getIntValue("zys"); // 总页数
            if (pageNum == 0) {
                result.put("data", new JSONArray());
                return result;
            }
            JSONArray fpmx = LqConvertUtil.getPeriodInvoices(invoiceType, data); //兼容了处理发票,海关缴款书取值
            if (!CollectionUtils.isEmpty(fpmx)) {
                items.addAll(fpmx);
            }

            //超过一页，循环下载
            if (pageNum >= 2) {
                JSONObject surplusResult = downSurplusInvoice(param, pageNum, items, invoiceType);
                if (!ResultContant.isSuccess(surplusResult)) {
                    return surplusResult;
                }
            }

            //转为标准化的返回
            result.put("data", LqConvertUtil.convertPeriodInvoice(items, invoiceType));
            return result;
        }
        return result;
    }

    private JSONObject downSurplusInvoice(JSONObject param, int pageNum, JSONArray items, Long invoiceType) {
        // 从第2页开始到最后一页下载
        JSONObject result = null;
        // Overwrites param.cxym for each page and appends rows to the caller's items list. An
        // unsuccessful page ends the download and its reply is returned; otherwise the last page's.
        for (int currentPage = 2; currentPage <= pageNum; currentPage++) {
            param.put("cxym", currentPage);
            result = allEPostAppJson(param);
            if (ResultContant.isSuccess(result)) {
                JSONObject data = result.getJSONObject("data");
                JSONArray fpmx = LqConvertUtil.getPeriodInvoices(invoiceType, data); //兼容了处理发票,海关缴款书取值
                if (!CollectionUtils.isEmpty(fpmx)) {
                    items.addAll(fpmx);
                }
            } else {
                return result;
            }
        }
        return result;
    }


    /**
     * 农产品发票勾选
     */
    @Override
    public JSONObject agricInvoiceHandle(JSONObject param) {
        String taxNo = param.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        JSONArray invoices = param.getJSONArray("invoices");
        if (CollectionUtils.isEmpty(invoices)) {
            return ResultContant.createJSONObject("0202",
                    ResManager.loadKDString("参数错误", "LqDeductService_27", "imc-rim-common"));
        }
        //新接口参数
        JSONObject lqParam = new JSONObject();
        // The tax number goes out both as gfsbh and as nsrsbh.
        lqParam.put("gfsbh", taxNo);
        lqParam.put("nsrsbh", taxNo);
        lqParam.put("api_type", "PLSCDCLNCPFPQRQD");
        // 农产品类型
        String deductibleMode = param.getString("deductibleMode");
        // Modes 16 and 17 send ncplx 2; every other mode, including 15, sends 1.
        String ncplx = "1";
        if ("16".equals(deductibleMode) || "17".equals(deductibleMode)) {
            ncplx = "2";
        }
        lqParam.put("ncplx", ncplx);
        // gxlxDm carries the raw deductibleMode here, unlike gxInvoices, which translates it
        // first.
        lqParam.put("gxlxDm", deductibleMode);
        // 处理发票
        JSONArray fpmx = new JSONArray();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            JSONObject lqInvoice = new JSONObject();
            convertInvoice(invoice, lqInvoice);
            // 农产品部分金额
            if ("15".equals(deductibleMode)) {
                lqInvoice.put("ncpbfje", invoice.get("agricPartialAmount"));
            }
            fpmx.add(lqInvoice);
        }
        lqParam.put("fpmx", fpmx);

        // 调用接口
        JSONObject result = allEPostAppJson(lqParam);
        LOGGER.info("乐企-批量上传农产品处理返回结果：{}-{}", taxNo, result);
        if (ResultContant.isSuccess(result)) {
            JSONObject data = result.getJSONObject("data");
            data.put("batchNo", data.getString("pclsh"));
        }
        // The null check comes after the success check, so a null reply becomes a FAIL object, and
        // the fail list is then built from fpmx.
        if (result == null) {
            result = ResultContant.createJSONObject(ErrorType.FAIL);
        }
        // 处理失败发票
        handleCommitFialData(result.getJSONObject("data"));
        return result;
    }


    /**
     * 查询农产品发票勾选结果
     *
     * @param param 请求参数
     * @return 返回参数
     */
    @Override
    public JSONObject agricInvoiceHandleQuery(JSONObject param) {
        // 输入参数处理
        String taxNo = param.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        JSONObject lqParam = new JSONObject();
        // Polls the agricultural batch with the tax number and the batchNo sent as pclsh.
        lqParam.put("nsrsbh", param.getString("taxNo"));
        lqParam.put("pclsh", param.getString("batchNo"));
        lqParam.put("api_type", "CXPLSCDCLNCPFPQRQDCLJG");

        // 调用接口
        JSONObject result = allEPostAppJson(lqParam);
        LOGGER.info("乐企-查询批量上传农产品处理结果返回结果：{}-{}", taxNo, result);
        // 返回参数处理
        if (ResultContant.isSuccess(result)) {
            JSONObject data = result.getJSONObject("data");

            // 按处理结果分组
            JSONArray success = new JSONArray();
            JSONArray fail = new JSONArray();
            JSONArray handling = new JSONArray();

            JSONArray invoicesData = data.getJSONArray("fpmx");
            if (invoicesData == null) {
                return ResultContant.createJSONObject("2002", ResManager.loadKDString("未获取到发票明细数据。", "LqDeductService_34", "imc-rim-common"));
            }

            for (int i = 0; i < invoicesData.size(); i++) {
                JSONObject invoice = invoicesData.getJSONObject(i);
                JSONObject invoiceParam = new JSONObject();
                if (StringUtils.isNotEmpty(invoice.getString("jkshm"))) {
                    invoiceParam.put("invoiceCode", "");
                    invoiceParam.put("invoiceNo", invoice.get("jkshm"));
                } else if (StringUtils.isNotBlank(invoice.getString("dkdjwspzh"))) {
                    invoiceParam.put("invoiceCode", invoice.getString("bkjnsrsbh"));
                    invoiceParam.put("invoiceNo", invoice.get("dkdjwspzh"));
                } else {
                    invoiceParam.put("invoiceCode", invoice.get("fpdm"));
                    invoiceParam.put("invoiceNo", invoice.get("fphm"));
                }
                if (StringUtils.isNotEmpty(invoice.getString("tfrq"))) {
                    invoiceParam.put("invoiceDate", invoice.get("tfrq"));
                } else {
                    invoiceParam.put("invoiceDate", invoice.get("kprq"));
                }
                invoiceParam.put("effectiveTaxAmount", invoice.get("yxdkse"));
                invoiceParam.put("agricPartialAmount", invoice.get("ncpbfje"));
                invoiceParam.put("agricPartialTaxAmount", invoice.get("ncpbfse"));
                String qrsj = invoice.getString("qrsj");
                // The confirmation time is cut at the first dot, so 2024-03-05 10:11:12.0 becomes
                // 2024-03-05 10:11:12.
                if (StringUtils.isNotEmpty(qrsj) && qrsj.indexOf('.') != -1) {
                    qrsj = qrsj.substring(0, qrsj.indexOf('.'));
                }
                invoiceParam.put("selectDate", qrsj);
                String selectResult = "";
                String cljg = invoice.getString("cljg");
                // A configured code under lq_agric_handle is used only when it is not empty.
                // Otherwise cljg 20 gives 1, 21 gives 38, 22 gives 39, 23 gives 40, 99 gives 41,
                // and anything else gives 34.
                ErrorCode errorCode = CommonUtils.getCustomErrorCode("lq_agric_handle", cljg);
                if (errorCode != null && StringUtils.isNotEmpty(errorCode.getCode())) { //自定义错误码优先
                    selectResult = errorCode.getCode();
                    invoiceParam.put("description", errorCode.getMessage());
                } else if ("20".equals(cljg)) {
                    selectResult = "1"; // 成功  1
                } else if ("21".equals(cljg)) { // 非待处理农产品发票 38
                    selectResult = "38";
                    invoiceParam.put("description", ResManager.loadKDString("非待处理农产品发票", "LqDeductService_37", "imc-rim-common"));
                } else if ("22".equals(cljg)) {//已勾选无法进行待处理农产品确认 39
                    selectResult = "39";
                    invoiceParam.put("description", ResManager.loadKDString("已勾选无法进行待处理农产品确认。", "LqDeductService_38", "imc-rim-common"));
                } else if ("23".equals(cljg)) {//未录入农产品部分金额 40
                    selectResult = "40";
                    invoiceParam.put("description", ResManager.loadKDString("未录入农产品部分金额。", "LqDeductService_39", "imc-rim-common"));
                } else if ("99".equals(cljg)) {// 乐企系统返回异常 41
                    selectResult = "41";
                    invoiceParam.put("description", ResManager.loadKDString("乐企系统返回异常，请联系税局人员处理。", "LqDeductService_52", "imc-rim-common"));
                } else {
                    selectResult = "34";
                }
                invoiceParam.put("selectResult", selectResult);
                if ("1".equals(selectResult)) {
                    success.add(invoiceParam);
                } else {
                    fail.add(invoiceParam);
                }
                data.clear();
                data.put("success", success);
                data.put("fail", fail);
                data.put("handling", handling);
            }
        }
        return result;

    }

    /**
     * 发票入账申请
     *
     * @param paramJson
     * @return
     */
    @Override
    public JSONObject recordedCommit(JSONObject paramJson) {
        // 按配置开启日志, 默认关闭
        String startQueryLog = ImcConfigUtil.getValue("rim_recorded", "view_query_condition");
        // Logging of the parameters and the reply is switched on only when rim_recorded
        // view_query_condition equals 1.
        if (StringUtils.equals("1", startQueryLog))
            LOGGER.info("乐企-发票入账申请，初始参数:{}", paramJson);
        if (null == paramJson) {
            return ResultContant.createJSONObject("0201",
                    ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common"));
        }

        String taxNo = paramJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        JSONArray invoices = paramJson.getJSONArray("invoices");
        if (kd.bos.dataentity.utils.StringUtils.isBlank(invoices)) {
            return ResultContant.createJSONObject("0201",
                    ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common"));
        }
        // Each invoice is converted with createRecordedInvoiceParam. No per-invoice validation
        // happens here; checkRecordedInvoiceParam does that separately.
        JSONArray convertInvoices = new JSONArray(invoices.size());
        for (int i = 0; i < invoices.size(); i++) {
            convertInvoices.add(createRecordedInvoiceParam(invoices.getJSONObject(i)));
        }
        JSONObject lqParam = new JSONObject();
        lqParam.put("gfsbh", taxNo);
        lqParam.put("nsrsbh", taxNo);
        lqParam.put("fpmx", convertInvoices);
        if (StringUtils.equals("1", startQueryLog))
            LOGGER.info("乐企-发票入账申请，申请参数:{}", lqParam);
        lqParam.put("api_type", "PLSCRZFP");
        // 调用乐企接口
        JSONObject result = allEPostAppJson(lqParam);
        if (StringUtils.equals("1", startQueryLog))
            LOGGER.info("乐企-发票入账申请，返回结果：{}-{}", taxNo, result);
        if (result == null) {
            result = ResultContant.createJSONObject(ErrorType.FAIL);
        }
        // batchNo repeats pclsh so queryRecordedCommitResult can poll this batch.
        if (ResultContant.isSuccess(result)) {
            JSONObject data = result.getJSONObject("data");
            data.put("batchNo", data.getString("pclsh"));
        }
        return result;
    }

    @Override
    public JSONObject queryHistoryStatisticsTable(String taxNo, String taxPeriod) {
        // 生成或获取所属期的统计数据
        JSONArray statistics = DeductStatisticsService.createStatistics(taxPeriod, taxNo);
        JSONObject data = new JSONObject();
        data.put("taxPeriod", taxPeriod);
        data.put("tjInfoArr", statistics);
        return ResultContant.createSuccessJSONObject(data);
    }

    /**
     * 查询发票入账结果
     *
     * @param bodyJson
     * @return
     */
    @Override
    public JSONObject queryRecordedCommitResult(JSONObject bodyJson) {
        if (MapUtils.isEmpty(bodyJson)) {
            return ResultContant.createJSONObject("0201",
                    ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common"));
        }
        String batchNo = bodyJson.getString("batchNo");
        if (StringUtils.isBlank(batchNo)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        String billType = bodyJson.getString("billType");
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        JSONObject requestParam = new JSONObject();
        requestParam.put("pclsh", batchNo);
        requestParam.put("nsrsbh", taxNo);
        if ("1".equals(billType) || "2".equals(billType)) { // 1为海关缴款书   2为代扣代缴
            // 暂无
        } else {
            requestParam.put("api_type", "CXFPRZCLJG");// 发票结果查询
        }

        LOGGER.info("乐企-查询发票入账结果，请求参数：{}-{}", taxNo, requestParam);
        JSONObject result = allEPostAppJson(requestParam);
        LOGGER.info("乐企-查询发票入账结果，返回结果：{}-{}", taxNo, result);
        // 返回参数处理
        if (ResultContant.isSuccess(result)) {
            JSONObject data = result.getJSONObject("data");

            // 按处理结果分组
            JSONArray success = new JSONArray();
            JSONArray fail = new JSONArray();
            JSONArray handling = new JSONArray();

            JSONArray invoicesData = null;
            if ("1".equals(billType)) { // 1为海关缴款书
                invoicesData = data.getJSONArray("hgjksmx");
            } else if ("2".equals(billType)) { // 2为代扣代缴
                invoicesData = data.getJSONArray("dkdjmx");
            } else {
                invoicesData = data.getJSONArray("fpmx");
            }
            if (invoicesData == null) {
                return ResultContant.createJSONObject("2002", ResManager.loadKDString("未获取到发票明细数据。", "LqDeductService_34", "imc-rim-common"));
            }

            for (int i = 0; i < invoicesData.size(); i++) {
                JSONObject invoice = invoicesData.getJSONObject(i);
                JSONObject invoiceParam = new JSONObject();
                if (StringUtils.isNotEmpty(invoice.getString("jkshm"))) {
                    invoiceParam.put("invoiceCode", "");
                    invoiceParam.put("invoiceNo", invoice.get("jkshm"));
                } else if (StringUtils.isNotBlank(invoice.getString("dkdjwspzh"))) {
                    invoiceParam.put("invoiceCode", invoice.getString("bkjnsrsbh"));
                    invoiceParam.put("invoiceNo", invoice.get("dkdjwspzh"));
                } else {
                    invoiceParam.put("invoiceCode", invoice.get("fpdm"));
                    invoiceParam.put("invoiceNo", invoice.get("fphm"));
                }
                if (StringUtils.isNotEmpty(invoice.getString("tfrq"))) {
                    invoiceParam.put("invoiceDate", invoice.get("tfrq"));
                } else {
                    invoiceParam.put("invoiceDate", invoice.get("kprq"));
                }
                //发票入账处理返回体中加入乐企处理时间
                if (StringUtils.isNotBlank(invoice.getString("rzsj"))) {
                    invoiceParam.put("lqTaxRecordedTime", invoice.getString("rzsj"));
                }
                invoiceParam.put("invoiceStatus", invoice.get("fpzt"));

                //发票入账处理状态
                String selectResult = "";
                String cljg = invoice.getString("cljg");
                String description = "";
                // cljg 1 and 4 both count as recorded; 4 also passes on yrzskssq as
                // preTaxRecordedPeriod. 2 and 3 fail with their own texts, and 5 or any other
                // value fails as 34.
                if ("1".equals(cljg)) {
                    // 成功  1
                    selectResult = "1";
                } else if ("2".equals(cljg)) {
                    // 查无此票 2
                    selectResult = "2";
                    description = ResManager.loadKDString("查无此票","LqDeductSelectService_1","imc-rim-common");
                } else if ("3".equals(cljg)) {
                    // 发票异常无法入账 3
                    selectResult = "3";
                    description = ResManager.loadKDString("该票异常无法入账。", "LqDeductSelectService_2", "imc-rim-common");
                } else if ("4".equals(cljg)) {
                    selectResult = "1"; // 表示是已入账
                    if (StringUtils.isNotBlank(invoice.getString("yrzskssq"))) {
                        invoiceParam.put("preTaxRecordedPeriod", invoice.getString("yrzskssq"));
                    }
                } else if ("5".equals(cljg)) {
                    // 乐企系统返回异常
                    selectResult = "34";
                    description = ResManager.loadKDString("乐企系统返回异常，请联系税局人员处理。", "LqDeductService_52", "imc-rim-common");
                } else {
                    // 其他返回按异常处理
                    selectResult = "34";
                    description = ResManager.loadKDString("税局服务异常", "LqDeductSelectService_4", "imc-rim-common");
                }
                if (StringUtils.isNotBlank(description)) {
                    invoiceParam.put("description", description);
                }

                // The status goes under entryResult, not selectResult as in the selection queries,
                // and only 1 lands in success.
                invoiceParam.put("entryResult", selectResult);
                if ("1".equals(selectResult)) {
                    success.add(invoiceParam);
                } else {
                    fail.add(invoiceParam);
                }
                // As in the selection query, data is rebuilt on every pass and keeps its raw
                // fields when the detail list is empty.
                data.clear();
                data.put("success", success);
                data.put("fail", fail);
                data.put("handling", handling);
            }
        }
        LOGGER.info("LQ-rzInvoicesQuery result :{}-{}", taxNo, result);
        // The null check runs after logging, so a missing reply gives a request-failed 0202.
        if (null == result) {
            return ResultContant.createJSONObject("0202",
                    ResManager.loadKDString("查询发票入账提交结果，请求失败", "NewEtaxDeductService_27", "imc-rim-common"));
        }
        return result;
    }

    /**
     * 入账参数校验
     *
     * @param param
     * @param operateType
     * @return
     */
    @Override
    public JSONObject checkRecordedInvoiceParam(JSONObject param, String operateType) {
        String dateRegError = param.getString("dateRegError");
        String invoiceNo = param.getString("invoiceNo");
        String codeGroup = CommonUtils.getInvoiceCodeNoGroup(param.getString("invoiceCode"), invoiceNo);
        Integer awsInvoiceType = param.getInteger("invoiceType");
        String invoiceStatus = param.getString("invoiceStatus");
        // Only status 7 or 0 may be recorded; any other status is refused and named through
        // CommonUtils.convertStatusToName.
        if (!"7".equals(invoiceStatus) && !"0".equals(invoiceStatus)) {
            String statusName = CommonUtils.convertStatusToName(invoiceStatus);
            return ResultContant.createJSONObject("0202",
                    String.format(ResManager.loadKDString("数据校验未通过，发票状态为%1$s，不允许提交入账",
                            "NewEtaxDeductService_61", "imc-rim-common"), statusName));
        }
        // 发票类型校验
        if (!InputInvoiceTypeEnum.isVatType(InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsInvoiceType != null ? String.valueOf(awsInvoiceType) : "0"))) {
            // Only VAT types are accepted. A missing invoiceType is looked up as 0 for this check,
            // but is rejected later on its own.
            return ResultContant.createJSONObject("0202",
                    String.format(ResManager.loadKDString("发票“%1$s”所属发票类型不支持入账，仅支持增值税发票入账。",
                            "NewEtaxDeductService_51", "imc-rim-common"), codeGroup));
        }
        // dateRegError 1 is a flag set by the caller and is refused with a date format message.
        if ("1".equals(dateRegError)) {
            return ResultContant.createJSONObject("0202",
                    String.format(ResManager.loadKDString("发票“%1$s”日期格式错误，请对照需求文档检查。",
                            "NewEtaxDeductService_52", "imc-rim-common"), codeGroup));
        }


        String preTaxRecordedStatus = param.getString("preTaxRecordedStatus");
        // A preTaxRecordedStatus of 11 means a recording request is still in progress for the
        // invoice, so another one is refused.
        if ("11".equals(preTaxRecordedStatus)) {
            return ResultContant.createJSONObject("0202", String.format(
                    ResManager.loadKDString("发票“%1$s”入账处理中，不能发起入账申请。",
                            "RecordedConstant_9", "imc-rim-common"), codeGroup));
        }

        String nextEntryMarkStatus = param.getString("nextEntryMarkStatus");
        String invoiceDateStr = param.getString("invoiceDate");
        Long invoiceType = param.getLong("invoiceType");

        // 基础参数校验
        if (StringUtils.isBlank(invoiceNo)) {
            return ResultContant.createJSONObject("0202",
                    String.format(ResManager.loadKDString("发票“%1$s”的“发票号码”不能为空。",
                            "RecordedConstant_4", "imc-rim-common"), codeGroup));//不校验发票代码,只校验发票号码
        }
        if (StringUtils.isBlank(invoiceDateStr)) {
            return ResultContant.createJSONObject("0202",
                    String.format(ResManager.loadKDString("发票“%1$s”的“开票日期”不能为空。",
                            "RecordedConstant_5", "imc-rim-common"), codeGroup));
        }
        if (invoiceType == null) {
            return ResultContant.createJSONObject("0202",
                    String.format(ResManager.loadKDString("发票“%1$s”的“发票类型”不能为空。",
                            "RecordedConstant_6", "imc-rim-common"), codeGroup));
        }

        // 校验入账用途
        if (StringUtils.isBlank(nextEntryMarkStatus)) {
            return ResultContant.createJSONObject("0202",
                    String.format(ResManager.loadKDString("发票：“%1$s”的税局入账用途不能为空。",
                            "RecordedConstant_2", "imc-rim-common"), codeGroup));
        }
        //入账用途为02、03时入账属期不能为空
        if (("02".equals(nextEntryMarkStatus) || "03".equals(nextEntryMarkStatus)) && StringUtils.isBlank(param.getString("taxRecordedPeriod"))) {
            // Recording purposes 02 and 03 need a taxRecordedPeriod; other purposes may leave it
            // empty.
            return ResultContant.createJSONObject("0202",
                    String.format(ResManager.loadKDString("收票通道为乐企平台，发票“%1$s”的税局入账属期不能为空。",
                            "RecordedConstant_0", "imc-rim-common"), codeGroup));
        }
        // 校验入账月份
        if (StringUtils.isNotBlank(param.getString("taxRecordedPeriod")) && StringUtils.isNotBlank(invoiceDateStr)) {
            // The period must fall between the invoice month and the current month. For example,
            // period 202402 with invoice date 2024-03-15 10:00:00 compares 2024-02-01 with
            // 2024-03-01 and is rejected. A period after the first day of the current month is
            // rejected as well.
            String taxRecordedPeriod = param.getString("taxRecordedPeriod");
            Date invoiceDate = DateUtils.stringToDate(invoiceDateStr, "yyyy-MM-dd HH:mm:ss");
            Date taxRecordedPeriodDate = DateUtils.stringToDate(taxRecordedPeriod, "yyyyMM");
            // 入账属期早于开票日期所在月份时提示
            if (null != invoiceDate && DateUtils.compare(taxRecordedPeriodDate,
                    DateUtils.trunc(DateUtils.getFirstDateOfMonth(invoiceDate))) < 0) {
                return ResultContant.createJSONObject("0202", String.format(ResManager.loadKDString("发票“%1$s”的“入账属期”小于“开票日期”。",
                        "RecordedConstant_11", "imc-rim-common"), codeGroup));
            }
            // 入账属期晚于当前月份时提示
            Date now = new Date();
            if (taxRecordedPeriodDate.compareTo(DateUtils.getFirstDateOfMonth(now)) > 0) {
                return ResultContant.createJSONObject("0202", String.format(ResManager.loadKDString("发票“%1$s”的“税局入账属期”大于当前月份。",
                        "RecordedConstant_12", "imc-rim-common"), codeGroup));
            }
        }
        // 校验发票号码与电子发票号码
        String etaxInvoiceNo = param.getString("etaxInvoiceNo");
        // The last check compares the invoice number with the electronic number through
        // RecordedConstant.checkEleNo; a non-null result is returned as the error.
        JSONObject checkResult = RecordedConstant.checkEleNo(invoiceNo, etaxInvoiceNo, awsInvoiceType, codeGroup);
        if (checkResult != null) {
            return checkResult;
        }
        return ResultContant.createSuccessJSONObject();
    }

    /**
     * 入账提交的参数
     *
     * @param param
     * @return
     */
    @Override
    public JSONObject createRecordedInvoiceParam(JSONObject param) {
        // Converts one internal invoice to a recording row. For example, invoiceDate 2024-03-15
        // 10:00:00 becomes kprq 20240315, and taxRecordedPeriod goes as skssq in yyyyMM form.
        JSONObject jsonObject = new JSONObject();
        // 转为 乐企固定格式yyyyMMdd
        jsonObject.put("kprq", DateUtils.format(DateUtils.stringToDate(param.getString("invoiceDate"),
                "yyyy-MM-dd HH:mm:ss"), "yyyyMMdd"));
        jsonObject.put("fpdm", param.getString("invoiceCode"));
        jsonObject.put("fphm", param.getString("invoiceNo"));
        // yyyyMM
        jsonObject.put("skssq", param.getString("taxRecordedPeriod"));
        String nextEntryMarkStatus = param.getString("nextEntryMarkStatus");
        // 06不能给skssq字段
        if ("06".equals(nextEntryMarkStatus)) {
            // With purpose 06, skssq is removed so the request carries no period.
            jsonObject.remove("skssq");
        }
        // sqgxlx carries the recording purpose unchanged.
        jsonObject.put("sqgxlx", nextEntryMarkStatus);

        // 处理乐企入账发票种类
        String awsInvoiceType = String.valueOf(param.getInteger("invoiceType"));
        String fplx = InputInvoiceTypeEnum.getLqInvoiceType(awsInvoiceType);
        // 有电子发票号码时，改用对应的乐企类型，去掉发票代码并以电子发票号码作为发票号码
        String etaxInvoiceNo = param.getString("etaxInvoiceNo");
        // Uses the same electronic-number rule as convertInvoice: types 03, 01, 04 and 15 become
        // 87, 85, 86 and 88, fpdm is dropped, and fphm takes the electronic number.
        if (StringUtils.isNotEmpty(etaxInvoiceNo)) {
            if ("03".equals(fplx)) {
                fplx = "87";
                jsonObject.remove("fpdm");
                jsonObject.put("fphm", etaxInvoiceNo);
            } else if ("01".equals(fplx)) {
                fplx = "85";
                jsonObject.remove("fpdm");
                jsonObject.put("fphm", etaxInvoiceNo);
            } else if ("04".equals(fplx)) {
                fplx = "86";
                jsonObject.remove("fpdm");
                jsonObject.put("fphm", etaxInvoiceNo);
            } else if ("15".equals(fplx)) {
                fplx = "88";
                jsonObject.remove("fpdm");
                jsonObject.put("fphm", etaxInvoiceNo);
            }
        }
        jsonObject.put("fplx", fplx);
        return jsonObject;
    }

    private void handleCommitFialData(JSONObject data) {
        handleCommitFialData(data, "fpmx");
    }

    /**
     * 将上传状态不是00-成功的明细整理为失败数据
     *
     * @param data
     */
    private void handleCommitFialData(JSONObject data, String fieldKey) {
        // Rebuilds data.fail from the detail list under fieldKey, skipping rows with sczt 00.
        // data.fail is always overwritten, with an empty list when nothing failed; null data or an
        // empty key does nothing.
        if (data == null || StringUtils.isEmpty(fieldKey)) {
            return;
        }
        JSONArray fail = new JSONArray();
        JSONArray rtnFpmx = data.getJSONArray(fieldKey);
        if (!CollectionUtils.isEmpty(rtnFpmx)) {
            for (int i = 0; i < rtnFpmx.size(); i++) {
                JSONObject object = rtnFpmx.getJSONObject(i);
                String sczt = object.getString("sczt"); // 00-成功
                if ("00".equals(sczt)) {
                    continue;
                }
                JSONObject newJson = new JSONObject();
                // The code and number are looked up among several keys so that invoices, customs
                // documents and withholding certificates share one path: bkjnsrsbh or fpdm for the
                // code, jkshm, fphm or dkdjwspzh for the number.
                String invoiceCode = CommonUtils.getJsonValue(object, String.class, "bkjnsrsbh", "fpdm");
                String invoiceNo = CommonUtils.getJsonValue(object, String.class, "jkshm", "fphm", "dkdjwspzh");
                newJson.put("invoiceCode", invoiceCode);
                newJson.put("invoiceNo", invoiceNo);
                String kprq = CommonUtils.getJsonValue(object, String.class, "kprq", "tfrq");
                // The date is cut at the first dot, so 2024-03-05 00:00:00.0 becomes 2024-03-05
                // 00:00:00.
                if (StringUtils.isNotEmpty(kprq) && kprq.indexOf('.') != -1) {
                    kprq = kprq.substring(0, kprq.indexOf('.'));
                }
                newJson.put("invoiceDate", kprq);
                // 42 marks rows rejected on upload, as opposed to the result codes that the
                // polling queries produce later.
                newJson.put("selectResult", "42");  // 提交失败的状态
                newJson.put("description", object.getString("errormsg"));
                fail.add(newJson);
            }
        }
        data.put("fail", fail);
    }

    /**
     * The only gateway to the remote API: every request in this class passes through
     * LqConvertUtil.invokeService with DeductApiService, and the reply may be null.
     */
    public JSONObject allEPostAppJson(JSONObject param) {
        return LqConvertUtil.invokeService(param, "DeductApiService");
    }
}
