/*
 * Sends the invoice-deduction operations of one organisation (login, tax period, invoice queries,
 * deduction selection, statistics tables, full and file downloads, entry records, agricultural
 * invoice handling, task control) to the new electronic tax bureau channel through AwsFpyService.
 * Synchronous operations set a "request_path" on the request JSON and post it with retry through
 * allEPostAppJson. Asynchronous operations post a message type with postAppJsonByTenant and return
 * a batchNo, which a matching query method later takes back. All calls share the orgId set by the
 * constructor and the static COLLECT_ERRCODE retry codes, and several of them update the cached
 * skssq and login state for a tax number. Many methods change the caller's JSON in place, and
 * successful calls record account use through AllEleAuthUtil.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.RecordedConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.AllEleAuthUtil;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DistinctUtl;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.RimRetryPostUtil;
import kd.imc.rim.common.utils.RpaConvertUtil;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.tuple.Pair;

/**
 *  新电子税局使用的
 */
public class NewEtaxDeductService extends DeductService {
    private static Log LOGGER = LogFactory.getLog(NewEtaxDeductService.class);

    private static Set<String> HEAD_INVOICE_TYPE = Sets.newHashSet("1", "2", "3", "4", "12", "15", "26", "27", "28");
    /**
     * The synctype values choose the remote path in queryInvoicesByType: 03 and 09 query selected
     * invoices, 08 queries refund-selectable ones and 04 keeps the default download path. Only 03
     * and 09 also trigger the filter that keeps just the requested invoice type.
     */
    private static final String SYNC_TYPE_03 = "03";//已勾选
    private static final String SYNC_TYPE_04 = "04";//发票下载
    private static final String SYNC_TYPE_08 = "08";//退税勾选查询
    private static final String SYNC_TYPE_09 = "09";//退税已勾选
    
    /**
     * Batch size used when the config key recorded_size_4 yields zero or a negative number. The
     * constructor stores the chosen size in maxSizeRecorded.
     */
    private static final int RECORDED_DEFAULT_SIZE = 500; // 默认500
    
    /**
     * Fields an ordinary invoice must carry, each non-null and not blank, before gxInvoicesAsyn
     * puts it into an asynchronous selection request. checkHaveNullRpa makes that method skip the
     * invoice quietly when any field is missing.
     */
    private static Set<String> NOT_CUSTOM_FILEDS = Sets.newHashSet("invoiceType", "invoiceDate", "invoiceAmount",
            "effectiveTaxAmount", "totalTaxAmount");
    
    /**
     * Required fields for customs payment bills (billType "1") in gxInvoicesAsyn. Unlike ordinary
     * invoices these bills need no invoiceType or invoiceAmount, but they do need
     * customDeclarationNo.
     */
    private static Set<String> CUSTOM_FILEDS = Sets.newHashSet("customDeclarationNo", "invoiceDate",
            "effectiveTaxAmount", "totalTaxAmount");
    
    /**
     * Required fields for withholding tax vouchers (billType "2") in gxInvoicesAsyn. voucherNo
     * takes the place of the invoice number.
     */
    private static Set<String> WITHHOLDING_FILEDS = Sets.newHashSet("voucherNo", "invoiceDate", "invoiceAmount",
            "effectiveTaxAmount", "totalTaxAmount");
    
    /**
     * notDeductibleType codes accepted by checkNotDeductReason. Any other value makes the invoice
     * drop out of a non-deduct selection, and code "5" also carries a free-text reason.
     */
    private static Set<String> NOT_DEDUCTIBLE_TYPE = Sets.newHashSet("1", "2", "3", "4", "5");
    
    /**
     *  rpa发票入账必须字段
     */
    private static Set<String> RECORDED_COMMIT_FILEDS = Sets.newHashSet("buyerTaxNo", "invoiceType", "invoiceNo",
            "invoiceDate", "invoiceAmount", "totalTaxAmount", "invoiceStatus", "invoiceRiskLevel",
            "nextEntryMarkStatus", "salerName", "salerTaxNo");
    
    /**
     * Extra fields checkRecordedInvoiceParam requires when operateType is recorded_update or
     * recorded_revoke. These fields are on top of the commit fields.
     */
    private static Set<String> RECORDED_UPDATE_REVOKE_FILEDS = Sets.newHashSet("entryMarkStatus", "mxuuid", "rzuuid");
    
	/**
	 * Error codes that make RimRetryPostUtil.retryPost try a call again. Every allEPostAppJson
	 * call and the retried tenant posts share this one static set.
	 */
	protected static final Set<String> COLLECT_ERRCODE = new HashSet<>(8);
	
    /**
     * Takes the organisation id that every remote post in this class passes along, and then
     * prepares the retry codes and the entry batch size.
     */
    public NewEtaxDeductService(Long orgId) {
        super();
        this.orgId = orgId;
        // The set is static, so each new instance adds the configured codes to the same set again.
        // Because it is a set, the repeats are not stored twice.
        COLLECT_ERRCODE.addAll(DeductionUtils.getEtaxRetryErrcodes());
        // For example, a configured value of 300 gives maxSizeRecorded 300, while a value of 0 or
        // less falls back to 500. The default 500 is also what getPageSizeFromConfig is given when
        // the key is absent.
        int maxSize = InvoiceDownloadConstant.getPageSizeFromConfig(RECORDED_DEFAULT_SIZE, "recorded_size_4");
        if (maxSize <= 0) {
            maxSizeRecorded = RECORDED_DEFAULT_SIZE;
        } else {
            maxSizeRecorded = maxSize;
        }
    }

    /**
     * 登录,检查是否需要登录,若需要,则登录.
     * 
     * @param taxNo
     * @return
     */
    @Override
    public JSONObject login(String taxNo) {
        // Only the tax number is sent. login(JSONObject) then finds the account for it through
        // AwsFpyService and writes it back into this param.
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        return login(param);
    }

    /**
     * Runs the login check and, when the returned data says a page is needed, opens the modal
     * login form. It then changes the errcode to NEED_LOGIN so the caller stops and waits for the
     * close callback, whose action id is LOGIN_AFTER_KEY plus operationKey. A failed check is
     * returned unchanged and no form is shown.
     */
    @Override
    public JSONObject login(String taxNo, String operationKey, AbstractFormPlugin plugin) {
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("fpdkType", "4");
        JSONObject loginResult = login(param);
        if (!ResultContant.isSuccess(loginResult)) {
            return loginResult;
        }
        JSONObject data = loginResult.getJSONObject("data");
        // 是否需要登录
        if (needOpenLoginPage(data)) {
            data.put("taxNo", taxNo);
            // param now holds the account that login(JSONObject) resolved, because that method
            // writes the account back into the map it was given.
            data.put("account", param.getString("account"));
            showLoginPage(data, plugin, DeductionConstant.LOGIN_AFTER_KEY + operationKey);
            // The remote result was a success, but it is rewritten here. Callers treat NEED_LOGIN
            // as "login still in progress" rather than as a final answer.
            loginResult.put("errcode", ErrorType.NEED_LOGIN.getCode());
            loginResult.put("description", ErrorType.NEED_LOGIN.getName());
        }
        return loginResult;
    }

    /**
     * 使用指定账号登录
     *
     * @param taxNo
     * @param account
     * @param operationKey
     * @param plugin
     * @return
     */
    public JSONObject login(String taxNo, String account, String operationKey, AbstractFormPlugin plugin) {
        // Same flow as the previous overload, but with a fixed account. login(JSONObject) then
        // skips the account lookup for this tax number.
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("account", account);
        param.put("fpdkType", "4");

        // 1. 调用登陆接口
        JSONObject loginResult = login(param);
        if (!ResultContant.isSuccess(loginResult)) {
            return loginResult;
        }
        JSONObject data = loginResult.getJSONObject("data");
        // 需要打开登陆页面
        if (needOpenLoginPage(data)) {
            // 加上税号，登陆结果查询需要传税号
            data.put("taxNo", taxNo);
            // The login form and the later login-result query both read taxNo and account from
            // this data object.
            data.put("account", account);
            // 2.登陆页面
            showLoginPage(data, plugin, DeductionConstant.LOGIN_AFTER_KEY + operationKey);
            // 返回登陆中状态
            loginResult.put("errcode", ErrorType.NEED_LOGIN.getCode());
            loginResult.put("description", ErrorType.NEED_LOGIN.getName());
        }
        return loginResult;
    }

    // 打开登陆页面
    @Override
    public void showLoginPage(JSONObject param, AbstractFormPlugin plugin, String actionId) {
        // Opens bdm_tax_login as a modal form. It passes the tax number, the account, the
        // auth-check switch and the login URLs from the remote result, and its close callback
        // reports to plugin under actionId.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bdm_tax_login");
        String taxNo = param.getString("taxNo");
        showParameter.setCustomParam("taxNo", taxNo);
        String allEaccount = param.getString("account");
        // When no account is given, the account configured for the tax number is used. If none
        // exists, this method throws MsgException instead of returning an error result as the
        // other methods do.
        if (StringUtils.isEmpty(allEaccount)) {
            AwsFpyService service = AwsFpyService.newInstance();
            allEaccount = service.getAllEaccount(taxNo);
            if (StringUtils.isEmpty(allEaccount)) {
                throw new MsgException(ErrorType.NEED_LOGIN.getCode(),
                        String.format(ResManager.loadKDString("税号:[%s]未查询到账号信息，请前往基础资料-企业管理-数电配置进行相关配置", "NewEtaxDeductService_0", "imc-rim-common"), taxNo));
            }
        }
        String checkAuth = RimConfigUtils.getConfig("rim_deduction", "e_tax_check_auth");
        // A missing or empty e_tax_check_auth config is sent as "0".
        checkAuth = Optional.ofNullable(checkAuth).filter(StringUtils::isNotEmpty).orElse("0");
        showParameter.setCustomParam("checkAuth", checkAuth);
        showParameter.setCustomParam("operationType", "2");
        showParameter.setCustomParam("loginWebUrls", param.getString("loginWebUrl"));
        showParameter.setCustomParam("longLinkName", param.getString("longLinkName"));
        showParameter.setCustomParam("account", allEaccount);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(plugin, actionId);
        showParameter.setCloseCallBack(closeCallBack);
        // The form opens asynchronously, and the outcome only reaches the caller through plugin's
        // close callback.
        plugin.getView().showForm(showParameter);
    }

    /**
     * Removes the cached flag kept under e_down_login_ plus the tax number. login(JSONObject)
     * calls this after each successful login.
     */
    @Override
    public void clearLoginState(String taxNo) {
        // 清除缓存的登陆状态
        CacheHelper.remove("e_down_login_" + taxNo);
    }

