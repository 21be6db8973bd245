/*
 * Exercises the invoice save service end to end against the environment set up by TestEnv, reading
 * each result back through the platform's data helpers. Every test builds a checked invoice with
 * one goods line from the invoice helper, saves it through save, and inspects the main rim_invoice
 * record and the per-type record whose ids the InvoiceSaveResult returns. The scenarios cover
 * insert then update, one entity per supported type, refusal of a save while another holds the
 * invoice lock, taking over the tax service's selection, unchecked invoices, red invoices reducing
 * their blue one, the file history, and existence checks. Tests share one database, so each uses
 * its own invoice code and number so that records from other tests are never matched.
 */
package kd.imc.rim.common.invoice.save;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.TestEnv;
import kd.imc.rim.common.billmatch.model.InvoiceFileInfoDTO;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.message.exception.MsgException;

class InvoiceSaveServiceTest {

    @BeforeAll
    static void init() {
        TestEnv.init();
    }

    /** A checked invoice of 100 + 13 tax with one goods line, bought by the test org. */
    private static JSONObject invoice(String type, String code, String no) {
        // Amounts, seller and check status are fixed here, and the caller supplies type, code and
        // number, which identify the invoice, so that tests can build several distinct invoices
        // from one template.
        JSONObject json = JSON.parseObject("{\"invoiceDate\":\"2024-03-06\",\"invoiceAmount\":\"100.00\","
                + "\"totalTaxAmount\":\"13.00\",\"totalAmount\":\"113.00\",\"buyerName\":\"测试公司\","
                + "\"salerTaxNo\":\"91110000MA00000002\",\"salerName\":\"销方公司\",\"checkStatus\":\"1\",\"items\":"
                + "[{\"goodsName\":\"*纸制品*打印纸\",\"num\":\"2\",\"unitPrice\":\"50\",\"detailAmount\":\"100\","
                + "\"taxRate\":\"0.13\",\"taxAmount\":\"13\"}]}");
        json.put("invoiceType", type);
        json.put("invoiceCode", code);
        json.put("invoiceNo", no);
        json.put("buyerTaxNo", TestEnv.TAX_NO);
        return json;
    }

    private static InvoiceSaveResult save(JSONObject json) {
        // The service is chosen by the invoice's own type and given a clone, so whatever save does
        // to its argument never reaches the json the caller keeps editing and saving again.
        return InvoiceSaveService.newInstance(json.getString("invoiceType")).save((JSONObject) json.clone());
    }

    private static DynamicObject main(InvoiceSaveResult result) {
        return BusinessDataServiceHelper.loadSingle(result.getMainId(), "rim_invoice");
    }

    private static void assertAmount(String expected, DynamicObject obj, String field) {
        // compareTo ignores scale, so the expected "13" matches a stored 13.00, which equals would
        // reject.
        assertEquals(0, new BigDecimal(expected).compareTo(obj.getBigDecimal(field)), field + " of " + obj);
    }

    @Test
    @DisplayName("S1 a special and a train invoice: main and type records with org, user, serial number and deduction fields; saving again updates")
    void savesAndUpdates() {
        JSONObject special = invoice("4", "4400240001", "81000001");
        special.put("invoiceStatus", "0");
        InvoiceSaveResult first = save(special);
        assertTrue(first.isNewFlag());
        assertEquals("rim_inv_special", first.getInvoiceEntity());
        DynamicObject main = main(first);
        DynamicObject detail = BusinessDataServiceHelper.loadSingle(first.getInvoiceId(), "rim_inv_special");
        // The serial number returned by the save must appear on both records, which is what ties
        // the main record to its type record.
        assertEquals(first.getSerialNo(), main.getString("serial_no"));
        assertEquals(first.getSerialNo(), detail.getString("serial_no"));
        assertEquals(TestEnv.orgId(), main.getLong("org_id"));
        assertEquals(TestEnv.orgId(), detail.getLong("org_id"));
        assertEquals(TestEnv.USER_ID, main.getDynamicObjectCollection("collect_user_entry").get(0).getLong("collect_user_id"));
        assertEquals("1", main.getString("deduction_flag"));
        assertAmount("13", main, "effective_tax_amount");
        assertEquals("1", main.getString("check_status"));
        // The greedy pattern drops everything up to the last asterisk, so "*纸制品*打印纸" becomes "打印纸"
        // whether or not the stored name keeps its category prefix.
        assertEquals("打印纸", detail.getDynamicObjectCollection("items").get(0).getString("goods_name").replaceAll(".*\\*", ""));

        // Saving the same type, code and number again must update in place: same main and type
        // ids, new total and remark, and still only one main row for the number.
        special.put("totalAmount", "226.00");
        special.put("remark", "改后备注");
        InvoiceSaveResult again = save(special);
        assertFalse(again.isNewFlag());
        assertEquals(first.getMainId(), again.getMainId());
        assertEquals(first.getInvoiceId(), again.getInvoiceId());
        assertAmount("226", main(again), "total_amount");
        assertEquals("改后备注", BusinessDataServiceHelper.loadSingle(again.getInvoiceId(), "rim_inv_special").getString("remark"));
        assertEquals(1, QueryServiceHelper.query("rim_invoice", "id", new QFilter("invoice_no", "=", "81000001").toArray()).size());

        JSONObject train = invoice("9", "4400240002", "81000002");
        train.put("passengerName", "张三");
        InvoiceSaveResult trainResult = save(train);
        assertEquals("张三", BusinessDataServiceHelper.loadSingle(trainResult.getInvoiceId(), "rim_inv_train").getString("passenger_name"));
        // A train invoice's own field lands on rim_inv_train, and its main record carries
        // transport_deduction as "0".
        assertEquals("0", main(trainResult).getString("transport_deduction"));
    }

