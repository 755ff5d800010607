/*
 * Tests DeductionUtils: ticket input tax by date, helpers for collected invoices, showResult on a
 * list plug-in's view, and eTaxClientLogin with retry lockout. The store tests use
 * DeductLocalTest's load and seed helpers and its taxpayer T.
 */
package kd.imc.rim.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.form.StandInFormView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.StandInStore;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.deduction.DeductLocalTest;
import standin.cloud.TaxCloudState;

public class DeductionUtilsTest {

    @Test
    public void travelTicketInputTax() {
        Date day = DateUtils.stringToDate("2020-12-01");
        BigDecimal hundred = new BigDecimal("100");
        assertEquals("8.26", DeductionUtils.trainTaxAmountByInvoiceDate(day, hundred, "A", "1", "S1", "S2", "1").toString());
        // A 香港 station makes the train result null instead of an amount.
        assertNull(DeductionUtils.trainTaxAmountByInvoiceDate(day, hundred, "A", "1", "香港", "S2", "1"));
        assertEquals("86.70", DeductionUtils.airTaxAmountByInvoiceDate(day, new BigDecimal("1000"), new BigDecimal("50"),
                "A", null, null, null, "S1", "S2").toString());
    }

    @Test
    public void collectedInvoiceHelpers() {
        StandInStore.clear();
        // update_delete '0' and two check results. deleteCheckCache for invoice 9 leaves one row.
        DeductLocalTest.load("imc_config", "{type:'rim_deduction',key:'update_delete',value:'0'}");
        DeductLocalTest.load("rim_check_result", "{invoice_code:'1',invoice_no:'8'},{invoice_code:'2',invoice_no:'9'}");
        JSONObject invoice = JSON.parseObject("{invoiceNo:'9',invoiceStatus:'1',buyerName:'B'}");
        DeductionUtils.deleteCheckCache(invoice, InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode());
        // buyerName B is kept and buyerTaxNo T1 is added. After setTaxDownCollectInfo, delete
        // reads 99.
        DeductionUtils.addBuyerInfo(invoice, "T1", "A", "1");
        DeductionUtils.setTaxDownCollectInfo(invoice);
        assertEquals(1, StandInStore.rows("rim_check_result").size());
        assertEquals("B/T1/99", invoice.get("buyerName") + "/" + invoice.get("buyerTaxNo") + "/" + invoice.get("delete"));
    }

    /**
     * Puts the title and result JSON in a new view's page cache, calls showResult, and joins each
     * recorded event as kind:text.
     */
    private static String show(String result) {
        AbstractListPlugin plugin = new AbstractListPlugin() { };
        StandInFormView view = new StandInFormView();
        plugin.setView(view);
        view.getPageCache().put("deduct_title", "勾选");
        view.getPageCache().put("operation_result", result);
        DeductionUtils.showResult(plugin);
        return view.events().stream().map(e -> e.getString("kind") + ":" + e.get("text")).collect(Collectors.joining(","));
    }

    @Test
    public void showResultOnAListPage() {
        // Errcode 0000 records operationResult, clearSelection and refresh, all with null text.
        assertEquals("operationResult:null,clearSelection:null,refresh:null",
                show("{errcode:'0000',message:'a\\nb',successNum:1,failNum:1}"));
        assertEquals("tip:操作失败:x", show("{errcode:'0202',description:'x'}"));
    }

    @Test
    public void eTaxClientLoginWithLockout() {
        String t = DeductLocalTest.T;
        // The seeded taxpayer is not logged in and needs manual login, so the first call returns
        // 99711.
        DeductLocalTest.seed("4", ",loggedIn:false,manualLogin:true");
        // One sleep and at most two retries, which the loop below depends on.
        DeductLocalTest.load("imc_config", "{type:'rim_deduction',key:'all_e_login_sleep_times',value:'1'},"
                + "{type:'rim_deduction',key:'e_login_retry_times',value:'2'}");
        DeductLocalTest.load("rim_taxpayer_config", "{tax_no:'X1',all_e_account:'a2'}");
        // Clears X1's cached login state, so the count starts fresh.
        CacheHelper.remove("e_down_login_X1");
        assertEquals("99711", DeductionUtils.eTaxClientLogin(100L, t).getString("errcode"));
        TaxCloudState.taxpayer(t).setLoggedIn(true);
        assertEquals("0000", DeductionUtils.eTaxClientLogin(100L, t).getString("errcode"));
        // unknown to the channel: two failures, then locked
        for (String errcode : new String[]{"2001", "2001", "0001"}) {
            // With e_login_retry_times 2, the third call returns 0001 instead of 2001.
            assertEquals(errcode, DeductionUtils.eTaxClientLogin(100L, "X1").getString("errcode"));
        }
    }
}
