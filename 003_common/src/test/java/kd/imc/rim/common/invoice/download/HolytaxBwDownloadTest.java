/*
 * Tests header, in/out, file and failure paths of invoice download for two taxpayers with
 * different dk types, plus the helper that turns staged rows into pool invoices. setUp points both
 * url keys, aws and bw, at one server. It gives the bw app key and secret the credentials of a
 * second seeded client, and sets hl_inout_down_pagesize to 3, which every page and step count
 * below depends on. Logs are made unsaved with log or saved through apply. Results are read back
 * from rim_down_log, rim_down_account, rim_down_input, rim_invoice and rim_output_invoice, which
 * accumulate within a test.
 */
package kd.imc.rim.common.invoice.download;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.StandInStore;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.download.impl.InOutputInvoiceDownServiceImpl;
import kd.imc.rim.common.utils.DateUtils;
import standin.cloud.TaxCloudServer;
import standin.cloud.TaxCloudState;

/** Downloads of T (Holytax, 4 invoices) and B (Bw, 2 invoices); S bought invoice 9 from T. */
public class HolytaxBwDownloadTest {

    /**
     * dk_type '2' for T and '6' for B, as loaded into rim_taxpayer_config in setUp.
     */
    static final String T = "91110000000000000X", B = "91110000000000000B";
    final RequestContext rc = RequestContext.get();

    static void load(String entity, String rows) {
        StandInStore.load(entity, JSON.parseArray(rows));
    }

    static List<DynamicObject> rows(String entity) {
        return StandInStore.rows(entity);
    }

    /**
     * more is spliced in just before the closing brace, so it must begin with a comma. The date is
     * built as "2024-01-0" + n, so only n from 1 to 9 gives a valid day.
     */
    static String inv(int n, String more) {
        return "{invoiceCode:'11',invoiceNo:'" + n + "',invoiceType:'4',invoiceDate:'2024-01-0" + n + "',invoiceAmount:10" + more + "}";
    }

    @Before
    public void setUp() {
        StandInStore.clear();
        TaxCloudState.clear();
        // One server answers for both url keys below.
        String url = TaxCloudServer.start();
        load("imc_config", "[{type:'aws',key:'url',value:'" + url + "'},{type:'bw',key:'url',value:'" + url
                + "'},{type:'bw',key:'app_key',value:'bw1'},{type:'bw',key:'app_secret',value:'s'},"
                + "{type:'rim_deduction',key:'hl_inout_down_pagesize',value:'3'}]");
        load("imc_aws_config", "[{org:{id:100},client_id:'c',client_secret:'s'}]");
        load("rim_taxpayer_config", "[{tax_no:'" + T + "',dk_type:'2'},{tax_no:'" + B + "',dk_type:'6'}]");
        // T has invoices 1 to 4 and B has 5 and 6. S holds invoice 9 with T as its seller, so
        // invoice 9 reaches T as an output invoice.
        TaxCloudState.seed(JSON.parseObject("{clients:[{client_id:'c',client_secret:'s'},{client_id:'bw1',client_secret:'s'}],"
                + "taxpayers:[{taxNo:'" + T + "',invoices:[" + inv(1, "") + "," + inv(2, "") + "," + inv(3, "") + "," + inv(4, "")
                + "]},{taxNo:'" + B + "',invoices:[" + inv(5, "") + "," + inv(6, "") + "]},{taxNo:'S',invoices:["
                + inv(9, ",salerTaxNo:'" + T + "'") + "]}]}"));
    }

    DynamicObject log(String taxNo) {
        // Made with newDynamicObject, so the log is not in the store until a service saves rows.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("rim_down_log");
        log.set("tax_no", taxNo);
        log.set("org", 100L);
        return log;
    }

