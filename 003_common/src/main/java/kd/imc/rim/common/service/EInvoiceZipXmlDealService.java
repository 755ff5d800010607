/*
 * Takes an uploaded zip or xml file of electronic invoices, turns each invoice XML into a flat
 * invoice JSON, saves every invoice and reports the outcome. analysisAndCheckSave reads the file
 * from attachment storage, uploads each XML separately and keys its URL by invoice number. It
 * flattens the parsed tree through convertInvoice and getInvoiceElementInfo, then converts the
 * list to recognition entities. Those are either saved as recognised only, or sent through
 * invoiceCheck, which verifies and saves each one. The caller's businessParam is copied onto every
 * saved invoice, and the optional listener is told the result on both success and failure.
 */
package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.recognition.listener.IRecognitionListener;
import kd.imc.rim.common.invoice.recognition.listener.RecognitionListenerResult;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.extract.XmlUtil;
import kd.imc.rim.common.utils.extract.ZipExtractUtil;
import kd.imc.rim.file.utils.FileConvertUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.utils.Lists;

/**
 * @Description 电子发票-xml、zip报文处理服务
 */
public class EInvoiceZipXmlDealService {
    private static Log logger = LogFactory.getLog(EInvoiceZipXmlDealService.class);

    public static JSONObject analysisAndCheckSave(String fileUrl, String fileName, Long orgId, JSONObject businessParam, IRecognitionListener recognitionListener) {
        // Checked before any stream is opened, so an empty path or name returns code 0001 without
        // notifying the listener.
        if (StringUtils.isEmpty(fileUrl) || StringUtils.isEmpty(fileName)) {
            return ResultContant.createJSONObject("0001", "文件路径或文件名为空");
        }
        // Any exception from here on is caught below, which returns code 9999 and notifies the
        // listener with an empty list.
        try (InputStream fileInputStream = FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl)) {
            //文件二进制
            byte[] fileByte = FileUtils.getByte(fileInputStream);
            // The extension decides the branch; a file that is neither zip nor xml parses nothing
            // and ends as code 0003.
            String fileType = FileUtils.getFileType(fileName);
            //返回结果
            JSONObject result = new JSONObject();
            // 发票Xml列表
            JSONArray invoiceArray = new JSONArray();

            // Maps invoice number to the uploaded XML URL so each invoice can be given its xmlUrl
            // later; when two XMLs share a number, the later put replaces the earlier URL.
            JSONObject xmlUrlMap = new JSONObject();
            //xml/zip解析
            if ("zip".equalsIgnoreCase(fileType)) {
                Map<String, String> zipFileMap = ZipExtractUtil.extractFileForXml(fileByte);
                if (zipFileMap.isEmpty()) {
                    return ResultContant.createJSONObject("0002", "解析zip压缩包为空");
                }
                for (Map.Entry<String, String>entry:zipFileMap.entrySet()){
                    String xmlStr = entry.getValue();
                    // Empty entries are skipped, so a zip whose entries are all empty also ends as
                    // code 0003.
                    if(StringUtils.isEmpty(xmlStr)){
                        continue;
                    }
                    try (ByteArrayInputStream xmlStream = new ByteArrayInputStream(xmlStr.getBytes("utf-8"))){
                        String xmlUrl = FileConvertUtils.upload(FileUtils.getByte(xmlStream), "xml");
                        JSONObject invoice = XmlUtil.xml2Json(xmlStr);
                        // If the XML lacks Header or EInvoiceData, convertInvoice returns an empty
                        // object, so no URL is recorded, but that empty object is still added to
                        // the array.
                        invoice = convertInvoice(invoice);
                        String invoiceNo = invoice.getString("invoiceNo");
                        if(StringUtils.isNotEmpty(invoiceNo)){
                            xmlUrlMap.put(invoiceNo, xmlUrl);
                        }
                        invoiceArray.add(invoice);
                    }
                }

            } else if ("xml".equalsIgnoreCase(fileType) && fileByte != null) {
                try (ByteArrayInputStream xmlStream = new ByteArrayInputStream(fileByte)){
                    String xmlUrl = FileConvertUtils.upload(FileUtils.getByte(xmlStream), "xml");
                    JSONObject invoice = XmlUtil.readXml(fileByte);
                    // A null parse result adds nothing, so the file then ends as code 0003.
                    if (invoice != null) {
                        invoice = convertInvoice(invoice);
                        String invoiceNo = invoice.getString("invoiceNo");
                        if(StringUtils.isNotEmpty(invoiceNo)){
                            xmlUrlMap.put(invoiceNo, xmlUrl);
                        }
                        invoiceArray.add(invoice);
                    }
                }
            }
            if (invoiceArray.isEmpty()) {
                return ResultContant.createJSONObject("0003", "数电票xml解析为空");
            }
            String itemsKey = "items";
            //消息=>转换识真实体格式
            List entityList = Lists.newArrayList();
            // Fills entityList from invoiceArray, reading line items under the same "items" key
            // that getInvoiceElementInfo writes.
            ConvertFieldUtil.convertRecognitionEntity(entityList, invoiceArray, itemsKey);

            // businessParam is changed in place, and every key put into it here and below reaches
            // each invoice through putAll.
            businessParam.put("fileName", fileName);
            JSONArray finalInfo = new JSONArray();
            JSONArray invoiceInfos = new JSONArray(entityList);
            // Only the exact string "1" skips verification; a missing or any other notCheck value
            // verifies.
            boolean isCheck = !"1".equals(businessParam.getString("notCheck"));
            if (!isCheck) {
                //仅识别
                businessParam.put("errcode", "4999");
                businessParam.put("description", CheckContant.getCheckResultDesc("4999"));
                InvoiceCollectService invoiceCollectService = new InvoiceCollectService();

                for (int i = 0; i < invoiceInfos.size(); i++) {
                    JSONObject invoice = invoiceInfos.getJSONObject(i);
                    //补充发票报文信息
                    invoice.put("xmlUrl", xmlUrlMap.get(invoice.getString("invoiceNo")));
                    invoice.put("fileType", "xml");
                    invoice.put("serialNo", UUID.randomUUID());
                    invoice.put("snapshotUrl", "");
                    // Runs after the invoice's own fields are set, so a businessParam key such as
                    // fileName overrides a parsed field with the same name.
                    invoice.putAll(businessParam);
                    // Normalised before saving so a timestamp invoiceDate is stored as a
                    // yyyy-MM-dd string.
                    formatInvoiceDate(invoice);
                    invoiceCollectService.saveInvoice(invoice, null, null);

                    finalInfo.add(invoice);
                }
            } else {
                //进行查验
                finalInfo = invoiceCheck(entityList, xmlUrlMap, orgId, businessParam);
            }
            result.put("errcode", ResultContant.success);
            result.put("description", "操作成功");
            result.put("data", finalInfo);
            // ocr监听根据业务结果更新
            RecognitionListenerResult listenerResult = new RecognitionListenerResult(fileUrl, fileName, 1, 1, finalInfo);
            if (recognitionListener != null) {
                recognitionListener.handle(listenerResult);
            }
            return result;
        } catch (Exception e) {
            // ocr监听根据业务结果更新
            RecognitionListenerResult listenerResult = new RecognitionListenerResult(fileUrl, fileName, 1, 1, new JSONArray());
            if (recognitionListener != null) {
                recognitionListener.handle(listenerResult);
            }
            logger.info("EInvoiceZipXmlDealService Exception：", e);
            return ResultContant.createJSONObject("9999", "数电zip/xml解析失败");
        }
    }

    /**
     * @Decription: 转换数电票数据结构
     */
    private static JSONObject convertInvoice(JSONObject invoice) {
        JSONObject header = invoice.getJSONObject("Header");
        JSONObject eInvoiceElement = invoice.getJSONObject("EInvoiceData");
        if (eInvoiceElement != null && header != null) {
            String invoiceNo = header.getString("EIid");
            JSONObject inherentLabel = header.getJSONObject("InherentLabel");
            //本地表默认增值税普通发票-电子
            Long defaultType = InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode();
            if (inherentLabel != null) {
                JSONObject eInvoiceType = inherentLabel.getJSONObject("EInvoiceType");
                if (eInvoiceType != null && "01".equals(eInvoiceType.getString("LabelCode"))) {
                    //01: 增值税专用发票-电子
                    defaultType = InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode();
                }
            }

            invoice = getInvoiceElementInfo(eInvoiceElement);
            invoice.put("invoiceNo", invoiceNo);
            invoice.put("invoiceType", defaultType);
        } else {
            invoice = new JSONObject();
        }
        return invoice;
    }

    /**
     * @Decription: 发票查验校验
     */
    private static JSONArray invoiceCheck(List entityList, JSONObject xmlUrlMap, Long orgId, JSONObject businessParam) {
        if (CollectionUtils.isEmpty(entityList)) {
            return null;
        }
        InvoiceCollectService invoiceCollectService = new InvoiceCollectService();
        JSONArray result = new JSONArray();
        for (Object entity : entityList) {
            // A round trip through JSON text gives a JSONObject view of the typed entity so fields
            // can be read and added by key.
            String invoiceStr = JSONObject.toJSONString(entity);
            JSONObject invoice = JSON.parseObject(invoiceStr);
            // Entities that fail the null check are skipped entirely: not verified, not saved and
            // not returned.
            if (!ConvertFieldUtil.checkNullValidate(invoice, entity.getClass())) {
                continue;
            }
            CheckParam checkParam = ConvertFieldUtil.getInvoiceCheckPart(invoice);
            // The tax number is looked up again for each entity, although it depends only on
            // orgId.
            String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
            CheckResult checkResult = SimplyCheckService.checkInvoice(checkParam, orgId, taxNo);

            // On success the verified data replaces the parsed invoice entirely, with checkStatus
            // 1. Otherwise the parsed invoice is kept with checkStatus 2 and the check's error
            // code and description.
            if (ResultContant.success.equals(checkResult.getErrcode()) && checkResult.getData() != null) {
                Object invoiceEntity = checkResult.getData();
                String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
                invoice = JSON.parseObject(invoiceCheckStr);
                invoice.put("checkStatus", "1");
            } else {
                invoice.put("checkStatus", "2");
                invoice.put("errcode", checkResult.getErrcode());
                invoice.put("description", checkResult.getDescription());
            }
            invoice.put("serialNo", UUID.randomUUID());
            // Looked up by the invoiceNo of whichever object was kept, so verified data must carry
            // the same number to find its URL.
            invoice.put("xmlUrl", xmlUrlMap.get(invoice.getString("invoiceNo")));
            invoice.put("snapshotUrl", "");
            invoice.put("fileType", "xml");
            invoice.putAll(businessParam);

            formatInvoiceDate(invoice);
            invoiceCollectService.saveInvoice(invoice, null, null);
            result.add(invoice);
        }
        return result;
    }

    /**
     * Called just before each save in both the recognise-only and verify paths.
     */
    private static void formatInvoiceDate(JSONObject invoice) {
        // Epoch milliseconds or a Date are formatted as yyyy-MM-dd in the JVM default time zone. For
        // example, 0L becomes "1970-01-01" under UTC. Values of other types are left
        // unchanged.
        Object invoiceDate = invoice.get("invoiceDate");
        if (invoiceDate instanceof Long || invoiceDate instanceof Date) {
            Date date = TypeUtils.castToDate(invoiceDate);
            SimpleDateFormat formatter = new SimpleDateFormat(DateUtils.YYYY_MM_DD);
            String dateString = formatter.format(date);
            invoice.put("invoiceDate", dateString);
        }
    }

    /**
     * @Decription: 汇总发票数据
     */
    private static JSONObject getInvoiceElementInfo(JSONObject eInvoiceElement) {
        // Merges seller, buyer and basic sections in that order, so on a duplicate key basic
        // overrides buyer and buyer overrides seller.
        JSONObject fullInfo = new JSONObject();
        JSONObject sellerInformation = eInvoiceElement.getJSONObject("SellerInformation");
        if (sellerInformation != null) {
            fullInfo.putAll(sellerInformation);
        }

        JSONObject buyerInfomation = eInvoiceElement.getJSONObject("BuyerInfomation");
        if (buyerInfomation != null) {
            fullInfo.putAll(buyerInfomation);
        }

        JSONObject basicInformation = eInvoiceElement.getJSONObject("BasicInformation");
        if (basicInformation != null) {
            fullInfo.putAll(basicInformation);
        }

        Object issuItemInformation = eInvoiceElement.get("IssuItemInformation");
        if (issuItemInformation != null) {
            JSONArray items = new JSONArray();
            // A single item object is wrapped into a one-element array so "items" is always an
            // array. Any other type leaves it empty, and an absent section leaves no "items" key
            // at all.
            if (issuItemInformation instanceof JSONObject) {
                items.add(issuItemInformation);
            } else if (issuItemInformation instanceof JSONArray) {
                items = (JSONArray) issuItemInformation;
            }
            fullInfo.put("items", items);
        }
        return fullInfo;
    }
}
