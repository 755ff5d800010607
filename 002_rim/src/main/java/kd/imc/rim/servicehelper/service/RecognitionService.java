/*
 * Provides four invoice-file operations that take a parameter map and return a result map that
 * begins as a success object, with errcode and description overwritten on failure.
 * recognitionCheck runs recognition through RecognitionCheckHelper and, unless told not to,
 * verification of what it recognised. check verifies invoice fields directly through
 * SimplyCheckService. ofdConvert renders an OFD file to a JPG snapshot and a PDF and uploads both,
 * and analysis parses a PDF and returns its electronic invoice data. The only shared state is the
 * recognition helper instance.
 */
package kd.imc.rim.servicehelper.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.SimplyCheckService;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.FormFileEntity;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.file.pdfanalysis.PdfAnalysisService;
import kd.imc.rim.file.utils.FileConvertUtils;
import kd.imc.rim.file.utils.ofd.OfdConvertUtil;

import org.apache.pdfbox.pdmodel.PDDocument;

public class RecognitionService {

    /**
     * One helper instance, reused by every recognitionCheck call on this service object.
     */
    private RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();

    /**
     * 文件识别和查验
     */
    public Map<String, Object> recognitionCheck(Map<String, Object> param) {
        Map<String, Object> result = ResultContant.createSuccessJSONObject();
        // The map is serialized and reparsed with fastjson, so each value can be read as a string
        // with getString whatever its original type.
        String json = SerializationUtils.toJsonString(param);
        JSONObject jsonObj = JSONObject.parseObject(json);
        JSONObject businessParam = new JSONObject();
        businessParam.put("orgId", RequestContext.get().getOrgId());
        String notCheck = jsonObj.getString("notCheck");
        String fileHash = jsonObj.getString("fileHash");
        String pageNo = jsonObj.getString("pageNo");
        try {
            FormFileEntity fileEntity = new FormFileEntity(jsonObj.getString("fileUrl"), jsonObj.getString("fileName"));
            // The page number is appended to the hash so each page gets its own key, e.g. hash abc
            // and page 2 give abc2, while a missing pageNo gives abcnull; without a hash, nothing
            // is set.
            if(!StringUtils.isEmpty(fileHash)) {
                fileEntity.setFileHash(fileHash + pageNo);
            }
            List<JSONObject> recognitionResultList = recognitionCheckHelper.recognitionInvoiceFile(fileEntity, businessParam);
            // Only the exact value "1" skips verification. A missing or any other value runs the
            // check on the recognition output, and the check results replace the recognition
            // results as data.
            if(!"1".equals(notCheck)) {
                List<JSONObject> checkResultList = recognitionCheckHelper.checkInvoiceByRecognitionInfo(recognitionResultList, businessParam);
                result.put("data", checkResultList);
            } else {
                result.put("data", recognitionResultList);
            }
        } catch (MsgException e) {
            result.put("errcode", e.getErrorCode());
            result.put("description", e.getErrorMsg());
        } catch (Exception e) {
            result.put("errcode", "9999");
            result.put("description", "识别失败");
        }
        return result;
    }

    /**
     * 发票查验
     */
    public Map<String, Object> check(Map<String, Object> param){
        Map<String, Object> result = ResultContant.createSuccessJSONObject();
        String json = SerializationUtils.toJsonString(param);
        CheckParam checkParam = ConvertFieldUtil.getInvoiceCheckPart(json);
        // When getInvoiceCheckPart returns null, the success object comes back unchanged, with no
        // checkStatus and no data.
        if(checkParam != null){
            try {
                CheckResult checkResult = SimplyCheckService.checkInvoice(checkParam, 0L, "");
                // Success needs both code 0000 and non-null data. checkStatus 1 means verified; 2
                // means the check returned another code or no data, and the checker's own code and
                // description are passed back.
                if("0000".equals(checkResult.getErrcode()) && checkResult.getData() != null){
                    //查验成功
                    Object invoiceEntity = checkResult.getData();
                    // The data is round-tripped through JSON text so that whatever entity type the
                    // checker returns becomes a JSONObject.
                    String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
                    JSONObject invoiceCheckInfo = JSON.parseObject(invoiceCheckStr);
                    result.put("checkStatus", "1");
                    result.put("data", invoiceCheckInfo);
                } else {
                    result.put("checkStatus", "2");
                    //返回查验结果
                    result.put("errcode", checkResult.getErrcode());
                    result.put("description", checkResult.getDescription());
                }
            } catch (Exception e) {
                // An exception leaves checkStatus unset and reports 9998.
                result.put("errcode", "9998");
                result.put("description", "查验失败");
            }

        }
        return result;
    }

