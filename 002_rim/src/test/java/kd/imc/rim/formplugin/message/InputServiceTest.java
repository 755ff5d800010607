/*
 * Calls InputService.doCustomService the way an outside system does. call builds the params map
 * from the interface code and the business system code, and AES-encrypts the JSON payload with the
 * given key. data requires error code 0000 and unwraps either the first array element or the
 * object. setUp registers system ERP with key K, e-tax taxpayer T in period 202401, and two cloud
 * invoices. everyInterfaceCode walks the codes in sequence, because the statistics steps work on
 * the state left by the earlier select. errors checks four rejections, each returned with code
 * 2002.
 */
package kd.imc.rim.formplugin.message;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.StandInStore;
import kd.imc.rim.common.utils.AesUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import standin.cloud.TaxCloudServer;
import standin.cloud.TaxCloudState;

/** Business system ERP (AES key K); taxpayer T on the e-tax channel in 202401, invoice 3 selected in 202312. */
public class InputServiceTest {

    /**
     * Sixteen-character AES key under which ERP is registered; call encrypts with whatever key it
     * is passed.
     */
    static final String K = "1234567890abcdef";

    @Before
    public void setUp() {
        StandInStore.clear();
        // Set to 100 to match the org of the imc_aws_config row loaded below.
        RequestContext.get().setOrgId(100);
        TaxCloudState.clear();
        String url = TaxCloudServer.start();
        StandInStore.load(ImcConfigUtil.CONFIG_ENTITY, JSON.parseArray("[{type:'aws',key:'url',value:'" + url + "'}]"));
        StandInStore.load(ImcConfigUtil.AWS_CONFIG_ENTITY, JSON.parseArray("[{org:{id:100},client_id:'c',client_secret:'s'}]"));
        StandInStore.load(ImcConfigUtil.TAXPAYER_ENTITY, JSON.parseArray("[{tax_no:'T',dk_type:'4',all_e_account:'a'}]"));
        StandInStore.load("invsm_app_access_config", JSON.parseArray("[{code:'ERP',encryption_type:'0',aes_pwds:'" + K
                + "',is_valid:'1'}]"));
        // Invoice 2 is unselected and dated in January 2024. Invoice 3 was selected in 202312 with
        // effective tax 6.5, the figure the history query for 202312 reports.
        TaxCloudState.seed(JSON.parseObject("{clients:[{client_id:'c',client_secret:'s'}],taxpayers:[{taxNo:'T',skssq:'202401',"
                + "invoices:[{invoiceCode:'11',invoiceNo:'2',invoiceType:'4',invoiceDate:'2024-01-06',invoiceAmount:200},"
                + "{invoiceNo:'3',invoiceType:'4',invoiceDate:'2023-12-01',invoiceAmount:50,selected:'1',"
                + "deductionPurpose:'1',effectiveTaxAmount:6.5,selectPeriod:'202312'}]}]}"));
    }

    static ApiResult call(String code, String system, String key, String data) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("interfaceCode", code);
        params.put("businessSystemCode", system);
        // The whole payload is encrypted, taxNo T plus the caller's fragment, so a non-empty
        // fragment must begin with a comma.
        params.put("data", AesUtil.encrypt("{taxNo:'T'" + data + "}", key));
        return new InputService().doCustomService(params);
    }

    static JSONObject data(String code, String data) throws Exception {
        ApiResult result = call(code, "ERP", K, data);
        assertEquals("0000", result.getErrorCode());
        Object json = JSON.toJSON(result.getData());
        // List results, such as downloads, are reduced to their first element.
        return json instanceof JSONArray ? ((JSONArray) json).getJSONObject(0) : (JSONObject) json;
    }

    @Test
    public void everyInterfaceCode() throws Exception {
        assertEquals("202401", data("TAX.LOGIN", "").getString("skssq"));
        assertEquals("202401", data("DEDUCT.TAXPERIOD.QUERY", "").getString("skssq"));
        // Selecting invoice 2 for deduction gives one success entry.
        assertEquals(1, data("DEDUCT.SELECT", ",deductionPurpose:'1',authenticateFlag:'1',invoices:[{invoiceCode:'11',"
                + "invoiceNo:'2',invoiceDate:'2024-01-06',effectiveTaxAmount:26}]").getJSONArray("success").size());
        // Query, create and confirm run in this order on the same cloud state; each one changes
        // the status the next one sees.
        assertEquals("01", data("DEDUCT.STATISTICS.QUERY", "").getString("createTjbbStatus"));
        assertEquals("02", data("DEDUCT.STATISTICS.CREATE", ",operateType:'1'").getString("createTjbbStatus"));
        assertEquals("05", data("DEDUCT.STATISTICS.CONFIRM", "").getString("createTjbbStatus"));
        // The confirm left exactly one log row with operate_type 8.
        assertEquals(1, StandInStore.rows("rim_select_log").stream().filter(r -> "8".equals(r.get("operate_type"))).count());
        assertEquals("6.5", data("DEDUCT.STATISTICS.HIS.QUERY", ",taxPeriod:'202312'").getJSONObject("tjInfo")
                .getBigDecimal("deductibleTax").toPlainString());
        String range = ",searchOpt:{startTime:'2024-01-01',endTime:'2024-01-31'";
        assertEquals("2", data("DOWN.INVOICE", range + "}").getString("invoiceNo"));
        // With asyncFlag 1, the reply carries the flag back rather than an invoice.
        assertEquals("1", data("DOWN.INVOICE", ",asyncFlag:'1'" + range + "}").getString("asyncFlag"));
        assertEquals("2", data("DOWN.SELECTED.INVOICE", ",taxPeriod:'202401'").getString("invoiceNo"));
        // Page size 1 over January: only invoice 2 falls in the range, since invoice 3 is dated
        // 2023-12-01, so totalElement is 1.
        assertEquals(1, data("DOWN.FULL.INVOICE", range + ",dataType:'1',pageNo:1,pageSize:1,invoiceType:'4'}")
                .getIntValue("totalElement"));
        // A code in the handler naming style is accepted as well.
        assertEquals("202401", data("taxperiodQuery", "").getString("skssq"));
    }

    @Test
    public void errors() throws Exception {
        // Missing system code, a wrong key, an unsupported code and deductionPurpose 3, each
        // matched with the message at the same index.
        ApiResult[] results = {call("TAX.LOGIN", null, K, ""), call("TAX.LOGIN", "ERP", "fedcba0987654321", ""),
                call("TAX.LOGOUT", "ERP", K, ""), call("DEDUCT.SELECT", "ERP", K, ",deductionPurpose:'3'")};
        String[] messages = {"接口参数businessSystemCode未传入值", "数据解密失败，请核对数据加密方式", "interfaceCode错误",
                "抵扣类型传入数据有误"};
        for (int i = 0; i < results.length; i++) {
            assertEquals(messages[i], results[i].getMessage());
            assertEquals("2002", results[i].getErrorCode());
        }
    }
}
