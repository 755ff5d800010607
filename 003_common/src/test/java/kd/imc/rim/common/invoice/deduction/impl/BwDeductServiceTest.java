/*
 * Runs BwDeductService against a tax-cloud server that setUp starts in-process. setUp wipes
 * StandInStore and TaxCloudState, points the "bw" config rows at the server's URL, and seeds one
 * taxpayer with its invoices. Each test calls service methods and checks either the errcode or the
 * data fields of the returned JSONObject. Within a test the server keeps its state between calls,
 * so a later assertion depends on the earlier calls: the table status moves through create,
 * confirm and cancel, and selections build up. asyncSelectResult also drives
 * AsyncDeductSelectService and AsyncDeductHelper over select-log rows loaded into StandInStore.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.StandInStore;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.AsyncDeductHelper;
import kd.imc.rim.common.invoice.deduction.AsyncDeductSelectService;
import kd.imc.rim.common.utils.ImcConfigUtil;
import standin.cloud.TaxCloudServer;
import standin.cloud.TaxCloudState;

/** The Bw channel against the stand-in: taxpayer T, period 202401, a customs bill H1 selected, invoice 1 not. */
public class BwDeductServiceTest {

    static final String T = "91110000000000000X";
    /**
     * The 100L matches the org id on the select-log rows loaded in asyncSelectResult.
     */
    private final BwDeductService bw = new BwDeductService(100L);

    @Before
    public void setUp() {
        // Both stores are wiped first so rows loaded by one test, such as the logs in
        // asyncSelectResult, do not leak into the next.
        StandInStore.clear();
        TaxCloudState.clear();
        String url = TaxCloudServer.start();
        // The app_key 'bw1' and app_secret 's' must match the client registered in the seed below.
        StandInStore.load(ImcConfigUtil.CONFIG_ENTITY, JSON.parseArray("[{type:'bw',key:'url',value:'" + url
                + "'},{type:'bw',key:'app_key',value:'bw1'},{type:'bw',key:'app_secret',value:'s'}]"));
        // Invoice 1 (code 1100, type 4) is left unselected. Customs bill H1 (type 21) is already
        // selected for purpose 1 in 202401, with effective tax 26.
        TaxCloudState.seed(JSON.parseObject("{clients:[{client_id:'bw1',client_secret:'s'}],taxpayers:[{taxNo:'" + T
                + "',skssq:'202401',invoices:[{invoiceCode:'1100',invoiceNo:'1',invoiceType:'4',invoiceAmount:100,"
                + "totalTaxAmount:13},{invoiceNo:'H1',invoiceType:'21',invoiceAmount:200,selected:'1',"
                + "deductionPurpose:'1',selectPeriod:'202401',selectTime:'2024-01-10 10:00:00',effectiveTaxAmount:26}]}]}"));
    }

    /**
     * Callers pass extra fields as a fragment with unquoted keys. For body("") the text ends in a
     * trailing comma, which the fastjson parser accepts, as these tests rely on.
     */
    static JSONObject body(String json) {
        return JSON.parseObject("{taxNo:'" + T + "'," + json + "}");
    }

    @Test
    public void taxPeriodAndInvoiceList() {
        assertEquals("202401", bw.queryTaxperiod(T).getJSONObject("data").getString("skssq"));
        // A taxpayer the server does not know gives 2001. A list query carrying only taxNo gives
        // 0001.
        assertEquals("2001", bw.queryTaxperiod("X").getString("errcode"));
        assertEquals("0001", bw.queryInvoices(body("")).getString("errcode"));
    }

