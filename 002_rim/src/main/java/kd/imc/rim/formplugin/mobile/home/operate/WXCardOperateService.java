/*
 * Opens a floating mobile iframe form that shows a WeChat mini-program link, which is fetched
 * remotely or reused from cache. operate reads the caller's custom parameters and prepares the
 * form. It records the form's page id in the page cache, then asks getWxMiniScheme for the link.
 * getWxMiniScheme returns a link cached under the index page's link key if one exists. Otherwise
 * it signs a request to get a user key, calls the URL-scheme endpoint with that key, caches the
 * returned link for ten minutes and starts polling under the same link key. Every failure path
 * returns an empty value, so operate shows no form.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.PollAwsFpyService;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 微信插卡包操作
 */
public class WXCardOperateService extends AbstractOperateService {
    private static Log logger = LogFactory.getLog(WXCardOperateService.class);

    /**
     * Sets the inherited type and plugin fields; operate depends on plugin for the view, page
     * cache and close callback.
     */
    public WXCardOperateService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {

        Map<String, Object> params = getCustomParams();

        // The cast fails with ClassCastException if indexPageId was stored as something other than
        // a String; a missing key yields null, which getWxMiniScheme replaces with the current
        // page id.
        String indexPageId = (String) params.get("indexPageId");

        // The value is truncated to a long. Anything below 1, such as 0, is later swapped for the
        // request context's organization.
        Long orgId=  BigDecimalUtil.transDecimal(params.get("orgId")).longValue();

        MobileFormShowParameter frameParameter = new MobileFormShowParameter();
        frameParameter.setFormId("rim_mobile_iframe");
        //显示样式
        frameParameter.getOpenStyle().setShowType(ShowType.Floating);
        // The close event of the opened form comes back to the plugin under the key
        // rim_mobile_iframe.
        frameParameter.setCloseCallBack(new CloseCallBack(plugin, "rim_mobile_iframe"));

        String wxUrl = getWxMiniScheme(indexPageId, orgId);
        String framePageId = frameParameter.getPageId();
        // The page id is cached before the empty-link check, so it is recorded even when no form
        // is opened.
        plugin.getPageCache().put("frame_page_id", framePageId);
        // Errors are already notified inside getWxMiniScheme, so an empty link simply ends the
        // operation here.
        if (StringUtils.isEmpty(wxUrl)) {
            return;
        }

        logger.info("微信卡包首页pageId" + indexPageId);
        frameParameter.setCustomParam("url", wxUrl);

        plugin.getView().showForm(frameParameter);
    }


    /**
     * 获取微信小程序地址
     */
    private String getWxMiniScheme(String indexPageId, Long orgId) {

        if (StringUtils.isEmpty(indexPageId)) {
            indexPageId = plugin.getView().getPageId();
        }

        // linkKey serves as the cache key and the polling key.
        String linkKey = getIndexWebsocketId(indexPageId);

        String socketVersion = "2"; //访问微信小程序版本字段 1-测试版，2-正式版

        String wxMiniUrl = CacheHelper.get(linkKey);


        // A cache hit skips every remote call and does not start another poll.
        if (!StringUtils.isEmpty(wxMiniUrl)) {
            return wxMiniUrl;
        }

        AwsFpyService service = AwsFpyService.newInstance();

        RequestContext request = RequestContext.get();


        // For example, orgId 0 becomes request.getOrgId().
        if (orgId < 1) {
            //取当前组织
            orgId = request.getOrgId();
        }

        //去掉linkKey末尾两位，作为票池的websocketId
        String webSocketId = linkKey.substring(0, linkKey.length() - 2);

        // webSocketId is linkKey without its last two characters, so linkKey must be at least two
        // characters long. It is sent as linkKey, billNumber and bxd_key, while the cache and
        // poller keep the full linkKey.
        JSONObject config = service.getAwsConfig(orgId);
        String timestamp = String.valueOf(System.currentTimeMillis());
        // The signature is the MD5 hex of client_id, client_secret and timestamp joined directly;
        // with "a", "b" and "123" it hashes "ab123".
        String sign = MD5.md5Hex(config.getString("client_id") + config.getString("client_secret") + timestamp);
        JSONObject map = new JSONObject();
        map.put("tin", TenantUtils.getTaxNoByOrgId(orgId)); //组织税号
        map.put("eid", request.getUserId());  //当前用户
        map.put("client_id", config.getString("client_id"));
        map.put("sign", sign);
        map.put("timestamp", timestamp);
        map.put("linkKey", webSocketId);
        // random is sent as a numeric millisecond value, while timestamp is sent as a string.
        map.put("random", System.currentTimeMillis());
        map.put("billNumber", webSocketId);
        map.put("bxd_key", webSocketId);
        map.put("ticketParam", "00000");

        String url = service.getUrl("get_user_key"); //获取用户key

        JSONObject userKeyResult = null;
        JSONObject wxMiniResult;
        try {
            userKeyResult = service.postAppJson(url, map.toJSONString());
        } catch (IOException e) {
            plugin.getView().showErrorNotification("获取userKey失败:" + e.getMessage());
            // On a cache miss wxMiniUrl is empty here, so the caller sees an empty link.
            return wxMiniUrl;
        }
        //请求获取微信卡包跳转地址

        String reqUrl = service.getUrl("get_url_scheme");


        StringBuilder sb = new StringBuilder();

        sb.append(reqUrl);

        // The query gives, for example,
        // ?sourceType=2&socketVersion=2&pushData=1&linkKey=<webSocketId>; the userKey is appended
        // only after the success check.
        sb.append("?sourceType=2&socketVersion=").append(socketVersion);

        sb.append("&pushData=1").append("&linkKey=").append(webSocketId );


        if (!ResultContant.isSuccess(userKeyResult)) {
            if (userKeyResult == null) {
                plugin.getView().showErrorNotification("获取userKey失败");
            } else {
                plugin.getView().showErrorNotification("获取userKey失败:" + userKeyResult.toJSONString());
            }
            return wxMiniUrl;
        } else {
            JSONObject userKeyResultData = userKeyResult.getJSONObject("data");
            // A success result without data returns empty without any notification.
            if (userKeyResultData == null) {
                return wxMiniUrl;
            }

            String userKey = userKeyResultData.getString("userKey");

            sb.append("&userKey=").append(userKey);
        }

        logger.info("showMiniUrl:{}", sb);

        try {
            // This second call is a GET on the assembled URL, unlike the POST used for the user
            // key.
            wxMiniResult = service.getAppJson(sb.toString());
            logger.info("showMiniUrl-result:{}", wxMiniResult);
        } catch (IOException e) {
            plugin.getView().showErrorNotification("获取微信小程序地址失败:" + e.getMessage());
            return wxMiniUrl;
        }

        if (wxMiniResult == null) {
            plugin.getView().showErrorNotification("获取微信小程序地址失败");
            return wxMiniUrl;
        }

        JSONObject wxMiniResultData = wxMiniResult.getJSONObject("data");

        if (wxMiniResultData == null) {
            plugin.getView().showTipNotification("获取微信小程序地址失败");
            return wxMiniUrl;
        }

        // The link is read from data.miniUrlLink. When it is empty, the tip shows the top-level
        // description and the empty value is returned.
        wxMiniUrl = wxMiniResultData.getString("miniUrlLink");
        if (StringUtils.isEmpty(wxMiniUrl)) {
            plugin.getView().showTipNotification("获取微信小程序地址失败：" +
                    wxMiniResult.getString("description"));
            return wxMiniUrl;
        }

        //缓存微信url,10分钟失效，需要继续则需要重新获取
        CacheHelper.put(linkKey, wxMiniUrl, 60 * 10);

        PollAwsFpyService pollService = new PollAwsFpyService();

        // Polling starts only after a fresh link is cached, using the same linkKey and the page id
        // that may have been replaced earlier.
        pollService.receive(config, indexPageId, linkKey);

        return wxMiniUrl;
    }

