/*
 * Runs the assistant's QR code and invoice-list operations on one page whose custom params change
 * between calls, then reads the six view events in order. Org 200 has no imc_aws_config row, so
 * both QR attempts made before the switch show the missing-config message. Once orgId becomes 100,
 * the QR code returns client c1, and qrcode_type 2 opens as weixin. The list operations pass
 * different params, depending on whether the list is for the company or for a person.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.form.StandInFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.StandInStore;

/** The invoice assistant's folders and QR codes; org 200 has no cloud settings, org 100 has. */
public class FpzsOperateServiceTest {

    @Test
    public void foldersAndQrCodes() {
        StandInStore.clear();
        // Only org 100 has cloud credentials.
        StandInStore.load("imc_aws_config", JSON.parseArray("[{org:{id:100},client_id:'c1',client_secret:'s1'}]"));
        // An enabled assistant config whose entry lists er_bill, the page's billType.
        StandInStore.load("rim_fpzs_config", JSON.parseArray("[{status:'1',qrcode_type:'2',"
                + "rim_fpzs_config_entry:[{bill_number:'er_bill'}]}]"));
        AbstractFormPlugin page = new AbstractFormPlugin();
        StandInFormView view = (StandInFormView) page.getView();
        view.setPageId("p1");
        Map<String, Object> params = view.getFormShowParameter().getCustomParams();
        params.putAll(JSON.parseObject("{orgId:200,rim_user:1,billType:'er_bill'}"));

        // no folder opened first: the QR code still reads its page's bill type and org 200
        new QrCodeOperateService(page).operate();
        new InvoiceListOperateService(page, "operate_company_invoice").operate();
        new QrCodeOperateService(page).operate();
        params.put("orgId", 100);
        new InvoiceListOperateService(page, "operate_person_invoice").operate();
        new QrCodeOperateService(page).operate();

        List<JSONObject> shown = view.events();
        assertEquals("当前组织未配置发票云接口参数，请先配置发票云接口参数", shown.get(0).getString("text"));
        // The company list passes its list type and org 200 but not rim_user.
        assertEquals("{\"listType\":\"operate_company_invoice\",\"orgId\":200}", shown.get(1).getString("customParams"));
        assertEquals("当前组织未配置发票云接口参数，请先配置发票云接口参数", shown.get(2).getString("text"));
        // The person list passes rim_user and isPerson 1 instead of the org.
        assertEquals("{\"rim_user\":1,\"listType\":\"operate_person_invoice\",\"isPerson\":\"1\"}",
                shown.get(3).getString("customParams"));
        assertEquals("c1", shown.get(4).getJSONObject("data").getString("client_id"));
        assertEquals("weixin", shown.get(5).getJSONObject("customParams").getString("qrcodeType"));
    }
}
