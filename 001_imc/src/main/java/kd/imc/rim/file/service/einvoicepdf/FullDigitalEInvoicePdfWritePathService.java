/*
 * Strokes one template path entry onto a PdfContentByte, either an ellipse or a straight line,
 * using the entry's own colour and line width.
 */
package kd.imc.rim.file.service.einvoicepdf;

import com.lowagie.text.pdf.PdfContentByte;

import java.awt.Color;

import kd.imc.rim.file.service.einvoicepdf.dto.PDFTemplatePosition;

/**
 * 按模板条目画路径（如监制章的椭圆）
 */
public class FullDigitalEInvoicePdfWritePathService {

    /**
     * pathType为"ellipse"时在pathLocation的外接矩形内画椭圆，否则画pathLocation两点间的直线；
     * 坐标(pt)加diffX、diffY，颜色与线宽取自条目。
     */
    public void setPathValue(PDFTemplatePosition position, PdfContentByte under, float diffX, float diffY) {
        // pathLocation must hold four numbers; diffX and diffY shift both points alike.
        String[] location = position.getPathLocation().split(",");
        float x1 = Float.parseFloat(location[0]) + diffX;
        float y1 = Float.parseFloat(location[1]) + diffY;
        float x2 = Float.parseFloat(location[2]) + diffX;
        float y2 = Float.parseFloat(location[3]) + diffY;
        String[] color = position.getColor().split(",");
        // The stroke colour and width stay set on the content byte after this call, so the next
        // drawer must set its own.
        under.setColorStroke(new Color(Integer.parseInt(color[0]), Integer.parseInt(color[1]), Integer.parseInt(color[2])));
        under.setLineWidth(position.getLineWidth());
        if ("ellipse".equals(position.getPathType())) {
            // The two points are opposite corners of the bounding box, e.g. 0,0,20,10 gives a 20pt
            // by 10pt ellipse.
            under.ellipse(x1, y1, x2, y2);
        } else {
            under.moveTo(x1, y1);
            under.lineTo(x2, y2);
        }
        under.stroke();
    }
}
