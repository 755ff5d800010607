package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ResultContant;

/**
 * Polls the invoices the invoice cloud pushed (WeChat card package): asks the invoice cloud (API "poll_push_invoice", with the token of the
 * client in the config) for the invoices pushed under the link key, and keeps a non-empty data in the cache under
 * "rim_push_" + pageId for the page (10 minutes). Failures are only logged.
 */
public class PollAwsFpyService {

    private static final Log LOGGER = LogFactory.getLog(PollAwsFpyService.class);

    public void receive(JSONObject awsConfig, String pageId, String linkKey) {
        try {
            AwsFpyService service = AwsFpyService.newInstance("poll");
            String token = service.getAccessToken(awsConfig.getString("client_id"), awsConfig.getString("client_secret"));
            JSONObject param = new JSONObject();
            param.put("linkKey", linkKey);
            JSONObject result = service.postAppJson(service.getUrl("poll_push_invoice", token), param.toJSONString());
            LOGGER.info("轮询推送发票结果:{},{}", linkKey, result);
            if (ResultContant.isSuccess(result) && result.get(ResultContant.DATA) != null) {
                CacheHelper.put("rim_push_" + pageId, result.getString(ResultContant.DATA), 600);
            }
        } catch (Exception e) {
            LOGGER.error("轮询推送发票失败:" + linkKey, e);
        }
    }
}