    @Test
    public void statisticsTable() {
        // Before any create the status is 01. After a create it is 02, and the only row comes from
        // H1: type 21, with deductibleTax 26 taken from its effectiveTaxAmount. A second create
        // while one exists gives 0201.
        assertEquals("01", bw.getStatisticTable(body("")).getJSONObject("data").getString("createTjbbStatus"));
        JSONObject created = bw.createStatisticTable(body(""));
        assertEquals("02", created.getJSONObject("data").getString("createTjbbStatus"));
        JSONObject row = created.getJSONObject("data").getJSONArray("tjxx").getJSONObject(0);
        assertEquals("21", row.getString("invoiceType"));
        assertEquals(26, row.getIntValue("deductibleTax"));
        assertEquals("0201", bw.createStatisticTable(body("")).getString("errcode"));

        // A confirm moves the status to 05. A cancel that passes tjbbStatus '05' steps back to 02,
        // and a plain cancel then steps back to 01.
        assertEquals(true, bw.confirmStatisticTable(body("")).getJSONObject("data").getBoolean("isFinish"));
        assertEquals("05", bw.getStatisticTable(body("")).getJSONObject("data").getString("createTjbbStatus"));
        bw.cancelStatisticTable(body("tjbbStatus:'05'"));
        assertEquals("02", bw.getStatisticTable(body("")).getJSONObject("data").getString("createTjbbStatus"));
        assertEquals("01", bw.cancelStatisticTable(body("")).getJSONObject("data").getString("createTjbbStatus"));

        // With no table left, both cancel and confirm are refused. A lookup without taxNo gives
        // 0201.
        assertEquals("0203", bw.cancelStatisticTable(body("")).getString("errcode"));
        assertEquals("0205", bw.confirmStatisticTable(body("")).getString("errcode"));
        assertEquals("0201", bw.getStatisticTable(new JSONObject()).getString("errcode"));
        // created, but the follow-up table lookup fails: the create's result without the table
        BwDeductService lookupFails = new BwDeductService(100L) {
            @Override
            public JSONObject getStatisticTable(JSONObject bodyJson) {
                return ResultContant.createJSONObject("0206", "接口调用出错");
            }
        };
        assertEquals("02", lookupFails.createStatisticTable(body("")).getJSONObject("data").getString("createTjbbStatus"));
    }

    /** The task of a selection (mode 1 or -1) of invoice 1, and that invoice's result. */
    JSONObject select(String mode) {
        String inv = "invoiceCode:'1100',invoiceNo:'1'";
        // gxInvoices only starts a task and returns its batchNo. gxInvoicesQuery needs that
        // batchNo, an operateType equal to the mode, and the invoice's code and number.
        String task = bw.gxInvoices(body("deductibleMode:'" + mode + "',invoices:[{invoiceType:'4'," + inv + "}]"))
                .getJSONObject("data").getString("batchNo");
        return bw.gxInvoicesQuery(body("batchNo:'" + task + "',operateType:'" + mode + "'," + inv)).getJSONObject("data");
    }

    @Test
    public void selectAndUnselect() {
        // The calls run in order on the same invoice. The first select succeeds with selectResult
        // 1, the second fails with 34 because the invoice is already selected, and the unselect
        // then succeeds.
        assertEquals("1", select("1").getJSONArray("success").getJSONObject(0).getString("selectResult"));
        assertEquals("34", select("1").getJSONArray("fail").getJSONObject(0).getString("selectResult"));
        assertEquals(1, select("-1").getJSONArray("success").size());

        // Mode 4 is refused with 0002. Mode 1 with no invoices gives 0202. A batch the server
        // never issued gives 2004.
        assertEquals("0002", bw.gxInvoices(body("deductibleMode:'4'")).getString("errcode"));
        assertEquals("0202", bw.gxInvoices(body("deductibleMode:'1'")).getString("errcode"));
        assertEquals("2004", bw.gxInvoicesQuery(body("batchNo:'BW0',operateType:'1',invoiceNo:'1'")).getString("errcode"));
    }

