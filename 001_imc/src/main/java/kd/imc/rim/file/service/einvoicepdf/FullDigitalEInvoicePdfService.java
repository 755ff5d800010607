/*
 * Turns a FullDigitalEInvoice into PDF bytes by placing text, borders, a table and a QR image at
 * coordinates read from an XML layout template. createPdf loads the template, picks the JJZ,
 * title, drawer, DWF and page-number sections, and merges the content keys for the invoice's
 * special type. getContentPosition then walks the item list, wraps long cells onto extra rows,
 * cuts pages, and stores one position list per page in an FDEIPositionContent. createPdfByPosition
 * draws each page on a blank PDF sized to its row count and joins the pages with PdfCopy. The
 * special-line count is computed before pagination because it shifts the totals, the drawer and
 * the table height.
 */
package kd.imc.rim.file.service.einvoicepdf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.file.constant.FullDigitalEInvoiceConstant;
import kd.imc.rim.file.service.einvoicepdf.dto.FDEIPositionContent;
import kd.imc.rim.file.service.einvoicepdf.dto.FullDigitalEInvoice;
import kd.imc.rim.file.service.einvoicepdf.dto.PDFTemplatePosition;
import kd.imc.rim.file.service.einvoicepdf.enums.DifferenceTaxTypeEnum;
import kd.imc.rim.file.service.einvoicepdf.enums.InvoiceTypeEnum;
import kd.imc.rim.file.service.einvoicepdf.enums.SpecialTypeEnum;
import kd.imc.rim.file.service.einvoicepdf.enums.ZeroTaxRateFlagEnum;
import kd.imc.rim.file.utils.BigDecimalUtil;
import kd.imc.rim.file.utils.EInvoicePdfUtils;
import kd.imc.rim.file.utils.JsonUtils;
import kd.imc.rim.file.utils.MoneyUtil;
import kd.imc.rim.file.utils.PDFXmlUtils;
import kd.imc.rim.file.utils.StrUtil;
import kd.imc.rim.file.utils.common.DateUtils;
import kd.imc.rim.file.utils.common.QRCodeUtil;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Keeps no fields besides the logger; all layout state passes through method arguments and the
 * FDEIPositionContent built for each call.
 */
public class FullDigitalEInvoicePdfService {

    /**
     * Font and stream failures are logged here and become a null result or a dropped page instead
     * of an exception.
     */
    private final static Log log = LogFactory.getLog(FullDigitalEInvoicePdfService.class);

    /**
     * Returns null when the invoice type matches no InvoiceTypeEnum value, or when fonts or the
     * final merge fail. A null special type is allowed and means the "common" content layout with
     * no special rows.
     */
    public byte[] createPdf(FullDigitalEInvoice fullDigitalEInvoice) {

        // 获取票种类型并转成枚举
        InvoiceTypeEnum invoiceType = InvoiceTypeEnum.getInvoiceTypeByValue(fullDigitalEInvoice.getInvoiceType());
        if (invoiceType == null) {
            return null;
        }
        // 获取特殊事项类型并转成枚举
        String specialTypeStr = fullDigitalEInvoice.getSpecialType();
        // A value that matches no enum constant gives null here, which the later steps treat as
        // having no special business.
        SpecialTypeEnum specialType = SpecialTypeEnum.getSpecialTypeByValue(specialTypeStr);

        // The parsed XML may be wrapped in a TEMPLATE node; unwrapping it lets the section keys
        // below be read at top level.
        JSONObject templateJson = PDFXmlUtils.getPDFTemplateInfoFromXMLFile(FullDigitalEInvoiceConstant.PDF_TEMPLATE_XML_PATH);
        if (templateJson.containsKey("TEMPLATE")) {
            templateJson = templateJson.getJSONObject("TEMPLATE");
        }

        // JJZ positions are a COMMON array plus an array chosen by an area code derived from the
        // seller tax number.
        JSONObject jjzJson = templateJson.getJSONObject("JJZ");
        List<PDFTemplatePosition> jjzPositionList = getJJZPositionList(jjzJson, fullDigitalEInvoice.getSalerTaxNo());

        JSONObject titleJson = templateJson.getJSONObject("TITLE");
        // The title section is looked up by the enum constant's name, not by the invoice type
        // value.
        List<PDFTemplatePosition> titlePositionList = getTitlePositionList(titleJson, invoiceType.name());

        List<PDFTemplatePosition> drawerPositionList = getJsonPositionList(templateJson, "drawer");

        List<PDFTemplatePosition> dwfPositionList = getJsonPositionList(templateJson, "DWF");

        // The page-number template is kept as one object and cloned for each page in
        // getPageNoList, because its text and x position depend on the page.
        PDFTemplatePosition pageNoPosition = JSONObject.parseObject(JSON.toJSONString(templateJson.getJSONObject("pageNo")), PDFTemplatePosition.class);

        // contentJson is the template's own CONTENT object, changed in place by putAll.
        JSONObject contentJson = getContentJsonBySpecialType(templateJson, specialType);

        List<PDFTemplatePosition> specialDataList = new ArrayList<>();
        // specialDataList is filled in place; the returned count is the number of rows the special
        // block takes, non-zero only for cargo and passenger transport, and it feeds both the
        // pagination offsets and the page height.
        int specialLineNum = setSpecialDataList(specialDataList, fullDigitalEInvoice, contentJson, specialType);

        FDEIPositionContent contentPosition = getContentPosition(fullDigitalEInvoice, contentJson, specialType, specialLineNum);
        contentPosition.setJjzPositionList(jjzPositionList);
        contentPosition.setTitlePositionList(titlePositionList);
        contentPosition.setDrawerPositionList(drawerPositionList);
        contentPosition.setDwfPositionList(dwfPositionList);
        contentPosition.setPageNoPosition(pageNoPosition);
        contentPosition.setSpecialType(specialType);
        contentPosition.setSpecialPositionList(specialDataList);

        return createPdfByPosition(contentPosition, specialLineNum);
    }

