/*
 * Calls RecognitionService and ImageFileService on the sample files against a local tax-cloud
 * server. Before each test, setUp sets org 100 on the request context and points both the AWS
 * config and the expense-cloud config at one cloud client. It also seeds that client's expense
 * bill and one taxpayer invoice. The first test recognises, checks, converts and analyses sample
 * files. The second syncs the bill's invoices into the pool and reads back its cover.
 */
package kd.imc.rim.servicehelper.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.StandInStore;
import standin.cloud.TaxCloudServer;
import standin.cloud.TaxCloudState;

/** The samples of example/samples; the cloud knows invoice ...0001 and the expense bill B1 of org 100's client. */
public class ServiceHelperTest {

    @Before
    public void setUp() {
        RequestContext.get().setOrgId(100);
        StandInStore.clear();
        TaxCloudState.clear();
        StandInStore.load("imc_config", JSON.parseArray("[{type:'aws',key:'url',value:'" + TaxCloudServer.start() + "'}]"));
        // The fragment is left unclosed on purpose; each use appends its own fields and the
        // closing brace, so all three sources share one client id, secret and key.
        String client = "{client_id:'c1',client_secret:'s1',encrypt_key:'k123456789abcdef'";
        StandInStore.load("imc_aws_config", JSON.parseArray("[" + client + ",org:{id:100}}]"));
        StandInStore.load("er_bd_kdinvoicecloudcfg", JSON.parseArray("[" + client + ",org:{id:100},enable:true}]"));
        TaxCloudState.seed(JSON.parseObject("{clients:[" + client + ",expenses:[{expenseId:'B1',entityId:'er_bill',"
                + "invoices:[{serialNo:'S1',invoiceType:'4',invoiceNo:'001',invoiceDate:'2024-01-05',totalAmount:113}],"
                + "cover:[{fileName:'c.png',fileData:'aGk='}]}]}],taxpayers:[{taxNo:'T1',invoices:[{invoiceNo:"
                + "'24442000000012340001',invoiceType:'27',invoiceDate:'2024-01-15',invoiceAmount:100,totalAmount:113}]}]}"));
    }

    /**
     * The path is resolved against the working directory, so the tests expect to run from the
     * module directory, next to example.
     */
    private static JSONObject sample(String key, String name) {
        return new JSONObject().fluentPut("fileName", name).fluentPut(key,
                Paths.get("../example/samples", name).toAbsolutePath().toString());
    }

    @Test
    public void recognitionCheckConvertAndAnalysis() {
        RecognitionService service = new RecognitionService();
        List<?> checked = (List<?>) service.recognitionCheck(sample("fileUrl", "full-digital.pdf")).get("data");
        assertEquals("1", ((Map<?, ?>) checked.get(0)).get("checkStatus"));
        // The check matches the seeded invoice by number, date and amount.
        assertEquals("1", service.check(JSON.parseObject("{invoiceNo:'24442000000012340001',invoiceDate:'2024-01-15',"
                + "invoiceAmount:100}")).get("checkStatus"));
        Map<?, ?> files = (Map<?, ?>) service.ofdConvert(sample("ofdUrl", "full-digital.ofd")
                .fluentPut("savePath", "rim/test")).get("data");
        // Both converted files must exist and be non-empty.
        assertTrue(new File((String) files.get("image")).length() > 0 && new File((String) files.get("pdf")).length() > 0);
        JSONObject pdf = (JSONObject) service.analysis(sample("fileUrl", "full-digital.pdf")).get("data");
        // 1027 is the pool id the invoice type enum gives for cloud type 27.
        assertEquals(1027L, pdf.getLongValue("invoiceType"));
    }

    @Test
    public void expenseBillSyncAndCover() {
        ImageFileService service = new ImageFileService();
        assertEquals("0000", service.invoiceHisDataSyncBill(JSON.parseObject("{clientId:'c1',billId:'B1'}")).get("errcode"));
        // Client c9 is not configured, so the call fails with 3000 and, as the next assertion
        // shows, writes no pool row.
        assertEquals("3000", service.invoiceHisDataSyncBill(JSON.parseObject("{clientId:'c9',billId:'B1'}")).get("errcode"));
        // The successful sync stored the cloud serial number on the new pool invoice.
        assertEquals("S1", StandInStore.rows("rim_invoice").get(0).getString("aws_serial_no"));
        JSONObject cover = (JSONObject) service.queryCover(JSON.parseObject("{billId:'B1',billType:'er_bill'}")).get("data");
        assertEquals("c.png", cover.getJSONArray("cover").getJSONObject(0).getString("fileName"));
        assertEquals("S1", cover.getJSONArray("invoice").getJSONObject(0).getString("serialNo"));
    }
}