    /**
     * 登陆鉴权
     */
    @Override
    public JSONObject login(JSONObject param) {
        // Checks that parameters are present, resolves the account, asks the bdm service
        // AllEInvoiceInputHelper.checkLogin, and then caches skssq, clears the login state and
        // records the account when the login succeeds. A success that carries no data is turned
        // into a failure before those steps run.
        if (param == null) {
            return ResultContant.createJSONObject("0103",
                ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common"));
        }
        String taxNo = param.getString("taxNo");
        if (StringUtils.isEmpty(taxNo)) {
            return ResultContant.createJSONObject("0103",
                ResManager.loadKDString("税号不能为空", "NewEtaxDeductService_2", "imc-rim-common"));
        }

        // When CommonUtils returns a canned result for this key, that JSON is returned as is, and
        // no account lookup or remote call takes place.
        String unitTestResult = CommonUtils.getUnitTestResult("Aws-", "newtax_login");
        if (StringUtils.isNotEmpty(unitTestResult)) {
            return JSONObject.parseObject(unitTestResult);
        }

        String allEaccount = param.getString("account");
        if (StringUtils.isEmpty(allEaccount)) {
            AwsFpyService service = AwsFpyService.newInstance();
            allEaccount = service.getAllEaccount(taxNo);
        }
        if (StringUtils.isEmpty(allEaccount)) {
            return ResultContant.createJSONObject(ErrorType.NEED_LOGIN.getCode(),
                String.format(ResManager.loadKDString("税号:[%s]未查询到账号信息，请前往基础资料-企业管理-数电配置进行相关配置", "NewEtaxDeductService_0", "imc-rim-common"), taxNo));
        }
        // Writing the account back into param is what lets the plugin-facing login overloads read
        // the resolved account afterwards.
        param.put("account", allEaccount);
        String checkAuth = RimConfigUtils.getConfig("rim_deduction", "e_tax_check_auth");
        checkAuth = Optional.ofNullable(checkAuth).filter(StringUtils::isNotEmpty).orElse("0");
        param.put("checkAuth", checkAuth);
        param.put("operationType", "2");
        // The remote call returns a JSON string. A blank string is reported as a login failure
        // with code 0204.
        String result = (String) DispatchServiceHelper.invokeBizService("imc", "bdm", "AllEInvoiceInputHelper", "checkLogin", new Object[] {param});
        LOGGER.info("登录结果:{},{}", taxNo, JSONObject.toJSONString(result));
        if(StringUtils.isBlank(result)) {
            return ResultContant.createJSONObject("0204",
                    ResManager.loadKDString("登录失败", "NewEtaxDeductService_3", "imc-rim-common"));
        }
        JSONObject resultJson = JSONObject.parseObject(result);
        if (ResultContant.isSuccess(resultJson)) {
            JSONObject data = resultJson.getJSONObject("data");
            if (data != null) {
                // 缓存登陆返回的skssq
                if (StringUtils.isNotEmpty(data.getString("skssq"))) {
                    // The skssq returned at login is cached per tax number so the current tax
                    // period is known without asking again.
                    DeductionConstant.cacheSkssq(taxNo, data.getString("skssq"));
                }
            } else {
                // A success without a data block is turned into FAIL here. The success check below
                // then no longer passes, so the login state is not cleared and no account record
                // is written.
                resultJson.put("errcode", ErrorType.FAIL.getCode());
                resultJson.put("description", ResManager.loadKDString("返回数据为空", "NewEtaxDeductService_4", "imc-rim-common"));
            }
        }
        // 登陆成功清除登陆状态
        if (ResultContant.isSuccess(resultJson)) {
            clearLoginState(taxNo);
            // The account is recorded under usage type "6". Each operation in this class uses its
            // own type code with insertAccountRecord.
            AllEleAuthUtil.insertAccountRecord(allEaccount, "6", taxNo);
        }
        return resultJson;
    }

    /**
     * 获取该税号的税款所属期
     * 
     * @param taxNo
     * @return
     */
    @Override
    public JSONObject queryTaxperiod(String taxNo) {
        // Posts /fpdk/getSkssq for the tax number. Any exception is logged and the method returns
        // null, not an error JSON, so callers must handle a null result.
        try {
            AwsFpyService service = AwsFpyService.newInstance();
            JSONObject param = new JSONObject();
            DeductionConstant.setUnittestFlag(param);
            param.put("request_path", "/fpdk/getSkssq");
            param.put("taxNo", taxNo);
            LOGGER.info("同步获取税期参数:{}", param);

            // The post goes through allEPostAppJson, so it is retried on the codes in
            // COLLECT_ERRCODE. A null result after the retries becomes error 0202.
            JSONObject resultJson = allEPostAppJson(service, orgId, taxNo, param);
            if (null == resultJson) {
                return ResultContant.createJSONObject("0202",
                    ResManager.loadKDString("获取抵扣税期失败", "NewEtaxDeductService_5", "imc-rim-common"));
            }
            LOGGER.info("同步获取税期结果返回:{}-{}", taxNo, resultJson);
            if (ResultContant.isSuccess(resultJson)) {
                String account = resultJson.getString("account");
                AllEleAuthUtil.insertAccountRecord(account, "3", taxNo);
            }
            return resultJson;
        } catch (Exception e) {
            LOGGER.error("同步获取税期失败:" + taxNo, e);
        }
        return null;
    }
    
    /**
     * 变更税期
     * @param bodyJson
     * @return
     */
    @Override
    public JSONObject changeTaxperiod(JSONObject bodyJson) {
        // Renames taxPeriod to Bghskssq, the key the remote /fpdk/taxPeriod path reads. Because
        // the caller's JSON is changed in place, taxPeriod is no longer in it afterwards.
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        
        String taxPeriod = bodyJson.getString("taxPeriod");
        if (StringUtils.isBlank(taxPeriod)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(),
                    ResManager.loadKDString("变更后的所属期不能为空。", "NewEtaxDeductService_6", "imc-rim-common"));
        }
        bodyJson.put("Bghskssq", taxPeriod);
        bodyJson.remove("taxPeriod");
        
        DeductionConstant.setUnittestFlag(bodyJson);
        bodyJson.put("request_path", "/fpdk/taxPeriod");
        
        AwsFpyService service = AwsFpyService.newInstance();
        JSONObject resultJson = allEPostAppJson(service, orgId, taxNo, bodyJson);
        if (null == resultJson) {
            return ResultContant.createJSONObject("0202",
                    ResManager.loadKDString("变更税期失败", "NewEtaxDeductService_7", "imc-rim-common"));
        }
        if (ResultContant.isSuccess(resultJson)) {
            // After a successful change, the cached skssq and the cached statistics status for
            // this tax number are cleared, so later reads fetch fresh values.
            CacheHelper.remove(DeductionConstant.CACHE_SKSSQ + taxNo);
            DeductionUtils.setStatisticsStatusCahche(taxNo, "");
            AllEleAuthUtil.insertAccountRecord(resultJson.getString("account"), "7", taxNo);
        }
        LOGGER.info("变更税期结果返回:{}-{}", taxNo, resultJson);
        return resultJson;
    }
    
    
    /**
     * 获取发票
     * 
     * @param bodyJson
     * @return
     */
    @Override
    public JSONObject queryInvoices(JSONObject bodyJson) {
        // 获取参数
        String taxNo = bodyJson.getString("taxNo");
        // Collects invoices for one tax number. It queries the requested type or all types, can
        // add refund-selectable invoices and customs bills, removes duplicates from the combined
        // list and returns one result.
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        DeductionConstant.setUnittestFlag(bodyJson);// 开发用
        
        JSONObject searchOpt = bodyJson.getJSONObject("searchOpt");
        if (searchOpt == null) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        
        String asyncFlag = bodyJson.getString("asyncFlag");
        // The batch number is built from the tax number before the async check, because the async
        // branch needs it right away.
        String batchNo = UUID.getBatchNoByTaxNo(taxNo);// 异步任务号
        // With asyncFlag "1" no remote call is made. The caller only gets a success result
        // carrying the new batch number.
        if ("1".equals(asyncFlag)) {
            // 异步时直接返回批次号，不调用异步接口
            JSONObject resultJson = ResultContant.createSuccessJSONObject();
            return DeductionUtils.setBatchNo2Result(resultJson, asyncFlag, batchNo);
        }
        String dkType = bodyJson.getString("dkType");
        String billType = bodyJson.getString("billType");
        
        // Tells the remote query to filter by invoice date. Because searchOpt is shared, this
        // setting stays in the caller's JSON.
        searchOpt.put("filterByInvoiceDate", true);
        String invoiceType = searchOpt.getString("invoiceType");
        String authenticateFlags = searchOpt.getString("authenticateFlags");

        // Together with the next statement, this decides whether refund invoices are fetched too.
        // That happens when dkType is not the SHUIPAN type and authenticateFlags is empty or
        // contains "1" or "2": for example null or "1,2" give true, while "0" gives false.
        String syncType = bodyJson.getString("synctype");
        // 是否同时查询退税发票
        boolean queryDrawback = !DeductionConstant.DK_TYPE_SHUIPAN.equals(dkType)
            && (StringUtils.isEmpty(authenticateFlags) || authenticateFlags.contains("1") || authenticateFlags.contains("2"));
        // 如果发票类型已填
        if (StringUtils.isNotEmpty(invoiceType)) {
            // The main query is run first. If it fails, its result is returned at once and no
            // refund or dedupe step follows.
            JSONObject result = queryInvoicesByType(bodyJson, invoiceType, syncType);

            if (!ResultContant.isSuccess(result)) {
                return result;
            }
            
            // 支持退税的发票类型，同时查询退税发票
            if (SYNC_TYPE_04.equals(syncType) && queryDrawback && InputInvoiceTypeEnum.allowDrawbackType(invoiceType)) {
                // The refund query (sync type 08) is added only for a download (sync type 04)
                // whose invoice type allows refunds. A failed refund query is ignored by
                // addExtInvoice.
                JSONObject resultDrawback = queryInvoicesByType(bodyJson, invoiceType, SYNC_TYPE_08);
                addExtInvoice(result, resultDrawback);
            }

            // 去重
            if (result != null && !CollectionUtils.isEmpty(result.getJSONArray("data"))) {
                // Invoices are treated as duplicates when all five keys match, so an invoice found
                // by both the normal and the refund query appears only once.
                JSONArray dataArray = result.getJSONArray("data");
                List<JSONObject> invoiceList = DistinctUtl.getUniqueJsonObjects(dataArray.toJavaList(JSONObject.class),
                    "invoiceNo", "jkshm", "customDeclarationNo", "invoiceCode", "invoiceType");
                if (!CollectionUtils.isEmpty(invoiceList)) {
                    // The list is reparsed from its string form so that "data" holds a JSONArray
                    // again.
                    result.put("data", JSONObject.parseArray(invoiceList.toString()));
                }
            }
            return result;
        } else {
            // 发票类型为空，查询所有类型
            JSONObject result = queryInvoicesByType(bodyJson, invoiceType, syncType);
            if (!ResultContant.isSuccess(result)) {
                return result;
            }
            // 同时查询退税发票
            if (SYNC_TYPE_04.equals(syncType) && queryDrawback) {
                // For downloads, refund invoices of every type are added as well.
                JSONObject resultDrawback = queryInvoicesByType(bodyJson, invoiceType, SYNC_TYPE_08);
                addExtInvoice(result, resultDrawback);
            }
            // 同时查询海关缴款书
            if (!"0".equals(billType)) {
                // Any billType other than "0", including null, also triggers a customs bill query.
                // These settings change searchOpt, so the caller's searchOpt is left with
                // invoiceType "21" afterwards.
                invoiceType = "21";
                searchOpt.put("invoiceType", invoiceType);
                searchOpt.put("customDeclarationNo", "");// 原参数会传入会影响查询结果
                bodyJson.put("searchOpt", searchOpt);
                JSONObject resultHgjks = queryInvoicesByType(bodyJson, invoiceType, syncType);
                addExtInvoice(result, resultHgjks);
            }
            
            // 去重增值税发票
            if (result != null && !CollectionUtils.isEmpty(result.getJSONArray("data"))) {
                // This first pass compares only number, code and type. Customs bills already have
                // invoiceNo copied from customDeclarationNo in queryInvoicesByType, so they are
                // compared too.
                JSONArray dataArray = result.getJSONArray("data");
                List<JSONObject> invoiceList = DistinctUtl.getUniqueJsonObjects(dataArray.toJavaList(JSONObject.class),
                    "invoiceNo", "invoiceCode", "invoiceType");
                result.put("data", invoiceList.toArray());
            }

            // 去重海关缴款书
            if (result != null && !CollectionUtils.isEmpty(result.getJSONArray("data"))) {
                // A second pass with the wider key set, which also covers customs bills that share
                // an invoiceNo but differ in jkshm or customDeclarationNo.
                JSONArray dataArray = result.getJSONArray("data");
                List<JSONObject> invoiceList = DistinctUtl.getUniqueJsonObjects(dataArray.toJavaList(JSONObject.class),
                    "invoiceNo", "jkshm", "customDeclarationNo", "invoiceCode", "invoiceType");
                if (!CollectionUtils.isEmpty(invoiceList)) {
                    result.put("data", JSONObject.parseArray(invoiceList.toString()));
                }
            }
            
            // 记录账号使用
            if (result != null && ResultContant.isSuccess(result)) {
                // The account is recorded only on this all-types path; the typed branch above
                // returns without recording it.
                AllEleAuthUtil.insertAccountRecord(result.getString("account"), "5", taxNo);
            }
            return result;
        }
    }
    
    /**
     * Appends extResult's data to result's data and creates the array if result had none. A failed
     * extResult is dropped without a trace, so the merged result keeps the main query's errcode.
     */
    private void addExtInvoice(JSONObject result, JSONObject extResult) {
        if (result == null) {
            return;
        }
        if (ResultContant.isSuccess(extResult)) {
            JSONArray dataHg = extResult.getJSONArray("data");
            JSONArray data = result.getJSONArray("data");
            
            if (data == null) {
                data = new JSONArray();
            }
            
            if (!CollectionUtils.isEmpty(dataHg)) {
                data.addAll(dataHg);
            }
            
            result.put("data", data);
        }
    }
    
    /**
     * Picks the remote path from invoiceType and syncType, then follows the paging cursor
     * (serialNo, dataFromIndex, dataIndex) until endFlag stops saying "false". It merges all pages
     * into one data array and, for selected-invoice queries, keeps only the requested type.
     */
    private JSONObject queryInvoicesByType(JSONObject bodyJson, String invoiceType, String syncType) {

        // 获取参数
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        DeductionConstant.setUnittestFlag(bodyJson);// 开发用

        // 发票查询生成uuid
        bodyJson.put("requestId", UUID.randomUUID());

        // When new_disable_cache is "1", the remote side is asked to skip its cache.
        String disableCache = RimConfigUtils.getConfig("rim_deduction", "new_disable_cache");
        if ("1".equals(disableCache)) {
            bodyJson.put("disableCache", true);
        }

        // With notQueryPage "1", only one page is fetched, starting from the cursor the caller
        // supplied, and continueFlag in the result tells the caller whether to ask again.
        boolean isNotQueryPage = "1".equals(bodyJson.getString("notQueryPage"));// 不使用查询翻页

        String serialNo = "";
        int dataFromIndex = 0;
        int dataIndex = 0;
        // The caller's cursor is used only in single-page mode. In automatic paging every query
        // starts from an empty serialNo and index 0.
        if (isNotQueryPage) {
            if (StringUtils.isNotBlank(bodyJson.getString("serialNo"))) {
                serialNo = bodyJson.getString("serialNo");
            }
            if (StringUtils.isNotBlank(bodyJson.getString("dataFromIndex"))) {
                dataFromIndex = bodyJson.getInteger("dataFromIndex");
            }
            if (StringUtils.isNotBlank(bodyJson.getString("dataIndex"))) {
                dataIndex = bodyJson.getInteger("dataIndex");
            }
        }

        // The cursor fields are always overwritten. A leftover cursor from an earlier call in the
        // same JSON therefore cannot shift the start of an automatic paging run.
        bodyJson.put("serialNo", serialNo);
        bodyJson.put("dataFromIndex", dataFromIndex);
        bodyJson.put("dataIndex", dataIndex);
        bodyJson.put("clientType", "4");
        bodyJson.put("versionNo", "");
        // continueFlag starts as TRUE in the request. The result's continueFlag is set separately
        // after each page.
        bodyJson.put("continueFlag", Boolean.TRUE);

        AwsFpyService service = AwsFpyService.newInstance();
        JSONArray invoices = new JSONArray();
        JSONObject resultJson = null;
        String requestPath = "/fpdk/queryInvoice";
        // Customs bills ("21") have their own paths. Refund sync types 08 and 09 are not supported
        // for them, so an empty success result is returned without any remote call.
        if ("21".equals(invoiceType)) {
            requestPath = "/fpdk/customBill/query";
            if (SYNC_TYPE_03.equals(syncType)) {
                requestPath = "/fpdk/query/ygxCustomBill";
            } else if (SYNC_TYPE_08.equals(syncType) || SYNC_TYPE_09.equals(syncType)) {
                // 海关缴款书不支持退税同步
                return ResultContant.createSuccessJSONObject(new JSONArray());
            }
        } else if (SYNC_TYPE_03.equals(syncType)) {
            // Selected invoices (03) and the two refund queries (08 and 09) each use a dedicated
            // path. Download (04) and any other syncType keep /fpdk/queryInvoice.
            requestPath = "/fpdk/query/ygxInvoices";
        } else if (SYNC_TYPE_08.equals(syncType)) {
            requestPath = "/fpdk/tsgx/queryInvoices";
        } else if (SYNC_TYPE_09.equals(syncType)) {
            requestPath = "/fpdk/tsyt/ygxInvoices";
        } // else 发票下载 默认
        bodyJson.put("request_path", requestPath);

        // Each pass posts one page through the retrying allEPostAppJson. The loop stops on a
        // failed page, on the last page, or after the first page in single-page mode.
        while (true) {
            LOGGER.info("下载发票参数:{}", bodyJson);
            resultJson = allEPostAppJson(service, orgId, taxNo, bodyJson);
            // On failure the loop stops. Invoices from earlier pages still end up in this failure
            // result's data, set below.
            if (!ResultContant.isSuccess(resultJson)) {
                if (resultJson == null) {
                    resultJson = ResultContant.createJSONObject("0202",
                        ResManager.loadKDString("下载失败", "NewEtaxDeductService_8", "imc-rim-common"));
                }
                break;
            }
            JSONArray invoiceArray = resultJson.getJSONArray("data");
            invoices.addAll(invoiceArray);

            String endFlag = resultJson.getString("endFlag");
            // endFlag为false表示还有下一页
            if (!"false".equals(endFlag)) {
                // An endFlag of anything other than "false", including null, means this was the
                // last page, so continueFlag false tells single-page callers to stop.
                resultJson.put("continueFlag", false);
                break;
            }
            // More pages remain. A single-page caller sees continueFlag true and can call again
            // with the next cursor from this result.
            resultJson.put("continueFlag", true);

            // In single-page mode the loop ends here, and the next cursor stays inside resultJson
            // for the caller.
            if (isNotQueryPage) { // 不使用查询翻页
                break;
            }

            // 通过解析endFlag，自动触发多次下载
            bodyJson.put("requestId", UUID.randomUUID());
            // The next request resumes from the cursor the server returned, and a fresh requestId
            // marks each page as a separate request.
            bodyJson.put("serialNo", resultJson.getString("serialNo"));
            bodyJson.put("dataFromIndex", resultJson.get("nextDataFromIndex"));
            bodyJson.put("dataIndex", resultJson.get("nextDataIndex"));
        }

        // A null here can only come from a path that exits the loop without setting resultJson. It
        // is turned into error 0202 so that the put of data below has an object to write to.
        if (null == resultJson) {
            resultJson = ResultContant.createJSONObject("0202",
                ResManager.loadKDString("获取发票失败", "NewEtaxDeductService_9", "imc-rim-common"));
        }
        // Customs bills come back with customDeclarationNo but no invoiceNo. Copying it across
        // lets the dedupe in queryInvoices, and callers that key on invoiceNo, handle them.
        if ("21".equals(invoiceType) && !CollectionUtils.isEmpty(invoices)) {
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject obj = invoices.getJSONObject(i);
                obj.put("invoiceNo", obj.get("customDeclarationNo"));
            }
        }

        // 已勾选、退税已勾选
        boolean isFilter = !CollectionUtils.isEmpty(invoices)
            && (SYNC_TYPE_03.equals(syncType) || SYNC_TYPE_09.equals(syncType)) && StringUtils.isNotEmpty(invoiceType)
            && !"21".equals(invoiceType);
        // For selected-invoice queries (03 and 09) with a given non-customs type, rows of any
        // other type are dropped. For example, invoiceType "4" keeps only rows whose invoiceType
        // is "4".
        if (isFilter) {
            // 按发票类型过滤
            invoices.removeIf(s -> {
                // Each element goes through a string round trip, so the check also works when the
                // element is a map rather than a JSONObject.
                JSONObject invoice = JSONObject.parseObject(JSONObject.toJSONString(s));
                return !StringUtils.equals(invoiceType, invoice.getString("invoiceType"));
            });
        }

