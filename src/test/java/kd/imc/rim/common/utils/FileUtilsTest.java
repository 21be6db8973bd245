/*
 * Tests FileUtils' file-type rules, content helpers, downloads, stored path lookups, sheet copying
 * and invoice file selection. The tests run against a local invoice cloud server and the test
 * platform environment. init starts that environment once, and every test then shares the static
 * cloud server and temporary folder. cloudFile turns a text into a URL the cloud serves, and read
 * reads back a file that FileUtils has kept. Each test uses its own invoice numbers and ids, so
 * the records that tests load or save don't clash in the shared store.
 */
package kd.imc.rim.common.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.TestEnv;
import standin.InvoiceCloudServer;

class FileUtilsTest {

    /**
     * Buyer tax number written into every record that cloudFile loads; it is also the first part
     * of each file URL that cloudFile builds.
     */
    private static final String TAX_NO = "91110000MAF0000001";
    /**
     * Set once in init and read by cloudFile and the tests that build URLs to missing files.
     */
    private static InvoiceCloudServer cloud;

    /**
     * Static, so JUnit makes one folder for the whole class; every file that cloudFile writes
     * lives here until all tests end.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void init() {
        // Must run before any test, because cloudFile, read and the stored-path tests all depend
        // on the environment it sets up.
        cloud = TestEnv.init();
    }

    /** Puts a file of the given kind on the invoice cloud and gives back its URL. */
    private static String cloudFile(String invoiceNo, String kind, String content) throws IOException {
        // The local file is named after the invoice and kind, e.g. F3000001.pdf for ("F3000001",
        // "pdf").
        Path file = Files.writeString(dir.resolve(invoiceNo + "." + kind), content);
        // Backslashes in the path become slashes so that a Windows temp path stays a valid JSON
        // string; a backslash would otherwise start an escape.
        cloud.load(JSON.parseArray("[{\"buyerTaxNo\":\"" + TAX_NO + "\",\"invoiceNo\":\"" + invoiceNo
                + "\",\"files\":{\"" + kind + "\":\"" + file.toString().replace('\\', '/') + "\"}}]"), null);
        // For ("F3000001", "pdf") the URL is <cloud
        // url>/files/91110000MAF0000001_F3000001_pdf.pdf; the tests rely on the cloud serving a
        // loaded file under this form.
        return cloud.getUrl() + "/files/" + TAX_NO + "_" + invoiceNo + "_" + kind + "." + kind;
    }

