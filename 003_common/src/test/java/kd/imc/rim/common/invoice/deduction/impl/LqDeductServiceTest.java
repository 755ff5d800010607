/*
 * Runs LqDeductService, the channel the factory picks from T's dk_type '5', against a tax-cloud
 * server started in-process. No config or client rows are loaded for this channel. The server is
 * seeded with invoices 1, 3, 4 and H selected and invoice 2 not. Local rim_invoice rows add
 * invoice 2 and invoice 9, which is selected in 2023-12. Statistics and selection run as async
 * batches: a call returns a batchNo, and a later query reads the result. pastAndCurrentPeriod
 * replaces the LqDeductApi registered as "DeductApiService" to inject a failure, then registers a
 * fresh one again. asyncResultMessages drives the async select and download query services.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.StandInStore;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.invoice.deduction.AsyncDeductHelper;
import kd.imc.rim.common.invoice.deduction.AsyncDeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.message.exception.MsgException;
import standin.cloud.LqDeductApi;
import standin.cloud.TaxCloudServer;
import standin.cloud.TaxCloudState;

/** The Lq channel (dk_type 5) against the stand-in: period 202401, invoices 1, 3, 4 and customs bill H selected, 2 not. */
public class LqDeductServiceTest {

    static final String T = "91110000000000000X";
    private LqDeductService lq;

    /**
     * A null purpose leaves the invoice unselected. Otherwise it is selected in 202401 with tax 13
     * and the given purpose, and fplx is '6' for type 21 and '0' for any other type. For example,
     * inv("H","21","1") gives fplx '6'.
     */
    static String inv(String no, String type, String purpose) {
        return "{invoiceCode:'1100',invoiceNo:'" + no + "',invoiceType:'" + type + "',invoiceDate:'2024-01-05'"
                + (purpose == null ? "" : ",selected:'1',selectPeriod:'202401',effectiveTaxAmount:13,deductionPurpose:'"
                + purpose + "',fplx:'" + ("21".equals(type) ? "6" : "0") + "'") + "}";
    }

    @Before
    public void setUp() {
        StandInStore.clear();
        TaxCloudState.clear();
        TaxCloudServer.start();
        // This dk_type '5' is what DeductionConstant.getDkType returns in the factory call below.
        StandInStore.load("rim_taxpayer_config", JSON.parseArray("[{tax_no:'" + T + "',dk_type:'5'}]"));
        // Invoice 2 is unselected locally. Invoice 9 exists only locally, selected for tax period
        // 2023-12, and the history query for that month returns it.
        StandInStore.load("rim_invoice", JSON.parseArray("[{buyer_tax_no:'" + T + "',invoice_code:'1100',invoice_no:'2',"
                + "invoice_type:1004,authenticate_flag:'0'},{buyer_tax_no:'" + T + "',invoice_no:'9',invoice_type:1004,"
                + "authenticate_flag:'2',deduction_purpose:'1',tax_period:'2023-12-01'}]"));
        TaxCloudState.seed(JSON.parseObject("{taxpayers:[{taxNo:'" + T + "',skssq:'202401',invoices:[" + inv("1", "4", "1")
                + "," + inv("2", "4", null) + "," + inv("3", "4", "2") + "," + inv("4", "4", "1") + "," + inv("H", "21", "1") + "]}]}"));
        lq = (LqDeductService) DeductServiceFactory.newInstanceForDeduct(DeductionConstant.getDkType(T), 100L);
    }

    static JSONObject body(String json) {
        return JSON.parseObject("{taxNo:'" + T + "'," + json + "}");
    }

    @Test
    public void taxPeriodAndInvoiceList() {
        assertEquals("202401", lq.queryTaxperiod(T).getJSONObject("data").getString("skssq"));
        // An empty taxNo gives null rather than an error object. A list query carrying only taxNo
        // gives 0202.
        assertNull(lq.queryTaxperiod(""));
        assertEquals("0202", lq.queryInvoices(body("")).getString("errcode"));
    }

    /** A statistics batch's result (tjbz null: confirm). */
    JSONObject query(JSONObject applied, String tjbz) {
        JSONObject param = body("batchNo:'" + applied.getJSONObject("data").getString("batchNo") + "',tjbz:'" + tjbz + "'");
        // A null tjbz sends the request to the confirm query. Any other value goes to the
        // statistics query with that tjbz.
        return tjbz == null ? lq.queryConfirmStatisticTable(param) : lq.queryStatisticTable(param);
    }

