/*
 * Gives the result codes of invoice upload with recognition and checking, and builds the reply
 * JSON for each of them. Every static factory makes a new JSONObject holding one constant's
 * errcode and description; only the success reply also carries data and attach arrays. The keys
 * and the "0000" success code match ResultContant, so ResultContant.isSuccess accepts the reply
 * from getSuccessResult and rejects every other reply built here.
 */
package kd.imc.rim.common.constant;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 发票上传时错误状态
 */
public enum InvoiceUploadErrorType {

    // 识别验证状态
    SUCCESS("0000", "识别查验成功"), FAIL("9999", "未识别出发票"),
    // 操作错误
    BASEERROR("3001", "程序错误"), SPLITERROR("3002", "文件切割失败"), RECOGNITIONERROR("3003", "识别程序错误"),
    CHECKERROR("3004", "查验程序错误"), SAVEERROR("3005", "发票入库失败");

    /**
     * Read directly by the static factories, so a value set through setCode or setName shows up in
     * every reply built afterwards.
     */
    private String code;
    private String name;

    InvoiceUploadErrorType(String code, String name) {
        this.code = code;
        this.name = name;
    }
    
    /**
     * invoiceData goes under "data" and attachData under "attach", each put as passed.
     */
    public static JSONObject getSuccessResult(JSONArray invoiceData, JSONArray attachData) {
        JSONObject result = new JSONObject();
        result.put("errcode", SUCCESS.code);
        result.put("description", SUCCESS.name);
        result.put("data", invoiceData);
        result.put("attach", attachData);
        return result;
    }
    
    public static JSONObject getFailResult() {
        JSONObject result = new JSONObject();
        result.put("errcode", FAIL.code);
        result.put("description", FAIL.name);
        return result;
    }
    
    public static JSONObject getBaseErrorResult() {
        JSONObject result = new JSONObject();
        result.put("errcode", BASEERROR.code);
        result.put("description", BASEERROR.name);
        return result;
    }
    
    public static JSONObject getSplitErrorResult() {
        JSONObject result = new JSONObject();
        result.put("errcode", SPLITERROR.code);
        result.put("description", SPLITERROR.name);
        return result;
    }
    
    public static JSONObject getSaveErrorResult() {
        JSONObject result = new JSONObject();
        result.put("errcode", SAVEERROR.code);
        result.put("description", SAVEERROR.name);
        return result;
    }

    public static JSONObject getRecognitionErrorResult() {
        JSONObject result = new JSONObject();
        result.put("errcode", RECOGNITIONERROR.code);
        result.put("description", RECOGNITIONERROR.name);
        return result;
    }
    
    public static JSONObject getCheckErrorResult() {
        JSONObject result = new JSONObject();
        result.put("errcode", CHECKERROR.code);
        result.put("description", CHECKERROR.name);
        return result;
    }
    
    

    public String getCode() {
        return code;
    }

    /**
     * Enum constants are single shared instances, so this changes the code for every user of that
     * constant in the running program, not just for one reply.
     */
    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