    /**
     * Flattens the layout so every position key sits at the top level: the special type's node
     * (construction, the lease node for both real-estate types, otherwise "common") is copied over
     * CONTENT, then cargo or passenger transport keys are layered on top. Later putAll calls
     * overwrite keys of the same name, so a transport key wins over the common one. The CONTENT
     * object itself is changed and returned.
     */
    private JSONObject getContentJsonBySpecialType(JSONObject templateJson, SpecialTypeEnum specialType) {
        JSONObject contentJson = templateJson.getJSONObject("CONTENT");
        if (SpecialTypeEnum.CONSTRUCTION_SERVICE == specialType) {
            JSONObject construction = contentJson.getJSONObject(SpecialTypeEnum.CONSTRUCTION_SERVICE.getIdentification());
            contentJson.putAll(construction);
        } else if (SpecialTypeEnum.REAL_ESTATE_OPERATING_LEASE == specialType || SpecialTypeEnum.SALE_OF_REAL_ESTATE == specialType) {
            JSONObject estate = contentJson.getJSONObject(SpecialTypeEnum.REAL_ESTATE_OPERATING_LEASE.getIdentification());
            contentJson.putAll(estate);
        } else {
            contentJson.putAll(contentJson.getJSONObject("common"));
        }
        if (SpecialTypeEnum.CARGO_TRANSPORT_SERVICE == specialType) {
            JSONObject cargoTransport = contentJson.getJSONObject("cargoTransport");
            contentJson.putAll(cargoTransport);
        } else if (SpecialTypeEnum.PASSENGER_TRANSPORT == specialType) {
            JSONObject passengerTransport = contentJson.getJSONObject("passengerTransport");
            contentJson.putAll(passengerTransport);
        }

        return contentJson;
    }

