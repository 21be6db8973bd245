/*
 * Runs NewEtaxDeductService, obtained from DeductServiceFactory for dk type 4, against the invoice
 * cloud server that TestEnv.init starts once for the whole class. Each test calls taxpayer()
 * first, which saves an org and a taxpayer setting for a tax number of its own and then loads that
 * number's period and invoices into the shared server, so tests never see each other's data. The
 * tests then call service methods and check the returned JSON through the helpers (errcode, data,
 * batchNo, the first statistics row). Calls made with asyncFlag 1 return a batch number, and a
 * later query method takes that number to read the outcome.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.TestEnv;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.TenantUtils;
import standin.InvoiceCloudServer;

/**
 * The first tax channel (dk type 4) through DeductServiceFactory, on the invoice-cloud stand-in. Each test
 * has its own tax number, with its org, its channel setting and its tax account.
 */
class NewEtaxDeductServiceTest {

    /**
     * Invoice template with a code and a number; the %s becomes the tax number's suffix, so for
     * 91110000W2D4SELECT the invoiceNo is D4SELECT. Its tax of 13 is what the single-invoice
     * statistics checks expect.
     */
    private static final String A = "{'invoiceType':'4','invoiceCode':'1100000001','invoiceNo':'%s','invoiceDate':'2024-03-01',"
            + "'invoiceAmount':100,'totalTaxAmount':13,'effectiveTaxAmount':13,'salerTaxNo':'S1','salerName':'卖方一'}";
    /**
     * Template with an empty code and a number of twelve fixed digits followed by the suffix, for
     * example 241100000000D4SELECT; its tax of 26 plus A's 13 gives the 39 checked in the
     * statistics test.
     */
    private static final String B = "{'invoiceType':'26','invoiceCode':'','invoiceNo':'241100000000%s','invoiceDate':'2024-03-02',"
            + "'invoiceAmount':200,'totalTaxAmount':26,'effectiveTaxAmount':26,'salerTaxNo':'S2','salerName':'卖方二'}";
    /**
     * Customs template with no invoice number, only a declaration number made of the suffix
     * followed by 0021; the service reports that number under invoiceNo, which is how the download
     * test finds the customs row by its 0021 ending.
     */
    private static final String CUSTOMS = "{'invoiceType':'21','customDeclarationNo':'%s0021','invoiceDate':'2024-03-05',"
            + "'totalTaxAmount':90,'effectiveTaxAmount':90}";
    /**
     * Withholding voucher template; the service reports voucherNo (suffix followed by 47) as
     * invoiceNo and the agent id W47 as invoiceCode, as the select and header tests check.
     */
    private static final String VOUCHER = "{'invoiceType':'47','voucherNo':'%s47','withholdingAgentIDNum':'W47','withholdingAgentName':'代扣方',"
            + "'invoiceDate':'2024-03-03','invoiceAmount':10,'totalTaxAmount':1,'effectiveTaxAmount':1}";

    /**
     * Shared by every test; each test loads only its own tax number's data into it, so nothing is
     * reset between tests.
     */
    private static InvoiceCloudServer cloud;

    @BeforeAll
    static void init() {
        cloud = TestEnv.init();
    }

    /**
     * Formats first and then parses, so each template's %s is filled before parsing; fastjson
     * accepts the single-quoted JSON used throughout.
     */
    private static JSONObject json(String text, Object... args) {
        return JSON.parseObject(String.format(text, args));
    }

    /**
     * Takes the characters from index 10 onward: 91110000W2D1LOGIN0 gives accD1LOGIN0. taxpayer()
     * registers this account and the login and full-download tests expect the same value back;
     * every tax number used here has 18 characters, so substring(10) never goes out of range.
     */
    private static String account(String taxNo) {
        return "acc" + taxNo.substring(10);
    }

    /** An invoice of the template with numbers made from the tax number's last eight characters. */
    private static JSONObject inv(String taxNo, String template) {
        return json(template, taxNo.substring(10));
    }

    /** An org for the tax number on channel 4 with a default input account, and the invoices in the cloud. */
    private static NewEtaxDeductService taxpayer(String taxNo, String period, String... invoices) {
        // The org comes first, then the taxpayer setting on channel 4 with its account, then the
        // cloud data; the factory call below reads the channel through getDkType, so it must come
        // last.
        long org = TestEnv.saveOrg(taxNo, "公司" + taxNo, taxNo);
        TestEnv.saveTaxpayer(taxNo, "公司" + taxNo, "4", account(taxNo));
        JSONArray list = new JSONArray();
        for (String invoice : invoices) {
            JSONObject i = inv(taxNo, invoice);
            // Buyer fields tie each invoice to this tax number, which the later rim_invoice
            // queries filter on through buyer_tax_no.
            i.put("buyerTaxNo", taxNo);
            i.put("buyerName", "公司" + taxNo);
            list.add(i);
        }
        // Loads one period entry keyed by the tax number together with the invoice list; the same
        // period comes back from queryTaxperiod and appears in the select results.
        cloud.load(json("{'periods':{'%s':'%s'},'invoices':%s}", taxNo, period, list), null);
        // The cast throws ClassCastException if the factory returns any other service type for
        // this dk type.
        return (NewEtaxDeductService) DeductServiceFactory.newInstanceForDeduct(DeductionConstant.getDkType(taxNo), org);
    }