    /**
     * ofd转换
     */
    public Map<String, Object> ofdConvert(Map<String, Object> param) {
        Map<String, Object> result = ResultContant.createSuccessJSONObject();
        String json = SerializationUtils.toJsonString(param);
        JSONObject jsonObj = JSONObject.parseObject(json);
        String ofdUrl = jsonObj.getString("ofdUrl");
        String fileName = jsonObj.getString("fileName");
        // The extension is stripped so one base name serves both outputs: invoice.ofd becomes
        // invoice, giving invoice.jpg and invoice.pdf. A name whose only dot is at index 0, such
        // as .ofd, stays whole, and a missing name is replaced by a generated one.
        if (fileName == null) {
            fileName = UUID.randomUUIDZero();
        } else if (fileName.lastIndexOf('.') > 0) {
            int indx = fileName.lastIndexOf('.');
            if (indx > 0) {
                fileName = fileName.substring(0, indx);
            }
        }
        // savePath is joined with a slash unchecked, so a missing savePath yields paths beginning
        // with "null/".
        String savePath = jsonObj.getString("savePath");
        Map<String, String> map = new HashMap<>(2);
        // The stored stream passes through the attachment decoding helper before its bytes are
        // read, and try-with-resources closes it on every exit.
        try (InputStream fileInputStream = UrlServiceUtils.getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(ofdUrl))) {
            // The bytes are read once into memory and reused for both the image and the PDF
            // conversion.
            byte[] streamByte = FileUtils.getByte(fileInputStream);
            //转图片
            byte[] imageByte = OfdConvertUtil.convertToImage(streamByte, 1.0F, 2, 0);
            try (ByteArrayInputStream stream = new ByteArrayInputStream(imageByte)) {
                String path = FileUploadUtils.upload(savePath + "/" + fileName + ".jpg", fileName + ".jpg", stream);
                // An empty upload path records 9996 but does not stop the method. The PDF is still
                // produced, and data is returned holding only the pdf entry.
                if (StringUtils.isEmpty(path)) {
                    result.put("errcode", "9996");
                    result.put("description", "ofd生成快照失败");
                } else {
                    map.put("image", path);
                }
            }
            //转pdf
            String pdf = FileConvertUtils.ofd2pdf(streamByte, fileName + ".pdf", savePath + "/" + fileName + ".pdf");
            map.put("pdf", pdf);
            result.put("data", map);

        } catch (Exception e) {
            result.put("errcode", "9997");
            result.put("description", "ofd生成快照失败");
        }
        return result;
    }

    /**
     * 解析PDF电子发票
     */
    public Map<String, Object> analysis(Map<String, Object> param){
        String fileUrl = (String) param.get("fileUrl");
        Map<String,Object> result = ResultContant.createSuccessJSONObject();
        try (InputStream fileInputStream = UrlServiceUtils.getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl))) {
            // Both the stream and the PDDocument are closed automatically when the block exits.
            try (PDDocument document = PDDocument.load(fileInputStream)) {
                JSONObject pdfInvoice = PdfAnalysisService.analysis(document);
                // Only a parse result of type "2" is returned. For a null result or any other
                // type, the method returns the success object with no data.
                if(pdfInvoice != null && "2".equals(pdfInvoice.getString("type"))){
                    JSONObject electricInvoice = pdfInvoice.getJSONObject("invoice");
                    // The parser's invoice type string is replaced in place by the Long type code
                    // that InputInvoiceTypeEnum maps it to.
                    Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(electricInvoice.getString("invoiceType"));
                    electricInvoice.put("invoiceType", invoiceType);
                    result.put("data", electricInvoice);
                }
            }
        } catch (IOException e) {
            result.put("errcode", "9995");
            result.put("description", "解析失败");
        }
        return result;
    }

}
