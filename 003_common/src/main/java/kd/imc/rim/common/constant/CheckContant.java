/*
 * Groups the invoice check status codes and turns check error codes into user-facing text.
 * convertAisinoErrCode maps an external error code into the product code set, and
 * getCheckResultDesc turns a product code into a Chinese message, so a caller can chain the two.
 * getCustomErrorCode instead looks the external code up in the rim_error_code table. Every member
 * is static and no state is kept between calls.
 */
package kd.imc.rim.common.constant;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CheckContant {

    /*
    * 查验状态
    * 1-->成功
    * 2-->失败
    * 3-->未查验
    * 4-->无需查验
    * */
    public static final String CHECK_STATUS_SUCCESS = "1";
    public static final String CHECK_STATUS_FAIL = "2";
    public static final String CHECK_STATUS_UNCHECK = "3";
    public static final String CHECK_STATUS_NOT_CHECK = "4";
    public static final String CHECK_FAIL_CACHE_KEY = "check_fail-";
    /**
     * Returns the fail and unchecked statuses ("2" and "3") as a new array on every call, so a
     * caller may change it without affecting other callers; getSuccessStatus below does the same
     * for "1" and "4".
     */
    public static final String[] getFailStatus(){
            return new String[]{CHECK_STATUS_FAIL,CHECK_STATUS_UNCHECK};
        }

    public static String[] getSuccessStatus(){
        return new String[]{CHECK_STATUS_SUCCESS,CHECK_STATUS_NOT_CHECK};
    }

    /**
     * 将航信查验错误码转换为产品错误码
     * */
    public static String convertAisinoErrCode(String errCode){
        // Empty input yields "" before the switch is reached.
        if(StringUtils.isEmpty(errCode)){
            return "";
        }
        // Codes with no case keep their own value, so unknown codes pass through unchanged: "4011"
        // falls through to the "4010" case and becomes "0314", while "9999" comes back as "9999".
        String prodErrCode = errCode;
        switch (errCode){
            case "0002":
                prodErrCode = "1001";
                break;
            case "4000":
                prodErrCode = "1004";
                break;
            case "4001":
                prodErrCode = "1006";
                break;
            case "4002":
                prodErrCode = "0315";
                break;
            case "4004":
                prodErrCode = "0316";
                break;
            case "4009":
                prodErrCode = "0313";
                break;
            case "4010":
            case "4011":
                prodErrCode = "0314";
                break;
        }
        return  prodErrCode;

    }

    public static String getCheckResultDesc(String checkResult){
        // Needed because a switch on a null String throws NullPointerException.
        if(checkResult == null){
            return "";
        }

        // Any code without a case, including a non-empty unknown one, yields "". Several codes
        // share a message: "1004" and "3109" give the same text, as do "1002" and "1006".
        String desc = "";
        switch (checkResult) {
            //查验
            case "1001":
                desc = "该发票当天查验已超过5次，请第二天再试";
                break;
            case "1002":
                desc = "地方税局网络不稳定，请稍后再试";
                break;
            case "3109":
                desc = "该企业查验次数已用完，请联系管理员";
                break;
            case "0005":
                desc = "请求参数不合法";
                break;
            case "0006":
                desc = "发票信息与查验结果不一致，请点编辑按钮检查必填字段是否正确";
                break;
            case "0009":
                desc = "所查发票不存在，请联系开票方确认";
                break;
            case "1007":
                desc = "鉴权失败，请联系管理员";
                break;
            case "1004":
                desc = "该企业查验次数已用完，请联系管理员";
                break;
            case "1005":
                desc = "发票不规范，请检查必填字段是否正确";
                break;
            case "1006":
                desc = "地方税局网络不稳定，请稍后再试";
                break;
            case "1008":
                desc = "必传参数不能为空";
                break;
            case "1009":
                desc = "参数长度不正确";
                break;
            case "1021":
                desc = "网络超时";
                break;
            case "3110":
                desc = "发票查验地区税局服务暂停，请联系管理员";
                break;
            case "1015":
                desc = "抱歉，超过5年的发票不可查验！若发票信息有误可编辑保存后再查验";
                break;
            case "1014":
                desc = "该发票暂未上传税局底账库，请明天再试";
                break;
            case "0301":
                desc = "查验服务异常，请联系管理员";
                break;
            case "0313":
                desc = "发票日期格式错误";
                break;
            case "0314":
                desc = "校验码与不含税金额不能同时为空";
                break;
            case "0315":
                desc = "发票代码不能为空";
                break;
            case "0316":
                desc = "发票号码不能为空";
                break;
            case "0001":
                desc = "该应用没有查验权限";
                break;
            case "0002":
                desc = "该应用查验权限过期";
                break;

            case "1132":
                desc = "调用接口服务错误，请稍后再试";
                break;


            case "4003":
                desc = "发票代码长度只能为12或者10";
                break;
            case "4005":
                desc = "发票号码长度只能为8";
                break;
            case "4006":
                desc = "发票类型不能为空";
                break;
            case "4007":
                desc = "发票类型内容错误";
                break;
            case "4008":
                desc = "开票日期不能为空";
                break;

            case "4012":
                desc = "校验码长度必须为6";
                break;

            case "3999":
                desc = "税局端口异常，请稍后重新进行查验";
                break;
            case "4999":
                desc = "不查验";
                break;

            case "1022":
                desc = "查验请求超时，请稍后再试";
                break;


        }

        return desc;
    }

    /**
     * 按外部错误码查表获取自定义错误码对照
     *
     * @return kd.bos.exception.ErrorCode
     */
    public static ErrorCode getCustomErrorCode(String errCode) {
        // Blank codes skip the query and return null, the same result as a code with no matching
        // row.
        if (StringUtils.isNotBlank(errCode)) {
            QFilter interfaceFilter = new QFilter("interface", "=", "check");
            QFilter outCodeFilter = new QFilter("out_code", "=", errCode);

            // Both filters must match: the row's interface field equals "check" and its out_code
            // equals the given code. Only rim_code and rim_desc are read, and they become the code
            // and message of the returned ErrorCode.
            DynamicObject row = QueryServiceHelper.queryOne("rim_error_code", "rim_code,rim_desc", new QFilter[]{interfaceFilter, outCodeFilter});
            if (row != null) {
                return new ErrorCode(row.getString("rim_code"), row.getString("rim_desc"));
            }
        }
        return null;
    }
}
