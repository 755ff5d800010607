/*
 * Reads invoice data from OFD file bytes and converts those files to images or PDF, acting as a
 * thin entry point over OfdReadUtil, OfdAnalysisUtil, OfdSignUtil and OfdConvertUtil. Invoice
 * extraction first tries OfdReadUtil. When that fails or gives no usable all-electric result, it
 * falls back to OfdAnalysisUtil.analysisOfdByCoordinate on the same bytes. Results come back as
 * maps whose invoice entry is an OfdInvoiceDto or a map built from one, and the JSON variants
 * re-serialize those maps with fastjson. The signature and conversion methods only forward their
 * arguments with fixed scale, image type and page values, and the class keeps no state besides its
 * logger.
 */
package kd.imc.aws.ofd.util.ofd;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.aws.ofd.config.exception.ReadException;
import kd.imc.aws.ofd.util.OfdErrorType;
import kd.imc.aws.ofd.util.StrUtil;
import kd.imc.aws.ofd.util.analysis.OfdAnalysisUtil;
import kd.imc.aws.ofd.util.analysis.OfdInvoiceDto;

import org.apache.commons.lang3.StringUtils;

/**
 * 对外统一接口类，请通过该类里的方法获取相关信息
 *
 */
public class OfdUtil {

    /**
     * Shared by both extraction methods to record read failures and the result of the coordinate
     * fallback.
     */
    private static Log LOGGER = LogFactory.getLog(OfdUtil.class);

    /**
     * 获取ofd文件中的发票信息
     */

    public static Map<String, Object> getInvoiceMap(byte[] fileBytes) {
        // The result has three shapes. For DocID "01" it is a new map holding only an
        // OfdInvoiceDto under "ofdInvoiceMap". For any other DocID it is the raw map from
        // extractData, and for an xbrl file it is null. A ReadException swaps in the
        // coordinate-based DTO under the same "ofdInvoiceMap" key.
        Map<String, Object> invoiceMap = null;
        try {
            invoiceMap = OfdReadUtil.extractData(fileBytes);
            // An xbrl file skips the switch and falls through to the null return at the end of the
            // method.
            if (!"xbrl".equals(invoiceMap.get("file_type"))) {

                switch ((String) invoiceMap.get("DocID")) {

                    case "01":
                        OfdInvoiceDto ofdInvoiceDto = changeOfdInvoiceDto(invoiceMap);
                        // The raw map is replaced, not extended, so the extracted keys are dropped
                        // once they are converted into the DTO.
                        invoiceMap = new HashMap<>();
                        invoiceMap.put("ofdInvoiceMap", ofdInvoiceDto);
                        break;
                    case "03":
                        break;
                    default:
                        break;
                }
                return invoiceMap;
            }
        } catch (ReadException e) {

            // Only ReadException is caught here; any other exception from extractData or the
            // switch reaches the caller.
            LOGGER.error(OfdErrorType.EXTRACT_ERROR.toString(), e);
            // 根据坐标去获取数据
            invoiceMap = new HashMap<>();
            OfdInvoiceDto ofdInvoiceDto = OfdAnalysisUtil.analysisOfdByCoordinate(fileBytes);
            LOGGER.info("OfdAnalysisUtil analysisOfdByCoordinate result:{}", JSONObject.toJSONString(ofdInvoiceDto));
            invoiceMap.put("ofdInvoiceMap", ofdInvoiceDto);
            return invoiceMap;
        }
        // xbrl文件不返回发票信息
        return null;
    }

    /**
     * 将ofd解析的参数转换
     */
    private static OfdInvoiceDto changeOfdInvoiceDto(Map<String, Object> invoiceMap) {
        // Each field falls back to an empty string when its key is missing. Seller and buyer
        // fields stay unset when the nested Seller or Buyer map is absent. Values are cast to
        // String, so the extracted map must hold strings for these keys.
        OfdInvoiceDto result = new OfdInvoiceDto();
        result.setInvoiceCode(invoiceMap.get("InvoiceCode") == null ? "" :
                (String) invoiceMap.get("InvoiceCode"));
        result.setInvoiceNo(invoiceMap.get("InvoiceNo") == null ? "" :
                (String) invoiceMap.get("InvoiceNo"));
        result.setInvoiceDate(invoiceMap.get("IssueDate") == null ? "" :
                (String) invoiceMap.get("IssueDate"));
        result.setInvoiceAmount(invoiceMap.get("TaxExclusiveTotalAmount") == null ? "" :
                (String) invoiceMap.get("TaxExclusiveTotalAmount"));
        result.setTotalAmount(invoiceMap.get("TaxInclusiveTotalAmount") == null ? "" :
                (String) invoiceMap.get("TaxInclusiveTotalAmount"));
        // A masked tax total is reported as zero: a map with TaxTotalAmount "***" yields
        // totalTaxAmount "0.0".
        result.setTotalTaxAmount(invoiceMap.get("TaxTotalAmount") == null ? "" :
                ("***".equals((String) invoiceMap.get("TaxTotalAmount")) ? "0.0" : (String) invoiceMap.get("TaxTotalAmount")));
        result.setCheckCode(invoiceMap.get("InvoiceCheckCode") == null ? "" :
                (String) invoiceMap.get("InvoiceCheckCode"));
        Map<String, Object> seller = (Map) invoiceMap.get("Seller");
        if (null != seller) {
            result.setSalerName(seller.get("SellerName") == null ? "" :
                    (String) seller.get("SellerName"));
            result.setSalerTaxNo(seller.get("SellerTaxID") == null ? "" :
                    (String) seller.get("SellerTaxID"));
        }

        Map<String, Object> buyer = (Map) invoiceMap.get("Buyer");
        if (null != buyer) {
            result.setBuyerName(buyer.get("BuyerName") == null ? "" :
                    (String) buyer.get("BuyerName"));
            result.setBuyerTaxNo(buyer.get("BuyerTaxID") == null ? "" :
                    (String) buyer.get("BuyerTaxID"));
        }

        return result;
    }

