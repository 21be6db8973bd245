/*
 * Holds the deduction module's code values and the static rules that decide whether an invoice,
 * given as a JSON map or as a platform data object, may be selected for tax deduction.
 * getDeductionFlag picks a check by invoice type: the ordinary check, the transport check, or the
 * tax-invoice check. Each check first honours a flag the invoice already carries (through
 * canBeDeduction) and then applies amount, status, date, filter-string or script conditions. Each
 * returns "1" for deductible and "0" for not, and getDeductionFlag returns an empty string when no
 * check applies. Other helpers read and write shared cache entries keyed by tax number or org
 * (declaration period, channel type, login state), map selection modes to purpose/flag pairs and
 * back, and build the JSON for selection requests.
 */
package kd.imc.rim.common.constant;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.script.jsengine.KContextFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.invoice.collector.AisinoBlackListSyn;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.ScriptUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class DeductionConstant {
    private static Log logger = LogFactory.getLog(DeductionConstant.class);
    /**
     * Fixed pool of one thread, used only by searchBlacklist, so blacklist sync tasks run one
     * after another in submission order.
     */
    private static ThreadPool blacklistThreadPool = ThreadPools.newFixedThreadPool("rim_blacklistThread", 1);
    /**
     * Configuration group passed to RimConfigUtils.getConfig for the deduction settings read in
     * this class: trans_deduction_config, tax_supplier and gold_goods_codes.
     */
    public static final String DEDUCTION_CONFIG = "rim_deduction";
    public static final String DEDUCTION_CONFIG_GD_TAXNO = "rim_gd_taxno";

    /**
     * DK_TYPE_SHUIPAN and DK_TYPE_CERT hold the same values as TAX_SUPPLIER_SHUIPAN and
     * TAX_SUPPLIER_HOLYTAX. getDkTypeName therefore uses the DK_TYPE_ constants as the case labels
     * for "1" and "2".
     */
    public static final String DK_TYPE_SHUIPAN = "1";
    public static final String DK_TYPE_CERT = "2";

    public static final String TAX_SUPPLIER_SHUIPAN = "1";
    public static final String TAX_SUPPLIER_HOLYTAX = "2";
    public static final String TAX_SUPPLIER_AISINO = "3";
    public static final String TAX_SUPPLIER_NEW = "4";
    public static final String TAX_SUPPLIER_LQ = "5";
    public static final String TAX_SUPPLIER_BW = "6";

    public static final String LOGIN_AFTER_KEY = "loginAfter";
    public static final String E_ACCOUNT_CHOOSE_TYPE_KEY = "e_account_choose_type";
    public static final String E_ACCOUNT_CHOOSE_MANUAL = "0";
    public static final String CACHE_KEY_CHOOSE_ACCOUNT_JSON = "chooseAccountCacheJson";
    public static final String CACHE_KEY_CHOOSE_ACCOUNT_TITLE = "chooseAccountTitle";
    public static final String CHOOSE_ACCOUNT_CALLBACK = "choose_account_callback";
    public static final String SPECIFIED_ACCOUNT = "specifiedAccount";
    public static final String SPECIFIED_CITY = "specifiedCity";
    public static final String LOGIN_INVALID = "91300";

    /**
     * Returns a localized label loaded through ResManager. A null code gives the plain unknown
     * label. A code no case matches, such as "9", gives the detailed unknown label with "9" put
     * into its %1$s slot.
     */
    public static String getDkTypeName(String dkType) {
        if (dkType == null) {
            return ResManager.loadKDString("未知", "DeductionConstant_dktype_unknown", "imc-rim-common");
        }
        switch (dkType) {
            case DK_TYPE_SHUIPAN:
                return ResManager.loadKDString("税盘", "DeductionConstant_dktype_shuipan", "imc-rim-common");
            case DK_TYPE_CERT:
                return ResManager.loadKDString("公有云", "DeductionConstant_dktype_holytax", "imc-rim-common");
            case TAX_SUPPLIER_AISINO:
                return ResManager.loadKDString("航信", "DeductionConstant_dktype_aisino", "imc-rim-common");
            case TAX_SUPPLIER_NEW:
                return ResManager.loadKDString("电子税局新平台", "DeductionConstant_dktype_new", "imc-rim-common");
            case TAX_SUPPLIER_LQ:
                return ResManager.loadKDString("乐企平台", "DeductionConstant_dktype_lq", "imc-rim-common");
            case TAX_SUPPLIER_BW:
                return ResManager.loadKDString("百望", "DeductionConstant_dktype_bw", "imc-rim-common");
            default:
                return String.format(ResManager.loadKDString("未知通道(%1$s)",
                                "DeductionConstant_dktype_unknown_detail", "imc-rim-common"), dkType);
        }
    }

    /**
     * Only channels "3" and "5" count as asynchronous here. isAsyncGxRequest widens the set with
     * "6" for the selection path.
     */
    public static boolean isAsyncRequest(String dkType) {
        return TAX_SUPPLIER_AISINO.equals(dkType) || TAX_SUPPLIER_LQ.equals(dkType);
    }

    public static boolean isAsyncGxRequest(String dkType) {
        return isAsyncRequest(dkType) || TAX_SUPPLIER_BW.equals(dkType);
    }

    /**
     * Parsed once when the class loads, from a yyyy-MM-dd literal.
     */
    public static final Date AGRIC_START_DATE = DateUtils.stringToDate("2023-04-01", "yyyy-MM-dd");
    public static final String[] DEFAULT_COLLECT_ERRCODE = {"1132", "1022", "1021", "0301", "0011"};
    public static final String[] RPA_HANDLING_ERRCODE = {"1307", "1309"};
    /**
     * Joins LOGIN_INVALID with the codes of three ErrorType members, so the array holds four codes
     * in that order.
     */
    public static final String[] E_TAX_COLLECT_ERRCODE =
            {LOGIN_INVALID, ErrorType.NEED_LOGIN.getCode(), ErrorType.ALL_E_CLIENT_SHUTDOWN.getCode(), ErrorType.ALL_E_TOKEN_FAIL.getCode()};
    /**
     * Holds the five type codes "1" to "5" in an ArrayList built from a fixed-size Arrays.asList.
     */
    public static final List<String> NOT_DEDUCTIBLE_TYPE_LIST =
            new ArrayList<>(Arrays.asList("1", "2", "3", "4", "5"));
    // 可勾选字段
    public static final String DEDUCTION_FLAG_YES = "1";
    public static final String DEDUCTION_FLAG_NO = "0";
    // 抵扣用途
    public static final String DEDUCTION_PURPOSE_1 = "1";
    public static final String DEDUCTION_PURPOSE_2 = "2";
    public static final String DEDUCTION_PURPOSE_4 = "4";
    public static final String DEDUCTION_PURPOSE_3 = "3";
    /**
     * 未选中
     */
    public static final String AUTHENTICATE_FLAG_UNSELECT = "0";
    /**
     * 已勾选/已选用
     */
    public static final String AUTHENTICATE_FLAG_SELECTED = "1";
    /**
     * 预勾选
     */
    public static final String AUTHENTICATE_FLAG_SELECT_AUTH = "2";

    /**
     * 勾选认证中
     */
    public static final String DEDUCTION_FLAG_SCAN_AUTH = "3";
    /**
     * 待正式勾选确认
     */
    public static final String DEDUCTION_FLAG_READY_SELECT = "4";

    /**
     * 勾选中
     */
    public static final String AUTHENTICATE_FLAG_SELECTING = "5";

    /**
     * 不可抵扣
     */
    public static final String UNDEDUCTION_FLAG_TAX = "0";
    /**
     * 已抵扣
     */
    public static final String DEDUCTION_FLAG_TAX = "1";
    /**
     * 待抵扣确认
     */
    public static final String READY_DEDUCTION_FLAG_TAX = "2";


    // 勾选类型:正式勾选,撤销勾选,正式不勾选,撤销不勾选,正式退税勾选,撤销退税勾选
    public static final String DEDUCTIBLE_MODE_SELECT = "1";
    /**
     * Each cancel mode is the negative of its forward mode: "1"/"-1" for selection, "4"/"-4" for
     * no-deduction selection, "2"/"-2" for refund. getDeductionPurpose and getDeductibleMode
     * translate between these modes and flag/purpose pairs.
     */
    public static final String DEDUCTIBLE_MODE_CANCEL_SELECT = "-1";
    public static final String DEDUCTIBLE_MODE_UNSELECT = "4";
    public static final String DEDUCTIBLE_MODE_CANCEL_UNSELECT = "-4";
    public static final String DEDUCTIBLE_MODE_REFUND_TAX = "2";
    public static final String DEDUCTIBLE_MODE_CANCEL_REFUND_TAX = "-2";
    // 税盘是否登录成功 Key
    public static final String CACHE_SHUIPAN_LOGIN = "rim_shuipan_login_success";
    // 申报所属期 Key
    public static final String CACHE_SKSSQ = "rim_skssq";
    // 抵扣通道类型 Key
    public static final String CACHE_DK_TYPE = "rim_dk_type_";

    /**
     * The three names below also serve as column names of rim_current_tax_info in
     * getCurrentTaxAmount and as the keys of the map it returns.
     */
    public static final String CACHE_CURRENT_AMOUNT = "rim_current_amount";
    // 申报所属期-当期销售额
    public static final String CACHE_CURRENT_SALE_TAX = "sale_tax_amount";
    // 申报所属期-剩余可抵扣金额
    public static final String CACHE_LEFT_TAX = "surplus_tax_amount";
    // 申报所属期-月度销售额合计
    public static final String CACHE_SALE_AMOUNT = "sale_amount";
    /**
     * 勾选单状态： 未完成
     */
    public static final String SELECT_STATUS_UNFINISHED = "0";
    /**
     * 勾选单状态： 成功
     */
    public static final String SELECT_STATUS_SUCCESS = "1";
    /**
     * 勾选单状态： 失败
     */
    public static final String SELECT_STATUS_FAIL = "2";
    /**
     * 勾选单状态： 异步通道处理中
     */
    public static final String SELECT_STATUS_HANDLING = "3";
    /**
     * 勾选、勾选单数据类型：普通红字发票
     */
    public static final String SELECT_TYPE_1 = "1";
    /**
     * 勾选、勾选单数据类型：普通蓝字发票
     */
    public static final String SELECT_TYPE_2 = "2";
    /**
     * 勾选、勾选单数据类型：异常凭证
     */
    public static final String SELECT_TYPE_3 = "3";
    /**
     * 勾选、勾选单数据类型：失控发票
     */
    public static final String SELECT_TYPE_4 = "4";
    /**
     * 勾选、勾选单数据类型：通行费发票
     */
    public static final String SELECT_TYPE_5 = "5";
    /**
     * 勾选、勾选单数据类型：高速费发票
     */
    public static final String SELECT_TYPE_6 = "6";
    /**
     * 勾选、勾选单数据类型：好差评
     */
    public static final String SELECT_TYPE_7 = "7";
    /**
     * 勾选、勾选单数据类型：定额代开通用机打发票
     */
    public static final String SELECT_TYPE_8 = "8";

    /**
     * 统计操作： 正式勾选
     */
    public static final String OPERATE_READY_SELECT = "5";
    /**
     * 统计操作： 撤销正式勾选
     */
    public static final String OPERATE_CANCEL_READY_SELECT = "-5";
    /**
     * 统计操作： 抵扣
     */
    public static final String OPERATE_DEDUCT = "6";
    /**
     * 统计操作： 撤销抵扣
     */
    public static final String OPERATE_CANCEL_DEDUCT = "-6";
    /**
     * 统计操作： 新增统计
     */
    public static final String OPERATE_CREATE_STATISTICS = "7";
    /**
     * 统计操作： 撤销统计
     */
    public static final String OPERATE_CANCEL_STATISTICS = "-7";
    /**
     * 统计操作： 工作台统计
     */
    public static final String OPERATE_CONFIRM_STATISTICS = "8";
    /**
     * 异常凭证批量认证
     */
    public static final String OPERATE_BATCH_AUTHENTICATE = "9";
    /**
     * 统计操作： 退税统计
     */
    public static final String OPERATE_CONFIRM_DRAWBACK_STATISTICS = "10";

    /**
     * 统计操作：优惠
     */
    public static final String OPERATE_AGRIC_SELF_PRODUCED = "13";
    /**
     * 统计操作：非优惠
     */
    public static final String OPERATE_AGRIC_NOT_SELF_PRODUCED = "14";
    /**
     * 统计操作：部分优惠
     */
    public static final String OPERATE_AGRIC_PARTIAL_SELF_PRODUCED = "15";
    /**
     * 统计操作：增资 已优惠合计导致发票池需要增资
     */
    public static final String OPERATE_AGRIC_PARTIAL_INVOICEAMOUNT = "16";
    /**
     * 统计操作：增资 未优惠合计导致发票池需要增资
     */
    public static final String OPERATE_AGRIC_INVOICEAMOUNT = "17";
    /**
     * 该发票已抵扣
     */
    public static final String TAX_RECORDED_DEDUCT = "02";
    /**
     * 该发票已勾选不抵扣
     */
    public static final String TAX_RECORDED_NOT_DEDUCT = "03";
    /**
     * 该发票已取消勾选
     */
    public static final String TAX_RECORDED_REVOKE = "06";

    public static final String ALL_E_INVOICE_LOGIN = "bdm_tax_login";
    //递归调用登录缓存的税号key
    public static final String CACHE_KEY_TAX_NO = "deduct_tax_no";
    //递归调用登录缓存的标题key
    public static final String CACHE_KEY_TITLE = "deduct_title";
    /**
     * removeLoopLoginCache clears this key together with CACHE_KEY_TAX_NO and
     * CACHE_OPERATION_RESULT from the page cache.
     */
    public static final String CACHE_LOGIN_TAX_NO = "loginTaxNo";
    //递归调用的action的id
    public static final String LOGIN_ACTION_ID = "loop_deduct_login";
    public static final String CACHE_OPERATION_RESULT = "operation_result";
    //乐企平台api类型
    public static final String LEQI_API_TYPE = "api_type";
    //标识是否再申请
    public static final String REAPPLY_KEY = "reapply";
    public static final String IS_GOLD_INVOICE = "isGoldInvoice";
    /**
     * Default product codes for the gold-invoice check. isGoldInvoice uses them only when the
     * gold_goods_codes setting supplies no codes.
     */
    public static final String[] GOLD_GOODS_CODES = {"1080311010000000000", "1080311010100000000",
            "1080311010200000000", "1080311010300000000", "1080311010400000000", "1080311010500000000",
            "1080311010600000000", "1080311010700000000", "1080311010800000000"};
    /**
     * Key prefix; callers append their own suffix to build a per-item cache key.
     */
    public static final String STATISTICS_STATUS_CAHCHE = "statistics_status_";
    public static final String APPLY = "1";
    public static final String CANCEL = "2";
    /**
     * 用于判断是否生成凭证
     */
    public static final String IS_VOUCHER = "1";
    public static final String IS_NOT_VOUCHER = "0";
    /**
     * 勾选/取消勾选/统计/取消统计查询字段集合
     */
    public static final String SELECT_QUERY_FEILDS =
            "id,serial_no,invoice_type,invoice_code,invoice_no,invoice_date,invoice_amount,total_tax_amount,total_amount,"
                    + "authenticate_flag,effective_tax_amount,buyer_tax_no,org,isvoucher,invoice_status,deduction_flag,deduction_purpose,"
                    + "not_deductible_type,saler_name,saler_tax_no,output_type,remark,electronic_no,createtime,purchase_ticket,agric_handle_status,invoice_risk_level,domestic_sale_cert_no,outputtypebasedata";

    /**
     * Columns read by getDeductConfig. The per-type begin-date and identity columns are looked up
     * through DATE_MAP and IDENTITY_MAP, ctrlstrategy chooses between configs, and
     * ordinary_calc_rule feeds getOrdinaryCalcRule.
     */
    private static final String PASS_DEDUCT_CONFIG_FIELDS = "id,number,name, custom_config_tag, air_begin_date, air_person_identity, train_begin_date, "
            + "train_person_identity, bus_begin_date, bus_person_identity, boat_begin_date, boat_person_identity, ctrlstrategy, ordinary_calc_rule";

    /**
     * 普通发票有效抵扣金额计算规则：按3%公式计算
     */
    public static final String ORDINARY_CALC_RULE_FORMULA = "0";

    /**
     * 普通发票有效抵扣金额计算规则：取总税金和3%公式结果中更小的
     */
    public static final String ORDINARY_CALC_RULE_LOWER = "1";

    /**
     * Maps an invoice type code to the config column that holds its deductible begin date. For
     * types absent here the key is null, so canBeDeductionForTransportByConfig falls back to the
     * default tax-amount rule.
     */
    private static Map<Long, String> DATE_MAP = new HashMap<Long, String>() {
        private static final long serialVersionUID = 1L;

        {
            // 火车票
            put(InputInvoiceTypeEnum.TRAIN_INVOICE.getCode(), "train_begin_date");
            // 飞机票
            put(InputInvoiceTypeEnum.AIR_INVOICE.getCode(), "air_begin_date");
            // 汽车票
            put(InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode(), "bus_begin_date");
            // 轮船票
            put(InputInvoiceTypeEnum.BOAT_INVOICE.getCode(), "boat_begin_date");
        }
    };
    /**
     * Maps an invoice type code to the config column that holds its passenger-identity rule, read
     * by canBeDeductionForTransportByConfig as "1" (name or ID) or "2" (name and ID).
     */
    private static Map<Long, String> IDENTITY_MAP = new HashMap<Long, String>() {
        private static final long serialVersionUID = 1L;

        {
            // 火车票
            put(InputInvoiceTypeEnum.TRAIN_INVOICE.getCode(), "train_person_identity");
            // 飞机票
            put(InputInvoiceTypeEnum.AIR_INVOICE.getCode(), "air_person_identity");
            // 汽车票
            put(InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode(), "bus_person_identity");
            // 轮船票
            put(InputInvoiceTypeEnum.BOAT_INVOICE.getCode(), "boat_person_identity");
        }
    };

    /**
     * Translates the snake_case field names found in filter rows into the camelCase keys of the
     * invoice JSON. For "items." and "travelerlist." rows the prefix is stripped before this
     * lookup.
     */
    private static Map<String, String> FILTER_MAP = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;

        {
            put("goods_name", "goodsName");
            put("invoice_date", "invoiceDate");
            put("saler_name", "salerName");
            put("special_type_mark", "specialTypeMark");
            put("cardno", "cardNo");
            put("transporttype", "transportType");
            put("traveler", "traveler");
            put("remark", "remark");
        }
    };

    /**
     * Shared by every executeJs call. Each call still makes and enters its own Context, so nothing
     * in the script scope carries over between invoices.
     */
    private static final ContextFactory contextFactory = new ContextFactory();

    public static final String FIRST_TAX_PERIOD = "2019-03-31 23:59:59";

    /**
     * True only when the cached value is exactly "1". Once the 1800-second entry written by
     * shuipanLoginSuccess expires, the answer becomes false.
     */
    public static Boolean isShuipanLogin(Long orgId) {
        return "1".equals(CacheHelper.get(CACHE_SHUIPAN_LOGIN + orgId));
    }

    /**
     * Lifetime is 1800 seconds, which is thirty minutes.
     */
    public static void shuipanLoginSuccess(Long orgId) {
        // 税盘登录成功后保存登录信息半个小时
        CacheHelper.put(CACHE_SHUIPAN_LOGIN + orgId, "1", 1800);
    }

    /**
     * 将申报所属期信息缓存
     * @param taxNo
     */
    public static void cacheSkssq(String taxNo, String ssq) {
        // The number of days comes from the tax_period_cache_days setting, with 15 as the
        // fallback, and is turned into seconds. For example, 15 days give 24*60*60*15 = 1,296,000
        // seconds.
        int days = InvoiceDownloadConstant.getPageSizeFromConfig(15, "tax_period_cache_days");
        CacheHelper.put(CACHE_SKSSQ + taxNo, ssq, 24 * 60 * 60 * days);
    }

    /**
     * 提供本期销售额、剩余可抵扣、月销售合计金额信息
     * @param orgId
     * @param taxPeriod
     * @return
     */
    public static Map<String, BigDecimal> getCurrentTaxAmount(Long orgId, Date taxPeriod) {
        // Matches one row on both period and org and reads only the three amount columns. When no
        // row exists the map stays empty, so callers get null for every key.
        QFilter dateFilter = new QFilter("tax_period", "=", taxPeriod).and("org", "=", orgId);
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("rim_current_tax_info",
                CACHE_SALE_AMOUNT+","+CACHE_CURRENT_SALE_TAX+","+CACHE_LEFT_TAX, dateFilter.toArray());
        Map<String, BigDecimal> taxInfoMap = new HashMap<>(3);
        if(!ObjectUtils.isEmpty(obj)) {
            taxInfoMap.put(CACHE_CURRENT_SALE_TAX, obj.getBigDecimal(CACHE_CURRENT_SALE_TAX));
            taxInfoMap.put(CACHE_LEFT_TAX, obj.getBigDecimal(CACHE_LEFT_TAX));
            taxInfoMap.put(CACHE_SALE_AMOUNT, obj.getBigDecimal(CACHE_SALE_AMOUNT));
        }
        return taxInfoMap;
    }

    /**
     * 获取本期申报所属期
     */
    public static String getSkssq(Long orgId) {
        // An org without a tax number yields an empty string without touching the cache.
        String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        if (StringUtils.isNotEmpty(taxNo)) {
            return getSkssq(taxNo, 0);
        }
        return "";
    }

    /**
     * 获取本期申报所属期
     */
    public static String getSkssq(String taxNo) {
        return getSkssq(taxNo, 0);
    }

    /**
     * 获取上期申报所属期
     */
    public static String getLastTaxPeriodDate(Long orgId) {
        String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        if (StringUtils.isNotEmpty(taxNo)) {
            return getSkssq(taxNo, 1);
        }
        return "";
    }

    /**
     * 获取上期申报所属期
     */
    public static String getLastTaxPeriodDate(String taxNo) {
        return getSkssq(taxNo, 1);
    }

    /**
     * The cached period is a semicolon-separated string. The public wrappers pass index 0 for the
     * current period and index 1 for the previous one. A cache miss returns an empty string.
     */
    private static String getSkssq(String taxNo, int index) {
        String ssq = CacheHelper.get(CACHE_SKSSQ + taxNo);
        if (ssq != null) {
            String[] ssqs = ssq.split(";");
            return ssqs[index];
        }
        return "";
    }

    /**
     * 判断所属期是否为当月
     */
    public static Boolean updateSkssq(String taxNo) {
        // 若缓存的所属期比当月早,则需要更新
        String skssq = CacheHelper.get(CACHE_SKSSQ + taxNo);
        // Returns true when nothing is cached, or when the first cached segment, parsed as yyyyMM,
        // falls before the first instant of the current month. A cached month equal to the current
        // one returns false.
        Boolean updateFlag = false;
        if (StringUtils.isEmpty(skssq)) {
            updateFlag = true;
        } else {
            String[] ssqs = skssq.split(";");
            Date endDate = DateUtils.stringToDate(ssqs[0], "yyyyMM");
            // 获取当前年月
            Calendar calendar = Calendar.getInstance();
            // Truncating to day one at midnight with zero milliseconds makes a cached current
            // month (parsed as its first day) compare equal, not earlier.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            Date firstDate = calendar.getTime();
            if (endDate.compareTo(firstDate) < 0) {
                updateFlag = true;
            }
        }
        return updateFlag;
    }

    /**
     * A null invoice counts as deductible. Only a subject given as either of the two import-duty
     * names, or as their codes "2" and "3", makes a customs payment non-deductible; an empty or
     * any other subject keeps it deductible.
     */
    public static boolean hgjksDkBySubject(JSONObject invoice) {
        if (invoice == null) {
            return true;
        }
        String subject = invoice.getString("subject");
        if (StringUtils.isNotEmpty(subject)) {
            switch (subject) {
                case "进口关税":
                case "2":
                case "进口消费税":
                case "3":
                    return false;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * A preset flag of "0" stops the check at once. A preset "1", or no preset, still goes through
     * every rule in canBeDeductionForTaxInvoiceByInv.
     */
    public static String canBeDeductionForTaxInvoice(JSONObject invoice) {
        // 发票批量关联抵扣,不可抵扣的发票不再进行抵扣校验
        if ("0".equals(canBeDeduction(invoice))) {
            return "0";
        }
        return canBeDeductionForTaxInvoiceByInv(invoice);
    }

    /**
     * Applies a fixed series of checks. The first failing check returns "0", and only an invoice
     * that passes all of them returns "1".
     */
    public static String canBeDeductionForTaxInvoiceByInv(JSONObject invoice) {
        String invoiceStatus = invoice.getString("invoiceStatus");
        // The issue date may arrive under either the issueDate or the invoiceDate key.
        Date invoiceDate = CommonUtils.getJsonValue(invoice, Date.class, new String[]{"issueDate",
                "invoiceDate"});
        Date startDate = DateUtils.stringToDate("2017-01-01", "yyyy-MM-dd");
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
        // Toll invoices of both kinds are rejected when specialInvoiceType is "07" or when any
        // single item carries zeroTaxRateFlag "2".
        if (InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.TOLL_ELE_INVOICE.getCode().equals(invoiceType)) {
            if ("07".equals(invoice.getString("specialInvoiceType"))) {
                return "0";
            }
            String ITEMS = "items";
            JSONArray items = invoice.containsKey(ITEMS) ? invoice.getJSONArray(ITEMS) : new JSONArray();
            for (int i = 0; i < items.size(); i++) {
                String zeroTaxRateFlag = items.getJSONObject(i).getString("zeroTaxRateFlag");
                if ("2".equals(zeroTaxRateFlag)) {
                    return "0";
                }
            }
        }
        // Electronic train invoices that arrive without a status are treated as status "0", so
        // they pass the blue-invoice status check below.
        if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType) && StringUtils.isEmpty(invoiceStatus)) {
            invoiceStatus = "0";
        }
        // 海关缴款书按缴款科目判断是否可抵扣
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType) && !hgjksDkBySubject(invoice)) {
            return "0";
        }
        // 必须是正票
        Boolean isHgjks = InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType);
        // Customs payments and withholding vouchers skip this check. Every other type must have
        // status "0" or "7".
        if (!isHgjks && !"0".equals(invoiceStatus) && !"7".equals(invoiceStatus)) {
            return "0";
        }
        // Electronic air and train invoices both need a non-blank buyer tax number, read from
        // buyerTaxNo or purchaserUnifiedSocialCreditCode.
        if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
            String buyerTaxNo = CommonUtils.getJsonValue(invoice, String.class, true, new String[]{
                    "buyerTaxNo", "purchaserUnifiedSocialCreditCode"});
            if (StringUtils.isBlank(buyerTaxNo)) {
                return "0";
            }
        }
        if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
            String buyerTaxNo = CommonUtils.getJsonValue(invoice, String.class, true, new String[]{
                    "buyerTaxNo", "purchaserUnifiedSocialCreditCode"});
            if (StringUtils.isBlank(buyerTaxNo)) {
                return "0";
            }
        }
        // 1.税额不能小于0
        BigDecimal totalTaxAmount = null;
        // totalTaxAmount wins when present; otherwise taxAmount is converted through
        // BigDecimalUtil.transDecimal.
        if (StringUtils.isNotEmpty(invoice.getString("totalTaxAmount"))) {
            totalTaxAmount = invoice.getBigDecimal("totalTaxAmount");
        } else {
            totalTaxAmount =
                    BigDecimalUtil.transDecimal(invoice.get("taxAmount"));
        }
        // 输入初始化的发票不校验税额
        String downResource = invoice.getString("downResource");
        // Invoices whose downResource is "inputInit" skip the tax check. For all others a zero tax
        // passes and only a missing or negative tax is rejected.
        if (!"inputInit".equals(downResource) && (totalTaxAmount == null || totalTaxAmount
                .compareTo(BigDecimal.ZERO) < 0)) {
            return "0";
        }
        // 2.金额不能小于0
        BigDecimal invoiceAmount = null;
        if (StringUtils.isNotEmpty(invoice.getString("invoiceAmount"))) {
            invoiceAmount = invoice.getBigDecimal("invoiceAmount");
        } else {
            invoiceAmount = BigDecimalUtil.transDecimal(invoice.get("totalAmount"));
        }
        // The amount check also skips customs payments and withholding vouchers, besides
        // "inputInit" invoices.
        if (!"inputInit".equals(downResource) && !isHgjks && (invoiceAmount == null
                || invoiceAmount.compareTo(BigDecimal.ZERO) < 0)) {
            return "0";
        }
        // 3.开票日期不能为空
        if (invoiceDate == null) {
            // A missing date must be rejected here, because the start-date comparison that follows
            // would otherwise be called on null.
            return "0";
        }
        // 4.开票日期不能小于2017-01-01
        if (invoiceDate.compareTo(startDate) < 0) {
            return "0";
        }
        return "1";
    }

    /**
     * Returns false only for an invoice with expenseStatus "1", transportDeduction other than "1",
     * and a tax amount above zero. For example, expenseStatus "1", transportDeduction "0" and
     * totalTaxAmount "9.00" give false. canBeDeductionForTransportByConfig uses true to fall back
     * to the default rule and false to apply the configured date and identity rules.
     */
    private static boolean validate(JSONObject invoice) {
        if ("1".equals(invoice.getString("expenseStatus")) && !"1".equals(
                invoice.getString("transportDeduction"))) {
            String taxAmount = invoice.getString("totalTaxAmount");
            if (StringUtils.isEmpty(taxAmount)) {
                taxAmount = invoice.getString("taxAmount");
            }
            BigDecimal totalTaxAmount = BigDecimalUtil.transDecimal(taxAmount);
            if (totalTaxAmount != null && totalTaxAmount.compareTo(BigDecimal.ZERO) > 0) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Queries the enabled configs visible to the org, newest modifytime first. It then walks
     * CtrlstrategyEnum in declaration order and takes the newest config of the first strategy that
     * has one, so strategy order outranks recency. Returns null when none match.
     */
    private static DynamicObject getDeductConfig(Long orgId) {
        DynamicObject dynamicObject = null;
        String cacheKey = "rim_deduct_config" + orgId;
        QFilter qFilter = BaseDataServiceHelper.getBaseDataProFilter("rim_deduct_config", orgId, "id");
        // 查询启用的配置
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_deduct_config", PASS_DEDUCT_CONFIG_FIELDS,
                new QFilter[]{qFilter, enableFilter}, "modifytime desc");
        for (CtrlstrategyEnum ctrlstrategyEnum : CtrlstrategyEnum.values()) {
            String code = ctrlstrategyEnum.getCode();
            for (DynamicObject config : collection) {
                if (code.equals(config.get("ctrlstrategy"))) {
                    dynamicObject = config;
                    // Writes the chosen config id to the shared cache for 600 seconds under a key
                    // built from the org id.
                    CacheHelper.put(cacheKey, String.valueOf(dynamicObject.getLong("id")), 600);
                    break;
                }
            }
            if (!ObjectUtils.isEmpty(dynamicObject)) {
                break;
            }
        }
        return dynamicObject;
    }

    /**
     * 获取当前租户+组织的普通发票有效抵扣金额计算规则
     *
     * @param orgId 组织ID
     * @return 计算规则：0-按3%公式计算，1-取总税金和3%公式更小的，默认为0
     */
    public static String getOrdinaryCalcRule(Long orgId) {
        // Falls back to "0" (formula only) when the org has no enabled config or the config leaves
        // ordinary_calc_rule blank.
        DynamicObject dynamicObject = getDeductConfig(orgId);
        if (ObjectUtils.isEmpty(dynamicObject)) {
            return ORDINARY_CALC_RULE_FORMULA;
        }
        String calcRule = dynamicObject.getString("ordinary_calc_rule");
        return StringUtils.isEmpty(calcRule) ? ORDINARY_CALC_RULE_FORMULA : calcRule;
    }

    /**
     * 计算普通发票有效抵扣金额
     *
     * @param totalAmount    含税金额
     * @param totalTaxAmount 总税金
     * @param calcRule       计算规则
     * @return 有效抵扣金额
     */
    public static BigDecimal calcOrdinaryEffectiveTaxAmount(BigDecimal totalAmount,
                                                            BigDecimal totalTaxAmount, String calcRule) {
        // A missing tax-inclusive amount gives an effective amount of zero whatever the rule.
        if (totalAmount == null) {
            return BigDecimal.ZERO;
        }

        // Divides the tax-inclusive amount by 1.03 at ten decimals, multiplies by 0.03 and rounds
        // half-up to two decimals. For example, 103.00 gives 100.0000000000, then 3.00. An amount
        // of 100 gives 97.0873786408, then 2.912621359224, which rounds to 2.91.
        BigDecimal denominator = BigDecimal.ONE.add(new BigDecimal("0.03"));
        BigDecimal byFormula =
                totalAmount.divide(denominator, 10, RoundingMode.HALF_UP)
                        .multiply(new BigDecimal("0.03")).setScale(2, RoundingMode.HALF_UP);

        if (ORDINARY_CALC_RULE_LOWER.equals(calcRule)) {
            // Rule "1" keeps the smaller of the formula result and the stated total tax. For
            // example, a formula result of 3.00 with a total tax of 2.50 returns 2.50.
            return byFormula.min(BigDecimalUtil.transDecimal(totalTaxAmount));
        } else {
            return byFormula;
        }
    }

    /**
     * Returns "1" only for status "0" or "7" together with a non-negative amount after
     * transDecimal. For example, status "0" with amount -5 gives "0".
     */
    public static String canBeAgricInvoice(String invoiceStatus, BigDecimal totalAmount) {
        boolean invoiceStatusFlag = "0".equals(invoiceStatus) || "7".equals(invoiceStatus);
        boolean isBlue = BigDecimalUtil.transDecimal(totalAmount).compareTo(BigDecimal.ZERO) >= 0;
        if (invoiceStatusFlag && isBlue) {
            return "1";
        }
        return "0";
    }

    /**
     * 判断是否可以抵扣普票
     * @param invoice 普票信息
     * @param orgId 组织ID
     * @return
     */
    public static String canBeDeductionForOrdinary(JSONObject invoice, Long orgId) {
        // 发票批量关联抵扣,不可抵扣的发票不再进行抵扣校验
        if ("0".equals(canBeDeduction(invoice))) {
            return "0";
        }
        // Writes the blockChain marker back into the caller's JSON. It defaults to "0" and becomes
        // "1" below for blockchain invoice numbers, whether or not they stay deductible.
        invoice.put("blockChain", "0");
        // The same setting decides both whether blockchain invoices may be deducted and whether
        // the base-data rule further down is consulted.
        String transDeductionConfig = RimConfigUtils.getConfig(DeductionConstant.DEDUCTION_CONFIG, "trans_deduction_config");
        String invoiceCode = invoice.getString("invoiceCode");
        String invoiceNo = invoice.getString("invoiceNo");
        // 区块链发票未开启配置时不可抵扣
        if (InvoiceConvertUtils.isBlockChainType(invoiceCode, invoiceNo)
                || InvoiceConvertUtils.isYunNanBlockchain(invoiceCode, invoiceNo)) {
            invoice.put("blockChain", "1");
            if (!"1".equals(transDeductionConfig)) {
                return "0";
            }
        }
        // 含税金额不能小于0
        BigDecimal invoiceAmount = null;
        // invoiceAmount is preferred, with totalAmount as the fallback. A missing or negative
        // value makes the invoice non-deductible.
        if (StringUtils.isNotEmpty(invoice.getString("invoiceAmount"))) {
            invoiceAmount = invoice.getBigDecimal("invoiceAmount");
        } else {
            invoiceAmount = invoice.getBigDecimal("totalAmount");
        }
        if (invoiceAmount == null || invoiceAmount.compareTo(BigDecimal.ZERO) < 0) { // 含税金额 小于0、null
            return "0";
        }
        // 普通发票只能是蓝票
        if (!"0".equals(invoice.getString("invoiceStatus")) && !"7".equals(
                invoice.getString("invoiceStatus"))) {
            return "0";
        }
        // 状态为7且金额为0的不可抵扣
        if("7".equals(invoice.getString("invoiceStatus")) && invoiceAmount.compareTo(BigDecimal.ZERO) == 0) {
            // A status "7" invoice passes the status check above but is rejected when its amount
            // is exactly zero. A zero-amount status "0" invoice goes on to the next checks.
            return "0";
        }
        // 明细全部为零税率标识时不可抵扣
        Long type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
        // For these two ordinary types the invoice is rejected only when every item has
        // zeroTaxRateFlag "1". For example, three of three flagged gives "0", while two of three
        // flagged lets it continue. An empty item array counts zero flags and also continues.
        if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(type) || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(type)) {
            JSONArray items = invoice.getJSONArray("items");
            int countNoTaxItem = 0;
            if (items != null) {
                for (int j = 0; j < items.size(); j++) {
                    JSONObject item = items.getJSONObject(j);
                    String zeroTaxRateFlag = item.getString("zeroTaxRateFlag");
                    if (!StringUtils.isEmpty(zeroTaxRateFlag)) {
                        if ("1".equals(zeroTaxRateFlag)) {
                            countNoTaxItem++;
                        }
                    }
                }
                if (countNoTaxItem == items.size() && countNoTaxItem > 0) {
                    return "0";
                }
            }
        }
        // 是否可通过基础资料判断
        if ("1".equals(transDeductionConfig)) {
            // The base-data rule overrides the filter below only when it returns a verdict. A null
            // result, meaning the base data is missing or disabled, falls through to the
            // configured filter.
            String deductionFlag = canBeDeductionForTransportUseBaseData(invoice);
            if (deductionFlag != null) {
                return deductionFlag;
            }
        }
        // The config's custom_config_tag holds a serialized FilterCondition that replaces the
        // built-in default filter below.
        DynamicObject dynamicObject = getDeductConfig(orgId);
        logger.info("旅客运输抵扣配置是：{}-{},[{}]", invoiceCode, invoiceNo,
                ObjectUtils.isEmpty(dynamicObject) ? null : dynamicObject.getString("number"));
        String filterStr = ObjectUtils.isEmpty(dynamicObject) ? null : dynamicObject.getString(
                "custom_config_tag");
        logger.info("是否存在自定义旅客运输配置：{}", StringUtils.isNotEmpty(filterStr));
        // 没有自定义旅客运输配置时，使用默认的过滤条件
        if (StringUtils.isEmpty(filterStr)) {
            // Built-in serialized FilterCondition used when the org config gives none. Its rows
            // test the invoice date, item goods names, the special type mark, the traveler list
            // and the remark, grouped by the brackets and logic markers in each row.
            filterStr =
                    "{\"filterRow\":[{\"id\":\"2C7TJVLNV67G\",\"leftBracket\":\"((\",\"compareType\":\"65\"," +
                            "\"fieldName\":\"invoice_date\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":" +
                            "\"5KE1CIG2B+96\",\"value\":\"2019-04-01\"}],\"baseDataIds\":[],\"lock\":false,\"isv\":\"\"}," +
                            "{\"id\":\"5K8EDL4EE65R\",\"leftBracket\":\"\",\"compareType\":\"36\"," +
                            "\"fieldName\":\"invoice_date\",\"rightBracket\":\"\",\"logic\":\"0\"," +
                            "\"value\":[{\"id\":\"5KE1CIG2D10Z\",\"value\":\"2026-01-01\"}]," +
                            "\"baseDataIds\":[],\"lock\":false,\"isv\":\"\"},{\"id\":\"2C7TJVLNV67H\"," +
                            "\"leftBracket\":\"\",\"compareType\":\"59\",\"fieldName\":\"items.goods_name\"," +
                            "\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"5KE1CIG2B+97\"," +
                            "\"value\":\"*运输服务*\"}],\"baseDataIds\":[],\"lock\":false,\"isv\":\"\"}," +
                            "{\"id\":\"2C7TJVLNV67J\",\"leftBracket\":\"\",\"compareType\":\"58\",\"fieldName\":\"items" +
                            ".goods_name\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"5KE1CIG2D11+\"," +
                            "\"value\":\"国际\"}],\"baseDataIds\":[],\"lock\":false,\"isv\":\"\"},{\"id\":\"5K8EDL4EG8ZL\"," +
                            "\"leftBracket\":\"\",\"compareType\":\"58\",\"fieldName\":\"items.goods_name\"," +
                            "\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"5KE1CIG2B+98\"," +
                            "\"value\":\"货物·\"}],\"baseDataIds\":[],\"lock\":false,\"isv\":\"\"},{\"id\":\"2C7TJVLNV67K\"," +
                            "\"leftBracket\":\"\",\"compareType\":\"58\",\"fieldName\":\"items.goods_name\"," +
                            "\"rightBracket\":\")\",\"logic\":\"1\",\"value\":[{\"id\":\"5KE1CIG2D11/\"," +
                            "\"value\":\"港澳台\"}],\"baseDataIds\":[],\"lock\":false,\"isv\":\"\"},{\"id\":\"5K8K5FPH3Y8Y\"," +
                            "\"leftBracket\":\"(\",\"compareType\":\"105\",\"fieldName\":\"special_type_mark\"," +
                            "\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"5KE1CIG2B+99\",\"value\":\"12\"}]," +
                            "\"baseDataIds\":[],\"lock\":false,\"isv\":\"\"},{\"id\":\"5KE1CIG2D110\",\"leftBracket\":\"\"," +
                            "\"compareType\":\"36\",\"fieldName\":\"invoice_date\",\"rightBracket\":\"))\",\"logic\":\"1\"," +
                            "\"value\":[{\"id\":\"5KE1CIG2B+9=\",\"value\":\"2026-01-01\"}],\"baseDataIds\":[]," +
                            "\"lock\":false,\"isv\":\"\"},{\"id\":\"5K8J7M29NP+C\",\"leftBracket\":\"(((\"," +
                            "\"compareType\":\"65\",\"fieldName\":\"invoice_date\",\"rightBracket\":\"\",\"logic\":\"0\"," +
                            "\"value\":[{\"id\":\"5KE1CIG2D111\",\"value\":\"2026-01-01\"}],\"baseDataIds\":[]," +
                            "\"lock\":false,\"isv\":\"\"},{\"id\":\"5K8K5FPH3XKP\",\"leftBracket\":\"\"," +
                            "\"compareType\":\"59\",\"fieldName\":\"items.goods_name\",\"rightBracket\":\"\"," +
                            "\"logic\":\"0\",\"value\":[{\"id\":\"5KE1CIG2B+9A\",\"value\":\"*运输服务*\"}]," +
                            "\"baseDataIds\":[],\"lock\":false,\"isv\":\"\"},{\"id\":\"5K8K5FPH3XKQ\",\"leftBracket\":\"\"," +
                            "\"compareType\":\"58\",\"fieldName\":\"items.goods_name\",\"rightBracket\":\"\",\"logic\":\"0\"," +
                            "\"value\":[{\"id\":\"5KE1CIG2D112\",\"value\":\"货物\"}],\"baseDataIds\":[],\"lock\":false," +
                            "\"isv\":\"\"},{\"id\":\"5K8K5FPH3XKR\",\"leftBracket\":\"\",\"compareType\":\"58\"," +
                            "\"fieldName\":\"items.goods_name\",\"rightBracket\":\"\",\"logic\":\"0\"," +
                            "\"value\":[{\"id\":\"5KE1CIG2B+9B\",\"value\":\"港澳台\"}],\"baseDataIds\":[]," +
                            "\"lock\":false,\"isv\":\"\"},{\"id\":\"5K8K5FPH3XKS\",\"leftBracket\":\"\",\"compareType\":\"58\"," +
                            "\"fieldName\":\"items.goods_name\",\"rightBracket\":\")\",\"logic\":\"1\"," +
                            "\"value\":[{\"id\":\"5KE1CIG2D113\",\"value\":\"国际\"}],\"baseDataIds\":[],\"lock\":false," +
                            "\"isv\":\"\"},{\"id\":\"5K8K5FPH3XKT\",\"leftBracket\":\"(\",\"compareType\":\"105\"," +
                            "\"fieldName\":\"special_type_mark\",\"rightBracket\":\"))\",\"logic\":\"0\"," +
                            "\"value\":[{\"id\":\"5KE1CIG2B+9C\",\"value\":\"12\"}],\"baseDataIds\":[],\"lock\":false," +
                            "\"isv\":\"\"},{\"id\":\"5K8K5FPH3XKU\",\"leftBracket\":\"(\",\"compareType\":\"9\"," +
                            "\"fieldName\":\"travelerlist.traveler\",\"rightBracket\":\"\",\"logic\":\"1\"," +
                            "\"value\":[{\"id\":\"5KE1CIG2D114\",\"value\":\"\"}],\"baseDataIds\":[],\"lock\":false," +
                            "\"isv\":\"\"},{\"id\":\"5K8K5FPH3XKV\",\"leftBracket\":\"\",\"compareType\":\"59\"," +
                            "\"fieldName\":\"remark\",\"rightBracket\":\"))\",\"logic\":\"0\"," +
                            "\"value\":[{\"id\":\"5KE1CIG2B+9D\",\"value\":\"出行人\"}]," +
                            "\"baseDataIds\":[],\"lock\":false,\"isv\":\"\"}],\"forList\":false}";
        }
        // 如果没有过滤条件,按商品名称、状态、税额和开票日期判断
        if (StringUtils.isEmpty(filterStr)) {
            JSONArray items = invoice.getJSONArray("items");
            if (CollectionUtils.isEmpty(items)) {
                return "0";
            }
            boolean filterGoodName = false;
            for (int i = 0; i < items.size(); i++) {
                JSONObject item = items.getJSONObject(i);
                String goodsName = Optional.ofNullable(item.getString("goodsName"))
                        .orElseGet(String::new);
                filterGoodName = goodsName.contains("*运输服务*") && !goodsName.contains("港澳台")
                        && !goodsName.contains("国际") && !goodsName.contains("货物");
                if (filterGoodName) {
                    break;
                }
            }
            if (!filterGoodName) {
                return "0";
            }
            if (!"0".equals(invoice.getString("invoiceStatus"))) {
                return "0";
            }
            BigDecimal totalTaxAmount = null;
            if (StringUtils.isNotEmpty(invoice.getString("totalTaxAmount"))) {
                totalTaxAmount = invoice.getBigDecimal("totalTaxAmount");
            } else {
                totalTaxAmount = invoice.getBigDecimal("taxAmount");
            }
            if (totalTaxAmount == null || totalTaxAmount.compareTo(BigDecimal.ZERO) <= 0) {
                return "0";
            }
            Date startDate = DateUtils.stringToDate(FIRST_TAX_PERIOD, "yyyy-MM-dd HH:mm:ss");
            Date invoiceDate = CommonUtils.getJsonValue(invoice, Date.class, new String[]{
                    "invoiceDate"});
            if (invoiceDate.before(startDate)) {
                return "0";
            }
            return "1";
        }
        // 转换成为过滤行
        FilterCondition filterCondition =
                SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
        //逻辑转换，单据值根据操作符逻辑判断下，再通过and连接返回
        if (filterCondition != null) {
            // Turns the filter rows into one boolean expression: for each row, its left bracket,
            // the result of VerifyService.compare, and its right bracket, joined by "&&" for logic
            // "0" and "||" otherwise. For example, two rows with brackets "(" and ")" and logic
            // "0" on the first build "(true&&false)".
            List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
            int index = 0;
            StringBuilder sb = new StringBuilder();
            try {
                for (SimpleFilterRow row : filterRow) {
                    index++;
                    //拼接左括号
                    if (StringUtils.isNotEmpty(row.getLeftBracket())) {
                        sb.append(row.getLeftBracket());
                    }
                    Object invoiceValue = null;//单据的值
                    // An "items." field compares against a list holding one value per item, nulls
                    // included, read under the key that FILTER_MAP gives for the stripped field
                    // name.
                    if (row.getFieldName().startsWith("items.")) {
                        String field = row.getFieldName().replace("items.", "");
                        JSONArray collect = invoice.getJSONArray("items");
                        List<Object> list = new ArrayList<>();
                        String fileKey = FILTER_MAP.get(field);
                        if (collect != null && collect.size() > 0) {
                            for (int i = 0; i < collect.size(); i++) {
                                JSONObject jons = collect.getJSONObject(i);
                                list.add(jons.getObject(fileKey, Object.class));
                            }
                        }
                        invoiceValue = list;
                    } else {
                        // A "travelerlist." field compares against the non-empty traveler values
                        // joined by commas, such as "A,B". The value stays null when no traveler
                        // has one.
                        if (row.getFieldName().startsWith("travelerlist.")) {
                            String field = row.getFieldName().replace("travelerlist.", "");
                            String fileKey = FILTER_MAP.get(field);
                            JSONArray traevelerInfo =
                                    invoice.getJSONArray("travelerList");
                            List<String> list = new ArrayList<>(8);
                            if (traevelerInfo != null && traevelerInfo.size() > 0) {
                                for (int i = 0; i < traevelerInfo.size(); i++) {
                                    JSONObject jons = traevelerInfo.getJSONObject(i);
                                    String value = jons.getString(fileKey);
                                    if (StringUtils.isNotEmpty(value)) {
                                        list.add(value);
                                    }
                                }
                            }
                            if (CollectionUtils.isNotEmpty(list)) {
                                invoiceValue = String.join(",", list);
                            }
                        } else {
                            //普通单据字段，转成可抵扣配置中英文
                            invoiceValue = invoice.get(FILTER_MAP.get(row.getFieldName()));
                        }
                    }
                    //单据配置值
                    List<FilterValue> filterValueList = row.getValue();
                    // The row's configured operands, or null when the row has no value list.
                    List<Object> filterValues = null;
                    if (filterValueList != null) {
                        filterValues = new ArrayList<>(filterValueList.size());
                        for (FilterValue value : filterValueList) {
                            filterValues.add(value.getValue());
                        }
                    }
                    // 状态判定
                    sb.append(VerifyService.compare(invoiceValue, row.getCompareType(), filterValues, null));
                    //拼接右括号
                    if (StringUtils.isNotEmpty(row.getRightBracket())) {
                        sb.append(row.getRightBracket());
                    }
                    // No joining operator follows the last row, so the expression never ends with
                    // a dangling "&&" or "||".
                    if (index < filterRow.size()) {
                        if ("0".equals(row.getLogic())) {
                            sb.append("&&");
                        } else {
                            sb.append("||");
                        }
                    }
                }
                logger.info("子表查询条件：[{}]", sb.toString());
                // Only a result whose string form is exactly "true" lets the invoice through;
                // every other result makes it non-deductible.
                Object reslut = ScriptUtils.eval(sb.toString());
                if (!"true".equals(reslut.toString())) {
                    return "0";
                }
            } catch (Exception e) {
                logger.info("拼接旅客运输抵扣配置参数出错：{}", e);
                return "0";
            }
        }
        // Reached when the filter string deserializes to null or the expression evaluated to true.
        return "1";
    }


    /**
     * Checks run in this order: the preset flag, the train business type, the base-data rule (only
     * when trans_deduction_config is "1"), a flat "0" for GENERAL_ELECTRON, then the org config
     * rule or, with no config, the default tax-amount rule.
     */
    public static String canBeDeductionForTransport(JSONObject invoice, Long orgId) {
        // 发票批量关联抵扣,不可抵扣的发票不再进行抵扣校验
        if ("0".equals(canBeDeduction(invoice))) {
            return "0";
        }
        String invoiceTypeStr =
                invoice.getString("invoiceType");
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceTypeStr);
        String deductionFlagByInvoice =
                getTransportDeductionFlagByInvoiceInfo(invoiceType, invoice);
        if ("0".equals(deductionFlagByInvoice)) {
            return "0";
        }
        // 是否可通过基础资料判断
        String transDeductionConfig = RimConfigUtils.getConfig(DeductionConstant.DEDUCTION_CONFIG, "trans_deduction_config");
        if ("1".equals(transDeductionConfig)) {
            String deductionFlag = canBeDeductionForTransportUseBaseData(invoice);
            if (deductionFlag != null) {
                return deductionFlag;
            }
        }
        if (InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(invoiceType)) {
            return "0";
        }
        DynamicObject dynamicObject = getDeductConfig(orgId);
        if (dynamicObject == null) {
            return canBeDeductionForTransportDefault(invoice);
        }
        return canBeDeductionForTransportByConfig(invoice, dynamicObject, invoiceType);
    }

    /**
     * Returns "0" for train invoices with businessType "2" or "4". In every other case it returns
     * an empty string, which the caller treats as "no verdict".
     */
    private static String getTransportDeductionFlagByInvoiceInfo(Long invoiceType, JSONObject invoice) {
        // 业务类型为2、4的火车票不可抵扣
        if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
            if ("2".equals(invoice.getString("businessType"))
                    || "4".equals(invoice.getString("businessType"))) {
                return "0";
            }
        }
        return "";
    }

    /**
     * 根据抵扣配置判断发票是否可以抵扣
     * @param invoice：发票
     * @param dynamicObject：抵扣配置
     * @param invoiceType：发票类型
     * @return String
     */
    private static String canBeDeductionForTransportByConfig(JSONObject invoice, DynamicObject dynamicObject,
                                                             Long invoiceType) {
        logger.info("旅客运输抵扣配置是：{}-{},[{}]", invoice.getString("invoiceCode"),
                invoice.getString("invoiceNo"),
                ObjectUtils.isEmpty(dynamicObject) ? null : dynamicObject.getString("number"));
        // 可抵扣时间
        String dateKey = DATE_MAP.get(invoiceType);
        // 可抵扣身份
        String idKey = IDENTITY_MAP.get(invoiceType);
        // Bus and boat tickets never read the configured begin date or identity rule, so they
        // always reach the default tax-amount rule below.
        boolean walk =
                InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType);
        Date invoiceDate = null;
        if (!walk && !StringUtils.isEmpty(dateKey)) {
            invoiceDate = dynamicObject.getDate(dateKey);
        }

        String filter = null;
        if (!walk && !StringUtils.isEmpty(idKey)) {
            filter = dynamicObject.getString(idKey);
        }
        // Without both a configured begin date and an identity rule for this type, the default
        // tax-amount rule decides.
        if (invoiceDate == null || StringUtils.isEmpty(filter)) {
            return canBeDeductionForTransportDefault(invoice);
        }
        if (validate(invoice)) {
            return canBeDeductionForTransportDefault(invoice);
        } else {
            // The invoice date must be strictly after the configured begin date; an invoice dated
            // on that day fails.
            boolean largeEquals = invoice.getDate("invoiceDate").after(invoiceDate);
            // Air invoices take the passenger name from customerName; the other types use
            // passengerName. The ID number comes from either customerIdNo or customerIdentityNum.
            String passengerName =
                    InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType) ? invoice.getString(
                            "customerName") : invoice.getString("passengerName");
            String customerIdNo = CommonUtils.getJsonValue(invoice, String.class, true, new String[]{
                    "customerIdNo", "customerIdentityNum"});
            boolean deductionFlag = true;
            // Identity rule "1" needs a name or an ID, and rule "2" needs both. For example, rule
            // "2" with a name but an empty ID returns "0". Any other rule value leaves the flag
            // true, so the result is "1".
            if ("1".equals(filter)) {
                deductionFlag = largeEquals && (StringUtils.isNotEmpty(passengerName) || StringUtils.isNotEmpty(
                        customerIdNo));
            } else {
                if ("2".equals(filter)) {
                    deductionFlag = largeEquals && StringUtils.isNotEmpty(passengerName) && StringUtils.isNotEmpty(
                            customerIdNo);
                }
            }
            if (!deductionFlag) {
                return "0";
            }
            return "1";
        }
    }


    /**
     * 查询er_invoicetype中的旅客运输可抵扣配置
     * @param type：发票统一编码
     * @return DynamicObject
     */
    private static DynamicObject queryInvoiceType(String type) {
        // Looks in the platform cache by number first. On a miss it queries the id and loads the
        // full record. Any error is logged and returns null, which the caller treats as missing
        // base data.
        try {
            String metaId = "er_invoicetype";
            QFilter numFilter = new QFilter("number", "=", type);
            DynamicObject loadFromCache = BusinessDataServiceHelper.loadSingleFromCache(metaId, new QFilter[]{numFilter});
            if (loadFromCache == null) {
                DynamicObject obj = QueryServiceHelper.queryOne(metaId, "id", new QFilter[]{numFilter});
                if (obj != null) {
                    loadFromCache = BusinessDataServiceHelper.loadSingle(obj.get("id"), metaId);
                }
            }
            return loadFromCache;
        } catch (Exception e) {
            logger.info("旅客运输抵扣基础资料判断-查询er_invoicetype出错：", e);
            return null;
        }
    }

    /**
     * 运输发票通过基础资料判断是否可抵扣
     * @param invoice：发票
     * @return String "1":可抵扣；"0":不可抵扣；null:基础资料不存在或未启用
     */
    private static String canBeDeductionForTransportUseBaseData(JSONObject invoice) {
        // Types that cannot be transport-deducted return "0", not null. Null comes back only when
        // the er_invoicetype record is missing or disabled.
        boolean isDeduction = false;
        Long type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
        if (InputInvoiceTypeEnum.canTransportDeduction(type)) {
            String awsType = InputInvoiceTypeEnum.getAwsType(type);
            DynamicObject bdInvoiceType = queryInvoiceType(awsType);
            if (bdInvoiceType == null) {
                return null;
            }
            boolean isOffset = bdInvoiceType.getBoolean("isoffset");
            boolean isTransport = bdInvoiceType.getBoolean("istransportinvoice");
            boolean enable = bdInvoiceType.getBoolean("enable");
            logger.info("获取到的旅客运输抵扣基础资料名称:{},编码:{},可用状态:{},可抵扣:{},运输票据:{}",
                    bdInvoiceType.getString("name"), bdInvoiceType.getString("number"),
                    enable, isOffset, isTransport);
            if (!enable) {
                return null;
            }
            // 可抵扣和运输票据都勾选时才按条件判断
            if (isOffset && isTransport) {
                String js = bdInvoiceType.getString("js");
                try {
                    isDeduction = StringUtils.isEmpty(js) || executeJs(js, invoice);
                } catch (Exception e) {
                    logger.error("旅客运输抵扣基础资料判断executeJs出错：", e);
                    // 出错时默认为可抵扣
                    isDeduction = true;
                }
            }
        }
        logger.info("canBeDeductionForTransportUseBaseData result : {}", isDeduction);
        return isDeduction ? "1" : "0";
    }

    /**
     * 执行JavaScript
     * @param js：可抵扣条件
     * @param invoice：发票
     * @return Boolean
     */
    private static Boolean executeJs(String js, JSONObject invoice) {
        logger.info("可抵扣条件判断 js：{}, 发票明细：{} ", js, invoice);
        // enterContext binds the new Context to the current thread. Context.exit in the finally
        // block undoes that even when the script throws.
        Context context = contextFactory.makeContext();
        contextFactory.enterContext(context);
        try {
            // A fresh standard-object prototype with no parent scope is built for each call, so
            // variables set for one invoice never reach another.
            ScriptableObject prototype = context.initStandardObjects();
            prototype.setParentScope(null);
            Scriptable scope = context.newObject(prototype);
            scope.setPrototype(prototype);
            // Header fields go into the scope first. Each item then overwrites goodsname and
            // goodscode before the script runs, and the first item for which the script returns
            // true ends the call.
            _setScope(scope, invoice);
            String ITEMS = "items";
            JSONArray items = invoice.containsKey(ITEMS) ?
                    invoice.getJSONArray(ITEMS) : new JSONArray();
            for (int i = 0; i < items.size(); i++) {
                JSONObject item = items.getJSONObject(i);
                // 设置发票明细
                _setScope(scope, DEDUCTION_ITEM_FIELD_MAP, item);
                // The script must produce a JavaScript boolean, because the result is cast
                // straight to Boolean.
                Boolean res = (Boolean) context.evaluateString(scope, js, null, -1, null);
                if (res) {
                    // 有一条明细为可抵扣就为可抵扣
                    return true;
                }
            }
            logger.info("executeJs scope:{}", JSON.toJSONString(scope));
            // After all items fail, the script runs once more with the last item's values still in
            // scope, or with header fields only when there are no items. For example, with items A
            // and B that both fail, this final run sees B's goods values.
            return (Boolean) context.evaluateString(scope, js, null, -1, null);
        } finally {
            Context.exit();
        }
    }

    /**
     * 设置发票字段值
     * @param scope
     * @param invoice
     */
    private static void _setScope(Scriptable scope, JSONObject invoice) {
        _setScope(scope, null, invoice);
    }

    /**
     * 设置发票字段值
     * @param scope
     * @param filedMap：发票字段映射
     * @param invoice
     */
    private static void _setScope(Scriptable scope, Map<String, String> filedMap,
                                  JSONObject invoice) {
        // With no map given, the variable-to-key mapping is derived from the entity class tied to
        // the invoice type.
        if (filedMap == null) {
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
            Class entityClazz = InputInvoiceTypeEnum.getClazzByCode(invoiceType);
            filedMap = ConvertFieldUtil.getFieldTransportDeductionRelation(entityClazz);
        }
        for (Map.Entry<String, String> entry : filedMap.entrySet()) {
            String field = entry.getKey();
            // Keys present in the invoice are copied into the scope. invoiceDate becomes a
            // formatted date string, null or the text "null" becomes "", and Integer values become
            // strings. Absent keys are set to "" so every mapped variable exists when the script
            // runs.
            if (invoice.containsKey(entry.getValue())) {
                Object value = invoice.getOrDefault(entry.getValue(), null);
                if ("invoiceDate".equals(entry.getValue())) {
                    // 开票日期转成日期字符串
                    String dateValue = DateUtils.format(invoice.getDate(entry.getValue()));
                    scope.put(field, scope, dateValue);
                    continue;
                } else {
                    value = !"null".equals(value) && value != null ? value : "";
                    value = value instanceof Integer ? value.toString() : value;
                    scope.put(field, scope, value);
                    continue;
                }
            }
            scope.put(field, scope, "");
        }
    }

    /**
     * Subclass of KContextFactory reached only through the static contextFactory field. Its
     * makeContext hands on the parent's context unchanged.
     */
    static class ContextFactory extends KContextFactory {
        public ContextFactory() {
        }

        public Context makeContext() {
            return super.makeContext();
        }
    }

    /**
     * Item-level script variables: goodsname and goodscode, read from each item's goodsName and
     * goodsCode.
     */
    private static Map<String, String> DEDUCTION_ITEM_FIELD_MAP = new HashMap<String, String>() {
        {
            put("goodsname", "goodsName");// 商品名称
            put("goodscode", "goodsCode");// 商品代码
        }
    };

    /**
     * 默认按税额判断是否可抵扣
     * @param invoice
     * @return
     */
    private static String canBeDeductionForTransportDefault(JSONObject invoice) {
        // 发票批量关联抵扣,不可抵扣的发票不再进行抵扣校验
        if ("0".equals(canBeDeduction(invoice))) {
            return "0";
        }
        // 税额必须大于0
        BigDecimal totalTaxAmount = null;
        // totalTaxAmount wins when present; otherwise taxAmount is read. Unlike the tax-invoice
        // check, a zero tax is rejected here: "0.00" gives "0", "0.01" gives "1".
        if (StringUtils.isNotEmpty(invoice.getString("totalTaxAmount"))) {
            totalTaxAmount = invoice.getBigDecimal("totalTaxAmount");
        } else {
            totalTaxAmount = invoice.getBigDecimal("taxAmount");
        }
        if (totalTaxAmount == null || totalTaxAmount.compareTo(BigDecimal.ZERO) <= 0) {
            return "0";
        }
        return "1";
    }

    /**
     * 是否可以抵扣,走批量提单抵扣.
     * 0：不可抵扣；1：可抵扣
     *
     * @param invoice
     * @return
     */
    public static String canBeDeduction(JSONObject invoice) {
        // Returns the invoice's own deductionFlag only when allowDeduction is "1" and the flag is
        // non-empty. Otherwise it returns "1", which callers treat as "no objection" and go on
        // with their own checks.
        String allowDeduction = invoice.getString("allowDeduction");
        String deductionFlag = invoice.getString("deductionFlag");
        // 允许抵扣且已有抵扣标志时沿用该标志
        if ("1".equals(allowDeduction) && StringUtils.isNotEmpty(deductionFlag)) {
            return deductionFlag;
        }
        return "1";
    }

    /**
     * 根据发票信息计算可勾选状态.
     * 入参是单据.
     *
     * @param invoiceJson
     * @param orgId
     * @return
     */
    public static String getDeductionFlag(JSONObject invoiceJson, Long orgId) {
        // A type that cannot be resolved, or resolves to 0, returns an empty string.
        String awsInvoiceType = invoiceJson.getString("invoiceType");
        Long longInvoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsInvoiceType);
        String deduction_flag = "";
        if ((longInvoiceType == null) || longInvoiceType == 0) {
            return deduction_flag;
        }
        //判断是否可抵扣
        if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(longInvoiceType)
                || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(longInvoiceType)) {
            deduction_flag = canBeDeductionForOrdinary(invoiceJson, orgId);
        } else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(longInvoiceType)
                || InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(longInvoiceType)
                || InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(longInvoiceType)
                || InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(longInvoiceType)
                || InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(longInvoiceType)) {
            deduction_flag = canBeDeductionForTransport(invoiceJson, orgId);
        }
        // This check runs after the ordinary and transport branches. For a type that canDeduction
        // also accepts, the tax-invoice result replaces whatever those branches returned.
        if (InputInvoiceTypeEnum.canDeduction(longInvoiceType)) {
            deduction_flag = canBeDeductionForTaxInvoice(invoiceJson);
        }
        return deduction_flag;
    }

    /**
     * 根据发票头/明细计算可勾选状态.
     * 
     * 扩展属性中已有抵扣标志时,返回该标志
     * 
     * 入参是Dynamicobject
     *
     * @param mainObject
     * @param bodyObject
     * @return
     */
    public static String getDeductionFlag(DynamicObject mainObject, DynamicObject bodyObject) {
        // Types that are neither deductible nor transport-deductible return an empty string before
        // any work is done.
        Long longInvoiceType = DynamicObjectUtil.getDynamicObjectLongValue(mainObject.get("invoice_type"));
        String deduction_flag = "";
        if ((longInvoiceType == null) || longInvoiceType == 0) {
            return deduction_flag;
        }
        // 发票类型可抵扣或者可运输抵扣
        if (!(InputInvoiceTypeEnum.canDeduction(longInvoiceType) || InputInvoiceTypeEnum.canTransportDeduction(longInvoiceType))) {
            return deduction_flag;
        }

        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(mainObject.get("org"));
        
        // 扩展属性中已有抵扣标志时,沿用原标志
        Map<String, Object> mainMap = DynamicObjectUtil.dynamicObjectToMap(mainObject); 
        // A manually modified flag in ext_info wins first, then an earlier stored flag. A null or
        // unparsable ext_info throws inside the try and is ignored, so the flag is recomputed.
        String extInfo = mainObject.getString("ext_info");
        try {
            JSONObject extObject = JSONObject.parseObject(extInfo);
            //如果有修改标记抵扣标记
            String modifyDeductionFlag = extObject.getString(InvoiceSaveConstant.EXT_MODIFY_DEDUCTION_FLAG);
            if (StringUtils.isNotEmpty(modifyDeductionFlag)) {
                return modifyDeductionFlag;
            }
            // 获取勾选状态
            deduction_flag = extObject.getString(InvoiceSaveConstant.EXT_DEDUCTION_FLAG);
            if(!StringUtils.isEmpty(deduction_flag)) {
                 return  deduction_flag;
            }
        } catch( Exception e) {
            
        }
       
        
        // 重新计算
        Map<String, Object> fileMap = DynamicObjectUtil.dynamicObjectToMap(bodyObject); 
        // Body fields are merged into the header map, which the type-specific converter then turns
        // into the JSON shape the checks expect.
        InvoiceConvertService.putAll(mainMap, fileMap);
        InvoiceConvertService convertService = InvoiceConvertService.newInstance(longInvoiceType, null);
        JSONObject result = convertService.convert(mainMap);
        //判断是否可抵扣
        if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(longInvoiceType)
                || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(longInvoiceType)) {
            deduction_flag = canBeDeductionForOrdinary(result, orgId);
        } else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(longInvoiceType)
                || InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(longInvoiceType)
                || InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(longInvoiceType)
                || InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(longInvoiceType)
                || InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(longInvoiceType)) {
            deduction_flag = canBeDeductionForTransport(result, orgId);
        }

        if (InputInvoiceTypeEnum.canDeduction(longInvoiceType)) {
            deduction_flag = canBeDeductionForTaxInvoice(result);
        }
        // 保存勾选状态到扩展属性
        if (StringUtils.isNotEmpty(deduction_flag)) {
            // Stores the computed flag in ext_info, so the next call returns it from the
            // stored-flag branch without recomputing.
            InvoiceSaveService.setExtInfo(mainObject, InvoiceSaveConstant.EXT_DEDUCTION_FLAG, deduction_flag);
        }
        return deduction_flag;
    }

    /**
     * 根据发票头计算可勾选状态.
     * 入参是Dynamicobject
     *
     * @param mainObject
     * @return
     */
    @Deprecated
    public static String getDeductionFlag(DynamicObject mainObject) {
        // Passes a null body, so only header fields reach the conversion.
        return getDeductionFlag(mainObject, null);
    }

    /**
     * 根据DynamicObject获取发票信息
     *
     * @param mainObject
     * @return
     */
    private static JSONObject getInvoiceConvertResult(DynamicObject mainObject) {
        // Loads the detail record by serial number for the entity tied to the invoice type. It
        // merges the first match into the header map before conversion; with no match, the header
        // fields are converted alone.
        Long longInvoiceType = DynamicObjectUtil.getDynamicObjectLongValue(mainObject.get("invoice_type"));
        Map<String, Object> mainMap = DynamicObjectUtil.dynamicObjectToMap(mainObject);
        DynamicObject[] detail = InvoiceQueryService.loadBySerialNo(InputInvoiceTypeEnum.getEntity(longInvoiceType), TenantUtils.getTenantNo(),
                new String[] {mainObject.getString("serial_no")});
        if (detail != null && detail.length > 0) {
            Map<String, Object> bodyMap = DynamicObjectUtil.dynamicObjectToMap(detail[0]);
            InvoiceConvertService.putAll(mainMap, bodyMap);
        }
        InvoiceConvertService convertService = InvoiceConvertService.newInstance(longInvoiceType, null);
        JSONObject result = convertService.convert(mainMap);
        return result;
    }

    /**
     * 发票池入池配置 userId,unittestFlag，is_update_status
     *
     * @param param
     */
    public static void setUnittestFlag(Map<String, Object> param) {
        // userId and isUpdateStatus "1" are always set. The test keys are added only when
        // unit_test_flag is configured, and invoiceAllSuccess then defaults to "0".
        param.put("userId", RequestContext.get().getUserId());
        param.put("isUpdateStatus", "1");
        String unittestFlag = RimConfigUtils.getConfig("unit_test_flag");// 单元测试用
        String invoiceAllSuccess = RimConfigUtils.getConfig("test_invoice_all_success");
        if (StringUtils.isNotEmpty(unittestFlag)) {
            param.put("unittestFlag", unittestFlag);
            param.put("invoiceAllSuccess", Optional.ofNullable(invoiceAllSuccess).orElse("0"));
        }
    }

    /**
     * 获取勾选目的与勾选标识
     * @param deductibleMode
     * @return
     */
    public static Pair<String, String> getDeductionPurpose(String deductibleMode) {
        // The Pair holds the authenticate flag on the left and the purpose on the right. For
        // example, "-4" gives ("0", "2"). A null or unknown mode keeps the defaults ("1", "1").
        String deductionPurpose = DEDUCTION_PURPOSE_1;
        String authenticateFlag = DEDUCTION_FLAG_YES;
        if (DEDUCTIBLE_MODE_SELECT.equals(deductibleMode)) {
            deductionPurpose = DEDUCTION_PURPOSE_1;
        } else if (DEDUCTIBLE_MODE_CANCEL_SELECT.equals(deductibleMode)) {
            authenticateFlag = DEDUCTION_FLAG_NO;
            deductionPurpose = DEDUCTION_PURPOSE_1;
        } else if (DEDUCTIBLE_MODE_UNSELECT.equals(deductibleMode)) {
            deductionPurpose = DEDUCTION_PURPOSE_2;
        } else if (DEDUCTIBLE_MODE_CANCEL_UNSELECT.equals(deductibleMode)) {
            authenticateFlag = DEDUCTION_FLAG_NO;
            deductionPurpose = DEDUCTION_PURPOSE_2;
        } else if (DEDUCTIBLE_MODE_REFUND_TAX.equals(deductibleMode)) {
            deductionPurpose = DEDUCTION_PURPOSE_3;
        } else if (DEDUCTIBLE_MODE_CANCEL_REFUND_TAX.equals(deductibleMode)) {
            authenticateFlag = DEDUCTION_FLAG_NO;
            deductionPurpose = DEDUCTION_PURPOSE_3;
        }
        return Pair.of(authenticateFlag, deductionPurpose);
    }

    /**
     * 获取勾选模式
     * @param deductionPurpose
     * @param authenticateFlag
     * @return
     */
    public static String getDeductibleMode(String deductionPurpose, String authenticateFlag) {
        // Reverses getDeductionPurpose. For example, flag "0" with purpose "3" gives "-2". Any
        // other pair, including purpose "4", falls back to "1".
        if (DEDUCTION_FLAG_YES.equals(authenticateFlag) && DEDUCTION_PURPOSE_1.equals(deductionPurpose)) {
            return DEDUCTIBLE_MODE_SELECT;
        } else if (DEDUCTION_FLAG_NO.equals(authenticateFlag) && DEDUCTION_PURPOSE_1.equals(deductionPurpose)) {
            return DEDUCTIBLE_MODE_CANCEL_SELECT;
        } else if (DEDUCTION_FLAG_YES.equals(authenticateFlag) && DEDUCTION_PURPOSE_2.equals(deductionPurpose)) {
            return DEDUCTIBLE_MODE_UNSELECT;
        } else if (DEDUCTION_FLAG_NO.equals(authenticateFlag) && DEDUCTION_PURPOSE_2.equals(deductionPurpose)) {
            return DEDUCTIBLE_MODE_CANCEL_UNSELECT;
        } else if (DEDUCTION_FLAG_YES.equals(authenticateFlag) && DEDUCTION_PURPOSE_3.equals(deductionPurpose)) {
            return DEDUCTIBLE_MODE_REFUND_TAX;
        } else if (DEDUCTION_FLAG_NO.equals(authenticateFlag) && DEDUCTION_PURPOSE_3.equals(deductionPurpose)) {
            return DEDUCTIBLE_MODE_CANCEL_REFUND_TAX;
        }
        return DEDUCTIBLE_MODE_SELECT;
    }

    /**
     * 获取抵扣通道类型
     * @param taxNo
     * @return
     */
    public static String getDkType(String taxNo) {
        // Looks the value up in order: the cached channel for the tax number, the tax info's
        // dkType, the tax_supplier setting, and finally DK_TYPE_CERT. At each step an empty string
        // counts as missing.
        String dkType = CacheHelper.get(CACHE_DK_TYPE + taxNo);
        return Optional.ofNullable(dkType).filter(StringUtils::isNotEmpty).orElseGet(
                () -> getDkTypeByTaxNo(taxNo));
    }

    /**
     * 获取抵扣通道类型-乐企统计金额
     * 先获取缓存的通道
     * 若没有则取税号配置的下载通道
     * 最后根据 乐企当前使用的统计金额的通道做转换
     *
     * @param taxNo
     * @return
     */
    public static String getDownDkType(String taxNo) {
        // Same fallback chain, except that the tax info's downDkType is tried before dkType. The
        // chosen value is then passed through InvoiceDownloadConstant.convertLqCollect.
        String dkType = CacheHelper.get(CACHE_DK_TYPE + taxNo);
        //若没有则取税号配置的下载通道
        dkType = Optional.ofNullable(dkType).filter(StringUtils::isNotEmpty)
                .orElseGet(() -> getSpecialDkType(taxNo, "downDkType"));
        //根据 乐企当前使用的统计金额的通道做转换
        return InvoiceDownloadConstant.convertLqCollect(taxNo, dkType);
    }

    /**
     * Same fallback chain, with the tax info's recordedDkType tried before dkType and no
     * conversion afterwards.
     */
    public static String getRecordedDkType(String taxNo) {
        String dkType = CacheHelper.get(CACHE_DK_TYPE + taxNo);
        return Optional.ofNullable(dkType).filter(StringUtils::isNotEmpty)
                .orElseGet(
                        () -> getSpecialDkType(taxNo, "recordedDkType"));
    }

    /**
     * 获取抵扣通道类型
     * @param taxNo
     * @param specialDkType
     * @return
     */
    public static String getSpecialDkType(String taxNo, String specialDkType) {
        // An empty key name makes this behave like getDkType, cache lookup included. A null
        // tax-info map skips straight to the configured default.
        if (StringUtils.isEmpty(specialDkType)) {
            return getDkType(taxNo);
        }
        Map<String, String> map = TenantUtils.getTaxInfo(taxNo);
        return Optional.ofNullable(map).map(m -> m.get(specialDkType))
                .filter(StringUtils::isNotEmpty).orElseGet(() -> getDkTypeByTaxNo(map));
    }

    /**
     * 获取抵扣通道类型
     * @param taxNo
     * @return
     */
    public static String getDkTypeByTaxNo(String taxNo) {
        Map<String, String> map = TenantUtils.getTaxInfo(taxNo);
        return getDkTypeByTaxNo(map);
    }

    public static String getDkTypeByTaxNo(Map<String, String> map) {
        return Optional.ofNullable(map).map(s -> s.get("dkType")).filter(StringUtils::isNotEmpty)
                .orElseGet(() -> getDkType());
    }

    /**
     * 从抵扣配置获取默认抵扣通道类型
     * @return
     */
    @Deprecated
    public static String getDkType() {
        String dkType = RimConfigUtils.getConfig(DEDUCTION_CONFIG, "tax_supplier");
        return Optional.ofNullable(dkType).filter(StringUtils::isNotEmpty).orElse(DK_TYPE_CERT);
    }

    /**
     * 黑名单查询同步
     * @param sellerTaxNo
     */
    public static void searchBlacklist(String sellerTaxNo) {
        // The channel is read from the global tax_supplier setting, not per tax number. Only
        // channel "3" queues a sync task, and RequestContext.get() is handed to the task for use
        // on the pool thread.
        String dkType = getDkType();
        if (StringUtils.isEmpty(sellerTaxNo)) {
            return;
        }
        if (StringUtils.isNotEmpty(dkType)) {
            if (TAX_SUPPLIER_AISINO.equals(dkType)) {
                List<String> salerTaxList = new ArrayList<>(1);
                salerTaxList.add(sellerTaxNo);
                AisinoBlackListSyn aisinoBlackListSyn = new AisinoBlackListSyn(RequestContext.get(), salerTaxList);
                blacklistThreadPool.execute(aisinoBlackListSyn);
            }
        }
    }

    public static JSONObject createSelectJson(DynamicObject object) {
        return createSelectJson(object, null);
    }

    public static JSONObject createSelectJson(DynamicObject object, String deductionPurpose) {
        return createSelectJson(object, deductionPurpose, "");
    }

    /**
     * 创建请求json
     * @param object：发票
     * @param deductionPurpose：勾选目的
     * @param undeductReason：不抵扣原因
     * @return
     */
    public static JSONObject createSelectJson(DynamicObject object, String deductionPurpose, String undeductReason) {
        JSONObject invoice = new JSONObject();
        invoice.put("id", object.getString("id"));
        try {
            // Not every entity has isselect, so a failed read is swallowed and the key is left
            // out.
            String isselect = object.getString("isselect");
            invoice.put("isselect", isselect);
        } catch (Exception e){
        }
        // The entity's property names decide which optional columns are copied, so the same method
        // serves entities with different field sets.
        DataEntityPropertyCollection properties = object.getDataEntityType().getProperties();
        Set<String> fileds =
                properties.stream().map(IDataEntityProperty::getName).collect(Collectors.toSet());
        invoice.put("invoiceCode", object.getString("invoice_code"));
        // 受票方纳税人识别号
        if (fileds.contains("buyer_tax_no")) {
            invoice.put("buyerTaxNo", object.getString("buyer_tax_no"));
        }
        invoice.put("orgId",
                DynamicObjectUtil.getDynamicObjectLongValue(object.get("org")));
        invoice.put("invoiceNo", object.getString("invoice_no"));
        invoice.put("serialNo", object.getString("serial_no"));
        if (fileds.contains("domestic_sale_cert_no")) {
            invoice.put("domesticSaleCertNo", object.getString("domestic_sale_cert_no"));
        }
        Long invoiceTypeLong =
                DynamicObjectUtil.getDynamicObjectLongValue(object.get("invoice_type"));
        // 如果是海关缴款书，特殊处理
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceTypeLong)) {
            // For customs payments, invoice_no is also sent as customDeclarationNo. A blank buyer
            // tax number is filled from the org when the org id is non-zero.
            invoice.put("customDeclarationNo", object.getString("invoice_no"));
            Long orgId = invoice.getLong("orgId");
            String buyerTaxNo = invoice.getString("buyerTaxNo");
            if (StringUtils.isEmpty(buyerTaxNo) && orgId != null && orgId != 0) {
                String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
                invoice.put("buyerTaxNo", taxNo);
            }
        }
        // 如果是扣缴凭证，特殊处理
        if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceTypeLong)) {
            // For withholding vouchers, invoice_no goes out as voucherNo, and saler_tax_no, when
            // the entity has it, as withholdingAgentIDNum.
            invoice.put("voucherNo", object.getString("invoice_no"));
            if (fileds.contains("saler_tax_no")) {
                invoice.put("withholdingAgentIDNum", object.getString("saler_tax_no"));
            }
        }
        invoice.put("invoiceType",
                InputInvoiceTypeEnum.getAwsType(invoiceTypeLong));
        invoice.put("invoiceTypeLong", invoiceTypeLong);
        // etaxInvoiceNo is sent only for types that carry one, and only when the electronic number
        // passes InvoiceConvertUtils.checkElectronicNo.
        String electronicNo = object.getString("electronic_no");
        if (InputInvoiceTypeEnum.isExistEtaxInvoiceNo(invoiceTypeLong)
                && InvoiceConvertUtils.checkElectronicNo(electronicNo)) {
            invoice.put("etaxInvoiceNo", electronicNo);
        }
        BigDecimal effectiveTaxAmount = object.getBigDecimal("effective_tax_amount");
        BigDecimal totalTaxAmount = object.getBigDecimal("total_tax_amount");
        // A zero effective tax, as converted by transDecimal, is replaced by the total tax. For
        // example, effective 0 with total 13.00 sends 13.00 for both amounts.
        if (BigDecimal.ZERO.compareTo(BigDecimalUtil.transDecimal(effectiveTaxAmount)) == 0) {
            effectiveTaxAmount = totalTaxAmount;
        }
        invoice.put("effectiveTaxAmount", BigDecimalUtil.format(effectiveTaxAmount));
        invoice.put("invoiceDate",
                DateUtils.format(object.getDate("invoice_date")));
        invoice.put("totalTaxAmount", BigDecimalUtil.format(totalTaxAmount));
        invoice.put("invoiceAmount", BigDecimalUtil.format(object.getBigDecimal("invoice_amount")));
        {
            if (fileds.contains("authenticate_flag")) {
                invoice.put("preAuthenticateFlag", object.getString("authenticate_flag"));
            }
            // notDeductibleType is sent only for purpose "2", whether passed in or stored on the
            // record. A non-empty undeductReason overrides the stored type.
            if (DEDUCTION_PURPOSE_2.equals(deductionPurpose) || DEDUCTION_PURPOSE_2.equals(object.getString("deduction_purpose"))) {
                if (fileds.contains("not_deductible_type")) {
                    invoice.put("notDeductibleType",
                            object.getString("not_deductible_type"));
                    if (StringUtils.isNotEmpty(undeductReason)) {
                        invoice.put("notDeductibleType", undeductReason);
                    }
                }
            }
        }
        // 带出销方纳税人名称
        if (fileds.contains("saler_name")) {
            invoice.put("salerName", object.getString("saler_name"));
        }
        // 带出销方纳税人税号
        if (fileds.contains("saler_tax_no")) {
            invoice.put("salerTaxNo", object.getString("saler_tax_no"));
        }
        return invoice;
    }

    /**
     * 1：抵扣，2：不抵扣，3：退税
     *
     * @param queryType
     * @return
     */
    public static String getDeductionPurposeByQueryType(String queryType) {
        // Both undeduction query types map to purpose "2" and "drawback" maps to "3"; anything
        // else, null included, maps to "1".
        boolean checkUndeduction = "undeduction".equals(queryType) || "readyselect_undeduction".equals(queryType);
        if (checkUndeduction) {
            return DEDUCTION_PURPOSE_2;
        } else if ("drawback".equals(queryType)) {
            return DEDUCTION_PURPOSE_3;
        }
        return DEDUCTION_PURPOSE_1;
    }

    /**
     * 组装请求报文的固定字段
     * 
     *
     * @param queryType    页面参数查询类型 deduction抵扣 readyselect_deduction（待抵扣）undeduction不抵扣
     *                     readyselect_undeduction（待不抵扣）drawback退税
     * @param operatetype  page操作类型 deduction_select正式勾选 deduction_unselect撤销正式勾选
     * @param invoiceType  发票类型
     * @return
     */
    public static JSONObject getSelectParamJson(Object queryType, Object operatetype, Long invoiceType) {
        // billType is "1" for customs payments, "2" for withholding vouchers and "0" otherwise.
        // deductibleMode starts at "1", and the rules below override it. For example,
        // "undeduction" with "deduction_unselect" gives "-4", while an unknown operatetype keeps
        // "1" unless the query type is drawback.
        JSONObject param = new JSONObject();
        // 0 发票 1 海关缴款书 2 扣缴凭证
        String billType = "0";
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            billType = "1";
        } else if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
            billType = "2";
        }
        param.put("billType", billType);
        // 默认正式勾选
        param.put("deductibleMode", DEDUCTIBLE_MODE_SELECT);
        // 抵扣
        boolean checkDeduction = "deduction".equals(queryType) || "readyselect_deduction".equals(queryType);
        if (checkDeduction && "deduction_select".equals(operatetype)) {
            param.put("deductibleMode", DEDUCTIBLE_MODE_SELECT);
        }
        if (checkDeduction && "deduction_unselect".equals(operatetype)) {
            param.put("deductibleMode", DEDUCTIBLE_MODE_CANCEL_SELECT);
        }
        // 不抵扣
        boolean checkUndeduction = "undeduction".equals(queryType) || "readyselect_undeduction".equals(queryType);
        if (checkUndeduction && "deduction_select".equals(operatetype)) {
            param.put("deductibleMode", DEDUCTIBLE_MODE_UNSELECT);
        }
        if (checkUndeduction && "deduction_unselect".equals(operatetype)) {
            param.put("deductibleMode", DEDUCTIBLE_MODE_CANCEL_UNSELECT);

        }
        // 退税
        if ("drawback".equals(queryType)) {
            // A drawback query always gives refund mode "2", or "-2" when the operation is
            // deduction_unselect; operatetype is not otherwise checked here.
            param.put("deductibleMode", DEDUCTIBLE_MODE_REFUND_TAX);
            if ("deduction_unselect".equals(operatetype)) {
                param.put("deductibleMode", DEDUCTIBLE_MODE_CANCEL_REFUND_TAX);
            }
        }
        return param;
    }

    /**
     * 取参数中的requestId或messageId，没有则生成新的
     *
     * @param paramJson
     * @return
     */
    public static String getRequestId(JSONObject paramJson) {
        // Reads requestId or messageId; when both are empty, a new UUID is generated.
        String requestId =
                CommonUtils.getJsonValue(paramJson, String.class, new String[]{"requestId", "messageId"});
        if (StringUtils.isEmpty(requestId)) {
            requestId = UUID.randomUUID();
        }
        return requestId;
    }

    /**
     * 是否正式勾选
     * 
     * @param deductibleMode
     * @return
     */
    public static String changeAuthenticateFlag(String deductibleMode) {
        // Only "-1" becomes "0". Every other non-empty mode is returned unchanged, and null or
        // empty returns an empty string.
        if (StringUtils.isNotEmpty(deductibleMode)) {
            if ("-1".equals(deductibleMode)) {
                return "0";
            } else {
                return deductibleMode;
            }
        }
        return "";
    }

    /**
     * 清除发票登录进行递归调用时涉及的缓存
     * 
     * @param pageCache
     */
    public static void removeLoopLoginCache(IPageCache pageCache) {
        // Clears the keys stored for the recursive login loop, so the next login round starts with
        // no tax number or result left over.
        pageCache.remove(DeductionConstant.CACHE_KEY_TAX_NO);
        pageCache.remove(DeductionConstant.CACHE_OPERATION_RESULT);
        pageCache.remove(DeductionConstant.CACHE_LOGIN_TAX_NO);
    }

    public static void setSmallScaleTaxpayerDeductionFlag(JSONObject invoiceJson,
                                                          DynamicObject mainObject, DynamicObject invoiceObject) {
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(
                invoiceJson.getString("invoiceType"));

        String authenticateFlag = mainObject.getString("authenticate_flag");
        String transportDeduction1 = mainObject.getString(
                "transport_deduction");

        boolean isTransportTypes = Arrays.asList(InputInvoiceTypeEnum.getTransportTypes())
                .contains(invoiceType);

        boolean modifyDeductionFlag = true;

        // Transport-type invoices whose transport_deduction is set and not "0" are left unchanged,
        // as is any invoice with an authenticate_flag set and not "0".
        if (isTransportTypes && StringUtils.isNotEmpty(transportDeduction1)
                && !"0".equals(transportDeduction1)) {
            modifyDeductionFlag = false;
        } else if (StringUtils.isNotEmpty(authenticateFlag) && !"0".equals(
                authenticateFlag)) { // 已勾选、已抵扣、预勾选发票不变更抵扣标志
            modifyDeductionFlag = false;
        }
        if (!modifyDeductionFlag) {
            logger.info("setSmallScaleTaxpayerDeductionFlag 已勾选、已抵扣、预勾选发票不变更抵扣标志");
            return;
        }

        if (!(InputInvoiceTypeEnum.canDeduction(invoiceType) || InputInvoiceTypeEnum.canTransportDeduction(invoiceType))) {
            return;
        }

        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(mainObject.get("org"));

        String buyerTaxNo = CommonUtils.getJsonValue(invoiceJson, String.class, true, new String[]{
                "buyerTaxNo", "purchaserUnifiedSocialCreditCode"});

        // The small-scale test uses the buyer tax number on the invoice when present, otherwise
        // the org's tax number.
        Pair<Boolean, String> targetTaxNoPair = getTargetTaxNo(buyerTaxNo, orgId);
        boolean smallScaleTaxpayer = TenantUtils.isSmallScaleTaxpayer(targetTaxNoPair.getRight());
        logger.info("是否小规模纳税人：{}", smallScaleTaxpayer);
        // 小规模发票统一不可抵扣, 保存原勾选字段并备份
        if (smallScaleTaxpayer) {
            logger.info("小规模纳税人不可抵扣");
            // The original flag and effective tax are backed up only while the flag is still "1".
            // Once this branch has set the flag to "0", a later call cannot overwrite the backup
            // with zeros.
            if ("1".equals(mainObject.getString(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG))) {
                InvoiceSaveService.setExtInfo(mainObject, InvoiceSaveConstant.EXT_ORIGINAL_DEDUCTION_FLAG, "1");
                InvoiceSaveService.setExtInfo(mainObject, InvoiceSaveConstant.EXT_ORIGINAL_DEDUCTION_TAX_AMOUNT,
                        BigDecimalUtil.transDecimal(mainObject.get("effective_tax_amount")).toString());
            }
            // The header and the invoice object both get flag "0" and a zero effective tax, so the
            // two stay in step.
            mainObject.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, "0");
            invoiceObject.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, "0");

            mainObject.set("effective_tax_amount", BigDecimal.ZERO);
            invoiceObject.set("effective_tax_amount", BigDecimal.ZERO);
        } else {
            // 从小规模变成一般人，将原勾选字段写入
            String extInfo = mainObject.getString("ext_info");
            JSONObject extInfoObj = StringUtils.isEmpty(extInfo) ? new JSONObject() : JSON.parseObject(extInfo);

            String deductionFlag = mainObject.getString("deduction_flag");
            BigDecimal effectiveTaxAmount = mainObject.getBigDecimal("effective_tax_amount");
            BigDecimal originalTaxAmount = BigDecimalUtil.transDecimal(
                    extInfoObj.getString(InvoiceSaveConstant.EXT_ORIGINAL_DEDUCTION_TAX_AMOUNT));
            // The backup is restored only when the flag is "1", the current effective tax is zero
            // and the backup is above zero; the backup keys are then cleared. For example, flag
            // "1", effective 0 and backup "6.00" set both objects to 6.00.
            if ("1".equals(deductionFlag) && effectiveTaxAmount.compareTo(BigDecimal.ZERO) == 0
                    && originalTaxAmount.compareTo(BigDecimal.ZERO) > 0) {
                mainObject.set("effective_tax_amount", originalTaxAmount);
                invoiceObject.set("effective_tax_amount", originalTaxAmount);

                InvoiceSaveService.setExtInfo(mainObject, InvoiceSaveConstant.EXT_ORIGINAL_DEDUCTION_FLAG, null);
                InvoiceSaveService.setExtInfo(mainObject, InvoiceSaveConstant.EXT_ORIGINAL_DEDUCTION_TAX_AMOUNT,
                        null);
            }
        }
    }

    /**
     * 获取判断小规模纳税人的目标税号 票面购方税号优先于入账组织税号
     * @param targetTaxNo 票面购方税号
     * @param orgId       入账组织ID
     * @return 左为真代表取的是票面税号，右返回税号
     */
    public static Pair<Boolean, String> getTargetTaxNo(String targetTaxNo, Long orgId) {
        // The left value is true when the tax number came from the invoice, and false when it was
        // filled from the org.
        boolean isHaveBuyerTaxNo = true;
        logger.info("获取目标税号判断是否小规模纳税人，票面税号：{}",  targetTaxNo);
        if (StringUtils.isEmpty(targetTaxNo)) {
            targetTaxNo = TenantUtils.getTaxNoByOrgId(orgId);
            isHaveBuyerTaxNo = false;
        }
        logger.info("获取目标税号判断是否小规模纳税人，目标税号：{}",  targetTaxNo);
        return Pair.of(isHaveBuyerTaxNo, targetTaxNo);
    }

    /**
     * 勾选/已抵扣状态
     * @param authenticateFlag
     * @return
     */
    public static boolean isSelectStatus(String authenticateFlag) {
        // Counts flags "1", "2" and "3" as selected. isAuthStatus below accepts only "2" and "3".
        return AUTHENTICATE_FLAG_SELECTED.equals(authenticateFlag) || AUTHENTICATE_FLAG_SELECT_AUTH.equals(authenticateFlag)
                || DEDUCTION_FLAG_SCAN_AUTH.equals(authenticateFlag);
    }
    
    /**
     * 预勾选/已抵扣状态
     * @param authenticateFlag
     * @return
     */
    public static boolean isAuthStatus(String authenticateFlag) {
        return AUTHENTICATE_FLAG_SELECT_AUTH.equals(authenticateFlag) || DEDUCTION_FLAG_SCAN_AUTH.equals(authenticateFlag);
    }

    /**
     * 是否是强制不可抵扣的特殊发票
     * @param invoiceInfo
     * @return
     */
    public static boolean isForceNonDeductibleInvoice(JSONObject invoiceInfo) {
        // Applies only to the three special invoice types, and only when items exist. The invoice
        // is forced non-deductible when either rule holds.
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceInfo.getString("invoiceType"));
        if (!InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)
                && !InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)
                && !InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)) {
            return false;
        }
        JSONArray items = invoiceInfo.getJSONArray("items");
        if (items == null || items.size() == 0) {
            return false;
        }
        Date invoiceDate = invoiceInfo.getDate("invoiceDate");
        String invoiceDateStr = DateUtils.format(invoiceDate);
        boolean rule1Satisfied = checkRule1(items, invoiceDateStr);
        boolean rule2Satisfied = checkRule2(items);
        return rule1Satisfied || rule2Satisfied;
    }

    /**
     * Every item must have a goods code starting with "30705", "3070401" or "3070302"; one empty
     * or other code fails the rule. For example, codes "3070501" and "3070401" both pass. The
     * invoice date must then parse as yyyy-MM-dd and not be after a fixed deadline. A parse
     * failure fails the rule.
     */
    private static boolean checkRule1(JSONArray items, String invoiceDateStr) {
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            String goodsCode = item.getString("goodsCode");
            if (StringUtils.isEmpty(goodsCode)) {
                return false;
            }
            // 所有明细的商品编码都须以指定前缀开头
            if (!goodsCode.startsWith("30705") && !goodsCode.startsWith("3070401") && !goodsCode.startsWith("3070302")) {
                return false;
            }
        }
        try {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            LocalDate invoiceDate = LocalDate.parse(invoiceDateStr, formatter);
            LocalDate deadline = LocalDate.of(2025, 12, 31);
            if (!invoiceDate.isAfter(deadline)) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Holds as soon as any one item's goods code starts with "30601".
     */
    private static boolean checkRule2(JSONArray items) {
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            String goodsCode = item.getString("goodsCode");
            if (StringUtils.isNotEmpty(goodsCode) && goodsCode.startsWith("30601")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断是否为金票
     *
     * 条件 销方：指定税号
     *         商品编码：金编码
     * @param invoiceJson 单据信息
     * @return 是金票返回真,否则返回假
     */
    public static boolean isGoldInvoice(JSONObject invoiceJson) {
        // A non-null isGoldInvoice value already in the JSON is returned as is. Each computed
        // outcome is written back under that key, so repeat calls on the same JSON skip the work.
        if (invoiceJson.containsKey(IS_GOLD_INVOICE)) {
            Object isGoldInvoiceObj = invoiceJson.get(IS_GOLD_INVOICE);
            if (isGoldInvoiceObj != null) {
                return invoiceJson.getBoolean(IS_GOLD_INVOICE);
            }
        }
        String salerTaxNo = invoiceJson.getString("salerTaxNo");
        // Only the two seller tax numbers written here can issue a gold invoice; for any other
        // seller the result is false.
        if (!"91310000736228569K".equals(salerTaxNo) && !"91310000MA1FL29W18".equals(salerTaxNo)) {
            invoiceJson.put(IS_GOLD_INVOICE, false);
            return false;
        }
        // 金编码
        Set<String> goldGoodsCodes = new HashSet<>(1);
        String goldGoodsCodesConfig = RimConfigUtils.getConfig(DeductionConstant.DEDUCTION_CONFIG, "gold_goods_codes");
        if (StringUtils.isNotEmpty(goldGoodsCodesConfig)) {
            List<String> multiValues = CommonUtils.getMultiValues(goldGoodsCodesConfig);
            goldGoodsCodes.addAll(multiValues);
        }
        // Codes from the setting replace the built-in list entirely. The built-in list is used
        // only when the setting yields no codes.
        if(goldGoodsCodes.isEmpty()) {
            goldGoodsCodes.addAll(Arrays.asList(GOLD_GOODS_CODES));
        }
        JSONArray items = invoiceJson.getJSONArray("items");
        if (items == null || items.isEmpty()) {
            // 没有明细,不是金票
            invoiceJson.put(IS_GOLD_INVOICE, false);
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            String goodsCode = item.getString("goodsCode");
            if (StringUtils.isEmpty(goodsCode)) {
                continue;
            }
            // Any single item with an exact code match makes the invoice a gold invoice; items
            // without a code are skipped.
            if (goldGoodsCodes.contains(goodsCode)) {
                invoiceJson.put(IS_GOLD_INVOICE, true);
                return true;
            }
        }
        invoiceJson.put(IS_GOLD_INVOICE, false);
        return false;
    }

    /**
     * Wraps a batchNo of "" in the standard success result for callers that have no batch to
     * report.
     */
    public static JSONObject getEmptyBatchNo() {
        JSONObject data = new JSONObject();
        data.put("batchNo", "");
        return ResultContant.createSuccessJSONObject(data);
    }
}
