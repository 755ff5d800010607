package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.message.exception.MsgException;

/**
 * The HTTP client of the invoice cloud (JSON over POST/GET). The base URL is the setting type "aws",
 * key "url"; the org's client id, secret and encryption key are a row of {@link ImcConfigUtil#AWS_CONFIG_ENTITY}.
 * <ul>
 * <li>access token: POST base + "/api/access_token" with {client_id, client_secret}, reply data.access_token;</li>
 * <li>an API by key: base + "/api/" + apiKey, with a token "?access_token=" + token;</li>
 * <li>the e-tax gateway (数电): POST base + "/api" + body.request_path + "?access_token=..&taxNo=..".</li>
 * </ul>
 * Replies are {errcode, description, data}.
 */
public class AwsFpyService {

    private static final Log LOGGER = LogFactory.getLog(AwsFpyService.class);

    /** The caller's scene (e.g. "sync_his"), for the log; every scene uses the same settings. */
    private final String scene;

    /** A client of the scene "default". */
    public AwsFpyService() {
        this("default");
    }

    private AwsFpyService(String scene) {
        this.scene = scene;
    }

    public static AwsFpyService newInstance() {
        return new AwsFpyService();
    }

    public static AwsFpyService newInstance(String scene) {
        return new AwsFpyService(scene);
    }

    /** The org's invoice-cloud access {client_id, client_secret, encrypt_key}, or null when it has none. */
    public JSONObject getAwsConfig(Long orgId) {
        DynamicObject row = QueryServiceHelper.queryOne(ImcConfigUtil.AWS_CONFIG_ENTITY,
                "client_id,client_secret,encrypt_key", new QFilter("org.id", "=", orgId).toArray());
        if (row == null) {
            return null;
        }
        JSONObject config = new JSONObject();
        config.put("client_id", row.getString("client_id"));
        config.put("client_secret", row.getString("client_secret"));
        config.put("encrypt_key", row.getString("encrypt_key"));
        return config;
    }

    /** The base URL (setting "aws"/"url"), null when unset. */
    public String getBaseUrl() {
        return ImcConfigUtil.getValue("aws", "url");
    }

    public String getUrl(String apiKey) {
        return getBaseUrl() + "/api/" + apiKey;
    }

    /** The URL with the token as its query string, so more parameters follow with "&". */
    public String getUrl(String apiKey, String accessToken) {
        return getUrl(apiKey) + "?access_token=" + encode(accessToken);
    }

    /**
     * A token for the client. A refusal throws MsgException with the cloud's errcode and description; a failed
     * request throws IOException.
     */
    public String getAccessToken(String clientId, String clientSecret) throws IOException {
        JSONObject reply = requestToken(clientId, clientSecret);
        if (!ResultContant.isSuccess(reply)) {
            throw new MsgException(reply == null ? null : reply.getString(ResultContant.CODE),
                    reply == null ? "获取token无返回" : reply.getString(ResultContant.DESCRIPTION));
        }
        return reply.getJSONObject(ResultContant.DATA).getString("access_token");
    }

    /** The request body encrypted with the client's key (AES, Base64; see AesUtil). */
    public String encrypt(String data, String encryptKey) {
        try {
            return AesUtil.encrypt(data, encryptKey);
        } catch (Exception e) {
            throw new IllegalArgumentException("加密失败:" + e.getMessage(), e);
        }
    }

    /** The full-digital account of the tax number, or null when none is set. */
    public String getAllEaccount(String taxNo) {
        DynamicObject row = QueryServiceHelper.queryOne(ImcConfigUtil.TAXPAYER_ENTITY, "all_e_account",
                new QFilter("tax_no", "=", taxNo).toArray());
        return row == null ? null : row.getString("all_e_account");
    }

    /** POSTs the body as application/json; the parsed reply (null for an empty one). Not HTTP 200 throws. */
    public JSONObject postAppJson(String url, String body) throws IOException {
        return send("POST", url, body);
    }

    public JSONObject getAppJson(String url) throws IOException {
        return send("GET", url, null);
    }

    /**
     * Calls the API methodCode for the org (its client's token) with params (taxNo, reqid, account ...) as query
     * parameters; body is a JSON string or an object sent as JSON. Null when the org has no invoice-cloud access or
     * the request fails.
     */
    public JSONObject postAppJson(String methodCode, Long orgId, Object body, Map<String, Object> params) {
        String json = body instanceof String ? (String) body : JSON.toJSONString(body);
        return postForOrg(orgId, "/api/" + methodCode, json, params);
    }

    /** Posts to the e-tax gateway path body.request_path for the tax number; null as above. */
    public JSONObject allEPostAppJson(Long orgId, String taxNo, JSONObject body) {
        return postForOrg(orgId, "/api" + body.getString("request_path"), body.toJSONString(),
                Collections.singletonMap("taxNo", taxNo));
    }

    /** A refused token gives the cloud's refusal as the result. */
    private JSONObject postForOrg(Long orgId, String path, String body, Map<String, Object> params) {
        JSONObject config = getAwsConfig(orgId);
        if (config == null) {
            LOGGER.info("AwsFpyService[{}] 组织{}未配置发票云接口参数", scene, orgId);
            return null;
        }
        try {
            JSONObject token = requestToken(config.getString("client_id"), config.getString("client_secret"));
            if (!ResultContant.isSuccess(token)) {
                return token;
            }
            StringBuilder url = new StringBuilder(getBaseUrl()).append(path).append("?access_token=")
                    .append(encode(token.getJSONObject(ResultContant.DATA).getString("access_token")));
            if (params != null) {
                for (Map.Entry<String, Object> param : params.entrySet()) {
                    url.append('&').append(encode(param.getKey())).append('=').append(encode(String.valueOf(param.getValue())));
                }
            }
            return postAppJson(url.toString(), body);
        } catch (IOException e) {
            LOGGER.error("AwsFpyService[" + scene + "] 请求失败:" + path, e);
            return null;
        }
    }

    private JSONObject requestToken(String clientId, String clientSecret) throws IOException {
        JSONObject param = new JSONObject();
        param.put("client_id", clientId);
        param.put("client_secret", clientSecret);
        return postAppJson(getBaseUrl() + "/api/access_token", param.toJSONString());
    }

    /** One JSON request over HTTP (also used by BwService). */
    static JSONObject send(String method, String url, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept", "application/json");
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " " + url + ": " + read(conn.getErrorStream()));
            }
            return JSONObject.parseObject(read(conn.getInputStream()));
        } finally {
            conn.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            stream.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }

    static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }
}
