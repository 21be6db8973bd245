// Stand-in for the platform's temporary file cache: files held in memory until they expire.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {

    private final Map<String, Entry> files = new ConcurrentHashMap<>();

    /**
     * Keeps the stream's content for the given number of seconds and gives back the download
     * URL under which it is kept.
     */
    public String saveAsUrl(String fileName, InputStream in, int timeout) {
        long now = System.currentTimeMillis();
        files.values().removeIf(e -> e.expiresAt <= now);
        byte[] content;
        try {
            content = in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String id = "tempfile-" + UUID.randomUUID();
        String url = "tempfile/download.do?id=" + id + "&name="
                + URLEncoder.encode(fileName, StandardCharsets.UTF_8);
        files.put(url, new Entry(content, now + timeout * 1000L));
        return url;
    }

    private static final class Entry {
        final byte[] content;
        final long expiresAt;

        Entry(byte[] content, long expiresAt) {
            this.content = content;
            this.expiresAt = expiresAt;
        }
    }
}
