/*
 * Runs EInvoiceZipXmlDealService.analysisAndCheckSave on sample ZIP and XML files against a server
 * seeded for T1 with one invoice. Results come back as the returned JSON and, when a listener is
 * passed, as RecognitionListenerResult objects. The saved pool invoices are read from rim_invoice.
 */
package kd.imc.rim.common.service;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.StandInStore;
import kd.imc.rim.common.invoice.recognition.listener.RecognitionListenerResult;
import standin.cloud.TaxCloudServer;
import standin.cloud.TaxCloudState;

/** The full-digital XML and ZIP of example/samples, checked against the invoice-cloud stand-in. */
public class EInvoiceZipXmlDealServiceTest {

    public static String sample(String name) {
        // The path is relative to the working directory, so the tests must run from a folder that
        // sits beside example.
        return Paths.get("../example/samples", name).toAbsolutePath().toString();
    }

    /** The cloud knows invoice 24442000000012340001 of the samples, not ...0002. */
    @Before
    public void setUp() {
        StandInStore.clear();
        TaxCloudState.clear();
        // Sets the aws url, and client c1/s1 for org 100, the org passed to every call below.
        StandInStore.load("imc_config", JSON.parseArray("[{type:'aws',key:'url',value:'" + TaxCloudServer.start() + "'}]"));
        StandInStore.load("imc_aws_config", JSON.parseArray("[{org:{id:100},client_id:'c1',client_secret:'s1'}]"));
        TaxCloudState.seed(JSON.parseObject("{clients:[{client_id:'c1',client_secret:'s1'}],taxpayers:[{taxNo:'T1',"
                + "invoices:[{invoiceNo:'24442000000012340001',invoiceType:'27',invoiceDate:'2024-01-15',"
                + "invoiceAmount:100,totalAmount:113}]}]}"));
    }

    @Test
    public void zipAndXmlAreCheckedAndSaved() {
        List<RecognitionListenerResult> heard = new ArrayList<>();
        // heard::add collects each listener result. The later calls pass null as the listener.
        JSONObject result = EInvoiceZipXmlDealService.analysisAndCheckSave(sample("full-digital.zip"), "e.zip", 100L,
                new JSONObject(), heard::add);
        assertEquals("0000", result.getString("errcode"));
        JSONArray invoices = heard.get(0).getInvoices();
        // The known invoice checks with status "1". The unknown one gets errcode 0009.
        assertEquals("1", invoices.getJSONObject(0).getString("checkStatus"));
        assertEquals("0009", invoices.getJSONObject(1).getString("errcode"));
        // the xml of the first invoice again: its row is updated
        EInvoiceZipXmlDealService.analysisAndCheckSave(sample("full-digital.xml"), "e.xml", 100L, new JSONObject(), null);
        List<DynamicObject> rows = StandInStore.rows("rim_invoice");
        // Still two rows after the XML: the repeated invoice updates its row instead of adding
        // one.
        assertEquals(2, rows.size());
        assertEquals("1", rows.get(0).getString("check_status"));
        assertEquals("2", rows.get(1).getString("check_status"));
        // the invoice whose check failed keeps the xml's items and date in the pool's form
        assertEquals("2024-01-15", rows.get(1).getString("invoice_date"));
        // The item's tax_amount is kept with two decimals, "13.00".
        assertEquals("13.00", rows.get(1).getDynamicObjectCollection("items").get(0).getString("tax_amount"));
    }

    @Test
    public void noNameOrNoXmlGiveTheirCodes() {
        String url = sample("full-digital.xml");
        // An empty file name gives 0001, and a .txt name gives 0003.
        assertEquals("0001", EInvoiceZipXmlDealService.analysisAndCheckSave(url, "", 100L, new JSONObject(), null)
                .getString("errcode"));
        assertEquals("0003", EInvoiceZipXmlDealService.analysisAndCheckSave(url, "e.txt", 100L, new JSONObject(), null)
                .getString("errcode"));
    }
}
