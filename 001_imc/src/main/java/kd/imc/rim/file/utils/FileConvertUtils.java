/*
 * Writes bytes under the file service's files directory and returns the absolute path of the
 * written file. ofd2pdf first converts OFD to PDF with OfdUtil, and upload builds a dated, random
 * name.
 */
package kd.imc.rim.file.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import kd.bos.fileservice.FileServiceFactory;
import kd.imc.aws.ofd.util.ofd.OfdUtil;

/**
 * 文件转换与上传：文件存入平台文件服务的文件目录下，返回的地址即文件服务读取用的路径
 */
public class FileConvertUtils {

    /**
     * ofd转pdf并存到savePath（文件目录下的相对路径），返回pdf地址；fileName不使用
     */
    public static String ofd2pdf(byte[] ofdBytes, String fileName, String savePath) throws IOException {
        return write(savePath, OfdUtil.convertToPdfNew(ofdBytes));
    }

    /**
     * 上传文件：存为 rim/扩展名/yyyyMMdd/随机名.扩展名，返回地址
     */
    public static String upload(byte[] data, String ext) throws IOException {
        // Example: ext "pdf" gives rim/pdf/<yyyyMMdd>/<32 hex chars>.pdf, the 32 chars being a
        // UUID without its four hyphens.
        String path = "rim/" + ext + "/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "/"
                + UUID.randomUUID().toString().replace("-", "") + "." + ext;
        return write(path, data);
    }

    private static String write(String path, byte[] data) throws IOException {
        // Backslashes become slashes and leading slashes are stripped so the path stays relative;
        // otherwise Path.resolve would return an absolute argument as is, ignoring the files
        // directory.
        Path file = FileServiceFactory.getFilesDir().resolve(path.replace('\\', '/').replaceAll("^/+", ""))
                .toAbsolutePath().normalize();
        // Creates the date folder and any missing parents; Files.write then replaces any existing
        // file of the same name.
        Files.createDirectories(file.getParent());
        Files.write(file, data);
        return file.toString();
    }
}
