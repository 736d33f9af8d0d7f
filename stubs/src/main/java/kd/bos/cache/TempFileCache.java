// Stand-in for the host's temporary file cache: files kept in memory behind a download URL.
package kd.bos.cache;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.IOUtils;

public class TempFileCache {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicLong seq = new AtomicLong();

    /** Keeps the stream's bytes and gives the URL they are found at (the timeout is not enforced here). */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        try {
            String url = "tempfile/download.do?id=" + seq.incrementAndGet() + "&name=" + name;
            files.put(url, IOUtils.toByteArray(in));
            return url;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Keeps the bytes at the given URL (a file the seed uploaded). */
    public void put(String url, byte[] bytes) {
        files.put(url, bytes);
    }

    public InputStream getInputStream(String url) {
        byte[] b = files.get(url);
        // buffered, so a closed stream refuses to be read like a real download stream
        return b == null ? null : new BufferedInputStream(new ByteArrayInputStream(b));
    }
}
