/*
 * Runs the DeductService that DeductServiceFactory builds for channel "2" and org 100 against a
 * tax-cloud server started in-process. setUp stores the server URL under the 'aws' config type and
 * a client row for org 100 whose id and secret match the seeded client. The seed puts four January
 * invoices on the taxpayer, plus invoice 3, which is already selected in 202312. The tests cover
 * login, the tax period, incremental download, the statistics table, the selection modes, past
 * periods, full-invoice download and drawback. Server state carries across calls within a test, so
 * the order of calls matters.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;

import kd.bos.servicehelper.StandInStore;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.utils.ImcConfigUtil;
import standin.cloud.TaxCloudServer;
import standin.cloud.TaxCloudState;

/** The Holytax channel against the stand-in: T in 202401 with invoices 1, 2, 4, customs bill H1; 3 selected in 202312. */
public class HolytaxDeductServiceTest {

    static final String T = "91110000000000000X";
    private DeductService h;

    @Before
    public void setUp() {
        StandInStore.clear();
        TaxCloudState.clear();
        String url = TaxCloudServer.start();
        StandInStore.load(ImcConfigUtil.CONFIG_ENTITY, JSON.parseArray("[{type:'aws',key:'url',value:'" + url + "'}]"));
        // The org id 100 here must equal the 100L given to the factory, so the service finds this
        // client row.
        StandInStore.load(ImcConfigUtil.AWS_CONFIG_ENTITY, JSON.parseArray("[{org:{id:100},client_id:'c',client_secret:'s'}]"));
        TaxCloudState.seed(JSON.parseObject("{clients:[{client_id:'c',client_secret:'s'}],taxpayers:[{taxNo:'" + T
                + "',skssq:'202401',invoices:[{invoiceCode:'11',invoiceNo:'1',invoiceType:'4',invoiceDate:'2024-01-05',"
                + "invoiceAmount:100,totalTaxAmount:13},{invoiceNo:'2',invoiceType:'26',invoiceDate:'2024-01-06',"
                + "invoiceAmount:200,totalTaxAmount:26},{invoiceNo:'H1',invoiceType:'21',invoiceDate:'2024-01-07'},"
                + "{invoiceNo:'4',invoiceType:'4',invoiceDate:'2024-01-08',invoiceAmount:10,totalTaxAmount:1.3},"
                + "{invoiceNo:'3',invoiceType:'4',invoiceDate:'2023-12-01',invoiceAmount:50,selected:'1',"
                + "deductionPurpose:'1',effectiveTaxAmount:6.5,selectPeriod:'202312'}]}]}"));
        // h is typed as the DeductService interface, so the tests only reach the channel through
        // interface methods.
        h = DeductServiceFactory.newInstanceForDeduct("2", 100L);
    }

    static JSONObject body(String json) {
        return JSON.parseObject("{taxNo:'" + T + "'," + json + "}");
    }

    static String code(JSONObject result) {
        return result.getString("errcode");
    }

    @Test
    public void loginAndTaxPeriod() {
        assertEquals("0000", code(h.login(T)));
        assertEquals("202401", h.queryTaxperiod(T).getJSONObject("data").getString("skssq"));
        // Once queryTaxperiod has run, DeductionConstant.getSkssq gives the same period for T. An
        // empty taxNo gives 0201.
        assertEquals("202401", DeductionConstant.getSkssq(T));
        assertEquals("0201", code(h.queryTaxperiod("")));
    }

    @Test
    public void incrementalDownload() {
        // Synctype 06 starts a download and returns 3 invoices with a taskNo. Synctype 07
        // continues it, passing that taskNo as synccondition.
        JSONObject page = h.queryInvoices(body("synctype:'06'"));
        assertEquals(3, page.getJSONArray("data").size());
        assertEquals("0000", code(h.queryInvoices(body("synctype:'07',synccondition:'" + page.getString("taskNo") + "'"))));
        assertEquals("同步类型不能为空", h.queryInvoices(body("")).getString("description"));
    }

    @Test
    public void statisticsTable() {
        assertEquals("01", h.getStatisticTable(body("")).getJSONObject("data").getString("createTjbbStatus"));
        // Confirming before any create gives 1102.
        assertEquals("1102", code(h.confirmStatisticTable(body(""))));
        JSONObject data = h.createStatisticTable(body("")).getJSONObject("data");
        assertEquals("02", data.getString("createTjbbStatus"));
        // The batch number starts with the 18-character tax number.
        assertEquals(T, data.getString("batchNo").substring(0, 18));
        assertEquals("01", h.cancelStatisticTable(body("")).getJSONObject("data").getString("createTjbbStatus"));
        h.createStatisticTable(body(""));
        // The confirm carries a password and moves the table to 05. The async cancel below returns
        // 0000 but leaves the status at 05.
        assertEquals("05", h.confirmStatisticTable(body("password:'p'")).getJSONObject("data").getString("createTjbbStatus"));
        // asyncFlag "1" defers the call to the async result query
        assertEquals("0000", code(h.cancelStatisticTable(body("asyncFlag:'1'"))));
        assertEquals("05", h.getStatisticTable(body("")).getJSONObject("data").getString("createTjbbStatus"));
        // With no taxNo, create gives 2001 and lookup gives 0201.
        assertEquals("2001", code(h.createStatisticTable(new JSONObject())));
        assertEquals("0201", code(h.getStatisticTable(new JSONObject())));
    }

