/*
 * Reads a zip held in memory and collects the text of its .xml entries, keyed by entry name, in
 * archive order.
 */
package kd.imc.rim.common.utils.extract;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 压缩包解压
 */
public class ZipExtractUtil {

    private static final Log LOGGER = LogFactory.getLog(ZipExtractUtil.class);

    /**
     * 取zip中的xml文件，文件名-内容(UTF-8)，按包内顺序；不是zip或无xml时为空
     */
    public static Map<String, String> extractFileForXml(byte[] zipBytes) {
        Map<String, String> files = new LinkedHashMap<>();
        if (zipBytes == null || zipBytes.length == 0) {
            return files;
        }
        // Entry names are decoded as UTF-8, and the stream is closed even when reading fails.
        try (ZipArchiveInputStream zip = new ZipArchiveInputStream(new ByteArrayInputStream(zipBytes), "UTF-8")) {
            ZipArchiveEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // The extension check ignores case, so A.XML is taken; directory entries are
                // skipped.
                if (!entry.isDirectory() && entry.getName().toLowerCase(Locale.ROOT).endsWith(".xml")) {
                    // readAllBytes reads only the current entry's data. A repeated name replaces
                    // the earlier content but keeps its first position in the map.
                    files.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            // Errors are logged, not thrown, and any entries read before the failure are still
            // returned.
            LOGGER.error("解压xml文件失败", e);
        }
        return files;
    }
}
