/*
 * Describes one template entry, read either as text when textLocation is set or as a path through
 * pathType and pathLocation. The text fields match the parameters of the write methods in
 * FullDigitalEInvoicePdfWriteDataService, and the path fields are read by
 * FullDigitalEInvoicePdfWritePathService.setPathValue. All coordinates are in points and are
 * shifted by the caller's diffX and diffY.
 */
package kd.imc.rim.file.service.einvoicepdf.dto;

/**
 * PDF模板中的一个条目：文字或路径。由模板XML的属性经JSON转换而来。
 */
public class PDFTemplatePosition {

    // "x,y[,x2]"，单位为磅(pt)，原点在左下角；y为文字基线，x2为对齐的右端。没有它的条目按路径画
    private String textLocation;
    private String msg;
    // "courier"、"kai"，其他为宋体
    private String fontName;
    private float fontSize;
    // 0左对齐于x，1在x..x2间居中，2右对齐于x2
    private int fontAlign;
    // "r,g,b"
    private String color;
    // 可选，"a,b,c,d"文字变换矩阵
    private String ctm;
    // 非0时按此字间距(pt)书写
    private float space;
    // 路径："ellipse"为椭圆，其他为直线
    private String pathType;
    // 路径坐标"x1,y1,x2,y2"（椭圆为外接矩形的两角）
    private String pathLocation;
    // 路径线宽
    private float lineWidth;

    public String getTextLocation() {
        return textLocation;
    }

    public void setTextLocation(String textLocation) {
        this.textLocation = textLocation;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public float getFontSize() {
        return fontSize;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    /**
     * An int field, so it is 0, meaning left, until set.
     */
    public int getFontAlign() {
        return fontAlign;
    }

    public void setFontAlign(int fontAlign) {
        this.fontAlign = fontAlign;
    }

    /**
     * Each of the three parts is parsed as an integer; java.awt.Color accepts 0 to 255 and throws
     * outside that range.
     */
    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    /**
     * Split on commas, the first value also scales the width used for alignment, e.g. "0.8,0,0,1".
     */
    public String getCtm() {
        return ctm;
    }

    public void setCtm(String ctm) {
        this.ctm = ctm;
    }

    /**
     * 0 unless set.
     */
    public float getSpace() {
        return space;
    }

    public void setSpace(float space) {
        this.space = space;
    }

    public String getPathType() {
        return pathType;
    }

    public void setPathType(String pathType) {
        this.pathType = pathType;
    }

    /**
     * Needs four numbers, even for a straight line.
     */
    public String getPathLocation() {
        return pathLocation;
    }

    public void setPathLocation(String pathLocation) {
        this.pathLocation = pathLocation;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }
}
