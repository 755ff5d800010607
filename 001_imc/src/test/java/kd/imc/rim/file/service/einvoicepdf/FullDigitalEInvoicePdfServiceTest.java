/*
 * Renders fully digital invoices with FullDigitalEInvoicePdfService and reads the PDFs back with
 * PDFBox to check page count, page text, text order and page height. The invoice helper builds the
 * input, and pageText extracts one page. One test passes an unsupported type and expects null.
 */
package kd.imc.rim.file.service.einvoicepdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.imc.rim.file.service.einvoicepdf.dto.FullDigitalEInvoice;
import kd.imc.rim.file.service.einvoicepdf.dto.FullDigitalEInvoiceItem;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;

public class FullDigitalEInvoicePdfServiceTest {

    /**
     * 每行一个明细"品名NN"，金额100、税率13%；第3行为免税且没有税额（遍历明细键时会补入taxAmount）。
     */
    private static FullDigitalEInvoice invoice(String type, int itemCount) {
        FullDigitalEInvoice invoice = new FullDigitalEInvoice();
        invoice.setInvoiceType(type);
        invoice.setInvoiceNo("24442000000012345678");
        invoice.setIssueTime(new Date());
        invoice.setBuyerName("北京甲科技有限公司");
        invoice.setBuyerTaxNo("91110108MA01ABCD2X");
        invoice.setSalerName("广州乙贸易有限公司");
        invoice.setSalerTaxNo("91440101MA5XYZ123Q");
        invoice.setDrawer("张三");
        List<FullDigitalEInvoiceItem> items = new ArrayList<>();
        for (int i = 1; i <= itemCount; i++) {
            FullDigitalEInvoiceItem item = new FullDigitalEInvoiceItem();
            // Two-digit numbering stops one name from containing another, as 品名1 would be found
            // inside 品名10.
            item.setGoodsName(String.format("品名%02d", i));
            item.setQuantity("1");
            item.setUnitPrice("100.00");
            item.setDetailAmount("100.00");
            item.setTaxRate("0.13");
            if (i == 3) {
                item.setZeroTaxRateFlag("1");
            } else {
                item.setTaxAmount("13.00");
            }
            items.add(item);
        }
        invoice.setItemList(items);
        // Fixed totals, not summed from the items; the page shows 1230.00 and its capital form.
        invoice.setInvoiceAmount(new BigDecimal("1100.00"));
        invoice.setTotalTaxAmount(new BigDecimal("130.00"));
        invoice.setTotalAmount(new BigDecimal("1230.00"));
        return invoice;
    }

    private static String pageText(PDDocument doc, int page) throws Exception {
        PDFTextStripper stripper = new PDFTextStripper();
        // Page numbers are 1-based here; setting start and end to the same page restricts the text
        // to it.
        stripper.setStartPage(page);
        stripper.setEndPage(page);
        return stripper.getText(doc);
    }

    @Test
    public void threeItemsGiveOnePageWithPartiesItemsAndTotals() throws Exception {
        // Type 81 with three rows fits on one page.
        byte[] pdf = new FullDigitalEInvoicePdfService().createPdf(invoice("81", 3));
        try (PDDocument doc = PDDocument.load(pdf)) {
            assertEquals(1, doc.getNumberOfPages());
            String text = pageText(doc, 1);
            // 壹仟贰佰叁拾圆整 is the capital form of the 1230.00 total, and 免税 stands for the third row's
            // exempt rate.
            for (String expected : new String[]{"北京甲科技有限公司", "广州乙贸易有限公司", "品名03", "免税", "¥1230.00", "壹仟贰佰叁拾圆整"}) {
                // The expected string doubles as the failure message.
                assertTrue(expected, text.contains(expected));
            }
        }
    }

