/*
 * Runs invoice downloads for one taxpayer T through InvoiceDownServiceFactory and
 * InvoiceDownHelper, against the tax cloud server that TaxCloudServer starts. setUp empties the
 * store and the cloud state, then seeds both again, so each test begins from the same three
 * invoices. Each test first sets T's dk_type with dk, then writes rim_down_log rows with log and
 * runs a head, taxperiod or in_output download. The helpers all read and write the same store.
 * That lets last and staged see what the preceding call wrote, and lets the staged counts build up
 * within a test.
 */
package kd.imc.rim.common.invoice.download;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.StandInStore;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import standin.cloud.TaxCloudServer;
import standin.cloud.TaxCloudState;

/** The downloads of channels 4 and 5 against the stand-in: T in 202401 buys 1 (selected) and 2, sells 3 (February). */
public class DownloadChannelsTest {

    /**
     * Used both as tax_no in the store rows and as taxNo in the cloud seed. Invoice 3 names it as
     * salerTaxNo, which makes T that invoice's seller.
     */
    static final String T = "91110000000000000X";
    private final RequestContext rc = RequestContext.get();

    @Before
    public void setUp() {
        // Both stores are cleared before anything is loaded, so rows and invoices from an earlier
        // test never add to staged().
        StandInStore.clear();
        TaxCloudState.clear();
        // The URL comes from TaxCloudServer.start() and is stored as config aws/url, which points
        // the download services at that server.
        StandInStore.load(ImcConfigUtil.CONFIG_ENTITY, JSON.parseArray("[{type:'aws',key:'url',value:'" + TaxCloudServer.start() + "'}]"));
        // Org 100 matches the org of every log row, and client c/s matches the client seeded on
        // the next line.
        StandInStore.load(ImcConfigUtil.AWS_CONFIG_ENTITY, JSON.parseArray("[{org:{id:100},client_id:'c',client_secret:'s'}]"));
        TaxCloudState.seed(JSON.parseObject("{clients:[{client_id:'c',client_secret:'s'}],taxpayers:[{taxNo:'" + T
                + "',skssq:'202401',invoices:[{invoiceNo:'1',invoiceType:'4',invoiceDate:'2024-01-05',selected:'1',"
                + "deductionPurpose:'1',selectPeriod:'202401'},{invoiceNo:'2',invoiceType:'26',invoiceDate:'2024-01-06'},"
                + "{invoiceNo:'3',invoiceType:'26',invoiceDate:'2024-02-01',salerTaxNo:'" + T + "'}]}]}"));
    }

    /**
     * Deletes every taxpayer config row (an empty filter array) before loading one row, so T has
     * exactly one dk_type after each call.
     */
    static void dk(String type) {
        StandInStore.delete(ImcConfigUtil.TAXPAYER_ENTITY, new QFilter[0]);
        StandInStore.load(ImcConfigUtil.TAXPAYER_ENTITY, JSON.parseArray("[{tax_no:'" + T + "',dk_type:'" + type
                + "',all_e_account:'a'}]"));
    }

    /**
     * The json argument is a fragment placed after org:100, so "" gives a row with only tax_no and
     * org, and "inout:'1'" adds that field. The row is returned as the last row of rim_down_log.
     */
    static DynamicObject log(String json) {
        StandInStore.load("rim_down_log", JSON.parseArray("[{tax_no:'" + T + "',org:100," + json + "}]"));
        return last("rim_down_log");
    }

    /**
     * Throws IndexOutOfBoundsException when the entity has no rows, because get(-1) is called.
     */
    static DynamicObject last(String entity) {
        List<DynamicObject> rows = StandInStore.rows(entity);
        return rows.get(rows.size() - 1);
    }

    /**
     * Counts every staged input row since setUp, so the totals grow across loop passes.
     */
    static int staged() {
        return StandInStore.rows("rim_down_input").size();
    }

    JSONObject down(DynamicObject log) {
        // Every call gets a fresh in_output service for T, with the shared request context.
        return InvoiceDownHelper.downInvoice(log, InvoiceDownServiceFactory.newInstanceForDown("in_output", T), rc);
    }