    /**
     * 构造微信插卡包地址
     */
    private String buildWxCardUrl(JSONObject config) {
        // Builds a ticket URL from the given config. It uses the current context organization, and
        // the view page id as billNumber and bxd_key, with no linkKey. It returns "" whenever the
        // user key cannot be obtained.
        AwsFpyService service = AwsFpyService.newInstance();

        RequestContext request = RequestContext.get();

        long orgId = request.getOrgId();
        if (orgId < 1) {
            //取当前组织
            orgId = request.getOrgId();
        }
        String pageId = plugin.getView().getPageId();

        String timestamp = String.valueOf(System.currentTimeMillis());
        String sign = MD5.md5Hex(config.getString("client_id") + config.getString("client_secret") + timestamp);
        JSONObject map = new JSONObject();
        map.put("tin", TenantUtils.getTaxNoByOrgId(orgId)); //组织税号
        map.put("eid", request.getUserId());  //当前用户
        map.put("client_id", config.getString("client_id"));
        map.put("sign", sign);
        map.put("timestamp", timestamp);

        map.put("random", System.currentTimeMillis());
        map.put("ticketParam", "00000");

        map.put("billNumber", pageId);
        map.put("bxd_key", pageId);

        String url = service.getUrl("get_user_key"); //获取用户key

        JSONObject userKeyResult = null;
        try {
            // This catch covers any Exception, not only IOException.
            userKeyResult = service.postAppJson(url, map.toJSONString());
        } catch (Exception e) {
            plugin.getView().showErrorNotification("获取userKey失败:" + e.getMessage());
            return "";
        }
        //请求获取微信卡包跳转地址
        StringBuilder sb;
        String userKey;
        if (!ResultContant.isSuccess(userKeyResult)) {

            if (userKeyResult == null) {
                plugin.getView().showErrorNotification("获取userKey失败");
            } else {
                plugin.getView().showErrorNotification("获取userKey失败:" + userKeyResult.getString("description"));
            }

            return "";
        }

        String baseUrl = service.getBaseUrl();

        // When the base URL contains api-sit, "test" is appended directly before
        // /m4-web/thirdApp/wap/getTicket with no separator.
        if (baseUrl.contains("api-sit")) {
            baseUrl = baseUrl.concat("test");
        }

        sb = new StringBuilder();
        sb.append(baseUrl).append("/m4-web/thirdApp/wap/getTicket");

        userKey = userKeyResult.getJSONObject("data").getString("userKey");

        // The result is baseUrl plus the path plus ?userKey=<key> taken from data.userKey.
        sb.append("?userKey=").append(userKey);

        return sb.toString();
    }
}
