/*
 * Drives the deduction service that DeductServiceFactory returns for taxpayers whose base info
 * carries DeductionConstant.TAX_SUPPLIER_LQ, against one InvoiceCloudServer prepared in init. Each
 * test registers its own tax number through taxpayer, which saves the base-info record and loads a
 * period and invoices into the cloud server. The test then builds requests with body and invoices.
 * Most jobs run as submit then query: the submitting call returns a batchNo in data, and the
 * matching query call reads the success and fail lists of that batch. Local invoice rows written
 * through InvoiceSaveService are read back with QueryServiceHelper to check what the service
 * changed.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.TestEnv;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.deduction.DeductStatisticsService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.UUID;
import standin.InvoiceCloudServer;

/**
 * The second tax channel: the jobs D1-D14 that LqDeductService offers, and its purpose list (L11),
 * each on its own tax number of the stand-in, set to channel 5.
 */
class LqDeductServiceTest {

    /**
     * Shared by every test and set once in init. Tests add more invoices to it with load, and each
     * test uses its own tax number, which keeps their periods and invoices apart in this shared
     * state.
     */
    private static InvoiceCloudServer cloud;

    @BeforeAll
    static void init() {
        // Runs before any test body, so the cloud server exists before the first taxpayer call
        // loads data into it.
        cloud = TestEnv.init();
    }

    /** A taxpayer of the second channel with its period and invoices given as "type,code,number". */
    static String taxpayer(String taxNo, String period, String... invoices) {
        // The dk_type saved here is what service later looks up through
        // DeductionConstant.getDkType, and D1 checks that the factory then hands back an
        // LqDeductService.
        DynamicObject info = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_baseinfo");
        info.set("number", taxNo);
        info.set("dk_type", DeductionConstant.TAX_SUPPLIER_LQ);
        SaveServiceHelper.save(new DynamicObject[] {info});
        JSONArray list = new JSONArray();
        for (String invoice : invoices) {
            list.add(invoice(taxNo, invoice));
        }
        // Loads the period under periods, keyed by tax number, and the invoices under invoices.
        // For example, taxpayer(no, "202403") with no invoices loads only the period.
        cloud.load(new JSONObject(Map.of("periods", Map.of(taxNo, period), "invoices", list)), null);
        return taxNo;
    }

    static JSONObject invoice(String taxNo, String spec) {
        String[] p = spec.split(",", -1);
        JSONObject invoice = new JSONObject();
        invoice.put("buyerTaxNo", taxNo);
        invoice.put("invoiceType", p[0]);
        invoice.put("21".equals(p[0]) ? "customDeclarationNo" : "47".equals(p[0]) ? "voucherNo" : "invoiceNo", p[2]);
        // For type 47 the second field is the withholding agent id, not an invoice code.
        invoice.put("47".equals(p[0]) ? "withholdingAgentIDNum" : "invoiceCode", p[1]);
        invoice.put("invoiceNo", p[2]);
        // For type 47 the seller tax number is p[1]. "47,91330000WITHH014X,WH1400000001" therefore
        // has seller 91330000WITHH014X, which D14 reads back as salerTaxNo.
        invoice.put("salerTaxNo", "47".equals(p[0]) ? p[1] : "91330000SALER0001X");
        invoice.put("salerName", "销方");
        // Every invoice has the same date, amount 100 and tax 13. That is why D6 expects a tax of
        // 26 for two selected invoices, and why saveLocal sets the total to 113 = 100 + 13.
        invoice.put("invoiceDate", "2024-03-05");
        invoice.put("invoiceAmount", 100);
        invoice.put("totalTaxAmount", 13);
        if (p.length > 3) {
            invoice.put("agricHandleStatus", p[3]);
        }
        return invoice;
    }

    /**
     * The implementation is picked by the taxpayer's dk type and the test org from TestEnv.
     */
    static DeductService service(String taxNo) {
        return DeductServiceFactory.newInstanceForDeduct(DeductionConstant.getDkType(taxNo), TestEnv.orgId());
    }

