/*
 * Counts and sums rim_invoice rows for one tax period so callers get deduction figures, and it
 * also forwards chosen invoice ids to the deduction services. Each query method builds the same
 * base filters: tenant, delete "1", deduction_flag "1", total_tax_amount above zero, the tax
 * period (defaulting to the current month) and optional org and tax_org. It adds its own
 * authenticate_flag, purpose or transport_deduction filter and returns a map holding a count, the
 * summed effective_tax_amount and the matching ids. The get...NumAndAmount methods run these
 * queries in pairs and flatten them into one map. getBatchSelectDeductAndPush and transportDeduct
 * take ids back, re-query them and hand them to DeductSelectService or
 * DeductInvoiceOperateService. Only static fields are held, so calls need no particular order.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.compress.utils.Sets;

/**
 * Every method reads only its arguments, the static fields, configuration and the database, so one
 * instance can serve any number of calls.
 */
public class ReadyDeductConfirmService {

    private static Log LOGGER = LogFactory.getLog(ReadyDeductConfirmService.class);

    /**
     * authenticate_flag values matched by the "selected" queries (queryDeductSelected,
     * queryUnDeductSelected); the "ready" queries match the single value "4" instead.
     */
    private static final String[] AUTHENTICATE_FLAG_LIST = { "1", "2", "3" };

    /**
     * 查询已预均选数量和应抵扣税额
     */
    public Map<String, Object> getDeductNumAndAmount(Long orgId, Long taxOrgId, String taxNo, Date taxPeriod) {
        // Returns null, not an empty map, when neither org nor tax org is given, so callers must
        // check for null; when only one is given, the query methods build no filter for the other.
        if (ObjectUtils.isEmpty(orgId) && ObjectUtils.isEmpty(taxOrgId)) {
            return null;
        }

        // Ten queries in five pairs: each pair reads the same scope once through
        // queryDeductSelected (authenticate_flag in AUTHENTICATE_FLAG_LIST) and once through
        // queryDeductReadySelect (authenticate_flag "4"); a null invoice type makes both fall back
        // to InputInvoiceTypeEnum.getVatDeductionTypes().
        Map<String, Object> deductSelected = queryDeductSelected(orgId, taxOrgId, taxNo, taxPeriod, null);
        Map<String, Object> deductReadySelect = queryDeductReadySelect(orgId, taxOrgId, taxNo, taxPeriod, null);

        // Same pair narrowed to the single HGJKS invoice type; its figures are reported on their
        // own keys and are not subtracted from the general pair above.
        Map<String, Object> customSelected = queryDeductSelected(orgId, taxOrgId, taxNo, taxPeriod, InputInvoiceTypeEnum.HGJKS.getCode());
        Map<String, Object> customReadySelect = queryDeductReadySelect(orgId, taxOrgId, taxNo, taxPeriod, InputInvoiceTypeEnum.HGJKS.getCode());

        Map<String, Object> withholdSelected = queryDeductSelected(orgId, taxOrgId, taxNo, taxPeriod, InputInvoiceTypeEnum.WITHHOLDING.getCode());
        Map<String, Object> withholdReadySelect = queryDeductReadySelect(orgId, taxOrgId, taxNo, taxPeriod, InputInvoiceTypeEnum.WITHHOLDING.getCode());

        // 退抵用途
        Map<String, Object> drawBackSelected = queryDeductSelected(orgId, taxOrgId, taxNo, taxPeriod, null,"3");
        // Purpose "3" is passed explicitly to both calls, replacing the default "1" that the
        // five-argument overloads supply.
        Map<String, Object> drawBackReadySelect = queryDeductReadySelect(orgId, taxOrgId, taxNo, taxPeriod, null,"3");
        //海关退抵
        Map<String, Object> customDrawBackSelected = queryDeductSelected(orgId, taxOrgId, taxNo, taxPeriod, InputInvoiceTypeEnum.HGJKS.getCode(),"3");
        Map<String, Object> customDrawBackReadySelect = queryDeductReadySelect(orgId, taxOrgId, taxNo, taxPeriod, InputInvoiceTypeEnum.HGJKS.getCode(),"3");


        // The capacity 8 is only a sizing hint; five groups of two counts, two amounts and two id
        // lists leave 30 entries, and the map grows as needed.
        Map<String, Object> result = new HashMap<String, Object>(8);

        // The int casts never meet a missing key, because every query puts its count in both the
        // empty and the non-empty branch. The plain key gets the ready ("4") figure and the key
        // ending in 1 gets the selected figure.
        int deductSelectedNum = (int) deductSelected.get("deduct_selected_num");
        int deductReadySelectNum = (int) deductReadySelect.get("deduct_ready_select_num");
        result.put("selected_deduct_num", deductReadySelectNum);
        result.put("selected_deduct_num1", deductSelectedNum);

        int customSelectedNum = (int) customSelected.get("deduct_selected_num");
        int customReadySelectedNum = (int) customReadySelect.get("deduct_ready_select_num");
        result.put("custom_selected_num", customReadySelectedNum);
        result.put("custom_selected_num1", customSelectedNum);

        int withholdSelectedNum = (int) withholdSelected.get("deduct_selected_num");
        int withholdReadySelectedNum = (int) withholdReadySelect.get("deduct_ready_select_num");
        result.put("withhold_selected_num", withholdReadySelectedNum);
        result.put("withhold_selected_num1", withholdSelectedNum);

        int drawBackSelectedNum = (int) drawBackSelected.get("deduct_selected_num");
        int drawBackReadySelectedNum = (int) drawBackReadySelect.get("deduct_ready_select_num");
        result.put("selected_drawback_num", drawBackReadySelectedNum);
        result.put("selected_drawback_num1", drawBackSelectedNum);

        int customDrawBackSelectedNum = (int) customDrawBackSelected.get("deduct_selected_num");
        int customDrawBackReadySelectedNum = (int) customDrawBackReadySelect.get("deduct_ready_select_num");
        result.put("custom_drawback_num", customDrawBackReadySelectedNum);
        result.put("custom_drawback_num1", customDrawBackSelectedNum);

        // Amounts follow the same key split; for example, ready rows with effective_tax_amount
        // 10.00 and 5.50 put 15.50 under selected_deduct_amount.
        BigDecimal deductSelectedAmount = (BigDecimal) deductSelected.get("deduct_selected_amount");
        BigDecimal deductReadySelectAmount = (BigDecimal) deductReadySelect.get("deduct_ready_select_amount");
        result.put("selected_deduct_amount", deductReadySelectAmount);
        result.put("selected_deduct_amount1", deductSelectedAmount);

        BigDecimal customSelectedAmount = (BigDecimal) customSelected.get("deduct_selected_amount");
        BigDecimal customReadySelectAmount = (BigDecimal) customReadySelect.get("deduct_ready_select_amount");
        result.put("custom_selected_amount", customReadySelectAmount);
        result.put("custom_selected_amount1", customSelectedAmount);

        BigDecimal withholdSelectedAmount = (BigDecimal) withholdSelected.get("deduct_selected_amount");
        BigDecimal withholdReadySelectAmount = (BigDecimal) withholdReadySelect.get("deduct_ready_select_amount");
        result.put("withhold_selected_amount", withholdReadySelectAmount);
        result.put("withhold_selected_amount1", withholdSelectedAmount);

        BigDecimal drawbackSelectedAmount = (BigDecimal) drawBackSelected.get("deduct_selected_amount");
        BigDecimal drawbackReadySelectAmount = (BigDecimal) drawBackReadySelect.get("deduct_ready_select_amount");
        result.put("selected_drawback_amount", drawbackReadySelectAmount);
        result.put("selected_drawback_amount1", drawbackSelectedAmount);

        BigDecimal customDrawbackSelectedAmount = (BigDecimal) customDrawBackSelected.get("deduct_selected_amount");
        BigDecimal customDrawbackReadySelectAmount = (BigDecimal) customDrawBackReadySelect.get("deduct_ready_select_amount");
        result.put("custom_drawback_amount", customDrawbackReadySelectAmount);
        result.put("custom_drawback_amount1", customDrawbackSelectedAmount);

        // selectIds carries the selected-query ids and ids the ready-query ids, mirroring the
        // plain key versus key-ending-in-1 split used for the counts.
        result.put("selectIds", deductSelected.get("ids"));
        result.put("ids", deductReadySelect.get("ids"));

        result.put("customSelectIds", customSelected.get("ids"));
        result.put("customIds", customReadySelect.get("ids"));

        result.put("withholdSelectIds", withholdSelected.get("ids"));
        result.put("withholdIds", withholdReadySelect.get("ids"));

        result.put("drawbackSelectIds", drawBackSelected.get("ids"));
        result.put("drawbackIds", drawBackReadySelect.get("ids"));

        result.put("customDrawbackSelectIds", customDrawBackSelected.get("ids"));
        result.put("customDrawbackIds", customDrawBackReadySelect.get("ids"));

        return result;
    }

