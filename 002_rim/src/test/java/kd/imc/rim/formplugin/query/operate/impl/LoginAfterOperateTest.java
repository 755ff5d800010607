/*
 * Drives three deduction operations through InvoiceOperateFactory, each over the same two tax
 * numbers. X's account is unknown to the channel, so its login fails every time, while E logs in
 * and carries out the operation. Each run gets a fresh page whose cache holds the tax numbers to
 * loop over and the ready invoice ids. The run reads back the operation_result cache and a "done"
 * flag set by the finish callback. The assertions pin the combined message and counts.
 */
package kd.imc.rim.formplugin.query.operate.impl;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.StandInStore;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateFactory;
import standin.cloud.TaxCloudServer;
import standin.cloud.TaxCloudState;

/** The login loop over X (an account the channel does not know) and E (new e-tax), then the operation. */
public class LoginAfterOperateTest {

    static final String E = "91110000000000000E", X = "91110000000000000X";

    /**
     * Wraps the row objects in a JSON array before loading them into the store.
     */
    static void load(String entity, String rows) {
        StandInStore.load(entity, JSON.parseArray("[" + rows + "]"));
    }

    /** message,successNum,failNum of the operation. */
    static String run(String type, String config) {
        AbstractFormPlugin page = new AbstractFormPlugin();
        // X and E receive the same config, so the only difference between their outcomes is the
        // login.
        page.getPageCache().put("deduct_tax_no", "{'" + X + "':" + config + ",'" + E + "':" + config + "}");
        // The values "3" and "4" are the ids of rim_invoice rows 3 and 4 below.
        page.getPageCache().put("ready_deduct_cache_100", "3");
        page.getPageCache().put("ready_undeduct_cache_100", "4");
        InvoiceOperateFactory.newInstance(type, 100L, page, t -> page.getPageCache().put("done", "1")).operate();
        JSONObject r = JSON.parseObject(page.getPageCache().get("operation_result"));
        // The trailing "1" in every expected string is this "done" flag, so it shows the callback
        // ran. For example, ",1,11" means one success, one failure and the flag.
        return r.getString("message") + "," + r.get("successNum") + "," + r.get("failNum") + page.getPageCache().get("done");
    }

    @Test
    public void failedLoginReportedPerTaxNo() {
        StandInStore.clear();
        TaxCloudState.clear();
        load("imc_config", "{type:'aws',key:'url',value:'" + TaxCloudServer.start() + "'}");
        load("imc_aws_config", "{org:{id:100},client_id:'c',client_secret:'s'}");
        load("rim_taxpayer_config", "{tax_no:'" + E + "',dk_type:'4',all_e_account:'a'},{tax_no:'" + X
                + "',dk_type:'4',all_e_account:'x'}");
        load("rim_down_log", "{id:1,tax_no:'" + E + "',org:{id:100},inout:'1',batch_no:'D1',taskno:'T1',"
                + "invoice_startdate:'2024-01-01',invoice_enddate:'2024-01-31'}");
        load("rim_select_log", "{id:2,tax_no:'" + E + "',batch_no:'S9',select_type:'9'}");
        load("rim_invoice", "{id:3,buyer_tax_no:'" + E + "',invoice_code:'1',invoice_no:'1',invoice_type:1004},"
                + "{id:4,buyer_tax_no:'" + E + "',invoice_code:'1',invoice_no:'2',invoice_type:1004}");
        TaxCloudState.seed(JSON.parseObject("{clients:[{client_id:'c',client_secret:'s'}],taxpayers:[{taxNo:'" + E
                + "',skssq:'202401',invoices:[{invoiceCode:'1',invoiceNo:'1',invoiceType:'4',invoiceDate:'2024-01-05'},"
                + "{invoiceCode:'1',invoiceNo:'2',invoiceType:'4',invoiceDate:'2024-01-05'}]}]}"));
        String failed = X + "：账号不存在:x";
        assertEquals(failed + ",1,11", run(InvoiceOperateFactory.DOWN_INVOICE, "{data:[{id:1}]}"));
        // The async result adds a second failure, for select batch S9 whose select_type 9 is not
        // supported. This gives 0 successes and 2 failures.
        assertEquals("税号[" + X + "]：账号不存在:x\nS9：" + E + "-不支持的类型:9\n,0,21",
                run(InvoiceOperateFactory.ASYNC_RESULT, "{data:[{id:2}]}"));
        assertEquals(failed + ",2,11", run(InvoiceOperateFactory.READY_SELECT_CONFIRM, "{orgIds:[{orgId:100}]}"));
        // The cloud invoices appear in seeded order, with selected and deductionPurpose joined:
        // both are selected, the first with purpose 1 and the second with purpose 2.
        assertEquals("[11, 12]", TaxCloudState.taxpayer(E).getInvoices().stream()
                .map(i -> i.getString("selected") + i.getString("deductionPurpose")).toList().toString());
    }
}