    /**
     * 获取ofd文件中的所有全电票信息
     *
     * @throws ReadException
     */
    public static Map<String, Object> getAllElectricInvoiceMap(byte[] fileBytes) {
        // Any exception from the primary extraction is logged and swallowed, which leaves the map
        // null so the coordinate fallback below runs.
        Map<String, Object> allElectricInvoiceData = null;
        try {
            allElectricInvoiceData = OfdReadUtil.extractAllElectricInvoiceData(fileBytes);
        } catch (Exception e) {
            LOGGER.error(OfdErrorType.EXTRACT_ERROR.toString(), e);
        }

        // Falls back when extraction gave nothing, or when its "type" entry is missing or is not
        // the string "2".
        if ((null == allElectricInvoiceData || allElectricInvoiceData.size() == 0) ||
                (null == allElectricInvoiceData.get("type")) ||
                !(allElectricInvoiceData.get("type").equals("2"))) {
            OfdInvoiceDto ofdInvoiceDto = OfdAnalysisUtil.analysisOfdByCoordinate(fileBytes);
            if (null != ofdInvoiceDto) {
                // The fallback accepts the file only when its invoice number is non-blank and
                // exactly 20 characters. An 8-character number such as "12345678" raises
                // ReadException, which must be unchecked since the method declares no throws
                // clause.
                if (!StringUtils.isNotBlank(ofdInvoiceDto.getInvoiceNo()) || ofdInvoiceDto.getInvoiceNo().length() != 20) {
                    LOGGER.info("getAllElectricInvoiceMap ofd is not allElectric ");
                    throw new ReadException(OfdErrorType.EXTRACT_ALL_ELECTRIC_ERROR);
                }
                // Type "26" is stamped on the fallback DTO, and the JSON round trip turns it into
                // a plain map so the result has the same invoice/description/type layout as the
                // primary path.
                ofdInvoiceDto.setInvoiceType("26");
                Map invoice = JSONObject.parseObject(JSONObject.toJSONString(ofdInvoiceDto), Map.class);
                allElectricInvoiceData = new HashMap<>();
                allElectricInvoiceData.put("invoice", invoice);
                allElectricInvoiceData.put("description", "全电票");
                allElectricInvoiceData.put("type", "2");
            }
            // When the coordinate analysis returns null, whatever the primary extraction produced
            // is returned unchanged. That may be null, empty, or a map whose type is not "2".
            return allElectricInvoiceData;
        }
        // Here the primary result has type "2", and its "invoice" entry must be a HashMap whose
        // "invoiceNo" is a String.
        HashMap invoiceJson = (HashMap) allElectricInvoiceData.get("invoice");
        String invoiceNo = (String) invoiceJson.get("invoiceNo");
        // Unlike the fallback, a blank number passes here; only a non-blank number whose length
        // differs from 20 is rejected.
        if (StringUtils.isNotBlank(invoiceNo) && invoiceNo.length() != 20) {
            LOGGER.info("getAllElectricInvoiceMap ofd is not allElectric ");
            throw new ReadException(OfdErrorType.EXTRACT_ALL_ELECTRIC_ERROR);
        }

        return allElectricInvoiceData;
    }

    /**
     * 如果是税控xml，获取xml文件
     */
    public static String getXbrlStr(byte[] fileBytes) {
        // Returns null unless extractData marks the file as xbrl; String.valueOf turns a missing
        // file_data into the text "null".
        String xbrlStr = null;

        Map<String, Object> invoiceMap = OfdReadUtil.extractData(fileBytes);
        if ("xbrl".equals(invoiceMap.get("file_type"))) {
            xbrlStr = String.valueOf(invoiceMap.get("file_data"));
        }

        return xbrlStr;
    }