    @Test
    public void statisticsTable() {
        assertEquals("01", lq.getStatisticTable(body("")).getJSONObject("data").getString("createTjbbStatus"));
        JSONObject applied = lq.createStatisticTable(body(""));
        // A create only starts a batch. The table itself is read through query with tjbz 1.
        assertEquals(true, applied.getJSONObject("data").getBoolean("isFinish"));
        JSONObject created = query(applied, "1").getJSONObject("data");
        assertEquals("02", created.getString("createTjbbStatus"));
        JSONObject row = created.getJSONArray("tjxx").getJSONObject(0);
        // Type 4 has 2 deductible invoices (1 and 4, purpose 1), with 13 + 13 = 26. Invoice 3 has
        // purpose 2 and is not counted here.
        assertEquals("4:2:26", row.get("invoiceType") + ":" + row.get("deductibleNum") + ":" + row.get("deductibleAmount"));

        // The first confirm finishes and the second gives 0202. A cancel with tjbbStatus '05' is
        // read through the confirm query.
        assertEquals(true, query(lq.confirmStatisticTable(body("asyncFlag:'1'")), null).getJSONObject("data").getBoolean("isFinish"));
        assertEquals("0202", query(lq.confirmStatisticTable(body("asyncFlag:'1'")), null).getString("errcode"));
        assertEquals(true, query(lq.cancelStatisticTable(body("asyncFlag:'1',tjbbStatus:'05'")), null).getJSONObject("data").getBoolean("isFinish"));
        // Two further plain cancels are read with tjbz 2: the first finishes, the second gives
        // 0205. A statistics query without batchNo gives 0202.
        assertEquals(true, query(lq.cancelStatisticTable(body("asyncFlag:'1'")), "2").getJSONObject("data").getBoolean("isFinish"));
        assertEquals("0205", query(lq.cancelStatisticTable(body("asyncFlag:'1'")), "2").getString("errcode"));
        assertEquals("0202", lq.queryStatisticTable(body("")).getString("errcode"));
    }

    /** Selects (mode 1) or unselects invoice 2 as task "task", logged as handling as GxInvoiceService does. */
    String select(String mode) {
        JSONObject req = body("taskNo:'task',asyncFlag:'1',deductibleMode:'" + mode + "',invoices:[{invoiceCode:'1100',"
                + "invoiceNo:'2',invoiceDate:'2024-01-05',invoiceType:'4'}]");
        String batchNo = lq.gxInvoices(req).getJSONObject("data").getString("batchNo");
        // This writes the batch into rim_select_log, so handleAsyncLog can find it by batch_no.
        DeductServiceFactory.newInstanceForDeductSelect("5").insertSelectAccount(req, "6910", null, batchNo, "2", "3", false);
        return batchNo;
    }

    /** A selection batch's result. */
    JSONObject result(String batchNo) {
        return lq.gxInvoicesQuery(body("batchNo:'" + batchNo + "'")).getJSONObject("data");
    }

    @Test
    public void selectAndResult() {
        String batchNo = select("1");
        // Handling the log returns null. It marks the log with handle_status 1 and sets
        // authenticate_flag 1 on local invoice 2.
        assertNull(AsyncDeductHelper.handleAsyncLog(AsyncDeductSelectService.getSelectLogObjects(
                new QFilter("batch_no", "=", batchNo).toArray())[0]));
        assertEquals("1", StandInStore.rows("rim_select_log").get(0).getString("handle_status"));
        assertEquals("1", StandInStore.rows("rim_invoice").get(0).getString("authenticate_flag"));
        // The first unselect of invoice 2 succeeds. The second fails because the invoice is no
        // longer selected.
        assertEquals(1, result(select("-1")).getJSONArray("success").size());
        assertEquals(1, result(select("-1")).getJSONArray("fail").size());
        // An empty invoice list gives 0202.
        assertEquals("0202", lq.gxInvoices(body("deductibleMode:'-1',invoices:[]")).getString("errcode"));
    }

