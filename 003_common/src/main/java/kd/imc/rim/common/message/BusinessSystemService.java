/*
 * Looks up a connected business system's access configuration by code and validates it, then uses
 * that record to choose how message payloads are transformed. getBusinessSystemByCode runs first
 * to obtain the record. getDecryptData then uses AES with the stored key when encryption_type is
 * "0", and Base64 otherwise.
 */
package kd.imc.rim.common.message;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.AesUtil;

public class BusinessSystemService {

    public static DynamicObject getBusinessSystemByCode(String businessSystemCode) {
        // Only a null or empty code returns null; every other failure below throws MsgException
        // with the parameter error code.
        if (StringUtils.isEmpty(businessSystemCode)) {
            return null;
        }
        QFilter filter = new QFilter("code", "=", businessSystemCode);
        DynamicObject businessSystem = BusinessDataServiceHelper.loadSingle(
                "invsm_app_access_config",
                "code,name,encryption_type,aes_pwds,is_valid,callback_url,callback_url_two,callback_url_thr",
                filter.toArray());
        if (null == businessSystem) {
            throw new MsgException(
                    ErrorType.PARAM_ERROR.getCode(), String.format("未知业务系统编码[%s]", businessSystemCode)
            );
        }
        // Any is_valid value other than exactly "1", including null, counts as disabled.
        if (!"1".equals(businessSystem.getString("is_valid"))) {
            throw new MsgException(
                    ErrorType.PARAM_ERROR.getCode(),
                    String.format("对接业务系统编码[%s]无效", businessSystem.getString("code"))
            );
        }

        if ("0".equals(businessSystem.getString("encryption_type"))){
            String aesKeys = businessSystem.getString("aes_pwds");
            // With AES selected, the key must be exactly 16 characters, so a 15- or 17-character
            // value is rejected here rather than when data is encrypted.
            if (StringUtils.isEmpty(aesKeys) || aesKeys.length()!=16){
                throw new MsgException(
                        ErrorType.PARAM_ERROR.getCode(),
                        "加密秘钥未设置或设置不正确[16位长度]"
                );
            }
        }
        return businessSystem;
    }


    public static String getDecryptData(DynamicObject businessSystem, int opt, String data) throws Exception {

        if (null != businessSystem && !StringUtils.isEmpty(data)) {
            // opt 0 encodes outbound data; any other value, not only 1, decodes.
            if (opt == 0) {
                //加密
                if ("0".equals(businessSystem.getString("encryption_type"))) {
                    return AesUtil.encrypt(data, businessSystem.getString("aes_pwds"));
                } else {
                    return AesUtil.base64Encode(data);
                }
            } else {
                if ("0".equals(businessSystem.getString("encryption_type"))) {
                    return AesUtil.decrypt(data, businessSystem.getString("aes_pwds"));
                } else {
                    return AesUtil.base64DecodeToString(data);
                }
            }
        }
        // A null record or empty data yields an empty string instead of an exception.
        return "";
    }

}
