/*
 * Downloads an Excel template bundled on the classpath. It looks up the requested name under the
 * directory and, if it is absent, the name mapped in that directory's index.properties. The stream
 * is stored in the temp file cache and the view opens its URL, or the view shows an error when
 * there is no template or reading fails.
 */
package kd.imc.rim.common.helper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import kd.bos.cache.CacheFactory;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Excel 模板：模板随程序放在资源目录下（如 templates/），下载时存入临时文件缓存并在浏览器打开。
 * 目录下的 index.properties 可把模板名对应到目录中的另一个文件名。
 */
public class ExcelHelper {

    private static final Log LOGGER = LogFactory.getLog(ExcelHelper.class);

    /**
     * 下载资源目录 dir 下的模板 fileName（没有时按 dir/index.properties 对应的文件）；没有该模板或读取失败时提示错误
     */
    public static void downloadTemplate(AbstractFormPlugin plugin, String dir, String fileName) {
        // The try-with-resources closes the stream once the cache has read it; a null stream is
        // allowed here and skips closing.
        try (InputStream in = open(dir, fileName)) {
            if (in == null) {
                plugin.getView().showErrorNotification("模板不存在：" + fileName);
                return;
            }
            // The file name given here is the requested one, even when index.properties mapped it
            // to another file.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 5000);
            plugin.getView().openUrl(url);
        } catch (IOException e) {
            LOGGER.error("下载模板失败", e);
            plugin.getView().showErrorNotification("下载模板失败：" + e.getMessage());
        }
    }

    /**
     * Returns null only when neither the direct resource nor a mapped one exists; the caller turns
     * that into the missing-template message.
     */
    private static InputStream open(String dir, String fileName) throws IOException {
        ClassLoader loader = ExcelHelper.class.getClassLoader();
        InputStream in = loader.getResourceAsStream(dir + "/" + fileName);
        if (in != null) {
            return in;
        }
        // When index.properties is missing, the properties stay empty, so the lookup below returns
        // null.
        Properties index = new Properties();
        try (InputStream indexIn = loader.getResourceAsStream(dir + "/index.properties")) {
            if (indexIn != null) {
                index.load(indexIn);
            }
        }
        String file = index.getProperty(fileName);
        return file == null ? null : loader.getResourceAsStream(dir + "/" + file);
    }
}