    /**
     * Gives the number as the template builds it: the bare suffix for A and the twelve digits plus
     * the suffix for B; CUSTOMS and VOUCHER have no invoiceNo key, so they give null.
     */
    private static String no(String taxNo, String invoice) {
        return inv(taxNo, invoice).getString("invoiceNo");
    }

    private static String code(JSONObject result) {
        return result.getString("errcode");
    }

    /**
     * Asserts success before unwrapping and uses the whole result as the failure message, so a
     * failed call shows its errcode here instead of a NullPointerException further on.
     */
    private static JSONObject data(JSONObject result) {
        assertTrue(ResultContant.isSuccess(result), String.valueOf(result));
        return result.getJSONObject("data");
    }

    /**
     * Same check as data(), for results whose data field is an array of rows.
     */
    private static JSONArray rows(JSONObject result) {
        assertTrue(ResultContant.isSuccess(result), String.valueOf(result));
        return result.getJSONArray("data");
    }

    /**
     * Each task-style call returns its batch number inside data, and the matching query call needs
     * that number; data() makes a refused apply fail right here.
     */
    private static String batchNo(JSONObject result) {
        return data(result).getString("batchNo");
    }

    /**
     * Returns an empty object when tjInfoArr has no rows, so callers can test it with isEmpty, as
     * the drawback test does, instead of handling an index error.
     */
    private static JSONObject statistics(JSONObject data) {
        JSONArray rows = data.getJSONArray("tjInfoArr");
        return rows.isEmpty() ? new JSONObject() : rows.getJSONObject(0);
    }

    @Test
    @DisplayName("D1 log in with the tax number's account, or be sent to the login page")
    void login() {
        String tax = "91110000W2D1LOGIN0";
        NewEtaxDeductService service = taxpayer(tax, "202403");
        // AbstractFormPlugin is abstract, so an empty anonymous subclass is used; its view
        // collects the forms that the service shows, and the assertions read that list.
        AbstractFormPlugin plugin = new AbstractFormPlugin() {
        };
        // A login marker kept for 60 seconds; a successful login has to remove it, which the
        // assertNull below checks.
        CacheHelper.put("e_down_login_" + tax, "0", 60);
        JSONObject result = service.login(tax, "gx", plugin);
        assertEquals(account(tax), data(result).getString("account"));
        assertNull(CacheHelper.get("e_down_login_" + tax));
        // A login that finds the account opens no form, and it writes a record with operation 6
        // for this tax number.
        assertTrue(plugin.getView().getShownForms().isEmpty());
        assertTrue(QueryServiceHelper.exists("rim_rpa_account_record", new QFilter("taxno", "=", tax).and("operation", "=", "6").toArray()));
        // The overload that also takes a phone number returns the code 0204 for this taxpayer
        // instead of logging in.
        assertEquals("0204", code(service.login(tax, "13900000000", "gx", plugin)));
        // A tax number with no saved taxpayer setting returns NEED_LOGIN, and an empty request
        // returns 0103.
        assertEquals(ErrorType.NEED_LOGIN.getCode(), code(service.login("91110000W2D1NOACCT")));
        assertEquals("0103", code(service.login(new JSONObject())));

        // The login page opens the bdm_tax_login form, carrying the tax number's account and the
        // given close-callback action id.
        service.showLoginPage(json("{'taxNo':'%s','loginWebUrl':'http://127.0.0.1/login'}", tax), plugin, "loginAftergx");
        FormShowParameter form = plugin.getView().getShownForms().get(0);
        assertEquals("bdm_tax_login", form.getFormId());
        assertEquals(account(tax), form.getCustomParam("account"));
        assertEquals("loginAftergx", form.getCloseCallBack().getActionId());
        // For an unknown tax number this method throws MsgException rather than returning an error
        // code.
        assertThrows(MsgException.class, () -> service.showLoginPage(json("{'taxNo':'91110000W2D1NOACCT'}"), plugin, "x"));
        // Only loginType decides here: with the same account type, 0 needs the login page and 1
        // does not.
        assertTrue(service.needOpenLoginPage(json("{'loginType':'0','etaxAccountType':'-1'}")));
        assertFalse(service.needOpenLoginPage(json("{'loginType':'1','etaxAccountType':'-1'}")));
    }

