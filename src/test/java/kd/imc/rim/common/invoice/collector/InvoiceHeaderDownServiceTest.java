/*
 * Exercises InvoiceHeaderDownService in a test environment where one org and one taxpayer with a
 * sign-in account share a single tax number, then reads rim_down_log rows back to check what each
 * apply call recorded. A one-time setup loads a current tax period for that tax number, saves the
 * org and saves the taxpayer. Each test builds a fresh service for the same org id. The log table
 * is shared, so each test filters by tax number and by its own sync type or inout value.
 */
package kd.imc.rim.common.invoice.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.TestEnv;
import kd.imc.rim.common.constant.ErrorType;

class InvoiceHeaderDownServiceTest {

    private static final String TAX_NO = "91110000MAD0000009";
    /**
     * Column list used by every log query here; an assertion on a column not named in it must have
     * the column added first.
     */
    private static final String FIELDS = "id,taskno,batch_no,tax_no,sync_type,invoice_type,aws_invoice_type,inout,"
            + "invoice_startdate,invoice_enddate,json_tag,gov_status,account,download_errcode,apply_step";
    /**
     * Set once by init, then passed to every service constructor and to the org filter in the last
     * test.
     */
    private static long orgId;

    @BeforeAll
    static void init() {
        // Gives the tax number a current period of 202403; the tests below work with March and
        // February 2024 dates.
        TestEnv.init().load(JSON.parse("{\"periods\":{\"" + TAX_NO + "\":\"202403\"}}"), null);
        orgId = TestEnv.saveOrg("d9_org", "表头公司", TAX_NO);
        // This account is the one later expected in the account column of logs whose request named
        // no account of its own.
        TestEnv.saveTaxpayer(TAX_NO, "表头公司", "4", "13900000009");
    }

    /**
     * Returns every log row for this tax number with the given sync type, ordered by id, so a size
     * check counts all logging calls of that type made so far.
     */
    private static DynamicObjectCollection logs(String syncType) {
        return QueryServiceHelper.query("rim_down_log", FIELDS,
                new QFilter("tax_no", "=", TAX_NO).and("sync_type", "=", syncType).toArray(), "id");
    }

    @Test
    @DisplayName("D9 apply for the selected and unselected header tables and log each request")
    void applyTables() {
        InvoiceHeaderDownService service = new InvoiceHeaderDownService(orgId);
        // Selected-table apply with invoice type 0 and an empty last argument; the asserts expect
        // a generated task number and no start date on its log.
        service.applySelectedTable(TAX_NO, "0", "1", "");
        // Unselected-table apply with a March range and the status list 0,2; the asserts expect
        // the range as start and end dates, invoice type 21, and the list stored under
        // json_tag.searchOpt.multInvoiceStatus with deductFlag 0.
        service.applyUnSelectTable(TAX_NO, "1", "2024-03-01", "2024-03-31", "0,2");

        DynamicObjectCollection selected = logs("9");
        assertEquals(1, selected.size());
        DynamicObject log = selected.get(0);
        assertEquals(0L, log.getLong("invoice_type"));
        assertEquals("6", log.getString("gov_status"));
        assertEquals("13900000009", log.getString("account"));
        // The task number's value is not fixed by the test, only that a non-empty one was stored.
        assertTrue(log.getString("taskno").length() > 0);
        assertNull(log.getDate("invoice_startdate"));

        DynamicObjectCollection unselected = logs("8");
        assertEquals(1, unselected.size());
        log = unselected.get(0);
        assertEquals(21L, log.getLong("invoice_type"));
        assertEquals("21", log.getString("aws_invoice_type"));
        assertEquals("2024-03-01", String.format("%tF", log.getDate("invoice_startdate")));
        assertEquals("2024-03-31", String.format("%tF", log.getDate("invoice_enddate")));
        JSONObject searchOpt = JSON.parseObject(log.getString("json_tag")).getJSONObject("searchOpt");
        assertEquals("0,2", searchOpt.getString("multInvoiceStatus"));
        assertEquals("0", searchOpt.getString("deductFlag"));
    }