    private static String read(String path) throws IOException {
        // Reads the stored file through the attachment file service, which is the same service
        // FileUtils keeps files in; try-with-resources closes the stream.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    @DisplayName("F1 file type rules")
    void fileTypeRules() {
        // The image check ignores case, since the upper-case "JPEG" passes.
        assertTrue(FileUtils.isImage("JPEG"));
        assertFalse(FileUtils.isImage("pdf"));
        assertTrue(FileUtils.isAllowPreviewFileType("ofd"));
        assertFalse(FileUtils.isAllowPreviewFileType("zip"));
        assertTrue(FileUtils.ablePreView("pdf"));
        assertFalse(FileUtils.ablePreView(" "));
        // Number codes map to extensions; a null code falls back to jpg.
        assertEquals("ofd", FileUtils.convertFileType("4"));
        assertEquals("jpg", FileUtils.convertFileType(null));
        assertEquals("9", FileUtils.convertFileTypeNum("XML"));
        assertEquals("2", FileUtils.convertFileTypeNum("png"));
        assertTrue(FileUtils.getPriority("xml") < FileUtils.getPriority("ofd"));
        assertTrue(FileUtils.getPriority("ofd") < FileUtils.getPriority("pdf"));
        assertEquals("6", FileUtils.getFileTypeByExtension("XLSX"));
        assertEquals("2", FileUtils.getFileTypeByExtension("png"));
        // An empty extension gets the same code as png, while an extension with no code (zip)
        // comes back unchanged.
        assertEquals("2", FileUtils.getFileTypeByExtension(""));
        assertEquals("zip", FileUtils.getFileTypeByExtension("zip"));
        assertEquals("pptx", FileUtils.getExtensionByFileType("7"));
        // The query string is dropped before the extension is taken; a URL with no file part gives
        // "".
        assertEquals("pdf", FileUtils.getFileType("http://127.0.0.1:1/a/b.pdf?t=1"));
        assertEquals("", FileUtils.getFileType("http://host"));
        assertTrue(FileUtils.isExcel("/x/report.XLSX"));
        assertFalse(FileUtils.checkFileType("report.pdf", "xls", "xlsx"));
        assertFalse(FileUtils.checkFileType("report.pdf"));
        // The extension is kept whole: a limit of 7 leaves 7 - 4 = 3 characters of "abcdef",
        // giving "abc.pdf". With a limit of 3 the extension alone doesn't fit, so the result is
        // "".
        assertEquals("abc.pdf", FileUtils.truncateFileName("abcdef.pdf", 7));
        assertEquals("", FileUtils.truncateFileName("abcdef.pdf", 3));
        // xml before ofd before pdf before images; other kinds alone give no type
        JSONObject invoice = JSON.parseObject("{\"invoiceFiles\":[{\"fileExtends\":\"png\"},{\"fileExtends\":\"PDF\"},"
                + "{\"fileExtends\":\"xml\"},{}]}");
        assertEquals("xml", FileUtils.getFileType(invoice));
        // Removing index 2 drops the xml entry and leaves png, PDF and an empty entry. PDF then
        // wins over png, and it is returned with its original casing.
        invoice.getJSONArray("invoiceFiles").remove(2);
        assertEquals("PDF", FileUtils.getFileType(invoice));
        // Files of an unranked kind give null, while a missing invoiceFiles array gives "", so
        // callers see two different empty results.
        assertNull(FileUtils.getFileType(JSON.parseObject("{\"invoiceFiles\":[{\"fileExtends\":\"zip\"}]}")));
        assertEquals("", FileUtils.getFileType(new JSONObject()));
    }

    @Test
    @DisplayName("F2 content helpers")
    void contentHelpers() throws Exception {
        // The expected value is the standard SHA-256 of "abc" in lower-case hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                FileUtils.getSHA256(new ByteArrayInputStream("abc".getBytes(StandardCharsets.UTF_8))));
        assertEquals("YWJj", FileUtils.encodeBase64File(new ByteArrayInputStream("abc".getBytes(StandardCharsets.UTF_8))));
        assertNull(FileUtils.encodeBase64File(null));
        // The only non-zero byte is the last of 3000, so a copy that stops early or drops the tail
        // fails the comparison.
        byte[] bytes = new byte[3000];
        bytes[2999] = 7;
        assertArrayEquals(bytes, FileUtils.getByte(new ByteArrayInputStream(bytes)));
        assertArrayEquals(bytes, FileUtils.cloneInputStream(new ByteArrayInputStream(bytes)).toByteArray());
        // Fixed expected id for "x"; the later tests look up kept files by getFileId of their
        // source URL.
        assertEquals("9dd4e461268c8034f5c8564e155c67a6", FileUtils.getFileId("x"));
    }

    @Test
    @DisplayName("F3 download a URL and keep it in the file service")
    void downloadAndKeep() throws Exception {
        String url = cloudFile("F3000001", "pdf", "pdf content");
        String path = FileUtils.downLoadAndUpload(url, "F3000001");
        assertTrue(path.endsWith(".pdf"));
        assertEquals("pdf content", read(path));
        // Downloading records the kept path and source URL under getFileId(url), so a query by
        // that id returns the pair.
        assertEquals(Pair.of(path, url), FileUtils.queryFileUrl(FileUtils.getFileId(url)));
        // known URL: the kept file, with its type
        assertEquals(path, FileUtils.downLoadAndUpload(url));
        JSONObject withType = FileUtils.downLoadAndUploadWithFileType(url, null);
        assertEquals(path, withType.getString("file_url"));
        assertEquals("pdf", withType.getString("file_type"));
        // A value that is not an http URL is returned as it is.
        assertEquals("local/a.pdf", FileUtils.downLoadAndUpload("local/a.pdf"));
        // The temp variant returns a temp-cache download URL instead of a file service path.
        assertTrue(FileUtils.downLoadAndUploadTemp(url, "F3000001").startsWith("tempfile/download.do?id="));

        Pair<String, byte[]> bytes = FileUtils.downLoadFileToByte(cloudFile("F3000002", "ofd", "ofd content"), "n");
        assertEquals("ofd", bytes.getLeft());
        assertEquals("ofd content", new String(bytes.getRight(), StandardCharsets.UTF_8));
        // A missing file on the server still gives a pair, but with null bytes; an empty URL (next
        // line) gives no pair at all.
        assertNull(FileUtils.downLoadFileToByte(cloud.getUrl() + "/files/none.pdf", "n").getRight());
        assertNull(FileUtils.downLoadFileToByte("", "n"));
        // A failed download is kept as "" rather than null.
        assertEquals("", FileUtils.downLoadAndUpload(cloud.getUrl() + "/files/none.pdf", "n"));

        assertEquals("pdf content", new String(FileUtils.getFileContent(url).getRight(), StandardCharsets.UTF_8));
        // getFileContent accepts both a remote URL and a kept path, and reads the type from the
        // kept path's extension.
        Pair<String, byte[]> local = FileUtils.getFileContent(path);
        assertEquals("pdf", local.getLeft());
        assertEquals("pdf content", new String(local.getRight(), StandardCharsets.UTF_8));
        // An unknown local path gives null.
        assertNull(FileUtils.getFileContent("/no/such/file.pdf"));
        try (InputStream in = FileUtils.getInputStreamByGet(url)) {
            assertEquals("pdf content", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    @DisplayName("F3 a redirect is followed and the name of the download gives the type")
    void redirectAndDisposition() throws Exception {
        // Port 0 lets the system pick a free port; every handler builds URLs from the port
        // actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/r", ex -> {
            ex.getResponseHeaders().set("Location", "http://127.0.0.1:" + server.getAddress().getPort() + "/d");
            // A length of -1 sends the redirect with no body.
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        server.createContext("/d", ex -> {
            byte[] body = "xml content".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"invoice.xml\"");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.createContext("/u", ex -> {
            ex.getResponseHeaders().set("Content-Type", "application/x-unknown");
            // This response has no Content-Disposition name and a content type with no known kind.
            ex.sendResponseHeaders(200, 1);
            ex.getResponseBody().write('u');
            ex.close();
        });
        server.start();
        try {
            // neither a name nor a content type gives the type: nothing is kept
            assertNull(FileUtils.downLoadAndUpload("http://127.0.0.1:" + server.getAddress().getPort() + "/u", "n"));
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/r";
            Pair<String, byte[]> bytes = FileUtils.downLoadFileToByte(url, "n");
            // The type comes from the Content-Disposition file name reached after the redirect,
            // because the requested path "/r" has no extension.
            assertEquals("xml", bytes.getLeft());
            assertEquals("xml content", new String(bytes.getRight(), StandardCharsets.UTF_8));
            assertEquals("xml", FileUtils.getFileContent(url).getLeft());
            JSONObject kept = FileUtils.downLoadAndUploadWithFileType(url, null);
            assertEquals("xml", kept.getString("file_type"));
            assertEquals("xml content", read(kept.getString("file_url")));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    @DisplayName("F4 file paths and URLs")
    void pathsAndUrls() throws Exception {
        FileUtils.saveFilePath("http://remote/f4.ofd", "/t/f4.ofd", "f4-id", "4");
        assertEquals("/t/f4.ofd", FileUtils.queryFilePath("f4-id"));
        JSONObject pathAndType = FileUtils.queryFilePathAndType("f4-id");
        assertEquals("ofd", pathAndType.getString("file_type"));
        assertEquals(Pair.of("/t/f4.ofd", "http://remote/f4.ofd"), FileUtils.queryFileUrl("f4-id"));
        // A record saved with an empty path gives null from queryFilePath and a pair of empty
        // strings from queryFileUrl.
        FileUtils.saveFilePath("http://remote/f4b.ofd", "", "f4b-id", "4");
        assertNull(FileUtils.queryFilePath("f4b-id"));
        assertNull(FileUtils.queryFilePathAndType(""));
        assertEquals(Pair.of("", ""), FileUtils.queryFileUrl("f4b-id"));

        // getRealPath finds a number in two places: the path of an attachment with that number,
        // and the path in a t_bas_filepathmapping row. This step fills the first source.
        DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject("bos_svc_attachment");
        attachment.set("number", "F4ATT");
        attachment.set("path", "/att/F4ATT.pdf");
        SaveServiceHelper.save(new DynamicObject[] {attachment});
        try (Connection c = DB.connection(DBRoute.base);
             PreparedStatement s = c.prepareStatement("insert into t_bas_filepathmapping values (?, ?)")) {
            s.setString(1, "F4MAP");
            s.setString(2, "/map/F4MAP.ofd");
            s.executeUpdate();
        }
        assertEquals("/att/F4ATT.pdf", FileUtils.getRealPath("F4ATT"));
        assertEquals("/map/F4MAP.ofd", FileUtils.getRealPath("F4MAP"));
        // A URL is not a stored number and gives "".
        assertEquals("", FileUtils.getRealPath("http://x/a.pdf"));
        assertEquals("/map/F4MAP.ofd", FileUtils.getDecodeRealPath("F4MAP"));
        // A name with no mapping is returned as it is.
        assertEquals("a.pdf", FileUtils.getDecodeRealPath("a.pdf"));
        // The type is taken from the extension of the mapped path (/map/F4MAP.ofd).
        assertEquals("ofd", FileUtils.getFileTypeByPath("F4MAP"));

        String path = FileUtils.downLoadAndUpload(cloudFile("F4000001", "pdf", "attachment"));
        assertEquals("attachment", new String(FileUtils.getAttachmentByte(path), StandardCharsets.UTF_8));
        String downloadUrl = FileUtils.getDownloadUrl(path);
        assertTrue(downloadUrl.contains("download.do?path="));
        // The longer form, with entity, id and an extra key, gives the same URL as getDownloadUrl
        // for this path.
        assertEquals(downloadUrl, FileUtils.getOneDownloadUrl(path, "rim_invoice", 1L, "47150e89000000ac"));
        assertEquals("tempfile/download.do?id=1", FileUtils.getDownloadUrl("tempfile/download.do?id=1"));
        assertEquals("", FileUtils.getOneDownloadUrl("", "rim_invoice", 1L, ""));
    }

    @Test
    @DisplayName("F5 sheets and file lists")
    void sheetsAndFileLists() throws Exception {
        // try-with-resources closes both workbooks.
        try (Workbook source = new XSSFWorkbook(); Workbook dest = new XSSFWorkbook()) {
            Sheet sheet = source.createSheet("s");
            Row row = sheet.createRow(0);
            row.createCell(0).setCellValue("name");
            row.createCell(1).setCellValue(2.5);
            row.createCell(2).setCellValue(true);
            row.createCell(3).setCellFormula("1+2");
            row.createCell(4).setBlank();
            sheet.createRow(2).createCell(1).setCellValue("third");
            sheet.setColumnWidth(1, 5000);
            // Caches the formula results; the test expects the copy of the cell holding "1+2" to
            // read as the number 3.0.
            source.getCreationHelper().createFormulaEvaluator().evaluateAll();
            FileUtils.copySheet(sheet, dest, "copy");
            Sheet copy = dest.getSheet("copy");
            assertEquals("name", copy.getRow(0).getCell(0).getStringCellValue());
            assertEquals(2.5, copy.getRow(0).getCell(1).getNumericCellValue());
            assertTrue(copy.getRow(0).getCell(2).getBooleanCellValue());
            assertEquals(3.0, copy.getRow(0).getCell(3).getNumericCellValue());
            // Row 1 was never created in the source, and it stays absent in the copy.
            assertNull(copy.getRow(1));
            assertEquals("third", copy.getRow(2).getCell(1).getStringCellValue());
            assertEquals(5000, copy.getColumnWidth(1));
            // a sheet whose first row is absent is copied too
            Sheet noHead = source.createSheet("noHead");
            noHead.createRow(1).createCell(0).setCellValue("second");
            FileUtils.copySheet(noHead, dest, "noHeadCopy");
            assertEquals("second", dest.getSheet("noHeadCopy").getRow(1).getCell(0).getStringCellValue());
        }

        String older = cloudFile("F5000001", "pdf", "older");
        String newer = cloudFile("F5000002", "pdf", "newer");
        String other = cloudFile("F5000003", "pdf", "other source");
        // Three entries have resource "1"; one of them has an unparsable time. A resource "2"
        // entry has a later time and another source URL.
        JSONArray files = JSON.parseArray("[{\"resource\":\"1\",\"updateTime\":\"2024-03-01 10:00:00\",\"url\":\"" + older
                + "\",\"fileName\":\"a.pdf\"},{\"resource\":\"1\",\"updateTime\":\"2024-03-02 10:00:00\",\"url\":\"" + newer
                + "\",\"fileName\":\"b.pdf\"},{\"resource\":\"1\",\"updateTime\":\"bad\",\"url\":\"" + other
                + "\"},{\"resource\":\"2\",\"updateTime\":\"2024-04-01 10:00:00\",\"url\":\"" + other + "\"}]");
        // Expected winner: the resource "1" entry with the latest valid time (b.pdf), even though
        // the resource "2" entry is newer.
        JSONObject selected = FileUtils.getInvoiceFilesMaxUpdateTimeFile(files);
        // The result names the file from its fileName, reports success, and gives a kept path as
        // url, whose content is "newer".
        assertEquals("b.pdf", selected.getString("name"));
        assertEquals("success", selected.getString("status"));
        assertEquals("newer", read(selected.getString("url")));
        // The result must not be the path kept for the older file.
        assertNotEquals(FileUtils.queryFilePath(FileUtils.getFileId(older)), selected.getString("url"));
        // An empty array gives an empty object, not null.
        assertTrue(FileUtils.getInvoiceFilesMaxUpdateTimeFile(new JSONArray()).isEmpty());
    }
}
