/*
 * Builds OFD packages in memory with ofdrw-layout for the tests. pagesOfd and invoicePage supply
 * page text in the x,y,text form that ofd lays out on A4 pages, and invoiceXml supplies an invoice
 * attachment whose values match invoicePage. ofd stores at most one attachment, through a
 * temporary file that is deleted afterwards.
 */
package kd.imc.aws.ofd.util.ofd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.ofdrw.core.basicType.ST_Loc;
import org.ofdrw.layout.OFDDoc;
import org.ofdrw.layout.PageLayout;
import org.ofdrw.layout.VirtualPage;
import org.ofdrw.layout.edit.Attachment;
import org.ofdrw.layout.element.Paragraph;
import org.ofdrw.layout.element.Position;

/**
 * 测试用：在内存中生成 OFD (ofdrw-layout)
 */
public class OfdTestFiles {

    /** 普通 OFD：pages 页，每页一行文字 "第i页" */
    public static byte[] pagesOfd(int pages) {
        String[][] texts = new String[pages][];
        for (int i = 0; i < pages; i++) {
            // Each page gets one line at 20 mm by 20 mm; pages of 0 gives an OFD with no pages.
            texts[i] = new String[]{"20,20,第" + (i + 1) + "页 page " + (i + 1)};
        }
        return ofd(null, null, texts);
    }

    /** 发票数据附件 (OfdReadUtil 的格式)，root 为 "EInvoice" 时是全电票 */
    public static String invoiceXml(String root, String invoiceNo) {
        // invoiceNo and root are spliced into the text as they are, without XML escaping.
        return "<" + root + "><DocID>01</DocID><InvoiceCode>011002</InvoiceCode><InvoiceNo>" + invoiceNo
                + "</InvoiceNo><IssueDate>2023年01月02日</IssueDate><TaxExclusiveTotalAmount>100.00</TaxExclusiveTotalAmount>"
                + "<TaxInclusiveTotalAmount>113.00</TaxInclusiveTotalAmount><TaxTotalAmount>13.00</TaxTotalAmount>"
                + "<Seller><SellerName>销方</SellerName><SellerTaxID>91S</SellerTaxID></Seller>"
                + "<Buyer><BuyerName>购方</BuyerName><BuyerTaxID>91B</BuyerTaxID></Buyer></" + root + ">";
    }

    /** 发票页面文字 (购买方在上、销售方在下)，值与 invoiceXml 相同 */
    public static String[] invoicePage(String invoiceNo) {
        // Labels sit at x 20 and values at x 80 or 140, with the buyer rows at y 30 and 36 above
        // the seller rows at y 70 and 76.
        return new String[]{"20,10,发票代码：011002", "80,10,发票号码：" + invoiceNo, "20,16,开票日期：", "80,16,2023年01月02日",
                "20,30,名 称：", "80,30,购方", "20,36,纳税人识别号：91B", "20,50,合 计", "80,50,¥100.00", "140,50,¥13.00",
                "20,56,价税合计(大写)", "80,56,壹佰壹拾叁圆整", "140,56,(小写)¥113.00", "20,70,名 称：销方", "20,76,纳税人识别号：", "80,76,91S"};
    }

    /**
     * 生成 OFD
     *
     * @param attName  附件文件名，null 不带附件
     * @param attText  附件内容 (UTF-8)
     * @param pageTexts 每页的文字，每项 "x,y,文字" (mm，文字顶端)
     */
    public static byte[] ofd(String attName, String attText, String[]... pageTexts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Path tmp = null;
        try {
            try (OFDDoc doc = new OFDDoc(out)) {
                for (String[] texts : pageTexts) {
                    VirtualPage page = new VirtualPage(PageLayout.A4());
                    for (String t : texts) {
                        // A limit of 3 keeps any commas after the second one inside the text.
                        String[] s = t.split(",", 3);
                        // The second argument is the font size, 4 mm; with the 60 mm width set
                        // next, longer text wraps onto further lines.
                        Paragraph p = new Paragraph(s[2], 4d);
                        p.setPosition(Position.Absolute).setX(Double.valueOf(s[0])).setY(Double.valueOf(s[1])).setWidth(60d);
                        page.add(p);
                    }
                    doc.addVPage(page);
                }
                if (attName != null) {
                    // A fresh temporary directory per call holds the file under attName; attText
                    // must be non-null here.
                    tmp = Files.createTempDirectory("att").resolve(attName);
                    Files.write(tmp, attText.getBytes(StandardCharsets.UTF_8));
                    Attachment att = new Attachment(attName, tmp);
                    doc.addAttachment(att);
                    // ofdrw-layout 写成 "/Res/..."，按包根解析时找不到，改为相对 Doc_0 的路径
                    att.getAttachment().setFileLoc(ST_Loc.getInstance("Res/" + attName));
                }
            }
            // Read only after the inner try has closed the document, so the written package is
            // complete.
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            if (tmp != null) {
                // The file is deleted first because File.delete removes a directory only when it
                // is empty.
                tmp.toFile().delete();
                tmp.getParent().toFile().delete();
            }
        }
    }
}
