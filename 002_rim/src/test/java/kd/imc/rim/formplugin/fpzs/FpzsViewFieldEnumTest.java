/*
 * Checks FpzsViewFieldEnum's field lists: type 1008 adds the trip fields, null falls back to the
 * six general fields, and covers have their own list. encryptField gives true for
 * customerIdentityNum only when its flag is false.
 */
package kd.imc.rim.formplugin.fpzs;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** The fields the invoice assistant shows per invoice type (1008: taxi); only the air ticket's id number is masked. */
public class FpzsViewFieldEnumTest {

    private static String numbers(FpzsViewFieldEnum[] fields) {
        return Arrays.stream(fields).map(FpzsViewFieldEnum::getNumber).toList().toString();
    }

    @Test
    public void fieldSets() {
        assertEquals("[invoiceCode, invoiceNo, totalAmount, invoiceDate, timeGetOn, timeGetOff, place, mileage]",
                numbers(FpzsViewFieldEnum.getInvoiceViewFields(1008L)));
        assertEquals("[invoiceCode, invoiceNo, totalAmount, invoiceDate, salerName, salerTaxNo]",
                numbers(FpzsViewFieldEnum.getInvoiceViewFields(null)));
        assertEquals("[coverNo, createTime]", numbers(FpzsViewFieldEnum.getCoverViewFields()));
        // Same field with the two flag values, joined by a space.
        assertEquals("true false", FpzsViewFieldEnum.encryptField("customerIdentityNum", false) + " "
                + FpzsViewFieldEnum.encryptField("customerIdentityNum", true));
    }
}
