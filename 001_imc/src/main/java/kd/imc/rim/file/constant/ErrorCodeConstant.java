/*
 * Defines error codes and their Chinese messages for file loading, signature checking, conversion
 * and invoice data checks, each as an ErrorCode built from a four-digit code and a message. Each
 * message comes from a static interface method. Interface fields are implicitly public, static and
 * final, so every constant is created once when the interface is initialized.
 */
package kd.imc.rim.file.constant;

import kd.bos.exception.ErrorCode;

/**
 * 错误码：
 *   0000为特殊定义代表的是成功
 */
public interface ErrorCodeConstant {

    /**
     * 0000 marks success and 9999 a general failure; the other codes are grouped by their leading
     * digit.
     */
    ErrorCode SUCCESS = new ErrorCode("0000", getMsgSUCCESS());
    ErrorCode FAIL = new ErrorCode("9999", getMsgFAIL());

    // 解析错误码
    ErrorCode LOAD_ERROR = new ErrorCode("1001", getMsgLOAD_ERROR());
    /**
     * 1xxx codes cover loading the file and extracting its data.
     */
    ErrorCode EXTRACT_ERROR = new ErrorCode("1002", getMsgEXTRACT_ERROR());

    // 校验错误码
    ErrorCode HASH_IDENTIFIES_ERROR = new ErrorCode("2001", getMsgHASH_IDENTIFIES_ERROR());
    /**
     * 2xxx codes cover digest and signature verification; 2003 means the digest no longer matches
     * the file content.
     */
    ErrorCode HASH_ERROR = new ErrorCode("2002", getMsgHASH_ERROR());
    ErrorCode HASH_NOT_CORRECT = new ErrorCode("2003", getMsgHASH_NOT_CORRECT());
    ErrorCode PUBLIC_KEY_ERROR = new ErrorCode("2004", getMsgPUBLIC_KEY_ERROR());
    ErrorCode CHECK_SIGN_ERROR = new ErrorCode("2005", getMsgCHECK_SIGN_ERROR());
    ErrorCode SIGN_NOT_CORRECT = new ErrorCode("2006", getMsgSIGN_NOT_CORRECT());
    ErrorCode SIGN_CERT_NOT_CORRECT = new ErrorCode("2007", getMsgSIGN_CERT_NOT_CORRECT());
    ErrorCode SIGN_READ_CERT_ERROR = new ErrorCode("2008", getMsgSIGN_READ_CERT_ERROR());

    // 转换错误码
    ErrorCode CREATE_QR_CODE_ERROR = new ErrorCode("3001", getMsgCREATE_QR_CODE_ERROR());
    /**
     * 3001 to 3005 cover QR code, seal picture, image and PDF conversion; 3005 is for a requested
     * image scale that is too large.
     */
    ErrorCode READ_SIGN_PIC_ERROR = new ErrorCode("3002", getMsgREAD_SIGN_PIC_ERROR());
    ErrorCode CONVERT_PNG_ERROR = new ErrorCode("3003", getMsgCONVERT_PNG_ERROR());
    ErrorCode CONVERT_PDF_ERROR = new ErrorCode("3004", getMsgCONVERT_PDF_ERROR());
    ErrorCode CONVERT_PNG_TOO_LARGE = new ErrorCode("3005", getMsgCONVERT_PNG_TOO_LARGE());
    /**
     * Codes from 3100 onward continue the 3xxx range for QR generation, PDF parameters, required
     * invoice data and PDF merging.
     */
    ErrorCode QR_CODE_FAIL = new ErrorCode("3100", getMsgQR_CODE_FAIL());
    ErrorCode PDF_PARAM_ERROR = new ErrorCode("3101", getMsgPDF_PARAM_ERROR());

    // 公共信息不能为空
    ErrorCode INVOICE_DATA_NULL = new ErrorCode("3102", getMsgINVOICE_DATA_NULL());
    /**
     * 3103 covers a missing invoice code or number, and 3104 covers a number length other than the
     * eight digits its message names for VAT invoices.
     */
    ErrorCode INVOICE_CODE_NULL = new ErrorCode("3103", getMsgINVOICE_CODE_NULL());
    ErrorCode INVOICE_CODE_LENGTH_ERROR = new ErrorCode("3104", getMsgINVOICE_CODE_LENGTH_ERROR());
    ErrorCode INVOICE_TYPE_ERROR = new ErrorCode("3105", getMsgINVOICE_TYPE_ERROR());

    // 合并PDF
    ErrorCode MERGEPDF_ERROR = new ErrorCode("3106", getMsgMERGEPDF_ERROR());

    /**
     * Each message is a fixed literal returned by its own method, so changing a text touches only
     * that method while the code stays in the field above.
     */
    static String getMsgSUCCESS() {
        return "成功";
    }

    static String getMsgFAIL() {
        return "失败";
    }

    static String getMsgLOAD_ERROR() {
        return "文件格式不正确，加载失败";
    }

    static String getMsgEXTRACT_ERROR() {
        return "文件内容格式不正确，获取数据失败";
    }

    static String getMsgHASH_IDENTIFIES_ERROR() {
        return "摘要算法标识不正确，验证失败";
    }

    static String getMsgHASH_ERROR() {
        return "摘要加密出现错误";
    }

    static String getMsgHASH_NOT_CORRECT() {
        return "文件内容已被修改";
    }

    static String getMsgPUBLIC_KEY_ERROR() {
        return "获取签名公钥出现错误";
    }

    static String getMsgCHECK_SIGN_ERROR() {
        return "签章验证出现错误";
    }

    static String getMsgSIGN_NOT_CORRECT() {
        return "签章值不匹配";
    }

    static String getMsgSIGN_CERT_NOT_CORRECT() {
        return "签章不合法";
    }

    static String getMsgSIGN_READ_CERT_ERROR() {
        return "读取签章证书出现错误";
    }

    static String getMsgCREATE_QR_CODE_ERROR() {
        return "生成二维码图片出现错误";
    }

    static String getMsgREAD_SIGN_PIC_ERROR() {
        return "获取签章图片出现错误";
    }

    static String getMsgCONVERT_PNG_ERROR() {
        return "转换图片出现错误";
    }

    static String getMsgCONVERT_PDF_ERROR() {
        return "转换PDF出现错误";
    }

    static String getMsgCONVERT_PNG_TOO_LARGE() {
        return "转换图片倍数过大";
    }

    static String getMsgQR_CODE_FAIL() {
        return "生成二维码失败";
    }

    static String getMsgPDF_PARAM_ERROR() {
        return "生成PDF类型参数错误";
    }

    static String getMsgINVOICE_DATA_NULL() {
        return "发票数据不能为空";
    }

    static String getMsgINVOICE_CODE_NULL() {
        return "发票代码或发票号码不能为空";
    }

    static String getMsgINVOICE_CODE_LENGTH_ERROR() {
        return "发票号码长度错误，目前只支持增值税发票8位发票号码";
    }

    static String getMsgINVOICE_TYPE_ERROR() {
        return "不支持的发票类型";
    }

    static String getMsgMERGEPDF_ERROR() {
        return "合并pdf失败";
    }

}
