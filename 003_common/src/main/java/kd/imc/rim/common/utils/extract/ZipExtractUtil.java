package kd.imc.rim.common.utils.extract;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;

/**
 * Files out of zip archives.
 */
public class ZipExtractUtil {

    /**
     * The .xml entries of the zip (any case, in any folder) as entry name → UTF-8 text, in archive order; never
     * null. Entry names not marked UTF-8 are read as GBK, as Chinese zip tools write them.
     */
    public static Map<String, String> extractFileForXml(byte[] zip) throws IOException {
        Map<String, String> files = new LinkedHashMap<>();
        if (zip == null || zip.length == 0) {
            return files;
        }
        try (ZipArchiveInputStream in = new ZipArchiveInputStream(new ByteArrayInputStream(zip), "GBK", true)) {
            ZipArchiveEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (!entry.isDirectory() && entry.getName().toLowerCase(Locale.ROOT).endsWith(".xml")) {
                    files.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
        return files;
    }
}
