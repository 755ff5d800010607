/*
 * Drives the batch deduction list page on StandInStore and the TaxCloudServer, whose state
 * TaxCloudState seeds. setUp loads the cloud and Bw configs, two batch rows and one seeded invoice
 * per taxpayer. run selects rows and fires one operation, returning only the view events that call
 * added. The main test walks an empty selection, the login form for the manual-login taxpayer, the
 * close callback that goes on with the batch, and the result view's filter. A second test checks
 * that the log list cancels its own opening.
 */
package kd.imc.rim.formplugin.deduction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.StandInFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.StandInStore;
import kd.imc.rim.common.utils.DateUtils;
import standin.cloud.TaxCloudServer;
import standin.cloud.TaxCloudState;

/** Enterprise 1 on Bw (B), 2 on the new e-tax channel (E, logs in by hand); each with a selected invoice. */
public class BatchDeductTest {

    /**
     * setUp gives B dk_type 6 and E dk_type 4 with an all-e account, and seeds E with manualLogin
     * true.
     */
    static final String B = "91110000000000006B", E = "91330000000000004E";

    @Before
    public void setUp() {
        StandInStore.clear();
        TaxCloudState.clear();
        String url = TaxCloudServer.start();
        load("imc_config", "{type:'aws',key:'url',value:'" + url + "'},{type:'bw',key:'url',value:'" + url
                + "'},{type:'bw',key:'app_key',value:'c'},{type:'bw',key:'app_secret',value:'s'}");
        load("imc_aws_config", "{org:{id:100},client_id:'c',client_secret:'s'}");
        load("rim_taxpayer_config", "{tax_no:'" + B + "',dk_type:'6'},{tax_no:'" + E + "',dk_type:'4',all_e_account:'a'}");
        load("rim_batch_deduct", "{id:1,userorg:{taxpayer_org:100,taxpayer_tax_no:'" + B + "'}},"
                + "{id:2,userorg:{taxpayer_org:100,taxpayer_tax_no:'" + E + "'}}");
        // Shared tail of each seeded taxpayer: period 202401 and one invoice already selected in
        // 202401. It closes both the invoices array and the taxpayer object, so the seed string
        // only adds the next taxpayer's opening and the final closing bracket.
        String inv = "',skssq:'202401',invoices:[{invoiceNo:'1',selected:'1',deductionPurpose:'1',selectPeriod:'202401'}]}";
        TaxCloudState.seed(JSON.parseObject("{clients:[{client_id:'c',client_secret:'s'}],taxpayers:[{taxNo:'" + B
                + inv + ",{manualLogin:true,taxNo:'" + E + inv + "]}"));
    }

    static void load(String entity, String rows) {
        StandInStore.load(entity, JSON.parseArray("[" + rows + "]"));
    }

    static String run(AbstractListPlugin page, String key, Object... rows) {
        var events = ((StandInFormView) page.getView()).events();
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (Object row : rows) {
            selected.add(new ListSelectedRow(row));
        }
        ((BillList) page.getControl("billlistap")).setSelectedRows(selected);
        // Marks the event count before the operation, so the returned string holds only this
        // call's events and not those of earlier calls.
        int from = events.size();
        page.afterDoOperation(new AfterDoOperationEventArgs(key));
        return events.subList(from, events.size()).toString();
    }

    @Test
    public void batchDeductThroughTheLoginLoop() {
        // A preloaded log row of operate_type 9, created now by user 1. It stays first in
        // rim_select_log, which is why the status check below skips one row.
        load("rim_select_log", "{creater:{id:1},operate_type:'9',create_time:'" + DateUtils.format(new Date()) + "'}");
        BatchDeductListPlugin page = new BatchDeductListPlugin();
        page.afterCreateNewData(null);
        assertTrue(run(page, "batch_deduct").contains("请选择要执行的数据。"));
        // With both rows selected, the page opens a form whose close callback id is
        // deduct_login_batch_deduct.
        assertTrue(run(page, "batch_deduct", 1L, 2L).contains("\"closeCallBack\":\"deduct_login_batch_deduct\""));
        TaxCloudState.taxpayer(E).setLoggedIn(true); // the user logs in on the page
        // Simulates that form closing with no return data; the page takes up the batch from here.
        page.closedCallBack(new ClosedCallBackEvent("deduct_login_batch_deduct", null));
        String shown = ((StandInFormView) page.getView()).events().toString();
        assertTrue(shown.startsWith("[{\"kind\":\"badge\",\"control\":\"toolbarap\",\"item\":\"view_result\",\"count\":1"));
        assertTrue(shown.contains("\"count\":3") && shown.contains("批量处理中"));
        // Each row logged by the batch, read as handle_status followed by statistics_status; both
        // rows give the same string.
        assertEquals("[105, 105]", StandInStore.rows("rim_select_log").stream().skip(1).map(r -> r.getString(
                "handle_status") + r.getString("statistics_status")).toList().toString());
        // The batch left E's table status for 202401 in TaxCloudState at 2.
        assertEquals("2", TaxCloudState.taxpayer(E).getTableStatus("202401"));
        // The result view opens filtered to the creator, user 1.
        assertTrue(run(page, "view_result").contains("\"filters\":[\"(creater.id = 1)\""));
    }

    @Test
    public void resultListRefusedByTheLicence() {
        BatchDeductLogListPlugin page = new BatchDeductLogListPlugin();
        PreOpenFormEventArgs open = new PreOpenFormEventArgs(page.getView().getFormShowParameter());
        page.preOpenForm(open); // the licence is refused: the list does not open
        assertTrue(open.isCancel());
    }
}
