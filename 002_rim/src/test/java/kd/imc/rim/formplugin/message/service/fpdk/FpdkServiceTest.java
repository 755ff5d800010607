/*
 * Covers the deduction handlers that AbstractFpdkService.newInstance builds from a type name, run
 * through doBusiness against TaxCloudServer for three taxpayers, one per channel. run wraps the
 * tax number and a JSON fragment into the request, and data asserts success and returns the
 * payload. error turns a thrown MsgException into code plus message. selectLog and log read
 * rim_select_log by tax number and operate_type. Some failures are thrown and others returned, so
 * each test uses the matching helper.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.StandInStore;
import kd.imc.rim.common.invoice.deduction.AsyncDeductHelper;
import kd.imc.rim.common.invoice.deduction.AsyncDeductSelectService;
import kd.imc.rim.common.message.exception.MsgException;
import standin.cloud.TaxCloudServer;
import standin.cloud.TaxCloudState;

/**
 * The deduction messages of AbstractFpdkService against the stand-in: E on the new e-tax channel, L on Lq (async),
 * B on Bw; all in 202401 with invoices 1 and 2, E also with customs bill H and invoice 3 selected.
 */
public class FpdkServiceTest {

    /**
     * Configured below with dk_type 4, 5 and 6 in that order.
     */
    static final String E = "91110000000000000E", L = "91110000000000000L", B = "91110000000000000B";

    @Before
    public void setUp() {
        StandInStore.clear();
        TaxCloudState.clear();
        RequestContext.get().setOrgId(100L);
        String url = TaxCloudServer.start();
        StandInStore.load("imc_config", JSON.parseArray("[{type:'aws',key:'url',value:'" + url + "'},{type:'bw',key:"
                + "'url',value:'" + url + "'},{type:'bw',key:'app_key',value:'c'},{type:'bw',key:'app_secret',value:'s'}]"));
        StandInStore.load("imc_aws_config", JSON.parseArray("[{org:{id:100},client_id:'c',client_secret:'s'}]"));
        // E and L belong to org 100; B's config has no org.
        StandInStore.load("rim_taxpayer_config", JSON.parseArray("[{tax_no:'" + E + "',org:{id:100},dk_type:'4',"
                + "all_e_account:'a'},{tax_no:'" + L + "',org:{id:100},dk_type:'5'},{tax_no:'" + B + "',dk_type:'6'}]"));
        // Invoices 1 and 2 for each taxpayer. The string leaves the invoices array open, so E can
        // append its extra entries before the seed closes it.
        String invoices = ",skssq:'202401',invoices:[{invoiceCode:'11',invoiceNo:'1',invoiceType:'4',invoiceDate:"
                + "'2024-01-05',invoiceAmount:100},{invoiceCode:'11',invoiceNo:'2',invoiceType:'4',invoiceDate:'2024-01-06'}";
        // E also gets customs bill H of type 21 and invoice 3, already selected in 202401 with
        // effective tax 1.
        TaxCloudState.seed(JSON.parseObject("{clients:[{client_id:'c',client_secret:'s'}],taxpayers:[{taxNo:'" + E + "'"
                + invoices + ",{invoiceNo:'H',customDeclarationNo:'H',invoiceType:'21',invoiceDate:'2024-01-07'},{invoiceCode:"
                + "'11',invoiceNo:'3',invoiceType:'4',invoiceDate:'2024-01-08',selected:'1',deductionPurpose:'1',"
                + "selectPeriod:'202401',effectiveTaxAmount:1}]},"
                + "{taxNo:'" + L + "'" + invoices + "]},{taxNo:'" + B + "'" + invoices + "]}]}"));
    }

    static ApiResult run(String type, String taxNo, String json) {
        // The fragment follows taxNo and a comma, so it is either empty or begins with a field.
        return AbstractFpdkService.newInstance(type).doBusiness(JSON.parseObject("{taxNo:'" + taxNo + "'," + json + "}"));
    }

    static JSONObject data(ApiResult result) {
        // Uses the result's message as the failure text, so an unexpected failure shows what the
        // service said.
        assertTrue(result.getMessage(), result.getSuccess());
        return (JSONObject) result.getData();
    }

    /**
     * Returns null when nothing is thrown, so a returned failure reads as null here.
     */
    static String error(Runnable r) {
        try {
            r.run();
            return null;
        } catch (MsgException e) {
            return e.getErrorCode() + " " + e.getMessage();
        }
    }

    static String selectLog(String taxNo, String operateType, String field) {
        return QueryServiceHelper.queryOne("rim_select_log", field, new QFilter("tax_no", "=", taxNo)
                .and("operate_type", "=", operateType).toArray()).getString(field);
    }

