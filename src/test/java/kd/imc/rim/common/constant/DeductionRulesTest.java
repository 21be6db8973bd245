/*
 * Exercises the deduction rules in DeductionConstant and DeductInvoiceTypeEnum. Each test builds
 * invoice JSON or stored records and asserts the flags, amounts, periods and request fields the
 * rules give back. TestEnv.init runs once before all tests and supplies the org whose tax number
 * is TestEnv.TAX_NO, which the invoice helper puts in buyerTaxNo. Saved taxpayers, configs and tax
 * info stay in place across tests, so each test uses its own made-up tax number or org. The one
 * setting changed in channelAndPurpose is cleared again before that test ends.
 */
package kd.imc.rim.common.constant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.TestEnv;
import kd.imc.rim.common.utils.DateUtils;

class DeductionRulesTest {

    /**
     * Id of the TestEnv org, whose tax number is TestEnv.TAX_NO. It is read by tests that resolve
     * settings, periods or tax numbers by org.
     */
    private static long orgId;

    /**
     * Runs once for the class. TestEnv.init saves the test org on its first call, so orgId must be
     * read after it.
     */
    @BeforeAll
    static void init() {
        TestEnv.init();
        orgId = TestEnv.orgId();
    }

    /**
     * Builds the JSON by string concatenation, so arguments must not contain quotes. Net amount
     * and total are fixed at 100 and 109 and only the tax varies. Passing "" gives an empty value,
     * not a missing key.
     */
    private static JSONObject invoice(String type, String date, String status, String tax) {
        return JSON.parseObject("{\"invoiceType\":\"" + type + "\",\"invoiceDate\":\"" + date + "\",\"invoiceStatus\":\""
                + status + "\",\"invoiceAmount\":\"100\",\"totalAmount\":\"109\",\"totalTaxAmount\":\"" + tax
                + "\",\"buyerTaxNo\":\"" + TestEnv.TAX_NO + "\"}");
    }

    /**
     * A type-27 invoice with status 0 and tax 9, whose single item carries the given goods name;
     * the transport asserts vary only that name and the date.
     */
    private static JSONObject transport(String goodsName, String date) {
        JSONObject invoice = invoice("27", date, "0", "9");
        invoice.put("items", JSON.parseArray("[{\"goodsName\":\"" + goodsName + "\"}]"));
        return invoice;
    }

    /**
     * Saves a taxpayer keyed by tax number with its type and two channel fields. Unlike
     * TestEnv.saveTaxpayer, it saves no input account.
     */
    private static void saveTaxpayer(String taxNo, String taxpayerType, String dkType, String downDkType) {
        DynamicObject base = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_baseinfo");
        base.set("number", taxNo);
        base.set("taxpayer_type", taxpayerType);
        base.set("dk_type", dkType);
        base.set("down_dk_type", downDkType);
        SaveServiceHelper.save(new DynamicObject[] {base});
    }

