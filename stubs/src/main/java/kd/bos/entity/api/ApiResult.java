/*
 * Stand-in for the platform's web-API result (kd.bos.entity.api.ApiResult): success flag, error code, message, data.
 */
package kd.bos.entity.api;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class ApiResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean success;
    private String errorCode;
    private String message;
    private Object data;

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public static ApiResult success(Object data) {
        ApiResult r = new ApiResult();
        r.setSuccess(true);
        r.setErrorCode("0");
        r.setData(data);
        return r;
    }

    public static ApiResult fail(String message, String errorCode) {
        ApiResult r = new ApiResult();
        r.setSuccess(false);
        r.setErrorCode(errorCode);
        r.setMessage(message);
        return r;
    }

    /** The result as a map with the keys success, errorCode, message and data (null for a null result). */
    public static Map<String, Object> toMap(ApiResult result) {
        if (result == null) {
            return null;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("success", result.getSuccess());
        map.put("errorCode", result.getErrorCode());
        map.put("message", result.getMessage());
        map.put("data", result.getData());
        return map;
    }

    @Override
    public String toString() {
        return "ApiResult" + toMap(this);
    }
}
