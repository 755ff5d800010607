/*
 * Runs NewEtaxDeductService, built directly for org 100, against a tax-cloud server started
 * in-process. setUp loads the 'aws' URL, a client row for org 100, and taxpayer rows for T, M and
 * X, each with an all_e_account. The server knows T, with four January items and invoice 3
 * selected in 202312, and M, which needs manual login. The tests cover login, including the
 * manual-login form, changing the period, listing, the statistics table, selection, past periods,
 * full download, drawback and invoice files. Server state carries across calls within a test.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Base64;
import java.util.Date;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.StandInFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.StandInStore;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import standin.cloud.TaxCloudServer;
import standin.cloud.TaxCloudState;

/**
 * The new e-tax channel against the stand-in: taxpayer T in 202401 with invoices 1, 2, 4 (4 selected) and customs
 * bill H1 in January, 3 selected in 202312; M must log in by hand.
 */
public class NewEtaxDeductServiceTest {

    static final String T = "91110000000000000X";
    private NewEtaxDeductService ne;

    @Before
    public void setUp() {
        StandInStore.clear();
        TaxCloudState.clear();
        String url = TaxCloudServer.start();
        StandInStore.load(ImcConfigUtil.CONFIG_ENTITY, JSON.parseArray("[{type:'aws',key:'url',value:'" + url + "'}]"));
        StandInStore.load(ImcConfigUtil.AWS_CONFIG_ENTITY, JSON.parseArray("[{org:{id:100},client_id:'c',client_secret:'s'}]"));
        // X has a config row but is not seeded on the server, so login("X") gives 2001.
        StandInStore.load(ImcConfigUtil.TAXPAYER_ENTITY, JSON.parseArray("[{tax_no:'" + T + "',dk_type:'4',"
                + "all_e_account:'a'},{tax_no:'M',all_e_account:'m'},{tax_no:'X',all_e_account:'x'}]"));
        // This fragment is shared by invoices 4 and 3, each followed by its own effective tax.
        String sel = "selected:'1',deductionPurpose:'1',effectiveTaxAmount:";
        TaxCloudState.seed(JSON.parseObject("{clients:[{client_id:'c',client_secret:'s'}],taxpayers:[{taxNo:'M',"
                + "manualLogin:true},{taxNo:'" + T + "',skssq:'202401',invoices:[{invoiceNo:'1',invoiceType:'26',"
                + "invoiceDate:'2024-01-05',invoiceAmount:100},{invoiceCode:'11',invoiceNo:'2',invoiceType:'4',"
                + "invoiceDate:'2024-01-06',invoiceAmount:200},{invoiceNo:'H1',customDeclarationNo:'H1',invoiceType:'21',"
                + "invoiceDate:'2024-01-07'},{invoiceNo:'4',invoiceType:'4',invoiceDate:'2024-01-08',invoiceAmount:10,"
                + sel + "1.3,selectPeriod:'202401'},{invoiceNo:'3',invoiceType:'4',invoiceDate:'2023-12-01',"
                + "invoiceAmount:50," + sel + "6.5,selectPeriod:'202312'}]}]}"));
        ne = new NewEtaxDeductService(100L);
    }

    static JSONObject body(String json) {
        return JSON.parseObject("{taxNo:'" + T + "'," + json + "}");
    }

    static String code(JSONObject result) {
        return result.getString("errcode");
    }

    @Test
    public void login() {
        assertEquals("202401", ne.login(T).getJSONObject("data").getString("skssq"));
        assertEquals("202401", DeductionConstant.getSkssq(T));
        // The plugin gets a view that records the forms it is asked to show.
        AbstractFormPlugin plugin = new AbstractFormPlugin() { };
        StandInFormView view = new StandInFormView();
        plugin.setView(view);
        // M needs manual login, so login returns 99711 and opens bdm_tax_login. The form gets 'm'
        // from M's all_e_account, and its close callback ends with the "Down" passed in.
        assertEquals("99711", code(ne.login("M", "Down", plugin)));
        JSONObject page = view.events().get(0);
        assertEquals("bdm_tax_login", page.getString("formId"));
        assertEquals("loginAfterDown", page.getString("closeCallBack"));
        assertEquals("m", page.getJSONObject("customParams").getString("account"));
        // An empty taxNo gives 0103.
        assertEquals("0103", code(ne.login("")));
        assertEquals("2001", code(ne.login("X")));
    }

    @Test
    public void taxPeriod() {
        // After the change, queryTaxperiod reports 202402. A missing period is refused with a
        // message, and month 13 gives 2002.
        assertEquals("0000", code(ne.changeTaxperiod(body("taxPeriod:'202402',status:'1'"))));
        assertEquals("202402", ne.queryTaxperiod(T).getJSONObject("data").getString("skssq"));
        assertEquals("变更后的所属期不能为空", ne.changeTaxperiod(body("")).getString("description"));
        assertEquals("2002", code(ne.changeTaxperiod(body("taxPeriod:'202413'"))));
    }

    @Test
    public void invoiceList() {
        // Only the January items fall in the range, in order 1, 2, 4, H1. Invoice 3 is dated
        // December and is left out. A request without sync options gives 2001.
        JSONObject result = ne.queryInvoices(body("synctype:'04',searchOpt:{startTime:'2024-01-01',endTime:'2024-01-31'}"));
        assertEquals("[\"1\",\"2\",\"4\",\"H1\"]", JSON.toJSONString(result.getJSONArray("data").stream()
                .map(i -> ((JSONObject) i).getString("invoiceNo")).toArray()));
        assertEquals("2001", code(ne.queryInvoices(body(""))));
    }

