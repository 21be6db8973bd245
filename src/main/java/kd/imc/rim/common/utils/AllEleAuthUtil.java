/*
 * Looks up digital e-invoice accounts stored in bdm_einvoice_account records, which are keyed by
 * tax number. It picks the entry rows whose enable, default, business and account-type codes allow
 * input authentication. The single-account lookup getAllEaccountAndCity feeds the cache fallback,
 * the city lookup, the interception check and the usage logger. shouldInterceptAutoDeduct combines
 * that lookup with a reverse lookup from account to tax numbers and with rim_rpa_account_record
 * rows, which insertAccountRecord writes, so blocking depends on records saved in the last hour.
 * getTaxCity reads separate enterprise tables and shares no state with the rest.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ImcConfigEnum;

/**
 * 获取数电有认证权限的账号和税务机关，并记录、检查账号的使用情况。
 */
public class AllEleAuthUtil {

    /**
     * Shared logger; the lookups, the interception decision and the failure in insertAccountRecord
     * all log at info level.
     */
    private static Log LOGGER = LogFactory.getLog(AllEleAuthUtil.class);

    /**
     * Cache key prefix; the full key is this prefix followed by the tax number, so a null tax
     * number yields a key ending in "null".
     */
    private static final String ACCOUNT_CACHE = "rim_aws_fpy_account:";

    /**
     * Entity holding one record per tax number with an entry collection of accounts; every lookup
     * here except getTaxCity reads it.
     */
    private static final String BDM_EINVOICE = "bdm_einvoice_account";

    /**
     * Fields loaded by the three tax-number lookups; it lists every entry field that
     * isInputAccount, isAvailableInputAccount and the JSON builders read.
     */
    private static final String BDM_FIELDS = "taxno,cityname,epinfo.name,entryentity.isdefault,entryentity.accounttype,entryentity.isenable,entryentity.defaultbusiness,entryentity.account,entryentity.channeltype,entryentity.cardtype,entryentity.receiveloginstatus";


    /**
     * 获取数电账号
     * @param taxNo 纳税人识别号
     * @return 若存在，则返回账号，否则返回空字符串
     */
    public static String getAllEaccount(String taxNo) {
        String cacheKey = ACCOUNT_CACHE + taxNo;
        // 1. 先查缓存
        String account= CacheHelper.get(cacheKey);
        // A cached non-empty value is returned as is; an empty or absent value falls through to
        // the base-data lookup.
        if (StringUtils.isNotEmpty(account)) {
            return account;
        }
        // 2. 查询基础资料
        JSONObject accountAndCity = getAllEaccountAndCity(taxNo);
        if (accountAndCity != null){
            return accountAndCity.getString("account");
        }
        // Returns "" rather than null when the tax number is empty or unknown, or has no
        // qualifying entry.
        return "";
    }

