/*
 * Reads invoice data out of OFD packages built by OfdTestFiles in four ways: from an XML
 * attachment, from page text positions when there is no attachment, in the fully digital form, and
 * from an XBRL attachment. Each invoice case compares ten fields joined by fields.
 */
package kd.imc.aws.ofd.util.ofd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONObject;

import kd.imc.aws.ofd.config.exception.ReadException;

import org.junit.Test;

public class OfdUtilReadTest {

    /**
     * A minimal XBRL instance, used as the only attachment where no invoice XML exists.
     */
    private static final String XBRL = "<xbrli:xbrl xmlns:xbrli=\"http://www.xbrl.org/2003/instance\"><a>1</a></xbrli:xbrl>";

    @Test
    public void invoiceData() {
        byte[] ofd = OfdTestFiles.ofd("invoice.xml", OfdTestFiles.invoiceXml("Invoice", "12345678"), new String[0]);
        JSONObject dto = OfdUtil.getInvoiceJSON(ofd).getJSONObject("ofdInvoiceMap");
        assertEquals("12345678|011002|2023年01月02日|100.00|113.00|13.00|销方|91S|购方|91B", fields(dto));
        // An OFD whose only attachment is XBRL yields no invoice map.
        assertNull(OfdUtil.getInvoiceMap(OfdTestFiles.ofd("tax.xbrl", XBRL, new String[0])));
    }

    @Test
    public void coordinateFallback() {
        // No attachment, so the same ten values must be found from the positioned page text alone.
        byte[] ofd = OfdTestFiles.ofd(null, null, OfdTestFiles.invoicePage("12345678"));
        JSONObject dto = OfdUtil.getInvoiceJSON(ofd).getJSONObject("ofdInvoiceMap");
        assertEquals("12345678|011002|2023年01月02日|100.00|113.00|13.00|销方|91S|购方|91B", fields(dto));
    }

    @Test
    public void allElectricInvoice() {
        String no = "23112000000000000001";
        byte[] ofd = OfdTestFiles.ofd("invoice.xml", OfdTestFiles.invoiceXml("EInvoice", no), new String[0]);
        JSONObject json = OfdUtil.getAllElectricInvoiceJSON(ofd);
        assertEquals("2", json.getString("type"));
        // An EInvoice root is reported as type 2 with invoice type 26.
        assertEquals("26", json.getJSONObject("invoice").getString("invoiceType"));
        assertEquals(no + "|011002|2023年01月02日|100.00|113.00|13.00|销方|91S|购方|91B", fields(json.getJSONObject("invoice")));
    }

    @Test
    public void notAllElectricInvoice() {
        // An Invoice root is not fully digital, even with matching page text, and must raise
        // ReadException 1005.
        byte[] ofd = OfdTestFiles.ofd("invoice.xml", OfdTestFiles.invoiceXml("Invoice", "12345678"),
                OfdTestFiles.invoicePage("12345678"));
        try {
            OfdUtil.getAllElectricInvoiceMap(ofd);
            fail();
        } catch (ReadException e) {
            assertEquals("1005", e.getErrorType().getErrcode());
        }
    }

    @Test
    public void xbrl() {
        byte[] ofd = OfdTestFiles.ofd("tax.xbrl", XBRL, new String[0]);
        // The attachment text comes back unchanged.
        assertEquals(XBRL, OfdUtil.getXbrlStr(ofd));
        JSONObject json = OfdUtil.getXbrlJson(ofd);
        assertEquals("tax.xbrl", json.getString("name"));
        assertEquals(XBRL, json.getString("message"));
    }

    /**
     * Fixed order, so one string comparison covers all ten fields; a missing field shows as null.
     */
    private static String fields(JSONObject o) {
        return String.join("|", o.getString("invoiceNo"), o.getString("invoiceCode"), o.getString("invoiceDate"),
                o.getString("invoiceAmount"), o.getString("totalAmount"), o.getString("totalTaxAmount"),
                o.getString("salerName"), o.getString("salerTaxNo"), o.getString("buyerName"), o.getString("buyerTaxNo"));
    }
}
