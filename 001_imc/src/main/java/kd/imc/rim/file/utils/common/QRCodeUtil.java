/*
 * Builds the comma-joined invoice QR payload from a JSON invoice, encodes it with ZXing, and packs
 * the module matrix into a one-bit com.lowagie Image.
 */
package kd.imc.rim.file.utils.common;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lowagie.text.Image;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.imc.rim.file.constant.ErrorCodeConstant;

/**
 * 发票二维码
 */
public class QRCodeUtil {

    // 150pt见方，票面按37%缩放后约20mm
    private static final int SIZE = 150;

    /**
     * 按发票二维码的惯例以逗号连接：版本"01",票种代码,发票代码(全电票为空),发票号码,金额(不含税),
     * 开票日期(yyyyMMdd),校验码(全电票为空)。开票日期取issueTime中的数字，因此"yyyy年MM月dd日"亦可。
     * 返回1位黑白图片；生成失败抛KDException(3100)。
     */
    public static Image encoderQRCodeByte(JSONObject invoiceJson) {
        // A missing issueTime throws NullPointerException here, outside the try, so it is not
        // wrapped; other missing fields join as the text null.
        String content = String.join(",", "01", invoiceJson.getString("invoiceType"), "",
                invoiceJson.getString("invoiceNo"), invoiceJson.getString("invoiceAmount"),
                invoiceJson.getString("issueTime").replaceAll("\\D", ""), "");
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 0);
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, SIZE, SIZE, hints);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            // 每行按字节对齐，1为白
            int rowBytes = (width + 7) / 8;
            byte[] data = new byte[rowBytes * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Light modules set bits and dark ones stay 0; pixel x goes to byte x/8, bit 7
                    // - x%8, so x = 9 sets 0x40 in byte 1.
                    if (!matrix.get(x, y)) {
                        data[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                    }
                }
            }
            // One component at one bit per component gives a grayscale bitmap in which 1 is white.
            return Image.getInstance(width, height, 1, 1, data);
        } catch (Exception e) {
            throw new KDException(e, ErrorCodeConstant.QR_CODE_FAIL);
        }
    }
}