    @Test
    @DisplayName("R1 a blue VAT invoice can be deducted; red, old, undated or batch-refused ones cannot")
    void canBeDeductionForTaxInvoice() {
        // getDeductionFlag also takes an org id. The base case is type 4, status 0, dated
        // 2024-03-01, tax 13, and it comes out deductible.
        assertEquals("1", DeductionConstant.getDeductionFlag(invoice("4", "2024-03-01", "0", "13"), orgId));
        // Type 26 with status 7 still counts as deductible, unlike type 4 with status 3 on the
        // next assert.
        assertEquals("1", DeductionConstant.canBeDeductionForTaxInvoice(invoice("26", "2024-03-01", "7", "26")));
        assertEquals("0", DeductionConstant.canBeDeductionForTaxInvoice(invoice("4", "2024-03-01", "3", "13")));
        // The same invoice dated 2016-12-31 is refused while 2024-03-01 passes.
        assertEquals("0", DeductionConstant.canBeDeductionForTaxInvoice(invoice("4", "2016-12-31", "0", "13")));
        // An empty invoice date is refused.
        assertEquals("0", DeductionConstant.canBeDeductionForTaxInvoice(invoice("4", "", "0", "13")));
        // A negative tax of -1 is refused.
        assertEquals("0", DeductionConstant.canBeDeductionForTaxInvoice(invoice("4", "2024-03-01", "0", "-1")));
        // Every field matches the deductible base case, yet an explicit deductionFlag of 0
        // alongside allowDeduction 1 makes the result 0.
        JSONObject refused = invoice("4", "2024-03-01", "0", "13");
        refused.put("allowDeduction", "1");
        refused.put("deductionFlag", "0");
        assertEquals("0", DeductionConstant.canBeDeductionForTaxInvoice(refused));
        // 海关缴款书：进口关税不可抵扣，增值税可抵扣
        JSONObject customs = invoice("21", "2024-03-01", "", "13");
        customs.put("subject", "进口关税");
        assertEquals("0", DeductionConstant.canBeDeductionForTaxInvoice(customs));
        customs.put("subject", "1");
        assertEquals("1", DeductionConstant.canBeDeductionForTaxInvoice(customs));
        // A null subject counts as deductible for the customs check.
        assertTrue(DeductionConstant.hgjksDkBySubject(null));
    }

    @Test
    @DisplayName("R1 passenger transport: the default filter takes transport services, and after 2026 a traveller")
    void transportDeduction() {
        // Under the default filter, a goods name in the transport-service category is accepted. A
        // catering name and an international passenger name are both refused.
        assertEquals("1", DeductionConstant.getDeductionFlag(transport("*运输服务*客运服务费", "2025-05-01"), orgId));
        assertEquals("0", DeductionConstant.getDeductionFlag(transport("*餐饮服务*餐费", "2025-05-01"), orgId));
        assertEquals("0", DeductionConstant.getDeductionFlag(transport("*运输服务*国际客运", "2025-05-01"), orgId));
        // From a 2026 date the same goods name needs a traveller list: without travelerList the
        // flag is 0, and with one entry it is 1.
        JSONObject later = transport("*运输服务*客运服务费", "2026-02-01");
        assertEquals("0", DeductionConstant.getDeductionFlag(later, orgId));
        later.put("travelerList", JSON.parseArray("[{\"traveler\":\"张三\"}]"));
        assertEquals("1", DeductionConstant.getDeductionFlag(later, orgId));
        // 火车票按税额判断，业务类型2、4不可抵扣
        JSONObject train = invoice("9", "2024-03-01", "0", "9");
        assertEquals("1", DeductionConstant.getDeductionFlag(train, orgId));
        train.put("businessType", "2");
        assertEquals("0", DeductionConstant.getDeductionFlag(train, orgId));
        // An empty invoice type gives an empty flag, neither 0 nor 1.
        assertEquals("", DeductionConstant.getDeductionFlag(invoice("", "2024-03-01", "0", "9"), orgId));
    }

