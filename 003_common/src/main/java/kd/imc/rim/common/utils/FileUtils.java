package kd.imc.rim.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Files: bytes, types by name, and the record of stored files by their id (hash).
 */
public class FileUtils {

    /** Records of stored files: rows {file_name, path, file_id, file_type, createtime}. */
    public static final String FILE_RECORD_ENTITY = "rim_file_record";

    private static final List<String> IMAGE_TYPES = Arrays.asList("jpg", "jpeg", "png", "bmp", "gif", "tif", "tiff",
            "webp");

    /** The whole stream (not closed). */
    public static byte[] getByte(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    /** The extension of the file name without the dot, lowercase; "" when it has none. */
    public static String getFileType(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    public static boolean isExcel(String fileName) {
        String type = getFileType(fileName);
        return "xls".equals(type) || "xlsx".equals(type);
    }

    /** True for an image type, given as file type ("png") or as file name ("a.png"); any case. */
    public static boolean isImage(String fileTypeOrName) {
        if (StringUtils.isBlank(fileTypeOrName)) {
            return false;
        }
        String type = fileTypeOrName.indexOf('.') < 0 ? fileTypeOrName.trim().toLowerCase(Locale.ROOT)
                : getFileType(fileTypeOrName.trim());
        return IMAGE_TYPES.contains(type);
    }

    /** The path recorded for the file id; "" when none is. */
    public static String queryFilePath(String fileId) {
        if (StringUtils.isEmpty(fileId)) {
            return "";
        }
        DynamicObject row = QueryServiceHelper.queryOne(FILE_RECORD_ENTITY, "path",
                new QFilter("file_id", "=", fileId).toArray());
        return row == null ? "" : row.getString("path");
    }

    /** Records a stored file under its id. */
    public static void saveFilePath(String fileName, String path, String fileId, String fileType) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(FILE_RECORD_ENTITY);
        record.set("file_name", fileName);
        record.set("path", path);
        record.set("file_id", fileId);
        record.set("file_type", fileType);
        record.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{record});
    }
}