    JSONObject select(String mode, String invoices) {
        return h.gxInvoices(body("deductibleMode:'" + mode + "',invoices:" + invoices)).getJSONObject("data");
    }

    @Test
    public void selectInvoices() {
        // The effectiveTaxAmount 12 sent with invoice 1 replaces its seeded tax of 13 in the table
        // row.
        assertEquals(1, select("1", "[{invoiceCode:'11',invoiceNo:'1',effectiveTaxAmount:12}]").getJSONArray("success").size());
        assertEquals(1, select("4", "[{invoiceNo:'2'}]").getJSONArray("success").size());
        assertEquals(1, select("3", "[{invoiceNo:'4'}]").getJSONArray("success").size());
        JSONArray tjxx = h.getStatisticTable(body("")).getJSONObject("data").getJSONArray("tjxx");
        assertEquals(12, tjxx.getJSONObject(0).getIntValue("deductibleTax"));
        // Invoice 2, selected in mode 4, shows its tax of 26 as unDeductibleTax in the second row.
        assertEquals(26, tjxx.getJSONObject(1).getIntValue("unDeductibleTax"));
        assertEquals(1, select("-1", "[{invoiceNo:'1'}]").getJSONArray("success").size());
        // Unselecting invoice 1 a second time fails, and the description ends with the invoice
        // number.
        assertEquals("发票未勾选:1", select("-1", "[{invoiceNo:'1'}]").getJSONArray("fail").getJSONObject(0)
                .getString("description"));
        // A request with no deductibleMode and an empty invoice list is refused with this
        // description.
        assertEquals("参数错误", h.gxInvoices(body("invoices:[]")).getString("description"));
    }

    @Test
    public void pastPeriods() {
        // The third argument true adds a tjxx summary next to the list. For 2023-12 only invoice 3
        // matches, so deductibleTax is its 6.5.
        JSONObject result = h.queryHistoryStatistics(T, "2023-12", true);
        assertEquals("3", result.getJSONArray("data").getJSONObject(0).getString("invoiceNo"));
        assertEquals(6.5, result.getJSONArray("tjxx").getJSONObject(0).getDoubleValue("deductibleTax"), 0);
        // A table lookup for the current period 202401 gives 1102. A month of 13 gives 2002.
        assertEquals("1102", code(h.queryHistoryStatisticsTable(T, "202401")));
        assertEquals("2002", code(h.queryHistoryStatistics(T, "2023-13")));
    }

    @Test
    public void fullInvoicesAndDrawback() {
        // applyFullInvoice returns a task number (rwh). downFullInvoice then fetches step 1 of
        // that task, and the first invoice is unselected (authenticateFlag 0).
        String rwh = h.applyFullInvoice(body("fplxs:'4',sjlxs:'1',kprqq:'2024-01-01',kprqz:'2024-01-31'"))
                .getJSONObject("data").getString("rwh");
        JSONObject step = h.downFullInvoice(body("step:1,fpsl:1,dkxx:'1',rwh:'" + rwh + "'"));
        assertEquals("0", step.getJSONArray("data").getJSONObject(0).getString("authenticateFlag"));
        assertEquals("任务号不能为空", h.downFullInvoice(body("")).getString("description"));

        // Invoice 2, selected in mode 3, makes its amount of 200 the drawbackAmount of the first
        // drawback row.
        select("3", "[{invoiceNo:'2'}]");
        assertEquals(200, h.getDrawbackStatisticTable(body("")).getJSONObject("data").getJSONArray("tjxx")
                .getJSONObject(0).getIntValue("drawbackAmount"));
        assertEquals("1", h.drawbackStatisticConfirm(body("")).getJSONObject("data").getString("confirmFlag"));
        // The confirm sets confirmFlag 1. A confirm naming 202401 then gives 1102, and a dashed
        // period gives 2002.
        assertEquals("1102", code(h.drawbackStatisticConfirm(body("taxPeriod:'202401'"))));
        assertEquals("2002", code(h.getDrawbackStatisticTable(body("taxPeriod:'2024-01'"))));
    }
}
