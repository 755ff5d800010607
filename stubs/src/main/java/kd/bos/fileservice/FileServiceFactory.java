/*
 * Stand-in for the platform's file service factory (kd.bos.fileservice.FileServiceFactory).
 */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** The files live under the files folder: system property {@code imc.files.dir}, default {@code <java.io.tmpdir>/imc-files}. */
public class FileServiceFactory {
    public static final String FILES_DIR_PROPERTY = "imc.files.dir";

    private static final FileService ATTACHMENT = FileServiceFactory::open;

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }

    /** The files folder (read from the system property at each call). */
    public static Path getFilesDir() {
        String dir = System.getProperty(FILES_DIR_PROPERTY);
        if (dir == null || dir.trim().isEmpty()) {
            return Paths.get(System.getProperty("java.io.tmpdir"), "imc-files");
        }
        return Paths.get(dir.trim());
    }

    private static InputStream open(String url) {
        if (url == null || url.trim().isEmpty()) {
            throw new IllegalArgumentException("file service: no URL");
        }
        String u = url.trim();
        Path path = u.startsWith("file:") ? Paths.get(URI.create(u)) : Paths.get(u);
        if (!path.isAbsolute()) {
            path = getFilesDir().resolve(path);
        }
        try {
            return Files.newInputStream(path);
        } catch (IOException e) {
            throw new UncheckedIOException("file service: cannot read " + url, e);
        }
    }
}
