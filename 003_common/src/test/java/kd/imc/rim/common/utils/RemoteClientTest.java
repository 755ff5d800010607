package kd.imc.rim.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;

import kd.bos.servicehelper.StandInStore;
import kd.imc.rim.common.message.exception.MsgException;
import standin.cloud.TaxCloudServer;
import standin.cloud.TaxCloudState;

/** AwsFpyService and BwService against the tax cloud stand-in over loopback. */
public class RemoteClientTest {

    private static final String TAX_NO = "91110000000000000X";

    @Before
    public void setUp() {
        StandInStore.clear();
        TaxCloudState.clear();
        String url = TaxCloudServer.start();
        StandInStore.load(ImcConfigUtil.CONFIG_ENTITY, JSON.parseArray("[{type:'aws',key:'url',value:'" + url
                + "'},{type:'bw',key:'url',value:'" + url + "'},{type:'bw',key:'app_key',value:'bw1'},"
                + "{type:'bw',key:'app_secret',value:'bwsecret'}]"));
        StandInStore.load(ImcConfigUtil.AWS_CONFIG_ENTITY, JSON.parseArray(
                "[{org:{id:100},client_id:'c1',client_secret:'s1'},{org:{id:200},client_id:'c1',client_secret:'bad'}]"));
        TaxCloudState.seed(JSON.parseObject("{taxpayers:[{taxNo:'" + TAX_NO + "',skssq:'202401'}],"
                + "clients:[{client_id:'c1',client_secret:'s1'},{client_id:'bw1',client_secret:'bwsecret'}]}"));
    }

    @Test
    public void tokenAndTaxPeriodComeFromTheStandIn() throws Exception {
        String token = AwsFpyService.newInstance().getAccessToken("c1", "s1");
        assertEquals(32, token.length());

        JSONObject reply = BwService.newInstance().postAppJson("InputTaxperiodQuery", "{\"tax_no\":\"" + TAX_NO + "\"}");
        assertTrue(reply.getBoolean("success"));
        JSONObject model = reply.getJSONObject("model");
        assertEquals("202401", model.getString("period_year") + model.getString("period_month"));
    }

    @Test
    public void refusalsArePassedOn() throws Exception {
        try {
            AwsFpyService.newInstance().getAccessToken("c1", "wrong");
            fail();
        } catch (MsgException e) {
            assertEquals("1001", e.getErrorCode());
        }
        // an org whose client secret is refused gets the refusal as the call's result
        JSONObject result = AwsFpyService.newInstance().allEPostAppJson(200L, TAX_NO,
                JSON.parseObject("{request_path:'/fpdk/getSkssq'}"));
        assertEquals("1001", result.getString("errcode"));

        StandInStore.load(ImcConfigUtil.CONFIG_ENTITY, JSON.parseArray("[{type:'bw',key:'app_secret',value:'x'}]"));
        JSONObject reply = BwService.newInstance().postAppJson("InputTaxperiodQuery", "{\"tax_no\":\"" + TAX_NO + "\"}");
        assertFalse(reply.getBoolean("success"));
        assertEquals("1001", reply.getJSONObject("message").getString("error_code"));
    }
}
