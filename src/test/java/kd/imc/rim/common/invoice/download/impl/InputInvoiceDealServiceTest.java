/*
 * Drives InputInvoiceDealService end to end. Each test saves a rim_down_input record holding a
 * data type, an invoice type and invoice JSON, runs the service on the record's primary key, and
 * reloads the record to read sync_status and handle_num. It then checks what the run left in
 * rim_invoice, the per-type invoice tables, rim_down_account and rim_invoice_file. One
 * InvoiceCloudServer, org and tax number are shared by all tests, and invoices loaded into the
 * cloud stay loaded. Tests therefore keep apart only through distinct serial and invoice numbers.
 */
package kd.imc.rim.common.invoice.download.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.TestEnv;
import standin.InvoiceCloudServer;

class InputInvoiceDealServiceTest {

    /**
     * Buyer tax number of the shared org, the cloud period and every invoice built by invoice().
     */
    private static final String TAX_NO = "91110000MAW0000001";
    /**
     * Filled once in init; later load calls add to what earlier tests loaded.
     */
    private static InvoiceCloudServer cloud;
    /**
     * Org saved for TAX_NO; specialAndElectronic expects invoices with that buyer tax number to be
     * stored under it.
     */
    private static long orgId;

    /**
     * Static, so one folder serves the whole class; fileRecords writes the files the cloud hands
     * out from it.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void init() {
        cloud = TestEnv.init();
        // Gives TAX_NO the period 202403, the month of the invoiceDate that invoice() writes.
        cloud.load(JSON.parse("{\"periods\":{\"" + TAX_NO + "\":\"202403\"}}"), null);
        orgId = TestEnv.saveOrg("w1_org", "下载公司", TAX_NO);
    }

    private static JSONObject invoice(String type, String code, String no, String amount, String tax) {
        // The total is amount plus tax with the scale kept, so "100.00" and "13.00" give 113.00.
        BigDecimal total = new BigDecimal(amount).add(new BigDecimal(tax));
        // Amounts are spliced unquoted so they parse as numbers. Each invoice starts with status
        // "0" and authenticateFlag "0", and has a single item row carrying the whole amount and
        // tax.
        return JSON.parseObject("{\"invoiceType\":\"" + type + "\",\"invoiceCode\":\"" + code + "\",\"invoiceNo\":\"" + no
                + "\",\"invoiceDate\":\"2024-03-05\",\"invoiceAmount\":" + amount + ",\"totalTaxAmount\":" + tax
                + ",\"totalAmount\":" + total + ",\"buyerTaxNo\":\"" + TAX_NO + "\",\"buyerName\":\"下载公司\","
                + "\"salerTaxNo\":\"91110000MAW0000099\",\"salerName\":\"销方\",\"invoiceStatus\":\"0\","
                + "\"authenticateFlag\":\"0\",\"items\":[{\"goodsName\":\"*办公用品*纸\",\"detailAmount\":" + amount
                + ",\"taxAmount\":" + tax + ",\"taxRate\":\"0.13\"}]}");
    }

    /**
     * Saves the record unhandled (handle_num 0) and returns it so deal can use its primary key.
     */
    private static DynamicObject record(String serialNo, String dataType, long invoiceType, JSONObject json) {
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject("rim_down_input");
        data.set("serial_no", serialNo);
        data.set("data_type", dataType);
        data.set("invoice_type", invoiceType);
        data.set("invoice_json_tag", json.toJSONString());
        data.set("inout", "1");
        data.set("handle_num", 0);
        SaveServiceHelper.save(new DynamicObject[] {data});
        return data;
    }

    /** Runs a downloaded record as the platform's worker does and gives back the record as stored. */
    private static DynamicObject deal(DynamicObject data) throws Exception {
        // call is expected to return true even when the record is not synced; the outcome is read
        // only from the reloaded record.
        assertTrue(new InputInvoiceDealService(RequestContext.get(), data.getPkValue()).call());
        // Reloaded because the service writes to the stored row, not to the object passed in.
        return BusinessDataServiceHelper.loadSingle(data.getPkValue(), "rim_down_input");
    }

    private static DynamicObject deal(String serialNo, String dataType, long invoiceType, JSONObject json) throws Exception {
        return deal(record(serialNo, dataType, invoiceType, json));
    }

    private static DynamicObject stored(String invoiceNo) {
        // queryOne gives null when no invoice has this number, which tests use to show nothing was
        // saved.
        return QueryServiceHelper.queryOne("rim_invoice", "serial_no,invoice_type,org,check_status,authenticate_flag,"
                + "invoice_status,original_state,is_download_taxfile", new QFilter("invoice_no", "=", invoiceNo).toArray());
    }