    @Test
    public void headerDownload() {
        // T's 4 invoices at 3 a page give two log rows, with total_num 3 and then 1.
        assertEquals("0000", InvoiceDownServiceFactory.newInstanceForDown("head", T).invoiceDown(log(T), rc).getString("errcode"));
        // two pages (3 + 1) under two batches, continueFlag "Y" after the first
        assertEquals(Arrays.asList(3, 1), rows("rim_down_log").stream().map(l -> l.getInt("total_num")).collect(Collectors.toList()));
        assertEquals("0000", InvoiceDownServiceFactory.newInstanceForDown("head", B).invoiceDown(log(B), rc).getString("errcode"));
        // B's download adds the third log row. rim_down_account then holds T's 4 rows and B's 2
        // rows.
        assertEquals("3", rows("rim_down_log").get(2).getString("gov_status"));
        assertEquals(6, rows("rim_down_account").size());
        assertEquals("6", rows("rim_down_input").get(5).getString("invoice_no"));
        assertEquals("2", rows("rim_down_account").get(5).getString("status"));
        // a Bw taxpayer unknown to Bw: the failure
        load("rim_taxpayer_config", "[{tax_no:'B2',dk_type:'6'}]");
        // B2 has a dk_type 6 config but no taxpayer on the server, so the download returns 2001.
        assertEquals("2001", InvoiceDownServiceFactory.newInstanceForDown("head", "B2").invoiceDown(log("B2"), rc).getString("errcode"));
        // a page of one toll invoice gets its receipt, so the next download does not give it again
        TaxCloudState.taxpayer(T).getInvoices().add(JSON.parseObject("{invoiceCode:'11',invoiceNo:'7',invoiceType:'15',"
                + "invoiceDate:'2024-01-07',invoiceAmount:10}"));
        // Two runs after adding toll invoice 7 leave 7 account rows, not 8, so the second run did
        // not stage it again.
        InvoiceDownServiceFactory.newInstanceForDown("head", T).invoiceDown(log(T), rc);
        InvoiceDownServiceFactory.newInstanceForDown("head", T).invoiceDown(log(T), rc);
        assertEquals(7, rows("rim_down_account").size());
    }

    /**
     * Saves a log with the given id and inout, applies by id (no log object) for January and org
     * 100, then reloads the log to see what apply wrote.
     */
    DynamicObject apply(long id, String dataType) {
        load("rim_down_log", "[{id:" + id + ",tax_no:'" + T + "',inout:'" + dataType + "'}]");
        InvoiceDownServiceFactory.newInstanceForApply(T).applyInputOutDownInvoice(id, null, null, dataType, 100L, T,
                DateUtils.stringToDate("2024-01-01"), DateUtils.stringToDate("2024-01-31"));
        return BusinessDataServiceHelper.loadSingle(id, "rim_down_log");
    }

    @Test
    public void inOutApplyAndDownload() {
        DynamicObject log = apply(1, "1");
        assertEquals("6", log.getString("gov_status"));
        // Apply leaves step 1 with gov_status 6.
        assertEquals(1, log.getInt("apply_step"));
        JSONObject result = InvoiceDownHelper.downInvoice(log, InvoiceDownServiceFactory.newInstanceForDown("in_output", T), rc);
        assertEquals("0000", result.getString("errcode"));
        // steps 1 and 2 of task R1, 3 invoices a step
        DynamicObject step2 = rows("rim_down_log").get(1);
        // 4 invoices at 3 a step: the second log row is step 2 with total_num 1 and gov_status 8.
        assertEquals(2, step2.getInt("apply_step"));
        assertEquals("8", step2.getString("gov_status"));
        assertEquals(1, step2.getInt("total_num"));
        assertEquals(4, rows("rim_down_input").size());
        // a download request that throws, a batch without a task number, another download of T running: failures
        InvoiceDownService failing = new InOutputInvoiceDownServiceImpl() {
            @Override
            public JSONObject downLoadInvoices(JSONObject bodyParam, Long orgId) {
                throw new IllegalStateException("连接超时");
            }
        };
        assertEquals("9999", failing.invoiceDown(apply(3, "1"), rc).getString("errcode"));
        load("rim_down_log", "[{id:4,tax_no:'" + T + "',inout:'1'}]");
        // Log 4 is saved but never applied, so it has no task number.
        assertEquals("9999", failing.invoiceDown(BusinessDataServiceHelper.loadSingle(4L, "rim_down_log"), rc).getString("errcode"));
        // The lock name is DOWN_INVOICE_LOCK plus T. While the test holds it, the service returns
        // 0223, and the try-with-resources closes it afterwards.
        try (DLock running = DLock.create(InvoiceDownloadConstant.DOWN_INVOICE_LOCK + T, "下载发票")) {
            running.tryLock();
            assertEquals("0223", failing.invoiceDown(apply(5, "1"), rc).getString("errcode"));
        }
    }

