/*
 * Drives the deduction services on one buyer tax number in a test environment and checks the
 * rim_invoice rows, type records, select logs, down logs and cache entries they leave. Setup
 * creates an org plus a taxpayer record with an enabled sign-in account. The download helper first
 * loads invoices into the cloud server so the tax service knows them, then saves them locally and
 * maps invoice numbers to serial numbers. Tests then change selection state through setFlags and
 * the services, and read results back by invoice number through row(), so invoice numbers must be
 * unique across the whole class because all tests share one database.
 */
package kd.imc.rim.common.invoice.deduction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.TestEnv;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import standin.InvoiceCloudServer;

/**
 * The local deduction data of a tax number on the first channel (dk type 4): its invoices come from
 * the invoice-cloud stand-in. Each test keeps to its own invoice numbers and tax period.
 */
class LocalDeductionTest {

    /**
     * Buyer tax number of every invoice built by inv() and the tax number handed to the services;
     * other tax numbers appear only where a test needs a second taxpayer.
     */
    private static final String TAX = "91110000W4DEDUCT01";
    /**
     * row() returns only these columns, so a test needing another rim_invoice column queries it
     * itself, as agricHandling does.
     */
    private static final String FIELDS = "id,serial_no,invoice_no,authenticate_flag,tax_period,deduction_purpose,"
            + "not_deductible_type,effective_tax_amount,transport_deduction,agric_handle_status,auto_select_num,deduction_flag";
    /**
     * Returned by TestEnv.init; each load call hands it either a periods map or invoices for the
     * tax service to know.
     */
    private static InvoiceCloudServer cloud;
    private static long org;
    /**
     * Instance fields, created anew for each test method under JUnit's default per-method
     * lifecycle.
     */
    private final DeductInvoiceOperateService ops = new DeductInvoiceOperateService();
    private final ReadyDeductConfirmService ready = new ReadyDeductConfirmService();

    @BeforeAll
    static void init() {
        cloud = TestEnv.init();
        // Dk type 4, auth type 4 and an enabled account (enable 1); loginStatus expects this
        // account to be reported as signed in.
        org = taxpayer("w4_deduct", TAX, "4", "4", "13800000041", "1");
    }

    /** An org with the tax number, its taxpayer record on the channel, and a sign-in account for the tax service when given (enabled or not). */
    private static long taxpayer(String number, String taxNo, String dkType, String authType, String account, String enable) {
        long orgId = TestEnv.saveOrg(number, "抵扣测试" + number, taxNo);
        DynamicObject base = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_baseinfo");
        base.set("number", taxNo);
        base.set("name", "抵扣测试" + number);
        base.set("dk_type", dkType);
        base.set("authtype", authType);
        // The taxpayer record is saved before saveAccount is given it.
        SaveServiceHelper.save(new DynamicObject[] {base});
        // A null account skips the account entirely, which the certificate taxpayer in loginStatus
        // relies on.
        if (account != null) {
            TestEnv.saveAccount(base, account, enable);
        }
        // Every taxpayer gets the current period 202403, which pushSelection later expects as the
        // tax period of invoices the tax service selected.
        cloud.load(JSON.parse("{\"periods\":{\"" + taxNo + "\":\"202403\"}}"), null);
        return orgId;
    }

    /** A checked invoice bought by TAX: tax amount = tax, amount = 10 × tax. */
    private static JSONObject inv(String type, String no, int tax) {
        // Fixed date, status and checked state; tests override fields such as checkStatus,
        // invoiceDate or buyerTaxNo after building.
        JSONObject json = JSON.parseObject("{\"invoiceDate\":\"2024-03-05\",\"invoiceStatus\":\"0\",\"checkStatus\":\"1\","
                + "\"salerTaxNo\":\"91110000MA00000002\",\"salerName\":\"销方公司\",\"buyerName\":\"抵扣测试\"}");
        json.put("invoiceType", type);
        // Only types 4 and 21 carry an invoice code; other types keep an empty code and use a long
        // invoice number instead, as the type 26 and 27 calls do.
        json.put("invoiceCode", "4".equals(type) || "21".equals(type) ? "1100240041" : "");
        json.put("invoiceNo", no);
        json.put("buyerTaxNo", TAX);
        // For tax 13 this gives tax 13, amount 130 and total 143; later sums such as 13 + 26 = 39
        // come from the tax field, and 130 + 260 = 390 from the amount.
        json.put("totalTaxAmount", tax);
        json.put("invoiceAmount", tax * 10);
        json.put("totalAmount", tax * 11);
        return json;
    }

    /** Downloads the invoices: the tax service knows them, and they are saved locally. Serial numbers by invoice number. */
    private Map<String, String> download(JSONObject... invoices) {
        JSONArray known = new JSONArray();
        for (JSONObject invoice : invoices) {
            // Clones are loaded, so the cloud's copies and the objects later passed to saveLocal
            // are separate instances.
            known.add(invoice.clone());
        }
        cloud.load(known, null);
        return saveLocal(invoices);
    }

    private Map<String, String> saveLocal(JSONObject... invoices) {
        // Saved through the download-save path for org and TAX; the row lookups right after it are
        // made without waiting.
        ops.asyncSaveDownInvoice(new ArrayList<>(Arrays.asList(invoices)), org, String.valueOf(TestEnv.USER_ID), TAX);
        Map<String, String> serials = new LinkedHashMap<>();
        for (JSONObject invoice : invoices) {
            // Looks rows up by invoice number alone, which is why invoice numbers may not repeat
            // between tests.
            serials.put(invoice.getString("invoiceNo"), row(invoice.getString("invoiceNo")).getString("serial_no"));
        }
        return serials;
    }

