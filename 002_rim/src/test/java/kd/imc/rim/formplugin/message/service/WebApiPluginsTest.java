/*
 * Calls three open services directly. The cover query merges the local cover and attachment rows
 * of bill B1 with the cloud's invoices for it; the others are tax login and base64 file upload.
 * setUp gives client c the same encryption key in the store and in the cloud. data turns an
 * ApiResult payload into a JSONObject.
 */
package kd.imc.rim.formplugin.message.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.StandInStore;
import kd.imc.rim.common.utils.ImcConfigUtil;
import standin.cloud.TaxCloudServer;
import standin.cloud.TaxCloudState;

/** Expense bill B1: cover and attachment here, two invoices in the cloud; taxpayer T on the e-tax channel. */
public class WebApiPluginsTest {

    @Before
    public void setUp() {
        StandInStore.clear();
        RequestContext.get().setOrgId(100);
        TaxCloudState.clear();
        String url = TaxCloudServer.start();
        StandInStore.load(ImcConfigUtil.CONFIG_ENTITY, JSON.parseArray("[{type:'aws',key:'url',value:'" + url + "'}]"));
        StandInStore.load(ImcConfigUtil.AWS_CONFIG_ENTITY, JSON.parseArray("[{org:{id:100},client_id:'c',client_secret:'s',"
                + "encrypt_key:'k123456789abcdef'}]"));
        StandInStore.load(ImcConfigUtil.TAXPAYER_ENTITY, JSON.parseArray("[{tax_no:'T',dk_type:'4',all_e_account:'a'}]"));
        StandInStore.load("rim_expense_cover", JSON.parseArray("[{expense_id:'B1',entity_id:'er_bill',"
                + "local_url:'/封面/c.pdf'}]"));
        StandInStore.load("rim_expense_attach", JSON.parseArray("[{expense_id:'B1',entity_id:'er_bill',attach_name:'a.png'}]"));
        // Two cloud invoices for B1. S1 states its tax as taxAmount 13 and S2 as totalTaxAmount
        // 6.5, and the totals below add 113+50=163 and 13+6.5=19.5.
        TaxCloudState.seed(JSON.parseObject("{taxpayers:[{taxNo:'T',skssq:'202401'}],clients:[{client_id:'c',"
                + "client_secret:'s',encrypt_key:'k123456789abcdef',expenses:[{expenseId:'B1',entityId:'er_bill',invoices:["
                + "{serialNo:'S1',totalAmount:113,taxAmount:13,snapshotUrl:'/票/1.png'},"
                + "{serialNo:'S2',totalAmount:50,totalTaxAmount:6.5}]}]}]}"));
    }

    static JSONObject cover() {
        return data(new QueryCoverOpenService().doCustomService(JSON.parseObject("{billId:'B1',billType:'er_bill'}")));
    }

    @Test
    public void queryCover() {
        JSONObject data = cover();
        assertEquals("a.png", data.getJSONArray("attachment").getJSONObject(0).getString("attachmentName"));
        assertEquals(2, data.getIntValue("invoiceCount"));
        assertEquals("163", data.getBigDecimal("totalAmount").toPlainString());
        assertEquals("19.5", data.getBigDecimal("totalTaxAmount").toPlainString());
        // With the url_encode setting, the cover's local url and the invoices' snapshot urls come
        // back percent-encoded.
        StandInStore.load(ImcConfigUtil.CONFIG_ENTITY, JSON.parseArray("[{type:'rim_config',key:'url_encode',value:'1'}]"));
        data = cover();
        assertEquals("%2F%E5%B0%81%E9%9D%A2%2Fc.pdf", data.getJSONArray("cover").getJSONObject(0).getString("localUrl"));
        assertEquals("%2F%E7%A5%A8%2F1.png", data.getJSONArray("invoice").getJSONObject(0).getString("snapshotUrl"));
        assertEquals("billType为空", new QueryCoverOpenService().doCustomService(JSON.parseObject("{billId:'B1'}"))
                .getMessage());
        // org 200's setting has no encryption key: the invoice lookup throws and the query fails
        StandInStore.load(ImcConfigUtil.AWS_CONFIG_ENTITY, JSON.parseArray("[{org:{id:200},client_id:'c',client_secret:'s'}]"));
        RequestContext.get().setOrgId(200);
        assertFalse(new QueryCoverOpenService().doCustomService(JSON.parseObject("{billId:'B1',billType:'er_bill'}")).getSuccess());
    }

    @Test
    public void taxLogin() {
        assertEquals("202401", data(new TaxLoginOpenService().doCustomService(JSON.parseObject("{taxNo:'T'}")))
                .getString("skssq"));
        // An empty body gets the empty-tax-number message.
        assertEquals("税号不能为空", new TaxLoginOpenService().doCustomService(new JSONObject()).getMessage());
    }

    static ApiResult upload(String fileType, String base64) {
        return new UploadFileService().doCustomService(new JSONObject().fluentPut("fileType", fileType).fluentPut("base64", base64));
    }

    static String url(ApiResult result) {
        return data(result).getString("fileDownUrl");
    }

    static JSONObject data(ApiResult result) {
        return (JSONObject) JSON.toJSON(result.getData());
    }

    @Test
    public void uploadFile() {
        String pdf = "JVBERi0xLjQKJSVFT0YK";
        // fileType 1 yields a url ending in .pdf.
        String first = url(upload("1", pdf));
        assertTrue(first.endsWith(".pdf"));
        // Uploading the same content again returns the same url. The record count below shows no
        // row was added: two rows for two distinct uploads.
        assertEquals(first, url(upload("1", pdf)));
        String png = url(upload("2", "iVBORw0KGgo="));
        assertTrue(png.endsWith(".png"));
        assertEquals(2, StandInStore.rows("rim_file_record").size());
        // An unknown fileType fails with code 0009.
        ApiResult bad = upload("xyz", pdf);
        assertEquals("0009 文件类型错误", bad.getErrorCode() + " " + bad.getMessage());
    }
}