    @Test
    public void dealDownloadedInvoices() throws Exception {
        // One apply of data type "1" and one of "2" for T, with log ids 1 and 2.
        List<DynamicObject> logs = Arrays.asList(apply(1, "1"), apply(2, "2"));
        InvoiceDownService downService = InvoiceDownServiceFactory.newInstanceForDown("in_output", T);
        assertEquals(Boolean.TRUE, new InvoiceDownServiceTask(rc, downService, logs).call());
        // The batch numbers of all log rows are collected into a set, so a repeated batch is dealt
        // once.
        InvoiceDownHelper.dealInvoice(rows("rim_down_log").stream().map(l -> l.getString("batch_no")).collect(Collectors.toSet()));
        assertEquals(4, rows("rim_invoice").size());
        // The 4 input invoices have T as buyer, and invoice 9 lands in rim_output_invoice.
        assertEquals(T, rows("rim_invoice").get(0).getString("buyer_tax_no"));
        assertEquals("9", rows("rim_output_invoice").get(0).getString("invoice_no"));
        // Loads every log row (empty select, null filter). Afterwards all have gov_status "1", and
        // success_num sums to 5: 4 input plus 1 output.
        InvoiceDownHelper.updateSuccessStatus(BusinessDataServiceHelper.load("rim_down_log", "", null));
        assertEquals(new HashSet<>(Arrays.asList("1")), rows("rim_down_log").stream().map(l -> l.getString("gov_status")).collect(Collectors.toSet()));
        assertEquals(5, rows("rim_down_log").stream().mapToInt(l -> l.getInt("success_num")).sum());
    }

    /** The staged row of a file download (code, number, file) dealt onto the pool invoice it belongs to. */
    @Test
    public void fileDownloadKeepsThePoolInvoice() {
        // The pool already holds invoice 11/1 with serial S1, type 1004, total 113 and item a.
        load("rim_invoice", "[{invoice_code:'11',invoice_no:'1',delete:'1',serial_no:'S1',invoice_type:1004,total_amount:113,"
                + "items:[{goods_name:'a'}]}]");
        load("rim_down_account", "[{batch_no:'F7',serial_no:'D1',data_type_tb:'7',status:'2'}]");
        // The account and input rows share batch F7 and serial D1, which ties them together.
        // invoice_json carries only code, number and the file fields.
        load("rim_down_input", "[{batch_no:'F7',serial_no:'D1',inout:'7',org:{id:100},tax_no:'" + T
                + "',invoice_json:\"{invoiceCode:'11',invoiceNo:'1',fileType:'pdf',xmlUrl:'f.pdf'}\"}]");
        InvoiceDownHelper.dealInvoice(new HashSet<>(Arrays.asList("F7")));
        DynamicObject invoice = rows("rim_invoice").get(0);
        // Still one row: the file data goes onto the existing invoice instead of creating a second
        // one.
        assertEquals(1, rows("rim_invoice").size());
        // Serial, type, total and items stay as they were. Only file_type and xml_url come from
        // the file download.
        assertEquals("S1 1004 113 a pdf f.pdf", String.join(" ", invoice.getString("serial_no"), invoice.getString("invoice_type"),
                invoice.getString("total_amount"), invoice.getDynamicObjectCollection("items").get(0).getString("goods_name"),
                invoice.getString("file_type"), invoice.getString("xml_url")));
    }

    @Test
    public void checks() {
        assertEquals("数据为空", InvoiceDownHelper.downInvoice(null, new kd.imc.rim.common.invoice.download.impl.HeaderInvoiceDownServiceImpl(), rc).getString("description"));
        // down_check_config_key set to '2' makes the next head download stop with 9999.
        load("imc_config", "[{type:'rim_deduction',key:'down_check_config_key',value:'2'}]");
        JSONObject off = InvoiceDownServiceFactory.newInstanceForDown("head", T).invoiceDown(log(T), rc);
        assertEquals("9999:下载已配置关闭,请重新配置", off.getString("errcode") + ":" + off.getString("description"));
    }
}