    @Test
    @DisplayName("R1 forced non-deductible and gold invoices, and the small-scale taxpayer flag")
    void specialInvoicesAndSmallScale() {
        // The first two item sets are each flagged. A set holding only the first code of the
        // second set is not, so in that set the second code makes the difference.
        JSONObject special = invoice("4", "2025-06-01", "0", "13");
        special.put("items", JSON.parseArray("[{\"goodsCode\":\"3070501000000000000\"},{\"goodsCode\":\"3070401000000000000\"}]"));
        assertTrue(DeductionConstant.isForceNonDeductibleInvoice(special));
        special.put("items", JSON.parseArray("[{\"goodsCode\":\"1090101000000000000\"},{\"goodsCode\":\"3060100000000000000\"}]"));
        assertTrue(DeductionConstant.isForceNonDeductibleInvoice(special));
        special.put("items", JSON.parseArray("[{\"goodsCode\":\"1090101000000000000\"}]"));
        assertFalse(DeductionConstant.isForceNonDeductibleInvoice(special));

        // The same items, one with an empty goods code, count as gold under one seller tax number
        // and not under another, so the seller decides.
        JSONObject gold = invoice("4", "2025-06-01", "0", "13");
        gold.put("salerTaxNo", "91310000736228569K");
        gold.put("items", JSON.parseArray("[{\"goodsCode\":\"\"},{\"goodsCode\":\"1080311010000000000\"}]"));
        assertTrue(DeductionConstant.isGoldInvoice(gold));
        JSONObject other = invoice("4", "2025-06-01", "0", "13");
        other.put("salerTaxNo", "91110000000000000X");
        other.put("items", gold.get("items"));
        assertFalse(DeductionConstant.isGoldInvoice(other));

        // Saved with taxpayer type 2 and no channel fields. The asserts below treat this buyer as
        // small-scale.
        String small = "91110000W4SMALL0001";
        saveTaxpayer(small, "2", "", "");
        // The rule writes both the main record and the type-specific body record. The main record
        // starts deductible with an effective tax of 13.
        DynamicObject main = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
        DynamicObject body = BusinessDataServiceHelper.newDynamicObject("rim_inv_special");
        main.set("org", orgId);
        main.set("deduction_flag", "1");
        main.set("effective_tax_amount", new BigDecimal("13"));
        JSONObject json = invoice("4", "2025-06-01", "0", "13");
        json.put("buyerTaxNo", small);
        DeductionConstant.setSmallScaleTaxpayerDeductionFlag(json, main, body);
        assertEquals("0", main.getString("deduction_flag"));
        assertEquals("0", body.getString("deduction_flag"));
        assertEquals(0, main.getBigDecimal("effective_tax_amount").signum());
        // 改为一般纳税人后恢复原有效税额
        main.set("deduction_flag", "1");
        json.put("buyerTaxNo", "");
        DeductionConstant.setSmallScaleTaxpayerDeductionFlag(json, main, body);
        assertEquals(0, new BigDecimal("13").compareTo(main.getBigDecimal("effective_tax_amount")));
        // 已勾选的发票不变更
        main.set("authenticate_flag", "1");
        json.put("buyerTaxNo", small);
        DeductionConstant.setSmallScaleTaxpayerDeductionFlag(json, main, body);
        assertEquals("1", main.getString("deduction_flag"));
    }

    @Test
    @DisplayName("R2 ordinary invoices' effective tax by the org's rule: 3% formula, or the lower of it and the tax")
    void ordinaryCalcRule() {
        // The formula result 3.00 is consistent with 103 / 1.03 × 0.03 and ignores the tax of 1.
        // The lower rule keeps the tax 1 because it is below 3.00.
        BigDecimal total = new BigDecimal("103");
        assertEquals(new BigDecimal("3.00"),
                DeductionConstant.calcOrdinaryEffectiveTaxAmount(total, new BigDecimal("1"), DeductionConstant.ORDINARY_CALC_RULE_FORMULA));
        assertEquals(new BigDecimal("1"),
                DeductionConstant.calcOrdinaryEffectiveTaxAmount(total, new BigDecimal("1"), DeductionConstant.ORDINARY_CALC_RULE_LOWER));
        // A null total gives zero; here the rule passed is "1".
        assertEquals(BigDecimal.ZERO, DeductionConstant.calcOrdinaryEffectiveTaxAmount(null, BigDecimal.ONE, "1"));
        // A fresh org with no deduction config falls back to the formula rule.
        long org = TestEnv.saveOrg("w4_rule_org", "规则公司", "91110000W4RULE0001");
        assertEquals(DeductionConstant.ORDINARY_CALC_RULE_FORMULA, DeductionConstant.getOrdinaryCalcRule(org));
        // An enabled config created by the new org with the lower rule changes only that org; the
        // shared test org keeps the formula rule.
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("rim_deduct_config");
        config.set("number", "W4RULE");
        config.set("enable", "1");
        config.set("ctrlstrategy", "1");
        config.set("createorg", org);
        config.set("modifytime", new Date());
        config.set("ordinary_calc_rule", DeductionConstant.ORDINARY_CALC_RULE_LOWER);
        SaveServiceHelper.save(new DynamicObject[] {config});
        assertEquals(DeductionConstant.ORDINARY_CALC_RULE_LOWER, DeductionConstant.getOrdinaryCalcRule(org));
        assertEquals(DeductionConstant.ORDINARY_CALC_RULE_FORMULA, DeductionConstant.getOrdinaryCalcRule(orgId));
    }