        // The merged invoices replace whatever data the last page result had, so the returned
        // object holds every page.
        resultJson.put("data", invoices);
        LOGGER.info("下载发票返回结果:{}-{}", taxNo, resultJson);
        LOGGER.info("下载发票返回结果:[{}]{},下载数量:{}", resultJson.get("errcode"), resultJson.get("description"),
            invoices.size());
        return resultJson;
    }

    /**
	 * 获取统计信息
	 * 
	 * @param bodyJson  包含税号等信息
	 * @return
	 */
    @Override
    public JSONObject getStatisticTable(JSONObject bodyJson) {
        // Posts /fpdk/dkgx/dqtjcx for the current statistics table. On success with data it also
        // refreshes the cached tax period.
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        
        // DeductionConstant.getRequestId supplies the requestId, which is stored on the request so
        // it is sent to the remote side.
        String requestId = DeductionConstant.getRequestId(bodyJson);
        bodyJson.put("requestId", requestId);
        bodyJson.put("request_path", "/fpdk/dkgx/dqtjcx");
        DeductionConstant.setUnittestFlag(bodyJson);
        
        // A missing all_tjbb config sends "1". An empty config string is sent as it is, because
        // only null is replaced here.
        String config = RimConfigUtils.getConfig("rim_deduction", "all_tjbb");
        String allTjbb = Optional.ofNullable(config).orElse("1");
        bodyJson.put("allTjbb", allTjbb);
        LOGGER.info("查询统计表参数:{}", bodyJson);
        
        AwsFpyService service = AwsFpyService.newInstance();
        JSONObject resultJson = allEPostAppJson(service, orgId, taxNo, bodyJson);
        if (null == resultJson) {
            return ResultContant.createJSONObject("0202",
                    ResManager.loadKDString("获取统计表失败", "NewEtaxDeductService_10", "imc-rim-common"));
        }
        
        // 最新的统计信息，同时塞一份到tjxx
        JSONObject data = resultJson.getJSONObject("data");
        if (data != null) {
            // The statistics array is also placed under tjxx, so callers that read either key get
            // the same list.
            data.put("tjxx", data.get("tjInfoArr"));
            // updateCacheTaxperiod checks for success itself, so calling it on a failed result
            // that carries data changes nothing.
            updateCacheTaxperiod(taxNo, resultJson);
        }
        
        if (ResultContant.isSuccess(resultJson)) {
            AllEleAuthUtil.insertAccountRecord(resultJson.getString("account"), "4", taxNo);
        }
        LOGGER.info("查询统计表返回结果:{}-{}", taxNo, resultJson);
        return resultJson;
    }
	
    @Override
    public JSONObject createStatisticTable(JSONObject bodyJson) {
        // Creates the statistics table. In sync mode it posts /fpdk/dkgx/scdktjbb; with asyncFlag
        // "1" it hands over to createStatisticTableAsync, which sends an apply message and ignores
        // the path set here.
        if (ObjectUtils.isEmpty(bodyJson)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }

        // 获取参数
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }

        String requestId = DeductionConstant.getRequestId(bodyJson);
        bodyJson.put("requestId", requestId);
        bodyJson.put("request_path", "/fpdk/dkgx/scdktjbb");
        DeductionConstant.setUnittestFlag(bodyJson);

        String config = RimConfigUtils.getConfig("rim_deduction", "all_tjbb");
        String allTjbb = Optional.ofNullable(config).orElse("1");
        bodyJson.put("allTjbb", allTjbb);
        LOGGER.info("生成统计表参数:{}", bodyJson);

        String asyncFlag = bodyJson.getString("asyncFlag");
        // In async mode the batch number comes from the apply result, so null is passed rather
        // than a locally built one.
        if ("1".equals(asyncFlag)) {
            // 异步任务
            JSONObject resultJson = createStatisticTableAsync(bodyJson);
            return DeductionUtils.setBatchNo2Result(resultJson, asyncFlag, null);
        }
        // In sync mode a local batch number is created and attached to the result by
        // setBatchNo2Result, so sync and async callers get the same result shape.
        String batchNo = UUID.getBatchNoByTaxNo(taxNo);

        AwsFpyService service = AwsFpyService.newInstance();
        JSONObject resultJson = allEPostAppJson(service, orgId, taxNo, bodyJson);
        if (null == resultJson) {
            return ResultContant.createJSONObject("0202",
                ResManager.loadKDString("生成统计表失败,请重新查询统计表", "NewEtaxDeductService_11", "imc-rim-common"));
        }

        // 最新的统计信息，同时塞一份到tjxx
        JSONObject data = resultJson.getJSONObject("data");
        if (data != null) {
            data.put("tjxx", data.get("tjInfoArr"));
            updateCacheTaxperiod(taxNo, resultJson);
        }

        if (ResultContant.isSuccess(resultJson)) {
            AllEleAuthUtil.insertAccountRecord(resultJson.getString("account"), "4", taxNo);
        }

        LOGGER.info("生成统计表返回结果:{}-{}", taxNo, resultJson);
        return DeductionUtils.setBatchNo2Result(resultJson, asyncFlag, batchNo);
    }
	
    /**
	 * 申请生成或撤销统计表（异步）
	 * 
	 * @param bodyJson 包含税号、统计表操作标志等
	 * @return
	 */
    @Override
    public JSONObject createStatisticTableAsync(JSONObject bodyJson) {
        // Sends the apply message for creating or voiding the statistics table through
        // postAppJsonByTenant. The answer carries a batch that queryStatisticTable later checks
        // with batchNo.
        if (ObjectUtils.isEmpty(bodyJson)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }

        // 获取参数
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }

        Map<String, Object> params = new HashMap<>(8);
        params.put("taxNo", taxNo);
        params.put("reqid", UUID.getReqid());
        AwsFpyService service = AwsFpyService.newInstance();
        // The configured account must exist even when specifiedAccount is given. A missing
        // configuration fails with NEED_LOGIN before the override is looked at.
        String allEaccount = service.getAllEaccount(taxNo);
        if (StringUtils.isEmpty(allEaccount)) {
            return ResultContant.createJSONObject(ErrorType.NEED_LOGIN.getCode(),
                String.format(ResManager.loadKDString("税号:[%s]未查询到账号信息，请前往基础资料-企业管理-数电配置进行相关配置", "NewEtaxDeductService_0", "imc-rim-common"), taxNo));
        }

        // 指定账号时使用指定账号
        String specifiedAccount = bodyJson.getString("specifiedAccount");
        if (StringUtils.isNotBlank(specifiedAccount)) {
            allEaccount = specifiedAccount;
        }

        JSONObject body = new JSONObject();
        body.put("account", allEaccount);
        // tjbz "0" asks to void the table (operationType 2). Any other value, including null, asks
        // to create it (operationType 1). cancelStatisticTableAsync depends on this by setting
        // tjbz to "0".
        String operationType = bodyJson.getString("tjbz");// 统计表操作标志
        // operationType: 申请生成/作废统计表：(1 生成 2 作废)
        if ("0".equals(operationType)) {
            // 作废统计表
            body.put("operationType", "2");
        } else {
            body.put("operationType", "1");
        }

        LOGGER.info("rpa-生成/撤销统计表申请，请求头：{}， body参数:{}", params, body);

        // The reqid in params is new for each call, so a retried apply counts as a new request.
        JSONObject resultJson = service.postAppJsonByTenant("msg_etax_create_statistics_apply", orgId, body, params,
            taxNo, true);

        if (null == resultJson) {
            return ResultContant.createJSONObject("0202",
                ResManager.loadKDString("申请生成或撤销统计表失败。", "NewEtaxDeductService_57", "imc-rim-common"));
        }
        LOGGER.info("rpa-生成/撤销统计表申请，返回结果:{}-{}", taxNo, resultJson);

        if (ResultContant.isSuccess(resultJson)) {
            AllEleAuthUtil.insertAccountRecord(allEaccount, "4", taxNo);
        }
        return resultJson;
    }

	 /**
     * 查询申请生成或撤销统计表的结果
     *
     * @param param
     * @return
     */
    @Override
	public JSONObject queryStatisticTable(JSONObject param) {
        // Looks up the outcome of a create or void apply by batchNo. It only reads, so it does not
        // record the account.
        String taxNo = param.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }

		String batchNo = param.getString("batchNo");
		if (StringUtils.isBlank(batchNo)) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
		}
		Map<String, Object> params = new HashMap<>(8);
		params.put("taxNo", taxNo);
		params.put("reqid", UUID.getReqid());

		JSONObject body = new JSONObject();
		body.put("batchNo", batchNo);
		AwsFpyService service = AwsFpyService.newInstance();
		JSONObject resultJson = service.postAppJsonByTenant("msg_etax_create_statistics_query", orgId, body, params,
				taxNo, true);
		// Query methods report a null answer with the ETAX_HANDLING_1 code rather than 0202, which
		// sets apart "result not available" from a failed submission.
		if (null == resultJson) {
			return ResultContant.createJSONObject(ErrorType.ETAX_HANDLING_1.getCode(),
					ResManager.loadKDString("查询申请生成或撤销统计表结果，请求失败。", "NewEtaxDeductService_59", "imc-rim-common"));
		}
		LOGGER.info("查询申请生成或撤销统计表结果,返回结果:{}-{}", taxNo, resultJson);
		return resultJson;
	}

	/**
	 * 作废统计表
	 * 
	 * @param bodyJson 包含税号等信息
	 * @return
	 */
	@Override
    public JSONObject cancelStatisticTable(JSONObject bodyJson) {
        // Voids the statistics table. The sync path posts /fpdk/dkgx/qxdktjbb; the async path goes
        // through cancelStatisticTableAsync and so through the create apply message with tjbz "0".
        if (ObjectUtils.isEmpty(bodyJson)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }

        // 获取参数
        String taxNo = bodyJson.getString("taxNo");
        JSONObject resultJson = ResultContant.createSuccessJSONObject();
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }

        String requestId = DeductionConstant.getRequestId(bodyJson);
        bodyJson.put("requestId", requestId);
        bodyJson.put("request_path", "/fpdk/dkgx/qxdktjbb");
        DeductionConstant.setUnittestFlag(bodyJson);
        LOGGER.info("取消统计表参数:{}", bodyJson);
        String asyncFlag = bodyJson.getString("asyncFlag");
        // Async void returns the apply result with a null batch number, so the batch comes from
        // the remote answer.
        if ("1".equals(asyncFlag)) {
            // 异步任务
            resultJson = cancelStatisticTableAsync(bodyJson);
            return DeductionUtils.setBatchNo2Result(resultJson, asyncFlag, null);
        }
        String batchNo = UUID.getBatchNoByTaxNo(taxNo);

        AwsFpyService service = AwsFpyService.newInstance();
        resultJson = allEPostAppJson(service, orgId, taxNo, bodyJson);
        if (null == resultJson) {
            return ResultContant.createJSONObject("0202",
                ResManager.loadKDString("撤销统计表失败", "NewEtaxDeductService_12", "imc-rim-common"));
        }
        LOGGER.info("撤销统计表返回结果:{}-{}", taxNo, resultJson);

        if (ResultContant.isSuccess(resultJson)) {
            AllEleAuthUtil.insertAccountRecord(resultJson.getString("account"), "4", taxNo);
        }
        return DeductionUtils.setBatchNo2Result(resultJson, asyncFlag, batchNo);
    }
	
	/**
	 * Voiding has no message of its own. Setting tjbz to "0" sends operationType 2 through
	 * createStatisticTableAsync, and the change stays in the caller's JSON.
	 */
	@Override
	public JSONObject cancelStatisticTableAsync(JSONObject bodyJson) {
		// 作废统计表走申请生成统计表接口，tjbz传0即作废统计表
        bodyJson.put("tjbz", "0");
		return createStatisticTableAsync(bodyJson);
	}

	/**
	 * 统计表确认签名
	 * 
	 * @param paramJson 包含税号等信息
	 * @return
	 */
	@Override
	public JSONObject confirmStatisticTable(JSONObject paramJson) {
        // Confirms (signs) the statistics table. Sync mode posts /fpdk/dkgx/gxConfirm and
        // refreshes the cached tax period; asyncFlag "1" sends the confirm apply message instead.
        String taxNo = paramJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        JSONObject resultJson = ResultContant.createSuccessJSONObject();

        if (StringUtils.isBlank(paramJson)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        } 

        // The requestId is set before the async check, so both paths carry it.
        String requestId = DeductionConstant.getRequestId(paramJson);
        paramJson.put("requestId", requestId);
        paramJson.put("request_path", "/fpdk/dkgx/gxConfirm");

        DeductionConstant.setUnittestFlag(paramJson);
        LOGGER.info("确认签名参数:{}", paramJson);

        String asyncFlag = paramJson.getString("asyncFlag");
        if ("1".equals(asyncFlag)) {
            // 异步任务
            resultJson = confirmStatisticTableAsync(paramJson);
            return DeductionUtils.setBatchNo2Result(resultJson, asyncFlag, null);
        }
        String batchNo = UUID.getBatchNoByTaxNo(taxNo);
        AwsFpyService service = AwsFpyService.newInstance();
        resultJson = allEPostAppJson(service, orgId, taxNo, paramJson);
        if (null == resultJson) {
            return ResultContant.createJSONObject("0202",
                ResManager.loadKDString("确认统计表失败", "NewEtaxDeductService_13", "imc-rim-common"));
        }
        LOGGER.info("统计表确认签名返回结果{}-{}", taxNo, resultJson);

        // Called whatever the errcode is; updateCacheTaxperiod does nothing unless the result is a
        // success with data.
        updateCacheTaxperiod(taxNo, resultJson);
        if (ResultContant.isSuccess(resultJson)) {
            AllEleAuthUtil.insertAccountRecord(resultJson.getString("account"), "4", taxNo);
        }
        return DeductionUtils.setBatchNo2Result(resultJson, asyncFlag, batchNo);
    }
	
	/**
	 * Sends the confirm or undo-confirm apply message. tjbz "0" means undo (operationType 2) and
	 * anything else means confirm (operationType 1). The account rules are the same as in
	 * createStatisticTableAsync.
	 */
	@Override
	public JSONObject confirmStatisticTableAsync(JSONObject bodyJson) {
		// 申请确认或取消确认统计表
		if (ObjectUtils.isEmpty(bodyJson)) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
		}

		// 获取参数
		String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }

		Map<String, Object> params = new HashMap<>(8);
		params.put("taxNo", taxNo);
		params.put("reqid", UUID.getReqid());
		AwsFpyService service = AwsFpyService.newInstance();
		// The configured account must exist before specifiedAccount may replace it.
		String allEaccount = service.getAllEaccount(taxNo);
		if (StringUtils.isEmpty(allEaccount)) {
			return ResultContant.createJSONObject(ErrorType.NEED_LOGIN.getCode(),
					String.format(ResManager.loadKDString("税号:[%s]未查询到账号信息，请前往基础资料-企业管理-数电配置进行相关配置", "NewEtaxDeductService_0", "imc-rim-common"), taxNo));
		}

		// 指定账号时使用指定账号
		String specifiedAccount = bodyJson.getString("specifiedAccount");
		if (StringUtils.isNotBlank(specifiedAccount)) {
			allEaccount = specifiedAccount;
		}

		JSONObject body = new JSONObject();
		body.put("account", allEaccount);
        String operationType = bodyJson.getString("tjbz");// 统计表操作标志
        // operationType: (1 确认 2 取消确认)
        if ("0".equals(operationType)) {
            // 取消确认统计表
            body.put("operationType", "2");
        } else {
            body.put("operationType", "1");
        }

		LOGGER.info("rpa-确认或取消确认统计表申请，请求头：{}， body参数:{}", params, body);

		// The outcome is read later through queryConfirmStatisticTable, using the batchNo from
		// this answer.
		JSONObject resultJson = service.postAppJsonByTenant("msg_etax_confirm_statistics_apply", orgId, body, params,
				taxNo, true);
		if (null == resultJson) {
			return ResultContant.createJSONObject("0202",
					ResManager.loadKDString("确认或取消确认统计表失败。", "NewEtaxDeductService_58", "imc-rim-common"));
		}
		LOGGER.info("rpa-确认或取消确认统计表申请，返回结果:{}-{}", taxNo, resultJson);

		if (ResultContant.isSuccess(resultJson)) {
			AllEleAuthUtil.insertAccountRecord(allEaccount, "4", taxNo);
		}
		return resultJson;
	}

	/**
	 * 查询确认或取消确认统计表的结果
	 *
	 * @param param
	 * @return
	 */
	@Override
	public JSONObject queryConfirmStatisticTable(JSONObject param) {
        // Reads the result of a confirm or undo-confirm apply by batchNo. A null answer is
        // reported with the ETAX_HANDLING_1 code.
        String taxNo = param.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }

		String batchNo = param.getString("batchNo");
		if (StringUtils.isBlank(batchNo)) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
		}
		Map<String, Object> params = new HashMap<>(8);
		params.put("taxNo", taxNo);
		params.put("reqid", UUID.getReqid());

		JSONObject body = new JSONObject();
		body.put("batchNo", batchNo);
		AwsFpyService service = AwsFpyService.newInstance();
		JSONObject resultJson = service.postAppJsonByTenant("msg_etax_confirm_statistics_query", orgId, body, params,
				taxNo, true);
		if (null == resultJson) {
			return ResultContant.createJSONObject(ErrorType.ETAX_HANDLING_1.getCode(),
					ResManager.loadKDString("查询确认或取消确认统计表结果，请求失败。", "NewEtaxDeductService_60", "imc-rim-common"));
		}
		LOGGER.info("查询申请生成或撤销统计表结果,返回结果:{}-{}", taxNo, resultJson);
		return resultJson;
	}

	/**
     * 勾选电子税局
	 * 
	 * @param bodyJson 一张或多张发票和税号等信息。
	 * @return
	 */
	@Override
	public JSONObject gxInvoices(JSONObject bodyJson) {
        // Submits deduction, non-deduction or refund selection for invoices or customs bills. The
        // path comes from deductibleMode and billType, and asyncFlag "1" hands over to
        // gxInvoicesAsyn.
        if (null == bodyJson) {
			return ResultContant.createJSONObject("0201",
					ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common"));
		}

        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        JSONArray invoices = bodyJson.getJSONArray("invoices");
        if (StringUtils.isBlank(invoices)) {
			return ResultContant.createJSONObject("0201",
					ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common"));
		}

        // The requestId is set before any branch, so the async hand-over also carries it.
        String requestId = DeductionConstant.getRequestId(bodyJson);
        bodyJson.put("requestId", requestId);
        DeductionConstant.setUnittestFlag(bodyJson);
        LOGGER.info("勾选发票请求参数:{}", bodyJson);

		String asyncFlag = bodyJson.getString("asyncFlag");
		// The async path checks each invoice for the required fields and sends only complete ones.
		// The sync path sends the invoices as given.
		if ("1".equals(asyncFlag)) {
			// 异步任务
			return gxInvoicesAsyn(bodyJson);
		}
        
        AwsFpyService service = AwsFpyService.newInstance();
        String requestPath = "/fpdk/dkgx/gxInvoices";
        String deductibleMode = bodyJson.getString("deductibleMode");
        // deductibleMode is turned into a pair: the left value becomes the numeric
        // authenticateFlag, and the right value is the purpose, where "2" means non-deduction and
        // "3" means refund.
        Pair<String, String> deductionPurposePair = DeductionConstant.getDeductionPurpose(deductibleMode);
        String authenticateFlag = deductionPurposePair.getLeft();
        String deductionPurpose = deductionPurposePair.getRight();
        // Purpose picks the invoice path: "2" non-deduction, "3" refund, and anything else
        // standard deduction.
        if ("2".equals(deductionPurpose)) {
            // 不抵扣勾选
            requestPath = "/fpdk/bdkgx/gxInvoices";
        } else if ("3".equals(deductionPurpose)) {
            // 退税勾选
            requestPath = "/fpdk/tsgx/gxInvoices";
        } 

        String billType = bodyJson.getString("billType");
        // Customs bills (billType "1") have their own deduct and non-deduct paths and reject
        // refund selection. Withholding vouchers (billType "2") have no sync path at all.
        if("1".equals(billType)) {
            requestPath = "/fpdk/customBill/dkgx";
            if ("2".equals(deductionPurpose)) {
                // 不抵扣勾选
                requestPath = "/fpdk/customBill/bdkgx";
            } else if ("3".equals(deductionPurpose)) {
                // 退税勾选 不支持
                return ResultContant.createJSONObject("0201", ResManager.loadKDString("RPA不支持海关缴款书退税勾选。", "NewEtaxDeductService_14", "imc-rim-common"));
            }
        } else if ("2".equals(billType)) {
            return ResultContant.createJSONObject(ErrorType.DKDJ_NONSUPPORT);
        }
        
        // parseInt throws NumberFormatException when the pair's left value is null or not numeric,
        // so deductibleMode must map to a numeric flag.
        bodyJson.put("authenticateFlag", Integer.parseInt(authenticateFlag));
        bodyJson.put("request_path", requestPath);
        JSONObject resultJson = allEPostAppJson(service, orgId, taxNo, bodyJson);
        if (null == resultJson) {
            return ResultContant.createJSONObject("0202",
                    ResManager.loadKDString("勾选发票失败", "NewEtaxDeductService_15", "imc-rim-common"));
        }
        LOGGER.info("勾选发票返回结果:{}-{}", taxNo, resultJson);
        // 错误码91300时不返回data
        if (DeductionConstant.LOGIN_INVALID.equals(resultJson.getString("errcode"))) {
            resultJson.remove("data");
        }
        // Customs bill results may lack invoiceNo. handleInvoiceNo fills it from
        // customDeclarationNo in both the success and the fail lists.
        if ("1".equals(billType)) {
            JSONObject data = resultJson.getJSONObject("data");
            if (!ObjectUtils.isEmpty(data)) {
                handleInvoiceNo(data.getJSONArray("success"));
                handleInvoiceNo(data.getJSONArray("fail"));
            }
        }

        // Refund selection does not touch the cached tax period; other purposes refresh it when
        // the result carries a period.
        if (!"3".equals(deductionPurpose)/**非退税，更新的是普通勾选状态 */) {
		updateCacheTaxperiod(taxNo, resultJson);
        }
        if (ResultContant.isSuccess(resultJson)) {
            AllEleAuthUtil.insertAccountRecord(resultJson.getString("account"), "1", taxNo);
        }
		return resultJson;
	}
	
	/**
	 * Builds a compact per-invoice payload for the bill type and skips, without telling the
	 * caller, any record that lacks required fields or a valid non-deduct reason. It then sends
	 * the apply message for that bill type with the resulting list, and fails only if no record
	 * qualifies.
	 */
	@Override
	public JSONObject gxInvoicesAsyn(JSONObject paramJson) {
        // 异步勾选，根据票种检查所需字段，字段齐全的发票才提交rpa
        if (StringUtils.isBlank(paramJson)) {
			return ResultContant.createJSONObject("0201",
					ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common"));
		}

        JSONArray invoices = paramJson.getJSONArray("invoices");
        if (org.apache.commons.collections.CollectionUtils.isEmpty(invoices)) {
			return ResultContant.createJSONObject("0201",
					ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common"));
        }

		String taxNo = paramJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }

		String deductibleMode = paramJson.getString("deductibleMode");
		Pair<String, String> deductionPurposePair = DeductionConstant.getDeductionPurpose(deductibleMode);
		String authenticateFlag = deductionPurposePair.getLeft();
		String deductionPurpose = deductionPurposePair.getRight();
        String billType = paramJson.getString("billType");

		List<JSONObject> invoiceList = new ArrayList<>(1);
        if ("2".equals(billType)) {
            //代扣代缴完税凭证
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject jsonObject = invoices.getJSONObject(i);
                JSONObject jsonInvoiceParam = new JSONObject();
                String voucherNo = jsonObject.getString("voucherNo");
                // A record with any blank required field is skipped, not rejected, so the request
                // can hold fewer invoices than the input.
                if (checkHaveNullRpa(WITHHOLDING_FILEDS, jsonObject)) {
                    continue;
                }
                // Only non-deduct modes can reject a record here; the reason fields are written
                // into jsonInvoiceParam before the other fields.
                if (!checkNotDeductReason(deductibleMode, jsonObject, jsonInvoiceParam, voucherNo)) {
                    continue;
                }
                jsonInvoiceParam.put("buyerTaxNo", taxNo);
                jsonInvoiceParam.put("invoiceDate", jsonObject.getString("invoiceDate"));
                jsonInvoiceParam.put("voucherNo", voucherNo);
                jsonInvoiceParam.put("invoiceAmount", jsonObject.getString("invoiceAmount"));
                jsonInvoiceParam.put("totalTaxAmount", jsonObject.getString("totalTaxAmount"));
                jsonInvoiceParam.put("effectiveTaxAmount", jsonObject.getString("effectiveTaxAmount"));
                jsonInvoiceParam.put("withholdingAgentIDNum", jsonObject.getString("withholdingAgentIDNum"));
                invoiceList.add(jsonInvoiceParam);
            }
        } else if ("1".equals(billType)) { //海关缴款书
            // Customs bills send only the declaration number, date and the two tax amounts.
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject jsonObject = invoices.getJSONObject(i);
                JSONObject jsonInvoiceParam = new JSONObject();
                String customDeclarationNo = jsonObject.getString("customDeclarationNo");
                if (checkHaveNullRpa(CUSTOM_FILEDS, jsonObject)) {
                    continue;
                }
                if (!checkNotDeductReason(deductibleMode, jsonObject, jsonInvoiceParam, customDeclarationNo)) {
                    continue;
                }
                jsonInvoiceParam.put("customDeclarationNo", customDeclarationNo);
                jsonInvoiceParam.put("invoiceDate", jsonObject.getString("invoiceDate"));
                jsonInvoiceParam.put("effectiveTaxAmount", jsonObject.getString("effectiveTaxAmount"));
                jsonInvoiceParam.put("totalTaxAmount", jsonObject.getString("totalTaxAmount"));
                invoiceList.add(jsonInvoiceParam);
            }
        } else {
            // Ordinary invoices: the code and number pair given to checkNotDeductReason serves
            // only as a label there.
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject jsonObject = invoices.getJSONObject(i);
                JSONObject jsonInvoiceParam = new JSONObject();
                String invoiceCode = jsonObject.getString("invoiceCode");
                String invoiceNo = jsonObject.getString("invoiceNo");
                if (checkHaveNullRpa(NOT_CUSTOM_FILEDS, jsonObject)) {
                    continue;
                }
                if (!checkNotDeductReason(deductibleMode, jsonObject, jsonInvoiceParam,
                    CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo))) {
                    continue;
                }
                jsonInvoiceParam.put("salerName", jsonObject.getString("salerName"));
                jsonInvoiceParam.put("salerTaxNo", jsonObject.getString("salerTaxNo"));
                // invoiceType is sent as an Integer. NOT_CUSTOM_FILEDS ensures it is present but
                // not numeric, so a non-numeric type throws NumberFormatException.
                jsonInvoiceParam.put("invoiceType", Integer.valueOf(jsonObject.getString("invoiceType")));
                jsonInvoiceParam.put("invoiceCode", invoiceCode);
                jsonInvoiceParam.put("etaxInvoiceNo", jsonObject.getString("etaxInvoiceNo"));
                jsonInvoiceParam.put("invoiceNo", invoiceNo);
                jsonInvoiceParam.put("invoiceDate", jsonObject.getString("invoiceDate"));
                jsonInvoiceParam.put("invoiceAmount", jsonObject.getString("invoiceAmount"));
                jsonInvoiceParam.put("effectiveTaxAmount", jsonObject.getString("effectiveTaxAmount"));
                jsonInvoiceParam.put("totalTaxAmount", jsonObject.getString("totalTaxAmount"));
                invoiceList.add(jsonInvoiceParam);
            }
        }

		// If every record was skipped, no remote call is made and error 0201 is returned.
		if (org.apache.commons.collections.CollectionUtils.isEmpty(invoiceList)) {
            LOGGER.info("不存在满足条件调用rpa异步勾选的发票数据。");
            return ResultContant.createJSONObject("0201",
                ResManager.loadKDString("不存在满足条件调用rpa异步勾选的发票数据。", "NewEtaxDeductService_50", "imc-rim-common"));
        }
        LOGGER.info("rpa异步勾选提交，申请参数:{}", paramJson);
        AwsFpyService service = AwsFpyService.newInstance();
        // Here the override key is "account", not "specifiedAccount" as in the statistics methods,
        // and the configured account must still exist first.
        String allEaccount = service.getAllEaccount(taxNo);
        if (StringUtils.isEmpty(allEaccount)) {
            return ResultContant.createJSONObject(ErrorType.NEED_LOGIN.getCode(),
                String.format(ResManager.loadKDString("税号:[%s]未查询到账号信息，请前往基础资料-企业管理-数电配置进行相关配置", "NewEtaxDeductService_0", "imc-rim-common"), taxNo));
        }
        String specifiedAccount = paramJson.getString("account");
        if (StringUtils.isNotBlank(specifiedAccount)) {
            allEaccount = specifiedAccount;
        }

        Map<String, Object> params = new HashMap<>(8);
        params.put("reqid", UUID.getReqid());
        params.put("taxNo", taxNo);

        JSONObject body = new JSONObject();
        body.put("account", allEaccount);
        body.put("authenticateFlag", Integer.valueOf(authenticateFlag));
        body.put("deductionPurpose", deductionPurpose);
        body.put("invoices", invoiceList);
        // body_encrypt "1" goes into the message body next to the invoices.
        body.put("body_encrypt", "1");

        // The message type follows billType: "1" customs, "2" withholding, anything else ordinary
        // invoices. gxInvoicesQuery picks the matching query type in the same way.
        String msgType = "msg_etax_duduct_apply";
        if ("1".equals(billType)) {
            msgType = "msg_etax_customs_duduct_apply";
        } else if ("2".equals(billType)) {
            msgType = "msg_etax_withholding_duduct_apply";
        }
        JSONObject resultJson = service.postAppJsonByTenant(msgType, orgId, body, params, taxNo, true);

        if (null == resultJson) {
            return ResultContant.createJSONObject("0202",
                ResManager.loadKDString("rpa异步勾选提交，请求失败", "NewEtaxDeductService_40", "imc-rim-common"));
        }

        LOGGER.info("rpa异步勾选提交，返回结果:{}-{}", taxNo, resultJson);

        if (ResultContant.isSuccess(resultJson)) {
            AllEleAuthUtil.insertAccountRecord(allEaccount, "1", taxNo);
        }
        // With reapply "1", a batchNo already in rim_select_log turns this result into a
        // DUPLICATE_TASK error.
        checkRepeatApply(resultJson, "1", paramJson.getString("reapply"));
        return resultJson;
    }
    
    /**
     * Looks up the result of an async selection by batchNo. billType is required because it picks
     * the query message, and it must match the billType of the apply.
     */
    @Override
    public JSONObject gxInvoicesQuery(JSONObject bodyJson) {
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }

        String batchNo = bodyJson.getString("batchNo");
        if (StringUtils.isBlank(batchNo)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        String billType = bodyJson.getString("billType");// 1-海关缴款书 2-代扣代缴完税凭证 其他-发票
        if (StringUtils.isBlank(billType)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }

        LOGGER.info("开始查询rpa异步勾选结果-申请参数:批次号{}，税号，{}，billType：{}", batchNo, taxNo, billType);
        Map<String, Object> params = new HashMap<>(8);
        params.put("taxNo", taxNo);
        params.put("reqid", UUID.getReqid());

        JSONObject body = new JSONObject();
        body.put("batchNo", batchNo);
        body.put("body_encrypt", "1");

        AwsFpyService service = AwsFpyService.newInstance();
        String msgType = "msg_etax_duduct_query";
        if ("1".equals(billType)) {
            msgType = "msg_etax_customs_duduct_query";
        } else if ("2".equals(billType)) {
            msgType = "msg_etax_withholding_duduct_query";
        }
        JSONObject resultJson = service.postAppJsonByTenant(msgType, orgId, body, params, taxNo, true);

        if (null == resultJson) {
            return ResultContant.createJSONObject(ErrorType.ETAX_HANDLING_1.getCode(),
                ResManager.loadKDString("查询rpa异步勾选结果，请求失败", "NewEtaxDeductService_41", "imc-rim-common"));
        }
        if (resultJson != null) {
            // Success rows without their own taxPeriod take the batch-level period. Withholding
            // rows also get invoiceCode and invoiceNo from the agent id and the voucher number.
            JSONObject data = resultJson.getJSONObject("data");
            if (!ObjectUtils.isEmpty(data)) {
                JSONArray success = data.getJSONArray("success");
                handleTaxPeriod(success, data.getString("taxPeriod"));
                if ("2".equals(billType)) {//代扣代缴
                    JSONArray fail = data.getJSONArray("fail");
                    handleSalerTaxNo(success);
                    handleSalerTaxNo(fail);
                }
            }
        }
        LOGGER.info("查询rpa异步勾选结果，发票类型：{}， 返回结果:{}-{}", billType, taxNo, resultJson);
        return resultJson;
    }

    /**
     * Copies withholdingAgentIDNum into invoiceCode and voucherNo into invoiceNo, giving
     * withholding rows the code and number pair that invoice rows carry.
     */
    private void handleSalerTaxNo(JSONArray invoices) {
        if (!CollectionUtils.isEmpty(invoices)) {
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject invoice = invoices.getJSONObject(i);
                if (invoice != null) {
                    String withholdingAgentIDNum = invoice.getString("withholdingAgentIDNum");
                    invoice.put("invoiceCode", withholdingAgentIDNum);
                    String voucherNo = invoice.getString("voucherNo");
                    invoice.put("invoiceNo", voucherNo);
                }
            }
        }
    }

    /**
     * Only blank per-row periods are filled, so a row that already has a taxPeriod keeps it.
     * Nothing happens when taxPeriod itself is blank.
     */
    private void handleTaxPeriod(JSONArray invoices, String taxPeriod) {
        if (!CollectionUtils.isEmpty(invoices) && StringUtils.isNotBlank(taxPeriod)) {
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject invoice = invoices.getJSONObject(i);
                if (invoice != null) {
                    String invoiceTaxPeriod = invoice.getString("taxPeriod");
                    if (!StringUtils.isNotBlank(invoiceTaxPeriod)) {
                        invoice.put("taxPeriod", taxPeriod);
                    }
                }
            }
        }
    }
    
    /**
     * Customs rows without invoiceNo take customDeclarationNo; rows that already have a number are
     * left as they are.
     */
    private void handleInvoiceNo(JSONArray invoices) {
        if (!CollectionUtils.isEmpty(invoices)) {
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject invoice = invoices.getJSONObject(i);
                if (invoice != null) {
                    String invoiceNo = invoice.getString("invoiceNo");
                    if (StringUtils.isEmpty(invoiceNo)) {
                        // 没有发票号码，用海关缴款书号码
                        invoice.put("invoiceNo", invoice.getString("customDeclarationNo"));
                    }
                }
            }
        }
    }
    
    @Override
    public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod, String invoiceType) {
        // Defaults the sync type to 03, the selected-invoice query.
        return queryHistoryStatistics(taxNo, taxPeriod, invoiceType, SYNC_TYPE_03);
    }

	/**
	 * 查询历史统计表
	 * 
	 * @param taxNo
	 * @param taxPeriod
	 * @param invoiceType 在历史统计表中使用
	 * @return
	 */
    @Override
    public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod, String invoiceType, String synctype) {
        // Builds a queryInvoices request for one period. The period is sent as synccondition and,
        // reformatted, as searchOpt.taxPeriod.
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        JSONObject bodyJson = new JSONObject();
        bodyJson.put("taxNo", taxNo);
        bodyJson.put("synccondition", taxPeriod);
        // currentOrgId 0 and jksbz 1 are fixed values on this request, whoever the caller is.
        bodyJson.put("currentOrgId", 0);
        bodyJson.put("jksbz", 1);
        bodyJson.put("synctype", synctype);// 03-已勾选 04-发票下载

        JSONObject searchOpt = new JSONObject();
        // taxPeriod must be in yyyy-MM form; it is parsed and sent on as yyyyMM, for example a
        // period written with a hyphen loses the hyphen.
        Date startTime = DateUtils.stringToDate(taxPeriod, "yyyy-MM");
        searchOpt.put("invoiceType", invoiceType);
        searchOpt.put("taxPeriod", DateUtils.format(startTime, "yyyyMM"));

        bodyJson.put("searchOpt", searchOpt);
        return queryInvoices(bodyJson);
    }

    /**
     * 获取历史统计表和发票数据
     * 
     * @param taxNo
     * @param taxPeriod
     * @param queryStatistics 是否同时检索统计信息
     * @return
     */
    @Override
    public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod, boolean queryStatistics) {

        // Optionally fetches the historical statistics table first and returns it if it fails,
        // then fetches the invoices. On success the statistics are copied into the invoice result.
        JSONObject resultJson = null;
        if (queryStatistics) {
            // 查询历史统计表
            resultJson = queryHistoryStatisticsTable(taxNo, taxPeriod);
            if (!ResultContant.isSuccess(resultJson)) {
                return resultJson;
            }
        }

        // 查询发票列表
        JSONObject invoiceResult = queryHistoryStatistics(taxNo, taxPeriod);
        if (!ResultContant.isSuccess(invoiceResult)) {
            return invoiceResult;
        }

        // resultJson is non-null only when statistics were asked for. Its data must be present,
        // because data.getJSONArray is called on it without a null check.
        if (resultJson != null && invoiceResult != null) {
            JSONObject data = resultJson.getJSONObject("data");
            // tjxx is preferred and tjInfoArr is the fallback; both keys then hold the same list
            // in the invoice result.
            JSONArray statistics = data.getJSONArray("tjxx");
            if (CollectionUtils.isEmpty(statistics)) {
                statistics = data.getJSONArray("tjInfoArr");
            }
            // 统计表信息放入发票结果
            invoiceResult.put("tjxx", statistics);
            invoiceResult.put("tjInfoArr", statistics);
            invoiceResult.put("tjInfo", data.get("tjInfo"));
        }
        return invoiceResult;
    }

    /**
     * 查询历史统计表
     * 
     * @param taxNo
     * @param taxPeriod
     * @return
     */
    @Override
    public JSONObject queryHistoryStatisticsTable(String taxNo, String taxPeriod) {
        // Posts /fpdk/dkgx/wqtjcx for a past period. taxPeriod must not be null because its
        // hyphens are removed, so a yyyy-MM value becomes yyyyMM.
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("request_path", "/fpdk/dkgx/wqtjcx");
        param.put("taxPeriod", taxPeriod.replace("-", ""));
        String config = RimConfigUtils.getConfig("rim_deduction", "all_tjbb");
        String allTjbb = Optional.ofNullable(config).orElse("1");
        param.put("allTjbb", allTjbb);

        LOGGER.info("查询历史统计表参数{}", param);
        AwsFpyService service = AwsFpyService.newInstance();
        JSONObject resultJson = allEPostAppJson(service, orgId, taxNo, param);
        if (null == resultJson) {
            return ResultContant.createJSONObject("0202",
                ResManager.loadKDString("查询历史统计表失败", "NewEtaxDeductService_16", "imc-rim-common"));
        }
        LOGGER.info("查询历史统计表返回结果{}-{}", taxNo, resultJson);
        if (ResultContant.isSuccess(resultJson)) {
            AllEleAuthUtil.insertAccountRecord(resultJson.getString("account"), "4", taxNo);
        }
        return resultJson;
    }
    
    /**
     * 查询历史统计表
     * 
     * @param paramJson
     * @return
     */
    @Override
    public JSONObject queryHistoryStatisticsTable(JSONObject paramJson) {
        // Same as the string overload, but it writes request_path, the cleaned taxPeriod and
        // allTjbb into the caller's JSON. taxPeriod must be present.
        String taxNo = paramJson.getString("taxNo");
        String taxPeriod = paramJson.getString("taxPeriod");
        paramJson.put("request_path", "/fpdk/dkgx/wqtjcx");
        paramJson.put("taxPeriod", taxPeriod.replace("-", ""));
        String config = RimConfigUtils.getConfig("rim_deduction", "all_tjbb");
        String allTjbb = Optional.ofNullable(config).orElse("1");
        paramJson.put("allTjbb", allTjbb);

        LOGGER.info("查询历史统计表参数{}", paramJson);
        AwsFpyService service = AwsFpyService.newInstance();
        JSONObject resultJson = allEPostAppJson(service, orgId, taxNo, paramJson);
        if (null == resultJson) {
            return ResultContant.createJSONObject("0202",
                ResManager.loadKDString("查询历史统计表失败", "NewEtaxDeductService_16", "imc-rim-common"));
        }
        LOGGER.info("查询历史统计表返回结果{}-{}", taxNo, resultJson);
        if (ResultContant.isSuccess(resultJson)) {
            AllEleAuthUtil.insertAccountRecord(resultJson.getString("account"), "4", taxNo);
        }
        return resultJson;
    }
    
    /**
     * 新电子发票全量发票-申请下载
     * @param paramJson
     * @return
     */
    @Override
    public JSONObject applyFullInvoice(JSONObject paramJson) {
        // Applies for a full invoice download, or a customs bill download when billType is "1".
        // The apply is retried on COLLECT_ERRCODE codes, and the batch it returns is read later by
        // downFullInvoice.
        String taxNo = paramJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject("0201", ResManager.loadKDString("请确认当前企业税号软证书配置是否正确", "NewEtaxDeductService_17", "imc-rim-common"));
        }

        LOGGER.info("申请下载进销项发票参数:{}", paramJson);
        AwsFpyService service = AwsFpyService.newInstance();
        String account = service.getAllEaccount(taxNo);
        if (StringUtils.isEmpty(account)) {
            return ResultContant.createJSONObject(ErrorType.NEED_LOGIN.getCode(),
                String.format(ResManager.loadKDString("税号:[%s]未查询到账号信息，请前往基础资料-企业管理-数电配置进行相关配置", "NewEtaxDeductService_0", "imc-rim-common"), taxNo));
        }
        // The account is also written into the caller's paramJson, so it ends up in the copied
        // body below.
        paramJson.put("account", account);

        Map<String, Object> params = new HashMap<>(8);
        params.put("taxNo", taxNo);
        params.put("reqid", UUID.getReqid());
        
        String msgType = "new_etax_invoice_full_apply";
        
        if ("1".equals(paramJson.getString("billType"))) {
            // 海关缴款书
            msgType = "new_etax_customs_full_apply";
        }
        
        JSONObject body = new JSONObject();
        // The body is a shallow copy of paramJson without billType and the search-only keys below;
        // the caller's paramJson keeps those keys.
        body.putAll(paramJson);
        body.remove("billType");
        
        //删除不需要的参数
        body.remove("startTime");
        body.remove("endTime");
        body.remove("syncType");
        body.remove("serialNo");
        body.remove("traceId");
        body.remove("logId");
        body.remove("invoiceType");
        
        // 失败重试
		final String msgTypeStr = msgType;
		// 3 tries and 3000 ms are the fallbacks when all_e_retry_times or all_e_sleep_times is not
		// configured. allEPostAppJson uses the same settings.
		final int retryTime = InvoiceDownloadConstant.getPageSizeFromConfig(3, "all_e_retry_times");
		final int sleepTime = InvoiceDownloadConstant.getPageSizeFromConfig(3000, "all_e_sleep_times");
		JSONObject resultJson = RimRetryPostUtil.retryPost(
				() -> service.postAppJsonByTenant(msgTypeStr, orgId, body, params, taxNo, true), COLLECT_ERRCODE,
				retryTime, sleepTime);
        if (null == resultJson) {
            return ResultContant.createJSONObject("0202",
                ResManager.loadKDString("获取全量发票失败", "NewEtaxDeductService_19", "imc-rim-common"));
        }
        // The account is added to the result even on failure, so callers can tell which account
        // was used.
        resultJson.put("account", account);
        LOGGER.info("申请下载进销项发票返回结果:{}-{}", taxNo, resultJson);
        if (ResultContant.isSuccess(resultJson)) {
            AllEleAuthUtil.insertAccountRecord(account, "5", taxNo);
        }
        // Download-type applies ("2") look for duplicates in rim_down_log by taskno.
        checkRepeatApply(resultJson, "2", paramJson.getString("reapply"));
        return resultJson;
    }
    
    /**
     * 新电子发票全量发票-下载
     * @param paramJson
     * @return
     */
    @Override
    public JSONObject downFullInvoice(JSONObject paramJson) {
        // Reads the result of a full download by batchNo, with retry. Each returned row's
        // businessType is turned into specialTypeMark.
        String taxNo = paramJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject("0201",
                ResManager.loadKDString("请确认当前企业税号软证书配置是否正确", "NewEtaxDeductService_17", "imc-rim-common"));
        }

        String batchNo = paramJson.getString("batchNo");
        if (StringUtils.isBlank(batchNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(),
                ResManager.loadKDString("批次号不能为空", "NewEtaxDeductService_23", "imc-rim-common"));
        }
        
        // A new requestId is written into paramJson, which is sent as the body itself.
        paramJson.put("requestId", UUID.randomUUID());
        
        LOGGER.info("下载进销项发票参数-异步:{}", paramJson);
        String billType = paramJson.getString("billType");
        String msgType = "new_etax_invoice_full_query";
        
        if ("1".equals(billType)) {
            // 海关缴款书
            msgType = "new_etax_customs_full_query";
        }
        
        Map<String, Object> params = new HashMap<>(8);
        params.put("taxNo", taxNo);
        params.put("reqid", UUID.getReqid());
        final String msgTypeFinal = msgType;
        AwsFpyService service = AwsFpyService.newInstance();
        final int retryTime = InvoiceDownloadConstant.getPageSizeFromConfig(3, "all_e_retry_times");
        final int sleepTime = InvoiceDownloadConstant.getPageSizeFromConfig(3000, "all_e_sleep_times");
        JSONObject resultJson = RimRetryPostUtil.retryPost(
            () -> service.postAppJsonByTenant(msgTypeFinal, orgId, paramJson, params, taxNo, true), COLLECT_ERRCODE,
            retryTime, sleepTime);

        if (null == resultJson) {
            return ResultContant.createJSONObject(ErrorType.ETAX_HANDLING_1.getCode(),
                ResManager.loadKDString("获取全量发票失败", "NewEtaxDeductService_19", "imc-rim-common"));
        }

        // Rows with a businessType get specialTypeMark from RpaConvertUtil and lose businessType;
        // rows without one are left unchanged.
        if(StringUtils.isNotBlank(resultJson.getJSONArray("data"))) {
            JSONArray invoiceArray = resultJson.getJSONArray("data");
            // 根据businessType转特殊业务类型。
            if (StringUtils.isNotBlank(invoiceArray)) {
                for (int i = 0; i < invoiceArray.size(); i++) {
                    JSONObject invoice = invoiceArray.getJSONObject(i);
                    if (invoice != null && StringUtils.isNotBlank(invoice.getString("businessType"))) {
                        invoice.put("specialTypeMark", RpaConvertUtil.convertSpecialTypeMark(invoice.getString("businessType")));
                        invoice.remove("businessType");
                    }
                }
            }
        }
        
        LOGGER.info("新电子平台全量发票下载结果返回-异步:{}-{}", taxNo, resultJson);
        
        return resultJson;
    }

    /**
     * Synchronous full download on /fpdk/queryFullInvoices, or the customs path for that type.
     * When splitting is switched on and the date span is long enough, the range is queried in
     * slices and the rows are merged.
     */
    public JSONObject downFullInvoiceSync(JSONObject bodyParam) {

        String taxNo = bodyParam.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject("0201",
                ResManager.loadKDString("请确认当前企业税号软证书配置是否正确", "NewEtaxDeductService_17", "imc-rim-common"));
        }

        // 是否按日期切分查询
        boolean isCut = "1".equals(RimConfigUtils.getConfig("rim_deduction", "newetax_cut_flag"));

        // A fresh requestId is set here; the split loop replaces it for each slice.
        AwsFpyService service = AwsFpyService.newInstance();
        bodyParam.put("request_path", "/fpdk/queryFullInvoices");
        bodyParam.put("requestId", UUID.randomUUID());

        JSONObject searchOpt = bodyParam.getJSONObject("searchOpt");
        if (ObjectUtils.isEmpty(searchOpt)) {
            return ResultContant.createJSONObject("0201",
                ResManager.loadKDString("查询参数不能为空。", "NewEtaxDeductService_18", "imc-rim-common"));
        }

        // 根据查询时间对数据进行切分
        Date startDate = searchOpt.getDate("startTime");
        // startTime and endTime come from searchOpt. The split loop overwrites both in the
        // caller's searchOpt, so the caller sees the last slice's bounds afterwards.
        Date endDate = searchOpt.getDate("endTime");
        
        String invoiceType = searchOpt.getString("invoiceType");
        // The customs bill type gets its own full-query path; every other type keeps
        // /fpdk/queryFullInvoices.
        if (InputInvoiceTypeEnum.HGJKS.getAwsType().equals(invoiceType)) {
            // 海关专用缴款书
            bodyParam.put("request_path", "/fpdk/customBill/queryFull");
        } 

        // 天数达到配置值(默认20天)时切分查询，切分参数默认3
        int maxDays = InvoiceDownloadConstant.getPageSizeFromConfig(20, "newetax_cut_days");
        // cutNum may not exceed maxDays: for example newetax_cut_days 20 with newetax_cut_num 30
        // gives cutNum 20. The fallbacks are 20 and 3.
        int cutNum = InvoiceDownloadConstant.getPageSizeFromConfig(3, "newetax_cut_num");
        if (cutNum > maxDays) {
            cutNum = maxDays;
        }

        // The span is compared with maxDays; with the fallback 20, a span of 20 or more days is
        // split when newetax_cut_flag is "1".
        long between = DateUtils.daysBetween(endDate, startDate);
        JSONObject resultJson = null;
        if (isCut && between >= maxDays) {
            JSONArray invoices = new JSONArray();
            // DateUtils.cutTimeRange turns the range and cutNum into start and end pairs, and each
            // pair becomes one request.
            Map<Date, Date> dateDateMap = DateUtils.cutTimeRange(startDate, endDate, cutNum);
            for (Map.Entry<Date, Date> dateDateEntry : dateDateMap.entrySet()) {
                // Each slice is a separate request with its own requestId, so the remote side does
                // not treat the slices as repeats.
                bodyParam.put("requestId", UUID.randomUUID());
                searchOpt.put("startTime", DateUtils.format(dateDateEntry.getKey()));
                searchOpt.put("endTime", DateUtils.format(dateDateEntry.getValue()));
                bodyParam.put("searchOpt", searchOpt);

                resultJson = allEPostAppJson(service, orgId, taxNo, bodyParam);
                LOGGER.info("新电子平台全量发票下载结果返回:{}-{}", taxNo, resultJson);

                // A failed slice stops the loop. That failure result is returned, but its data is
                // replaced by the rows collected from earlier slices.
                if (!ResultContant.isSuccess(resultJson)) {
                    // 直接返回异常信息
                    break;
                }

                JSONArray invoiceArray = resultJson.getJSONArray("data");
                if (!CollectionUtils.isEmpty(invoiceArray)) {
                    invoices.addAll(invoiceArray);
                }
            }
            if (resultJson != null) {
                // Merged rows from every successful slice replace the last slice's data.
                resultJson.put("data", invoices);
            }
        } else {
            resultJson = allEPostAppJson(service, orgId, taxNo, bodyParam);
            LOGGER.info("新电子平台全量发票下载结果返回:{}-{}", taxNo, resultJson);
        }

        if (null == resultJson) {
            return ResultContant.createJSONObject("0202",
                ResManager.loadKDString("获取全量发票失败", "NewEtaxDeductService_19", "imc-rim-common"));
        }

        if (ResultContant.isSuccess(resultJson)) {
            AllEleAuthUtil.insertAccountRecord(resultJson.getString("account"), "5", taxNo);
        }
        return resultJson;
    }
    
    /**
     * 获取退税统计表
     * @param paramJson
     * @return
     */
    @Override
    public JSONObject getDrawbackStatisticTable(JSONObject paramJson) {

        // 获取参数
        String taxNo = paramJson.getString("taxNo");
        // Posts /fpdk/tsgx/querytsytb for the refund statistics table with isComfirm "2", which
        // sets the confirmation filter of the query.
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        
        String requestId = DeductionConstant.getRequestId(paramJson);
        paramJson.put("requestId", requestId);
        paramJson.put("isComfirm", "2");//是否已经确认
        paramJson.put("request_path", "/fpdk/tsgx/querytsytb");
        // Without a given taxPeriod, the current month is sent in yyyyMM form.
        if (paramJson.get("taxPeriod") == null) {
            paramJson.put("taxPeriod", DateUtils.format(new Date(), "yyyyMM"));
        }
        
        DeductionConstant.setUnittestFlag(paramJson);
        LOGGER.info("查询退税统计表参数:{}", paramJson);

        AwsFpyService service = AwsFpyService.newInstance();
        JSONObject resultJson = allEPostAppJson(service, orgId, taxNo, paramJson);
        if (null == resultJson) {
            return ResultContant.createJSONObject("0202",
                ResManager.loadKDString("获取退税统计表失败", "NewEtaxDeductService_20", "imc-rim-common"));
        }
        LOGGER.info("查询退税统计表返回结果:{}-{}", taxNo, resultJson);

        if (ResultContant.isSuccess(resultJson)) {
            AllEleAuthUtil.insertAccountRecord(resultJson.getString("account"), "4", taxNo);
        }
        return resultJson;
    }
    
    
    /**
     *  确认退税统计表
     * @param paramJson
     * @return
     */
    @Override
    public JSONObject drawbackStatisticConfirm(JSONObject paramJson) {
        // Posts /fpdk/tsgx/tsytComfirm to confirm the refund statistics table, using a requestId
        // from DeductionConstant.
        String taxNo = paramJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }

        String requestId = DeductionConstant.getRequestId(paramJson);
        paramJson.put("requestId", requestId);
        paramJson.put("request_path", "/fpdk/tsgx/tsytComfirm");

        DeductionConstant.setUnittestFlag(paramJson);
        LOGGER.info("确认退税统计表参数:{}", paramJson);
        AwsFpyService service = AwsFpyService.newInstance();
        JSONObject resultJson = allEPostAppJson(service, orgId, taxNo, paramJson);
        if (null == resultJson) {
            return ResultContant.createJSONObject("0202",
                ResManager.loadKDString("确认退税统计表失败", "NewEtaxDeductService_21", "imc-rim-common"));
        }
        LOGGER.info("确认退税统计表返回结果:{}-{}", taxNo, resultJson);

        if (ResultContant.isSuccess(resultJson)) {
            AllEleAuthUtil.insertAccountRecord(resultJson.getString("account"), "4", taxNo);
        }
        return resultJson;
    }
    
    /**
     * 申请下载文件接口
     * @param paramJson
     * @return
     */
    @Override
    public JSONObject applyInvoiceFile(JSONObject paramJson) {
        // 获取参数
        String taxNo = paramJson.getString("taxNo");
        // Applies for an invoice file download. The channel is chosen by lqFlag and
        // ele_file_token_lq; the old channel needs a resolved account, the new one does not.
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        JSONArray invoices = paramJson.getJSONArray("invoices");
        if (StringUtils.isBlank(invoices)) {
            return ResultContant.createJSONObject("0201",
                ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common"));
        }
        // A caller-supplied account is used as is; the lookup only runs on the old channel and
        // only when this value is blank.
        String eleAccount = paramJson.getString("account");
        
        LOGGER.info("文件下载申请参数:{}", paramJson);
        Map<String, Object> params = new HashMap<>(8);
        params.put("taxNo", taxNo);
        params.put("reqid", UUID.getReqid());
        AwsFpyService service = AwsFpyService.newInstance();
        
        JSONObject body = new JSONObject();
        body.putAll(paramJson);
        // The body is a copy of paramJson without taxNo; taxNo travels in the request params
        // instead.
        body.remove("taxNo");

        JSONObject resultJson = null;
        boolean isLqFlag = "1".equals(paramJson.getString("lqFlag"));// 是否乐企标识
		String flag = ImcConfigUtil.getValue("rim_config", "ele_file_token_lq");
        // Unless lqFlag is "1" or ele_file_token_lq is "1", the request goes through
        // postAppJsonByTenant with an account; otherwise it goes through postAppJsonByTenantNew.
        if (!isLqFlag && !StringUtils.equals("1", flag)) {
            if (StringUtils.isBlank(eleAccount)) {
                eleAccount = service.getAllEaccount(taxNo);
                if (StringUtils.isEmpty(eleAccount)) {
                    return ResultContant.createJSONObject(ErrorType.NEED_LOGIN.getCode(),
                        String.format(ResManager.loadKDString("税号:[%s]未查询到账号信息，请前往基础资料-企业管理-数电配置进行相关配置", "NewEtaxDeductService_0", "imc-rim-common"), taxNo));
                }
                body.put("account", eleAccount);
            }
            resultJson =
                service.postAppJsonByTenant("new_etax_ele_filedown_apply", orgId, body, params, taxNo, true);
        } else {
            resultJson =
                service.postAppJsonByTenantNew("new_etax_ele_filedown_apply", orgId, body, params, taxNo, true);
        }

        if (null == resultJson) {
            return ResultContant.createJSONObject("0202",
                ResManager.loadKDString("文件下载申请失败", "NewEtaxDeductService_22", "imc-rim-common"));
        }

        // A known account is put into the result so the caller can store it with the batch.
        if (StringUtils.isNotBlank(eleAccount)) {
            resultJson.put("account", eleAccount);
        }
        LOGGER.info("申请文件下载返回结果:{}-{}", taxNo, resultJson);
        checkRepeatApply(resultJson, "2", paramJson.getString("reapply"));
        return resultJson;
    }
    
    /**
     * 文件下载异步结果查询接口
     * @param paramJson
     * @return
     */
    @Override
    public JSONObject downInvoiceFile(JSONObject paramJson) {
        // 获取参数
        String taxNo = paramJson.getString("taxNo");
        // Reads the result of a file download apply by batchNo. The channel is chosen from the tax
        // number's download supplier, a configured tax-number list and a just_lq flag.
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        
        String batchNo = paramJson.getString("batchNo");
        if (StringUtils.isBlank(batchNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(),
                ResManager.loadKDString("批次号不能为空", "NewEtaxDeductService_23", "imc-rim-common"));
        }
        
        LOGGER.info("文件下载参数:{}", paramJson);
        Map<String, Object> params = new HashMap<>(8);
        params.put("taxNo", taxNo);
        params.put("reqid", UUID.getReqid());
        AwsFpyService service = AwsFpyService.newInstance();
        
        JSONObject resultJson = null;
		String flag = ImcConfigUtil.getValue("rim_config", "ele_file_token_old");
        String dkType = DeductionConstant.getDownDkType(taxNo);
        String lqTaxNoStr = ImcConfigUtil.getValue("rim_deduction", "leqi_taxno_down_ele_file");
        // The tax number counts as an LQ tax number when its download dkType is TAX_SUPPLIER_LQ or
        // when it appears in the comma-free contains check against leqi_taxno_down_ele_file.
        boolean isLqTaxno = DeductionConstant.TAX_SUPPLIER_LQ.equals(dkType) || (StringUtils.isNotBlank(lqTaxNoStr) && lqTaxNoStr.contains(taxNo));
        boolean isJustLq = StringUtils.isNotEmpty(paramJson.getString("just_lq"));// 仅走乐企，控制
        // Any of the three conditions sends the query through postAppJsonByTenantNew; otherwise
        // the older tenant post is used.
        if (isLqTaxno || StringUtils.equals("1", flag) || isJustLq) {
            resultJson =
                service.postAppJsonByTenantNew("new_etax_ele_filedown_query", orgId, paramJson, params, taxNo, true);
        } else {
            resultJson =
                service.postAppJsonByTenant("new_etax_ele_filedown_query", orgId, paramJson, params, taxNo, true);
        }

        if (null == resultJson) {
            return ResultContant.createJSONObject(ErrorType.ETAX_HANDLING_1.getCode(),
                ResManager.loadKDString("文件下载失败", "NewEtaxDeductService_24", "imc-rim-common"));
        }
        
        LOGGER.info("文件下载返回结果:{}-{}", taxNo, resultJson);
        
        return resultJson;
    }

    
    /**
     * Stores a tax period from a successful result in the skssq cache, reading data.taxPeriod or
     * else data.skssq, but only when DeductionConstant.updateSkssq allows an update for this tax
     * number.
     */
    private void updateCacheTaxperiod(String taxNo, JSONObject reslut) {
        if (!ResultContant.isSuccess(reslut) || StringUtils.isEmpty(taxNo)) {
			return;
		}
        JSONObject data = reslut.getJSONObject("data");
        if (data == null) {
			return;
        }
        // 更新缓存的税期
        String skssq = CommonUtils.getJsonValue(data, String.class, true, "taxPeriod", "skssq");
        // A blank period leaves the cache as it is, so a result without a period never clears the
        // cached one.
        if (StringUtils.isNotEmpty(skssq)) {
            // 判断是否需要更新缓存税期
            if (DeductionConstant.updateSkssq(taxNo)) {
                DeductionConstant.cacheSkssq(taxNo, skssq);
            }
        }
	}
    
    /**
     * 发票入账提交
     * 
     * @param paramJson
     * @return 成功时，data.batchNo作为提交申请的批次号
     */
    @Override
    public JSONObject recordedCommit(JSONObject paramJson) {
        // Sends an invoice entry commit, update or revoke to the tax bureau as one apply message.
        // When the rim_recorded view_query_condition config is "1" the request and result are
        // logged.
        String startQueryLog = ImcConfigUtil.getValue("rim_recorded", "view_query_condition");
        if (StringUtils.equals("1", startQueryLog)) {
            LOGGER.info("rpa-发票入账申请，初始参数:{}", paramJson);
        }
        
        // Every parameter problem returns 0201 before any remote call; nextEntryMarkStatus and
        // invoices are both required.
        if (StringUtils.isBlank(paramJson)) {
            return ResultContant.createJSONObject("0201",
                ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common"));
        }
        
        String operateType = paramJson.getString("operateType");
        if (StringUtils.isBlank(operateType)) {
            return ResultContant.createJSONObject("0201",
                ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common"));
        }
        
        String taxNo = paramJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        
        String nextEntryMarkStatus = paramJson.getString("nextEntryMarkStatus");
        if (StringUtils.isBlank(nextEntryMarkStatus)) {
            return ResultContant.createJSONObject("0201",
                ResManager.loadKDString("入账状态不能为空。", "NewEtaxDeductService_25", "imc-rim-common"));
        }
        
        JSONArray invoices = paramJson.getJSONArray("invoices");
        if (StringUtils.isBlank(invoices)) {
            return ResultContant.createJSONObject("0201",
                ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common"));
        }
        
        // Each invoice is turned into the compact payload by createRecordedInvoiceParam.
        // checkRecordedInvoiceParam is not called here, so callers must validate first.
        JSONArray convertInvoices = new JSONArray(invoices.size());
        for (int i = 0; i < invoices.size(); i++) {
            // 组装参数
            convertInvoices.add(createRecordedInvoiceParam(invoices.getJSONObject(i)));
        }
        
        Map<String, Object> params = new HashMap<>(8);
        params.put("taxNo", taxNo);
        params.put("reqid", UUID.getReqid());

        AwsFpyService service = AwsFpyService.newInstance();
        String allEaccount = service.getAllEaccount(taxNo);
        if (StringUtils.isEmpty(allEaccount)) {
            return ResultContant.createJSONObject(ErrorType.NEED_LOGIN.getCode(),
                String.format(ResManager.loadKDString("税号:[%s]未查询到账号信息，请前往基础资料-企业管理-数电配置进行相关配置", "NewEtaxDeductService_0", "imc-rim-common"), taxNo));
        }

        JSONObject body = new JSONObject();
        body.put("account", allEaccount);
        body.put("nextEntryMarkStatus", nextEntryMarkStatus);
        body.put("invoices", convertInvoices);
        
        if (StringUtils.equals("1", startQueryLog)) {
            LOGGER.info("rpa-发票入账申请，请求头：{}， body参数:{}", params, body);
        }
        
        // recorded_update and recorded_revoke share the update message; any other operateType is
        // sent as a commit.
        String msgType = "msg_new_fprz_recorded_commit";
        if ("recorded_update".equals(operateType) || "recorded_revoke".equals(operateType)) {
            // 入账更新和入账撤销走一个接口
            msgType = "msg_new_fprz_recorded_update";
        }
        
        JSONObject resultJson = service.postAppJsonByTenant(msgType, orgId, body, params, taxNo, true);
        if (null == resultJson) {
            return ResultContant.createJSONObject("0202",
                ResManager.loadKDString("发票入账状态提交，请求失败", "NewEtaxDeductService_26", "imc-rim-common"));
        }
        if (StringUtils.equals("1", startQueryLog)) {
            LOGGER.info("发票入账状态提交，返回结果:{}-{}", taxNo, resultJson);
        }
        if (ResultContant.isSuccess(resultJson)) {
            AllEleAuthUtil.insertAccountRecord(allEaccount, "2", taxNo);
        }

        // Selection-type duplicates ("1") are looked up in rim_select_log by batch_no.
        checkRepeatApply(resultJson, "1", paramJson.getString("reapply"));
        return resultJson;
    }

    
    /**
     * 查询发票入账提交结果
     * 
     * @param param
     * @return
     */
    @Override
    public JSONObject queryRecordedCommitResult(JSONObject param) {
        // Reads the result of an entry request by batchNo. operateType "06" selects the update
        // query message and anything else the commit query.
        String taxNo = param.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        
        String batchNo = param.getString("batchNo");
        if (StringUtils.isBlank(batchNo)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }

        // 判断是提交还是调整
        String operateType = param.getString("operateType");
        
        LOGGER.info("开始查询发票入账提交/调整结果-申请参数:批次号{}，税号，{}，操作类型：{}", batchNo, taxNo, operateType);
        
        Map<String, Object> params = new HashMap<>(8);
        params.put("taxNo", taxNo);
        params.put("reqid", UUID.getReqid());

        JSONObject body = new JSONObject();
        body.put("batchNo", batchNo);

        AwsFpyService service = AwsFpyService.newInstance();
        // 入账提交
        String msgType = "msg_new_fprz_recorded_commit_query";
        if ("06".equals(operateType)) {
            // 入账调整
            msgType = "msg_new_fprz_recorded_update_query";
        }
        JSONObject resultJson = service.postAppJsonByTenant(msgType, orgId, body, params, taxNo, true);
        if (null == resultJson) {
            return ResultContant.createJSONObject(ErrorType.ETAX_HANDLING_1.getCode(),
                ResManager.loadKDString("查询发票入账提交结果，请求失败", "NewEtaxDeductService_27", "imc-rim-common"));
        }

        LOGGER.info("查询发票入账提交结果，操作类型：{}， 返回结果:{}-{}", operateType, taxNo, resultJson);

        return resultJson;
    }

    /**
     * 检查入账参数
     * 
     * @param param
     * @return
     */
    @Override
    public JSONObject checkRecordedInvoiceParam(JSONObject param, String operateType) {
        // Runs the entry checks in a fixed order and returns the first failure as error 0202
        // naming the invoice's code and number. Only an invoice that passes every check gets a
        // success result.
        String nextEntryMarkStatus = param.getString("nextEntryMarkStatus");
        String dateRegError = param.getString("dateRegError");
        String invoiceNo = param.getString("invoiceNo");
        String etaxInvoiceNo = param.getString("etaxInvoiceNo");
        String taxRecordedTime = param.getString("taxRecordedTime");
        Integer awsInvoiceType = param.getInteger("invoiceType");
        String codeGroup = CommonUtils.getInvoiceCodeNoGroup(param.getString("invoiceCode"), invoiceNo);

        // Only invoiceStatus "0" or "7" may be entered; any other value, including null, fails
        // with the status name.
        String invoiceStatus = param.getString("invoiceStatus");
        // 发票状态是否正常
        if (!"7".equals(invoiceStatus) && !"0".equals(invoiceStatus)) {
            String statusName = CommonUtils.convertStatusToName(invoiceStatus);
            return ResultContant.createJSONObject("0202",
                String.format(ResManager.loadKDString("数据校验未通过，发票状态为%1$s，不允许提交入账",
                    "NewEtaxDeductService_61", "imc-rim-common"), statusName));
        }

        // A missing invoiceType is looked up as "0", which then has to pass the VAT type check.
        Long invoiceType =
            InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsInvoiceType != null ? String.valueOf(awsInvoiceType) : "0");

        if (!InputInvoiceTypeEnum.isVatType(invoiceType)) {
            return ResultContant.createJSONObject("0202",
                String.format(ResManager.loadKDString("发票“%1$s”所属发票类型不支持入账，仅支持增值税发票入账。",
                    "NewEtaxDeductService_51", "imc-rim-common"), codeGroup));
        }
        // 发票日期格式错误标识:1-错误
        if ("1".equals(dateRegError)) {
            return ResultContant.createJSONObject("0202", String.format(ResManager.loadKDString("发票“%1$s”日期格式错误，请对照需求文档检查。",
                "NewEtaxDeductService_52", "imc-rim-common"), codeGroup));
        }
        // 发票入账处理状态:11处理中
        String preTaxRecordedStatus = param.getString("preTaxRecordedStatus");
        // preTaxRecordedStatus "11" means an earlier entry request is still in progress, so a new
        // one is refused.
        if ("11".equals(preTaxRecordedStatus)) {
			return ResultContant.createJSONObject("0202", String.format(
					ResManager.loadKDString("发票“%1$s”入账处理中，不能发起入账申请。", "RecordedConstant_9", "imc-rim-common"),
					codeGroup));
		}

        // The entry purpose is required. Purposes "02" and "03" also need taxRecordedTime.
        if (StringUtils.isBlank(nextEntryMarkStatus)) {
            return ResultContant.createJSONObject("0202",
                String.format(ResManager.loadKDString("发票：“%1$s”的税局入账用途不能为空。", "RecordedConstant_2", "imc-rim-common"), codeGroup));
        }
		/** 当入账用途为02或03时，入账时间不能为空 */
		if (("02".equals(nextEntryMarkStatus) || "03".equals(nextEntryMarkStatus))
				&& StringUtils.isBlank(taxRecordedTime)) {
			return ResultContant.createJSONObject("0202", String.format(
					ResManager.loadKDString("收票通道为新电子税局平台，发票“%1$s”的税局入账时间不能为空。", "RecordedConstant_3", "imc-rim-common"),
					codeGroup));

        }

        // The date checks run only when both dates are present, so a missing invoiceDate skips
        // both checks.
        if (StringUtils.isNotBlank(taxRecordedTime)
            && StringUtils.isNotBlank(param.getString("invoiceDate"))) {
            // 入账时间<开票时间
            Date invoiceDate = DateUtils.stringToDate(param.getString("invoiceDate"), "yyyy-MM-dd HH:mm:ss");
            // The invoice date is cut to the day before comparing, so an entry date equal to the
            // invoice day passes and only an earlier day fails.
            Date taxRecordedTimeDate = DateUtils.stringToDate(taxRecordedTime, "yyyy-MM-dd");
            if (null != invoiceDate && DateUtils.compare(taxRecordedTimeDate, DateUtils.trunc(invoiceDate)) < 0) {
				return ResultContant.createJSONObject("0202", String.format(
						ResManager.loadKDString("发票“%1$s”的“入账时间”小于“开票日期”。", "RecordedConstant_10", "imc-rim-common"),
						codeGroup));
            }
            // An entry date later than today fails; today itself passes because both sides are cut
            // to the day.
            Date now = new Date();
            // 入账时间大于当前日期
            if (taxRecordedTimeDate.compareTo(DateUtils.trunc(now)) > 0) {
				return ResultContant.createJSONObject("0202",
						String.format(ResManager.loadKDString("发票“%1$s”的“税局入账时间”大于当前日期。",
								"RecordedConstant_13", "imc-rim-common"), codeGroup));
            }
        }

        // The commit fields are required for every operateType.
        if (checkHaveNullRpa(RECORDED_COMMIT_FILEDS, param)) {
            return ResultContant.createJSONObject("0202", String.format(ResManager
                .loadKDString("新电子税务平台，发票“%1$s”入账所需字段不完整，请前往“发票归集管理>进项发票关键要素同步”手工下载后重试。", "RecordedConstant_7", "imc-rim-common"), codeGroup));
        }

        // Update and revoke also need the three fields from RECORDED_UPDATE_REVOKE_FILEDS.
        if (("recorded_update".equals(operateType) || "recorded_revoke".equals(operateType))
            && checkHaveNullRpa(RECORDED_UPDATE_REVOKE_FILEDS, param)) {
			// 入账更新或撤销所需字段不完整
            return ResultContant.createJSONObject("0202", String.format(ResManager
                .loadKDString("新电子税务平台，发票“%1$s”的入账更新或入账撤销所需字段不完整。", "RecordedConstant_8", "imc-rim-common"), codeGroup));
        }
        // RecordedConstant.checkEleNo gives the last check; a non-null answer is its error result.
        JSONObject checkResult = RecordedConstant.checkEleNo(invoiceNo, etaxInvoiceNo, awsInvoiceType, codeGroup);
        if (checkResult != null) {
            return checkResult;
        }
        return ResultContant.createSuccessJSONObject();
    }
    
    /**
     * 创建入账提交参数
     * 
     * @param param
     * @return
     */
    @Override
    public JSONObject createRecordedInvoiceParam(JSONObject param) {
        // Builds the per-invoice entry payload, renaming taxRecordedTime to entryMarkDate. The
        // three update and revoke fields are copied only when not blank.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("buyerTaxNo", param.getString("buyerTaxNo"));
        jsonObject.put("salerName", param.getString("salerName"));
        jsonObject.put("salerTaxNo", param.getString("salerTaxNo"));

        // invoiceType and invoiceStatus are read as Integer, so numeric strings are sent as
        // numbers.
        jsonObject.put("invoiceType", param.getInteger("invoiceType"));
        jsonObject.put("invoiceCode", param.getString("invoiceCode"));
        jsonObject.put("etaxInvoiceNo", param.getString("etaxInvoiceNo"));
        jsonObject.put("invoiceNo", param.getString("invoiceNo"));
        jsonObject.put("invoiceDate", param.getString("invoiceDate"));
        jsonObject.put("invoiceAmount", param.getString("invoiceAmount"));

        jsonObject.put("totalTaxAmount", param.getString("totalTaxAmount"));

        jsonObject.put("invoiceStatus", param.getInteger("invoiceStatus"));
        jsonObject.put("invoiceRiskLevel", param.getString("invoiceRiskLevel"));
        jsonObject.put("entryMarkDate", param.getString("taxRecordedTime"));
        // 入账更新和入账撤销使用的字段
        if (StringUtils.isNotBlank(param.getString("entryMarkStatus"))) {
            jsonObject.put("entryMarkStatus", param.getString("entryMarkStatus"));
        }

        if (StringUtils.isNotBlank(param.getString("mxuuid"))) {
            jsonObject.put("mxuuid", param.getString("mxuuid"));
        }
        if (StringUtils.isNotBlank(param.getString("rzuuid"))) {
            jsonObject.put("rzuuid", param.getString("rzuuid"));
        }
        return jsonObject;
    }
    
    /**
     * For non-deduct modes "4" and "-4", it requires a listed notDeductibleType and writes it,
     * plus text for type "5", into jsonInvoiceParam. Returns false to skip the invoice; every
     * other mode passes without changes.
     */
    private boolean checkNotDeductReason(String deductibleMode, JSONObject jsonObject, JSONObject jsonInvoiceParam,
        String invoiceNo) {
        // 不抵扣勾选要上传不抵扣原因
        if ("4".equals(deductibleMode) || "-4".equals(deductibleMode)) {
            String notDeductibleType = jsonObject.getString("notDeductibleType");
            if (StringUtils.isBlank(notDeductibleType)) {
                return false;
            }
            if (!NOT_DEDUCTIBLE_TYPE.contains(notDeductibleType)) {
                return false;
            }
            // Type "5" always sends text: the caller's notDeductibleText, or the default reason
            // when it is blank.
            if ("5".equals(notDeductibleType)) {
                if (StringUtils.isBlank(jsonObject.getString("notDeductibleText"))) {
                    jsonInvoiceParam.put("notDeductibleText", "其他");
                } else {
                    jsonInvoiceParam.put("notDeductibleText", jsonObject.getString("notDeductibleText"));
                }
            }
            // notDeductibleType is sent as an Integer; the set check above ensures it is one of
            // the five codes.
            jsonInvoiceParam.put("notDeductibleType", Integer.valueOf(notDeductibleType));
        }
        return true;
    }
    
    /**
     * 校验所需字段是否存在空值
     * @param fields
     * @param data
     * @return
     */
    private static boolean checkHaveNullRpa(Set<String> fields, JSONObject data) {
        // Returns true at the first field that is null or a blank string. Non-string values such
        // as 0 count as present.
        for (String field : fields) {
            Object value = data.get(field);
            if (Objects.isNull(value)) {
                return true;
            } else if (value instanceof String && org.apache.commons.lang.StringUtils.isBlank((String) value)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * 申请农产品发票下载请求
     * 
     * @param paramJson
     * @return
     */
    @Override
    public JSONObject applyDownAgricInvoice(JSONObject paramJson) {
        // Applies for an agricultural invoice download with the configured account. That account
        // is written into the caller's paramJson, which is sent as the body.
        String taxNo = paramJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }

        Map<String, Object> params = new HashMap<>(8);
        params.put("taxNo", taxNo);
        params.put("reqid", UUID.getReqid());

        AwsFpyService service = AwsFpyService.newInstance();
        // 查询账号
        String allEaccount = service.getAllEaccount(taxNo);
        if (StringUtils.isEmpty(allEaccount)) {
            return ResultContant.createJSONObject(ErrorType.NEED_LOGIN.getCode(),
                String.format(ResManager.loadKDString("税号:[%s]未查询到账号信息，请前往基础资料-企业管理-数电配置进行相关配置", "NewEtaxDeductService_0", "imc-rim-common"), taxNo));
        }
        paramJson.put("account", allEaccount);
        JSONObject resultJson =
            service.postAppJsonByTenant("msg_new_agric_invoice_down_apply", orgId, paramJson, params, taxNo, true);

        // A null answer becomes error 2002 but still gets the account and the duplicate check
        // below.
        if (resultJson == null) {
            resultJson = ResultContant.createJSONObject("2002",
                ResManager.loadKDString("农产品发票申请下载请求失败，请稍后再试。", "NewEtaxDeductService_28", "imc-rim-common"));
        }
        resultJson.put("account", allEaccount);
        LOGGER.info("申请待处理农产品发票返回结果:{},{}", taxNo, resultJson);

        if (ResultContant.isSuccess(resultJson)) {
            AllEleAuthUtil.insertAccountRecord(allEaccount, "8", taxNo);
        }
        // Agricultural downloads are checked for duplicates in rim_down_log.
        checkRepeatApply(resultJson, "2", paramJson.getString("reapply"));
        return resultJson;
    }
    
    /**
     * 下载农产品发票
     * @param paramJson
     * @return
     */
    @Override
    public JSONObject downAgricInvoice(JSONObject paramJson) {
        // 获取参数
        String taxNo = paramJson.getString("taxNo");
        // Reads the result of an agricultural download by batchNo. A null answer becomes
        // ETAX_HANDLING_1.
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        
        String batchNo = paramJson.getString("batchNo");
        if (StringUtils.isBlank(batchNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(),
                ResManager.loadKDString("批次号不能为空", "NewEtaxDeductService_23", "imc-rim-common"));
        }
        
        Map<String, Object> params = new HashMap<>(8);
        params.put("taxNo", taxNo);
        params.put("reqid", UUID.getReqid());
        
        AwsFpyService service = AwsFpyService.newInstance();
        JSONObject resultJson =
            service.postAppJsonByTenant("msg_new_agric_invoice_down_query", orgId, paramJson, params, taxNo, true);

        if (resultJson == null) {
            resultJson = ResultContant.createJSONObject(ErrorType.ETAX_HANDLING_1.getCode(),
                ResManager.loadKDString("农产品发票查询请求失败，请稍后再试。", "NewEtaxDeductService_29", "imc-rim-common"));
        }
        LOGGER.info("下载待处理农产品发票返回结果:{},{}", taxNo, resultJson);
        
        return resultJson;
    }
    
    /**
     * 表头异步下载结果查询
     *
     * @param paramJson
     * @return
     */
    @Override
    public JSONObject getDownInvoiceHeadResult(JSONObject paramJson) {
        // Reads one page of a header download batch, with retry. The message type comes from
        // billType and deductFlag, and each row is tagged and mapped into the common invoice field
        // names.
        LOGGER.info("提取rpa-表头异步下载结果，初始入参, {}", paramJson);
        if (StringUtils.isBlank(paramJson)) {
            return ResultContant.createJSONObject("0201",
                ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common"));
        }
        String batchNo = paramJson.getString("batchNo");
        if (StringUtils.isBlank(batchNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(),
                    ResManager.loadKDString("批次号不能为空", "NewEtaxDeductService_23", "imc-rim-common"));
        }

        String taxNo = paramJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }

        JSONObject searchOpt = paramJson.getJSONObject("searchOpt");
        if (searchOpt == null) {
            return ResultContant.createJSONObject("0201",
                    ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common"));
        }

        DeductionConstant.setUnittestFlag(paramJson);// 开发用

        JSONObject body = new JSONObject();
        // The table: billType "0", "1" and "2" select invoice, customs or withholding messages,
        // and deductFlag "2" switches each to its confirmed form. Any other billType returns 0201.
        String msgType = "msg_new_header_down_unconfirmed_query";// 未确认结果查询
        String billType = paramJson.getString("billType");
        String deductFlag = searchOpt.getString("deductFlag");
        if ("0".equals(billType)) {
            // 发票
            if ("2".equals(deductFlag)) {
                msgType = "msg_new_header_down_confirmed_query";// 已确认发票查询
            }
        } else if ("1".equals(billType)) {
            // 海关缴款书
            msgType = "msg_new_customs_header_down_unconfirmed_query";
            if ("2".equals(deductFlag)) {
                // 已确认
                msgType = "msg_new_customs_header_down_confirmed_query";
            }
        } else if ("2".equals(billType)) {
            //代扣代缴完税凭证
            msgType = "msg_new_withholding_header_unconfirmed_query";
            if ("2".equals(deductFlag)) {
                // 已确认
                msgType = "msg_new_withholding_header_confirmed_query";
            }
        } else {
            return ResultContant.createJSONObject("0201",
                    ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common"));
        }

        Map<String, Object> params = new HashMap<>(8);
        params.put("reqid", UUID.getReqid());
        params.put("taxNo", taxNo);

        // 请求参数
        body.put("batchNo", batchNo);
        // pageSize and currentPage are passed on as given; a missing value is sent as null.
        body.put("pageSize", paramJson.getInteger("pageSize"));
        body.put("currentPage", paramJson.getInteger("currentPage"));

        LOGGER.info("提取rpa-表头异步下载结果，组装后body入参, {}", body);

        AwsFpyService service = AwsFpyService.newInstance();
        final String msgTypeFinal = msgType;
        final int retryTime = InvoiceDownloadConstant.getPageSizeFromConfig(3, "all_e_retry_times");
        final int sleepTime = InvoiceDownloadConstant.getPageSizeFromConfig(3000, "all_e_sleep_times");
        // The read is retried on COLLECT_ERRCODE codes with the same count and sleep settings as
        // allEPostAppJson.
        JSONObject resultJson = RimRetryPostUtil.retryPost(
                () -> service.postAppJsonByTenant(msgTypeFinal, orgId, body, params, taxNo, true), COLLECT_ERRCODE,
                retryTime, sleepTime);

        if (null == resultJson) {
            resultJson = ResultContant.createJSONObject(ErrorType.ETAX_HANDLING_1.getCode(),
                    ResManager.loadKDString("获取发票失败", "NewEtaxDeductService_9", "imc-rim-common"));
        }

        // size counts the returned rows and is also what the summary log shows.
        int size = 0;
        if (StringUtils.isNotBlank(resultJson.getJSONArray("data"))) {
            size = resultJson.getJSONArray("data").size();
        }

        if (size > 0) {
            JSONArray invoiceArray = resultJson.getJSONArray("data");
            if (StringUtils.isNotBlank(invoiceArray)) {
                for (int i = 0; i < invoiceArray.size(); i++) {
                    JSONObject invoice = invoiceArray.getJSONObject(i);
                    if (invoice != null) {
                        // 增加下载来源标识
                        invoice.put("downResource", "rpaHeader");
                        // Withholding rows get a default invoiceType and take invoiceNo from
                        // voucherNo, salerName from the agent name, and salerTaxNo and invoiceCode
                        // from the agent id.
                        if ("2".equals(billType)) {
                            if (StringUtils.isBlank(invoice.getString("invoiceType"))) {
                                invoice.put("invoiceType", InputInvoiceTypeEnum.WITHHOLDING.getAwsType());
                            }
                            if (StringUtils.isNotBlank(invoice.getString("voucherNo"))) {
                                invoice.put("invoiceNo", invoice.getString("voucherNo"));
                            }
                            if (StringUtils.isNotBlank(invoice.getString("withholdingAgentName"))) {
                                invoice.put("salerName", invoice.getString("withholdingAgentName"));
                            }
                            if (StringUtils.isNotBlank(invoice.getString("withholdingAgentIDNum"))) {
                                invoice.put("salerTaxNo", invoice.getString("withholdingAgentIDNum"));
                                invoice.put("invoiceCode", invoice.getString("withholdingAgentIDNum"));
                            }
                        }
                        // 根据businessType转特殊业务类型。
                        if (StringUtils.isNotBlank(invoice.getString("businessType"))) {
                            invoice.put("specialTypeMark",
                                    RpaConvertUtil.convertSpecialTypeMark(invoice.getString("businessType")));
                            invoice.remove("businessType");
                        }
                    }
                }
            }
        }

        LOGGER.info("提取rpa-表头异步下载结果,下载发票返回结果:{}-{}", taxNo, resultJson);
        LOGGER.info("提取rpa-表头异步下载结果,下载发票返回结果:[{}]{},下载数量:{}", resultJson.get("errcode"), resultJson.get("description"),
                size);

        return resultJson;
    }

    /**
     * 表头异步下载申请
     *
     * @param paramJson
     * @return
     */
    @Override
    public JSONObject downInvoiceHeadApply(JSONObject paramJson) {
        // Marks the caller's JSON as an asynchronous RPA download before any check, so the flag is
        // set even when the request is rejected.
        paramJson.put("rpadownAsyn", "1");
        LOGGER.info("rpa-表头异步下载申请，初始入参, {}", paramJson);
        if (StringUtils.isBlank(paramJson)) {
            return ResultContant.createJSONObject("0201",
                    ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common"));
        }
        String taxNo = paramJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }

        JSONObject searchOpt = paramJson.getJSONObject("searchOpt");
        if (searchOpt == null) {
            return ResultContant.createJSONObject("0201",
                    ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common"));
        }

        AwsFpyService service = AwsFpyService.newInstance();
        String allEaccount = service.getAllEaccount(taxNo);
        if (StringUtils.isEmpty(allEaccount)) {
            return ResultContant.createJSONObject(ErrorType.NEED_LOGIN.getCode(),
                    String.format(ResManager.loadKDString("税号:[%s]未查询到账号信息，请前往基础资料-企业管理-数电配置进行相关配置", "NewEtaxDeductService_0", "imc-rim-common"), taxNo));
        }
        // specifiedAccount is read from searchOpt here, and the configured account must still
        // exist first.
        String specifiedAccount = searchOpt.getString("specifiedAccount");
        if (StringUtils.isNotBlank(specifiedAccount)) {
            allEaccount = specifiedAccount;
        }

        Map<String, Object> params = new HashMap<>(8);
        params.put("reqid", UUID.getReqid());
        params.put("taxNo", taxNo);

        JSONObject body = new JSONObject();
        // A blank invoiceStatus is sent as -1, and a blank deductionPurpose as "-1" in the purpose
        // set.
        String invoiceStatus = searchOpt.getString("invoiceStatus");
        if (StringUtils.isBlank(invoiceStatus)) {
            invoiceStatus = "-1";
        }

        String invoiceType = searchOpt.getString("invoiceType");
        String deductFlag = searchOpt.getString("deductFlag");
        String deductionPurpose = searchOpt.getString("deductionPurpose");
        String taxPeriod = searchOpt.getString("taxPeriod");
        String startTime = searchOpt.getString("startTime");
        String endTime = searchOpt.getString("endTime");
        // 发票类型
        Set<String> invoiceTypeSet = new HashSet<>(1);
        // 用途
        Set<String> deductionPurposeSet = new HashSet<>(1);
        deductionPurposeSet.add(StringUtils.isNotBlank(deductionPurpose) ? deductionPurpose : "-1");

        String msgType = "msg_new_header_down_unconfirmed";// 未确认
        String billType = paramJson.getString("billType");
        if ("0".equals(billType)) {
            // 发票
            invoiceTypeSet.add(StringUtils.isNotBlank(invoiceType) ? invoiceType : "-1");
            // Invoice types are sent as a set of Integers; a blank type becomes -1, and a
            // non-numeric type throws NumberFormatException.
            body.put("invoiceTypes",
                    invoiceTypeSet.stream().map(t -> Integer.valueOf(t)).collect(Collectors.toSet()));
            if ("2".equals(deductFlag)) {
                msgType = "msg_new_header_down_confirmed";// 已确认
                body.put("taxPeriod", taxPeriod);
                body.put("deductionPurpose", deductionPurposeSet);
            } else {
                // For unconfirmed downloads deductFlag becomes a numeric checkStatus, so it must
                // be numeric. "0" adds the date range and statuses, "1" adds the purpose set.
                body.put("checkStatus", Integer.valueOf(deductFlag));
                if ("0".equals(deductFlag)) {
                    body.put("startDate", startTime);
                    body.put("endDate", endTime);
                    body.put("invoiceStatus", Integer.valueOf(invoiceStatus));
                    body.put("multInvoiceStatus", searchOpt.getString("multInvoiceStatus"));
                } else if ("1".equals(deductFlag)) {
                    body.put("deductionPurpose", deductionPurposeSet);
                }
            }
        } else if ("1".equals(billType)) {
            // 海关缴款书
            msgType = "msg_new_customs_header_down_unconfirmed";
            if ("2".equals(deductFlag)) {
                // 已确认
                msgType = "msg_new_customs_header_down_confirmed";
                body.put("taxPeriod", taxPeriod);
                body.put("deductionPurpose", deductionPurposeSet);
            } else {
                body.put("checkStatus", Integer.valueOf(deductFlag));
                if ("0".equals(deductFlag)) {
                    body.put("startDate", startTime);
                    body.put("endDate", endTime);
                } else if ("1".equals(deductFlag)) {
                    body.put("deductionPurpose", deductionPurposeSet);
                }
            }
        } else if ("2".equals(billType)) {
            // 代扣代缴完税凭证
            msgType = "msg_new_withholding_header_unconfirmed";
            if ("2".equals(deductFlag)) {
                //已确认
                msgType = "msg_new_withholding_header_confirmed";
                body.put("taxPeriod", taxPeriod);
                body.put("deductionPurpose", deductionPurposeSet);
                // Confirmed withholding download accepts only deductionPurpose "-1" (also sent for a
                // blank purpose) or "1".
                if (!deductionPurposeSet.contains("-1") && !deductionPurposeSet.contains("1")) {
                    return ResultContant.createJSONObject("0201",
                            ResManager.loadKDString("新电子税局的代扣代缴完税凭证已抵扣下载，仅支持下载抵扣用途为“抵扣”的数据。", "NewEtaxDeductService_54", "imc-rim-common"));
                }
            } else {
                body.put("checkStatus", Integer.valueOf(deductFlag));
                if ("0".equals(deductFlag)) {
                    body.put("startDate", startTime);
                    body.put("endDate", endTime);
                } else if ("1".equals(deductFlag)) {
                    body.put("deductionPurpose", deductionPurposeSet);
                }
            }
        }else {
            return ResultContant.createJSONObject("0201",
                    ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common"));
        }

        // The account is added last, after every branch that could reject the request.
        body.put("account", allEaccount);
        LOGGER.info("rpa-表头异步下载申请，组装后body入参, {}", body);
        JSONObject resultJson = service.postAppJsonByTenant(msgType, orgId, body, params, taxNo, true);

        if (null == resultJson) {
            return ResultContant.createJSONObject("0202",
                    ResManager.loadKDString("rpa-表头异步下载提交，请求失败", "NewEtaxDeductService_43", "imc-rim-common"));
        }
        resultJson.put("account", allEaccount);

        LOGGER.info("rpa-表头异步下载申请，返回结果:{}-{}", taxNo, resultJson);

        if (ResultContant.isSuccess(resultJson)) {
            AllEleAuthUtil.insertAccountRecord(allEaccount, "5", taxNo);
        }
        // Header download applies are checked for duplicates in rim_down_log.
        checkRepeatApply(resultJson, "2", paramJson.getString("reapply"));
        return resultJson;
    }

    /**
     * 作废任务
     *
     * @param bodyJson
     * @return
     */
    @Override
    public JSONObject discardTasks(JSONObject bodyJson) {
        // Asks the remote side to discard async tasks, sending the batch numbers as a set so
        // repeats in the input are sent once.
        if (null == bodyJson) {
            return ResultContant.createJSONObject("0201",
                    ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common"));
        }
        String taxNo = bodyJson.getString("taxNo");
        // batchNos must be a List of strings; another shape fails on this cast.
        List<String> batchNos = (List<String>) bodyJson.get("batchNos");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }

        if (CollectionUtils.isEmpty(batchNos)) {
            return ResultContant.createJSONObject("0201",
                    ResManager.loadKDString("作废操作，批次号不能为空。", "NewEtaxDeductService_55", "imc-rim-common"));
        }

        Set<String> newBatchNoSet = batchNos.stream().collect(Collectors.toSet());
        LOGGER.info("作废任务请求参数:{}", bodyJson);

        Map<String, Object> params = new HashMap<>(8);
        params.put("reqid", UUID.getReqid());
        params.put("taxNo", taxNo);

        JSONObject body = new JSONObject();
        body.put("batchNos", newBatchNoSet);

        AwsFpyService service = AwsFpyService.newInstance();

        String msgType = "new_etax_discard_tasks";// 作废任务
        JSONObject resultJson = service.postAppJsonByTenant(msgType, orgId, body, params, taxNo, true);

        if (null == resultJson) {
            return ResultContant.createJSONObject("0202",
                    ResManager.loadKDString("rpa废弃任务，请求失败", "NewEtaxDeductService_44", "imc-rim-common"));
        }
        LOGGER.info("作废任务，返回结果:{}-{}", taxNo, resultJson);

        return resultJson;
    }
    
    /**
     * Uploads agricultural invoice handling for many invoices. Each invoice is updated in place
     * with the processing status, process type, converted risk level and, for mode "15", the
     * partial amount, and then sent with the account and product type.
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

        AwsFpyService service = AwsFpyService.newInstance();
        JSONObject newParam = new JSONObject();

        String allEaccount = service.getAllEaccount(taxNo);
        if (StringUtils.isEmpty(allEaccount)) {
            return ResultContant.createJSONObject(ErrorType.NEED_LOGIN.getCode(),
                String.format(ResManager.loadKDString("税号:[%s]未查询到账号信息，请前往基础资料-企业管理-数电配置进行相关配置", "NewEtaxDeductService_0", "imc-rim-common"), taxNo));
        }
        newParam.put("taxNo", taxNo);
        newParam.put("account", allEaccount);

        // 抵扣模式转换为农产品处理方式
        String deductibleMode = param.getString("deductibleMode");
        // processType comes from DeductionUtils for the deductibleMode. Modes "16" and "17" send
        // farmProductType "2", and every other mode sends "1".
        String processType = DeductionUtils.convertAgricPrehandleType(deductibleMode);
        String farmProductType = "1";
        if ("16".equals(deductibleMode) || "17".equals(deductibleMode)) {
            farmProductType = "2";
        }
        newParam.put("farmProductType", farmProductType);
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            // 处理状态，默认0
            String processingStatus = invoice.getString("agricHandleStatus");
            // A blank agricHandleStatus is sent as processingStatus "0".
            if (StringUtils.isEmpty(processingStatus)) {
                processingStatus = "0";
            }
            invoice.put("processingStatus", processingStatus);
            invoice.put("processType", processType);
            invoice.put("invoiceRiskLevel",
                DeductionUtils.convertInvoiceRiskLevelToAws(invoice.getString("invoiceRiskLevel")));
            // Only mode "15" sends farmProductAmount, taken from agricPartialAmount.
            if ("15".equals(deductibleMode)) {
                invoice.put("farmProductAmount", invoice.get("agricPartialAmount"));
            }
        }
        newParam.put("invoices", invoices);

        Map<String, Object> params = new HashMap<>(8);
        params.put("taxNo", taxNo);
        params.put("reqid", UUID.getReqid());

        JSONObject result =
            service.postAppJsonByTenant("msg_new_agric_invoice_handle_apply", orgId, newParam, params, taxNo, true);

		LOGGER.info("RPA-批量上传农产品处理返回结果：{}-{}", taxNo, result);
        if (result == null) {
            // A null answer becomes the generic FAIL result, so the duplicate check below always
            // gets an object.
            result = ResultContant.createJSONObject(ErrorType.FAIL);
        }

        if (ResultContant.isSuccess(result)) {
            AllEleAuthUtil.insertAccountRecord(allEaccount, "8", taxNo);
        }

        // Handling applies use the selection log ("1") for duplicate detection.
        checkRepeatApply(result, "1", param.getString("reapply"));
        return result;
    }
    
    /**
     * Reads the result of an agricultural handling batch by batchNo, sending the caller's JSON as
     * the body.
     */
    @Override
    public JSONObject agricInvoiceHandleQuery(JSONObject paramJson) {
        // 获取参数
        String taxNo = paramJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }

        String batchNo = paramJson.getString("batchNo");
        if (StringUtils.isBlank(batchNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(),
                ResManager.loadKDString("批次号不能为空", "NewEtaxDeductService_23", "imc-rim-common"));
        }

        Map<String, Object> params = new HashMap<>(8);
        params.put("taxNo", taxNo);
        params.put("reqid", UUID.getReqid());

        AwsFpyService service = AwsFpyService.newInstance();
        JSONObject resultJson =
            service.postAppJsonByTenant("msg_new_agric_invoice_handle_query", orgId, paramJson, params, taxNo, true);

        if (resultJson == null) {
            resultJson = ResultContant.createJSONObject(ErrorType.ETAX_HANDLING_1.getCode(),
                ResManager.loadKDString("农产品发票查询请求失败，请稍后再试。", "NewEtaxDeductService_29", "imc-rim-common"));
        }
        LOGGER.info("处理农产品发票返回结果:{},{}", taxNo, resultJson);

        return resultJson;
    }

    /**
     * 全电接口调用，按配置的次数和间隔重试
     *
     * @param service
     * @param orgId
     * @param taxNo
     * @param bodyJson
     * @return
     */
    public JSONObject allEPostAppJson(AwsFpyService service, Long orgId, String taxNo, JSONObject bodyJson) {
        // Wraps service.allEPostAppJson in RimRetryPostUtil.retryPost with COLLECT_ERRCODE; 3
        // tries and 3000 ms are the fallbacks passed to getPageSizeFromConfig. Every sync
        // operation in this class posts through here.
        final int retryTime = InvoiceDownloadConstant.getPageSizeFromConfig(3, "all_e_retry_times");
        final int sleepTime = InvoiceDownloadConstant.getPageSizeFromConfig(3000, "all_e_sleep_times");
        return RimRetryPostUtil.retryPost(() -> service.allEPostAppJson(orgId, taxNo, bodyJson), COLLECT_ERRCODE,
                retryTime, sleepTime);
    }

    /**
     * 判断是否重复提交
     *
     * @param result
     * @param downType
     * @param reapply
     */
    public void checkRepeatApply(JSONObject result, String downType, String reapply) {
        // Runs only when reapply is "1" and the result carries data.batchNo. It then looks the
        // batch up in the log table for downType, "2" in rim_down_log and "1" in rim_select_log,
        // and any other downType finds nothing.
        if (result == null || StringUtils.isBlank(downType) || !"1".equals(reapply)) {
            return;
        }
        JSONObject data = result.getJSONObject("data");
        if (data == null) {
            return;
        }

        String batchNo = data.getString("batchNo");
        if (StringUtils.isBlank(batchNo)) {
            return;
        }
        boolean exists = false;
        if (StringUtils.equals("2", downType)) {
            QFilter batchNoFilter = new QFilter("taskno", "=", batchNo);
            exists = QueryServiceHelper.exists("rim_down_log", new QFilter[]{batchNoFilter});
        }

        if (StringUtils.equals("1", downType)) {
            QFilter batchNoFilter = new QFilter("batch_no", "=", batchNo);
            exists = QueryServiceHelper.exists("rim_select_log", new QFilter[]{batchNoFilter});
        }

        // A batch already logged replaces the data with a DUPLICATE_TASK error, so a success
        // result becomes a failure that asks the user to wait before retrying.
        if (exists) {
            // 重复任务
            result.remove("data");
            result.put("errcode", ErrorType.DUPLICATE_TASK.getCode());
            String msg = String.format(ResManager.loadKDString("任务号：%1$s,相同的任务重复请求过于频繁，请3分钟后再重试", "NewEtaxDeductService_56", "imc-rim-common"), batchNo);
            result.put("description", msg);
        }
    }
    
    /**
     * 批量查询任务状态
     *
     * @param paramJson
     * @return
     */
    @Override
    public JSONObject batchTaskHandleQuery(JSONObject paramJson) {
        // 获取参数
        String taxNo = paramJson.getString("taxNo");
        // Asks for the state of many async tasks at once. Batch numbers are sent as a set, and a
        // null answer becomes error 2002.
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }

        List<String> batchNos = (List<String>) paramJson.get("batchNos");
        if (org.apache.commons.collections.CollectionUtils.isEmpty(batchNos)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(),
                    ResManager.loadKDString("批次号不能为空", "NewEtaxDeductService_23", "imc-rim-common"));
        }

        JSONObject body = new JSONObject();
        // A set drops repeated batch numbers before they are sent.
        Set<String> newBatchNoSet = batchNos.stream().collect(Collectors.toSet());

        Map<String, Object> params = new HashMap<>(8);
        params.put("taxNo", taxNo);
        params.put("reqid", UUID.getReqid());
        body.put("batchNos", newBatchNoSet);
        LOGGER.info("批量查询进项异步任务状态任务请求参数:{}", paramJson);

        AwsFpyService service = AwsFpyService.newInstance();
        JSONObject resultJson = service.postAppJsonByTenant("batch_query_input_async_task", orgId, body, params, taxNo, true);

        if (resultJson == null) {
            resultJson = ResultContant.createJSONObject("2002",
                    ResManager.loadKDString("批量查询进项异步任务状态请求失败，请稍后再试", "NewEtaxDeductService_30", "imc-rim-common"));
        }
        LOGGER.info("批量查询进项异步任务返回结果:{},{}", taxNo, resultJson);

        return resultJson;
    }
    
}