    private static DynamicObject row(String invoiceNo) {
        // saveDownloaded polls this until it is non-null, treating a null result as not yet saved.
        return QueryServiceHelper.queryOne("rim_invoice", FIELDS, new QFilter("invoice_no", "=", invoiceNo).toArray());
    }

    private static JSONObject flag(String serialNo, String flag, String period, String purpose) {
        // Null period or purpose values are put as they are, which is how cancel entries are
        // built.
        JSONObject json = new JSONObject();
        json.put("serial_no", serialNo);
        json.put("authenticate_flag", flag);
        json.put("tax_period", period);
        json.put("deduction_purpose", purpose);
        return json;
    }

    private void setFlags(String mode, JSONObject... flags) {
        // The mode is passed through unchanged. Casting to Object[] makes Arrays.asList yield a
        // List<Object>, the type JSONArray's list constructor takes; with no entries an empty
        // batch is sent.
        ops.updateBatchSelectedInvoice(new JSONArray(Arrays.asList((Object[]) flags)), mode, TAX);
    }

    private static Date period(String yyyyMM) {
        // Builds expected tax_period values from yyyyMM text with the same parser throughout, so
        // date comparisons line up.
        return DateUtils.stringToDate(yyyyMM, "yyyyMM");
    }

    private static void assertAmount(String expected, Object actual) {
        // Compares with compareTo so scale is ignored: 8.10 equals a stored 8.1. String.valueOf
        // lets it accept a BigDecimal, Integer or String.
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(String.valueOf(actual))), "amount " + actual);
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls at most 100 times at 50 ms, about five seconds, then checks once more so a timeout
        // fails the test instead of passing silently.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    @DisplayName("L1 deduction page queries: main rows, and main rows merged with their type records")
    void queries() {
        // One type 4 and one type 26 invoice, checked through all three query methods with the
        // same filter.
        download(inv("4", "W4L10001", 13), inv("26", "24110000W4L100000002", 26));
        QFilter[] filters = new QFilter("invoice_no", "in", Arrays.asList("W4L10001", "24110000W4L100000002")).toArray();
        List<Map<String, Object>> vat = ops.queryVatDeductInvoiceData(filters, "id,serial_no,invoice_type,invoice_no,invoice_code");
        assertEquals(2, vat.size());
        assertEquals(2, ops.queryDeductMainInvoiceData(filters, "id,serial_no").size());
        List<Map<String, Object>> merged = ops.queryNoVatDedectInvoiceData(filters, "id,serial_no,invoice_type,invoice_no,org");
        assertEquals(2, merged.size());
        // The merged rows must carry items and saler_name even though the requested field list
        // names neither.
        assertTrue(merged.stream().allMatch(m -> m.containsKey("items") && "销方公司".equals(m.get("saler_name"))), merged.toString());
        // An unmatched filter gives an empty list rather than null.
        assertTrue(ops.queryNoVatDedectInvoiceData(new QFilter("invoice_no", "=", "W4NONE").toArray(), "id,serial_no").isEmpty());
    }

    @Test
    @DisplayName("L2 selection state: ready, selected as not deductible, a stale cancel ignored, then cancelled")
    void selectionState() {
        Map<String, String> s = download(inv("4", "W4L20001", 13), inv("4", "W4L20002", 5));
        String a = s.get("W4L20001");
        String b = s.get("W4L20002");
        // Mode 5 with flag 4 readies invoice a; the purpose was passed as null yet the row is
        // expected to hold 1.
        setFlags("5", flag(a, "4", "202311", null));
        assertEquals("4", row("W4L20001").getString("authenticate_flag"));
        assertEquals("1", row("W4L20001").getString("deduction_purpose"));
        JSONObject select = flag(a, "1", "202311", "2");
        // Selection with purpose 2 and a not-deductible type; operate_time is now, and the two
        // cancels below are ordered against it.
        select.put("not_deductible_type", "1");
        select.put("operate_time", new Date());
        setFlags("4", select);
        DynamicObject selected = row("W4L20001");
        assertEquals("1", selected.getString("authenticate_flag"));
        assertEquals("2", selected.getString("deduction_purpose"));
        assertEquals("1", selected.getString("not_deductible_type"));
        assertEquals(period("202311"), selected.getDate("tax_period"));
        // The type record in rim_inv_special is expected to take the same flag and purpose as the
        // main row.
        DynamicObject detail = QueryServiceHelper.queryOne("rim_inv_special", "authenticate_flag,deduction_purpose",
                new QFilter("serial_no", "=", a).toArray());
        assertEquals("1", detail.getString("authenticate_flag"));
        assertEquals("2", detail.getString("deduction_purpose"));

        JSONObject stale = flag(a, "0", null, null);
        // An hour older than the selection, this cancel is ignored and the flag stays 1.
        stale.put("operate_time", new Date(System.currentTimeMillis() - 3600_000L));
        setFlags("-1", stale);
        assertEquals("1", row("W4L20001").getString("authenticate_flag"));
        JSONObject cancel = flag(a, "0", null, null);
        // One second newer than the selection, so this cancel applies and clears flag, period and
        // purpose, the purpose to an empty string rather than null.
        cancel.put("operate_time", new Date(System.currentTimeMillis() + 1000L));
        setFlags("-1", cancel);
        DynamicObject cancelled = row("W4L20001");
        assertEquals("0", cancelled.getString("authenticate_flag"));
        assertNull(cancelled.getDate("tax_period"));
        assertEquals("", cancelled.getString("deduction_purpose"));
        setFlags("1");

        // a batch cancel gives each type record the preset purpose of its own main record
        setFlags("1", flag(a, "1", "202311", "2"), flag(b, "1", "202311", "2"));
        for (DynamicObject main : BusinessDataServiceHelper.load("rim_invoice", "id", new QFilter("serial_no", "in", s.values()).toArray())) {
            // Different presets, 1 for a and 2 for b, so each type record can be matched to its
            // own main record after the cancel.
            main.set("preset_deduction_purpose", a.equals(main.getString("serial_no")) ? "1" : "2");
            SaveServiceHelper.save(new DynamicObject[] {main});
        }
        setFlags("-1", flag(a, "0", null, null), flag(b, "0", null, null));
        for (String serialNo : s.values()) {
            DynamicObject typeRecord = QueryServiceHelper.queryOne("rim_inv_special", "deduction_purpose", new QFilter("serial_no", "=", serialNo).toArray());
            assertEquals(a.equals(serialNo) ? "1" : "2", typeRecord.getString("deduction_purpose"));
        }

        // 勾选中：自动勾选计数；恢复时只处理勾选中的发票
        Map<String, String> selecting = new HashMap<>();
        selecting.put(a, "5");
        // The three-argument call also counts an automatic selection: a gets flag 5 and
        // auto_select_num 1.
        ops.updateMainInvoiceSelecting(selecting, "1", "2");
        assertEquals("5", row("W4L20001").getString("authenticate_flag"));
        assertEquals(1, row("W4L20001").getInt("auto_select_num"));
        Map<String, String> restore = new HashMap<>();
        restore.put(a, "0");
        restore.put(b, "1");
        // b is not in the selecting state, so only a is restored; b keeps the 0 left by the
        // earlier cancel rather than taking the 1 it is mapped to.
        ops.updateMainInvoiceSelecting(restore, "0");
        assertEquals("0", row("W4L20001").getString("authenticate_flag"));
        assertEquals("0", row("W4L20002").getString("authenticate_flag"));

        Map<String, String> handing = new HashMap<>();
        handing.put(a, "3");
        // a gets handling status 3.
        ops.updateMainInvoiceHanding(handing, "1");
        assertEquals("3", row("W4L20001").getString("agric_handle_status"));
        handing.put(a, "0");
        handing.put(b, "0");
        // Reset with both at 0: a goes back to 0, while b, never handled, keeps its empty status.
        ops.updateMainInvoiceHanding(handing, "0");
        assertEquals("0", row("W4L20001").getString("agric_handle_status"));
        assertEquals("", row("W4L20002").getString("agric_handle_status"));
    }

    @Test
    @DisplayName("L2 agricultural handling sets the handling type, purchase mark and effective tax")
    void agricHandling() {
        // Two type 1 invoices, each with tax 9 and amount 90.
        Map<String, String> s = download(inv("1", "W4L20011", 9), inv("1", "W4L20012", 9));
        JSONObject first = new JSONObject();
        first.put("serial_no", s.get("W4L20011"));
        first.put("deduction_purpose", "1");
        first.put("effective_tax_amount", "8.10");
        // Handling type 13 with an explicit effective tax of 8.10.
        ops.updateAgricHandleInvoice(new JSONArray(Arrays.asList(first)), "13", TAX);
        JSONObject second = new JSONObject();
        second.put("serial_no", s.get("W4L20012"));
        second.put("deduction_purpose", "1");
        second.put("agric_partial_amount", "50");
        // Handling type 16 with a partial amount of 50 and no effective tax given.
        ops.updateAgricHandleInvoice(new JSONArray(Arrays.asList(second)), "16", TAX);
        DynamicObject favoured = QueryServiceHelper.queryOne("rim_invoice",
                "agric_handle_status,agric_prehandletype,purchase_ticket,effective_tax_amount,authenticate_flag,deduction_flag",
                new QFilter("serial_no", "=", s.get("W4L20011")).toArray());
        // Type 13 is expected to give handled status 1, prehandle type 1, purchase mark 1 and
        // deduction flag 1, keeping the given effective tax of 8.10.
        assertEquals("1", favoured.getString("agric_handle_status"));
        assertEquals("1", favoured.getString("agric_prehandletype"));
        assertEquals("1", favoured.getString("purchase_ticket"));
        assertAmount("8.10", favoured.get("effective_tax_amount"));
        assertEquals("1", favoured.getString("deduction_flag"));
        // Read from rim_inv_ordinary, the type record of these invoices; type 16 is expected to
        // give prehandle type 3, purchase mark 2 and the partial amount 50.
        DynamicObject partial = QueryServiceHelper.queryOne("rim_inv_ordinary", "agric_prehandletype,purchase_ticket,agric_partial_amount",
                new QFilter("serial_no", "=", s.get("W4L20012")).toArray());
        assertEquals("3", partial.getString("agric_prehandletype"));
        assertEquals("2", partial.getString("purchase_ticket"));
        assertAmount("50", partial.get("agric_partial_amount"));
    }

    @Test
    @DisplayName("L3 downloaded invoices are saved; a known one only takes the tax service's deduction state")
    void saveDownloaded() throws InterruptedException {
        Map<String, String> s = download(inv("4", "W4L30001", 13), inv("26", "24110000W4L300000002", 26));
        DynamicObject saved = row("W4L30001");
        // A freshly downloaded invoice is expected to be deductible, with effective tax equal to
        // its tax amount of 13.
        assertEquals("1", saved.getString("deduction_flag"));
        assertAmount("13", saved.get("effective_tax_amount"));
        JSONObject update = inv("4", "W4L30001", 13);
        // The same invoice number again, now carrying the tax service's deduction state: flag 1,
        // period 202310, purpose 1.
        update.put("allowDeduction", "1");
        update.put("authenticateFlag", "1");
        update.put("taxPeriod", "202310");
        update.put("deductionPurpose", "1");
        InvoiceSaveService service = InvoiceSaveService.newInstance("4");
        // A known invoice is updated rather than saved anew: the pair is true with its existing
        // serial number, and its period becomes 202310.
        Pair<Boolean, String> updated = ops.isUpdateDownInvoice(service, 4L, update);
        assertTrue(updated.getLeft());
        assertEquals(s.get("W4L30001"), updated.getRight());
        assertEquals(period("202310"), row("W4L30001").getDate("tax_period"));
        // For the known type 26 invoice handleTaxFullInvoice returns its serial number; for an
        // unknown invoice it returns an empty string.
        assertEquals(s.get("24110000W4L300000002"),
                ops.handleTaxFullInvoice(service, inv("26", "24110000W4L300000002", 26)));
        assertFalse(ops.isUpdateDownInvoice(service, 4L, inv("4", "W4L30009", 1)).getLeft());
        assertEquals("", ops.handleTaxFullInvoice(service, inv("4", "W4L30009", 1)));
        JSONObject noNumber = inv("4", "", 1);
        // An empty invoice number matches nothing, so no update.
        assertFalse(ops.isUpdateDownInvoice(service, 4L, noNumber).getLeft());

        ops.saveDownInvoice(new ArrayList<>(Arrays.asList(inv("4", "W4L30003", 3))), org, "100", TAX);
        // This save is polled for rather than read at once, since the test does not assume it has
        // finished when the call returns.
        waitFor(() -> row("W4L30003") != null);
    }

    @Test
    @DisplayName("L4 transport invoices: ready, confirmed for the period with a select log, then cancelled")
    void transportDeduction() {
        List<String> serials = new ArrayList<>();
        for (String no : new String[] {"24110000W4L400000001", "24110000W4L400000002"}) {
            JSONObject invoice = inv("27", no, 9);
            invoice.put("invoiceDate", "2025-05-01");
            invoice.put("org_id", org);
            // Type 27 invoices dated 2025 with a transport item and org_id, saved directly instead
            // of downloaded; each save result supplies the serial number.
            invoice.put("items", JSON.parseArray("[{\"goodsName\":\"*运输服务*客运服务费\",\"detailAmount\":\"90\",\"taxAmount\":\"9\"}]"));
            serials.add(InvoiceSaveService.newInstance("27").save(invoice).getSerialNo());
        }
        // A newly saved transport invoice starts with transport_deduction 0.
        assertEquals("0", row("24110000W4L400000001").getString("transport_deduction"));
        // A mid-month date; the asserts expect it stored as period 202312.
        Date taxPeriod = DateUtils.stringToDate("2023-12-15", "yyyy-MM-dd");
        // The asserts expect transport_deduction 2, deduction_purpose 4 and period 202312 on each
        // row after this call.
        ops.transportDeductBySerialNo(serials, "2", taxPeriod, "5", "W4B4READY", "1", false);
        DynamicObject readied = row("24110000W4L400000001");
        assertEquals("2", readied.getString("transport_deduction"));
        assertEquals("4", readied.getString("deduction_purpose"));
        assertEquals(period("202312"), readied.getDate("tax_period"));
        // The ready summary counts both invoices and lists their ids, which the confirm step takes
        // as input.
        Map<String, Object> calc = ready.getCalcNumAndAmount(org, null, TAX, period("202312"));
        assertEquals(2, calc.get("ready_calc_num"));
        @SuppressWarnings("unchecked")
        List<Long> ids = (List<Long>) calc.get("ids");

        // Confirming moves both to transport_deduction 1, returns a batch number, and the
        // summary's count moves to ready_calc_num1.
        JSONObject result = ready.transportDeduct(ids, "1", taxPeriod);
        String batchNo = result.getJSONArray("batchNoList").getString(0);
        assertEquals("1", row("24110000W4L400000002").getString("transport_deduction"));
        assertEquals(2, ready.getCalcNumAndAmount(org, null, TAX, period("202312")).get("ready_calc_num1"));
        DynamicObject log = QueryServiceHelper.queryOne("rim_select_log", "select_type,tax_no,tax_period",
                new QFilter("batch_no", "=", batchNo).toArray());
        // The batch writes a select log with select_type 4 and one account row per serial number,
        // each with purpose 6.
        assertEquals("4", log.getString("select_type"));
        assertEquals(TAX, log.getString("tax_no"));
        DynamicObjectCollection accounts = QueryServiceHelper.query("rim_select_account", "serial_no,deduction_purpose",
                new QFilter("batch_no", "=", batchNo).toArray());
        assertEquals(new HashSet<>(serials), accounts.stream().map(r -> r.getString("serial_no")).collect(Collectors.toSet()));
        assertEquals("6", accounts.get(0).getString("deduction_purpose"));
        // Confirming the same ids a second time is refused with errcode 0010.
        assertEquals("0010", ready.transportDeduct(ids, "1", taxPeriod).getString("errcode"));

        // Cancelling only the first serial with the trailing true clears its state and period and
        // writes one account row under the cancel batch.
        ops.transportDeductBySerialNo(serials.subList(0, 1), "0", taxPeriod, "-6", "W4B4CANCEL", "2", true);
        DynamicObject cancelled = row("24110000W4L400000001");
        assertEquals("0", cancelled.getString("transport_deduction"));
        assertNull(cancelled.getDate("tax_period"));
        assertEquals(1, QueryServiceHelper.query("rim_select_account", "id",
                new QFilter("batch_no", "=", "W4B4CANCEL").toArray()).size());
    }

    @Test
    @DisplayName("L5 login state of tax numbers: signed in, no account configured, no login needed")
    void loginStatus() {
        String noAccount = "91110000W4NOACCT01";
        String cert = "91110000W4CERT0001";
        // Has an account, but it is saved with enable 0.
        taxpayer("w4_noacct", noAccount, "4", "4", "13800000043", "0");
        // Auth type 1 and no account at all.
        taxpayer("w4_cert", cert, "4", "1", null, null);
        JSONObject cache = new JSONObject();
        for (String taxNo : new String[] {TAX, noAccount, cert}) {
            cache.put(taxNo, new JSONObject());
        }
        // False because one of the three is not signed in; each tax number's cache entry is filled
        // with check_result, plus account or check_msg.
        assertFalse(DeductInvoiceOperateService.bathchCheckTaxLoginStatus(new HashSet<>(cache.keySet()), cache));
        assertEquals("1", cache.getJSONObject(TAX).getString("check_result"));
        assertEquals("13800000041", cache.getJSONObject(TAX).getString("account"));
        assertEquals("0", cache.getJSONObject(noAccount).getString("check_result"));
        assertFalse(cache.getJSONObject(noAccount).getString("check_msg").isEmpty());
        // The auth type 1 taxpayer passes without any account.
        assertEquals("1", cache.getJSONObject(cert).getString("check_result"));
        JSONObject signedIn = new JSONObject();
        signedIn.put(TAX, new JSONObject());
        // With only TAX in the set the check succeeds.
        assertTrue(DeductInvoiceOperateService.bathchCheckTaxLoginStatus(new HashSet<>(signedIn.keySet()), signedIn));
        // An empty set gives true whatever the cache holds.
        assertTrue(DeductInvoiceOperateService.bathchCheckTaxLoginStatus(new HashSet<>(), cache));
        assertFalse(DeductInvoiceOperateService.isManualChooseMode());
    }

    @Test
    @DisplayName("L6 counts and tax amounts of ready and selected invoices of a period")
    void countsAndAmounts() {
        JSONObject unchecked = inv("4", "W4L60005", 100);
        // Readied with the others below, but unchecked, so it must stay out of the counts.
        unchecked.put("checkStatus", "0");
        Map<String, String> s = download(inv("4", "W4L60001", 13), inv("26", "24110000W4L600000002", 26),
                inv("4", "W4L60003", 7), inv("4", "W4L60004", 4), unchecked);
        setFlags("5", flag(s.get("W4L60001"), "4", "202311", "1"), flag(s.get("24110000W4L600000002"), "4", "202311", "1"),
                flag(s.get("W4L60004"), "4", "202311", "2"), flag(s.get("W4L60005"), "4", "202311", "1"));
        // W4L60003 is selected with flag 1 and purpose 1; the asserts count it under the fields
        // ending in 1: one invoice, tax 7.
        setFlags("1", flag(s.get("W4L60003"), "1", "202311", "1"));
        Map<String, Object> deduct = ready.getDeductNumAndAmount(org, null, TAX, period("202311"));
        assertEquals(2, deduct.get("selected_deduct_num"));
        // 13 + 26 = 39; the unchecked invoice's 100 is left out.
        assertAmount("39", deduct.get("selected_deduct_amount"));
        assertEquals(1, deduct.get("selected_deduct_num1"));
        assertAmount("7", deduct.get("selected_deduct_amount1"));
        // The ids are exactly the two counted ready invoices.
        assertEquals(new HashSet<>(Arrays.asList(row("W4L60001").getLong("id"), row("24110000W4L600000002").getLong("id"))),
                new HashSet<>((List<?>) deduct.get("ids")));
        Map<String, Object> undeduct = ready.getUndeductNumAndAmount(org, null, TAX, period("202311"));
        // W4L60004 is the only ready invoice with purpose 2; no selected invoice has purpose 2.
        assertEquals(1, undeduct.get("selected_undeduct_num"));
        assertEquals(0, undeduct.get("selected_undeduct_num1"));
        Map<String, Object> electric = ready.queryDeductReadySelect(Arrays.asList(org), null, TAX, period("202311"),
                new Long[] {26L}, "1");
        assertEquals(1, electric.get("deduct_ready_select_num"));
        // A period with nothing ready or selected counts zero.
        assertEquals(0, ready.queryDeductSelected(org, null, TAX, period("202312"), null).get("deduct_selected_num"));
        // A null org gives null instead of a map.
        assertNull(ready.getDeductNumAndAmount(null, null, TAX, period("202311")));
    }

    @Test
    @DisplayName("L7 a ready batch is pushed to the tax service: selected ones follow, a refused one stays ready")
    void pushSelection() {
        Map<String, String> s = download(inv("4", "W4L70001", 13), inv("26", "24110000W4L700000002", 26));
        // W4L70003 is saved locally without being loaded into the cloud, so the tax service
        // refuses it.
        s.putAll(saveLocal(inv("4", "W4L70003", 3)));
        setFlags("5", s.values().stream().map(serial -> flag(serial, "4", "202311", "1")).toArray(JSONObject[]::new));
        String ids = s.keySet().stream().map(no -> String.valueOf(row(no).getLong("id"))).collect(Collectors.joining(","));
        // The push reports two successes and one failure; selected rows take flag 1 and the
        // current period 202403 from setup, not the 202311 they were readied with.
        JSONObject result = ready.getBatchSelectDeductAndPush(TAX, ids, "1", org, null, "1");
        JSONObject data = result.getJSONObject("data");
        assertEquals(2, data.getJSONArray("success").size(), result.toJSONString());
        assertEquals(1, data.getJSONArray("fail").size());
        DynamicObject selected = row("W4L70001");
        assertEquals("1", selected.getString("authenticate_flag"));
        assertEquals(period("202403"), selected.getDate("tax_period"));
        assertEquals("1", row("24110000W4L700000002").getString("authenticate_flag"));
        // The refused invoice stays ready at flag 4.
        assertEquals("4", row("W4L70003").getString("authenticate_flag"));
        String batchNo = data.getJSONArray("batchNoList").getString(0);
        // The batch log is expected to have handle_status 1; each account row records
        // select_result 1 for success and 2 for the refused invoice.
        assertEquals("1", QueryServiceHelper.queryOne("rim_select_log", "handle_status",
                new QFilter("batch_no", "=", batchNo).toArray()).getString("handle_status"));
        Map<String, String> results = QueryServiceHelper.query("rim_select_account", "serial_no,select_result",
                new QFilter("batch_no", "=", batchNo).toArray()).stream()
                .collect(Collectors.toMap(r -> r.getString("serial_no"), r -> r.getString("select_result")));
        assertEquals("1", results.get(s.get("W4L70001")));
        assertEquals("2", results.get(s.get("W4L70003")));
        // An empty id list is answered with errcode 0001.
        assertEquals("0001", ready.getBatchSelectDeductAndPush(TAX, "", "1", org, null, "1").getString("errcode"));
        // 撤销勾选时按设置退回勾选前的待勾选状态
        TestEnv.setConfig("rim_deduction", "reset_readyselect", "1");
        // The setting is cleared in finally so later tests see the default cancel behaviour.
        try {
            setFlags("-1", flag(s.get("W4L70001"), "0", null, null));
        } finally {
            TestEnv.setConfig("rim_deduction", "reset_readyselect", "");
        }
        // With the setting on, the cancel returns the invoice to ready at 4 instead of 0.
        assertEquals("4", row("W4L70001").getString("authenticate_flag"));
        String selectedIds = String.valueOf(row("24110000W4L700000002").getLong("id"));
        // Pushing an invoice that is already selected gives errcode 0010.
        assertEquals("0010", ready.getBatchSelectDeductAndPush(TAX, selectedIds, "1", org, null, "1").getString("errcode"));

        // 统计表已生成的税号不能再勾选
        String locked = "91110000W4LOCKED01";
        long lockedOrg = taxpayer("w4_locked", locked, "4", "4", "13800000042", "1");
        JSONObject create = new JSONObject();
        create.put("taxNo", locked);
        new NewEtaxDeductService(lockedOrg).createStatisticTable(create);
        // Once the statistic table exists for that tax number, the push is refused with errcode
        // 0004.
        assertEquals("0004", ready.getBatchSelectDeductAndPush(locked, ids, "1", lockedOrg, null, "1").getString("errcode"));
    }

    @Test
    @DisplayName("L8 the period's statistics and invoice list are exported to a workbook")
    void exportStatistics() throws Exception {
        Map<String, String> s = download(inv("4", "W4L80001", 13), inv("26", "24110000W4L800000002", 26));
        JSONObject undeduct = flag(s.get("24110000W4L800000002"), "1", "202402", "2");
        undeduct.put("not_deductible_type", "1");
        // Period 202402: a deductible type 4 invoice with tax 13 and a type 26 invoice marked not
        // deductible with type 1 and tax 26.
        setFlags("1", flag(s.get("W4L80001"), "1", "202402", "1"), undeduct);
        JSONObject invoices = DeductStatisticsService.queryTaxPeriodInvoices(TAX, "202402");
        JSONArray statistics = DeductStatisticsService.createStatistics("202402", TAX);
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            // The statistics sheet counts one deductible and one not; its rows start at index 5
            // with the special invoice line.
            JSONObject counts = DeductStatisticsService.createStatisticsSheet(wb, "统计", new Date(), "抵扣测试", TAX, "202402", statistics);
            assertEquals(1, counts.getIntValue("deductNum"));
            assertEquals(1, counts.getIntValue("unDeductNum"));
            assertEquals("增值税专用发票", wb.getSheet("统计").getRow(5).getCell(0).getStringCellValue());
            // The total line is the last statistics entry, so its row index is 5 + size - 1;
            // column 3 is expected to hold 13 and column 6 hold 26.
            org.apache.poi.xssf.usermodel.XSSFRow totalRow = wb.getSheet("统计").getRow(5 + statistics.size() - 1);
            assertEquals("合计", totalRow.getCell(0).getStringCellValue());
            assertAmount("13", totalRow.getCell(3).getStringCellValue());
            assertAmount("26", totalRow.getCell(6).getStringCellValue());
            JSONObject listed = DeductStatisticsService.createInvoicesSheet(wb, "清单", invoices, org, TAX);
            assertEquals(1, listed.getIntValue("deductNum"));
            assertEquals(1, listed.getIntValue("unDeductNum"));
            assertEquals("已勾选", wb.getSheet("清单").getRow(1).getCell(9).getStringCellValue());
            // The order of the listed data is not fixed, so the row of the non-deductible invoice
            // is picked from the first entry's purpose: row 1 if it is purpose 2, otherwise row 2.
            int undeducted = "2".equals(invoices.getJSONArray("data").getJSONObject(0).getString("deductionPurpose")) ? 1 : 2;
            org.apache.poi.xssf.usermodel.XSSFRow listRow = wb.getSheet("清单").getRow(undeducted);
            assertEquals("正常", listRow.getCell(8).getStringCellValue());
            assertEquals("用于非增值税应税项目", listRow.getCell(12).getStringCellValue());
            assertEquals("正常", listRow.getCell(13).getStringCellValue());
        }
        // With a null first argument the export returns a file name containing .xlsx in data.
        JSONObject exported = DeductStatisticsService.exportData(null, invoices, org, TAX, "抵扣测试", new Date(), "统计表", "202402");
        assertTrue(exported.getString("data").contains(".xlsx"), exported.toJSONString());
        // a period with no invoices exports an empty list
        exported = DeductStatisticsService.exportData(null, DeductStatisticsService.queryTaxPeriodInvoices(TAX, "202401"), org,
                TAX, "抵扣测试", new Date(), "统计表", "202401");
        // Only the errcode is checked for this period.
        assertEquals("0000", exported.getString("errcode"), exported.toJSONString());
    }

    @Test
    @DisplayName("L9 selection log rows are written at once or in the background")
    void selectionLog() throws InterruptedException {
        JSONObject reply = JSON.parseObject("{\"errcode\":\"0000\"}");
        // Synchronous insert; the row is expected to have select_type 6, operate_type 7, the
        // period parsed from 202405, the given account, and the reply kept in result_json_tag.
        DeductStatisticsService.inserSelectLogSync("W4T9", "W4B9SYNC", TAX, org, "7", "202405", "1", "0", reply, "1",
                null, "1", "13800000041");
        DynamicObject log = QueryServiceHelper.queryOne("rim_select_log",
                "select_type,operate_type,tax_period,statistics_status,account,result_json_tag",
                new QFilter("batch_no", "=", "W4B9SYNC").toArray());
        assertEquals("6", log.getString("select_type"));
        assertEquals("7", log.getString("operate_type"));
        assertEquals(period("202405"), log.getDate("tax_period"));
        assertEquals("1", log.getString("statistics_status"));
        assertEquals("13800000041", log.getString("account"));
        assertTrue(log.getString("result_json_tag").contains("0000"));
        DeductStatisticsService.inserSelectLog("W4B9ASYNC", TAX, org, "8", "");
        // This insert runs in the background, so the test polls for the row; the empty period
        // leaves tax_period null.
        waitFor(() -> QueryServiceHelper.exists("rim_select_log", new QFilter("batch_no", "=", "W4B9ASYNC").toArray()));
        assertNull(QueryServiceHelper.queryOne("rim_select_log", "tax_period",
                new QFilter("batch_no", "=", "W4B9ASYNC").toArray()).getDate("tax_period"));
    }

    @Test
    @DisplayName("L10 period bookkeeping: local statistics, confirm and return, tax service states, selecting tasks")
    void periodBookkeeping() {
        JSONObject electric = inv("26", "24110000W4L1000000002", 26);
        Map<String, String> s = download(inv("4", "W4L100001", 13), electric);
        // Both selected for 202401, with purposes 1 and 2.
        setFlags("1", flag(s.get("W4L100001"), "1", "202401", "1"), flag(s.get("24110000W4L1000000002"), "1", "202401", "2"));
        assertEquals(2, DeductStatisticsService.getLocalDeductCount(TAX, "202401"));
        JSONArray statistics = DeductStatisticsService.createStatistics("202401", TAX);
        JSONObject special = statistics.getJSONObject(0);
        assertEquals("4", special.getString("invoiceType"));
        // The first entry is type 4 and counts one deductible and one not deductible.
        assertEquals(1, special.getIntValue("deductibleNum"));
        assertEquals(1, special.getIntValue("unDeductibleNum"));
        JSONObject total = statistics.getJSONObject(statistics.size() - 1);
        assertEquals("99", total.getString("invoiceType"));
        // The last entry, type 99, holds the totals: amounts 130 + 260 = 390 split between
        // deductible and not.
        assertAmount("390", total.getBigDecimal("deductibleAmount").add(total.getBigDecimal("unDeductibleAmount")));
        // The period is also accepted as 2024-01; an empty tax number gives empty data.
        assertEquals(2, DeductStatisticsService.queryTaxPeriodInvoices(TAX, "2024-01").getJSONArray("data").size());
        assertTrue(DeductStatisticsService.queryTaxPeriodInvoices("", "202401").getJSONArray("data").isEmpty());
        assertEquals(1, DeductStatisticsService.queryTableInvoices(Arrays.asList(s.get("W4L100001"))).getJSONArray("data").size());

        Date confirmTime = new Date();
        // State 2 with two periods joined by ';' confirms both invoices.
        DeductStatisticsService.updateDeduction(TAX, "2", "202401;202312", confirmTime);
        assertEquals("2", row("W4L100001").getString("authenticate_flag"));
        assertEquals("2", row("24110000W4L1000000002").getString("authenticate_flag"));
        // State 0 for 202401 returns them: flag 0, no period, local count 0.
        DeductStatisticsService.updateDeduction(TAX, "0", "202401", null);
        assertEquals("0", row("W4L100001").getString("authenticate_flag"));
        assertNull(row("W4L100001").getDate("tax_period"));
        assertEquals(0, DeductStatisticsService.getLocalDeductCount(TAX, "202401"));

        // 税局当期抵扣发票的状态写回本地
        JSONArray current = JSON.parseArray("[{\"invoiceCode\":\"1100240041\",\"invoiceNo\":\"W4L100001\",\"authenticateFlag\":\"1\","
                + "\"taxPeriod\":\"2024-01\",\"invoiceType\":\"4\"},{\"invoiceCode\":\"\",\"invoiceNo\":\"W4L10NONE\",\"authenticateFlag\":\"1\"}]");
        // The known invoice is matched by code and number and takes flag 2 as passed, not the
        // entry's 1, with period 202401; the unknown one is marked with lqStatus 2 in the passed
        // array itself.
        DeductStatisticsService.updateInvoiceStatus(current, "2", org);
        assertEquals("2", row("W4L100001").getString("authenticate_flag"));
        assertEquals(period("202401"), row("W4L100001").getDate("tax_period"));
        assertEquals("2", current.getJSONObject(1).getString("lqStatus"));

        // With a null second argument the org's own tax number comes back; with another org id,
        // that org's; org 0 gives null.
        assertEquals(TAX, DeductStatisticsService.getCompanyNameAndTaxNo(org, null).get("taxNo"));
        assertEquals(TestEnv.TAX_NO, DeductStatisticsService.getCompanyNameAndTaxNo(org, TestEnv.orgId()).get("taxNo"));
        assertNull(DeductStatisticsService.getCompanyNameAndTaxNo(0L, null));

        // 本地与税局份数不同时申请未勾选、已勾选发票表格
        QFilter downLogs = new QFilter("tax_no", "=", TAX);
        int before = QueryServiceHelper.query("rim_down_log", "id", downLogs.toArray()).size();
        // A tax service count of 1 adds no down log, while 5 adds at least one.
        DeductStatisticsService.updateUnselectInvoice(TAX, period("202401"), 1, org, "100");
        assertEquals(before, QueryServiceHelper.query("rim_down_log", "id", downLogs.toArray()).size());
        DeductStatisticsService.updateUnselectInvoice(TAX, period("202401"), 5, org, "100");
        assertTrue(QueryServiceHelper.query("rim_down_log", "id", downLogs.toArray()).size() > before);
    }

    @Test
    @DisplayName("L10 an asynchronous selection is a selecting task until its result comes")
    void selectingTask() {
        String lqTax = "91330000W4L10SEL01";
        // Taxpayer on the TAX_SUPPLIER_LQ channel with no auth type and no account.
        long lqOrg = taxpayer("w4_selecting", lqTax, DeductionConstant.TAX_SUPPLIER_LQ, null, null, null);
        List<JSONObject> invoices = new ArrayList<>(Arrays.asList(inv("4", "W4L100011", 13), inv("4", "W4L100012", 2)));
        // The buyer is switched to this tax number before loading and saving, so these invoices
        // belong to it.
        invoices.forEach(i -> i.put("buyerTaxNo", lqTax));
        cloud.load(JSON.parseArray(JSON.toJSONString(invoices)), null);
        ops.asyncSaveDownInvoice(invoices, lqOrg, String.valueOf(TestEnv.USER_ID), lqTax);
        setFlags("5", flag(row("W4L100011").getString("serial_no"), "4", "202403", "1"),
                flag(row("W4L100012").getString("serial_no"), "4", "202403", "1"));
        String ids = row("W4L100011").getLong("id") + "," + row("W4L100012").getLong("id");
        // No selecting task exists before the push.
        assertFalse(DeductStatisticsService.isExistSelectingTask(lqTax));
        JSONObject result = ready.getBatchSelectDeductAndPush(lqTax, ids, "1", lqOrg, null, "1");
        // The push succeeds, yet both invoices stay at flag 5 and a selecting task now exists
        // until the result arrives.
        assertEquals("0000", result.getString("errcode"), result.toJSONString());
        assertEquals("5", row("W4L100011").getString("authenticate_flag"));
        assertTrue(DeductStatisticsService.isExistSelectingTask(lqTax));
    }

    @Test
    @DisplayName("L12 ordinary invoices from 2026 get their effective tax again by the org's rule")
    void recalcOrdinary() {
        String taxNo = "91110000W4RECALC01";
        long recalcOrg = TestEnv.saveOrg("w4_recalc", "重算公司", taxNo);
        String[][] invoices = {{"24110000W4L120000001", "2026-02-01"}, {"24110000W4L120000002", "2026-03-01"},
            {"24110000W4L120000003", "2025-06-01"}};
        for (String[] no : invoices) {
            JSONObject invoice = inv("27", no[0], 1);
            invoice.put("buyerTaxNo", taxNo);
            invoice.put("invoiceDate", no[1]);
            invoice.put("totalAmount", "103");
            invoice.put("org_id", recalcOrg);
            invoice.put("remark", "出行人：张三");
            invoice.put("items", JSON.parseArray("[{\"goodsName\":\"*运输服务*客运服务费\",\"detailAmount\":\"102\",\"taxAmount\":\"1\"}]"));
            InvoiceSaveService.newInstance("27").save(invoice);
        }
        // Saved with item tax 1 and total 103, the effective tax is 3.00 before any rule applies.
        assertAmount("3.00", row("24110000W4L120000001").get("effective_tax_amount"));
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("rim_deduct_config");
        config.set("number", "W4RECALC");
        config.set("enable", "1");
        config.set("ctrlstrategy", "1");
        config.set("createorg", recalcOrg);
        // An enabled config created by the org with ordinary_calc_rule 1; after recalc the 2026
        // invoices take effective tax 1, the item tax.
        config.set("ordinary_calc_rule", "1");
        SaveServiceHelper.save(new DynamicObject[] {config});
        new OrdinaryDeductRecalcService().recalc(Arrays.asList(recalcOrg), "W4R12");
        // Progress is read from the cache under RECALC_PROGRESS_CACHE plus the task key passed to
        // recalc.
        JSONObject progress = JSON.parseObject(CacheHelper.get(OrdinaryDeductRecalcService.RECALC_PROGRESS_CACHE + "W4R12"));
        assertEquals(2, progress.getIntValue("total"));
        assertEquals(2, progress.getIntValue("success"));
        assertTrue(progress.getBooleanValue("finished"));
        assertAmount("1", row("24110000W4L120000002").get("effective_tax_amount"));
        // The type record in rim_inv_electric gets the new value too.
        assertAmount("1", QueryServiceHelper.queryOne("rim_inv_electric", "effective_tax_amount",
                new QFilter("invoice_no", "=", "24110000W4L120000001").toArray()).get("effective_tax_amount"));
        // The 2025 invoice keeps 3.00.
        assertAmount("3.00", row("24110000W4L120000003").get("effective_tax_amount"));
        new OrdinaryDeductRecalcService().recalc(new ArrayList<>(), "W4R12E");
        // An empty org list still records progress, with total 0.
        assertEquals(0, JSON.parseObject(CacheHelper.get(OrdinaryDeductRecalcService.RECALC_PROGRESS_CACHE + "W4R12E")).getIntValue("total"));
    }
}