    @Test
    public void headerDownloadOfLq() {
        // With dk 5 the head download stages a single row: invoice 1, the one seeded as selected.
        dk("5");
        assertEquals("0000", InvoiceDownServiceFactory.newInstanceForDown("head", T).invoiceDown(log(""), rc).getString("errcode"));
        assertEquals("1", last("rim_down_input").getString("invoice_no"));
        assertEquals(1, staged());
    }

    @Test
    public void taxPeriodDownloadOnEachChannel() {
        // Each pass stages one row and marks the newest log with sync_type "4", which gives the
        // total of 2 after the loop.
        for (String type : new String[] {"2", "4"}) {
            dk(type);
            assertEquals("0000", InvoiceDownServiceFactory.newInstanceForDown("taxperiod", T).invoiceDown(log(""), rc).getString("errcode"));
            assertEquals("4", last("rim_down_log").getString("sync_type"));
        }
        assertEquals(2, staged());
    }

    @Test
    public void inOutApplyAndDownloadOnEachChannel() {
        for (String type : new String[] {"4", "5"}) {
            dk(type);
            DynamicObject init = log("inout:'1'");
            // The dates are set on the log first, and the apply call reads them back with getDate.
            init.set("invoice_startdate", DateUtils.stringToDate("2024-01-01"));
            init.set("invoice_enddate", DateUtils.stringToDate("2024-01-31"));
            // No id is given, so the log object itself is passed. Data type "1" matches the log's
            // inout '1'.
            InvoiceDownServiceFactory.newInstanceForApply(T).applyInputOutDownInvoice(null, init, "", "1", 100L, T,
                    init.getDate("invoice_startdate"), init.getDate("invoice_enddate"));
            // Apply leaves gov_status "6" on the newest log, and the download that follows moves
            // it to "8".
            assertEquals("6", last("rim_down_log").getString("gov_status"));
            assertEquals("0000", down(last("rim_down_log")).getString("errcode"));
            assertEquals("8", last("rim_down_log").getString("gov_status"));
        }
        // 4 staged rows after two passes, one apply and one download per channel.
        assertEquals(4, staged());
    }

    @Test
    public void incrementInitFileAndTableDownloads() {
        dk("5");
        // A log that already has task ZL1 and gov_status 6 is downloaded without an apply step,
        // and its staged row has inout "2".
        assertEquals("0000", down(log("inout:'5',taskno:'ZL1',gov_status:'6'")).getString("errcode"));
        assertEquals("2", last("rim_down_input").getString("inout"));
        // An init apply with null dates, followed by a download of the log it leaves newest,
        // brings the total to 3.
        InvoiceDownServiceFactory.newInstanceForInitApply(T).applyInputOutDownInvoice(null, log("inout:'6'"), null, "1",
                100L, T, null, null);
        assertEquals("0000", down(last("rim_down_log")).getString("errcode"));
        assertEquals(3, staged());
        dk("4");
        // json_tag lists invoice 2, and its staged row's invoice_json has fileType "xml".
        assertEquals("0000", down(log("inout:'7',json_tag:\"{invoices:[{invoiceNo:'2'}]}\"")).getString("errcode"));
        assertEquals("xml", JSON.parseObject(last("rim_down_input").getString("invoice_json")).getString("fileType"));
        dk("2");
        // The sync condition is a start and end date joined by a comma. With this and the file
        // download, the total reaches 6.
        assertEquals("0000", down(log("inout:'3',gov_status:'6',json_tag:\"{taxNo:'" + T
                + "',synctype:'04',synccondition:'2024-01-01,2024-01-31'}\"")).getString("errcode"));
        assertEquals(6, staged());
    }

    @Test
    public void initOrFileDownloadOnAChannelWithoutIt() {
        dk("4");
        // Init download (inout 6) is refused on dk 4 and file download (inout 7) on dk 5, each
        // with a description naming the tax number.
        assertEquals("税号[" + T + "]不支持初始化下载", down(log("inout:'6'")).getString("description"));
        dk("5");
        assertEquals("税号[" + T + "]不支持文件下载", down(log("inout:'7'")).getString("description"));
    }
}