    @Test
    @DisplayName("S1 every supported type is saved into its own entity; an unknown type has no service")
    void everyTypeHasItsEntity() {
        // n gives every type its own code and number: the first pass uses code 4400241010 and
        // number 82001000, and the post-increment leaves n at 1 before the electronic branch reads
        // it.
        int n = 0;
        for (InputInvoiceTypeEnum type : InputInvoiceTypeEnum.values()) {
            JSONObject json = invoice(type.getAwsType(), "44002410" + (10 + n), "8200" + (1000 + n++));
            // Electronic types carry no invoice code, so the code is removed and a 20-digit number
            // is built instead, for example 244400000000 followed by 82000001 on the first such
            // pass.
            if (InputInvoiceTypeEnum.isEleInvoice(type.getCode())) {
                json.remove("invoiceCode");
                json.put("invoiceNo", "244400000000" + (82000000 + n));
            }
            InvoiceSaveResult result = save(json);
            String entity = InputInvoiceTypeEnum.getEntity(type.getCode());
            assertEquals(entity, result.getInvoiceEntity(), type.name());
            assertEquals(type.getCode(), result.getInvoiceType(), type.name());
            assertNotNull(BusinessDataServiceHelper.loadSingle(result.getInvoiceId(), entity), type.name());
        }
        // newInstance gives null, not an exception, for a type it does not know.
        assertNull(InvoiceSaveService.newInstance("99"));
    }

