/*
 * Stand-in for the platform's temporary file cache (kd.bos.cache.TempFileCache).
 */
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {
    /** Keeps the stream's bytes as a file and returns the URL to fetch it by (here the file's path). */
    String saveAsUrl(String fileName, InputStream in, int timeoutSeconds);
}
