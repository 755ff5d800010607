package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Map;

/**
 * The HTTP client of the Bw channel. Settings of type "bw": "url" (base URL), "app_key",
 * "app_secret". A call is POST base + "/bw/rest?method=..&app_key=..&timestamp=..&sign=.." with the JSON body;
 * sign = MD5 hex of app_secret + app_key + method + timestamp + body + app_secret. The reply is
 * {success, model, message{error_code, error_message}}.
 */
public class BwService {

    private final String baseUrl;
    private final String appKey;
    private final String appSecret;

    /** Reads the settings. */
    public BwService() {
        Map<String, String> config = ImcConfigUtil.getValue("bw");
        baseUrl = config.get("url");
        appKey = config.get("app_key");
        appSecret = config.get("app_secret");
    }

    public static BwService newInstance() {
        return new BwService();
    }

    /** The parsed reply of the method; a failed request throws IOException. */
    public JSONObject postAppJson(String methodCode, String jsonBody) throws IOException {
        String timestamp = String.valueOf(System.currentTimeMillis());
        String sign = MD5.md5Hex(appSecret + appKey + methodCode + timestamp + jsonBody + appSecret);
        String url = baseUrl + "/bw/rest?method=" + AwsFpyService.encode(methodCode) + "&app_key="
                + AwsFpyService.encode(appKey) + "&timestamp=" + timestamp + "&sign=" + sign;
        return AwsFpyService.send("POST", url, jsonBody);
    }
}
