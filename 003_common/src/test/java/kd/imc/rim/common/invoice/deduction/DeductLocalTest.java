/*
 * Drives the deduction services for taxpayer T against the test store and a tax-cloud server
 * started by seed, checking the rows that statistics tables, invoice selection and asynchronous
 * logs leave behind. seed resets both the store and the cloud state. It then loads the cloud URL
 * setting, org 100's client, T's taxpayer row on a given channel and two invoices, and gives the
 * cloud the same two invoices with invoice 1 already selected. log writes a select log from an
 * asynchronous reply and returns its task number, which the query services then resolve.
 */
package kd.imc.rim.common.invoice.deduction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.StandInStore;
import kd.imc.rim.common.invoice.deduction.impl.AsyncStatisticConfirmQueryServiceImpl;
import kd.imc.rim.common.invoice.deduction.impl.AsyncStatisticCreateQueryServiceImpl;
import standin.cloud.TaxCloudServer;
import standin.cloud.TaxCloudState;

/** Taxpayer T (period 202401): invoice 1 selected in the cloud and locally, invoice 2 not. */
public class DeductLocalTest {

    public static final String T = "91110000000000000X";

    /**
     * Built with channel 4 and org 100 when JUnit creates the test instance, which happens before
     * setUp seeds the store.
     */
    private final DeductService ne = DeductServiceFactory.newInstanceForDeduct("4", 100L);

    /** T on channel dkType; more: more of T's cloud model. */
    public static void seed(String dkType, String more) {
        // Both stores are cleared first, so rows from an earlier test or an earlier seed call
        // (asyncLogs seeds twice) do not remain.
        StandInStore.clear();
        TaxCloudState.clear();
        // The URL returned by TaxCloudServer.start() is stored as setting aws/url, the
        // invoice-cloud base URL.
        load("imc_config", "{type:'aws',key:'url',value:'" + TaxCloudServer.start() + "'}");
        load("imc_aws_config", "{org:{id:100},client_id:'c',client_secret:'s'}");
        load("rim_taxpayer_config", "{tax_no:'" + T + "',dk_type:'" + dkType + "',all_e_account:'a'}");
        // Invoice 1 is already selected locally (authenticate_flag 1, period 2024-01-01); invoice
        // 2 has no flag.
        load("rim_invoice", "{id:1,buyer_tax_no:'" + T + "',invoice_code:'1',invoice_no:'1',authenticate_flag:'1',"
                + "tax_period:'2024-01-01'},{id:2,buyer_tax_no:'" + T + "',invoice_code:'1',invoice_no:'2'}");
        // more is spliced in right after loggedIn:true, so a non-empty value must begin with a
        // comma.
        TaxCloudState.seed(JSON.parseObject("{clients:[{client_id:'c',client_secret:'s'}],taxpayers:[{taxNo:'" + T
                + "',skssq:'202401',loggedIn:true" + more + ",invoices:[{invoiceCode:'1',invoiceNo:'1',invoiceType:'4',"
                + "selected:'1',deductionPurpose:'1',selectPeriod:'202401'},{invoiceCode:'1',invoiceNo:'2',invoiceType:'4'}]}]}"));
    }

    public static void load(String entity, String rows) {
        // rows is a comma-separated list of JSON objects without brackets, which are added here.
        StandInStore.load(entity, JSON.parseArray("[" + rows + "]"));
    }

    @Before
    public void setUp() {
        seed("4", "");
    }

    static JSONObject body(String json) {
        return JSON.parseObject("{taxNo:'" + T + "'," + json + "}");
    }

    static DynamicObject row(String entity, String field, Object value) {
        return BusinessDataServiceHelper.loadSingle(entity, "", new QFilter(field, "=", value).toArray());
    }

    /** Logs as DktjbbService and GxConfirmService do; the task number. */
    private String log(JSONObject result, String operateType) {
        // Every log is written for T, org 100 and period 202401; the callers pass operateType 7
        // after createStatisticTable and 8 after confirmStatisticTable.
        JSONObject data = result.getJSONObject("data");
        DeductStatisticsService.inserSelectLog(data.getString("taskNo"), data.getString("batchNo"), T, 100L,
                operateType, "202401", "3", "1", result, "3", "pw");
        return data.getString("taskNo");
    }