    @Test
    public void statisticsTable() {
        assertEquals("01", ne.getStatisticTable(body("")).getJSONObject("data").getString("createTjbbStatus"));
        JSONObject data = ne.createStatisticTable(body("")).getJSONObject("data");
        // Invoice 4 is the only one selected in 202401, so the table shows its tax of 1.3.
        assertEquals(1.3, data.getJSONArray("tjxx").getJSONObject(0).getDoubleValue("deductibleTax"), 0);
        assertEquals("0000", code(ne.cancelStatisticTable(body(""))));
        // After the cancel, a confirm without a password gives 2003. A confirm with a password
        // after a fresh create gives 0000 and status 05.
        assertEquals("2003", code(ne.confirmStatisticTable(body(""))));
        ne.createStatisticTable(body(""));
        assertEquals("0000", code(ne.confirmStatisticTable(body("password:'p'"))));
        assertEquals("05", ne.getStatisticTable(body("")).getJSONObject("data").getString("createTjbbStatus"));
        assertEquals("2001", code(ne.createStatisticTable(new JSONObject())));
        // Without taxNo, create gives 2001 and an async cancel gives 0201.
        assertEquals("0201", code(ne.cancelStatisticTable(JSON.parseObject("{asyncFlag:'1'}"))));
    }

    JSONObject select(String mode, String invoices) {
        return ne.gxInvoices(body("deductibleMode:'" + mode + "',invoices:" + invoices));
    }

    @Test
    public void selectInvoices() {
        // Both invoices succeed. Selecting invoice 2 again fails, and the description ends with
        // the invoice number.
        assertEquals(2, select("1", "[{invoiceNo:'1'},{invoiceCode:'11',invoiceNo:'2'}]").getJSONObject("data")
                .getJSONArray("success").size());
        assertEquals("发票已勾选:2", select("1", "[{invoiceNo:'2'}]").getJSONObject("data").getJSONArray("fail")
                .getJSONObject(0).getString("description"));
        assertEquals(1, select("-1", "[{invoiceNo:'1'}]").getJSONObject("data").getJSONArray("success").size());
        assertEquals(1, select("3", "[{invoiceNo:'1'}]").getJSONObject("data").getJSONArray("success").size());
        // With billType '1' the customs bill is matched by customDeclarationNo, and the result
        // reports it as invoiceNo H1.
        assertEquals("H1", ne.gxInvoices(body("deductibleMode:'4',billType:'1',invoices:[{customDeclarationNo:'H1'}]"))
                .getJSONObject("data").getJSONArray("success").getJSONObject(0).getString("invoiceNo"));
        // Four items are now selected in 202401: invoice 1 (mode 3), invoice 2, invoice 4 and H1.
        assertEquals(4, TaxCloudState.taxpayer(T).selectedIn("202401", null).size());
        // Mode 3 is refused for customs bills. Mode 1 with no invoices gives a parameter error.
        assertEquals("RPA不支持海关缴款书退税勾选", ne.gxInvoices(body("deductibleMode:'3',billType:'1',invoices:[{}]"))
                .getString("description"));
        assertEquals("参数错误", ne.gxInvoices(body("deductibleMode:'1'")).getString("description"));
    }

    @Test
    public void pastPeriods() {
        JSONObject result = ne.queryHistoryStatistics(T, "2023-12", true);
        assertEquals("3", result.getJSONArray("data").getJSONObject(0).getString("invoiceNo"));
        assertEquals(6.5, result.getJSONArray("tjxx").getJSONObject(0).getDoubleValue("deductibleTax"), 0);
        // A table lookup for the current period gives 2002 here. An empty taxNo gives 0201.
        assertEquals("2002", code(ne.queryHistoryStatisticsTable(T, "202401")));
        assertEquals("0201", code(ne.queryHistoryStatistics("", "2023-12")));
    }

    @Test
    public void fullInvoicesDrawbackAndFiles() {
        // pageSize 3 returns 3 rows, while totalElement reports all 4 January items. A missing
        // searchOpt is refused with a message.
        JSONObject full = ne.downFullInvoice(body("searchOpt:{startTime:'2024-01-01',endTime:'2024-01-31',pageSize:3}"));
        assertEquals(3, full.getJSONArray("data").size());
        assertEquals(4, full.getIntValue("totalElement"));
        assertEquals("查询参数不能为空", ne.downFullInvoice(body("")).getString("description"));

        select("3", "[{invoiceNo:'2'}]");
        // The drawback confirm is keyed to the current calendar month, so the expected period is
        // built from today's date.
        String month = DateUtils.format(new Date(), "yyyyMM");
        assertEquals(200, ne.getDrawbackStatisticTable(body("")).getJSONObject("data").getJSONArray("tjInfoArr")
                .getJSONObject(0).getIntValue("drawbackAmount"));
        assertEquals("0000", code(ne.drawbackStatisticConfirm(body("taxPeriod:'" + month + "'"))));
        // Confirming the same month a second time gives 2003.
        assertEquals("2003", code(ne.drawbackStatisticConfirm(body("taxPeriod:'" + month + "'"))));

        String batchNo = ne.applyInvoiceFile(body("invoices:[{invoiceNo:'2'}]")).getJSONObject("data").getString("batchNo");
        // downInvoiceFile returns each file Base64-encoded, and the decoded XML names invoice 2. A
        // missing batchNo is refused with a message.
        String xml = new String(Base64.getDecoder().decode(ne.downInvoiceFile(body("batchNo:'" + batchNo + "'"))
                .getJSONObject("data").getJSONArray("files").getJSONObject(0).getString("fileContent")));
        assertTrue(xml.contains("<invoiceNo>2</invoiceNo>"));
        assertEquals("批次号不能为空", ne.downInvoiceFile(body("")).getString("description"));
    }
}
