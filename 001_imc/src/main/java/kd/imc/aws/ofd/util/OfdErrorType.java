/*
 * Catalogue of OFD processing outcomes, each pairing a four-digit code with a localised message
 * fetched through ResManager from the imc-rim-file resources. The codes are grouped by their
 * leading digit: 0000 is success and 9999 a generic failure, 1xxx covers loading and extracting
 * file content, 2xxx covers digest and signature verification, and 3xxx covers image and PDF
 * conversion. ConvertException and VerifyException carry a constant from this set and read its
 * description for log and error text.
 */
package kd.imc.aws.ofd.util;

import kd.bos.dataentity.resource.ResManager;

public enum OfdErrorType {
    /**
     * Each description is resolved once, when the enum class is initialised, and is then reused on
     * every later access.
     */
    SUCCESS("0000", ResManager.loadKDString("成功","OfdErrorType_0","imc-rim-file",new Object[0])),
    FAIL("9999", ResManager.loadKDString("失败","OfdErrorType_1","imc-rim-file",new Object[0])),
    LOAD_ERROR("1001", ResManager.loadKDString("文件格式不正确，加载失败","OfdErrorType_2","imc-rim-file",new Object[0])),
    EXTRACT_ERROR("1002", ResManager.loadKDString("文件内容格式不正确，获取数据失败","OfdErrorType_3","imc-rim-file",new Object[0])),
    LOAD_MEDIA_ERROR("1003", ResManager.loadKDString("获取图片文件失败","OfdErrorType_4","imc-rim-file",new Object[0])),
    LOAD_ATTACHMENT_ERROR("1004", ResManager.loadKDString("获取附件失败","OfdErrorType_5","imc-rim-file",new Object[0])),
    EXTRACT_ALL_ELECTRIC_ERROR("1005", ResManager.loadKDString("文件内容非全电票","OfdErrorType_6","imc-rim-file",new Object[0])),
    HASH_IDENTIFIES_ERROR("2001", ResManager.loadKDString("摘要算法标识不正确，验证失败","OfdErrorType_7","imc-rim-file",new Object[0])),
    HASH_ERROR("2002", ResManager.loadKDString("摘要加密出现错误","OfdErrorType_8","imc-rim-file",new Object[0])),
    HASH_NOT_CORRECT("2003", ResManager.loadKDString("文件内容已被修改","OfdErrorType_9","imc-rim-file",new Object[0])),
    PUBLIC_KEY_ERROR("2004", ResManager.loadKDString("获取签名公钥出现错误","OfdErrorType_10","imc-rim-file",new Object[0])),
    CHECK_SIGN_ERROR("2005", ResManager.loadKDString("签章验证出现错误","OfdErrorType_11","imc-rim-file",new Object[0])),
    SIGN_NOT_CORRECT("2006", ResManager.loadKDString("签章值不匹配","OfdErrorType_12","imc-rim-file",new Object[0])),
    SIGN_CERT_NOT_CORRECT("2007", ResManager.loadKDString("签章不合法","OfdErrorType_13","imc-rim-file",new Object[0])),
    SIGN_READ_CERT_ERROR("2008", ResManager.loadKDString("读取签章证书出现错误","OfdErrorType_14","imc-rim-file",new Object[0])),
    CREATE_QR_CODE_ERROR("3001", ResManager.loadKDString("生成二维码图片出现错误","OfdErrorType_15","imc-rim-file",new Object[0])),
    READ_SIGN_PIC_ERROR("3002", ResManager.loadKDString("获取签章图片出现错误","OfdErrorType_16","imc-rim-file",new Object[0])),
    CONVERT_PNG_ERROR("3003", ResManager.loadKDString("转换图片出现错误","OfdErrorType_17","imc-rim-file",new Object[0])),
    CONVERT_PDF_ERROR("3004", ResManager.loadKDString("转换PDF出现错误","OfdErrorType_18","imc-rim-file",new Object[0])),
    /**
     * This constant covers a requested image conversion scale factor that is too large.
     */
    CONVERT_PNG_TOO_LARGE("3005", ResManager.loadKDString("转换图片倍数过大","OfdErrorType_19","imc-rim-file",new Object[0]));

    /**
     * Both fields are public and mutable, so writing through a field or a setter changes the
     * shared constant for all code that uses it.
     */
    public String errcode;
    public String description;

    OfdErrorType(String errcode, String description) {
        this.errcode = errcode;
        this.description = description;
    }

    public String getErrcode() {
        return errcode;
    }

    /**
     * Changing the code here affects every holder of this constant, not just one error instance.
     */
    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