    /**
     * Draws pageNum pages; every list in contentPosition is indexed by page. specialLineNum must
     * be the value used when contentPosition was built, or the table height and the shifted totals
     * will disagree.
     */
    public byte[] createPdfByPosition(FDEIPositionContent contentPosition, int specialLineNum) {

        FullDigitalEInvoicePdfWriteDataService writeDataService = new FullDigitalEInvoicePdfWriteDataService();
        BaseFont[] fonts;
        try {
            // Fonts use Identity-H encoding and are referenced rather than embedded; any failure
            // to load one of the three ends the whole call with null.
            BaseFont courierFont = BaseFont.createFont(FullDigitalEInvoiceConstant.FONT_RES_COUR, BaseFont.IDENTITY_H, BaseFont.NOT_EMBEDDED);
            BaseFont kaiFont = BaseFont.createFont(FullDigitalEInvoiceConstant.FONT_RES_KAI, BaseFont.IDENTITY_H, BaseFont.NOT_EMBEDDED);
            BaseFont songFont = BaseFont.createFont(FullDigitalEInvoiceConstant.FONT_RES_SONG, BaseFont.IDENTITY_H, BaseFont.NOT_EMBEDDED);

            // This array goes to EInvoicePdfUtils.getFont together with each position's font name.
            fonts = new BaseFont[]{songFont, courierFont, kaiFont};
        } catch (Exception e) {
            log.error("字体文件不存在", e);
            return null;
        }
        List<byte[]> bytesList = new ArrayList<>();

        int pageNum = contentPosition.getPageNumber();

        boolean lastFlag = false;
        List<PDFTemplatePosition> jjzList = contentPosition.getJjzPositionList();

        List<PDFTemplatePosition> titleList = contentPosition.getTitlePositionList();

        List<PDFTemplatePosition> drawerList = contentPosition.getDrawerPositionList();

        List<PDFTemplatePosition> dwfList = contentPosition.getDwfPositionList();

        PDFTemplatePosition pageNoPosition = contentPosition.getPageNoPosition();

        List<PDFTemplatePosition> basicPositionList = contentPosition.getBasicPositionList();

        List<List<PDFTemplatePosition>> detailPositionList = contentPosition.getDetailPositionList();

        List<Integer> currentPageSizeList = contentPosition.getCurrentPageSizeList();

        List<List<PDFTemplatePosition>> lastPositionList = contentPosition.getLastPositionList();

        List<List<PDFTemplatePosition>> subMoneyPositionList = contentPosition.getSubMoneyPositionList();

        List<String> ewmLocationList = contentPosition.getEwmLocationList();

        SpecialTypeEnum specialType = contentPosition.getSpecialType();
        List<PDFTemplatePosition> specialPositionList = contentPosition.getSpecialPositionList();
        // specialHeight stays zero until the last page, so only the last page grows for the
        // special block.
        float specialHeight = 0f;
        for (int i = 0; i < pageNum; i++) {
            float diffY = 0f, diffYMM = 0f, tableContentHeight = 0f;
            try (ByteArrayOutputStream bao = new ByteArrayOutputStream()) {
                // multiPage controls the 20mm lift of earlier pages, the page label, the subtotals
                // and the lower DWF line.
                boolean multiPage = pageNum != 1;
                int currentPageNo = i + 1;
                List<PDFTemplatePosition> detailDataList = detailPositionList.get(i);
                int currentPageSize = currentPageSizeList.get(i);
                // On the last page specialHeight becomes the special row count times LINE_SPACING,
                // in mm; for example 2 transport rows give 2*LINE_SPACING.
                if (i == pageNum - 1) {
                    lastFlag = true;
                    specialHeight = specialLineNum * FullDigitalEInvoiceConstant.LINE_SPACING;
                    // 虚拟行调整画线高度(如果特殊事项不为空的话)
                }
                // Eight rows fit the base layout; each extra row makes the page and table taller
                // by LINE_SPACING mm, so 11 rows add 3*LINE_SPACING. On a non-last page of a
                // multi-page invoice that growth is cut by 20mm; with 8 rows or fewer the cut does
                // not apply and diffYMM stays 0 unless the special block adds to it.
                if (currentPageSize > 8) {
                    // 实际行向下偏移高度(mm)
                    tableContentHeight = (currentPageSize - 8) * FullDigitalEInvoiceConstant.LINE_SPACING;
                    diffYMM = tableContentHeight;
                    // 多页且非最后一页时 需要往上移动20mm
                    if (multiPage && !lastFlag) {
                        diffYMM -= 20F;
                    }
                }
                // The special block adds its height plus a 5mm gap to the last page.
                if (specialHeight > 0) {
                    diffYMM = diffYMM + specialHeight + 5f;
                }
                // 根据实际行数对应的偏移量单位换算成像素
                if (diffYMM != 0) {
                    // diffY is the same growth in PDF units; positions drawn with it are moved up
                    // by the amount the page grew.
                    diffY = EInvoicePdfUtils.getPxByMm(diffYMM);
                }
                // The blank page has the fixed width and a height of DEFAULT_HEIGHT plus diffYMM;
                // each page is stamped on its own blank copy.
                byte[] blankBytes = EInvoicePdfUtils.generateBlankPdf(FullDigitalEInvoiceConstant.DEFAULT_WIDTH, FullDigitalEInvoiceConstant.DEFAULT_HEIGHT + diffYMM);

                // Everything is written to the over-content of page 1 of that blank PDF. The JJZ
                // block is placed at x 90mm and at a y taken from the full page height less
                // 28.5mm, so it follows the top edge whatever the row count. Title, page label,
                // basic and detail data get diffY, while the drawer list gets no offset.
                PdfReader reader = new PdfReader(blankBytes);
                // 利用pdfStamper来操作目标pdf文件
                PdfStamper stamp = new PdfStamper(reader, bao);
                // PdfContentByte是PDF的画板，所有写入的内容都是基于它
                PdfContentByte under = stamp.getOverContent(1);

                // 记账联 起始Y = 页高-发票左上角Y坐标+可向下偏移高度(mm)
                setData(under, fonts, jjzList, EInvoicePdfUtils.getPxByMm(90f), EInvoicePdfUtils.getPxByMm(FullDigitalEInvoiceConstant.DEFAULT_HEIGHT + diffYMM - 8.5f - 20f));

                // 题头 + 顶部标题
                setData(under, fonts, titleList, 0F, diffY);
                // 第n页  开始  只有一页的话 不显示
                if (pageNum > 1) {
                    // The page label is drawn only when there is more than one page.
                    List<PDFTemplatePosition> pageNoList = getPageNoList(pageNoPosition, pageNum, currentPageNo);
                    setData(under, fonts, pageNoList, 0F, diffY);
                }
                // 画表格
                writeDataService.drawTable(under, specialType, diffYMM, tableContentHeight, specialHeight, lastFlag, multiPage);

                // 购方信息在上方
                setData(under, fonts, basicPositionList, 0F, diffY);
                // Detail positions already carry their row offsets and total shifts from
                // getContentPosition; diffY only adds the page growth.
                setData(under, fonts, detailDataList, 0F, diffY);

                // 开票人 固定偏移量
                setData(under, fonts, drawerList, 0F, 0F);

                // Per-page subtotals appear only with several pages; a single page shows just the
                // invoice-wide amounts placed by setDetailList.
                if (multiPage) {
                    // 小计行的不含税金额 税额
                    List<PDFTemplatePosition> subMoney = subMoneyPositionList.get(i);
                    setData(under, fonts, subMoney, 0F, diffY);
                }
                if (lastFlag) {
                    // Special positions are drawn only on the last page, lifted by specialHeight
                    // mm; a single page adds another 5mm to that lift.
                    if (!(specialPositionList == null || specialPositionList.isEmpty())) {
                        if (!multiPage) {
                            specialHeight += 5f;
                        }
                        setData(under, fonts, specialPositionList, 0F, EInvoicePdfUtils.getPxByMm(specialHeight));
                    }
                    // 底部内容 + 收款人复核等等
                    float lastDiffY = 0F;
                    // 多页  收款人复核的文字不能和表格重合 所以需要把最后一行下移
                    if (multiPage) {
                        // On multi-page invoices the DWF line is pushed 11mm down by the negative
                        // offset.
                        lastDiffY = -EInvoicePdfUtils.getPxByMm(11F);
                    }
                    setData(under, fonts, dwfList, 0F, lastDiffY);
                    // getContentPosition builds a last-data list for every page, but only the last
                    // page's list is drawn.
                    List<PDFTemplatePosition> lastDataList = lastPositionList.get(i);
                    setData(under, fonts, lastDataList, 0F, diffY);
                }
                // One location string per page; its first value is x and its last value is y, and
                // any values between are ignored.
                String ewmLocation = ewmLocationList.get(i);

                // The same Image object is repositioned for every page before it is added.
                Image ewmImage = contentPosition.getEwmImage();
                String[] ewmLocationArr = ewmLocation.split(",");
                String ewmX = ewmLocationArr[0];
                String ewmY = ewmLocationArr[ewmLocationArr.length - 1];

                ewmImage.setAbsolutePosition(Float.parseFloat(ewmX), Float.parseFloat(ewmY) + diffY);
                // scalePercent works from the image's original size, so calling it on each page
                // does not shrink it further.
                ewmImage.scalePercent(37F);
                under.addImage(ewmImage);

                stamp.setFormFlattening(true); // 如果为false那么生成的PDF文件还能编辑，一定要设为true
                // The stamper must be closed before the stream is read, since the output is only
                // complete after close.
                stamp.close();
                reader.close();
                bytesList.add(bao.toByteArray());
            } catch (Exception e) {
                // A page that fails is logged and left out, so the merged file can hold fewer
                // pages than pageNum and their labels then skip a number.
                log.error("生成PDF出错，无法正常读取/关闭文件流", e);
            }
        }
        // Each byte array holds one page; PdfCopy imports page 1 of each in order into one
        // compressed document.
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            Document doc = new Document(); //要输出的pdf文件
            PdfCopy pdfCopy = new PdfCopy(doc, bos);
            pdfCopy.setFullCompression();

            doc.open();
            for (byte[] bytes : bytesList) {
                PdfImportedPage impPage = pdfCopy.getImportedPage(new PdfReader(bytes), 1);
                pdfCopy.addPage(impPage);
            }
            pdfCopy.close();
            return bos.toByteArray();
        } catch (Exception e) {
            log.error("生成PDF出错，处理结果文件时无法正常读取/关闭文件流", e);
        }

