// Stand-in for the Kingdee Cosmic platform (kd.bos): the temporary file cache: file contents kept in a map under a download url, members this app calls only.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

public class TempFileCache {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** keeps the stream's bytes and returns the url they are downloaded from (timeout in seconds is not enforced) */
    public String saveAsUrl(String fileName, InputStream in, int timeout) {
        String url = "tempfile/" + UUID.randomUUID() + "/" + fileName;
        try {
            files.put(url, IOUtils.toByteArray(in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return url;
    }

    /** the content kept under a url that saveAsUrl returned */
    public InputStream getInputStream(String url) {
        byte[] bytes = files.get(url);
        if (bytes == null) {
            throw new IllegalArgumentException("temp file cache: no file " + url);
        }
        return new ByteArrayInputStream(bytes);
    }
}
