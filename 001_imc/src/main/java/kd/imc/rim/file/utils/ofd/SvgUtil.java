/*
 * Converts millimetres to pixels at 96 per inch, so 25.4 mm gives 96 px.
 */
package kd.imc.rim.file.utils.ofd;

/**
 * SVG尺寸换算
 */
public class SvgUtil {

    /**
     * 毫米转Batik像素，按96dpi（Batik默认 0.2645833 mm/px）
     */
    public static float getPxByMM(float mm) {
        return mm * 96F / 25.4F;
    }
}
