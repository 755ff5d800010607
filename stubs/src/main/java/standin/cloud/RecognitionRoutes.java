/*
 * Stand-in for the invoice cloud's recognition and check services: the recognition reads the invoice QR code of an
 * image; the check (查验) looks the invoice up among the invoices of the seeded taxpayers.
 */
package standin.cloud;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public final class RecognitionRoutes {

    /** Invoice type code of the QR text → invoice-cloud type code. */
    private static final Map<String, String> QR_TYPES = Map.of("01", "4", "04", "3", "08", "2", "10", "1", "14", "15",
            "81", "27", "82", "26");

    private RecognitionRoutes() {
    }

    public static void register() {
        TaxCloudServer.route("/api/recognition", RecognitionRoutes::recognition);
        TaxCloudServer.route("/api/invoice_check", RecognitionRoutes::check);
    }

    /**
     * {fileType, base64} of an image: data [{invoiceType, invoiceCode, invoiceNo, invoiceAmount, invoiceDate
     * "yyyy-MM-dd", checkCode}] from its QR text "01,type,code,no,amount,yyyyMMdd,checkCode,..."; "2001" when the
     * image holds no invoice QR code.
     */
    private static JSONObject recognition(Map<String, String> query, String body) {
        String text = readQrCode(Base64.getMimeDecoder().decode(JSONObject.parseObject(body).getString("base64")));
        String[] f = text == null ? new String[0] : text.split(",", -1);
        if (f.length < 7 || !"01".equals(f[0]) || !QR_TYPES.containsKey(f[1]) || !f[5].matches("\\d{8}")) {
            return TaxCloudServer.result("2001", "未识别到发票二维码");
        }
        JSONObject invoice = new JSONObject();
        invoice.put("invoiceType", QR_TYPES.get(f[1]));
        invoice.put("invoiceCode", f[2]);
        invoice.put("invoiceNo", f[3]);
        invoice.put("invoiceAmount", f[4]);
        invoice.put("invoiceDate", f[5].substring(0, 4) + "-" + f[5].substring(4, 6) + "-" + f[5].substring(6));
        invoice.put("checkCode", f[6]);
        JSONObject reply = TaxCloudServer.result("0000", "识别成功");
        JSONArray data = new JSONArray();
        data.add(invoice);
        reply.put("data", data);
        return reply;
    }

    private static String readQrCode(byte[] image) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(image));
            if (img == null) {
                return null;
            }
            int w = img.getWidth();
            int h = img.getHeight();
            RGBLuminanceSource source = new RGBLuminanceSource(w, h, img.getRGB(0, 0, w, h, null, 0, w));
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (IOException | ReaderException e) {
            return null;
        }
    }

    /**
     * {invoiceCode, invoiceNo, invoiceDate "yyyy-MM-dd", invoiceAmount, totalAmount, checkCode}: data is the invoice
     * as seeded ("0000"); "0009" when no taxpayer has it (by code and number), "0006" when a date, amount or check
     * code given differs from it (a check code may be its last six characters).
     */
    private static JSONObject check(Map<String, String> query, String body) {
        JSONObject request = JSONObject.parseObject(body);
        JSONObject invoice = null;
        for (TaxpayerModel taxpayer : TaxCloudState.taxpayers()) {
            if (invoice == null) {
                invoice = taxpayer.findInvoice(request.getString("invoiceCode"), request.getString("invoiceNo"));
            }
        }
        if (invoice == null) {
            return TaxCloudServer.result("0009", "所查发票不存在");
        }
        String checkCode = request.getString("checkCode");
        if (differs(request.getString("invoiceDate"), invoice.getString("invoiceDate"))
                || differs(request.getBigDecimal("invoiceAmount"), invoice.getBigDecimal("invoiceAmount"))
                || differs(request.getBigDecimal("totalAmount"), invoice.getBigDecimal("totalAmount"))
                || checkCode != null && !checkCode.isEmpty()
                && !String.valueOf(invoice.getString("checkCode")).endsWith(checkCode)) {
            return TaxCloudServer.result("0006", "发票信息不一致");
        }
        JSONObject reply = TaxCloudServer.result("0000", "查验成功");
        reply.put("data", invoice.clone());
        return reply;
    }

    private static boolean differs(String given, String held) {
        return given != null && !given.equals(held);
    }

    private static boolean differs(BigDecimal given, BigDecimal held) {
        return given != null && (held == null || given.compareTo(held) != 0);
    }
}
