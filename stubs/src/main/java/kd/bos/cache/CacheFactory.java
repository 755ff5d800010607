/*
 * Stand-in for the platform's cache factory (kd.bos.cache.CacheFactory): here only the temporary file cache.
 */
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.fileservice.FileServiceFactory;

/**
 * The temporary file cache writes each file to {@code <files folder>/tempfile/<n>/<fileName>} (the files folder is
 * {@link FileServiceFactory#getFilesDir()}) and returns that absolute path as the URL; the timeout is not enforced.
 */
public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private static final AtomicLong COUNTER = new AtomicLong(System.currentTimeMillis());

    private final TempFileCache tempFileCache = CacheFactory::save;

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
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