    @Test
    @DisplayName("R3 tax periods of a tax number and the period's tax amounts")
    void taxPeriods() {
        // With nothing cached, the period is empty and updateSkssq is true. Periods are cached as
        // "current;last", so 202403;202402 splits into current 202403 and last 202402.
        String taxNo = "91110000W4PERIOD001";
        assertEquals("", DeductionConstant.getSkssq(taxNo));
        assertTrue(DeductionConstant.updateSkssq(taxNo));
        DeductionConstant.cacheSkssq(taxNo, "202403;202402");
        assertEquals("202403", DeductionConstant.getSkssq(taxNo));
        assertEquals("202402", DeductionConstant.getLastTaxPeriodDate(taxNo));
        // updateSkssq stays true for a cached current period that is not this month. It becomes
        // false once the cached period equals this month.
        assertTrue(DeductionConstant.updateSkssq(taxNo));
        // The org-id overloads resolve through the org's tax number, TestEnv.TAX_NO, so they see
        // what was cached for it.
        String current = DateUtils.format(new Date(), "yyyyMM");
        DeductionConstant.cacheSkssq(TestEnv.TAX_NO, current + ";202401");
        assertEquals(current, DeductionConstant.getSkssq(orgId));
        assertEquals("202401", DeductionConstant.getLastTaxPeriodDate(orgId));
        assertFalse(DeductionConstant.updateSkssq(TestEnv.TAX_NO));
        // Org id 0 gives an empty period.
        assertEquals("", DeductionConstant.getSkssq(0L));

        // Nothing is saved yet for March 2024, so the amount map is empty.
        Date period = DateUtils.stringToDate("202403", "yyyyMM");
        assertTrue(DeductionConstant.getCurrentTaxAmount(orgId, period).isEmpty());
        // Amounts are saved as strings. The sale tax read back under CACHE_CURRENT_SALE_TAX is
        // compared with compareTo, so a scale such as 130.00 still matches 130.
        DynamicObject info = BusinessDataServiceHelper.newDynamicObject("rim_current_tax_info");
        info.set("org", orgId);
        info.set("tax_period", period);
        info.set("sale_amount", "1000");
        info.set("sale_tax_amount", "130");
        info.set("surplus_tax_amount", "20");
        SaveServiceHelper.save(new DynamicObject[] {info});
        assertEquals(0, new BigDecimal("130").compareTo(DeductionConstant.getCurrentTaxAmount(orgId, period)
                .get(DeductionConstant.CACHE_CURRENT_SALE_TAX)));
    }

