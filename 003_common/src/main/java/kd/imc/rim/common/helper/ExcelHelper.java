package kd.imc.rim.common.helper;

import java.io.IOException;
import java.io.InputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Excel 模板：模板随程序放在资源目录下（如 templates/），下载时存入临时文件缓存并在浏览器打开。
 */
public class ExcelHelper {

    private static final Log LOGGER = LogFactory.getLog(ExcelHelper.class);

    /**
     * 下载资源目录 dir 下的模板 fileName；没有该模板或读取失败时提示错误
     */
    public static void downloadTemplate(AbstractFormPlugin plugin, String dir, String fileName) {
        try (InputStream in = ExcelHelper.class.getClassLoader().getResourceAsStream(dir + "/" + fileName)) {
            if (in == null) {
                plugin.getView().showErrorNotification("模板不存在：" + fileName);
                return;
            }
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 5000);
            plugin.getView().openUrl(url);
        } catch (IOException e) {
            LOGGER.error("下载模板失败", e);
            plugin.getView().showErrorNotification("下载模板失败：" + e.getMessage());
        }
    }
}
