package kd.imc.rim.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import kd.bos.fileservice.FileServiceFactory;

/**
 * Stores files in the platform's file service: under its files folder, at the path given (relative to the
 * folder); the URL of a stored file is its absolute path there, which the file service reads back.
 */
public class FileUploadUtils {

    /** The folder for the files of a kind, by day, ending with "/": "rim/invoice/20240105/". */
    public static String getInvoiceDir(String kind) {
        return "rim/" + kind + "/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "/";
    }

    /** Stores the stream's bytes at the path and gives the file's URL. The file name is not used here. */
    public static String upload(String path, String fileName, InputStream in) throws IOException {
        Path file = resolve(path);
        Files.createDirectories(file.getParent());
        Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        return file.toString();
    }

    /** Stores the Base64 content at the path and gives the file's URL; bad Base64 or a write error throws. */
    public static String uploadBase64(String path, String fileName, String base64) {
        Path file = resolve(path);
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, Base64.getMimeDecoder().decode(base64));
        } catch (IOException e) {
            throw new UncheckedIOException("cannot store " + path, e);
        }
        return file.toString();
    }

    /** The path inside the files folder (a leading "/" does not leave it). */
    private static Path resolve(String path) {
        String relative = path.replace('\\', '/').replaceAll("^/+", "");
        return FileServiceFactory.getFilesDir().resolve(relative).toAbsolutePath().normalize();
    }
}