    /**
     * keyValues alternates key and value. An odd count throws ArrayIndexOutOfBoundsException at
     * keyValues[i + 1], and a non-String key throws ClassCastException. A later "taxNo" pair
     * overwrites the one set first.
     */
    static JSONObject body(String taxNo, Object... keyValues) {
        JSONObject body = new JSONObject();
        body.put("taxNo", taxNo);
        for (int i = 0; i < keyValues.length; i += 2) {
            body.put((String) keyValues[i], keyValues[i + 1]);
        }
        return body;
    }

    /**
     * Uses the same builder as taxpayer, so a request invoice equals the loaded one for the same
     * spec. A spec never loaded, such as "4,3300000041,41000099", reaches the service as an
     * invoice the cloud server does not know.
     */
    static JSONArray invoices(String taxNo, String... specs) {
        JSONArray list = new JSONArray();
        for (String spec : specs) {
            list.add(invoice(taxNo, spec));
        }
        return list;
    }

    /** Saves the invoices locally, as checked invoices of the test org. */
    static void saveLocal(String taxNo, String... specs) {
        // The same specs as taxpayer are used, so the local rows carry the same numbers as the
        // cloud invoices. Each one is saved by the saver that InvoiceSaveService picks for its
        // invoiceType.
        for (Object invoice : invoices(taxNo, specs)) {
            JSONObject json = (JSONObject) invoice;
            json.put("buyerName", "乐企测试");
            json.put("totalAmount", 113);
            InvoiceSaveService.newInstance(json.getString("invoiceType")).save(json);
        }
    }

    /**
     * Maps invoice_no to authenticate_flag, "@" and the tax period as yyyyMM. A null period gives
     * an empty tail, so a selected invoice reads "1@202403" and an unselected one "0@". The
     * TreeMap order does not matter to the Map.equals check in L11.
     */
    static Map<String, String> localFlags(String taxNo) {
        Map<String, String> flags = new TreeMap<>();
        for (DynamicObject row : QueryServiceHelper.query("rim_invoice", "invoice_no,authenticate_flag,tax_period",
                new QFilter("buyer_tax_no", "=", taxNo).toArray())) {
            flags.put(row.getString("invoice_no"), row.getString("authenticate_flag") + "@"
                    + (row.getDate("tax_period") == null ? "" : DateUtils.format(row.getDate("tax_period"), "yyyyMM")));
        }
        return flags;
    }

    static JSONObject ok(JSONObject result) {
        // The whole response is the failure message, so a call that does not return errcode 0000
        // stops the test showing its description. The method returns data as an object.
        assertEquals("0000", result.getString("errcode"), result.toJSONString());
        return result.getJSONObject("data");
    }

    static JSONArray rows(JSONObject result) {
        // The same check as ok, for calls whose data is an array of rows.
        assertEquals("0000", result.getString("errcode"), result.toJSONString());
        return result.getJSONArray("data");
    }

    static String batchNo(JSONObject result) {
        // The batch number that the matching query call takes to read the result of an
        // asynchronous job.
        return ok(result).getString("batchNo");
    }

    @Test
    @DisplayName("D1 the second channel needs no login page")
    void login() {
        DeductService service = service(taxpayer("91330000LQD1000001", "202403"));
        assertTrue(service instanceof LqDeductService);
        // Login works with a bare tax number and with a request body. Neither result, nor null,
        // asks for a login page.
        assertFalse(service.needOpenLoginPage(ok(service.login("91330000LQD1000001"))));
        assertFalse(service.needOpenLoginPage(ok(service.login(body("91330000LQD1000001")))));
        assertFalse(service.needOpenLoginPage(null));
    }