    static DynamicObject log(String taxNo, String operateType) {
        // Takes the first matching log object to hand to AsyncDeductHelper.
        return AsyncDeductSelectService.getSelectLogObjects(new QFilter("tax_no", "=", taxNo)
                .and("operate_type", "=", operateType).toArray())[0];
    }

    @Test
    public void loginAndTaxPeriod() {
        List<String> logged = new ArrayList<>();
        // Collects the log messages of AbstractFpdkService's java.util.logging logger during the
        // login call.
        Logger logger = Logger.getLogger(AbstractFpdkService.class.getName());
        Handler handler = new Handler() {
            public void publish(LogRecord r) { logged.add(r.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        logger.addHandler(handler);
        try {
            assertEquals("202401", data(run("taxLogin", E, "password:'pw1'")).getString("skssq"));
        } finally {
            logger.removeHandler(handler);
        }
        // The first logged message shows the password masked and never the plain value.
        assertTrue(logged.get(0).contains("\"password\":\"******\"") && !logged.get(0).contains("pw1"));

        assertEquals("202401", data(run("taxperiodQuery", E, "")).getString("skssq"));
        // Status 1 moves the period to 202402, and the next query sees the change.
        assertEquals("202402", data(run("taxperiodChange", E, "taxPeriod:'202402',status:'1'")).getString("skssq"));
        assertEquals("202402", data(run("taxperiodQuery", E, "")).getString("skssq"));
        // A status outside 1 and 2 is thrown, not returned.
        assertEquals("2002 参数有误，status的可选值为[1,2]", error(() -> run("taxperiodChange", E, "taxPeriod:'202402',status:'3'")));
        // A malformed tax number comes back as a failed result, not as an exception.
        assertEquals("税号不合规,请检查", run("taxperiodQuery", E + "123", "").getMessage());
        // An unknown type name builds no handler.
        assertNull(AbstractFpdkService.newInstance("nothing"));
    }

    @Test
    public void statisticsTable() {
        assertEquals("01", data(run("statisticQuery", E, "")).getString("createTjbbStatus"));
        // Creating with operateType 1 moves the status from 01 to 02 and logs operate_type 7.
        assertEquals("02", data(run("statisticCreate", E, "operateType:'1'")).getString("createTjbbStatus"));
        assertEquals("1", selectLog(E, "7", "handle_status"));
        assertEquals("02", data(run("statisticCreate", E, "operateType:'2'")).getString("createTjbbStatus"));
        // operateType 2 keeps 02, while 0 returns to 01 and is logged as -7.
        assertEquals("01", data(run("statisticCreate", E, "operateType:'0'")).getString("createTjbbStatus"));
        assertEquals("1", selectLog(E, "-7", "handle_status"));
        // Creates the table again before the confirm, which then reports 05 and logs operate_type
        // 8.
        run("statisticCreate", E, "operateType:'1'");
        assertEquals("05", data(run("statisticConfirm", E, "password:'p'")).getString("createTjbbStatus"));
        assertEquals("1", selectLog(E, "8", "handle_status"));
        // An invalid operateType comes back as a failed result, not thrown.
        assertEquals("参数有误，operateType的可选值为0,1,2", run("statisticCreate", E, "operateType:'9'").getMessage());
        // Bw makes the table at once: the later result is the table, logged in Bw's current period
        assertEquals("02", data(run("statisticCreate", B, "operateType:'1',asyncFlag:'1'")).getString("createTjbbStatus"));
        assertNull(AsyncDeductHelper.handleAsyncLog(log(B, "7")));
        // tax_period is a date string; its first ten characters give the first day of 202401.
        assertEquals("1 2024-01-01", selectLog(B, "7", "handle_status") + " " + selectLog(B, "7", "tax_period").substring(0, 10));
    }

    @Test
    public void selectSyncCustomsAndBw() {
        String two = "deductionPurpose:'1',authenticateFlag:'1',invoices:[{invoiceCode:'11',invoiceNo:'1',invoiceDate:"
                + "'2024-01-05'},{invoiceCode:'11',invoiceNo:'2',invoiceDate:'2024-01-06'}]";
        // Both invoices are selected at once on E.
        assertEquals(2, data(run("invoiceSelect", E, two)).getJSONArray("success").size());
        // billType 1 selects a customs bill by number and date, and the success entry names it as
        // customDeclarationNo.
        assertEquals("H", data(run("invoiceSelect", E, "deductionPurpose:'1',authenticateFlag:'1',billType:'1',"
                + "invoices:[{invoiceNo:'H',invoiceDate:'2024-01-07'}]")).getJSONArray("success").getJSONObject(0)
                .getString("customDeclarationNo"));
        // An invoice without invoiceDate makes the whole call throw 2002.
        assertEquals("2002 发票:1,发票日期不能为空", error(() -> run("invoiceSelect", E,
                "deductionPurpose:'1',authenticateFlag:'1',invoices:[{invoiceCode:'11',invoiceNo:'1'}]")));
        // Bw takes the selection as a task: the invoices are handling under Bw's task number until its result
        StandInStore.load("rim_invoice", JSON.parseArray("[{buyer_tax_no:'" + B + "',invoice_code:'11',invoice_no:'1'},"
                + "{buyer_tax_no:'" + B + "',invoice_code:'11',invoice_no:'2'}]"));
        assertEquals("6910", data(run("invoiceSelect", B, two)).getJSONArray("handling").getJSONObject(1).getString("selectResult"));
        // The log row's batch number carries Bw's task prefix.
        assertTrue(selectLog(B, "1", "batch_no").startsWith("BW"));
        assertNull(AsyncDeductHelper.handleAsyncLog(log(B, "1")));
        // Handling the async log sets handle_status 1 and counts both invoices as successes.
        assertEquals("1 2", selectLog(B, "1", "handle_status") + " " + selectLog(B, "1", "success_num"));
        // a batch the service gave no result for is logged as failed
        new GxInvoiceService().asyncUpdateInvoiceStatus(JSON.parseObject("{taxNo:'" + L + "',deductibleMode:'1',invoices:[{}]}"), null);
        assertEquals("2 1", selectLog(L, "1", "handle_status") + " " + selectLog(L, "1", "fail_num"));
    }

    static JSONObject result(String type, String taxNo, String taskNo) {
        // Asks for page 1 of the given task's result.
        return data(run(type, taxNo, "pageNo:1,taskNo:'" + taskNo + "'"));
    }

    @Test
    public void asyncJobsAndResultQueries() {
        // On L, the async select returns a task number whose query lists invoice 2 as selected.
        String taskNo = data(run("invoiceSelect", L, "asyncFlag:'1',deductionPurpose:'1',authenticateFlag:'1',"
                + "invoices:[{invoiceCode:'11',invoiceNo:'2',invoiceType:'4',invoiceDate:'2024-01-06'}]")).getString("taskNo");
        assertEquals("2", result("invoiceSelectQuery", L, taskNo).getJSONArray("success").getJSONObject(0).getString("invoiceNo"));
        taskNo = data(run("statisticCreate", L, "operateType:'1',asyncFlag:'1'")).getString("taskNo");
        assertEquals("02", result("statisticCreateQuery", L, taskNo).getString("createTjbbStatus"));
        // The async confirm's query reports jgzt 01 and leaves a log of operate_type 8 with
        // handle_status 1.
        taskNo = data(run("statisticConfirm", L, "asyncFlag:'1'")).getString("taskNo");
        assertEquals("01", result("statisticConfirmQuery", L, taskNo).getString("jgzt"));
        assertEquals("1", selectLog(L, "8", "handle_status"));

        // The date range holds four of E's documents: invoices 1 and 2, bill H and invoice 3,
        // dated 5 to 8 January.
        assertEquals(4, data(run("invoiceDown", E, "searchOpt:{startTime:'2024-01-01',endTime:'2024-01-31'}"))
                .getIntValue("totalElement"));
        // Downloads by tax period instead of by date range; its first entry is invoice 3.
        taskNo = data(run("invoiceDown", E, "asyncFlag:'1',searchOpt:{taxPeriod:'202401'}")).getString("taskNo");
        assertEquals("3", data(run("invoiceDownQuery", E, "pageNo:1,taskNo:'" + taskNo + "'")).getJSONArray("invoicesData")
                .getJSONObject(0).getString("invoiceNo"));
        // A result query without taskNo is thrown with code 2002.
        assertEquals("2002 任务号不能为空", error(() -> run("invoiceDownQuery", E, "pageNo:1")));
        // the new e-tax channel makes a selection taken for later when its result is asked
        StandInStore.load("rim_invoice", JSON.parseArray("[{buyer_tax_no:'" + E + "',invoice_code:'11',invoice_no:'2'}]"));
        // On E, the asynchronous select still returns a task number, and its query shows invoice 2
        // as selected.
        taskNo = data(run("invoiceSelect", E, "asyncFlag:'1',deductionPurpose:'1',authenticateFlag:'1',"
                + "invoices:[{invoiceCode:'11',invoiceNo:'2',invoiceDate:'2024-01-06'}]")).getString("taskNo");
        assertEquals("2", data(run("invoiceSelectQuery", E, "pageNo:1,taskNo:'" + taskNo + "'")).getJSONArray("success")
                .getJSONObject(0).getString("invoiceNo"));
    }
}