    /**
     * Counts rows whose authenticate_flag is in AUTHENTICATE_FLAG_LIST for one purpose, sums their
     * effective_tax_amount and collects their ids. A null invoiceType means the default deduction
     * type set; taxNo does not enter any filter.
     */
    public Map<String, Object> queryDeductSelected(Long orgId, Long taxOrgId, String taxNo, Date taxPeriod, Long invoiceType, String deductionPurpose) {

        // 默认勾选
        if (StringUtils.isEmpty(deductionPurpose)){
            deductionPurpose = "1";
        }

        // orgfilter stays null when orgId is empty and is placed as a null entry in the filter
        // array below; taxOrgId uses a plain null check instead of ObjectUtils.isEmpty.
        QFilter orgfilter = null;
        if (!ObjectUtils.isEmpty(orgId)) {
            orgfilter = new QFilter("org", "=", orgId);
        }
        // Formatting now as yyyyMM and parsing it back drops the day and time, so the default
        // compares tax_period with a month value for the current month.
        if (taxPeriod == null) {
            String currentYearMonth = DateUtils.format(new Date(), "yyyyMM");
            taxPeriod = DateUtils.stringToDate(currentYearMonth, "yyyyMM");
        }

        QFilter taxOrgFilter = null;
        if (taxOrgId != null) {
            taxOrgFilter = new QFilter("tax_org", "=", taxOrgId);
        }

        QFilter periodfilter = new QFilter("tax_period", "=", taxPeriod);
        // Rows with zero or negative total_tax_amount are never counted, whatever their other
        // fields.
        QFilter taxAmountFilter = new QFilter("total_tax_amount", ">", BigDecimal.ZERO);
        QFilter flagFilter = new QFilter("authenticate_flag", "in", AUTHENTICATE_FLAG_LIST);
        QFilter purposeFilter = new QFilter("deduction_purpose", "=", deductionPurpose);

        QFilter dtflagFilter = new QFilter("deduction_flag", "=", "1");

        QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
        QFilter delFilter = new QFilter("delete", "=", "1");

        // show_uncheck blank or "0" restricts rows to CheckContant.getSuccessStatus(); any other
        // value leaves the check filter null so rows of every check status are counted.
        QFilter checkFilter = null;
        String showUncheckConfig = RimConfigUtils.getConfig("show_uncheck");
        Boolean needShow = Boolean.TRUE;
        if (StringUtils.isBlank(showUncheckConfig) || "0".equals(showUncheckConfig)) {
            needShow = Boolean.FALSE;
        }
        if (!needShow) {
            checkFilter = new QFilter("check_status", "in", CheckContant.getSuccessStatus());
        }

        // The default is the full deduction type set; a given invoiceType replaces it with an
        // exact match rather than narrowing it.
        QFilter typeFilter = new QFilter("invoice_type", "in", InputInvoiceTypeEnum.getVatDeductionTypes());
        if (invoiceType != null) {
            typeFilter = new QFilter("invoice_type", "=", invoiceType);
        }
        // Only id and effective_tax_amount are read, which is all the count, sum and id list need.
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "id, effective_tax_amount",
                new QFilter[] { orgfilter, taxAmountFilter, periodfilter, flagFilter, purposeFilter, dtflagFilter, taxOrgFilter, tenantFilter, delFilter, checkFilter, typeFilter });