    @Test
    @DisplayName("D2 tax period: query, cache, change and refresh")
    void taxPeriod() throws InterruptedException {
        String taxNo = taxpayer("91330000LQD2000001", "202403");
        DeductService service = service(taxNo);
        JSONObject period = ok(service.queryTaxperiod(taxNo));
        // With period 202403 loaded, the range in gxrqfw ends on the last day of March, 20240331,
        // and zt is "0" before any statistics exist.
        assertEquals("20170101-20240331", period.getString("gxrqfw"));
        assertEquals("0", period.getString("zt"));
        assertEquals("202403", service.syncGetTaxperiod(taxNo));
        // After the sync read, the cached period equals the loaded one.
        assertEquals("202403", DeductionConstant.getSkssq(taxNo));

        assertEquals("202404", ok(service.changeTaxperiod(body(taxNo, "taxPeriod", "202404"))).getString("skssq"));
        // Changing the period clears the cached value to "" instead of storing the new one.
        assertEquals("", DeductionConstant.getSkssq(taxNo));
        // This refresh fills the cache asynchronously. The loop polls at most 50 times with 100 ms
        // sleeps, up to 5 seconds, until the cache is no longer empty.
        service.getTaxPeriod(taxNo);
        for (int i = 0; i < 50 && DeductionConstant.getSkssq(taxNo).isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals("202404", DeductionConstant.getSkssq(taxNo));

        // A period not in the six-digit form, such as "2024-5", is refused with errcode 0002 and
        // this description.
        JSONObject refused = service.changeTaxperiod(body(taxNo, "taxPeriod", "2024-5"));
        assertEquals("0002", refused.getString("errcode"));
        assertEquals("所属期格式错误", refused.getString("description"));
        assertEquals("0002", service.changeTaxperiod(body("", "taxPeriod", "202405")).getString("errcode"));
        // An empty tax number gives null from the query and "" from the sync read, not an error
        // response.
        assertNull(service.queryTaxperiod(""));
        assertEquals("", service.syncGetTaxperiod(""));
    }

    @Test
    @DisplayName("D4 select, unselect and query the results")
    void select() {
        String taxNo = taxpayer("91330000LQD4000001", "202403", "4,3300000041,41000001", "26,,24330000000000410002");
        DeductService service = service(taxNo);
        JSONObject body = body(taxNo, "deductibleMode", "1",
                "invoices", invoices(taxNo, "4,3300000041,41000001", "26,,24330000000000410002", "4,3300000041,41000099"));
        JSONObject selected = service.gxInvoices(body);
        // gxInvoices writes the current period into the request body it was given, so the caller
        // can read taxPeriod back from body.
        assertEquals("202403", body.getString("taxPeriod"));
        JSONArray fail = ok(selected).getJSONArray("fail");
        assertEquals(1, fail.size());
        assertEquals("41000099", fail.getJSONObject(0).getString("invoiceNo"));
        // The unknown invoice already fails at submit, with selectResult 42, and never reaches the
        // batch.
        assertEquals("42", fail.getJSONObject(0).getString("selectResult"));
        JSONObject result = ok(service.gxInvoicesQuery(body(taxNo, "batchNo", batchNo(selected))));
        assertEquals(2, result.getJSONArray("success").size());
        assertEquals("202403", result.getJSONArray("success").getJSONObject(0).getString("taxPeriod"));

        // selected again: refused as already selected (19); unselected: selectable again
        result = ok(service.gxInvoicesQuery(body(taxNo, "batchNo", batchNo(service.gxInvoices(
                body(taxNo, "deductibleMode", "1", "invoices", invoices(taxNo, "4,3300000041,41000001")))))));
        assertEquals("19", result.getJSONArray("fail").getJSONObject(0).getString("selectResult"));
        result = ok(service.gxInvoicesQuery(body(taxNo, "batchNo", batchNo(service.gxInvoices(
                body(taxNo, "deductibleMode", "-1", "invoices", invoices(taxNo, "26,,24330000000000410002")))))));
        assertEquals("24330000000000410002", result.getJSONArray("success").getJSONObject(0).getString("invoiceNo"));
        // After 41000001 was selected and 24330000000000410002 unselected with mode -1, one
        // invoice remains selected in the period.
        assertEquals(1, rows(((LqDeductService) service).quereyCurrDeductInvoices(taxNo)).size());

        // a voided invoice is refused with its status named
        JSONObject voided = invoice(taxNo, "4,3300000041,41000003");
        // invoiceStatus "2" is loaded into the cloud server for this invoice, and the failure
        // description then names the status.
        voided.put("invoiceStatus", "2");
        cloud.load(new JSONArray(List.of(voided)), null);
        result = ok(service.gxInvoicesQuery(body(taxNo, "batchNo", batchNo(service.gxInvoices(
                body(taxNo, "deductibleMode", "1", "invoices", invoices(taxNo, "4,3300000041,41000003")))))));
        assertEquals("发票状态异常[作废]", result.getJSONArray("fail").getJSONObject(0).getString("description"));

        // An empty tax number gives 0002. A known tax number with no invoices, or with mode -2,
        // gives 0202.
        assertEquals("0002", service.gxInvoices(body("", "deductibleMode", "1", "invoices", new JSONArray())).getString("errcode"));
        assertEquals("0202", service.gxInvoices(body(taxNo, "deductibleMode", "1", "invoices", new JSONArray())).getString("errcode"));
        assertEquals("0202", service.gxInvoices(body(taxNo, "deductibleMode", "-2",
                "invoices", invoices(taxNo, "4,3300000041,41000001"))).getString("errcode"));
    }

    @Test
    @DisplayName("D4 customs bills, withholding certificates and drawback selection")
    void selectOtherBills() {
        String taxNo = taxpayer("91330000LQD4000002", "202403", "21,,HG4200000001", "47,91330000WITHH001X,WH4200000001",
                "26,,24330000000000420001");
        DeductService service = service(taxNo);
        // billType 1 selects customs bills, and the query passes the same billType to read that
        // batch.
        JSONObject customs = ok(service.gxInvoicesQuery(body(taxNo, "billType", "1", "batchNo", batchNo(service.gxInvoices(
                body(taxNo, "deductibleMode", "1", "billType", "1", "invoices", invoices(taxNo, "21,,HG4200000001")))))));
        assertEquals("HG4200000001", customs.getJSONArray("success").getJSONObject(0).getString("invoiceNo"));
        JSONObject withholding = ok(service.gxInvoicesQuery(body(taxNo, "billType", "2", "batchNo", batchNo(service.gxInvoices(
                body(taxNo, "deductibleMode", "1", "billType", "2",
                        "invoices", invoices(taxNo, "47,91330000WITHH001X,WH4200000001")))))));
        // For a withholding certificate the result reports the agent id, p[1] of the spec, as
        // invoiceCode.
        assertEquals("91330000WITHH001X", withholding.getJSONArray("success").getJSONObject(0).getString("invoiceCode"));

        // a drawback keeps only the invoices that did not fail on upload
        JSONObject body = body(taxNo, "deductibleMode", "2", "invoices", invoices(taxNo, "26,,24330000000000420001",
                "26,,24330000000000420098", "26,,24330000000000420099"));
        // Mode 2 is the drawback. The two numbers the cloud server lacks fail at submit.
        JSONObject drawback = service.gxInvoices(body);
        assertEquals(2, ok(drawback).getJSONArray("fail").size());
        // gxInvoices removes the failed invoices from the body's own invoices array, leaving 1 of
        // the 3.
        assertEquals(1, body.getJSONArray("invoices").size());
        JSONObject result = ok(service.gxInvoicesQuery(body(taxNo, "deductibleMode", "2", "batchNo", batchNo(drawback))));
        assertEquals("24330000000000420001", result.getJSONArray("success").getJSONObject(0).getString("invoiceNo"));
        // A drawback of a withholding certificate (billType 2) is refused with 0202.
        assertEquals("0202", service.gxInvoices(body(taxNo, "deductibleMode", "2", "billType", "2",
                "invoices", invoices(taxNo, "47,91330000WITHH001X,WH4200000001"))).getString("errcode"));
    }

    @Test
    @DisplayName("D5 statistics: create, lock, confirm and cancel")
    void statistics() {
        String taxNo = taxpayer("91330000LQD5000001", "202403", "4,3300000051,51000001", "26,,24330000000000510002");
        DeductService service = service(taxNo);
        ok(service.gxInvoices(body(taxNo, "deductibleMode", "1",
                "invoices", invoices(taxNo, "4,3300000051,51000001", "26,,24330000000000510002"))));
        // Before a table is created, the status is "0" and selection is still allowed.
        JSONObject table = ok(service.getStatisticTable(body(taxNo)));
        assertEquals("0", table.getString("createTjbbStatus"));
        assertTrue(table.getBooleanValue("isAllowGxInvoice"));

        String batchNo = batchNo(service.createStatisticTable(body(taxNo)));
        // With tjbz 1 the query reports the created table: status "2", two invoices in total, and
        // two deductible in the first tjxx row.
        JSONObject created = service.queryStatisticTable(body(taxNo, "batchNo", batchNo, "tjbz", "1"));
        assertEquals("2", ok(created).getString("createTjbbStatus"));
        assertEquals(2, created.getJSONObject("data").getIntValue("lqTotalNum"));
        assertEquals(2, created.getJSONObject("data").getJSONArray("tjxx").getJSONObject(0).getIntValue("deductibleNum"));
        // the page logs the applied batch; the table is then read from it
        DeductStatisticsService.inserSelectLogSync(UUID.randomUUID(), batchNo, taxNo, TestEnv.orgId(), "7", "202403",
                "1", "0", created, "1", null);
        table = ok(service.getStatisticTable(body(taxNo)));
        assertEquals(2, table.getIntValue("lqTotalNum"));
        assertFalse(table.getBooleanValue("isAllowGxInvoice"));
        assertEquals("0202", service.gxInvoices(body(taxNo, "deductibleMode", "-1",
                "invoices", invoices(taxNo, "4,3300000051,51000001"))).getString("errcode"));
        // Creating a second table in the same period is refused; the refusal shows up when its
        // batch is queried.
        assertEquals("0202", service.queryStatisticTable(body(taxNo, "tjbz", "1",
                "batchNo", batchNo(service.createStatisticTable(body(taxNo))))).getString("errcode"));

        JSONObject confirmed = service.queryConfirmStatisticTable(body(taxNo, "batchNo",
                batchNo(service.confirmStatisticTable(body(taxNo)))));
        assertTrue(ok(confirmed).getBooleanValue("isFinish"));
        // A second confirm is reported as a failure on its query, with this description.
        assertEquals("确认失败,不能重复确认。", service.queryConfirmStatisticTable(body(taxNo, "batchNo",
                batchNo(service.confirmStatisticTable(body(taxNo))))).getString("description"));

        // cancelling a confirmed table goes back to applied, cancelling that to none
        JSONObject cancel = service.cancelStatisticTable(body(taxNo));
        // Cancelling the confirmed table reports tjbbStatus "3", and afterwards the period's zt
        // becomes "1".
        assertEquals("3", ok(cancel).getString("tjbbStatus"));
        ok(service.queryConfirmStatisticTable(body(taxNo, "batchNo", batchNo(cancel))));
        assertEquals("1", ok(service.queryTaxperiod(taxNo)).getString("zt"));
        cancel = service.cancelStatisticTable(body(taxNo));
        assertTrue(ok(service.queryStatisticTable(body(taxNo, "batchNo", batchNo(cancel)))).getBooleanValue("isFinish"));
        // After both cancels nothing is left to cancel, so a third cancel gives 0205. A query
        // without a batchNo gives 0202.
        assertEquals("0205", service.cancelStatisticTable(body(taxNo)).getString("errcode"));
        assertEquals("0202", service.queryStatisticTable(body(taxNo)).getString("errcode"));
        assertEquals("0002", service.createStatisticTable(body("")).getString("errcode"));
    }

    @Test
    @DisplayName("D5 an abnormal selected invoice is reported by the statistics and updated locally")
    void statisticsAbnormalInvoice() throws InterruptedException {
        String taxNo = taxpayer("91330000LQD5000002", "202403", "4,3300000052,52000001", "4,3300000052,52000002");
        // Only 52000001 is saved locally, so the local update below can only touch that row.
        saveLocal(taxNo, "4,3300000052,52000001");
        DeductService service = service(taxNo);
        ok(service.gxInvoices(body(taxNo, "deductibleMode", "1",
                "invoices", invoices(taxNo, "4,3300000052,52000001", "4,3300000052,52000002"))));
        // After selection, the cloud copy of 52000001 is reloaded as invoiceStatus 2, so creating
        // the table finds it abnormal.
        JSONObject cancelled = invoice(taxNo, "4,3300000052,52000001");
        cancelled.put("invoiceStatus", "2");
        cloud.load(new JSONArray(List.of(cancelled)), null);

        JSONObject created = ok(service.queryStatisticTable(body(taxNo, "tjbz", "1",
                "batchNo", batchNo(service.createStatisticTable(body(taxNo))))));
        // The message names the abnormal invoice as code-number, and leaves out the normal
        // 52000002.
        assertTrue(created.getString("message").contains("3300000052-52000001"));
        assertFalse(created.getString("message").contains("52000002"));
        QFilter filter = new QFilter("invoice_no", "=", "52000001");
        // The local row is updated asynchronously. The loop waits at most 50 × 100 ms for
        // invoice_status to reach "2".
        for (int i = 0; i < 50 && !"2".equals(QueryServiceHelper.queryOne("rim_invoice", "invoice_status",
                filter.toArray()).getString("invoice_status")); i++) {
            Thread.sleep(100);
        }
        DynamicObject updated = QueryServiceHelper.queryOne("rim_invoice", "invoice_status,invoice_risk_level", filter.toArray());
        assertEquals("2", updated.getString("invoice_status"));
        // Besides the status, the risk level of the local row is set to "0".
        assertEquals("0", updated.getString("invoice_risk_level"));
    }

    @Test
    @DisplayName("D6 history statistics of a period from the local invoices")
    void history() {
        String taxNo = taxpayer("91330000LQD6000001", "202403", "4,3300000061,61000001", "26,,24330000000000610002");
        saveLocal(taxNo, "4,3300000061,61000001", "26,,24330000000000610002");
        DeductService service = service(taxNo);
        ok(service.gxInvoices(body(taxNo, "deductibleMode", "1",
                "invoices", invoices(taxNo, "4,3300000061,61000001", "26,,24330000000000610002"))));
        // Copies the channel's current selection to the local rows, which the history reads come
        // from.
        DeductStatisticsService.updateLqSelected(TestEnv.orgId(), taxNo);

        assertEquals(2, rows(service.queryHistoryStatistics(taxNo, "202403")).size());
        // The last row of tjInfoArr is the total, with invoiceType "99".
        JSONArray table = ok(service.queryHistoryStatisticsTable(body(taxNo, "taxPeriod", "202403"))).getJSONArray("tjInfoArr");
        JSONObject total = table.getJSONObject(table.size() - 1);
        assertEquals("99", total.getString("invoiceType"));
        assertEquals(2, total.getIntValue("deductibleNum"));
        // compareTo ignores scale, so a tax of 26.00 from two invoices of 13 each still matches
        // 26, where BigDecimal.equals would not.
        assertEquals(0, total.getBigDecimal("deductibleTax").compareTo(new java.math.BigDecimal(26)));
        // A period without local selections gives no data at all, while an empty period gives an
        // empty row list.
        assertNull(service.queryHistoryStatistics(taxNo, "202402").get("data"));
        assertEquals(0, rows(service.queryHistoryStatistics(taxNo, "")).size());
    }

    @Test
    @DisplayName("L11 purpose list: local flags and counts follow the channel")
    void purposeList() {
        String taxNo = taxpayer("91330000LQL1100001", "202403", "4,3300001101,11010001", "26,,24330000000011010002");
        saveLocal(taxNo, "4,3300001101,11010001", "26,,24330000000011010002");
        DeductService service = service(taxNo);
        ok(service.gxInvoices(body(taxNo, "deductibleMode", "1", "invoices", invoices(taxNo, "4,3300001101,11010001"))));
        DeductStatisticsService.updateLqSelected(TestEnv.orgId(), taxNo);
        // Only 11010001 was selected. After the update it is flagged 1 with period 202403, and the
        // unselected invoice stays 0 with no period.
        assertEquals(Map.of("11010001", "1@202403", "24330000000011010002", "0@"), localFlags(taxNo));
        assertFalse(DeductStatisticsService.hasLqPurposePending(taxNo));

        // Creating and confirming the table moves the selected invoice's local flag from 1 to 2 at
        // the next update, and a purpose list becomes pending.
        service.createStatisticTable(body(taxNo));
        service.confirmStatisticTable(body(taxNo));
        DeductStatisticsService.updateLqSelected(TestEnv.orgId(), taxNo);
        assertEquals("2@202403", localFlags(taxNo).get("11010001"));
        assertTrue(DeductStatisticsService.hasLqPurposePending(taxNo));
        // The statistics info after confirmation reports status "3". The last tjxx row counts the
        // one selected invoice.
        JSONObject info = ok(DeductStatisticsService.getLqStatisticsInfo(taxNo, TestEnv.orgId()));
        assertEquals("3", info.getString("createTjbbStatus"));
        JSONArray table = info.getJSONArray("tjxx");
        assertEquals(1, table.getJSONObject(table.size() - 1).getIntValue("deductibleNum"));
        // Adding with null invoices adds nothing and returns 0. A tax number never registered
        // gives errcode 9999.
        assertEquals(0, DeductStatisticsService.addInvoiceToLqPurposeList(null, TestEnv.orgId(), taxNo));
        assertEquals("9999", DeductStatisticsService.getLqStatisticsInfo("91330000LQL11UNKNOW", TestEnv.orgId())
                .getString("errcode"));
    }

    @Test
    @DisplayName("D10 agricultural invoices: handle and query")
    void agricultural() {
        // The first two invoices are loaded with agricHandleStatus 0. The third is loaded without
        // it, and 10100099 in the request is never loaded.
        String taxNo = taxpayer("91330000LQDA000001", "202403", "4,3300000101,10100001,0", "4,3300000101,10100002,0",
                "4,3300000101,10100003");
        // This row maps the channel's code 21 for lq_agric_handle to 88, so the third invoice's
        // failure reports 88 instead of the channel's own code.
        DynamicObject custom = BusinessDataServiceHelper.newDynamicObject("rim_custom_errcode");
        custom.set("type", "lq_agric_handle");
        custom.set("code", "21");
        custom.set("errcode", "88");
        custom.set("description", "不是待处理农产品发票");
        SaveServiceHelper.save(new DynamicObject[] {custom});
        DeductService service = service(taxNo);
        JSONArray list = invoices(taxNo, "4,3300000101,10100001", "4,3300000101,10100002", "4,3300000101,10100003",
                "4,3300000101,10100099");
        // Only the first invoice carries the partial amount that mode 15 needs. The second,
        // without it, fails with 40.
        list.getJSONObject(0).put("agricPartialAmount", 50);
        JSONObject handled = service.agricInvoiceHandle(body(taxNo, "deductibleMode", "15", "invoices", list));
        assertEquals("10100099", ok(handled).getJSONArray("fail").getJSONObject(0).getString("invoiceNo"));
        JSONObject result = ok(service.agricInvoiceHandleQuery(body(taxNo, "batchNo", batchNo(handled))));
        JSONObject success = result.getJSONArray("success").getJSONObject(0);
        assertEquals("10100001", success.getString("invoiceNo"));
        assertEquals(50, success.getIntValue("agricPartialAmount"));
        // partly favoured handling without its amount
        assertEquals("40", result.getJSONArray("fail").getJSONObject(0).getString("selectResult"));
        // not an agricultural invoice: the configured error code stands for the channel's
        assertEquals("88", result.getJSONArray("fail").getJSONObject(1).getString("selectResult"));

        assertEquals("0002", service.agricInvoiceHandle(body("", "invoices", list)).getString("errcode"));
        // A body without invoices is refused with 0202, and an empty tax number with 0002.
        assertEquals("0202", service.agricInvoiceHandle(body(taxNo, "deductibleMode", "15")).getString("errcode"));
    }

    @Test
    @DisplayName("D11 recorded invoices: check, convert, commit and query")
    void recorded() {
        String taxNo = taxpayer("91330000LQDB000001", "202403", "4,3300000111,11100001");
        DeductService service = service(taxNo);
        JSONObject invoice = invoice(taxNo, "4,3300000111,11100001");
        // The date has a time part, invoiceStatus 0, mark 02 and period 202403. The check with "1"
        // passes, and the parameters take kprq 20240305 from the date.
        invoice.putAll(Map.of("invoiceDate", "2024-03-05 00:00:00", "invoiceStatus", "0", "nextEntryMarkStatus", "02",
                "taxRecordedPeriod", "202403"));
        ok(service.checkRecordedInvoiceParam(invoice, "1"));
        JSONObject param = service.createRecordedInvoiceParam(invoice);
        assertEquals("20240305", param.getString("kprq"));
        assertEquals("202403", param.getString("skssq"));

        JSONObject wrong = (JSONObject) invoice.clone();
        wrong.put("taxRecordedPeriod", "202402");
        // With mark 02, a recorded period other than the current 202403 is refused.
        assertEquals("0202", service.checkRecordedInvoiceParam(wrong, "1").getString("errcode"));
        wrong.putAll(Map.of("taxRecordedPeriod", "", "nextEntryMarkStatus", "01"));
        // With mark 01 an empty period passes the check.
        ok(service.checkRecordedInvoiceParam(wrong, "1"));
        wrong.putAll(Map.of("taxRecordedPeriod", "202403", "nextEntryMarkStatus", "02", "invoiceStatus", "2"));
        // A voided invoice (invoiceStatus 2) is refused even when period and mark match.
        assertEquals("0202", service.checkRecordedInvoiceParam(wrong, "1").getString("errcode"));
        wrong.putAll(Map.of("invoiceStatus", "0", "nextEntryMarkStatus", "06", "etaxInvoiceNo", "24330000000001110001"));
        // With mark 06 and an etaxInvoiceNo, the parameters use fplx 85 and carry neither skssq
        // nor fpdm.
        param = service.createRecordedInvoiceParam(wrong);
        assertEquals("85", param.getString("fplx"));
        assertFalse(param.containsKey("skssq") || param.containsKey("fpdm"));

        JSONObject cancelled = (JSONObject) invoice.clone();
        // A second invoice, 11100002, is loaded voided, so one commit yields one success with
        // entryResult 1 and one failure with entryResult 3.
        cancelled.putAll(Map.of("invoiceNo", "11100002", "invoiceStatus", "2"));
        cloud.load(new JSONArray(List.of(cancelled)), null);
        JSONObject result = ok(service.queryRecordedCommitResult(body(taxNo, "batchNo",
                batchNo(service.recordedCommit(body(taxNo, "invoices", new JSONArray(List.of(invoice, cancelled))))))));
        assertEquals("1", result.getJSONArray("success").getJSONObject(0).getString("entryResult"));
        assertEquals("3", result.getJSONArray("fail").getJSONObject(0).getString("entryResult"));
        // recorded again: reported as recorded, with the earlier period
        result = ok(service.queryRecordedCommitResult(body(taxNo, "batchNo",
                batchNo(service.recordedCommit(body(taxNo, "invoices", new JSONArray(List.of(invoice))))))));
        assertEquals("202403", result.getJSONArray("success").getJSONObject(0).getString("preTaxRecordedPeriod"));
        assertEquals("0002", service.recordedCommit(body("", "invoices", new JSONArray())).getString("errcode"));
    }

    @Test
    @DisplayName("D14 the period's selected invoices, customs bills and withholding certificates")
    void currentDeductInvoices() {
        String taxNo = taxpayer("91330000LQDE000001", "202403", "4,3300000141,14100001", "21,,HG1400000001",
                "47,91330000WITHH014X,WH1400000001");
        LqDeductService service = (LqDeductService) service(taxNo);
        // Before any selection the period has no current invoices.
        assertEquals(0, rows(service.quereyCurrDeductInvoices(taxNo)).size());
        service.gxInvoices(body(taxNo, "deductibleMode", "1", "invoices", invoices(taxNo, "4,3300000141,14100001")));
        service.gxInvoices(body(taxNo, "deductibleMode", "1", "billType", "1", "invoices", invoices(taxNo, "21,,HG1400000001")));
        service.gxInvoices(body(taxNo, "deductibleMode", "1", "billType", "2",
                "invoices", invoices(taxNo, "47,91330000WITHH014X,WH1400000001")));
        // The rows come back as invoice, customs bill, then withholding certificate, which the
        // index checks below rely on. The certificate's seller is its agent id and its period
        // 202403.
        JSONArray current = rows(service.quereyCurrDeductInvoices(taxNo));
        assertEquals(3, current.size());
        assertEquals("4", current.getJSONObject(0).getString("invoiceType"));
        assertEquals("HG1400000001", current.getJSONObject(1).getString("invoiceNo"));
        assertEquals("91330000WITHH014X", current.getJSONObject(2).getString("salerTaxNo"));
        assertEquals("202403", current.getJSONObject(2).getString("taxPeriod"));
        // An unregistered tax number gives an empty list, not an error.
        assertEquals(0, rows(service.quereyCurrDeductInvoices("91330000LQDEUNKNOW")).size());
    }
}