    @Test
    @DisplayName("W1 downloaded special and electronic invoices are saved")
    void specialAndElectronic() throws Exception {
        // Both records use data type "3"; the electronic one (type 26) has an empty invoice code.
        DynamicObject special = deal("W1S0001", "3", 4L, invoice("4", "1100240000", "W1000001", "100.00", "13.00"));
        DynamicObject electronic = deal("W1E0001", "3", 26L, invoice("26", "", "24110000000000W10001", "200.00", "26.00"));
        for (DynamicObject data : new DynamicObject[] {special, electronic}) {
            assertEquals("1", data.getString("sync_status"));
            assertEquals(1, data.getInt("handle_num"));
            // The rim_down_account row with the same serial number is marked synced as well.
            assertEquals("1", QueryServiceHelper.queryOne("rim_down_account", "sync_status",
                    new QFilter("serial_no", "=", data.getString("serial_no")).toArray()).getString("sync_status"));
        }
        DynamicObject main = stored("W1000001");
        // fpy_serial_no on the download record is the serial_no of the invoice it produced.
        assertEquals(special.getString("fpy_serial_no"), main.getString("serial_no"));
        assertEquals(orgId, main.getLong("org"));
        assertEquals(4L, main.getLong("invoice_type"));
        // Besides rim_invoice, type 4 lands in rim_inv_special and type 26 in rim_inv_electric.
        assertNotNull(QueryServiceHelper.queryOne("rim_inv_special", "id",
                new QFilter("serial_no", "=", main.getString("serial_no")).toArray()));
        main = stored("24110000000000W10001");
        assertEquals(electronic.getString("fpy_serial_no"), main.getString("serial_no"));
        assertNotNull(QueryServiceHelper.queryOne("rim_inv_electric", "id",
                new QFilter("serial_no", "=", main.getString("serial_no")).toArray()));
    }

    @Test
    @DisplayName("W1 complete records: a stored invoice only takes the new deduction state; type 2 stays unsynced")
    void completeRecords() throws Exception {
        JSONObject json = invoice("4", "1100240000", "W1000002", "100.00", "13.00");
        String serialNo = deal("W1S0002", "3", 4L, json).getString("fpy_serial_no");
        // The same invoice number comes again with a new deduction state, to be merged into the
        // stored invoice.
        json.put("authenticateFlag", "1");
        json.put("deductionPurpose", "1");
        json.put("allowDeduction", "1");
        // Same fpy serial: the second record updates the existing invoice rather than adding one.
        assertEquals(serialNo, deal("W1S0003", "3", 4L, json).getString("fpy_serial_no"));
        assertEquals("1", stored("W1000002").getString("authenticate_flag"));

        json = invoice("4", "1100240000", "W1000003", "100.00", "13.00");
        json.put("authenticateFlag", "1");
        // Data type "2" still saves the invoice, but leaves the record at "0" and does not apply
        // authenticateFlag "1".
        DynamicObject data = deal("W1S0004", "2", 4L, json);
        assertEquals("0", data.getString("sync_status"));
        assertEquals(data.getString("fpy_serial_no"), stored("W1000003").getString("serial_no"));
        assertNotEquals("1", stored("W1000003").getString("authenticate_flag"));

        // an unknown data type is only marked
        data = deal("W1S0005", "5", 4L, invoice("4", "1100240000", "W1000004", "100.00", "13.00"));
        // Unknown data type "5": record marked "0", and no invoice is stored.
        assertEquals("0", data.getString("sync_status"));
        assertNull(stored("W1000004"));
    }

    @Test
    @DisplayName("W1 header records: checked at the cloud before saving; failed checks kept or tried again")
    void headerRecords() throws Exception {
        JSONObject known = invoice("4", "1100240000", "W1000010", "300.00", "39.00");
        // Loading the invoice into the cloud makes its check succeed, so it is stored with
        // check_status "1".
        cloud.load(JSON.parseArray("[" + known + "]"), null);
        DynamicObject data = deal("W1H0010", "1", 4L, known);
        assertEquals("1", data.getString("sync_status"));
        assertEquals("1", stored("W1000010").getString("check_status"));

        // a failed check is saved as such and taken as stored on the next try
        DynamicObject unknown = record("W1H0011", "1", 4L, invoice("4", "1100240000", "W1000011", "300.00", "39.00"));
        // First run: the cloud does not know the invoice, so the record stays unsynced while the
        // invoice is saved with check_status "2".
        assertNotEquals("1", deal(unknown).getString("sync_status"));
        assertEquals("2", stored("W1000011").getString("check_status"));
        // Second run on the same record finds the stored invoice and marks it synced.
        assertEquals("1", deal(unknown).getString("sync_status"));
        // not kept when so set: tried again, given up after three tries
        TestEnv.setConfig("rim_deduction", "not_down_uncheck_save", "1");
        try {
            unknown = record("W1H0013", "1", 4L, invoice("4", "1100240000", "W1000013", "300.00", "39.00"));
            for (int i = 1; i <= 3; i++) {
                // Each run raises handle_num by one; after runs 1 to 3 sync_status is still empty,
                // meaning another try is due.
                assertEquals("", deal(unknown).getString("sync_status"));
            }
            // Fourth run (handle_num 4) gives up: sync_status "0" and no invoice.
            data = deal(unknown);
            assertEquals(4, data.getInt("handle_num"));
            assertEquals("0", data.getString("sync_status"));
            assertNull(stored("W1000013"));
        } finally {
            // Cleared in finally so a failed assertion cannot leave the setting on for later
            // tests.
            TestEnv.setConfig("rim_deduction", "not_down_uncheck_save", "");
        }

        // a header of the initial download is saved unchecked; without a buyer tax number the record's org holds it
        long otherOrg = TestEnv.saveOrg("w1_org2", "另一公司", "91110000MAW0000002");
        JSONObject header = invoice("4", "1100240000", "W1000012", "300.00", "39.00");
        // inputHeader marks a header from the initial download, saved without a check. With
        // buyerTaxNo removed, the org has to come from the record.
        header.put("downResource", "inputHeader");
        header.remove("buyerTaxNo");
        DynamicObject record = record("W1H0012", "1", 4L, header);
        record.set("org", otherOrg);
        // Saved again because record() already stored the row before org was set.
        SaveServiceHelper.save(new DynamicObject[] {record});
        assertEquals("1", deal(record).getString("sync_status"));
        assertEquals(otherOrg, stored("W1000012").getLong("org"));
    }