    @Test
    @DisplayName("D9 insertDownLog: a tax period gives the month, a failure or no data logs nothing")
    void insertDownLog() {
        InvoiceHeaderDownService service = new InvoiceHeaderDownService(orgId);
        // syncType 10 tags the rows read below. taxPeriod 202402 is expected to become the whole
        // of February, 2024-02-01 to 2024-02-29 since 2024 is a leap year, and specifiedAccount
        // replaces the taxpayer's own account.
        JSONObject param = JSON.parseObject("{\"taxNo\":\"" + TAX_NO + "\",\"syncType\":\"10\","
                + "\"searchOpt\":{\"invoiceType\":\"-1\",\"taxPeriod\":\"202402\",\"specifiedAccount\":\"13900000010\"}}");
        JSONObject rpa = JSON.parseObject("{\"rpadownAsyn\":\"1\"}");
        // The only call expected to write a row: errcode 0000 with a task number; its third
        // argument is expected back unchanged in json_tag.
        service.insertDownLog(param, JSON.parseObject("{\"errcode\":\"0000\",\"data\":{\"taskNo\":\"D9TASK1\"}}"), rpa);
        // A non-0000 errcode writes nothing.
        service.insertDownLog(param, JSON.parseObject("{\"errcode\":\"9999\",\"data\":{\"taskNo\":\"D9TASK2\"}}"));
        // Success without a taskNo in data writes nothing either, which leaves exactly one row.
        service.insertDownLog(param, JSON.parseObject("{\"errcode\":\"0000\",\"data\":{}}"));

        DynamicObjectCollection logs = logs("10");
        assertEquals(1, logs.size());
        DynamicObject log = logs.get(0);
        assertEquals("D9TASK1", log.getString("taskno"));
        assertEquals("2024-02-01", String.format("%tF", log.getDate("invoice_startdate")));
        assertEquals("2024-02-29", String.format("%tF", log.getDate("invoice_enddate")));
        assertEquals("13900000010", log.getString("account"));
        // no batch number: the request itself is logged, to be sent again
        assertEquals("0", log.getString("download_errcode"));
        assertEquals(rpa, JSON.parseObject(log.getString("json_tag")));
    }

    @Test
    @DisplayName("D10 apply for agricultural invoices and log the batch, or update a given log")
    void downAgricInvoice() {
        InvoiceHeaderDownService service = new InvoiceHeaderDownService(orgId);
        JSONObject param = JSON.parseObject("{\"taxNo\":\"" + TAX_NO + "\",\"startDate\":\"2024-03-01\",\"endDate\":\"2024-03-31\"}");
        // The reply's data.batchNo is expected as the task number of the single log row with inout
        // 9, with apply_step 1 and the taxpayer's account.
        JSONObject result = service.downAgricInvoice(TAX_NO, orgId, param);
        assertEquals("0000", result.getString("errcode"));
        String batchNo = result.getJSONObject("data").getString("batchNo");
        DynamicObject log = QueryServiceHelper.queryOne("rim_down_log", FIELDS,
                new QFilter("tax_no", "=", TAX_NO).and("inout", "=", "9").toArray());
        assertEquals(batchNo, log.getString("taskno"));
        assertEquals(1, log.getInt("apply_step"));
        assertEquals("13900000009", log.getString("account"));
        assertEquals("2024-03-31", String.format("%tF", log.getDate("invoice_enddate")));

        // Passing the existing log id makes the second apply update that row rather than add one:
        // the count stays one and the task number becomes the new batch number.
        JSONObject again = service.downAgricInvoice(TAX_NO, orgId, param, log.getLong("id"));
        String newBatchNo = again.getJSONObject("data").getString("batchNo");
        DynamicObjectCollection logs = QueryServiceHelper.query("rim_down_log", FIELDS,
                new QFilter("tax_no", "=", TAX_NO).and("inout", "=", "9").toArray());
        assertEquals(1, logs.size());
        assertEquals(newBatchNo, logs.get(0).getString("taskno"));

        // the request lacks the tax number
        JSONObject refused = service.downAgricInvoice(TAX_NO, orgId, new JSONObject());
        // Counted by org rather than tax number; still one row, so the refused request wrote no
        // log and answered with the TAX_NO_NULL code.
        assertEquals(1, QueryServiceHelper.query("rim_down_log", "id",
                new QFilter("org", "=", orgId).and("inout", "=", "9").toArray()).size());
        assertEquals(ErrorType.TAX_NO_NULL.getCode(), refused.getString("errcode"));
    }
}
