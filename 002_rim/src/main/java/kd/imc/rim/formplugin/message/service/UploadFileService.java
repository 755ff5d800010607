/*
 * Stores a base64-encoded file from the request and returns its stored path under "fileDownUrl".
 * The file name is a random UUID with an extension chosen from fileType. The content is identified
 * by a SHA-256 of fileType plus base64, so sending the same content again returns the path that
 * was recorded the first time. Bad input raises a MsgException instead of returning a failure
 * result.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.RecognitionCheckAPIService;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.MD5;

public class UploadFileService extends AbstractMessageServie {
	private static Log logger = LogFactory.getLog(UploadFileService.class);

	@Override
	public ApiResult doBusiness(Object reqObject) {
		long start = System.currentTimeMillis();
		JSONObject data = JSONObject.parseObject(SerializationUtils.toJsonString(reqObject));
		// A null request and a missing base64 throw with different codes, so a caller can tell
		// which check failed.
		if (data == null) {
			throw new MsgException("0009", "参数为空");
		}
		String base64 = data.getString("base64");
		if(StringUtils.isEmpty(base64)){
			throw new MsgException("0010", "参数为空");
		}
		// The request JSON is mapped onto RecognitionCheckParam only to read its base64 and
		// fileType.
		RecognitionCheckAPIService.RecognitionCheckParam rcParam = JSONObject.toJavaObject(data,
				RecognitionCheckAPIService.RecognitionCheckParam.class);
		String fileName = fileName(rcParam.getFileType());
		String fileUrl = upFile(rcParam, fileName);
		ApiResult result = successResult();
		JSONObject attachData = new JSONObject();
		attachData.put("fileDownUrl", fileUrl);
		result.setData(attachData);

		// Logs the elapsed milliseconds from the start of doBusiness.
		logger.info("【发票云API】识别查验，识别查验耗时{}", System.currentTimeMillis() - start);

		return result;
	}

	/**
	 * "1" or "pdf" gives .pdf, "2" gives .png, "4" or "ofd" gives .ofd, and an image type gives
	 * .jpg; letter types ignore case, so "PDF" becomes "<uuid>.pdf". Any other type throws before
	 * anything is uploaded.
	 */
	private String fileName(String fileType) {
		String fileName = String.valueOf(UUID.randomUUID());
		String filePix = "";
		if (StringUtils.equals(fileType, "1")) {
			filePix = ".pdf";
		} else if (StringUtils.equals(fileType, "2")) {
			filePix = ".png";
		} else if (StringUtils.equals(fileType, "4")) {
			filePix = ".ofd";
		} else if (StringUtils.equalsIgnoreCase(fileType, "pdf")) {
			filePix = ".pdf";
		} else if (StringUtils.equalsIgnoreCase(fileType, "ofd")) {
			filePix = ".ofd";
		} else if (FileUtils.isImage(fileType)) {
			filePix = ".jpg";
		}
		if (StringUtils.isEmpty(filePix)) {
			throw new MsgException("0009", "文件类型错误");
		}
		return fileName + filePix;
	}

	private String upFile(RecognitionCheckAPIService.RecognitionCheckParam rcParam, String fileName) {
		return upFileOfBase64(rcParam.getBase64(),rcParam.getFileType(), fileName);
	}

	/**
	 * Uploads only when no path is recorded for the content hash, then records the new path under
	 * that hash. On a hit, the freshly generated name and url are not used, so the returned path
	 * keeps the name from the first upload.
	 */
	private String upFileOfBase64(String base64,String fileType, String fileName) {
		String url = FileUploadUtils.getInvoiceDir("invoice") + fileName;
		String fileId = MD5.SHA256Hex(fileType + base64);
		String path = FileUtils.queryFilePath(fileId);//根据文件ID查询文件地址
		if (StringUtils.isEmpty(path)) {
			path = FileUploadUtils.uploadBase64(url, fileName, base64);
			FileUtils.saveFilePath("", path, fileId, fileType);//保存文件相关信息到记录表
		}
		logger.info("上传服务器：fileName：" + fileName + ", url：" + url + ", fileId: " + fileId);
		return path;
	}
}
