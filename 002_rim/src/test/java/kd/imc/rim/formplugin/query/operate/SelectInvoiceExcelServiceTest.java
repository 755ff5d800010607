/*
 * Walks the Excel selection flow of SelectInvoiceExcelService against a local tax-cloud server,
 * using one page whose view records every event. Each step is read by its position in that list,
 * and the steps build on each other. The service first gives the template, which the test fills
 * and uploads. This opens the deduct edit form with only the deductible invoice. The test then
 * fetches the result history, checks that bad uploads are refused, and confirms the selection,
 * which marks the cloud invoice selected. Last, the same upload as user 2 is refused.
 */
package kd.imc.rim.formplugin.query.operate;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.StandInFormView;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.StandInStore;
import standin.cloud.TaxCloudServer;
import standin.cloud.TaxCloudState;

/** Invoice 1 of S (new e-tax) is in the pool and in the cloud; invoice 2 is not deductible. */
public class SelectInvoiceExcelServiceTest {

    /**
     * Taxpayer number shared by the taxpayer config, both pool invoices and the cloud taxpayer, so
     * all three match on it.
     */
    static final String S = "91110000000000007S";

    /**
     * The caller closes the returned workbook, as the try-with-resources blocks below do.
     */
    static Workbook open(String path) throws Exception {
        return WorkbookFactory.create(new FileInputStream(path));
    }

    @Test
    public void templateUploadAndSubmit() throws Exception {
        StandInStore.clear();
        TaxCloudState.clear();
        StandInStore.load("imc_config", JSON.parseArray("[{type:'aws',key:'url',value:'" + TaxCloudServer.start() + "'}]"));
        StandInStore.load("imc_aws_config", JSON.parseArray("[{org:{id:1},client_id:'c',client_secret:'s'}]"));
        StandInStore.load("rim_taxpayer_config", JSON.parseArray("[{tax_no:'" + S + "',dk_type:'4',all_e_account:'a'}]"));
        // Fields shared by both invoice rows; each row appends its own deduction_flag, '1' for
        // invoice 1 and '0' for invoice 2.
        String inv = "invoice_code:'1',invoice_type:1004,buyer_tax_no:'" + S + "',org_id:1,delete:'1',deduction_flag:";
        StandInStore.load("rim_invoice", JSON.parseArray("[{id:1,invoice_no:'1'," + inv + "'1'},{id:2,invoice_no:'2'," + inv + "'0'}]"));
        // Only user 1 gets permission rows; the final step switches to user 2, who has none.
        StandInStore.load("perm_user_perm", JSON.parseArray("[{user_id:1,entity:'rim_invoice',perm_item:'excel_select',org_id:1},"
                + "{user_id:1,entity:'rim_invoice',perm_item:'47150e89000000ac'}]"));
        TaxCloudState.seed(JSON.parseObject("{clients:[{client_id:'c',client_secret:'s'}],taxpayers:[{taxNo:'" + S
                + "',skssq:'202401',invoices:[{invoiceCode:'1',invoiceNo:'1',invoiceType:'4'}]}]}"));
        AbstractListPlugin page = new AbstractListPlugin();
        page.getView().getFormShowParameter().getCustomParams().putAll(JSON.parseObject("{invoicetype:'0',querytype:'deduction'}"));
        // The list is fetched once and read by index after each call, so it must be the view's
        // live list, which grows as events are shown.
        var shown = ((StandInFormView) page.getView()).events();
        SelectInvoiceExcelService service = new SelectInvoiceExcelService("excel_select_upload", page);

        service.operate();
        File upload = File.createTempFile("select", ".xlsx");
        try (Workbook wb = open(shown.get(0).getString("url")); FileOutputStream out = new FileOutputStream(upload)) {
            assertEquals(4, wb.getSheetAt(0).getRow(0).getPhysicalNumberOfCells());
            // Rows "1" and blank go right after the last row; "2" skips one, so the data rows land
            // at indexes 1, 2 and 4.
            for (String no : new String[]{"1", "", "2"}) {
                // a blank row before the last one
                Row row = wb.getSheetAt(0).createRow(wb.getSheetAt(0).getLastRowNum() + ("2".equals(no) ? 2 : 1));
                row.createCell(0).setCellValue("Y");
                row.createCell(1).setCellValue("1");
                row.createCell(2).setCellValue(no);
            }
            wb.write(out);
        }
        // The event's argument array carries the uploaded file paths, one path here.
        service.afterUpload(new UploadEvent(page, new Object[]{upload.getPath()}));
        JSONArray invoices = shown.get(1).getJSONObject("customParams").getJSONArray("invoices");
        // Event 1 opens rim_deduct_edit with a single invoice, because invoice 2 is not
        // deductible; event 2 reports success.
        assertEquals("rim_deduct_edit 1 success", shown.get(1).get("formId") + " " + invoices.size() + " " + shown.get(2).get("kind"));
        new SelectInvoiceExcelService("excel_select_result", page).operate();
        // Two files at once and a non-xlsx file each produce an error event, at indexes 4 and 5.
        service.afterUpload(new UploadEvent(page, new Object[]{"a.xlsx", "b.xlsx"}));
        service.afterUpload(new UploadEvent(page, new Object[]{"a.txt"}));
        assertEquals("error error", shown.get(4).get("kind") + " " + shown.get(5).get("kind"));
        // Event 3, from the excel_select_result call, carries the history as JSON; its first
        // entry's path is the result workbook.
        String history = shown.get(3).getJSONObject("customParams").getString("result");
        try (Workbook result = open(JSON.parseArray(history).getJSONObject(0).getString("path"))) {
            // Row 0 of the result has 6 cells and row 1 has 4, as uploaded. Row 4, the upload's
            // last data row, has 5.
            assertEquals("6 4 5", result.getSheetAt(0).getRow(0).getPhysicalNumberOfCells() + " "
                    + result.getSheetAt(0).getRow(1).getPhysicalNumberOfCells() + " " + result.getSheetAt(0).getRow(4).getPhysicalNumberOfCells());
        }

        // Passes the invoices from event 1 back as the callback data, as the closing edit form
        // would.
        service.closedCallBack(new ClosedCallBackEvent("excel_select_upload", JSON.parseObject("{invoices:" + invoices + "}")));
        assertEquals("success", shown.get(6).getString("kind"));
        assertEquals("1", TaxCloudState.taxpayer(S).getInvoices().get(0).getString("selected"));

        // user 2 holds no permission: the same upload is refused
        RequestContext user1 = RequestContext.copyAndSet(RequestContext.get());
        // The user is switched on the current context; the finally block puts user 1's copy back,
        // so a failing upload cannot leave user 2 in place.
        RequestContext.get().setUserId("2");
        try {
            service.afterUpload(new UploadEvent(page, new Object[]{upload.getPath()}));
        } finally {
            RequestContext.copyAndSet(user1);
        }
        // The refused upload ends the list with an error, at 10 events in all.
        assertEquals("error 10", shown.get(shown.size() - 1).get("kind") + " " + shown.size());
    }
}
