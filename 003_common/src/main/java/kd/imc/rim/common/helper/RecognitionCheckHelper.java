/*
 * Recognises invoices in a stored file, then checks each one. PDF and OFD files are parsed
 * locally, and only their full-digital result (type "2") is kept. Images are sent as base64 to the
 * cloud recognition API, and any other type is refused. Each invoice found gets its cloud type
 * code turned into a pool type id and gets the org id. It is then converted to an entity and
 * returned as JSON. checkInvoiceByRecognitionInfo takes that list and replaces each entry with the
 * check result, or keeps it marked as failed.
 */
package kd.imc.rim.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import kd.bos.fileservice.FileServiceFactory;
import kd.imc.aws.ofd.util.ofd.OfdUtil;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.SimplyCheckService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.FormFileEntity;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.file.pdfanalysis.PdfAnalysisService;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * 发票文件识别与查验。
 * 识别按文件类型：pdf 读票面文字（PdfAnalysisService），ofd 读其全电票数据（OfdUtil），图片交发票云识别接口
 * （api key "recognition"，{fileType, base64}，返回 data 为票面二维码所示的发票数组）。识别出的发票票种为发票云票种代码，
 * 转为本地票种后按识别报文转成发票实体（ConvertFieldUtil）。
 */
public class RecognitionCheckHelper {

    private static final String RECOGNITION_API = "recognition";

    /**
     * 识别文件中的发票；businessParam 的 orgId 为识别所用的组织。文件类型不支持为"0009"，未识别到发票为"0003"，
     * 发票云识别失败为其错误码（MsgException）。
     */
    public List<JSONObject> recognitionInvoiceFile(FormFileEntity file, JSONObject businessParam) throws IOException {
        // The whole file is read into memory first, because each branch below needs the bytes.
        byte[] bytes;
        try (InputStream in = UrlServiceUtils.getAttachmentDecodedStream(
                FileServiceFactory.getAttachmentFileService().getInputStream(file.getFileUrl()))) {
            bytes = FileUtils.getByte(in);
        }
        // The type comes from the file name's extension, not the file content.
        String fileType = FileUtils.getFileType(file.getFileName());
        JSONArray invoices = new JSONArray();
        if ("pdf".equals(fileType)) {
            try (PDDocument document = PDDocument.load(bytes)) {
                addElectricInvoice(invoices, PdfAnalysisService.analysis(document));
            }
        } else if ("ofd".equals(fileType)) {
            Map<String, Object> ofdInvoice = OfdUtil.getAllElectricInvoiceMap(bytes);
            // OfdUtil may return null, which adds nothing and leads to "0003" below.
            addElectricInvoice(invoices, ofdInvoice == null ? null : new JSONObject(ofdInvoice));
        } else if (FileUtils.isImage(fileType)) {
            JSONObject body = new JSONObject();
            body.put("fileType", fileType);
            body.put("base64", Base64.getEncoder().encodeToString(bytes));
            JSONObject reply = AwsFpyService.newInstance().postAppJson(RECOGNITION_API, businessParam.getLong("orgId"),
                    body, null);
            // A null reply and a failure reply throw different codes: 0301 for no answer, the
            // cloud's own code otherwise.
            if (reply == null) {
                throw new MsgException("0301", "识别服务异常，请联系管理员");
            }
            if (!ResultContant.isSuccess(reply)) {
                throw new MsgException(reply.getString(ResultContant.CODE), reply.getString(ResultContant.DESCRIPTION));
            }
            invoices.addAll(reply.getJSONArray(ResultContant.DATA));
        } else {
            throw new MsgException("0009", "文件类型错误");
        }
        // Empty also covers a PDF or OFD result whose type is not "2".
        if (invoices.isEmpty()) {
            throw new MsgException("0003", "未识别到发票");
        }
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            // The cloud code is replaced by the pool id, for example "27" becomes 1027. An unknown
            // code becomes null.
            invoice.put("invoiceType", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType")));
            invoice.put("orgId", businessParam.getLong("orgId"));
        }
        List<Object> entities = new ArrayList<>();
        // Entities are built from the converted invoices, then turned back into JSON objects for
        // the caller.
        ConvertFieldUtil.convertRecognitionEntity(entities, invoices, "items");
        List<JSONObject> result = new ArrayList<>();
        for (Object entity : entities) {
            result.add((JSONObject) JSON.toJSON(entity));
        }
        return result;
    }

    /**
     * 逐张查验识别出的发票（组织为 businessParam 的 orgId，购方税号为其税号）。查验成功的发票换成查验结果，
     * checkStatus "1"；否则保留识别结果，checkStatus "2"，并带查验的 errcode、description。
     */
    public List<JSONObject> checkInvoiceByRecognitionInfo(List<JSONObject> invoices, JSONObject businessParam) {
        Long orgId = businessParam.getLong("orgId");
        // The tax number is looked up once and used as buyer tax number for every invoice in the
        // list.
        String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject invoice : invoices) {
            CheckResult checkResult = SimplyCheckService.checkInvoice(ConvertFieldUtil.getInvoiceCheckPart(invoice),
                    orgId, taxNo);
            JSONObject checked;
            // Success needs both the success code and data; a success code without data still
            // counts as failed.
            if (ResultContant.success.equals(checkResult.getErrcode()) && checkResult.getData() != null) {
                checked = (JSONObject) JSON.toJSON(checkResult.getData());
                checked.put("checkStatus", CheckContant.CHECK_STATUS_SUCCESS);
            } else {
                // The failed entry is a copy, so the check fields are added only to the result and
                // the entries passed in stay unchanged.
                checked = invoice.clone();
                checked.put("checkStatus", CheckContant.CHECK_STATUS_FAIL);
                checked.put(ResultContant.CODE, checkResult.getErrcode());
                checked.put(ResultContant.DESCRIPTION, checkResult.getDescription());
            }
            result.add(checked);
        }
        return result;
    }

    /** 全电票结果 {type:"2", invoice} 中的发票 */
    private static void addElectricInvoice(JSONArray invoices, JSONObject electricInvoice) {
        // Any other result type, or a null result, adds nothing.
        if (electricInvoice != null && "2".equals(electricInvoice.getString("type"))) {
            invoices.add(electricInvoice.getJSONObject("invoice"));
        }
    }
}
