/*
 * Runs sample invoice files through RecognitionCheckHelper: each file is first recognised into
 * invoice objects, then the recognised invoices are checked, all for org 100. setUp reuses
 * EInvoiceZipXmlDealServiceTest's setUp, so these tests start from the state it prepares.
 */
package kd.imc.rim.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;

import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.EInvoiceZipXmlDealServiceTest;
import kd.imc.rim.common.utils.FormFileEntity;

/** The PDF, QR image and OFD of example/samples; the cloud knows the invoice of the PDF and the image. */
public class RecognitionCheckHelperTest {

    private final RecognitionCheckHelper helper = new RecognitionCheckHelper();
    private final JSONObject org = JSON.parseObject("{orgId:100}");

    @Before
    public void setUp() {
        new EInvoiceZipXmlDealServiceTest().setUp();
    }

    private List<JSONObject> recognise(String path, String name) throws Exception {
        return helper.recognitionInvoiceFile(new FormFileEntity(path, name), org);
    }

    @Test
    public void pdfQrImageAndOfdAreRecognisedAndChecked() throws Exception {
        List<JSONObject> invoices = new ArrayList<>();
        for (String name : new String[]{"full-digital.pdf", "full-digital.png", "full-digital.ofd"}) {
            // Each file is expected to add one invoice, so the list holds the PDF's invoice first,
            // then the PNG's, then the OFD's, and the assertions below index it in that order.
            invoices.addAll(recognise(EInvoiceZipXmlDealServiceTest.sample(name), name));
        }
        assertEquals("113.00", invoices.get(0).getString("totalAmount"));
        assertEquals("24442000000012340001", invoices.get(1).getString("invoiceNo"));
        assertEquals("24442000000012345678", invoices.get(2).getString("invoiceNo"));
        // As the class comment says, the cloud knows the PDF and image invoices, so those two are
        // expected to check with status 1 and the OFD's invoice to fail with errcode 0009.
        List<JSONObject> checked = helper.checkInvoiceByRecognitionInfo(invoices, org);
        assertEquals("1", checked.get(0).getString("checkStatus"));
        assertEquals("1", checked.get(1).getString("checkStatus"));
        assertEquals("0009", checked.get(2).getString("errcode"));
    }

    @Test
    public void otherFilesAndImagesWithoutQrCodeAreRefused() throws Exception {
        // A black 40×40 PNG holds no QR code; the same file is offered as a.txt and as a.png, so
        // only the extension decides which refusal code is expected.
        File blank = File.createTempFile("blank", ".png");
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", blank);
        String[][] cases = {{blank.getPath(), "a.txt", "0009"}, {blank.getPath(), "a.png", "2001"}};
        for (String[] c : cases) {
            try {
                recognise(c[0], c[1]);
                // fail() throws AssertionError, which this catch does not take, so a file that is
                // accepted fails the test.
                fail();
            } catch (MsgException e) {
                assertEquals(c[2], e.getErrorCode());
            }
        }
    }
}