    @Test
    public void sixtyItemsGiveTwoPagesEachWithItsOwnRows() throws Exception {
        // Type 82 with sixty rows.
        byte[] pdf = new FullDigitalEInvoicePdfService().createPdf(invoice("82", 60));
        try (PDDocument doc = PDDocument.load(pdf)) {
            assertEquals(2, doc.getNumberOfPages());
            String first = pageText(doc, 1);
            String second = pageText(doc, 2);
            assertTrue(first.contains("品名47"));
            // Rows 1 to 47 fill the first page and row 48 onward moves to the second, with no row
            // repeated.
            assertFalse(first.contains("品名48"));
            assertTrue(second.contains("品名48") && second.contains("品名60"));
            assertFalse(second.contains("品名01"));
        }
    }

    /**
     * 货物运输每项一行，页高增加两行及5mm，合计在各项之下（多页时小计在其上）；建筑服务写在备注栏，页高不变。
     */
    @Test
    public void specialBusinessBlock() throws Exception {
        FullDigitalEInvoice cargo = invoice("82", 2);
        // Special type 04 adds one row per vehicle entry.
        cargo.setSpecialType("04");
        List<Map<String, String>> entries = new ArrayList<>();
        for (String plate : new String[]{"粤A12345", "粤A67890"}) {
            Map<String, String> entry = new HashMap<>();
            entry.put("transportType", "公路运输");
            entry.put("licensePlate", plate);
            entries.add(entry);
        }
        cargo.setSpecialList(entries);
        // Seventy rows force a second page, where a subtotal line is expected.
        FullDigitalEInvoice longCargo = invoice("82", 70);
        longCargo.setSpecialType("04");
        longCargo.setSpecialList(entries);
        FullDigitalEInvoice construction = invoice("81", 1);
        construction.setSpecialType("03");
        // Special type 03 puts the project name into the remarks.
        construction.setSpecialList(Collections.singletonList(Collections.singletonMap("projectName", "办公楼装修工程")));
        PDFTextStripper stripper = new PDFTextStripper();
        // Sorting by position makes text order follow the page layout, so the indexOf comparisons
        // check vertical order.
        stripper.setSortByPosition(true);
        try (PDDocument doc = PDDocument.load(new FullDigitalEInvoicePdfService().createPdf(cargo));
             PDDocument doc2 = PDDocument.load(new FullDigitalEInvoicePdfService().createPdf(construction));
             PDDocument doc3 = PDDocument.load(new FullDigitalEInvoicePdfService().createPdf(longCargo))) {
            // A 140 mm base plus 2 × 4.5 mm for the two vehicle rows plus 5 mm is 154 mm, about
            // 436.5 pt at 72 pt per 25.4 mm.
            assertEquals((140 + 2 * 4.5 + 5) / 25.4 * 72, doc.getPage(0).getMediaBox().getHeight(), 0.5);
            String text = stripper.getText(doc);
            // The vehicle heading comes first, then the plates in list order, then the total
            // amount below them.
            assertTrue(text, text.indexOf("运输工具牌号") < text.indexOf("粤A12345")
                    && text.indexOf("粤A12345") < text.indexOf("粤A67890") && text.indexOf("粤A67890") < text.indexOf("¥1100.00"));
            // Construction details leave the height at 140 mm, about 396.9 pt.
            assertEquals(140 / 25.4 * 72, doc2.getPage(0).getMediaBox().getHeight(), 0.5);
            assertTrue(stripper.getText(doc2).contains("办公楼装修工程"));
            // The same stripper now reads from page 2 to the end of the long cargo invoice.
            stripper.setStartPage(2);
            String last = stripper.getText(doc3);
            // The first 小, from the subtotal, comes before the transport block heading.
            assertTrue(last, last.indexOf("小") < last.indexOf("运输工具种类"));
        }
    }

    @Test
    public void unknownInvoiceTypeGivesNull() {
        // Type 04 is not rendered by this service, which returns null.
        assertNull(new FullDigitalEInvoicePdfService().createPdf(invoice("04", 1)));
    }
}