    @Test
    @DisplayName("S1 a save of an invoice being saved is refused with REPEAT_SAVE_INVOICE; an all-zero buyer tax number is stored empty")
    void concurrentSaveRefused() throws Exception {
        JSONObject json = invoice("4", "4400240003", "81000003");
        json.put("buyerTaxNo", "000000000000000");
        // The lock key comes from the service itself, so the other thread takes exactly the DLock
        // name the save will try.
        String key = InvoiceSaveService.newInstance("4").getLockKey(json);
        Thread other = new Thread(() -> {
            // Try-with-resources closes the lock, which releases it after the one-second hold.
            try (DLock lock = DLock.create("rim.invoiceSave" + key, "saveInvoice")) {
                lock.tryLock();
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        other.start();
        // The 200 ms pause lets the other thread take the lock before the save runs, so the save
        // meets a held lock and throws.
        Thread.sleep(200);
        MsgException e = assertThrows(MsgException.class, () -> save(json));
        assertEquals(ErrorType.REPEAT_SAVE_INVOICE.getCode(), e.getErrorCode());
        // join waits for the lock to be released, so the last save goes through and its stored
        // buyer tax number can be checked.
        other.join();
        assertEquals("", main(save(json)).getString("buyer_tax_no"));
    }

    @Test
    @DisplayName("S1 the tax service's selection is stored, and an older operation does not undo it")
    void selectionFromTaxService() {
        JSONObject json = invoice("4", "4400240004", "81000004");
        // The first save brings the tax service's selection with operation time 2024-03-10; the
        // second brings a flag of "0" dated 2024-03-01, earlier, so the stored selection must stay
        // at "2".
        json.putAll(JSON.parseObject("{\"invoiceStatus\":\"0\",\"allowDeduction\":\"1\",\"authenticateFlag\":\"2\","
                + "\"taxPeriod\":\"202403\",\"deductionPurpose\":\"1\",\"operateTime\":\"2024-03-10\"}"));
        InvoiceSaveResult result = save(json);
        json.put("authenticateFlag", "0");
        json.put("operateTime", "2024-03-01");
        save(json);
        DynamicObject main = main(result);
        assertEquals("2", main.getString("authenticate_flag"));
        assertEquals("1", main.getString("deduction_purpose"));
        assertNotNull(main.getDate("tax_period"));
        // invoice_info holds the authenticate flag as well, as "au_" followed by its value.
        assertTrue(main.getString("invoice_info").contains("au_2"));
    }

    @Test
    @DisplayName("S2 an unchecked invoice is kept with its check result until it is saved checked")
    void savesUncheckedInvoice() {
        JSONObject json = invoice("4", "4400240005", "81000005");
        // Without checkStatus and with an error code, saveUncheckInvoice stores check status "2",
        // and the check result is prefixed with the bracketed code, here [0002].
        json.remove("checkStatus");
        json.put("errcode", "0002");
        InvoiceSaveResult result = InvoiceSaveService.newInstance("4").saveUncheckInvoice((JSONObject) json.clone(), "识别");
        DynamicObject uncheck = BusinessDataServiceHelper.loadSingle(result.getUnCheckId(), "rim_invoice_uncheck");
        assertEquals("2", uncheck.getString("check_status"));
        assertEquals("识别", uncheck.getString("resource"));
        DynamicObject main = main(result);
        assertEquals(result.getSerialNo(), main.getString("serial_no"));
        assertEquals("2", main.getString("check_status"));
        assertTrue(main.getString("check_result").startsWith("[0002]"));
        // Saving the same unchecked invoice a second time reuses the existing uncheck record
        // rather than adding one.
        assertEquals(result.getUnCheckId(),
                InvoiceSaveService.newInstance("4").saveUncheckInvoice((JSONObject) json.clone(), "识别").getUnCheckId());

        // A later checked save of the same invoice lands on the same main record, sets check
        // status "1", and deletes the uncheck record.
        json.put("checkStatus", "1");
        InvoiceSaveResult checked = save(json);
        assertEquals(result.getMainId(), checked.getMainId());
        assertEquals("1", main(checked).getString("check_status"));
        assertNull(BusinessDataServiceHelper.loadSingle(result.getUnCheckId(), "rim_invoice_uncheck"));

        // An electronic invoice has a null code and a 20-digit number; it is saved unchecked
        // straight into rim_inv_electric with the number kept whole.
        JSONObject electric = invoice("26", null, "24440000000081000005");
        electric.put("checkStatus", "2");
        InvoiceSaveResult eleResult = InvoiceSaveService.newInstance("26").saveUncheckInvoice(electric, "导入");
        assertEquals("rim_inv_electric", eleResult.getInvoiceEntity());
        assertEquals("24440000000081000005", main(eleResult).getString("invoice_no"));
    }

    @Test
    @DisplayName("S3 red invoices named in their remark turn the blue one partly red, then fully red and not deductible")
    void redInvoiceUpdatesBlue() {
        JSONObject blue = invoice("4", "4400240006", "81000006");
        blue.put("invoiceStatus", "0");
        InvoiceSaveResult blueResult = save(blue);
        JSONObject red = invoice("4", "4400240006", "81000007");
        // Each red invoice takes back half the blue one: -50 of 100 and -6.5 of 13 tax.
        red.putAll(JSON.parseObject("{\"invoiceAmount\":\"-50\",\"totalTaxAmount\":\"-6.5\",\"totalAmount\":\"-56.5\","
                + "\"remark\":\"红字发票信息表编号1\"}"));
        save(red);
        assertEquals("0", main(blueResult).getString("invoice_status"));

        // Naming the blue code and number in the remark links the red invoice, and the blue one
        // becomes status "7", partly reversed.
        red.put("remark", "对应正数发票代码:4400240006号码:81000006");
        save(red);
        assertEquals("7", main(blueResult).getString("invoice_status"));
        // A second red invoice of another -50 brings the reversed total to 100, and the blue one
        // becomes "8" with deduction flag "0" and effective tax 0. Its remark uses full-width
        // colons and spaces, so both forms are recognised.
        red.put("invoiceNo", "81000008");
        red.put("remark", "对应正数发票代码：4400240006 号码：81000006");
        save(red);
        DynamicObject main = main(blueResult);
        assertEquals("8", main.getString("invoice_status"));
        assertTrue(main.getString("invoice_info").contains("st_8"));
        assertEquals("0", main.getString("deduction_flag"));
        assertAmount("0", main, "effective_tax_amount");
        assertEquals("8", BusinessDataServiceHelper.loadSingle(blueResult.getInvoiceId(), "rim_inv_special").getString("invoice_status"));
        // Each of the two linked red invoices has its own red-blue relation row for the blue
        // number.
        assertEquals(2, QueryServiceHelper.query("rim_redblue_relation", "red_total_amount",
                new QFilter("blue_invoice_no", "=", "81000006").toArray()).size());
    }

    @Test
    @DisplayName("S4 file history: saved, read back once per serial number, deleted")
    void fileHistory() {
        InvoiceFileInfoDTO file = InvoiceFileInfoDTO.fromJSONObject(JSON.parseObject("{\"pdfUrl\":\"http://127.0.0.1/a.pdf\","
                + "\"fileName\":\"a.pdf\",\"originalState\":\"1\"}"));
        InvoiceSaveService.saveFileInfoToHis("S4SERIAL", TestEnv.TENANT, file);
        // A second entry for the same serial number replaces the first: the newer pdfUrl is read
        // back, and the file name remains the original file name.
        InvoiceSaveService.saveFileInfoToHis("S4SERIAL", TestEnv.TENANT, InvoiceFileInfoDTO.fromJSONObject(
                JSON.parseObject("{\"pdfUrl\":\"http://127.0.0.1/b.pdf\",\"fileName\":\"a.pdf\"}")));
        InvoiceFileInfoDTO read = InvoiceSaveService.getFileInfoFromHis("S4SERIAL", TestEnv.TENANT);
        assertEquals("http://127.0.0.1/b.pdf", read.getPdfUrl());
        assertEquals("a.pdf", read.getOriginalFilename());
        // After two saves only one history row exists for the serial number, including rows whose
        // serial number carries a suffix.
        assertEquals(1, QueryServiceHelper.query("rim_invoice_file_his", "id",
                new QFilter("serial_no", "like", "S4SERIAL%").toArray()).size());
        assertNull(InvoiceSaveService.getFileInfoFromHis("S4OTHER", TestEnv.TENANT));

        // Deleting under the serial number with the _verify suffix removes the history read under
        // the plain serial number.
        InvoiceSaveService.deleteFileInfoFromHis("S4SERIAL_verify", TestEnv.TENANT);
        assertNull(InvoiceSaveService.getFileInfoFromHis("S4SERIAL", TestEnv.TENANT));
    }

    @Test
    @DisplayName("S5 whether an invoice is stored, and whether it is the operating user's")
    void invoiceExists() {
        JSONObject json = invoice("4", "4400240009", "81000009");
        InvoiceSaveService service = InvoiceSaveService.newInstance("4");
        // Before saving, both checks are false; after saving, both are true.
        assertFalse(service.isInvoiceExists((JSONObject) json.clone()));
        assertFalse(service.checkInvoiceExists((JSONObject) json.clone()));
        save(json);
        assertTrue(InvoiceSaveService.newInstance("4").isInvoiceExists((JSONObject) json.clone()));
        assertTrue(InvoiceSaveService.newInstance("4").checkInvoiceExists((JSONObject) json.clone()));
        // isInvoiceExists still finds the stored invoice when the query says unchecked;
        // checkInvoiceExists turns false once the operating user is someone else, here "999".
        json.put("checkStatus", "2");
        assertTrue(InvoiceSaveService.newInstance("4").isInvoiceExists((JSONObject) json.clone()));
        json.put("operateUserId", "999");
        assertFalse(InvoiceSaveService.newInstance("4").checkInvoiceExists(json));
    }

    @Test
    @DisplayName("S1 on the blacklist channel, saving looks the seller up at the invoice cloud and keeps the answer")
    void sellerBlacklistKept() throws Exception {
        // The test environment is loaded with this seller's tax number on the blacklist, and
        // tax_supplier "3" selects the channel on which saving asks the invoice cloud about the
        // seller.
        TestEnv.init().load(JSON.parse("{\"blacklist\":[\"91110000MA0000BLAK\"]}"), null);
        TestEnv.setConfig("rim_deduction", "tax_supplier", "3");
        try {
            JSONObject json = invoice("4", "4400240009", "81000091");
            json.put("salerTaxNo", "91110000MA0000BLAK");
            save(json);
            QFilter seller = new QFilter("saler_tax_no", "=", "91110000MA0000BLAK");
            // The blacklist row may appear only after save returns, so the loop polls up to 50
            // times at 100 ms, about five seconds, before the assertion below.
            for (int i = 0; i < 50 && !QueryServiceHelper.exists("rim_blacklist", seller.toArray()); i++) {
                Thread.sleep(100);
            }
        } finally {
            // The channel setting is cleared in finally so that a failure here cannot change the
            // saves in other tests.
            TestEnv.setConfig("rim_deduction", "tax_supplier", "");
        }
        QFilter seller = new QFilter("saler_tax_no", "=", "91110000MA0000BLAK");
        assertEquals("1", QueryServiceHelper.queryOne("rim_blacklist", "black_flag", seller.toArray()).getString("black_flag"));
    }
}
