/*
 * Stand-in for the platform's cache factory (kd.bos.cache.CacheFactory): the temporary file cache and the
 * distributed cache.
 */
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.fileservice.FileServiceFactory;

/**
 * The temporary file cache writes each file to {@code <files folder>/tempfile/<n>/<fileName>} (the files folder is
 * {@link FileServiceFactory#getFilesDir()}) and returns that absolute path as the URL; the timeout is not enforced.
 * The distributed cache is one map per region in this JVM; a value is dropped when read after its time-out.
 */
public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private static final AtomicLong COUNTER = new AtomicLong(System.currentTimeMillis());

    private final TempFileCache tempFileCache = CacheFactory::save;
    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region == null ? "" : region, r -> new MemoryCache());
    }

    /** Values with their end time (Long.MAX_VALUE: none). */
    private static final class MemoryCache implements DistributeSessionlessCache {
        private final Map<String, Object[]> values = new ConcurrentHashMap<>();

        @Override
        public String get(String key) {
            Object[] v = key == null ? null : values.get(key);
            if (v == null) {
                return null;
            }
            if (System.currentTimeMillis() >= (Long) v[1]) {
                values.remove(key, v);
                return null;
            }
            return (String) v[0];
        }

        @Override
        public void put(String key, String value, int timeoutSeconds) {
            if (value == null) {
                values.remove(key);
                return;
            }
            long end = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : Long.MAX_VALUE;
            values.put(key, new Object[]{value, end});
        }

        @Override
        public void remove(String key) {
            if (key != null) {
                values.remove(key);
            }
        }
    }

    private static String save(String fileName, InputStream in, int timeoutSeconds) {
        String name = fileName == null || fileName.isEmpty() ? "file" : Path.of(fileName).getFileName().toString();
        try {
            Path dir = FileServiceFactory.getFilesDir().resolve("tempfile").resolve(String.valueOf(COUNTER.incrementAndGet()));
            Files.createDirectories(dir);
            Path file = dir.resolve(name);
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            return file.toAbsolutePath().toString();
        } catch (IOException e) {
            throw new UncheckedIOException("temp file cache: cannot keep " + fileName, e);
        }
    }
}