    @Test
    public void statisticsTableLaterResult() {
        // The asynchronous create returns a task number; querying it is expected to give
        // createTjbbStatus 02.
        JSONObject q = body("taskNo:'" + log(ne.createStatisticTable(body("asyncFlag:'1'")), "7") + "'");
        AsyncDeductQueryService create = new AsyncStatisticCreateQueryServiceImpl();
        assertEquals("02", create.queryAsyncResult(q).getJSONObject("data").getString("createTjbbStatus"));
        // After the confirm, invoice 1 is expected to move from flag 1 to 2.
        q.put("taskNo", log(ne.confirmStatisticTable(body("asyncFlag:'1'")), "8"));
        AsyncDeductQueryService confirm = new AsyncStatisticConfirmQueryServiceImpl();
        assertEquals("05", confirm.queryAsyncResult(q).getJSONObject("data").getString("createTjbbStatus"));
        assertEquals("2", row("rim_invoice", "id", 1L).getString("authenticate_flag"));
        // a refused second confirm fails the log at once
        q.put("taskNo", log(ne.confirmStatisticTable(body("asyncFlag:'1'")), "8"));
        // The refused confirm is expected to answer errcode 2003 and to set the log's
        // handle_status to 2.
        assertEquals("2003", confirm.queryAsyncResult(q).getString("errcode"));
        assertEquals("2", row("rim_select_log", "task_no", q.getString("taskNo")).getString("handle_status"));
        // An unknown task number is expected to give errcode 0201.
        q.put("taskNo", "none");
        assertEquals("0201", create.queryAsyncResult(q).getString("errcode"));
    }

    @Test
    public void selectionIsRecordedLocally() {
        // T is logged in first; the selection then goes through the cloud's gxInvoices, and the
        // reply is written locally under batch B1.
        ne.login(T);
        DeductSelectService local = DeductServiceFactory.newInstanceForDeductSelect("4");
        // Invoice 2 exists both locally and in the cloud; the entry with number 9 and no code has
        // no local row, so it is expected to fail with "9:发票不存在:9".
        JSONObject req = body("deductibleMode:'1',taskNo:'t1',invoices:[{invoiceCode:'1',invoiceNo:'2'},{invoiceNo:'9'}]");
        StringBuilder message = new StringBuilder();
        local.updateInvoiceStatus(req, ne.gxInvoices(req).getJSONObject("data"), "B1", message, "1");
        DynamicObject invoice = row("rim_invoice", "id", 2L);
        assertEquals("1/2024-01-01 00:00:00", invoice.getString("authenticate_flag") + "/" + invoice.getString("tax_period"));
        assertEquals("9:发票不存在:9", message.toString());
        DynamicObject log = row("rim_select_log", "batch_no", "B1");
        // The log counts one success and one failure and keeps the request's task number, t1.
        assertEquals("1/1/t1", log.getInt("success_num") + "/" + log.getInt("fail_num") + "/" + log.get("task_no"));

        // Mode -1 with only invoice 2 left is expected to undo its selection, setting its flag
        // back to 0.
        req.put("deductibleMode", "-1");
        req.getJSONArray("invoices").remove(1);
        local.updateInvoiceStatus(req, ne.gxInvoices(req).getJSONObject("data"), "B2", message, "1");
        assertEquals("0", row("rim_invoice", "id", 2L).getString("authenticate_flag"));
    }

    @Test
    public void asyncLogs() {
        log(ne.createStatisticTable(body("asyncFlag:'1'")), "7");
        DynamicObject log = row("rim_select_log", "operate_type", "7");
        // The first handling of a fresh type-7 log is expected to return null and set
        // handle_status 1.
        assertNull(AsyncDeductHelper.handleAsyncLog(log));
        assertEquals("1", row("rim_select_log", "operate_type", "7").getString("handle_status"));
        // no result from the tax bureau: each try is saved, and past async_handle_num (5) tries the log fails
        AsyncDeductQueryService create = new AsyncStatisticCreateQueryServiceImpl();
        for (int i = 0; i < 5; i++) {
            create.handleNotAsyncRequest(row("rim_select_log", "operate_type", "7"), null, "1");
        }
        DynamicObject tried = row("rim_select_log", "operate_type", "7");
        // After that first handling and the five tries above, handle_num is expected to be 6 and
        // the status 2.
        assertEquals("2/6", tried.getString("handle_status") + "/" + tried.getInt("handle_num"));
        log.set("select_type", "9");
        // An unsupported select_type is expected to give an error prefixed with the tax number.
        assertEquals(T + "-不支持的类型:9", AsyncDeductHelper.handleAsyncLog(log));
        log.set("select_type", "1");
        // T2 has no taxpayer row, and handling is expected to report the tax-bureau interface as
        // misconfigured.
        log.set("tax_no", "T2");
        assertEquals("T2-税局接口配置错误", AsyncDeductHelper.handleAsyncLog(log));

        // an Lq selection made from the ready-to-confirm list, logged under Lq's batch and asked for its result
        seed("5", "");
        // Reseeded on channel 5; the ready-to-confirm service writes a select log of type 2, whose
        // batch number is read back.
        new ReadyDeductConfirmService().getBatchSelectDeductAndPush(T, "2", "1", 100L, null);
        String batchNo = row("rim_select_log", "select_type", "2").getString("batch_no");
        AsyncDeductHelper.handleAsyncLog(row("rim_select_log", "batch_no", batchNo));
        assertEquals("1", row("rim_select_log", "batch_no", batchNo).getString("handle_status"));
        // Handling that log is expected to mark invoice 2, unselected in the seed, as selected
        // (flag 1).
        assertEquals("1", row("rim_invoice", "id", 2L).getString("authenticate_flag"));
    }
}
