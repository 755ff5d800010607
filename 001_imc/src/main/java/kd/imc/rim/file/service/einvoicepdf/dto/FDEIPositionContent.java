/*
 * Carries the layout computed for one invoice PDF to the code that draws it. It holds template
 * entries for the fixed parts, plus per-page lists for detail rows, subtotals, last-page entries
 * and QR positions. There is no logic: each setter stores the reference it is given and each
 * getter returns that same reference, so a list changed after it is set is seen by later readers.
 * Nothing here checks that the per-page lists, currentPageSizeList and pageNumber agree; whoever
 * fills the object must keep them aligned.
 */
package kd.imc.rim.file.service.einvoicepdf.dto;

import com.lowagie.text.Image;

import java.util.List;

import kd.imc.rim.file.service.einvoicepdf.enums.SpecialTypeEnum;

/**
 * 全电发票PDF的排版结果：模板各部分的位置，以及按页分好的明细、小计、合计位置。
 * The per-page lists hold one element per page, in page order.
 */
public class FDEIPositionContent {

    /**
     * These flat lists and the single entries below are not split by page, unlike the nested lists
     * further down.
     */
    private List<PDFTemplatePosition> jjzPositionList;
    private List<PDFTemplatePosition> titlePositionList;
    private List<PDFTemplatePosition> drawerPositionList;
    private List<PDFTemplatePosition> dwfPositionList;
    /**
     * A single entry rather than a list.
     */
    private PDFTemplatePosition pageNoPosition;
    /**
     * Holds the parsed enum rather than the raw code string that FullDigitalEInvoice keeps.
     */
    private SpecialTypeEnum specialType;
    private List<PDFTemplatePosition> specialPositionList;
    private List<PDFTemplatePosition> basicPositionList;
    // 每页的明细行数
    private List<Integer> currentPageSizeList;
    /**
     * For this list, subMoneyPositionList and lastPositionList, the outer index is the page and
     * the inner list holds that page's entries.
     */
    private List<List<PDFTemplatePosition>> detailPositionList;
    private List<List<PDFTemplatePosition>> subMoneyPositionList;
    private List<List<PDFTemplatePosition>> lastPositionList;
    // 每页二维码位置
    private List<String> ewmLocationList;
    /**
     * One image for all pages, while ewmLocationList holds a position for each page.
     */
    private Image ewmImage;
    /**
     * A primitive int, so it is 0 until set.
     */
    private int pageNumber;

    public List<PDFTemplatePosition> getJjzPositionList() {
        return jjzPositionList;
    }

    public void setJjzPositionList(List<PDFTemplatePosition> jjzPositionList) {
        this.jjzPositionList = jjzPositionList;
    }

    public List<PDFTemplatePosition> getTitlePositionList() {
        return titlePositionList;
    }

    public void setTitlePositionList(List<PDFTemplatePosition> titlePositionList) {
        this.titlePositionList = titlePositionList;
    }

    public List<PDFTemplatePosition> getDrawerPositionList() {
        return drawerPositionList;
    }

    public void setDrawerPositionList(List<PDFTemplatePosition> drawerPositionList) {
        this.drawerPositionList = drawerPositionList;
    }

    public List<PDFTemplatePosition> getDwfPositionList() {
        return dwfPositionList;
    }

    public void setDwfPositionList(List<PDFTemplatePosition> dwfPositionList) {
        this.dwfPositionList = dwfPositionList;
    }

    public PDFTemplatePosition getPageNoPosition() {
        return pageNoPosition;
    }

    public void setPageNoPosition(PDFTemplatePosition pageNoPosition) {
        this.pageNoPosition = pageNoPosition;
    }

    public SpecialTypeEnum getSpecialType() {
        return specialType;
    }

    public void setSpecialType(SpecialTypeEnum specialType) {
        this.specialType = specialType;
    }

    public List<PDFTemplatePosition> getSpecialPositionList() {
        return specialPositionList;
    }

    public void setSpecialPositionList(List<PDFTemplatePosition> specialPositionList) {
        this.specialPositionList = specialPositionList;
    }

    public List<PDFTemplatePosition> getBasicPositionList() {
        return basicPositionList;
    }

    public void setBasicPositionList(List<PDFTemplatePosition> basicPositionList) {
        this.basicPositionList = basicPositionList;
    }

    public List<Integer> getCurrentPageSizeList() {
        return currentPageSizeList;
    }

    public void setCurrentPageSizeList(List<Integer> currentPageSizeList) {
        this.currentPageSizeList = currentPageSizeList;
    }

    public List<List<PDFTemplatePosition>> getDetailPositionList() {
        return detailPositionList;
    }

    public void setDetailPositionList(List<List<PDFTemplatePosition>> detailPositionList) {
        this.detailPositionList = detailPositionList;
    }

    public List<List<PDFTemplatePosition>> getSubMoneyPositionList() {
        return subMoneyPositionList;
    }

    public void setSubMoneyPositionList(List<List<PDFTemplatePosition>> subMoneyPositionList) {
        this.subMoneyPositionList = subMoneyPositionList;
    }

    public List<List<PDFTemplatePosition>> getLastPositionList() {
        return lastPositionList;
    }

    public void setLastPositionList(List<List<PDFTemplatePosition>> lastPositionList) {
        this.lastPositionList = lastPositionList;
    }

    public List<String> getEwmLocationList() {
        return ewmLocationList;
    }

    public void setEwmLocationList(List<String> ewmLocationList) {
        this.ewmLocationList = ewmLocationList;
    }

    public Image getEwmImage() {
        return ewmImage;
    }

    public void setEwmImage(Image ewmImage) {
        this.ewmImage = ewmImage;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }
}