    @Test
    @DisplayName("W1 file records: the files of a stored invoice are kept, before it is stored the record waits")
    void fileRecords() throws Exception {
        String no = "24110000000000W10020";
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The xml file comes as a zip holding one entry, "<invoice no>.xml", with the text
        // "<invoice/>".
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry(no + ".xml"));
            out.write("<invoice/>".getBytes(StandardCharsets.UTF_8));
        }
        Files.write(dir.resolve("w1.zip"), zip.toByteArray());
        Files.writeString(dir.resolve("w1.pdf"), "%PDF w1");
        Files.writeString(dir.resolve("w1.ofd"), "ofd w1");
        // The cloud serves the three files from dir under the buyer tax number and invoice number.
        cloud.load(JSON.parseArray("[{\"buyerTaxNo\":\"" + TAX_NO + "\",\"invoiceNo\":\"" + no
                + "\",\"files\":{\"xml\":\"w1.zip\",\"pdf\":\"w1.pdf\",\"ofd\":\"w1.ofd\"}}]"), dir);
        JSONObject files = new JSONObject();
        files.put("invoiceNo", no);
        for (String kind : new String[] {"xml", "pdf", "ofd"}) {
            // For pdf this yields ".../files/91110000MAW0000001_24110000000000W10020_pdf.pdf"; for
            // xml the suffix is "_xml.zip".
            files.put(kind + "File", cloud.getUrl() + "/files/" + TAX_NO + "_" + no + "_" + kind + (kind.equals("xml") ? ".zip" : "." + kind));
        }
        // File record (data type "4") for an invoice not yet stored: it waits unsynced.
        DynamicObject waiting = deal("W1F0020", "4", 26L, files);
        assertNotEquals("1", waiting.getString("sync_status"));

        deal("W1F0021", "3", 26L, invoice("26", "", no, "200.00", "26.00"));
        // The invoice now exists, so rerunning the same waiting record attaches its files.
        DynamicObject data = deal(waiting);
        assertEquals("1", data.getString("sync_status"));
        DynamicObject file = QueryServiceHelper.queryOne("rim_invoice_file", "ofd_url,tax_ofd_url,tax_xml_url,pdf_url,"
                + "original_type,original_state", new QFilter("serial_no", "=", data.getString("fpy_serial_no")).toArray());
        // ofd_url takes the tax OFD address, and the xml read back is the zip entry's content.
        assertEquals("4", file.getString("original_type"));
        assertEquals(file.getString("tax_ofd_url"), file.getString("ofd_url"));
        assertEquals("<invoice/>", new String(kd.imc.rim.common.utils.FileUtils.getAttachmentByte(
                file.getString("tax_xml_url")), StandardCharsets.UTF_8));
        assertEquals("%PDF w1", new String(kd.imc.rim.common.utils.FileUtils.getAttachmentByte(
                file.getString("pdf_url")), StandardCharsets.UTF_8));
        // The invoice is flagged as having its tax files downloaded.
        assertEquals("1", stored(no).getString("is_download_taxfile"));
    }

    @Test
    @DisplayName("W1 agricultural records save a new invoice, then update its status")
    void agricRecords() throws Exception {
        JSONObject agric = invoice("3", "1100240000", "W1000030", "100.00", "9.00");
        agric.put("processingStatus", "1");
        // Data type "9" with invoice type 3 saves a new invoice on the first record.
        String serialNo = deal("W1A0030", "9", 3L, agric).getString("fpy_serial_no");
        assertEquals(serialNo, stored("W1000030").getString("serial_no"));
        // A second record for the same invoice with status "3" updates both rim_invoice and
        // rim_inv_ordinary and keeps the serial number.
        agric.put("invoiceStatus", "3");
        DynamicObject data = deal("W1A0031", "9", 3L, agric);
        assertEquals("1", data.getString("sync_status"));
        assertEquals(serialNo, data.getString("fpy_serial_no"));
        assertEquals("3", stored("W1000030").getString("invoice_status"));
        assertEquals("3", QueryServiceHelper.queryOne("rim_inv_ordinary", "invoice_status",
                new QFilter("serial_no", "=", serialNo).toArray()).getString("invoice_status"));
    }
}