        // The count is the collection size and the amount is a running BigDecimal sum starting at
        // zero. An empty result still yields num 0, amount zero and an empty ids list, so callers
        // can cast without null checks.
        Map<String, Object> result = Maps.newHashMap();
        List<Long> ids = Lists.newArrayList();
        // 发票总张数
        if (!CollectionUtils.isEmpty(collection)) {
            result.put("deduct_selected_num", collection.size());
            BigDecimal amount = BigDecimal.ZERO;
            for (DynamicObject obj : collection) {
                ids.add(obj.getLong("id"));
                BigDecimal tax_amount = (BigDecimal) obj.get("effective_tax_amount");
                amount = amount.add(tax_amount);
            }
            result.put("deduct_selected_amount", amount);
        } else {
            result.put("deduct_selected_num", 0);
            result.put("deduct_selected_amount", BigDecimal.ZERO);
        }
        result.put("ids", ids); // 所有符合条件的发票ID
        return result;
    }

    /**
     * Five-argument form; the null purpose becomes "1" inside the six-argument method.
     */
    public Map<String, Object> queryDeductSelected(Long orgId, Long taxOrgId, String taxNo, Date taxPeriod, Long invoiceType) {
        return queryDeductSelected(orgId,taxOrgId,taxNo,taxPeriod,invoiceType, null);
    }

    /**
     * 查询待勾选总数
     */
    private Map<String, Object> queryDeductReadySelect(Long orgId, Long taxOrgId, String taxNo, Date taxPeriod, Long invoiceType) {
        // Passes a null purpose on, which the six-argument overload turns into "1".
        return queryDeductReadySelect(orgId,taxOrgId,taxNo,taxPeriod,invoiceType, null);
    }

    /**
     * Wraps the single org, tax org and invoice type into the collection forms the public overload
     * takes; a null value leaves its list or array empty or null, which that overload treats as no
     * restriction.
     */
    private Map<String, Object> queryDeductReadySelect(Long orgId, Long taxOrgId, String taxNo, Date taxPeriod, Long invoiceType, String deductionPurpose) {
        List<Long> orgIds = Lists.newArrayList();
        List<Long> taxOrgIds = Lists.newArrayList();
        if (orgId != null) {
            orgIds.add(orgId);
        }

        if (taxOrgId != null) {
            taxOrgIds.add(taxOrgId);
        }

        // Stays null when no type is given, so the public overload keeps its default type set.
        Long[] invoiceTypes = null;
        if (invoiceType != null) {
            invoiceTypes = new Long[] { invoiceType };
        }

        // The public overload applies the same default, so the purpose is "1" whichever of the two
        // steps supplies it.
        if (StringUtils.isEmpty(deductionPurpose)){
            deductionPurpose = "1";
        }

        // Delegates to the list-based query, which uses "in" filters and so also serves callers
        // with several orgs or tax orgs.
        return queryDeductReadySelect(orgIds, taxOrgIds, taxNo, taxPeriod, invoiceTypes,deductionPurpose);
    }


    /**
     * 查询待勾选总数
     */
    public Map<String, Object> queryDeductReadySelect(List<Long> orgIds, List<Long> taxOrgIds, String taxNo, Date taxPeriod, Long[] invoiceTypes, String deductionPurpose) {

        // 默认勾选
        if (StringUtils.isEmpty(deductionPurpose)){
            deductionPurpose = "1";
        }

        // "in" filters here let one call span several orgs; an empty or null list builds no org
        // filter at all.
        QFilter orgfilter = null;
        if (!ObjectUtils.isEmpty(orgIds)) {
            orgfilter = new QFilter("org", "in", orgIds);
        }
        if (taxPeriod == null) {
            String currentYearMonth = DateUtils.format(new Date(), "yyyyMM");
            taxPeriod = DateUtils.stringToDate(currentYearMonth, "yyyyMM");
        }

        QFilter taxOrgFilter = null;
        if (!ObjectUtils.isEmpty(taxOrgIds)) {
            taxOrgFilter = new QFilter("tax_org", "in", taxOrgIds);
        }

        QFilter periodfilter = new QFilter("tax_period", "=", taxPeriod);
        QFilter taxAmountFilter = new QFilter("total_tax_amount", ">", BigDecimal.ZERO);
        // Ready rows are those with authenticate_flag exactly "4", the value the selected queries
        // leave out.
        QFilter flagFilter = new QFilter("authenticate_flag", "=", "4");
        QFilter purposeFilter = new QFilter("deduction_purpose", "=", deductionPurpose);

        QFilter dtflagFilter = new QFilter("deduction_flag", "=", "1");

        QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
        QFilter delFilter = new QFilter("delete", "=", "1");

        // Same show_uncheck rule as queryDeductSelected, so the selected and ready figures of one
        // pair count rows of the same check statuses.
        QFilter checkFilter = null;
        String showUncheckConfig = RimConfigUtils.getConfig("show_uncheck");
        Boolean needShow = Boolean.TRUE;
        if (StringUtils.isBlank(showUncheckConfig) || "0".equals(showUncheckConfig)) {
            needShow = Boolean.FALSE;
        }
        if (!needShow) {
            checkFilter = new QFilter("check_status", "in", CheckContant.getSuccessStatus());
        }

        // invoiceTypes, when non-empty, replaces the default set with an "in" match on exactly
        // those types.
        QFilter typeFilter = new QFilter("invoice_type", "in", InputInvoiceTypeEnum.getVatDeductionTypes());
        if (!ObjectUtils.isEmpty(invoiceTypes)) {
            typeFilter = new QFilter("invoice_type", "in", invoiceTypes);
        }

        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "id, effective_tax_amount",
                new QFilter[] { orgfilter, taxAmountFilter, periodfilter, flagFilter, purposeFilter, dtflagFilter, taxOrgFilter, tenantFilter, delFilter, checkFilter, typeFilter });

        Map<String, Object> result = Maps.newHashMap();
        List<Long> ids = Lists.newArrayList();
        // 发票总张数
        if (!CollectionUtils.isEmpty(collection)) {
            // Keys use the deduct_ready_select_ prefix, which getDeductNumAndAmount reads back by
            // name; renaming either side breaks the casts there.
            result.put("deduct_ready_select_num", collection.size());
            BigDecimal amount = BigDecimal.ZERO;
            for (DynamicObject obj : collection) {
                // The id is taken through a Long cast of the raw value, while the selected query
                // uses getLong.
                ids.add((Long) obj.get("id"));
                BigDecimal tax_amount = (BigDecimal) obj.get("effective_tax_amount");
                amount = amount.add(tax_amount);
            }
            result.put("deduct_ready_select_amount", amount);
        } else {
            result.put("deduct_ready_select_num", 0);
            result.put("deduct_ready_select_amount", BigDecimal.ZERO);
        }

        result.put("ids", ids); // 所有符合条件的发票ID
        return result;
    }

    /**
     * 查询不抵扣待勾选总数
     */
    public Map<String, Object> getUndeductNumAndAmount(Long orgId, Long taxOrgId, String taxNo, Date taxPeriod) {
        if (ObjectUtils.isEmpty(orgId) && ObjectUtils.isEmpty(taxOrgId)) {
            return null;
        }

        // Each pair uses authenticate_flag in AUTHENTICATE_FLAG_LIST for the selected side and "4"
        // for the ready side, both fixed to purpose "2".
        Map<String, Object> unDeductSelected = queryUnDeductSelected(orgId, taxOrgId, taxNo, taxPeriod, null);
        Map<String, Object> unDeductReadySelect = queryUnDeductReadySelect(orgId, taxOrgId, taxNo, taxPeriod, null);

        Map<String, Object> customUnDeductSelected = queryUnDeductSelected(orgId, taxOrgId, taxNo, taxPeriod, InputInvoiceTypeEnum.HGJKS.getCode());
        Map<String, Object> customUnDeductReadySelect = queryUnDeductReadySelect(orgId, taxOrgId, taxNo, taxPeriod, InputInvoiceTypeEnum.HGJKS.getCode());

        Map<String, Object> withholdUnDeductSelected = queryUnDeductSelected(orgId, taxOrgId, taxNo, taxPeriod, InputInvoiceTypeEnum.WITHHOLDING.getCode());
        Map<String, Object> withholdUnDeductReadySelect = queryUnDeductReadySelect(orgId, taxOrgId, taxNo, taxPeriod, InputInvoiceTypeEnum.WITHHOLDING.getCode());

        // Three groups of two counts, two amounts and two id lists give 18 entries.
        Map<String, Object> result = new HashMap<String, Object>(8);

        // As in getDeductNumAndAmount, the plain key holds the ready figure and the key ending in
        // 1 the selected figure.
        int undeductSelectedNum = (int) unDeductSelected.get("undeduct_selected_num");
        int undeductReadySelectNum = (int) unDeductReadySelect.get("undeduct_ready_select_num");
        result.put("selected_undeduct_num", undeductReadySelectNum);
        result.put("selected_undeduct_num1", undeductSelectedNum);

        int customSelectedNum = (int) customUnDeductSelected.get("undeduct_selected_num");
        int customReadySelectNum = (int) customUnDeductReadySelect.get("undeduct_ready_select_num");
        result.put("custom_undeduct_num", customReadySelectNum);
        result.put("custom_undeduct_num1", customSelectedNum);

        int withholdSelectedNum = (int) withholdUnDeductSelected.get("undeduct_selected_num");
        int withholdReadySelectNum = (int) withholdUnDeductReadySelect.get("undeduct_ready_select_num");
        result.put("withhold_undeduct_num", withholdReadySelectNum);
        result.put("withhold_undeduct_num1", withholdSelectedNum);

        BigDecimal undeductSelectedAmount = (BigDecimal) unDeductSelected.get("undeduct_selected_amount");
        BigDecimal undeductReadySelectAmount = (BigDecimal) unDeductReadySelect.get("undeduct_ready_select_amount");
        result.put("selected_undeduct_amount", undeductReadySelectAmount);
        result.put("selected_undeduct_amount1", undeductSelectedAmount);

        BigDecimal customSelectedAmount = (BigDecimal) customUnDeductSelected.get("undeduct_selected_amount");
        BigDecimal customReadySelectAmount = (BigDecimal) customUnDeductReadySelect.get("undeduct_ready_select_amount");
        result.put("custom_undeduct_amount", customReadySelectAmount);
        result.put("custom_undeduct_amount1", customSelectedAmount);

        BigDecimal withholdSelectedAmount = (BigDecimal) withholdUnDeductSelected.get("undeduct_selected_amount");
        BigDecimal withholdReadySelectAmount = (BigDecimal) withholdUnDeductReadySelect.get("undeduct_ready_select_amount");
        result.put("withhold_undeduct_amount", withholdReadySelectAmount);
        result.put("withhold_undeduct_amount1", withholdSelectedAmount);

        result.put("selectIds", unDeductSelected.get("ids"));
        result.put("ids", unDeductReadySelect.get("ids"));

        result.put("customSelectIds", customUnDeductSelected.get("ids"));
        result.put("customIds", customUnDeductReadySelect.get("ids"));

        result.put("withholdSelectIds", withholdUnDeductSelected.get("ids"));
        result.put("withholdIds", withholdUnDeductReadySelect.get("ids"));

        return result;
    }

    /**
     * 查询不抵扣预勾选数量和应抵扣税额
     */
    public Map<String, Object> queryUnDeductSelected(Long orgId, Long taxOrgId, String taxNo, Date taxPeriod, Long invoiceType) {

        QFilter orgfilter = null;
        if (!ObjectUtils.isEmpty(orgId)) {
            orgfilter = new QFilter("org", "=", orgId);
        }
        if (taxPeriod == null) {
            String currentYearMonth = DateUtils.format(new Date(), "yyyyMM");
            taxPeriod = DateUtils.stringToDate(currentYearMonth, "yyyyMM");
        }

        QFilter taxOrgFilter = null;
        if (taxOrgId != null) {
            taxOrgFilter = new QFilter("tax_org", "=", taxOrgId);
        }

        QFilter periodfilter = new QFilter("tax_period", "=", taxPeriod);
        QFilter taxAmountFilter = new QFilter("total_tax_amount", ">", BigDecimal.ZERO);
        QFilter flagFilter = new QFilter("authenticate_flag", "in", AUTHENTICATE_FLAG_LIST);
        QFilter purposeFilter = new QFilter("deduction_purpose", "=", "2");
        QFilter dtflagFilter = new QFilter("deduction_flag", "=", "1");

        QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
        QFilter delFilter = new QFilter("delete", "=", "1");

        // Always built, so non-deduction counts include only rows whose check_status is in
        // CheckContant.getSuccessStatus().
        QFilter checkFilter = new QFilter("check_status", "in", CheckContant.getSuccessStatus());

        QFilter typeFilter = new QFilter("invoice_type", "in", InputInvoiceTypeEnum.getVatDeductionTypes());
        if (invoiceType != null) {
            typeFilter = new QFilter("invoice_type", "=", invoiceType);
        }

        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "id, effective_tax_amount",
                new QFilter[] { orgfilter, taxAmountFilter, periodfilter, flagFilter, purposeFilter, dtflagFilter, taxOrgFilter, tenantFilter, delFilter, checkFilter, typeFilter });

        Map<String, Object> result = Maps.newHashMap();
        List<Long> ids = Lists.newArrayList();
        // 发票总张数
        if (!CollectionUtils.isEmpty(collection)) {
            result.put("undeduct_selected_num", collection.size());
            BigDecimal amount = BigDecimal.ZERO;
            for (DynamicObject obj : collection) {

                ids.add(obj.getLong("id"));
                BigDecimal tax_amount = (BigDecimal) obj.get("effective_tax_amount");
                amount = amount.add(tax_amount);
            }
            result.put("undeduct_selected_amount", amount);
        } else {
            result.put("undeduct_selected_num", 0);
            result.put("undeduct_selected_amount", BigDecimal.ZERO);
        }
        result.put("ids", ids); // 所有符合条件的发票ID
        return result;
    }

    /**
     * 查询待勾选总数
     */
    private Map<String, Object> queryUnDeductReadySelect(Long orgId, Long taxOrgId, String taxNo, Date taxPeriod, Long invoiceType) {
        // Same wrapping as the deduction wrapper, but with no purpose to pass, since the target
        // method fixes it to "2".
        List<Long> orgIds = Lists.newArrayList();
        List<Long> taxOrgIds = Lists.newArrayList();
        if (orgId != null) {
            orgIds.add(orgId);
        }

        if (taxOrgId != null) {
            taxOrgIds.add(taxOrgId);
        }

        Long[] invoiceTypes = null;
        if (invoiceType != null) {
            invoiceTypes = new Long[] { invoiceType };
        }

        return queryUnDeductReadySelect(orgIds, taxOrgIds, taxNo, taxPeriod, invoiceTypes);
    }

    /**
     * 查询待勾选总数
     */
    public Map<String, Object> queryUnDeductReadySelect(List<Long> orgIds, List<Long> taxOrgIds, String taxNo, Date taxPeriod, Long[] invoiceTypes) {

        // Purpose "2", authenticate_flag "4" and the check status filter are all fixed here; only
        // orgs, tax orgs, period and types vary.
        QFilter orgfilter = null;
        if (!ObjectUtils.isEmpty(orgIds)) {
            orgfilter = new QFilter("org", "in", orgIds);
        }
        if (taxPeriod == null) {
            String currentYearMonth = DateUtils.format(new Date(), "yyyyMM");
            taxPeriod = DateUtils.stringToDate(currentYearMonth, "yyyyMM");
        }

        QFilter taxOrgFilter = null;
        if (!ObjectUtils.isEmpty(taxOrgIds)) {
            taxOrgFilter = new QFilter("tax_org", "in", taxOrgIds);
        }

        QFilter periodfilter = new QFilter("tax_period", "=", taxPeriod);
        QFilter taxAmountFilter = new QFilter("total_tax_amount", ">", BigDecimal.ZERO);
        QFilter flagFilter = new QFilter("authenticate_flag", "=", "4");
        QFilter purposeFilter = new QFilter("deduction_purpose", "=", "2");
        QFilter dtflagFilter = new QFilter("deduction_flag", "=", "1");

        QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
        QFilter delFilter = new QFilter("delete", "=", "1");

        QFilter checkFilter = new QFilter("check_status", "in", CheckContant.getSuccessStatus());

        // The default type set here is InputInvoiceTypeEnum.getVatTypes(), not
        // getVatDeductionTypes() as in queryUnDeductSelected, so with no types given the two
        // halves of a pair use different default sets.
        QFilter typeFilter = new QFilter("invoice_type", "in", InputInvoiceTypeEnum.getVatTypes());
        if (!ObjectUtils.isEmpty(invoiceTypes)) {
            typeFilter = new QFilter("invoice_type", "in", invoiceTypes);
        }

        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "id, effective_tax_amount",
                new QFilter[] { orgfilter, periodfilter, taxAmountFilter, flagFilter, purposeFilter, dtflagFilter, taxOrgFilter, tenantFilter, delFilter, checkFilter, typeFilter });

        Map<String, Object> result = Maps.newHashMap();
        List<Long> ids = Lists.newArrayList();
        // 发票总张数
        if (!CollectionUtils.isEmpty(collection)) {
            // Keys use the undeduct_ready_select_ prefix that getUndeductNumAndAmount reads back
            // by name.
            result.put("undeduct_ready_select_num", collection.size());
            BigDecimal amount = BigDecimal.ZERO;
            for (DynamicObject obj : collection) {
                ids.add((Long) obj.get("id"));
                BigDecimal tax_amount = (BigDecimal) obj.get("effective_tax_amount");
                amount = amount.add(tax_amount);
            }
            result.put("undeduct_ready_select_amount", amount);
        } else {
            result.put("undeduct_ready_select_num", 0);
            result.put("undeduct_ready_select_amount", BigDecimal.ZERO);
        }

        result.put("ids", ids); // 所有符合条件的发票ID
        return result;
    }

    /**
     * 查询退税预勾选数据
     */
    public Map<String, Object> queryVatDrawBackReadySelect(List<Long> orgIds, List<Long> taxOrgIds, String taxNo, Date taxPeriod, Long[] invoiceTypes) {

        // Purpose is fixed to "3" with authenticate_flag "4" and the check status filter always
        // on; results use the drawback_ready_select_ keys.
        QFilter orgfilter = null;
        if (!ObjectUtils.isEmpty(orgIds)) {
            orgfilter = new QFilter("org", "in", orgIds);
        }
        if (taxPeriod == null) {
            String currentYearMonth = DateUtils.format(new Date(), "yyyyMM");
            taxPeriod = DateUtils.stringToDate(currentYearMonth, "yyyyMM");
        }

        QFilter taxOrgFilter = null;
        if (!ObjectUtils.isEmpty(taxOrgIds)) {
            taxOrgFilter = new QFilter("tax_org", "in", taxOrgIds);
        }

        QFilter periodfilter = new QFilter("tax_period", "=", taxPeriod);
        QFilter taxAmountFilter = new QFilter("total_tax_amount", ">", BigDecimal.ZERO);
        QFilter flagFilter = new QFilter("authenticate_flag", "=", "4");
        QFilter purposeFilter = new QFilter("deduction_purpose", "=", "3");
        QFilter dtflagFilter = new QFilter("deduction_flag", "=", "1");

        QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
        QFilter delFilter = new QFilter("delete", "=", "1");

        QFilter checkFilter = new QFilter("check_status", "in", CheckContant.getSuccessStatus());

        // Same default type set as queryUnDeductReadySelect; a non-empty invoiceTypes replaces it.
        QFilter typeFilter = new QFilter("invoice_type", "in", InputInvoiceTypeEnum.getVatTypes());
        if (!ObjectUtils.isEmpty(invoiceTypes)) {
            typeFilter = new QFilter("invoice_type", "in", invoiceTypes);
        }

        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "id, effective_tax_amount",
                new QFilter[] { orgfilter, periodfilter, taxAmountFilter, flagFilter, purposeFilter, dtflagFilter, taxOrgFilter, tenantFilter, delFilter, checkFilter, typeFilter });

        Map<String, Object> result = Maps.newHashMap();
        List<Long> ids = Lists.newArrayList();
        // 发票总张数
        if (!CollectionUtils.isEmpty(collection)) {
            result.put("drawback_ready_select_num", collection.size());
            BigDecimal amount = BigDecimal.ZERO;
            for (DynamicObject obj : collection) {
                ids.add((Long) obj.get("id"));
                BigDecimal tax_amount = (BigDecimal) obj.get("effective_tax_amount");
                amount = amount.add(tax_amount);
            }
            result.put("drawback_ready_select_amount", amount);
        } else {
            result.put("drawback_ready_select_num", 0);
            result.put("drawback_ready_select_amount", BigDecimal.ZERO);
        }

        result.put("ids", ids); // 所有符合条件的发票ID
        return result;
    }

    /**
     * 查询运输发票
     */
    public Map<String, Object> getCalcNumAndAmount(Long orgId, Long taxOrgId, String taxNo, Date taxPeriod) {
        // Null when both ids are absent, as in the other aggregate methods; otherwise it combines
        // ordinary electronic invoices with the five other transport-type invoices.
        if (ObjectUtils.isEmpty(orgId) && ObjectUtils.isEmpty(taxOrgId)) {
            return null;
        }

        Set<Long> orgIds = Sets.newHashSet();
        Set<Long> taxOrgIds = Sets.newHashSet();
        if (orgId != null) {
            orgIds.add(orgId);
        }

        if (taxOrgId != null) {
            taxOrgIds.add(taxOrgId);
        }

        // transport_deduction "1" feeds the figures on keys ending in 1, "2" feeds the plain keys;
        // none of these four queries filter on authenticate_flag, purpose or check status.
        Map<String, Object> deductedCalcOrdinary = queryDeductCalcOrdinary(orgId, taxOrgId, taxNo, taxPeriod, "1");
        Map<String, Object> deductedCalcOthers = queryDedutCalcOthers(orgId, taxOrgId, taxPeriod, "1");

        Map<String, Object> readyDeductCalcOrdinary = queryDeductCalcOrdinary(orgId, taxOrgId, taxNo, taxPeriod, "2");
        Map<String, Object> readyDeductCalcOthers = queryDedutCalcOthers(orgId, taxOrgId, taxPeriod, "2");

        // The casts never meet a missing key, because both helper queries put a count and an
        // amount in every branch.
        int calcOrdinaryDeductNum = (int) deductedCalcOrdinary.get("calc_ordinary_deduct_num");
        int calcOthersDeductNum = (int) deductedCalcOthers.get("calc_others_deduct_num");

        int readyCalcOrdinaryNum = (int) readyDeductCalcOrdinary.get("calc_ordinary_deduct_num");
        int readyCalcOthersNum = (int) readyDeductCalcOthers.get("calc_others_deduct_num");

        BigDecimal calcOrdinaryDeductAmount = (BigDecimal) deductedCalcOrdinary.get("calc_ordinary_deduct_amount");
        BigDecimal calcOthersDeductAmount = (BigDecimal) deductedCalcOthers.get("calc_others_deduct_amount");

        BigDecimal readyCalcOrdinaryAmount = (BigDecimal) readyDeductCalcOrdinary.get("calc_ordinary_deduct_amount");
        BigDecimal readyCalcOthersAmount = (BigDecimal) readyDeductCalcOthers.get("calc_others_deduct_amount");

        // Counts and amounts of the ordinary and other queries are added; for example, 3 ordinary
        // and 2 other rows with transport_deduction "2" give ready_calc_num 5, and their amounts
        // 12.00 plus 8.00 give ready_calc_amount 20.00.
        Map<String, Object> result = Maps.newHashMap();
        // 待计算总数
        result.put("ready_calc_num", readyCalcOrdinaryNum + readyCalcOthersNum);
        result.put("ready_calc_num1", calcOrdinaryDeductNum + calcOthersDeductNum);

        result.put("ready_calc_amount", readyCalcOrdinaryAmount.add(readyCalcOthersAmount));
        result.put("ready_calc_amount1", calcOrdinaryDeductAmount.add(calcOthersDeductAmount));

        // Unchecked casts rely on each helper having put an ArrayList of Long under "ids".
        List<Long> readyCalcOrdinaryIds = (List<Long>) readyDeductCalcOrdinary.get("ids");
        List<Long> readyCalcOthersIds = (List<Long>) readyDeductCalcOthers.get("ids");
        // readyCalcOrdinaryIds is the list created inside queryDeductCalcOrdinary for this call, so
        // appending the other-type ids to it in place touches nothing shared. "ids" ends up with
        // the ordinary ids first, then the other types.
        readyCalcOrdinaryIds.addAll(readyCalcOthersIds);
        // The "1" queries collect no ids, because the helpers add ids only when transportDeduction
        // is "2", so both lists here are empty and selectIds ends up an empty list.
        List<Long> ids = (List<Long>) deductedCalcOrdinary.get("ids");
        List<Long> sids = (List<Long>) deductedCalcOthers.get("ids");
        ids.addAll(sids);

        result.put("ids", readyCalcOrdinaryIds);
        result.put("selectIds", ids);

        return result;
    }

    /**
     * Scalar wrapper: a null org or tax org gives an empty list, which the list overload treats as
     * no restriction.
     */
    public Map<String, Object> queryDeductCalcOrdinary(Long orgId, Long taxOrgId, String taxNo, Date taxPeriod, String transportDeduction) {
        List<Long> orgIds = Lists.newArrayList();
        List<Long> taxOrgIds = Lists.newArrayList();
        if (orgId != null) {
            orgIds.add(orgId);
        }

        if (taxOrgId != null) {
            taxOrgIds.add(taxOrgId);
        }

        return queryDeductCalcOrdinary(orgIds, taxOrgIds, taxNo, taxPeriod, transportDeduction);
    }

    /**
     * 查询普通运输发票总数和应抵扣税额
     *
     * @param orgIds           主体
     * @param taxNo            税号
     * @param taxPeriod        所属期
     * @param transportDeduction 是否预勾选
     */
    public Map<String, Object> queryDeductCalcOrdinary(List<Long> orgIds, List<Long> taxOrgIds, String taxNo, Date taxPeriod, String transportDeduction) {
        // Counts rows of the two ordinary electronic types with the given transport_deduction
        // value, sums effective_tax_amount, and lists ids only for the value "2".
        QFilter orgfilter = null;
        if (!ObjectUtils.isEmpty(orgIds)) {
            orgfilter = new QFilter("org", "in", orgIds);
        }

        // Same month default as the other queries: the current month when taxPeriod is null.
        if (taxPeriod == null) {
            String currentYearMonth = DateUtils.format(new Date(), "yyyyMM");
            taxPeriod = DateUtils.stringToDate(currentYearMonth, "yyyyMM");
        }
        QFilter taxOrgFilter = null;
        if (!ObjectUtils.isEmpty(taxOrgIds)) {
            taxOrgFilter = new QFilter("tax_org", "in", taxOrgIds);
        }

        QFilter periodfilter = new QFilter("tax_period", "=", taxPeriod);
        QFilter taxAmountFilter = new QFilter("total_tax_amount", ">", BigDecimal.ZERO);
        // Only ORDINARY_ELECTRON and ELECTRIC_ORDINARY are matched; the other transport types are
        // counted by queryDedutCalcOthers, so the two queries do not overlap on type.
        QFilter ordinaryFilter = new QFilter("invoice_type", "in", new Long[] { InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode(), InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode() });
        QFilter purposeFilter = new QFilter("transport_deduction", "=", transportDeduction);
        QFilter dtflagFilter = new QFilter("deduction_flag", "=", "1");

        QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
        QFilter delFilter = new QFilter("delete", "=", "1");

        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "id, effective_tax_amount",
                new QFilter[] { orgfilter, taxOrgFilter, taxAmountFilter, periodfilter, ordinaryFilter, purposeFilter, dtflagFilter, tenantFilter, delFilter });

        Map<String, Object> result = Maps.newHashMap();
        List<Long> ids = Lists.newArrayList();
        // 发票总张数
        if (!CollectionUtils.isEmpty(collection)) {
            result.put("calc_ordinary_deduct_num", collection.size());
            BigDecimal amount = BigDecimal.ZERO;
            for (DynamicObject obj : collection) {

                // ids are kept only for the value "2"; for any other value the count and amount
                // are still filled but the ids list stays empty.
                if ("2".equals(transportDeduction)) {
                    ids.add((Long) obj.get("id"));
                }
                BigDecimal tax_amount = (BigDecimal) obj.get("effective_tax_amount");
                amount = amount.add(tax_amount);
            }
            result.put("calc_ordinary_deduct_amount", amount);
        } else {
            result.put("calc_ordinary_deduct_num", 0);
            result.put("calc_ordinary_deduct_amount", BigDecimal.ZERO);
        }
        result.put("ids", ids); // 所有符合条件的发票ID
        return result;
    }

    /**
     * Scalar wrapper; this query takes no tax number, unlike queryDeductCalcOrdinary.
     */
    public Map<String, Object> queryDedutCalcOthers(Long orgId, Long taxOrgId, Date taxPeriod, String transportDeduction) {
        List<Long> orgIds = Lists.newArrayList();
        List<Long> taxOrgIds = Lists.newArrayList();
        if (orgId != null) {
            orgIds.add(orgId);
        }

        if (taxOrgId != null) {
            taxOrgIds.add(taxOrgId);
        }

        return queryDedutCalcOthers(orgIds, taxOrgIds, taxPeriod, transportDeduction);
    }

    /**
     * 查询其他的发票总数和应抵扣税额
     *
     * @param orgIds           主体
     * @param taxPeriod        所属期
     * @param transportDeduction 是否预勾选
     */
    public Map<String, Object> queryDedutCalcOthers(List<Long> orgIds, List<Long> taxOrgIds, Date taxPeriod, String transportDeduction) {
        // Same structure as queryDeductCalcOrdinary, but matching the five other invoice types and
        // writing calc_others_ keys.
        QFilter orgfilter = null;
        if (!ObjectUtils.isEmpty(orgIds)) {
            orgfilter = new QFilter("org", "in", orgIds);
        }
        if (taxPeriod == null) {
            String currentYearMonth = DateUtils.format(new Date(), "yyyyMM");
            taxPeriod = DateUtils.stringToDate(currentYearMonth, "yyyyMM");
        }
        QFilter taxOrgFilter = null;
        if (!ObjectUtils.isEmpty(taxOrgIds)) {
            taxOrgFilter = new QFilter("tax_org", "in", taxOrgIds);
        }

        QFilter periodfilter = new QFilter("tax_period", "=", taxPeriod);

        // Train, air, transport, boat and general electronic invoices make up the "others" set;
        // adding a type here changes both the counts and the ready id list of getCalcNumAndAmount.
        List<Long> invoiceTypeList = Lists.newArrayList();
        invoiceTypeList.add(InputInvoiceTypeEnum.TRAIN_INVOICE.getCode());
        invoiceTypeList.add(InputInvoiceTypeEnum.AIR_INVOICE.getCode());
        invoiceTypeList.add(InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode());
        invoiceTypeList.add(InputInvoiceTypeEnum.BOAT_INVOICE.getCode());
        invoiceTypeList.add(InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode());

        QFilter othersFilter = new QFilter("invoice_type", "in", invoiceTypeList);
        QFilter taxAmountFilter = new QFilter("total_tax_amount", ">", BigDecimal.ZERO);
        QFilter purposeFilter = new QFilter("transport_deduction", "=", transportDeduction);
        QFilter dtflagFilter = new QFilter("deduction_flag", "=", "1");

        QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
        QFilter delFilter = new QFilter("delete", "=", "1");

        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "id, effective_tax_amount",
                new QFilter[] { orgfilter, taxOrgFilter, taxAmountFilter, periodfilter, othersFilter, purposeFilter, dtflagFilter, tenantFilter, delFilter });

        Map<String, Object> result = Maps.newHashMap();
        List<Long> ids = Lists.newArrayList();
        // 发票总张数
        if (!CollectionUtils.isEmpty(collection)) {
            result.put("calc_others_deduct_num", collection.size());
            BigDecimal amount = BigDecimal.ZERO;
            for (DynamicObject obj : collection) {

                // As in the ordinary query, ids are only gathered for transportDeduction "2".
                if ("2".equals(transportDeduction)) {
                    ids.add((Long) obj.get("id"));
                }

                BigDecimal tax_amount = (BigDecimal) obj.get("effective_tax_amount");
                amount = amount.add(tax_amount);
            }
            result.put("calc_others_deduct_amount", amount);
        } else {
            result.put("calc_others_deduct_num", 0);
            result.put("calc_others_deduct_amount", BigDecimal.ZERO);
        }
        result.put("ids", ids); // 所有符合条件的发票ID
        return result;
    }

    /**
     * 批量确认勾选
     */
    public JSONObject getBatchSelectDeductAndPush(String taxNo, String deductIds, String deductibleMode, Long orgId, Long invoiceType, String deductionPurpose) {
        // Same as the seven-argument form with no specified account, so param carries no "account"
        // entry.
        return getBatchSelectDeductAndPush(taxNo, deductIds,deductibleMode,orgId,invoiceType,deductionPurpose, null);
    }

    /**
     * Validates input, turns the comma-separated ids into a query for rows still at
     * authenticate_flag "4", builds one request JSON with mode, tax number, org, bill type and
     * invoice list, and returns whatever the configured DeductSelectService returns. Errors are
     * returned as errcode/description JSON, not thrown.
     */
    public JSONObject getBatchSelectDeductAndPush(String taxNo, String deductIds, String deductibleMode, Long orgId, Long invoiceType, String deductionPurpose, String specifiedAccount) {
        // An empty id string or mode stops here with code 0001 before any lookup.
        if (StringUtils.isEmpty(deductIds) || StringUtils.isEmpty(deductibleMode)) {
            return ResultContant.createJSONObject("0001", ResManager.loadKDString("勾选确认参数为空。", "ReadyDeductConfirmService_0", "imc-rim-common", new Object[0]));
        }

        if(StringUtils.isEmpty(deductionPurpose)){
            deductionPurpose = "1"; //默认勾选
        }

        //勾选的时候判断统计状态
        if (!"2".equals(deductibleMode) && !"-2".equals(deductibleMode) && DeductionUtils.checkStatisticsStatus(taxNo, orgId)) {
            return ResultContant.createJSONObject(ErrorType.STATISTICS_STATUS_LOCKED);
        }

        JSONObject result = new JSONObject();

        List<Long> idList = Lists.newArrayList();
        // Each comma-separated piece must parse as a long: "1,2," splits to ["1","2"] because
        // split drops trailing empty strings, but "1,,2" yields an empty piece and Long.valueOf
        // throws NumberFormatException.
        String[] ids = deductIds.split(",");
        for (String id : ids) {
            idList.add(Long.valueOf(id));
        }
        // Restricting to authenticate_flag "4" drops ids whose flag has changed since the list was
        // shown; if none are left, the else branch below reports code 0010.
        QFilter filte = new QFilter("id", "in", idList);
        QFilter flagfilte = new QFilter("authenticate_flag", "=", "4");
        // These columns are what DeductionConstant.createSelectJson reads from each row to build
        // the invoice entries sent below.
        DynamicObjectCollection invoiceCollection = QueryServiceHelper.query("rim_invoice", "id,serial_no,invoice_type,invoice_code,invoice_no,"
                        + "invoice_date,invoice_amount,total_tax_amount,total_amount,authenticate_flag,effective_tax_amount,"
                        + "buyer_tax_no,org,isvoucher,invoice_status,deduction_flag,deduction_purpose,not_deductible_type,saler_name,saler_tax_no,"
                        + "output_type,remark,electronic_no,createtime,purchase_ticket,agric_handle_status,invoice_risk_level,domestic_sale_cert_no,outputtypebasedata",
                new QFilter[] { filte, flagfilte });
        JSONObject param = new JSONObject();
        JSONArray invoices = new JSONArray();
        // Request fields shared by every invoice in the batch; "account" is added only when a
        // specifiedAccount is given.
        param.put("deductibleMode", deductibleMode);
        param.put("taxNo", taxNo);
        param.put("orgId", orgId);
        if (StringUtils.isNotEmpty(specifiedAccount)) {
            param.put("account", specifiedAccount);
        }

        // HGJKS maps to billType "1", WITHHOLDING to "2", anything else to "0"; equals on the enum
        // code with a null invoiceType is false, so null also gives "0".
        String billType = "0";
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            billType = "1";
        } else if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
            billType = "2";
        }
        param.put("billType", billType);
        // The resolved purpose, "1" when none was given, goes out as selectOperationType.
        param.put("selectOperationType", deductionPurpose);
        if (!CollectionUtils.isEmpty(invoiceCollection)) {
            for (DynamicObject object : invoiceCollection) {
                invoices.add(DeductionConstant.createSelectJson(object));
            }
            // rpa_select_syn is "1" when DeductSelectService.isSyncDown(taxNo) holds and "0"
            // otherwise.
            param.put("rpa_select_syn", DeductSelectService.isSyncDown(taxNo) ? "1" : "0");
            param.put("invoices", invoices);
            param.put("pageSelect","1");
            // The tax number decides which DeductSelectService implementation the factory builds;
            // a null instance means no matching configuration and returns code 0010 without
            // sending anything.
            String dkType = DeductionConstant.getDkType(taxNo);
            DeductSelectService invoiceDeductService = DeductServiceFactory.newInstanceForDeductSelect(dkType);
            if(invoiceDeductService == null){
                result.put("errcode", "0010");
                result.put("description", ResManager.loadKDString("税局接口配置错误", "ReadyDeductConfirmService_1", "imc-rim-common", new Object[0]));
                return result;
            }
            // The local result object is replaced by the service's response, which becomes the
            // method's return value as is.
            result = invoiceDeductService.moreTaxNoInvoiceSelect(param);
        } else {
            // Reached when none of the given ids is still at authenticate_flag "4", so nothing is
            // sent to the service.
            result.put("errcode", "0010");
            result.put("description", ResManager.loadKDString("未找到预勾选数据,请刷新后重试。", "ReadyDeductConfirmService_2", "imc-rim-common", new Object[0]));
        }
        return result;
    }

    /**
     * Forwards only those ids whose transport_deduction is currently "2" to
     * DeductInvoiceOperateService by serial number; taxPeriod and the target transportDeduction
     * value are passed through unchanged.
     */
    public JSONObject transportDeduct(List<Long> idList, String transportDeduction,Date taxPeriod) {
        QFilter idFilter = new QFilter("id", "in", idList);
        // Rows with any other transport_deduction value are filtered out here, so they are never
        // sent.
        QFilter tranFilter = new QFilter("transport_deduction", "=", "2");

        DynamicObjectCollection mainCollection = QueryServiceHelper.query("rim_invoice", "serial_no,transport_deduction", new QFilter[] { idFilter, tranFilter });

        JSONObject result;
        if (!CollectionUtils.isEmpty(mainCollection)) {
            // serial_no, not id, is what transportDeductBySerialNo takes, so each matching row's
            // serial number is collected in query order.
            List<String> serialNoList = mainCollection.stream().map(s -> s.getString("serial_no")).collect(Collectors.toList());

            DeductInvoiceOperateService dios = new DeductInvoiceOperateService();
            // The two trailing string arguments are fixed for every call from this method.
            result = dios.transportDeductBySerialNo(serialNoList, transportDeduction,taxPeriod,"6","1");

        } else {
            // Returned when no given id has transport_deduction "2", using the same 0010 code as
            // the empty-selection case above.
            result = ResultContant.createJSONObject("0010", ResManager.loadKDString("未查询到预抵扣的发票,请刷新列表再尝试..", "ReadyDeductConfirmService_3", "imc-rim-common", new Object[0]));
        }
        return result;
    }

}
