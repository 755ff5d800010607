package kd.imc.rim.common.invoice.collector;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.StandInStore;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.ImcConfigUtil;
import standin.cloud.TaxCloudServer;
import standin.cloud.TaxCloudState;

/** An expense bill's invoices, cover and attachment synced from the invoice cloud (as ImageFileService does). */
public class ExpenseBillSyncTest {

    @Test
    public void syncThenQueryCoverAndAttach() throws Exception {
        StandInStore.clear();
        TaxCloudState.clear();
        StandInStore.load(ImcConfigUtil.CONFIG_ENTITY, JSON.parseArray("[{type:'aws',key:'url',value:'"
                + TaxCloudServer.start() + "'}]"));
        TaxCloudState.seed(JSON.parseObject("{clients:[{client_id:'c1',client_secret:'s1',encrypt_key:'k123456789abcdef',"
                + "expenses:[{expenseId:'B1',entityId:'er_bill',invoices:[{serialNo:'S1',invoiceType:'4',invoiceCode:'011',"
                + "invoiceNo:'001',invoiceDate:'2024-01-05',invoiceAmount:100,totalAmount:113}],"
                + "cover:[{fileName:'c.png',fileData:'aGk='}],attachment:[{attachName:'a.pdf',fileType:'1',fileData:'aGk='}]}]}]}"));

        AwsFpyService service = AwsFpyService.newInstance("sync_his");
        String token = service.getAccessToken("c1", "s1");
        JSONObject expense = service.postAppJson(service.getUrl("msg_getInvoiceByExpense_id", token),
                service.encrypt("{\"expenseId\":\"B1\"}", "k123456789abcdef")).getJSONObject("data");
        JSONObject invoices = service.postAppJson(service.getUrl("query_invoice", token), "{\"serialNo\":[\"S1\"]}");
        InvoiceHisDataSyncService.saveInvoice(100L, RequestContext.get(), invoices.getJSONArray("data"));
        InvoiceHisImageSyncService.getInstance().syncAttachAndCover(expense, "B1");

        DynamicObject invoice = StandInStore.rows("rim_invoice").get(0);
        assertEquals("S1", invoice.getString("aws_serial_no"));
        assertEquals(1004L, invoice.getLong("invoice_type"));
        assertEquals(100L, invoice.getLong("org_id"));
        JSONObject result = new ExpenseRelationService().queryCoverAndAttach("B1", "er_bill", null, null);
        assertEquals("c.png", result.getJSONArray("cover").getJSONObject(0).getString("fileName"));
        JSONObject attach = result.getJSONArray("attachment").getJSONObject(0);
        assertEquals("a.pdf", attach.getString("attachName"));
        assertEquals("hi", Files.readString(Paths.get(attach.getString("localUrl"))));
    }
}