    /**
     * 获取数电账号
     * @param taxNo 纳税人识别号
     */
    public static JSONObject getAllEaccountAndCity(String taxNo) {
        // An empty tax number gives null without querying.
        if (StringUtils.isEmpty(taxNo)) {
            return null;
        }
        // 查询基础资料
        QFilter qFilter = new QFilter("taxno", "=", taxNo);
        // Loads a single record through the platform cache, so only one record is read for the tax
        // number.
        DynamicObject accountObj = BusinessDataServiceHelper.loadSingleFromCache(BDM_EINVOICE, BDM_FIELDS, qFilter.toArray());
        if (accountObj == null){
            return null;
        }
        DynamicObjectCollection items = accountObj.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(items)) {
            return null;
        }
        JSONObject account = null;
        // Entry rows are scanned in stored order and the first row passing isInputAccount wins;
        // later qualifying rows are ignored, and if none qualifies account stays null and null is
        // returned after logging.
        for (DynamicObject item : items){
            if (!isInputAccount(item)){
                continue;
            }
            account = new JSONObject();
            account.put("taxNo", accountObj.getString("taxno"));
            account.put("city", accountObj.getString("cityname"));
            account.put("account", item.getString("account"));
            break;
        }
        LOGGER.info("获取全电账号结果:{},{}", taxNo, account);
        return account;
    }

    /**
     * 根据纳税人识别号查询认证权限
     */
    public static List<JSONObject> getInputAccounts(List<String> taxNos) {
        // Same as the two-argument form, with no base-info elements for tax numbers that lack a
        // qualifying row.
        return getInputAccounts(taxNos, false);
    }

    /**
     * 根据纳税人识别号查询认证权限
     *
     * @param needBaseInfo 是否需要查询纳税人基础信息
     */
    public static List<JSONObject> getInputAccounts(List<String> taxNos, boolean needBaseInfo) {
        List<JSONObject> accounts = new ArrayList<>(8);
        // Empty or null input returns the empty list without a query.
        if (CollectionUtils.isEmpty(taxNos)) {
            return accounts;
        }
        QFilter qFilter = new QFilter("taxno", "in", taxNos);
        // Unlike the single lookup, this does not go through the cache and loads all matching
        // records in one query; tax numbers with no record produce no element.
        DynamicObject[] accountObjs = BusinessDataServiceHelper.load(BDM_EINVOICE, BDM_FIELDS, qFilter.toArray());
        if (ObjectUtils.isEmpty(accountObjs)) {
            return accounts;
        }
        for (DynamicObject accountObj : accountObjs){
            DynamicObjectCollection items = accountObj.getDynamicObjectCollection("entryentity");
            // A record with no entry rows is skipped even when needBaseInfo is true, so it never
            // gets a base-info element.
            if (CollectionUtils.isEmpty(items)) {
                continue;
            }
            boolean isInputAccount = false;
            // At most one element per record: the first qualifying row, then break.
            for (DynamicObject item : items){
                if (!isInputAccount(item)){
                    continue;
                }
                JSONObject json= new JSONObject();
                json.put("taxNo", accountObj.getString("taxno"));
                json.put("name", accountObj.getString("epinfo.name"));
                json.put("city", accountObj.getString("cityname"));
                json.put("account", item.getString("account"));
                accounts.add(json);
                isInputAccount = true;
                break;
            }
            // With needBaseInfo, a record whose rows all fail the check still yields taxNo, name
            // and city but no account key. Example: for input [A, B] where only A has a qualifying
            // row, false gives one element and true gives two, with B's lacking "account".
            if (needBaseInfo && !isInputAccount) {
                JSONObject json= new JSONObject();
                json.put("taxNo", accountObj.getString("taxno"));
                json.put("name", accountObj.getString("epinfo.name"));
                json.put("city", accountObj.getString("cityname"));
                accounts.add(json);
            }
        }
        return accounts;
    }

    /**
     * 判断是否为有认证权限的数电账号
     */
    private static boolean isInputAccount(DynamicObject item){
        // A row qualifies only with a non-empty account, isenable and isdefault both "1", and both
        // defaultbusiness and accounttype in {"2","3"}.
        if (item == null || StringUtils.isEmpty(item.getString("account"))) {
            return false;
        }
        String isEnable = item.getString("isenable");
        String isDefault = item.getString("isdefault");
        String defaultBusiness = item.getString("defaultbusiness");
        String accountType = item.getString("accounttype");
        if (!"1".equals(isEnable) || !"1".equals(isDefault)){
            return false;
        }
        // 业务=认证或全部并且账号类型=认证或全部才是有认证权限的账号
        boolean inputBusiness = "2".equals(defaultBusiness) || "3".equals(defaultBusiness);
        boolean inputAuth = "2".equals(accountType) || "3".equals(accountType);
        // Example: isenable "1", isdefault "1", defaultbusiness "3" and accounttype "1" fails
        // because accounttype is neither "2" nor "3".
        return inputBusiness && inputAuth;
    }

    /**
     * 获取所有可用的数电账号（已启用且可认证）
     * @param taxNos 纳税人识别号列表
     * @return 以税号为key，可用账号列表为value的Map
     */
    public static Map<String/*taxno*/, List<JSONObject>/*可用账号列表*/> getAllAvailableInputAccounts(Collection<String> taxNos) {
        // LinkedHashMap keeps the order of the loaded records; a tax number becomes a key only
        // when at least one of its rows qualifies.
        Map<String, List<JSONObject>> result = new LinkedHashMap<>();
        if (CollectionUtils.isEmpty(taxNos)) {
            return result;
        }
        QFilter qFilter = new QFilter("taxno", "in", taxNos);
        DynamicObject[] accountObjs = BusinessDataServiceHelper.load(BDM_EINVOICE, BDM_FIELDS, qFilter.toArray());
        if (ObjectUtils.isEmpty(accountObjs)) {
            return result;
        }
        for (DynamicObject accountObj : accountObjs) {
            String taxNo = accountObj.getString("taxno");
            DynamicObjectCollection items = accountObj.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(items)) {
                continue;
            }
            // Every qualifying row is collected, not just the first, along with its channel, card,
            // default and login-status codes so callers can choose among them.
            List<JSONObject> accounts = new ArrayList<>();
            for (DynamicObject item : items) {
                if (isAvailableInputAccount(item)) {
                    JSONObject json = new JSONObject();
                    json.put("taxNo", taxNo);
                    json.put("name", accountObj.getString("epinfo.name"));
                    json.put("city", accountObj.getString("cityname"));
                    json.put("account", item.getString("account"));
                    json.put("channeltype", item.getString("channeltype"));
                    json.put("cardtype", item.getString("cardtype"));
                    json.put("isdefault", item.getString("isdefault"));
                    json.put("accounttype", item.getString("accounttype"));
                    json.put("defaultbusiness", item.getString("defaultbusiness"));
                    json.put("receiveloginstatus", item.getString("receiveloginstatus"));
                    accounts.add(json);
                }
            }
            if (!accounts.isEmpty()) {
                // If two loaded records carry the same tax number, the later one's list replaces
                // the earlier one.
                result.put(taxNo, accounts);
            }
        }
        return result;
    }

    /**
     * 判断账号是否可用（已启用且可认证）
     * @param item 账号明细
     * @return 是否可用
     */
    private static boolean isAvailableInputAccount(DynamicObject item) {
        // Same test as isInputAccount without the isdefault check, so an enabled non-default row
        // with business and type codes in {"2","3"} counts here but not there.
        if (item == null || StringUtils.isEmpty(item.getString("account"))) {
            return false;
        }
        String isEnable = item.getString("isenable");
        String defaultBusiness = item.getString("defaultbusiness");
        String accountType = item.getString("accounttype");
        if (!"1".equals(isEnable)) {
            return false;
        }
        boolean inputBusiness = "2".equals(defaultBusiness) || "3".equals(defaultBusiness);
        boolean inputAuth = "2".equals(accountType) || "3".equals(accountType);
        return inputBusiness && inputAuth;
    }

    /**
     * 根据数电账号查询绑定的税号列表（用于账号使用异常拦截）
     * @param account 数电账号
     * @return 税号与城市拼接后的列表
     */
    public static List<String> getTaxNosByAccount(String account) {
        List<String> taxNoList = new ArrayList<>();
        if (StringUtils.isEmpty(account)) {
            return taxNoList;
        }

        // 构建查询条件
        QFilter accountFilter = new QFilter("entryentity.account", "=", account);
        // These filters restate the isInputAccount conditions as queries over entry fields.
        QFilter accountTypeFilter = new QFilter("entryentity.accounttype", "in", new String[]{"2", "3"});
        QFilter defaultBusinessFilter = new QFilter("entryentity.defaultbusiness", "in", new String[]{"2", "3"});
        QFilter isEnableFilter = new QFilter("entryentity.isenable", "=", "1");
        QFilter isDefaultFilter = new QFilter("entryentity.isdefault", "=", "1");

        QFilter[] filters = new QFilter[]{accountFilter, accountTypeFilter, defaultBusinessFilter, isEnableFilter, isDefaultFilter};

        // 查询基础资料
        DynamicObject[] accountObjs = BusinessDataServiceHelper.load(BDM_EINVOICE, "taxno,cityname,entryentity.account", filters);
        if (ObjectUtils.isEmpty(accountObjs)) {
            return taxNoList;
        }
        // 使用HashSet去重税号
        Set<String> taxNoSet = new HashSet<>();
        for (DynamicObject accountObj : accountObjs) {
            String taxNo = accountObj.getString("taxno");
            String cityname = accountObj.getString("cityname");
            if (StringUtils.isNotEmpty(taxNo)) {
                // Each element is the tax number with the city name appended directly and no
                // separator, so one tax number under two cities gives two elements, and a null
                // city appends "null". Records with an empty tax number are dropped.
                taxNoSet.add(taxNo + cityname);
            }
        }
        // 转为List返回
        taxNoList.addAll(taxNoSet);
        LOGGER.info("根据数电账号[{}]查询到税号数量:{}", account, taxNoList.size());
        return taxNoList;
    }

    /**
     * 判断是否拦截（账号使用异常检查）
     *
     * @param taxNo  当前操作的税号
     * @param dkType 抵扣类型
     * @return true表示需要拦截，false表示放行
     */
    public static boolean shouldInterceptAutoDeduct(String taxNo, String dkType) {
        // 仅对抵扣类型为4的进行检查
        if (!DeductionConstant.TAX_SUPPLIER_NEW.equals(dkType) || StringUtils.isBlank(taxNo)) {
            // Any other deduction type, or a blank tax number, passes without queries.
            return false;
        }
        String verifySwitch = ImcConfigEnum.TAX_NO_VERIFY_SWITCH.getConfigValue();
        // The check runs only when the configured switch equals "1"; any other value, including
        // null, lets the call through.
        if (!"1".equals(verifySwitch)) {
            return false;
        }
        String allEAccount = "";
        String cityname = "";
        // 获取全电账号
        JSONObject allEaccountAndCity = getAllEaccountAndCity(taxNo);
        // A tax number with no qualifying account is let through.
        if (allEaccountAndCity == null){
            return false;
        }
        allEAccount = allEaccountAndCity.getString("account");
        cityname = allEaccountAndCity.getString("city");
        if (StringUtils.isEmpty(allEAccount)) {
            return false;
        }

        // 获取全部税号
        List<String> taxNoList = getTaxNosByAccount(allEAccount);
        // The size counts tax-number and city pairs from getTaxNosByAccount; an account bound to
        // at most one pair cannot be shared, so the call passes.
        if (taxNoList == null || taxNoList.size() <= 1) {
            return false;
        }

        // 查询最近1小时内的使用记录（必须同时匹配数电账号、城市、时间）
        QFilter accountFilter = new QFilter("account", "=", allEAccount);
        QFilter cityFilter = new QFilter("cityname", "=", cityname);
        Date oneHourAgo = DateUtils.addHour(new Date(), -1);
        QFilter timeFilter = new QFilter("createtime", ">=", oneHourAgo);

        // 按创建时间降序查询一个小时内的使用记录
        DynamicObjectCollection accountRecords = QueryServiceHelper.query("rim_rpa_account_record",
                "taxno,cityname,createtime",
                new QFilter[]{accountFilter, cityFilter, timeFilter}, "createtime desc");

        // 1小时内不存在任何使用记录，放行
        if (CollectionUtils.isEmpty(accountRecords)) {
            return false;
        }

        // 取最新的一条记录，如果当前税号与最新记录一致,则放行
        DynamicObject latestRecord = accountRecords.get(0);
        String latestTaxNo = latestRecord.getString("taxno");
        if (taxNo.equals(latestTaxNo)) {
            return false;
        }

        // 遍历记录，计算不同税号（连续相同税号视为同一税号）
        int distinctGroupCount = 0;
        String prevTaxNo = null;
        for (DynamicObject record : accountRecords) {
            String currentTaxNo = record.getString("taxno");
            if (currentTaxNo != null && !currentTaxNo.equals(prevTaxNo)) {
                distinctGroupCount++;
                prevTaxNo = currentTaxNo;
            }
        }
        // The configured threshold must parse as an integer; otherwise a NumberFormatException
        // propagates to the caller.
        int threshold = Integer.parseInt(ImcConfigEnum.RPA_TAXNO_CHECK_THRESHOLD.getConfigValue());
        // 如果不同分组数达到配置的阈值，则拦截
        if (distinctGroupCount >= threshold) {
            LOGGER.info("税号:{}-数电账号[{}]最近1小时内已有{}个不同税号使用记录，拦截税局交互", taxNo, allEAccount, distinctGroupCount);
            return true;
        }

        return false;
    }

    /**
     * 插入账号使用记录
     */
    public static void insertAccountRecord(String account, String operation, String taxNo) {
        // The whole body is inside try, so any failure in a lookup, the context or the save is
        // logged and swallowed; callers never see an exception, and no record is written.
        try {
            String cityname = "";
            // Without an account, both the account and the city come from the tax number's first
            // qualifying entry; if there is none, nothing is recorded.
            if (StringUtils.isEmpty(account)){
                JSONObject allEaccountAndCity = getAllEaccountAndCity(taxNo);
                if (allEaccountAndCity == null){
                    return;
                }
                account = allEaccountAndCity.getString("account");
                cityname = allEaccountAndCity.getString("city");
            }else {
                // When an account is passed, only the city is looked up, from the tax number's own
                // qualifying entry, and it is "" when none qualifies.
                cityname = getEtaxCityName(taxNo);
            }
            if (StringUtils.isEmpty(account)) {
                return;
            }
            // 创建记录实体
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("rim_rpa_account_record");
            record.set("account", account);
            record.set("operation", operation);
            record.set("taxno", taxNo);
            record.set("cityname", cityname);
            // The trace id and creator come from the current request context, tying each record to
            // the request that made the call.
            RequestContext requestContext = RequestContext.get();
            record.set("traceid", requestContext.getTraceId());
            // 设置创建人(用户ID)和创建时间
            record.set("creator", BigDecimalUtil.transDecimal(requestContext.getUserId()).longValue());
            // createtime is the field that the one-hour window in shouldInterceptAutoDeduct
            // filters and sorts on.
            record.set("createtime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{record});
        } catch (Exception e) {
            LOGGER.info("插入账号使用记录失败:{}-{}", taxNo, e);
        }
    }

    /**
     * 获取税号的城市
     */
    public static String getEtaxCityName(String taxNo){
        // Returns "" when the tax number has no qualifying account, so the city follows the same
        // row rules as the account lookup.
        JSONObject allEaccountAndCity = getAllEaccountAndCity(taxNo);
        if (allEaccountAndCity == null){
            return "";
        }
        return allEaccountAndCity.getString("city");
    }

    /**
     * 获取纳税人的所属税局
     */
    public static String getTaxCity(String taxNo) {
        if (StringUtils.isBlank(taxNo)) {
            return "";
        }
        // Two queries: the base-info row whose number equals the tax number gives a tax_city id,
        // and that id selects the tax city whose number is returned.
        QFilter filter = new QFilter("number", "=", taxNo);
        DynamicObject baseinfo = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo", "id,tax_city", new QFilter[]{filter});
        if (baseinfo == null) {
            return "";
        }
        long taxCityId = DynamicObjectUtil.getDynamicObjectLongValue(baseinfo.get("tax_city"));
        // A missing or non-positive id means no city is linked, which gives "".
        if (taxCityId <= 0) {
            return "";
        }
        QFilter idFilter = new QFilter("id", "=", taxCityId);
        DynamicObject cityInfo = QueryServiceHelper.queryOne("bdm_tax_city_info", "id,number,status", new QFilter[]{idFilter});
        if (cityInfo == null) {
            return "";
        }
        // Returns the city's code, not the cityname from the account record that getEtaxCityName
        // uses, so the two methods read different sources.
        return cityInfo.getString("number");
    }

}