    /**
     * 如果是税控xml，获取xml文件对应json格式
     */
    public static JSONObject getXbrlJson(byte[] fileBytes) {
        JSONObject jsonObject = null;

        Map<String, Object> invoiceMap = OfdReadUtil.extractData(fileBytes);
        if ("xbrl".equals(invoiceMap.get("file_type"))) {
            // Same xbrl check as getXbrlStr, but this wraps the file name, defaulting to empty,
            // and the data as "name" and "message".
            jsonObject = new JSONObject();
            jsonObject.put("name", StrUtil.nullToDefault((String) invoiceMap.get("file_name"), ""));
            jsonObject.put("message", String.valueOf(invoiceMap.get("file_data")));
        }

        return jsonObject;
    }

    public static JSONObject getInvoiceJSON(byte[] fileBytes) {
        // Round-trips through fastjson so an OfdInvoiceDto inside the map becomes nested JSON
        // fields.
        return JSONObject.parseObject(JSON.toJSONString(getInvoiceMap(fileBytes)));
    }

    public static JSONObject getAllElectricInvoiceJSON(byte[] fileBytes) {
        return JSONObject.parseObject(JSON.toJSONString(getAllElectricInvoiceMap(fileBytes)));
    }

    /**
     * 验证ofd的签名信息
     */
    public static boolean verifySign(byte[] fileBytes) {
        // verifySign and verifySignTax differ only in this flag, false here and true in the
        // taxpayer-ID variant.
        return OfdSignUtil.verifySign(fileBytes, false);
    }

    /**
     * 验证ofd的签名信息(纳税人识别号模式)
     */
    public static boolean verifySignTax(byte[] fileBytes) {
        return OfdSignUtil.verifySign(fileBytes, true);
    }

    /**
     * 验证ofd的签名信息，并获取发行签名者证书信息
     */
    private static Map<String, Object> verifySignAndGetCerInfo(byte[] fileBytes) {
        return OfdSignUtil.verifySignAndGetCerInfo(fileBytes, true, false);
    }


    // 将ofd转换为svg
    public static byte[] convertToSvg(byte[] fileBytes) {
        return OfdConvertUtil.convertToSvg(fileBytes);
    }

    // 将ofd转换为png
    public static byte[] convertToPng(byte[] fileBytes) {
        // Image type 1 is the value the PNG methods pass, here with a scale of 1.0.
        return OfdConvertUtil.convertToImage(fileBytes, 1.0F, 1);
    }

    // 将ofd转换为其他格式
    public static byte[] convertToImage(byte[] fileBytes, int imageType) {
        return OfdConvertUtil.convertToImage(fileBytes, 1.0F, imageType);
    }

    // 将ofd转换为png-list
    public static List<Object> convertToMulPngStr(byte[] fileBytes) {
        // Every list method passes -1 as the page argument except convertToImageByPageNo, which
        // passes the caller's page number.
        return OfdConvertUtil.convertToMultImage(fileBytes, 1.0F, true, 1, -1);
    }

    // 将ofd转换为png字符串
    public static List<Object> convertToHDMulPngStr(byte[] fileBytes, float zoomScale) {
        return OfdConvertUtil.convertToMultImage(fileBytes, zoomScale, true, 1, -1);
    }

    // 将ofd转换为其他格式
    public static List<Object> convertToMulImageStr(byte[] fileBytes, int imageType) {
        return OfdConvertUtil.convertToMultImage(fileBytes, 1.0F, true, imageType, -1);
    }

    // 将ofd转换为指定多页中的某一页
    public static String convertToImageByPageNo(byte[] fileBytes, float zoomScale, int imageType, int pageNo) {
        // Only the first element is returned, cast to String; a null or empty list gives null.
        List<Object> list = OfdConvertUtil.convertToMultImage(fileBytes, zoomScale, true, imageType, pageNo);
        String rsStr = null;
        if (list != null && !list.isEmpty()) {
            rsStr = (String) list.get(0);
        }
        return rsStr;
    }

    // 将ofd转换为图片列表
    public static List<Object> convertToHDMulImageStr(byte[] fileBytes, float zoomScale, int imageType) {
        return OfdConvertUtil.convertToMultImage(fileBytes, zoomScale, true, imageType, -1);
    }

    // 将ofd转换为pdf
    public static byte[] convertToPdf(byte[] fileBytes) {
        // Both PDF methods delegate to the same convertToPdfNew call, so they return the same
        // output.
        return OfdConvertUtil.convertToPdfNew(fileBytes);
    }

    // 将ofd转换为pdf
    public static byte[] convertToPdfNew(byte[] fileBytes) {
        return OfdConvertUtil.convertToPdfNew(fileBytes);
    }

    // 将ofd转换为高清png
    public static byte[] convertToHDPng(byte[] fileBytes, float multipleNum) {
        return OfdConvertUtil.convertToImage(fileBytes, multipleNum, 1);
    }

    // 将ofd转换为高清图片
    public static byte[] convertToHDImage(byte[] fileBytes, float zoomScale, int imageType) {
        return OfdConvertUtil.convertToImage(fileBytes, zoomScale, imageType);
    }
}