    @Test
    public void pastAndCurrentPeriod() {
        assertEquals("9", lq.queryHistoryStatistics(T, "2023-12").getJSONArray("data").getJSONObject(0).getString("invoiceNo"));
        // A period without a month, "2023", gives 2002.
        assertEquals("2002", lq.queryHistoryStatistics(T, "2023").getString("errcode"));
        JSONArray current = lq.quereyCurrDeductInvoices(T).getJSONArray("data");
        // The four selected invoices come back in seed order: 1, 3, 4, H. Index 1 (invoice 3) has
        // purpose 2, and index 3 carries H as customDeclarationNo.
        assertEquals("4:2:H", current.size() + ":" + current.getJSONObject(1).get("deductionPurpose") + ":"
                + current.getJSONObject(3).get("customDeclarationNo"));
        // Index 4 of the server list is H, so removing it leaves 3 rows.
        TaxCloudState.taxpayer(T).getInvoices().remove(4);
        assertEquals(3, lq.quereyCurrDeductInvoices(T).getJSONArray("data").size());
        // the second of the two pages fails: so does the list
        DispatchServiceHelper.register("DeductApiService", new LqDeductApi() {
            @Override
            public synchronized JSONObject send(JSONObject param) {
                // cxym is the page being asked for. Only page 2 fails, yet the whole list returns
                // 9999.
                return param.getIntValue("cxym") == 2 ? TaxCloudServer.result("9999", "网络超时") : super.send(param);
            }
        });
        try {
            assertEquals("9999", lq.quereyCurrDeductInvoices(T).getString("errcode"));
        } finally {
            // The finally block puts a normal LqDeductApi back even if the assertion fails.
            DispatchServiceHelper.register("DeductApiService", new LqDeductApi());
        }
    }

    @Test
    public void drawbackAndInvoiceFiles() throws Exception {
        // This channel returns null for drawback statistics.
        assertNull(lq.getDrawbackStatisticTable(body("")));
        // A known invoice gives a 10-character batchNo. An unknown invoice 8 gives 0202, and an
        // empty list gives 0001.
        assertEquals(10, lq.applyInvoiceFile(body("invoices:[{invoiceNo:'1',invoiceDate:'2024-01-05'}]"))
                .getJSONObject("data").getString("batchNo").length());
        assertEquals("0202", lq.applyInvoiceFile(body("invoices:[{invoiceNo:'8'}]")).getString("errcode"));
        assertEquals("0001", lq.applyInvoiceFile(body("invoices:[]")).getString("errcode"));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("1.xml"));
            out.write("<a/>".getBytes());
        }
        // decompress maps each zip entry name to its bytes. An empty array gives null.
        assertEquals("<a/>", new String(lq.decompress(zip.toByteArray()).get("1.xml")));
        assertNull(lq.decompress(new byte[0]));
    }

    @Test
    public void asyncResultMessages() {
        select("1");
        AsyncSelectQueryServiceImpl selectQuery = new AsyncSelectQueryServiceImpl();
        // The async select query finds the batch by the taskNo 'task' that select put in its
        // request. With no pageSize given, the result reports 100.
        JSONObject data = selectQuery.queryAsyncResult(body("taskNo:'task',pageNo:1")).getJSONObject("data");
        assertEquals("1:100:1", data.getJSONArray("success").size() + ":" + data.get("pageSize") + ":" + data.get("totalElement"));
        // A download log with gov_status '6' and asyncFlag '1': querying it gives 0202 and moves
        // gov_status to '7'.
        StandInStore.load("rim_down_log", JSON.parseArray("[{taskno:'down',tax_no:'" + T + "',gov_status:'6',json_tag:\"{asyncFlag:'1'}\"}]"));
        AsyncInvoiceDownQueryServiceImpl downQuery = new AsyncInvoiceDownQueryServiceImpl();
        assertEquals("0202", downQuery.queryAsyncResult(body("taskNo:'down',pageNo:1")).getString("errcode"));
        assertEquals("7", StandInStore.rows("rim_down_log").get(0).getString("gov_status"));
        // An unknown task number gives 0201.
        assertEquals("0201", downQuery.queryAsyncResult(body("taskNo:'none',pageNo:1")).getString("errcode"));
        // A missing pageNo, a pageNo of 0 and a pageSize of 1001 each throw MsgException 2002. The
        // AssertionError is not a MsgException, so it escapes if no error is thrown.
        for (String page : new String[]{"", "pageNo:0", "pageNo:1,pageSize:1001"}) {
            try {
                downQuery.queryAsyncResult(body("taskNo:'down'," + page));
                throw new AssertionError(page);
            } catch (MsgException e) {
                assertEquals("2002", e.getErrorCode());
            }
        }
    }
}