    @Test
    public void asyncSelectResult() {
        // The server now holds a selection task for invoice 1. The rows loaded below tie the
        // taxpayer (dk_type 6), the local invoice and two logs to that batch.
        String task = bw.gxInvoices(body("deductibleMode:'1',invoices:[{invoiceType:'4',invoiceCode:'1100',invoiceNo:'1'}]"))
                .getJSONObject("data").getString("batchNo");
        StandInStore.load(ImcConfigUtil.TAXPAYER_ENTITY, JSON.parseArray("[{tax_no:'" + T + "',dk_type:'6'}]"));
        StandInStore.load("rim_invoice", JSON.parseArray("[{buyer_tax_no:'" + T + "',invoice_code:'1100',invoice_no:'1',"
                + "select_batch_no:'" + task + "'}]"));
        // Both logs carry the same batch. Log 1 has operate_type 1, matching the task. Log 2 has
        // -1, so it asks the server for an unselect result under that batch.
        StandInStore.load("rim_select_log", JSON.parseArray("[{id:1,tax_no:'" + T + "',batch_no:'" + task
                + "',select_type:'2',operate_type:'1',org:{id:100}},{id:2,tax_no:'" + T + "',batch_no:'" + task
                + "',select_type:'2',operate_type:'-1',org:{id:100}}]"));
        // A null filter returns both logs. handleAsyncLog returns null for each one here, and
        // writes its outcome back onto the log row.
        for (DynamicObject log : AsyncDeductSelectService.getSelectLogObjects(null)) {
            assertNull(AsyncDeductHelper.handleAsyncLog(log));
        }
        // The logs are fetched again to read what handleAsyncLog stored. Log 1 ends with
        // handle_status 1 and success_num 1.
        DynamicObject[] logs = AsyncDeductSelectService.getSelectLogObjects(null);
        assertEquals("1|1", logs[0].getString("handle_status") + "|" + logs[0].getString("success_num"));
        // a task of selecting read as one of unselecting: unknown to Bw
        assertEquals("2|2004", logs[1].getString("handle_status") + "|"
                + JSON.parseObject(logs[1].getString("result_json_tag")).getString("errcode"));
        // Handling log 1 also set the local invoice's authenticate_flag to 1.
        assertEquals("1", BusinessDataServiceHelper.load("rim_invoice", "authenticate_flag", null)[0]
                .getString("authenticate_flag"));
    }

    @Test
    public void pastPeriodAndDrawback() {
        // The period is passed as "2024-01" with a dash. Only H1 is returned, because invoice 1 is
        // not selected, and its selectTime is cut to the date 2024-01-10.
        JSONArray rows = bw.queryHistoryStatistics(T, "2024-01").getJSONArray("data");
        assertEquals(1, rows.size());
        JSONObject h1 = rows.getJSONObject(0);
        assertEquals("H1|21|202401|2024-01-10|1|2", String.join("|", h1.getString("invoiceNo"),
                h1.getString("invoiceType"), h1.getString("taxPeriod"), h1.getString("selectAuthenticateTime"),
                h1.getString("deductionPurpose"), h1.getString("authenticateFlag")));
        // An empty period gives 2001.
        assertEquals("2001", bw.queryHistoryStatistics(T, "").getString("errcode"));
        // a VAT list of two pages (21 invoices) does not move the customs list off its first page
        for (int i = 0; i < 21; i++) {
            TaxCloudState.taxpayer(T).getInvoices().add(JSON.parseObject("{invoiceNo:'V" + i + "',invoiceType:'4',"
                    + "selected:'1',deductionPurpose:'1',selectPeriod:'202401',selectTime:'2024-01-10 10:00:00'}"));
        }
        // 22 = the 21 VAT invoices added above plus H1, so every page of both lists ends up in the
        // result.
        assertEquals(22, bw.queryHistoryStatistics(T, "2024-01").getJSONArray("data").size());
        // This channel answers the drawback statistics request with 0002.
        assertEquals("0002", bw.getDrawbackStatisticTable(body("")).getString("errcode"));
    }
}
