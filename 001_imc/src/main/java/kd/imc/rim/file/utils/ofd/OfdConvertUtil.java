package kd.imc.rim.file.utils.ofd;

import java.util.List;

/**
 * OFD转换：交给 kd.imc.aws.ofd.util.ofd.OfdConvertUtil
 */
public class OfdConvertUtil {

    /**
     * ofd的一页转图片
     * @param imageType 1 png，2 jpeg，3 tiff
     * @param pageNo 页索引，从0开始；超出页数时返回null
     */
    public static byte[] convertToImage(byte[] ofdBytes, float zoomScale, int imageType, int pageNo) {
        List<Object> images = kd.imc.aws.ofd.util.ofd.OfdConvertUtil.convertToMultImage(ofdBytes, zoomScale, false,
                imageType, pageNo);
        return images.isEmpty() ? null : (byte[]) images.get(0);
    }
}