    @Test
    @DisplayName("R4 channel of a tax number, and deduction purposes and modes")
    void channelAndPurpose() {
        String taxNo = "91110000W4CHANNEL01";
        // An unknown tax number falls back to DK_TYPE_CERT. After saving dk_type 5, both getDkType
        // and getDownDkType give 5 even though down_dk_type is empty.
        assertEquals(DeductionConstant.DK_TYPE_CERT, DeductionConstant.getDkType(taxNo));
        saveTaxpayer(taxNo, "1", "5", "");
        assertEquals("5", DeductionConstant.getDkType(taxNo));
        assertEquals("5", DeductionConstant.getDownDkType(taxNo));
        // Listing the tax number under leqi_taxno_collect_etax turns the down channel into 4. The
        // setting is cleared again so later tests see it empty.
        TestEnv.setConfig("rim_deduction", "leqi_taxno_collect_etax", taxNo);
        assertEquals("4", DeductionConstant.getDownDkType(taxNo));
        TestEnv.setConfig("rim_deduction", "leqi_taxno_collect_etax", "");
        assertEquals("5", DeductionConstant.getRecordedDkType(taxNo));

        // Round trip over six modes: getDeductionPurpose splits a mode into a pair, and
        // getDeductibleMode rebuilds it when given right then left, so the pair order is reversed
        // in the call.
        for (String mode : new String[] {"1", "-1", "4", "-4", "2", "-2"}) {
            org.apache.commons.lang3.tuple.Pair<String, String> purpose = DeductionConstant.getDeductionPurpose(mode);
            assertEquals(mode, DeductionConstant.getDeductibleMode(purpose.getRight(), purpose.getLeft()));
        }
        // -1 maps to 0, 4 stays 4, and null becomes an empty string.
        assertEquals("0", DeductionConstant.changeAuthenticateFlag("-1"));
        assertEquals("4", DeductionConstant.changeAuthenticateFlag("4"));
        assertEquals("", DeductionConstant.changeAuthenticateFlag(null));
        assertEquals("2", DeductionConstant.getDeductionPurposeByQueryType("readyselect_undeduction"));
        assertEquals("3", DeductionConstant.getDeductionPurposeByQueryType("drawback"));
        // Query type undeduction with unselect on invoice type 4 gives mode -4.
        assertEquals("-4", DeductionConstant.getSelectParamJson("undeduction", "deduction_unselect", 4L).getString("deductibleMode"));
        // Drawback select on type 21 gives mode 2 and billType 1.
        JSONObject customs = DeductionConstant.getSelectParamJson("drawback", "deduction_select", 21L);
        assertEquals("2", customs.getString("deductibleMode"));
        assertEquals("1", customs.getString("billType"));
        // messageId is used when present; otherwise a non-empty id is made up.
        assertEquals("r1", DeductionConstant.getRequestId(JSON.parseObject("{\"messageId\":\"r1\"}")));
        assertFalse(DeductionConstant.getRequestId(new JSONObject()).isEmpty());
        // An empty target tax number resolves to the org's own. A given one, X1, sets the left
        // value of the pair to true.
        assertEquals(TestEnv.TAX_NO, DeductionConstant.getTargetTaxNo("", orgId).getRight());
        assertTrue(DeductionConstant.getTargetTaxNo("X1", orgId).getLeft());
    }

    @Test
    @DisplayName("R4 select request of a stored customs bill takes the org's tax number and the effective tax")
    void createSelectJson() {
        // createSelectJson is expected to take the buyer tax number from the org and the invoice
        // number as customDeclarationNo. It should give a two-decimal effective tax of 13.00 from
        // the total tax, and notDeductibleType from its third argument rather than the record's 1.
        DynamicObject customs = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
        customs.set("invoice_type", InputInvoiceTypeEnum.HGJKS.getCode());
        customs.set("invoice_no", "220120240000000001");
        customs.set("org", orgId);
        customs.set("total_tax_amount", "13");
        customs.set("invoice_date", DateUtils.stringToDate("2024-03-01", "yyyy-MM-dd"));
        customs.set("deduction_purpose", "2");
        customs.set("not_deductible_type", "1");
        JSONObject json = DeductionConstant.createSelectJson(customs, "2", "3");
        assertEquals(TestEnv.TAX_NO, json.getString("buyerTaxNo"));
        assertEquals("220120240000000001", json.getString("customDeclarationNo"));
        assertEquals("13.00", json.getString("effectiveTaxAmount"));
        assertEquals("3", json.getString("notDeductibleType"));
        assertEquals("21", json.getString("invoiceType"));
    }

    @Test
    @DisplayName("R5 statistics types expand to invoice types")
    void statisticsTypes() {
        // Statistics type 4 expands to 4, 2, 26 in that order, and 42 expands to 3, 1, 27. Type 2
        // has no expansion and gives null rather than an empty list.
        assertEquals(Arrays.asList(4L, 2L, 26L), DeductInvoiceTypeEnum.getActualInvoiceTypes("4"));
        assertEquals(Arrays.asList(3L, 1L, 27L), DeductInvoiceTypeEnum.getActualInvoiceTypes("42"));
        assertNull(DeductInvoiceTypeEnum.getActualInvoiceTypes("2"));
    }
}
