/*
 * Runs WXCardOperateService twice against a local tax-cloud server. Org 100's client id and secret
 * match the seeded cloud client; org 300 has the same client id with another secret. Both runs
 * share one page and view, so the view's event list holds both outcomes in call order. The first
 * run opens the iframe form and caches the data pushed for index page wh1; the second shows the
 * userKey failure.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.junit.Test;

import kd.bos.form.StandInFormView;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.servicehelper.StandInStore;
import kd.imc.rim.common.utils.CacheHelper;
import standin.cloud.TaxCloudServer;
import standin.cloud.TaxCloudState;

/** The WeChat card link of the mobile home page; org 300's client secret is wrong. */
public class WXCardOperateServiceTest {

    @Test
    public void miniProgramLinkOrTheUserKeyError() {
        // Both stores are cleared before loading, so rows and cloud state from other tests cannot
        // change what this run sees.
        StandInStore.clear();
        TaxCloudState.clear();
        StandInStore.load("imc_config", JSON.parseArray("[{type:'aws',key:'url',value:'" + TaxCloudServer.start() + "'}]"));
        StandInStore.load("imc_aws_config", JSON.parseArray("[{org:{id:100},client_id:'c1',client_secret:'s1'},"
                + "{org:{id:300},client_id:'c1',client_secret:'bad'}]"));
        TaxCloudState.seed(JSON.parseObject("{clients:[{client_id:'c1',client_secret:'s1',pushed:{fpzswh1wx:[{no:'P1'}]}}]}"));
        AbstractMobFormPlugin page = new AbstractMobFormPlugin();
        StandInFormView view = (StandInFormView) page.getView();
        view.getFormShowParameter().getCustomParams().putAll(JSON.parseObject("{indexPageId:'wh1',orgId:100}"));
        new WXCardOperateService("wx_card", page).operate();
        // putAll overwrites indexPageId and orgId on the same custom params, so the second service
        // reads wh2 and org 300.
        view.getFormShowParameter().getCustomParams().putAll(JSON.parseObject("{indexPageId:'wh2',orgId:300}"));
        new WXCardOperateService("wx_card", page).operate();

        // Event 0 comes from the first run and event 1 from the second, because both runs write to
        // the same view.
        List<JSONObject> shown = view.events();
        assertEquals("rim_mobile_iframe", shown.get(0).getString("formId"));
        assertTrue(shown.get(0).getJSONObject("customParams").getString("url").endsWith("&socketVersion=2"));
        assertEquals("[{\"no\":\"P1\"}]", CacheHelper.get("rim_push_wh1"));
        assertEquals("获取userKey失败:{\"errcode\":\"1001\",\"description\":\"签名错误\"}", shown.get(1).getString("text"));
    }
}