    @Test
    @DisplayName("D2 read, cache, change and refresh the tax period")
    void taxPeriod() throws InterruptedException {
        String tax = "91110000W2D2PERIOD";
        NewEtaxDeductService service = taxpayer(tax, "202401");
        // Querying the period also fills the cache that getSkssq reads, so all three readers give
        // the cloud's 202401.
        assertEquals("202401", data(service.queryTaxperiod(tax)).getString("skssq"));
        assertEquals("202401", service.syncGetTaxperiod(tax));
        assertEquals("202401", DeductionConstant.getSkssq(tax));

        // A change returns the new period but leaves an empty string in the cache, and the next
        // read has to fetch it again.
        assertEquals("202402", data(service.changeTaxperiod(json("{'taxNo':'%s','taxPeriod':'202402'}", tax))).getString("skssq"));
        assertEquals("", DeductionConstant.getSkssq(tax));
        // getTaxPeriod refills the cache in the background, so the loop polls at most 50 times
        // every 100 ms, about five seconds, before checking 202402.
        service.getTaxPeriod();
        for (int i = 0; i < 50 && DeductionConstant.getSkssq(tax).isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals("202402", DeductionConstant.getSkssq(tax));

        // A period in the form 2024-3 is refused, a request without taxPeriod returns the
        // TAX_NO_NULL code, and an empty tax number gives an empty period rather than an error.
        assertFalse(ResultContant.isSuccess(service.changeTaxperiod(json("{'taxNo':'%s','taxPeriod':'2024-3'}", tax))));
        assertEquals(ErrorType.TAX_NO_NULL.getCode(), code(service.changeTaxperiod(json("{'taxNo':'%s'}", tax))));
        assertEquals("", service.syncGetTaxperiod(""));
    }

    @Test
    @DisplayName("D3 download the period's invoices, customs bills included, and save them")
    void queryInvoices() {
        String tax = "91110000W2D3QUERY0";
        NewEtaxDeductService service = taxpayer(tax, "202403", A, B, CUSTOMS);
        // B is selected before the first download, so its saved row must already carry the
        // selected state.
        data(service.gxInvoices(json("{'taxNo':'%s','deductibleMode':'1','invoices':[%s]}", tax, inv(tax, B))));
        String query = "{'taxNo':'%s','synctype':'04','searchOpt':{'startTime':'2024-03-01','endTime':'2024-03-31'}}";
        // Sync type 04 over March returns all three cloud invoices, the customs bill included.
        JSONArray invoices = service.queryInvoices(json(query, tax)).getJSONArray("data");
        assertEquals(3, invoices.size(), String.valueOf(invoices));
        assertTrue(invoices.stream().anyMatch(i -> ((JSONObject) i).getString("invoiceNo").endsWith("0021")));
        // The customs bill is dropped before saving, so two rows reach rim_invoice.
        saveDownloaded(tax, invoices);
        QFilter[] ofTaxNo = new QFilter("buyer_tax_no", "=", tax).toArray();
        assertEquals(2, QueryServiceHelper.query("rim_invoice", "serial_no", ofTaxNo).size());
        assertSelected(tax, B);

        // selected at the tax service after the first download: the second one takes its state
        data(service.gxInvoices(json("{'taxNo':'%s','deductibleMode':'1','invoices':[%s]}", tax, inv(tax, A))));
        // A second download of the same invoices updates the existing rows: the count stays at two
        // and A now shows as selected.
        saveDownloaded(tax, service.queryInvoices(json(query, tax)).getJSONArray("data"));
        assertEquals(2, QueryServiceHelper.query("rim_invoice", "serial_no", ofTaxNo).size());
        assertSelected(tax, A);

        // With asyncFlag 1 the query returns a batch number that begins with the tax number,
        // instead of rows.
        assertTrue(batchNo(service.queryInvoices(json("{'taxNo':'%s','asyncFlag':'1','searchOpt':{}}", tax))).startsWith(tax));
        // Without searchOpt the call returns PARAM_NULL; without taxNo it returns TAX_NO_NULL.
        assertEquals(ErrorType.PARAM_NULL.getCode(), code(service.queryInvoices(json("{'taxNo':'%s'}", tax))));
        assertEquals(ErrorType.TAX_NO_NULL.getCode(), code(service.queryInvoices(json("{'searchOpt':{}}"))));
    }

    private static void saveDownloaded(String tax, JSONArray invoices) {
        List<JSONObject> saved = invoices.toJavaList(JSONObject.class);
        // Drops type 21 (customs) rows before the save, which is why two rows are expected after
        // each download.
        saved.removeIf(i -> "21".equals(i.getString("invoiceType")));
        // The org is found from the tax number alone; the 100 argument is passed unchanged.
        new DeductInvoiceOperateService().asyncSaveDownInvoice(saved, TenantUtils.getOrgByNumberOrTaxNo(null, tax), "100", tax);
    }

    private static void assertSelected(String tax, String invoice) {
        // Finds the saved row by the template's invoice number; selected means authenticate_flag
        // 1, deduction_purpose 1 and a tax period of 2024-03, which comes from the cloud period
        // 202403.
        DynamicObject row = QueryServiceHelper.queryOne("rim_invoice", "authenticate_flag,deduction_purpose,tax_period",
                new QFilter("invoice_no", "=", no(tax, invoice)).toArray());
        assertEquals("1", row.getString("authenticate_flag"));
        assertEquals("1", row.getString("deduction_purpose"));
        assertEquals("2024-03", DateUtils.format(row.getDate("tax_period"), "yyyy-MM"));
    }

    @Test
    @DisplayName("D4 select and unselect invoices at once and as a task")
    void select() {
        String tax = "91110000W2D4SELECT";
        NewEtaxDeductService service = taxpayer(tax, "202403", A, B);
        JSONObject a = inv(tax, A);
        JSONObject b = inv(tax, B);
        // Both invoices are selected at once, and the result carries the cloud period.
        JSONObject selected = data(service.gxInvoices(json("{'taxNo':'%s','deductibleMode':'1','invoices':[%s,%s]}", tax, a, b)));
        assertEquals(2, selected.getJSONArray("success").size());
        assertEquals("202403", selected.getString("taxPeriod"));
        // Selecting A again fails because it is already selected, while mode -1 unselects B.
        assertEquals(1, data(service.gxInvoices(json("{'taxNo':'%s','deductibleMode':'1','invoices':[%s]}", tax, a))).getJSONArray("fail").size());
        assertEquals(1, data(service.gxInvoices(json("{'taxNo':'%s','deductibleMode':'-1','invoices':[%s]}", tax, b))).getJSONArray("success").size());

        // as a task: an invoice lacking a required field is left out
        JSONObject applied = service.gxInvoices(json("{'taxNo':'%s','asyncFlag':'1','deductibleMode':'1','invoices':[%s,{'invoiceNo':'1'}]}", tax, b));
        // The query needs billType as well as batchNo; the request is reused at the end without
        // billType to show PARAM_NULL.
        JSONObject query = json("{'taxNo':'%s','billType':'0','batchNo':'%s'}", tax, batchNo(applied));
        JSONArray success = data(service.gxInvoicesQuery(query)).getJSONArray("success");
        // Only B succeeds, since the entry with nothing but invoiceNo is left out.
        assertEquals(1, success.size());
        assertEquals("202403", success.getJSONObject(0).getString("taxPeriod"));
        // A from the first call and B reselected by the task give the count 2.
        assertEquals("2", statistics(data(service.getStatisticTable(json("{'taxNo':'%s'}", tax)))).getString("deductibleNum"));

        // A request with no invoices returns 0201.
        assertEquals("0201", code(service.gxInvoices(json("{'taxNo':'%s','deductibleMode':'1'}", tax))));
        query.remove("billType");
        assertEquals(ErrorType.PARAM_NULL.getCode(), code(service.gxInvoicesQuery(query)));
    }

    @Test
    @DisplayName("D4 rules: customs bills and withholding vouchers, not-deductible reasons, unsupported kinds")
    void selectRules() {
        String tax = "91110000W2D4RULES0";
        NewEtaxDeductService service = taxpayer(tax, "202403", A, CUSTOMS, VOUCHER);
        JSONObject a = inv(tax, A);
        JSONObject customs = inv(tax, CUSTOMS);
        // Customs bills use billType 1, and the success row reports the declaration number as
        // invoiceNo.
        JSONObject selected = data(service.gxInvoices(json("{'taxNo':'%s','billType':'1','deductibleMode':'1','invoices':[%s]}", tax, customs)));
        assertEquals(customs.getString("customDeclarationNo"), selected.getJSONArray("success").getJSONObject(0).getString("invoiceNo"));
        // Vouchers use billType 2 here and go through a task, and the result is read with the same
        // billType.
        JSONObject applied = service.gxInvoices(json("{'taxNo':'%s','billType':'2','asyncFlag':'1','deductibleMode':'1','invoices':[%s]}",
                tax, inv(tax, VOUCHER)));
        JSONObject voucher = data(service.gxInvoicesQuery(json("{'taxNo':'%s','billType':'2','batchNo':'%s'}", tax, batchNo(applied))))
                .getJSONArray("success").getJSONObject(0);
        assertEquals(inv(tax, VOUCHER).getString("voucherNo"), voucher.getString("invoiceNo"));
        assertEquals("W47", voucher.getString("invoiceCode"));
        // not deductible without a reason: nothing is sent
        assertEquals("0201", code(service.gxInvoicesAsyn(json("{'taxNo':'%s','deductibleMode':'4','invoices':[%s]}", tax, a))));
        // Once a not-deductible reason is present, the request is accepted as a task and A
        // succeeds.
        a.put("notDeductibleType", "5");
        applied = service.gxInvoicesAsyn(json("{'taxNo':'%s','deductibleMode':'4','invoices':[%s]}", tax, a));
        JSONObject done = data(service.gxInvoicesQuery(json("{'taxNo':'%s','billType':'0','batchNo':'%s'}", tax, batchNo(applied))));
        assertEquals(1, done.getJSONArray("success").size());
        // billType 1 with mode 2 returns 0201, and billType 2 with no deductibleMode returns
        // DKDJ_NONSUPPORT.
        assertEquals("0201", code(service.gxInvoices(json("{'taxNo':'%s','billType':'1','deductibleMode':'2','invoices':[%s]}", tax, a))));
        assertEquals(ErrorType.DKDJ_NONSUPPORT.getCode(), code(service.gxInvoices(json("{'taxNo':'%s','billType':'2','invoices':[%s]}", tax, a))));
    }

    @Test
    @DisplayName("D5 statistics: create, cancel and confirm, at once and as tasks")
    void statisticTable() {
        String tax = "91110000W2D5STATS0";
        NewEtaxDeductService service = taxpayer(tax, "202403", A, B);
        JSONObject a = inv(tax, A);
        JSONObject b = inv(tax, B);
        // Selects both invoices so the table has them; this result is not checked.
        service.gxInvoices(json("{'taxNo':'%s','deductibleMode':'1','invoices':[%s,%s]}", tax, a, b));
        // After creation zt is 1 and deductibleTax is 39, that is 13 from A plus 26 from B, over
        // two invoices, with a batch number beginning with the tax number.
        JSONObject created = data(service.createStatisticTable(json("{'taxNo':'%s'}", tax)));
        assertEquals("1", created.getString("zt"));
        assertEquals(39, statistics(created).getIntValue("deductibleTax"));
        assertEquals(2, created.getJSONArray("tjxx").getJSONObject(0).getIntValue("deductibleNum"));
        assertTrue(created.getString("batchNo").startsWith(tax));
        // a table locks selection
        assertEquals(1, data(service.gxInvoices(json("{'taxNo':'%s','deductibleMode':'-1','invoices':[%s]}", tax, a))).getJSONArray("fail").size());

        // Async cancel then async create, each read through queryStatisticTable with the batch
        // number swapped into the same request: zt goes to 0, then back to 1.
        JSONObject task = json("{'taxNo':'%s','batchNo':'%s'}", tax, batchNo(service.cancelStatisticTable(json("{'taxNo':'%s','asyncFlag':'1'}", tax))));
        assertEquals("0", data(service.queryStatisticTable(task)).getString("zt"));
        task.put("batchNo", batchNo(service.createStatisticTable(json("{'taxNo':'%s','asyncFlag':'1'}", tax))));
        assertEquals("1", data(service.queryStatisticTable(task)).getString("zt"));

        // A stale period is cached first; confirming returns zt 2 and replaces the cached period
        // with the cloud's 202403.
        DeductionConstant.cacheSkssq(tax, "202301");
        assertEquals("2", data(service.confirmStatisticTable(json("{'taxNo':'%s'}", tax))).getString("zt"));
        assertEquals("202403", DeductionConstant.getSkssq(tax));
        // After confirmation, a second confirm and a cancel are both refused.
        assertFalse(ResultContant.isSuccess(service.confirmStatisticTable(json("{'taxNo':'%s'}", tax))));
        assertFalse(ResultContant.isSuccess(service.cancelStatisticTable(json("{'taxNo':'%s'}", tax))));
        // An async confirm with tjbz 0 is read through queryConfirmStatisticTable and shows zt 1.
        task.put("batchNo", batchNo(service.confirmStatisticTable(json("{'taxNo':'%s','asyncFlag':'1','tjbz':'0'}", tax))));
        assertEquals("1", data(service.queryConfirmStatisticTable(task)).getString("zt"));

        // A query without batchNo, and a create with no tax number, both return PARAM_NULL.
        task.remove("batchNo");
        assertEquals(ErrorType.PARAM_NULL.getCode(), code(service.queryStatisticTable(task)));
        assertEquals(ErrorType.PARAM_NULL.getCode(), code(service.createStatisticTable(new JSONObject())));
    }

    @Test
    @DisplayName("D6 history statistics of a period with its selected invoices")
    void historyStatistics() {
        String tax = "91110000W2D6HISTRY";
        // The period is 202402, while history is asked for with the dashed form 2024-02.
        NewEtaxDeductService service = taxpayer(tax, "202402", A, B);
        JSONObject a = inv(tax, A);
        service.gxInvoices(json("{'taxNo':'%s','deductibleMode':'1','invoices':[%s]}", tax, a));
        // With true, the call also returns the selected invoices as rows: only A is selected, so
        // one row, deductibleNum 1 and deductibleTax 13.
        JSONObject history = service.queryHistoryStatistics(tax, "2024-02", true);
        assertEquals(1, rows(history).size());
        assertEquals(1, history.getJSONArray("tjxx").getJSONObject(0).getIntValue("deductibleNum"));
        assertEquals(13, statistics(data(service.queryHistoryStatisticsTable(json("{'taxNo':'%s','taxPeriod':'2024-02'}", tax))))
                .getIntValue("deductibleTax"));
        // January has no rows, and an empty tax number in the three-string overload returns
        // TAX_NO_NULL.
        assertTrue(service.queryHistoryStatistics(tax, "2024-01").getJSONArray("data").isEmpty());
        assertEquals(ErrorType.TAX_NO_NULL.getCode(), code(service.queryHistoryStatistics("", "2024-02", "")));
    }

    @Test
    @DisplayName("D7 full invoice download: apply then fetch, and at once")
    void fullInvoices() {
        String tax = "91110000W2D7FULL00";
        // B gets a businessType field inserted before invoiceType, which the download has to
        // convert.
        NewEtaxDeductService service = taxpayer(tax, "202403", A, B.replace("'invoiceType'", "'businessType':'农产品','invoiceType'"));
        // The account is read at the top level of the result, while the batch number sits inside
        // data.
        JSONObject applied = service.applyFullInvoice(json("{'taxNo':'%s','startTime':'2024-03-01','endTime':'2024-03-31'}", tax));
        assertEquals(account(tax), applied.getString("account"));
        JSONArray invoices = service.downFullInvoice(json("{'taxNo':'%s','batchNo':'%s'}", tax, batchNo(applied))).getJSONArray("data");
        assertEquals(2, invoices.size());
        // The second row is B: its businessType comes back as specialTypeMark 02 and the
        // businessType key is gone.
        JSONObject farm = invoices.getJSONObject(1);
        assertEquals("02", farm.getString("specialTypeMark"), String.valueOf(farm));
        assertNull(farm.get("businessType"));
        // Starting on 2024-03-02 leaves out A, dated 2024-03-01, so only B remains.
        JSONObject sync = service.downFullInvoiceSync(json("{'taxNo':'%s','searchOpt':{'startTime':'2024-03-02','endTime':'2024-03-31'}}", tax));
        assertEquals(1, rows(sync).size());

        // A fetch without batchNo returns the TAX_NO_NULL code, and a sync call without searchOpt
        // returns 0201.
        assertEquals(ErrorType.TAX_NO_NULL.getCode(), code(service.downFullInvoice(json("{'taxNo':'%s'}", tax))));
        assertEquals("0201", code(service.downFullInvoiceSync(json("{'taxNo':'%s'}", tax))));
    }

    @Test
    @DisplayName("D8 invoice files: apply then fetch their addresses")
    void invoiceFiles() throws Exception {
        String tax = "91110000W2D8FILES0";
        Path pdf = Files.createTempFile("w2d8", ".pdf");
        // Only A gets a files entry pointing at the temporary pdf, so only A can have a file
        // address.
        NewEtaxDeductService service = taxpayer(tax, "202403", A.replace("}", ",'files':{'pdf':'" + pdf + "'}}"), B);
        // A is named by code and number, B by number alone, and rows come back in that order.
        JSONObject applied = service.applyInvoiceFile(json("{'taxNo':'%s','invoices':[{'invoiceCode':'1100000001','invoiceNo':'%s'},"
                + "{'invoiceNo':'%s'}]}", tax, no(tax, A), no(tax, B)));
        JSONArray files = service.downInvoiceFile(json("{'taxNo':'%s','batchNo':'%s'}", tax, batchNo(applied))).getJSONArray("data");
        assertEquals(no(tax, A), files.getJSONObject(0).getString("invoiceNo"));
        // A gets an http address; B has no pdfFile but a non-empty description.
        assertTrue(files.getJSONObject(0).getString("pdfFile").startsWith("http"), String.valueOf(files));
        assertNull(files.getJSONObject(1).get("pdfFile"));
        assertFalse(files.getJSONObject(1).getString("description").isEmpty());
        assertEquals("0201", code(service.applyInvoiceFile(json("{'taxNo':'%s'}", tax))));
    }

    @Test
    @DisplayName("D9 invoice headers: apply, then fetch a page of invoices or withholding vouchers")
    void invoiceHeaders() {
        String tax = "91110000W2D9HEADER";
        NewEtaxDeductService service = taxpayer(tax, "202403", A, B, VOUCHER);
        // deductFlag 0 over March, used for both bill types below.
        String searchOpt = "{'deductFlag':'0','startTime':'2024-03-01','endTime':'2024-03-31'}";
        JSONObject applied = service.downInvoiceHeadApply(json("{'taxNo':'%s','billType':'0','searchOpt':%s}", tax, searchOpt));
        // Page 2 with a page size of 1: total still counts both invoices but not the voucher, and
        // each row is marked rpaHeader.
        JSONObject page = service.getDownInvoiceHeadResult(json("{'taxNo':'%s','billType':'0','batchNo':'%s','searchOpt':%s,"
                + "'pageSize':1,'currentPage':2}", tax, batchNo(applied), searchOpt));
        assertEquals(2, page.getIntValue("total"));
        assertEquals("rpaHeader", page.getJSONArray("data").getJSONObject(0).getString("downResource"));
        // billType 2 lists the voucher, with its number and agent id mapped as in selection.
        applied = service.downInvoiceHeadApply(json("{'taxNo':'%s','billType':'2','searchOpt':%s}", tax, searchOpt));
        JSONObject voucher = service.getDownInvoiceHeadResult(json("{'taxNo':'%s','billType':'2','batchNo':'%s','searchOpt':%s}",
                tax, batchNo(applied), searchOpt)).getJSONArray("data").getJSONObject(0);
        assertEquals(inv(tax, VOUCHER).getString("voucherNo"), voucher.getString("invoiceNo"));
        assertEquals("W47", voucher.getString("invoiceCode"));

        // confirmed withholding vouchers with no purpose given are asked for as purpose -1
        batchNo(service.downInvoiceHeadApply(json("{'taxNo':'%s','billType':'2','searchOpt':{'deductFlag':'2','taxPeriod':'202403'}}", tax)));
        // billType 3 returns 0201, and so does a result query that gives no billType or searchOpt.
        assertEquals("0201", code(service.downInvoiceHeadApply(json("{'taxNo':'%s','billType':'3','searchOpt':%s}", tax, searchOpt))));
        assertEquals("0201", code(service.getDownInvoiceHeadResult(json("{'taxNo':'%s','batchNo':'1'}", tax))));
    }

    @Test
    @DisplayName("D10 agricultural invoices: download them and settle how they are deducted")
    void agricInvoices() {
        String tax = "91110000W2D10AGRIC";
        // B is marked with agricHandleStatus 0, which makes it the row the agricultural download
        // returns.
        NewEtaxDeductService service = taxpayer(tax, "202403", A, B.replace("'invoiceType'", "'agricHandleStatus':'0','invoiceType'"));
        JSONObject applied = service.applyDownAgricInvoice(json("{'taxNo':'%s','startDate':'2024-03-01','endDate':'2024-03-31'}", tax));
        JSONArray agric = service.downAgricInvoice(json("{'taxNo':'%s','batchNo':'%s'}", tax, batchNo(applied))).getJSONArray("data");
        assertEquals(no(tax, B), agric.getJSONObject(0).getString("invoiceNo"));

        // Mode 15 with a partial amount of 50 on B: B succeeds and A, which is not marked, fails.
        JSONObject handled = service.agricInvoiceHandle(json("{'taxNo':'%s','deductibleMode':'15','invoices':[{'invoiceNo':'%s',"
                + "'agricPartialAmount':50},{'invoiceCode':'1100000001','invoiceNo':'%s'}]}", tax, no(tax, B), no(tax, A)));
        JSONObject result = data(service.agricInvoiceHandleQuery(json("{'taxNo':'%s','batchNo':'%s'}", tax, batchNo(handled))));
        assertEquals(no(tax, B), result.getJSONArray("success").getJSONObject(0).getString("invoiceNo"));
        assertEquals(no(tax, A), result.getJSONArray("fail").getJSONObject(0).getString("invoiceNo"));
        // An empty invoice list returns 0202.
        assertEquals("0202", code(service.agricInvoiceHandle(json("{'taxNo':'%s','invoices':[]}", tax))));
    }

    @Test
    @DisplayName("D11 recorded invoices: check, commit and read the result")
    void recorded() {
        String tax = "91110000W2D11RECRD";
        NewEtaxDeductService service = taxpayer(tax, "202403", A, B);
        JSONObject invoice = inv(tax, B);
        // Adds the fields the recorded check reads: a date with a time, status 0, next entry
        // status 02 and a recorded time of 2024-03-10.
        invoice.putAll(json("{'buyerTaxNo':'%s','invoiceDate':'2024-03-02 10:00:00','invoiceStatus':'0','invoiceRiskLevel':'正常',"
                + "'nextEntryMarkStatus':'02','taxRecordedTime':'2024-03-10'}", tax));
        assertTrue(ResultContant.isSuccess(service.checkRecordedInvoiceParam(invoice, "recorded_commit")));
        // The recorded time is passed on as entryMarkDate.
        assertEquals("2024-03-10", service.createRecordedInvoiceParam(invoice).getString("entryMarkDate"));
        JSONObject commit = json("{'taxNo':'%s','operateType':'recorded_commit','nextEntryMarkStatus':'02','invoices':[%s]}", tax, invoice);
        // The same commit twice: the first result has entryResult 1 and the repeat has 4.
        JSONObject query = json("{'taxNo':'%s','batchNo':'%s'}", tax, batchNo(service.recordedCommit(commit)));
        assertEquals("1", data(service.queryRecordedCommitResult(query)).getJSONArray("success").getJSONObject(0).getString("entryResult"));
        query.put("batchNo", batchNo(service.recordedCommit(commit)));
        assertEquals("4", data(service.queryRecordedCommitResult(query)).getJSONArray("success").getJSONObject(0).getString("entryResult"));

        // Without nextEntryMarkStatus the commit returns 0201.
        commit.remove("nextEntryMarkStatus");
        assertEquals("0201", code(service.recordedCommit(commit)));
    }

    @Test
    @DisplayName("D11 rules: what an invoice needs before it is recorded")
    void recordedRules() {
        // Built directly on the TestEnv org, without taxpayer(), since only the parameter checks
        // are called.
        NewEtaxDeductService service = new NewEtaxDeductService(TestEnv.orgId());
        JSONObject good = json(B, "RULES000");
        good.putAll(json("{'buyerTaxNo':'T','invoiceDate':'2024-03-02 10:00:00','invoiceStatus':'7','invoiceRiskLevel':'正常',"
                + "'nextEntryMarkStatus':'01'}"));
        assertTrue(ResultContant.isSuccess(service.checkRecordedInvoiceParam(good, "recorded_commit")));
        // Each entry changes one field of the passing invoice, and each changed invoice must
        // return 0202.
        String[] faults = {"{'invoiceStatus':'2'}", "{'invoiceType':'9'}", "{'dateRegError':'1'}", "{'preTaxRecordedStatus':'11'}",
            "{'nextEntryMarkStatus':'03'}", "{'taxRecordedTime':'2024-03-01'}", "{'taxRecordedTime':'2999-01-01'}", "{'salerName':' '}",
            "{'invoiceNo':'00000001'}"};
        for (String fault : faults) {
            // Clones so that each fault is checked alone instead of adding up on good.
            JSONObject invoice = (JSONObject) good.clone();
            invoice.putAll(JSON.parseObject(fault));
            assertEquals("0202", code(service.checkRecordedInvoiceParam(invoice, "recorded_commit")), fault);
        }
        // The same passing invoice is refused under the operation recorded_update.
        assertEquals("0202", code(service.checkRecordedInvoiceParam(good, "recorded_update")));
    }

    @Test
    @DisplayName("D12 drawback statistics: read and confirm once")
    void drawback() {
        String tax = "91110000W2D12DRAWB";
        NewEtaxDeductService service = taxpayer(tax, "202403", A, B);
        JSONObject a = inv(tax, A);
        // Mode 2 selects A successfully.
        assertEquals(1, data(service.gxInvoices(json("{'taxNo':'%s','deductibleMode':'2','invoices':[%s]}", tax, a)))
                .getJSONArray("success").size());
        // Before confirmation isComfirm is 2 and the drawback table holds A's 13, while the
        // ordinary statistics table has no row.
        JSONObject table = data(service.getDrawbackStatisticTable(json("{'taxNo':'%s','taxPeriod':'202403'}", tax)));
        assertEquals("2", table.getString("isComfirm"));
        assertEquals(13, statistics(table).getIntValue("deductibleTax"));
        assertTrue(statistics(data(service.getStatisticTable(json("{'taxNo':'%s'}", tax)))).isEmpty());
        // The first confirm sets isComfirm to 1; a second one is refused.
        assertEquals("1", data(service.drawbackStatisticConfirm(json("{'taxNo':'%s','taxPeriod':'202403'}", tax))).getString("isComfirm"));
        assertFalse(ResultContant.isSuccess(service.drawbackStatisticConfirm(json("{'taxNo':'%s','taxPeriod':'202403'}", tax))));
        assertEquals(ErrorType.TAX_NO_NULL.getCode(), code(service.getDrawbackStatisticTable(new JSONObject())));
    }

    @Test
    @DisplayName("D13 tasks: read their states and discard them")
    void tasks() {
        String tax = "91110000W2D13TASKS";
        NewEtaxDeductService service = taxpayer(tax, "202403", A);
        // A full download applied with only a tax number, used as a live batch.
        String batchNo = batchNo(service.applyFullInvoice(json("{'taxNo':'%s'}", tax)));
        // One real batch number and one that does not exist; the query returns a row for each.
        JSONObject batchNos = json("{'taxNo':'%s','batchNos':['%s','none']}", tax, batchNo);
        assertEquals(2, service.batchTaskHandleQuery(batchNos).getJSONArray("data").size());
        // Discarding puts the real batch in success and none in fail, and the discarded batch can
        // no longer be fetched.
        JSONObject discarded = data(service.discardTasks(batchNos));
        assertEquals(batchNo, discarded.getJSONArray("success").getString(0));
        assertEquals("none", discarded.getJSONArray("fail").getString(0));
        assertFalse(ResultContant.isSuccess(service.downFullInvoice(json("{'taxNo':'%s','batchNo':'%s'}", tax, batchNo))));
        // An empty batch list returns 0201, and a request with no tax number returns TAX_NO_NULL.
        assertEquals("0201", code(service.discardTasks(json("{'taxNo':'%s','batchNos':[]}", tax))));
        assertEquals(ErrorType.TAX_NO_NULL.getCode(), code(service.batchTaskHandleQuery(new JSONObject())));
    }

    @Test
    @DisplayName("D rules: a reapplied task whose batch number is already logged is refused as a duplicate")
    void repeatApply() {
        NewEtaxDeductService service = new NewEtaxDeductService(TestEnv.orgId());
        // Saves a download-log row with this task number so the duplicate check has something to
        // find.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("rim_down_log");
        log.set("taskno", "W2REPEAT1");
        SaveServiceHelper.save(new DynamicObject[] {log});
        // A successful apply result carrying the logged batch number.
        JSONObject again = json("{'errcode':'0000','data':{'batchNo':'W2REPEAT1'}}");
        // Edits the result in place: with the last argument 0 it stays a success, and with 1 it
        // becomes DUPLICATE_TASK and data is removed.
        service.checkRepeatApply(again, "2", "0");
        assertTrue(ResultContant.isSuccess(again));
        service.checkRepeatApply(again, "2", "1");
        assertEquals(ErrorType.DUPLICATE_TASK.getCode(), code(again));
        assertNull(again.get("data"));
    }
}