        // Reached only when the merge step throws.
        return null;
    }

    /**
     * A position with a textLocation is written as text, one without it as a border path; null
     * entries are skipped. diffX and diffY are added to every position in the list.
     */
    private void setData(PdfContentByte under, BaseFont[] fonts, List<PDFTemplatePosition> dataList, float diffX, float diffY) {
        FullDigitalEInvoicePdfWriteDataService writeDataService = new FullDigitalEInvoicePdfWriteDataService();
        FullDigitalEInvoicePdfWritePathService writePathService = new FullDigitalEInvoicePdfWritePathService();
        for (PDFTemplatePosition position : dataList) {
            if (position == null) {
                continue;
            }
            if (StringUtils.isNotEmpty(position.getTextLocation())) {
                String ctmStr = position.getCtm();
                String[] ctmArr = null;
                if (!StrUtil.isEmpty(ctmStr)) {
                    ctmArr = ctmStr.split(",");
                }
                String msg = position.getMsg();
                float fontSize = position.getFontSize();
                String textLocation = position.getTextLocation();
                String color = position.getColor();

                // color must be comma-separated integers, such as "0,0,0" giving {0, 0, 0}; every
                // text position needs one.
                Integer[] colorArr = (Integer[]) ConvertUtils.convert(color.split(","), Integer.class);
                float space = position.getSpace();

                BaseFont font = EInvoicePdfUtils.getFont(position.getFontName(), fonts);
                // 写字符串
                if (space != 0) {
                    writeDataService.writePdfDataWithSpace(msg, under, font, fontSize, textLocation, colorArr, diffX, diffY, space);
                } else {
                    writeDataService.writePdfData(msg, under, font, fontSize, textLocation, colorArr, ctmArr, diffX, diffY, position.getFontAlign());
                }
            } else {
                // 写边框
                writePathService.setPathValue(position, under, diffX, diffY);
            }
        }

    }

    /**
     * The result keeps the order COMMON entries first, then the area entries.
     */
    private static List<PDFTemplatePosition> getJJZPositionList(JSONObject jjzJson, String nsrsbh) {
        String areaCodeStr = EInvoicePdfUtils.getAreaCodeByNsrsbh(nsrsbh);
        JSONArray commonArray = jjzJson.getJSONArray("COMMON");
        JSONArray areaArray = jjzJson.getJSONArray(areaCodeStr);
        JSONArray dataArray = new JSONArray();
        dataArray.addAll(commonArray);
        dataArray.addAll(areaArray);
        return JsonUtils.toList(dataArray, PDFTemplatePosition.class);
    }

    /**
     * One type-specific object is appended after the COMMON entries.
     */
    private static List<PDFTemplatePosition> getTitlePositionList(JSONObject titleJson, String type) {
        JSONArray commonArray = titleJson.getJSONArray("COMMON");
        JSONObject typeJson = titleJson.getJSONObject(type);
        JSONArray dataArray = new JSONArray();
        dataArray.addAll(commonArray);
        dataArray.add(typeJson);
        return JsonUtils.toList(dataArray, PDFTemplatePosition.class);
    }

    /**
     * Wraps a single template object in a one-element list so it can go through setData; a missing
     * key leaves a null entry, which setData skips.
     */
    private static List<PDFTemplatePosition> getJsonPositionList(JSONObject json, String key) {
        PDFTemplatePosition position = JSONObject.parseObject(JSON.toJSONString(json.getJSONObject(key)), PDFTemplatePosition.class);
        List<PDFTemplatePosition> list = new ArrayList<>(1);
        list.add(position);
        return list;
    }

    /**
     * Builds every per-page position list: header fields once, then item rows paginated, with
     * per-page subtotals, totals, remark lines and QR location added at each page break.
     */
    private FDEIPositionContent getContentPosition(FullDigitalEInvoice fullDigitalEInvoice, JSONObject contentJson, SpecialTypeEnum specialType, int specialLineNum) {

        // The JSON round trip lets every invoice field, itemList included, be looked up by the
        // template key name.
        String fullStr = JSONObject.toJSONString(fullDigitalEInvoice);
        JSONObject dataJson = JSON.parseObject(fullStr);

        List<PDFTemplatePosition> basicPositionList = getBasicContentPositionList(dataJson, contentJson, specialType);
        // Input invoices get a marker position, from the template's inputDataFlag if it exists,
        // else a fixed SongTi size 9 black label.
        if (fullDigitalEInvoice.isInput()) {
            PDFTemplatePosition currentPosition = getContentPositionByXmlAndStr(null, "inputDataFlag", contentJson, 0);
            if (currentPosition == null) {
                currentPosition = new PDFTemplatePosition();
                currentPosition.setTextLocation("85.5,370,185,370");
                currentPosition.setMsg("底账数据");
                currentPosition.setFontName("SongTi");
                currentPosition.setFontAlign(1);
                currentPosition.setFontSize(9);
                currentPosition.setColor("0,0,0");
            }
            basicPositionList.add(currentPosition);
        }

        // Outer lists get one entry per finished page; the inner lists below collect the page in
        // progress and are replaced after each page break.
        List<List<PDFTemplatePosition>> detailPositionLists = new ArrayList<>(8);
        List<List<PDFTemplatePosition>> subMoneyPositionLists = new ArrayList<>(8);
        List<List<PDFTemplatePosition>> lastPositionLists = new ArrayList<>(8);
        List<String> ewmLocationList = new ArrayList<>(8);
        List<Integer> currentPageSizeList = new ArrayList<>(8);

        List<PDFTemplatePosition> detailPositionList = new ArrayList<>(8);
        List<PDFTemplatePosition> subMoneyPositionList = new ArrayList<>(8);
        List<PDFTemplatePosition> lastPositionList = new ArrayList<>(8);
        // 当前页第几行
        int currentPageSize = 0;
        // 一共包含了几页
        int currentPageIndex = 0;
        //当前页小计
        BigDecimal subMoney = BigDecimal.ZERO;
        BigDecimal subTax = BigDecimal.ZERO;
        boolean lastFlag = false;

        // itemList must be present; an empty list produces no page break and therefore zero pages.
        JSONArray detailList = dataJson.getJSONArray("itemList");
        // 判空是否有全数电发票正数红票差额开具的情况
        boolean differenceTaxFlag = false;
        String differenceTaxType = fullDigitalEInvoice.getDifferenceTaxType();
        // Only PART_DIFF sets the flag; other or unknown values leave tax rates formatted as
        // usual.
        if (DifferenceTaxTypeEnum.PART_DIFF == DifferenceTaxTypeEnum.getDifferenceTaxTypeByValue(differenceTaxType)) {
            differenceTaxFlag = true;
        }
        for (int i = 0; i < detailList.size(); i++) {
            JSONObject detailJson = detailList.getJSONObject(i);
            // 零税率的税额在遍历键之前替换：遍历中新增键会抛ConcurrentModificationException
            ZeroTaxRateFlagEnum itemZeroTaxRateFlag = ZeroTaxRateFlagEnum.getZeroTaxRateFlagByValue(detailJson.getString("zeroTaxRateFlag"));
            if (itemZeroTaxRateFlag != null) {
                detailJson.put("taxAmount", itemZeroTaxRateFlag.getTaxAmount());
            }
            // Fields are placed by walking the item's own keys, so only keys found in both the
            // item and the template are drawn; goodsName, specModel and unit are skipped here and
            // placed row by row below with wrapping.
            Set<String> keySet = detailJson.keySet();
            for (String key : keySet) {
                if (contentJson.containsKey(key) && !"goodsName".equals(key) && !"specModel".equals(key) && !"unit".equals(key)) {
                    // 税率需要改变成***或显示百分比
                    if ("taxRate".equals(key)) {
                        // Tax rate text defaults to "***"; a recognised zero-rate flag gives the
                        // flag's message unless difference tax applies; otherwise the rate is
                        // shown as a percentage.
                        String taxRateStr = "***";
                        String zeroTaxRateFlagStr = detailJson.getString("zeroTaxRateFlag");
                        boolean zeroTaxFlag = false;
                        if (!StrUtil.isEmpty(zeroTaxRateFlagStr)) {
                            ZeroTaxRateFlagEnum zeroTaxRateFlag = ZeroTaxRateFlagEnum.getZeroTaxRateFlagByValue(zeroTaxRateFlagStr);
                            if (zeroTaxRateFlag != null) {
                                if (!differenceTaxFlag) {
                                    taxRateStr = zeroTaxRateFlag.getMsg();
                                }
                                zeroTaxFlag = true;
                            }
                        }
                        // 全数电发票正数红票差额开具的情况 不显示税率只做差额计税标识
                        // 非差额计税表示没有全数电发票正数红票差额开具的情况 且 税率不是0
                        if (!differenceTaxFlag && !zeroTaxFlag) {
                            BigDecimal taxRate = BigDecimalUtil.getJsonBigDecimalVal(detailJson.getString(key));
                            // Rates up to 1 are fractions, so 0.13 becomes "13%" and 0.065 becomes
                            // "6.5%"; larger values are already percentages, so 13 becomes "13%".
                            // stripTrailingZeros drops trailing zeros such as in "13.00".
                            if (taxRate.compareTo(new BigDecimal("1")) <= 0) {
                                taxRateStr = taxRate.multiply(new BigDecimal("100")).stripTrailingZeros().toPlainString() + "%";
                            } else {
                                taxRateStr = taxRate.stripTrailingZeros().toPlainString() + "%";
                            }
                        }
                        // This replaces the value of an existing key, so the key set being walked
                        // does not change.
                        detailJson.put(key, taxRateStr);
                    }
                    // Each field of the item is placed on the item's first row, the current row
                    // count before wrapping.
                    PDFTemplatePosition contentPosition = getContentPositionByXml(detailJson, key, contentJson, currentPageSize);
                    if (contentPosition != null) {
                        detailPositionList.add(contentPosition);
                    }
                }
            }
            // The whole item's amount and tax go into the subtotal of the page where the item
            // starts, even if its wrapped rows spill onto the next page.
            subMoney = subMoney.add(BigDecimalUtil.getJsonBigDecimalVal(detailJson.getString("detailAmount")));
            subTax = subTax.add(BigDecimalUtil.getJsonBigDecimalVal(detailJson.getString("taxAmount")));
            // 处理商品名称 纵向拆分到多行
            String goodsName = detailJson.getString("goodsName");
            goodsName = EInvoicePdfUtils.replaceBreakLine(goodsName);
            // A template maxLength that is 0 or missing falls back to 10 for goods name, 7 for
            // spec model and 4 for unit.
            int goodsNameMaxLength = contentJson.getJSONObject("goodsName").getIntValue("maxLength");
            if (goodsNameMaxLength == 0) {
                goodsNameMaxLength = 10;
            }
            List<String> goodsNameList = EInvoicePdfUtils.subStringByChineseLength(goodsName, goodsNameMaxLength, true);

            // 处理规格型号 纵向拆分到多行
            String specModel = detailJson.getString("specModel");
            specModel = EInvoicePdfUtils.replaceBreakLine(specModel);
            int specModelMaxLength = contentJson.getJSONObject("specModel").getIntValue("maxLength");
            if (specModelMaxLength == 0) {
                specModelMaxLength = 7;
            }
            List<String> specModelList = EInvoicePdfUtils.subStringByChineseLength(specModel, specModelMaxLength, true);

            // 处理单位 纵向拆分到多行
            String unit = detailJson.getString("unit");
            unit = EInvoicePdfUtils.replaceBreakLine(unit);
            int unitMaxLength = contentJson.getJSONObject("unit").getIntValue("maxLength");
            if (unitMaxLength == 0) {
                unitMaxLength = 4;
            }
            List<String> unitList = EInvoicePdfUtils.subStringByChineseLength(unit, unitMaxLength, true);

            // The item takes as many rows as its longest wrapped column; a goods name in 3 pieces
            // with one-piece spec and unit uses 3 rows.
            int maxNum = Math.max(Math.max(goodsNameList.size(), specModelList.size()), unitList.size());
            for (int j = 0; j < maxNum; j++) {
                // Empty pieces are not drawn but their row is still counted.
                if (j < goodsNameList.size() && !StrUtil.isEmpty(goodsNameList.get(j))) {
                    String currentGoodsName = goodsNameList.get(j);
                    PDFTemplatePosition contentPosition = getContentPositionByXmlAndStr(currentGoodsName, "goodsName", contentJson, currentPageSize);
                    detailPositionList.add(contentPosition);
                }
                if (j < specModelList.size() && !StrUtil.isEmpty(specModelList.get(j))) {
                    String currentSpecModel = specModelList.get(j);
                    PDFTemplatePosition contentPosition = getContentPositionByXmlAndStr(currentSpecModel, "specModel", contentJson, currentPageSize);
                    detailPositionList.add(contentPosition);

                }
                if (j < unitList.size() && !StrUtil.isEmpty(unitList.get(j))) {
                    String currentUnit = unitList.get(j);
                    PDFTemplatePosition contentPosition = getContentPositionByXmlAndStr(currentUnit, "unit", contentJson, currentPageSize);
                    detailPositionList.add(contentPosition);
                }
                // currentPageSize is the row count on the page in progress and sets how far each
                // new position is moved down.
                currentPageSize++;
                // 最后一页判断
                if (i == detailList.size() - 1 && j == maxNum - 1) {
                    // lastFlag marks the final row of the final item, which forces the partial
                    // page to be closed.
                    lastFlag = true;
                }

                // 说明这一页不属于最后一页，但是超出了行数，所以要分页
                // 如果这一页属于最后一页，也要结束当前页
                if (lastFlag || currentPageSize >= FullDigitalEInvoiceConstant.PAGE_SIZE) {

                    // 实际行数减去第一页最大行数(8)，超出的部分需要整体下移
                    int diffPageY = currentPageSize - 8;
                    // 开票人偏移量：非最后一页时为20mm
                    float drawerY = 0F;
                    // A page closes when that final row is written or the row count reaches
                    // PAGE_SIZE. diffPageY is the rows beyond 8 and can be negative;
                    // getTextLocation shifts only for positive counts, so with 11 rows the totals
                    // drop 3 rows and with 5 rows they keep their template places. Non-last pages
                    // move the drawer 20mm.
                    if (!lastFlag) {
                        drawerY = EInvoicePdfUtils.getPxByMm(20F);
                    }

                    // The extra 5mm for totals applies only to a single-page invoice, where the
                    // last page is also the first.
                    float totalAmountY = 0F;
                    if (lastFlag && currentPageIndex == 0) {
                        totalAmountY = EInvoicePdfUtils.getPxByMm(5F);
                    }

                    // 用于计算需要避让的特殊事项所占高度
                    float specialHeight = 0f;
                    // Only transport types with special lines reserve room for the special block:
                    // specialLineNum*4.5mm plus a 5mm gap. On the last page it is subtracted,
                    // which moves the drawer and the totals down.
                    if (specialLineNum > 0 && (SpecialTypeEnum.CARGO_TRANSPORT_SERVICE == specialType || SpecialTypeEnum.PASSENGER_TRANSPORT == specialType)) {
                        // This value is already in PDF units, unlike the mm specialHeight in
                        // createPdfByPosition; for 2 rows it is the px of 2*LINE_SPACING+5 mm.
                        specialHeight = EInvoicePdfUtils.getPxByMm(specialLineNum * FullDigitalEInvoiceConstant.LINE_SPACING + 5);
                    }

                    // On the last page the special height is subtracted so the drawer and amounts
                    // move down past the special block.
                    setDetailList(detailPositionLists, detailPositionList, fullDigitalEInvoice, contentJson,
                            lastFlag ? totalAmountY - specialHeight : totalAmountY, lastFlag ? drawerY - specialHeight : drawerY, diffPageY);
                    // Subtotals get the row shift only, not the special or single-page offsets.
                    setSubMoneyList(subMoneyPositionLists, subMoneyPositionList, contentJson, subMoney, subTax, diffPageY);
                    // A last-data list is built at every page break, which keeps lastPositionLists
                    // indexed by page.
                    setLastDataList(lastPositionLists, lastPositionList, contentJson, fullDigitalEInvoice,
                            lastFlag ? totalAmountY - specialHeight : totalAmountY, diffPageY);
                    // 二维码
                    String ewmLocation = getTextLocationByXml(contentJson.getJSONObject("qrCode"), 0);
                    // With 0 rows getTextLocationByXml returns the qrCode textLocation unchanged,
                    // so every page uses the same QR location.
                    ewmLocationList.add(ewmLocation);

                    // 保存当前页行数
                    currentPageSizeList.add(currentPageSize);

                    // Per-page accumulators are reset; currentPageIndex ends as the number of
                    // pages.
                    currentPageIndex++;
                    currentPageSize = 0;
                    detailPositionList = new ArrayList<>(8);
                    subMoneyPositionList = new ArrayList<>(8);
                    lastPositionList = new ArrayList<>(8);
                    subMoney = BigDecimal.ZERO;
                    subTax = BigDecimal.ZERO;
                }
            }
        }

        // 二维码信息
        Image image = QRCodeUtil.encoderQRCodeByte(dataJson);

        // The QR image was encoded from dataJson after getBasicContentPositionList rewrote
        // issueTime as formatted date text, so it sees that text.
        FDEIPositionContent content = new FDEIPositionContent();
        content.setBasicPositionList(basicPositionList);
        content.setCurrentPageSizeList(currentPageSizeList);
        content.setDetailPositionList(detailPositionLists);
        content.setSubMoneyPositionList(subMoneyPositionLists);
        content.setLastPositionList(lastPositionLists);
        content.setEwmLocationList(ewmLocationList);
        content.setEwmImage(image);
        // The page count equals the number of page breaks, which matches the length of each
        // per-page list.
        content.setPageNumber(currentPageIndex);


        return content;
    }

    /**
     * 特定业务信息：模板中该业务子节点的title为标签，specialList第i项的各值写在子节点同名键的位置并下移i行。
     * 返回占用的行数：运输每项一行；建筑服务、不动产写在备注栏，不占行。
     */
    private int setSpecialDataList(List<PDFTemplatePosition> specialDataList, FullDigitalEInvoice fullDigitalEInvoice, JSONObject contentJson,
                                   SpecialTypeEnum specialType) {
        List<Map<String, String>> specialList = fullDigitalEInvoice.getSpecialList();
        // With no special type or no entries the list stays empty and no rows are reserved.
        if (specialType == null || specialList == null || specialList.isEmpty()) {
            return 0;
        }
        // The special node's keys drive the lookup, so each map in specialList must use the same
        // key names; keys without a value in an entry are not drawn.
        JSONObject specialJson = contentJson.getJSONObject(specialType.getIdentification());
        specialDataList.addAll(JsonUtils.toList(specialJson.getJSONArray("title"), PDFTemplatePosition.class));
        for (int i = 0; i < specialList.size(); i++) {
            for (String key : specialJson.keySet()) {
                String value = specialList.get(i).get(key);
                if (!"title".equals(key) && value != null) {
                    specialDataList.add(getContentPositionByXmlAndStr(value, key, specialJson, i));
                }
            }
        }
        // Construction and real-estate entries are drawn but reserve no rows.
        if (SpecialTypeEnum.CARGO_TRANSPORT_SERVICE == specialType || SpecialTypeEnum.PASSENGER_TRANSPORT == specialType) {
            return specialList.size();
        }
        return 0;
    }

    /**
     * totalAmount is written twice, with a currency symbol and in the MoneyUtil.moneyCapital form,
     * both moved by diffPageY rows and totalAmountY; the remark lines follow. totalAmount must not
     * be null.
     */
    private void setLastDataList(List<List<PDFTemplatePosition>> lastPositionLists, List<PDFTemplatePosition> lastPositionList,
                                 JSONObject contentJson, FullDigitalEInvoice fullDigitalEInvoice, float totalAmountY, int diffPageY) {
        BigDecimal totalAmount = fullDigitalEInvoice.getTotalAmount();
        lastPositionList.add(getContentPositionByXmlAndStrWithDiff(EInvoicePdfUtils.getPriceWithSymbol(totalAmount), "totalAmount",
                contentJson, diffPageY, totalAmountY));
        lastPositionList.add(getContentPositionByXmlAndStrWithDiff(MoneyUtil.moneyCapital(totalAmount.toPlainString()), "totalAmountDX",
                contentJson, diffPageY, totalAmountY));

        // 备注
        lastPositionList.addAll(getRemarkList(contentJson, fullDigitalEInvoice.getRemark(), diffPageY, totalAmountY));
        lastPositionLists.add(lastPositionList);
    }

    /**
     * Appends the drawer and the invoice-wide amount and tax to the page's detail list, then
     * stores that list as the page's entry; the drawer uses drawerY and the amounts use
     * totalAmountY.
     */
    private void setDetailList(List<List<PDFTemplatePosition>> detailPositionLists, List<PDFTemplatePosition> detailPositionList, FullDigitalEInvoice fullDigitalEInvoice,
                               JSONObject contentJson, float totalAmountY, float drawerY, int diffPageY) {
        BigDecimal invoiceAmount = fullDigitalEInvoice.getInvoiceAmount();
        BigDecimal totalTaxAmount = fullDigitalEInvoice.getTotalTaxAmount();

        detailPositionList.add(getContentPositionByXmlAndStrWithDiff(fullDigitalEInvoice.getDrawer(), "drawer", contentJson, diffPageY, drawerY));
        detailPositionList.add(getContentPositionByXmlAndStrWithDiff(EInvoicePdfUtils.getPriceWithSymbol(invoiceAmount),
                "invoiceAmount", contentJson, diffPageY, totalAmountY));
        detailPositionList.add(getContentPositionByXmlAndStrWithDiff(EInvoicePdfUtils.getPriceWithSymbol(totalTaxAmount),
                "totalTaxAmount", contentJson, diffPageY, totalAmountY));

        detailPositionLists.add(detailPositionList);
    }

    /**
     * Writes the page's running amount and tax with a currency symbol, then stores the list as the
     * page's entry.
     */
    private void setSubMoneyList(List<List<PDFTemplatePosition>> subMoneyPositionLists, List<PDFTemplatePosition> subMoneyPositionList,
                                 JSONObject contentJson, BigDecimal subMoney, BigDecimal subTax, int diffPageY) {
        subMoneyPositionList.add(getContentPositionByXmlAndStr(EInvoicePdfUtils.getPriceWithSymbol(subMoney), "subAmWithoutTax", contentJson, diffPageY));
        subMoneyPositionList.add(getContentPositionByXmlAndStr(EInvoicePdfUtils.getPriceWithSymbol(subTax), "subTaxAm", contentJson, diffPageY));
        subMoneyPositionLists.add(subMoneyPositionList);
    }

    /**
     * Header fields come from template keys: differenceTaxType and specialMark show enum messages,
     * and any other key found in the invoice is placed at its template position with no row shift.
     * Keys placed elsewhere (items, drawer, amounts, remark, qrCode) are excluded here.
     */
    private List<PDFTemplatePosition> getBasicContentPositionList(JSONObject dataJson, JSONObject contentJson,
                                                                  SpecialTypeEnum specialType) {

        List<PDFTemplatePosition> list = new ArrayList<>();
        for (String key : contentJson.keySet()) {
            if ("differenceTaxType".equals(key)) {
                DifferenceTaxTypeEnum differenceTaxType = DifferenceTaxTypeEnum.getDifferenceTaxTypeByValue(dataJson.getString(key));
                // An unrecognised difference-tax value draws nothing for that key.
                if (differenceTaxType != null) {
                    PDFTemplatePosition currentPosition = getContentPositionByXmlAndStr(differenceTaxType.getMsg(), key, contentJson, 0);
                    list.add(currentPosition);
                }
                continue;

            }
            if ("specialMark".equals(key) && specialType != null) {
                PDFTemplatePosition currentPosition = getContentPositionByXmlAndStr(specialType.getMsg(), key, contentJson, 0);
                list.add(currentPosition);
                continue;
            }

            if (dataJson.containsKey(key) && !"itemList".equals(key) && !"drawer".equals(key)
                    && !"invoiceAmount".equals(key) && !"totalTaxAmount".equals(key) && !"totalAmount".equals(key)
                    && !"remark".equals(key) && !"qrCode".equals(key)) {
                // issueTime is replaced in dataJson itself, so later readers of dataJson see the
                // formatted text.
                if ("issueTime".equals(key)) {
                    String issueTimeCn = DateUtils.format(dataJson.getDate(key), "yyyy年MM月dd日");
                    dataJson.put(key, issueTimeCn);
                }
                PDFTemplatePosition currentPosition = getContentPositionByXml(dataJson, key, contentJson, 0);
                if (currentPosition != null) {
                    list.add(currentPosition);
                }
            }
        }
        return list;
    }

    /**
     * Adds the template's negativeMark position, keeping its template text, when totalAmount is
     * below zero; zero or positive adds nothing.
     */
    private void setDifferenceTaxType(JSONObject contentJson, JSONObject dataJson, List<PDFTemplatePosition> list) {
        BigDecimal totalAmount = dataJson.getBigDecimal("totalAmount");
        if (totalAmount.compareTo(BigDecimal.ZERO) < 0) {
            PDFTemplatePosition currentPosition = getContentPositionByXmlAndStr(null, "negativeMark", contentJson, 0);
            list.add(currentPosition);
        }
    }

    /**
     * Uses the string form of the data value under the same key as the template entry.
     */
    private PDFTemplatePosition getContentPositionByXml(JSONObject dataJson, String key, JSONObject positionJson, int currentPageSize) {
        return getContentPositionByXmlAndStr(dataJson.getString(key), key, positionJson, currentPageSize);
    }

    private PDFTemplatePosition getContentPositionByXmlAndStr(String str, String key, JSONObject positionJson, int currentPageSize) {
        return getContentPositionByXmlAndStrWithDiff(str, key, positionJson, currentPageSize, 0F);
    }

    /**
     * The JSON round trip gives a fresh position object, so setting msg and textLocation never
     * alters the template. A missing key returns null; a null str keeps the template's own msg.
     */
    private PDFTemplatePosition getContentPositionByXmlAndStrWithDiff(String str, String key, JSONObject positionJson, int currentPageSize, float diffY) {
        PDFTemplatePosition position = JSONObject.parseObject(JSON.toJSONString(positionJson.get(key)), PDFTemplatePosition.class);
        if (position == null) {
            return null;
        }
        if (str != null) {
            position.setMsg(str);
        }
        String textLocation = getTextLocation(position.getTextLocation(), currentPageSize, diffY);
        position.setTextLocation(textLocation);
        return position;
    }

    /**
     * Only the second coordinate changes: diffY is added and rows times LINE_SPACING mm, in px,
     * are subtracted. For "85.5,370,185,370" with 2 rows and no diff, only 370 becomes 370 minus
     * px(2*LINE_SPACING); the other values are copied. Zero rows with zero diff return the string
     * unchanged, and negative row counts are ignored.
     */
    private String getTextLocation(String textLocation, int currentPageSize, float diffY) {
        if (currentPageSize > 0 || diffY != 0) {
            StringBuilder textLocationBd = new StringBuilder();
            String[] textLocationArr = textLocation.split(",");
            // textLocation的第二个值代表着最下面的Y坐标，需要加上偏移量并按行数(4.5mm一行)下移，再换成pixel
            diffY = Float.parseFloat(textLocationArr[1]) + diffY;
            if (currentPageSize > 0) {
                diffY -= EInvoicePdfUtils.getPxByMm(FullDigitalEInvoiceConstant.LINE_SPACING * currentPageSize);
            }
            textLocationBd.append(textLocationArr[0]).append(",").append(diffY);
            if (textLocationArr.length > 2) {
                for (int i = 2; i < textLocationArr.length; i++) {
                    textLocationBd.append(",").append(textLocationArr[i]);
                }
            }
            textLocation = textLocationBd.toString();
        }
        return textLocation;
    }

    /**
     * Same row shift as getTextLocation without a diff; with 0 rows it returns the template string
     * as is.
     */
    private String getTextLocationByXml(JSONObject contentJson, int currentPageSize) {
        String textLocation = contentJson.getString("textLocation");
        StringBuilder sb = new StringBuilder(textLocation);
        // 生成完一页 往下打印另一页 需要把表格及表格内容下移
        if (currentPageSize > 0) {
            String[] textLocationArr = textLocation.split(",");
            float diffY = Float.parseFloat(textLocationArr[1]) - EInvoicePdfUtils.getPxByMm(FullDigitalEInvoiceConstant.LINE_SPACING * currentPageSize);

            textLocation = textLocationArr[0] + "," + diffY;
            sb = new StringBuilder(textLocation);
            if (textLocationArr.length > 2) {
                for (int i = 2; i < textLocationArr.length; i++) {
                    sb.append(",").append(textLocationArr[i]);
                }
            }
        }
        return sb.toString();
    }

    /**
     * The template is cloned so each page gets its own text; "A" becomes the page count and "B"
     * the current page number.
     */
    private List<PDFTemplatePosition> getPageNoList(PDFTemplatePosition pageNoPosition, int pageNum, int currentPageNo) {
        PDFTemplatePosition currentPosition = (PDFTemplatePosition) JsonUtils.clone(pageNoPosition);
        String msg = currentPosition.getMsg();
        msg = msg.replace("A", String.valueOf(pageNum));
        msg = msg.replace("B", String.valueOf(currentPageNo));

        String textLocation = currentPosition.getTextLocation();
        // 第、页几个字的宽度，动态调整
        String[] textLocationArr = textLocation.split(",");
        // Wider numbers move the label left: with 12 pages x drops 4.1, and on page 11 of 12 it
        // drops 8.3. When moved, only the first two coordinates are kept.
        if (pageNum >= 10) {
            float ymX = Float.parseFloat(textLocationArr[0]) - 4.1F;
            if (currentPageNo >= 10) {
                ymX = ymX - 4.2F;
            }
            textLocation = ymX + "," + textLocationArr[1];
        }
        currentPosition.setMsg(msg);
        currentPosition.setTextLocation(textLocation);

        List<PDFTemplatePosition> pageNoList = new ArrayList<>();
        pageNoList.add(currentPosition);
        return pageNoList;
    }

    /**
     * The remark is cut into pieces of width 61 and each line is placed 3mm below the previous
     * one; the currentPageSize parameter receives the page's diffPageY.
     */
    private List<PDFTemplatePosition> getRemarkList(JSONObject contentJson, String remark, int currentPageSize, float diffY) {
        List<String> remarkDetailList = EInvoicePdfUtils.subStringByChineseLength(remark, 61, true);
        List<PDFTemplatePosition> remarkList = new ArrayList<>(remarkDetailList.size());

        for (String remarkStr : remarkDetailList) {
            remarkList.add(getContentPositionByXmlAndStrWithDiff(remarkStr, "remark", contentJson, currentPageSize, diffY));
            diffY -= EInvoicePdfUtils.getPxByMm(3F);
        }

        return remarkList;
    }


}
