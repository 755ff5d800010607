/*
 * Builds and tests the common reply object, a JSONObject with an "errcode", a "description" and,
 * in some overloads, a "data" entry. Each create method returns a new object. isSuccess is the
 * only reader, and it counts a reply as successful only when its errcode is "0000".
 */
package kd.imc.rim.common.constant;

import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * 统一返回结果处理
 */
public class ResultContant {
    public static final String CODE = "errcode";
    public static final String DESCRIPTION = "description";
    public static final String DATA = "data";

    public static final String success = "0000";

    /**
     * A null reply, a missing errcode or any other code gives false; for example, errcode "9999"
     * fails. The result is a boxed Boolean but is never null.
     */
    public static Boolean isSuccess(JSONObject result) {
        return null != result && success.equals(result.getString(CODE));
    }

    public static JSONObject createJSONObject(String errorCode, String desc) {
        JSONObject result = new JSONObject();
        result.put(CODE, errorCode);
        result.put(DESCRIPTION, desc);
        return result;
    }

    public static JSONObject createJSONObject(String errorCode, String desc, Object data) {
        JSONObject result = new JSONObject();
        result.put(CODE, errorCode);
        result.put(DESCRIPTION, desc);
        result.put(DATA, data);
        return result;
    }

    /**
     * Copies the code and message from the exception's ErrorCode; the exception's own message text
     * is not used.
     */
    public static JSONObject createJSONObject(KDException e) {
        JSONObject result = new JSONObject();
        ErrorCode errorCode = e.getErrorCode();
        result.put(CODE, errorCode.getCode());
        result.put(DESCRIPTION, errorCode.getMessage());
        return result;
    }

    /**
     * The description comes from the ErrorType's getName, not from a separate message field.
     */
    public static JSONObject createJSONObject(ErrorType errorType) {
        JSONObject result = new JSONObject();
        result.put(CODE, errorType.getCode());
        result.put(DESCRIPTION, errorType.getName());
        return result;
    }

    public static JSONObject createSuccessJSONObject() {
        JSONObject result = new JSONObject();
        result.put(CODE, success);
        result.put(DESCRIPTION, "请求成功");
        return result;
    }
    
    public static JSONObject createSuccessJSONObject(Object data) {
        JSONObject result = new JSONObject();
        result.put(CODE, success);
        result.put(DESCRIPTION, "请求成功");
        result.put(DATA, data);
        return result;
    }

}
