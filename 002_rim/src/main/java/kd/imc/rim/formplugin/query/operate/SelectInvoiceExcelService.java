/*
 * Runs an Excel-driven invoice selection step for a form plugin. Depending on its type, it either
 * downloads a blank template or opens a view of cached upload history. On upload it reads the
 * first sheet and checks each row against the rim_invoice table. It writes a result and a reason
 * into two new columns and saves the annotated workbook as a temporary file. Rows that pass become
 * invoice maps sent to a modal edit form, whose close callback uses this.type as its action id so
 * closedCallBack can pass the returned data to DeductOperateService. The form's invoicetype and
 * querytype params choose the template, the expected column count and the cache key of a 30-day
 * upload history.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.helper.ExcelHelper;
import kd.imc.rim.common.helper.ExcelInvoiceUploadHelper;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Excel\u5f15\u5165\u52fe\u9009\u53d1\u7968
 *
 */
public class SelectInvoiceExcelService extends InvoiceOperateService {

    // \u6a21\u677f\u8def\u5f84
    private static final String TEMPLATE_DIR = "templates";


    /**
     * Template chosen only when invoicetype is "0" and querytype is deduction or undeduction;
     * TEMPLATE_NAME_CUSTOM covers every other combination, both here and in the matching
     * selectType choice in afterUpload.
     */
    private static final String TEMPLATE_NAME_VAT = "\u53d1\u7968\u52fe\u9009\u5f15\u5165\u6a21\u677f-\u589e\u503c\u7a0e.xlsx";

    private static final String TEMPLATE_NAME_CUSTOM = "\u53d1\u7968\u52fe\u9009\u5f15\u5165\u6a21\u677f-\u6d77\u5173\u7f34\u6b3e\u4e66.xlsx";

    //\u7f13\u5b58\u524d\u7f00
    private static final String VAT_DEDUCT = "vat_deduct_";

    /**
     * This prefix and its three neighbours are picked by getCacheKey from invoicetype "0" or "1"
     * and querytype deduction or undeduction; each is followed by "resultListCache" to name one
     * history list.
     */
    private static final String VAT_UNDEDUCT = "vat_undeduct_";

    private static final String CUSTOM_DEDUCT = "custom_deduct_";

    private static final String CUSTOM_UNDEDUCT = "custom_undeduct_";

    /**
     * Text written into the result column of a row that passed every check; FAIL() supplies the
     * text for a rejected row, whose reason goes in the next column.
     */
    private static String SUCCESS() {
        return "\u6210\u529f";
    }

    private static final String FAIL() {
        return "\u5931\u8d25";
    }

    /**
     * Stores the operation type and owning plugin in inherited fields; type picks the branch in
     * operate and doubles as the close-callback action id in selectByExcel.
     */
    public SelectInvoiceExcelService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    /**
     * EXCEL_SELECT_UPLOAD downloads one of the two templates; EXCEL_SELECT_RESULT opens
     * rim_select_excel_result modally with the cached history string as its "result" param; any
     * other type does nothing here.
     */
    @Override
	public void operate() {
        Map<String, Object> customParams = plugin.getView().getFormShowParameter().getCustomParams();
        Object invoiceType = customParams.get("invoicetype");
        String queryType = (String) customParams.get("querytype");
        if (InvoiceOperateFactory.EXCEL_SELECT_UPLOAD.equals(type)) {
            // \u4e0b\u8f7d\u6a21\u677f\u903b\u8f91
            if("0".equals(invoiceType.toString()) && ("deduction".equals(queryType) || "undeduction".equals(queryType))){
                //\u589e\u503c\u7a0e
                ExcelHelper.downloadTemplate(plugin, TEMPLATE_DIR, TEMPLATE_NAME_VAT);
            }else{
                //\u6d77\u5173
                ExcelHelper.downloadTemplate(plugin, TEMPLATE_DIR, TEMPLATE_NAME_CUSTOM);
            }
        } else if (InvoiceOperateFactory.EXCEL_SELECT_RESULT.equals(type)) {
            // \u67e5\u770b\u6267\u884c\u8fdb\u5ea6\u903b\u8f91
            String cacheKey = getCacheKey(invoiceType, queryType);
            // Reads the same key afterUpload writes, so the view lists uploads made under this
            // invoicetype/querytype pair that survived the 30-day pruning.
            String resultListCache = CacheHelper.get(cacheKey + "resultListCache");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setShowTitle(true);
            showParameter.setCustomParam("result", resultListCache);
            showParameter.setFormId("rim_select_excel_result");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            plugin.getView().showForm(showParameter);
        }
    }


    /**
     * The permission check runs before super.afterUpload, so a user without the excel_select
     * permission gets only the notification and the base handling is skipped.
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        // \u6743\u9650\u6821\u9a8c
        boolean checkPermission = checkPermission("excel_select");
        if (!checkPermission) {
            plugin.getView().showErrorNotification("\u65e0\u5f15\u5165\u6e05\u5355\u52fe\u9009\u64cd\u4f5c\u6743\u9650");
            return;
        }
        super.afterUpload(evt);
        Object[] urls = evt.getUrls();
        // Two or more files are rejected outright; an empty URL array falls through both checks
        // and nothing happens.
        if (urls.length >= 2) {
            // \u5f15\u5165\u6e05\u5355\u6700\u591a\u540c\u65f6\u652f\u6301\u4e00\u4e2aexcel
            plugin.getView().showErrorNotification("\u6700\u591a\u53ea\u80fd\u540c\u65f6\u4e0a\u4f20\u4e00\u4e2aexcel\u6587\u4ef6");
            return;
        }
        if (urls.length > 0) {
            String excelUrl = urls[0].toString();
            if (StringUtils.isEmpty(excelUrl)) {
                plugin.getView().showErrorNotification("\u627e\u4e0d\u5230\u6587\u4ef6\u8def\u5f84");
                return;
            }
            // For a URL ending in "/dir/list.xlsx" the last slash is found and "list.xlsx" is
            // taken; a URL with no slash gives -1 + 1 = 0, so the whole string is the file name.
            int lastSeparator = excelUrl.lastIndexOf('/');
            String fileName = excelUrl.substring(lastSeparator + 1);
            if (!FileUtils.isExcel(fileName)) {
                plugin.getView().showErrorNotification("\u53ea\u5141\u8bb8\u5bfc\u5165excel\u6587\u4ef6");
                return;
            }
            String url = urls[0].toString();
            if (StringUtils.isEmpty(url)) {
                plugin.getView().showErrorNotification("\u627e\u4e0d\u5230\u6587\u4ef6\u8def\u5f84");
                return;
            }
            FileService service = FileServiceFactory.getAttachmentFileService();
            // The raw attachment stream is wrapped by the decoding helper before POI reads it; the
            // finally block below closes this wrapped stream.
            InputStream fileInputStream = service.getInputStream(url);
            fileInputStream = UrlServiceUtils.getAttachmentDecodedStream(fileInputStream);
            JSONObject fileParam = new JSONObject();
            fileParam.put("fileName", fileName);
            fileParam.put("fileUrl", url);
            Map<String, Object> customParams = plugin.getView().getFormShowParameter().getCustomParams();
            Object invoiceType = customParams.get("invoicetype");
            // querytype \u9700\u8981\u5b57\u6bb5\u8bf4\u660e deduction \u62b5\u6263\u52fe\u9009  undeduction \u4e0d\u62b5\u6263\u52fe\u9009
            String queryType = (String) customParams.get("querytype");
            // selectType "0" means the four-column layout and needs the same condition as the
            // template choice in operate; any other pair, including invoicetype "0" with some
            // other querytype, becomes "1".
            fileParam.put("queryType", queryType);
            // selectType \u5b57\u6bb5\u8bf4\u660e  0\uff1a\u589e\u503c\u7a0e  1\uff1a\u6d77\u5173
            if ("0".equals(invoiceType.toString()) && ("deduction".equals(queryType) || "undeduction".equals(queryType))) {
                //\u589e\u503c\u7a0e
                fileParam.put("selectType", "0");
            } else {
                //\u6d77\u5173
                fileParam.put("selectType", "1");
            }
            // Computed before parsing so the history entry lands under the key that operate's
            // result view reads for this pair.
            String cacheKey = getCacheKey(invoiceType, queryType);
            try {
                // Returns status and resultUrl, and may open the edit form; an empty JSONObject
                // comes back when no workbook or no bytes were produced, leaving status and path
                // null and leading to the error notification below.
                JSONObject excelResult = selectByExcel(fileInputStream, fileParam);
                String resultListCache = CacheHelper.get(cacheKey + "resultListCache");
                JSONArray result;
                if (StringUtils.isEmpty(resultListCache)) {
                    result = new JSONArray();
                } else {
                    result = JSONArray.parseArray(resultListCache);
                    JSONArray array = new JSONArray();
                    // Pruning keeps an entry only when DateUtils.daysBetween(now, uploadTime)
                    // returns 30 or less: a result of 30 is kept, 31 is dropped.
                    for (int i = 0; i < result.size(); i++) {
                        JSONObject obj = result.getJSONObject(i);
                        Date uploadTime = obj.getDate("uploadTime");
                        long daysBetween = DateUtils.daysBetween(new Date(), uploadTime);
                        if (daysBetween <= 30) { // \u4fdd\u7559\u4e00\u4e2a\u6708  \u8d85\u8fc730\u5929\u4f1a\u5220\u9664\u6389
                            array.add(obj);
                        }
                    }
                    result = array;
                }
                // The new entry is appended last, so the list stays in upload order; uploadTime is
                // stored as a Date so later pruning can read it back with getDate.
                JSONObject obj = new JSONObject();
                obj.put("fileName", fileName);
                obj.put("uploadTime", new Date());
                obj.put("status", excelResult.getString("status"));
                obj.put("user", RequestContext.get().getUserName());
                obj.put("path", excelResult.get("resultUrl"));
                result.add(obj);
                // 30 * 24 * 60 * 60 = 2,592,000 seconds, i.e. 30 days, matching the pruning
                // window; each upload rewrites the whole list and renews its lifetime.
                CacheHelper.put(cacheKey + "resultListCache", result.toJSONString(), 30 * 24 * 60 * 60);
                String status = excelResult.getString("status");
                // "1" means at least one row passed; when every row was rejected the entry is
                // still recorded but the error notification is shown.
                if("1".equals(status)) {
                    plugin.getView().showSuccessNotification("\u5f15\u5165\u6210\u529f\uff0c\u60a8\u53ef\u5728\u3010\u5f15\u5165\u6e05\u5355\u52fe\u9009\u3011\u7684\u4e0b\u62c9\u5217\u8868\u4e2d\u67e5\u770b\u8fdb\u5ea6\u5e76\u4e0b\u8f7d\u7ed3\u679c");
                } else {
                    plugin.getView().showErrorNotification("\u5f15\u5165\u5931\u8d25\uff0c\u60a8\u53ef\u5728\u3010\u5f15\u5165\u6e05\u5355\u52fe\u9009\u3011\u7684\u4e0b\u62c9\u5217\u8868\u4e2d\u67e5\u770b\u8fdb\u5ea6\u5e76\u4e0b\u8f7d\u7ed3\u679c");
                }
            } catch (Exception e) {
                // Any exception from selectByExcel, such as its template MsgException, is shown as
                // a notification; the history is not updated because the cache write comes after
                // that call.
                plugin.getView().showErrorNotification(e.getMessage());
            } finally {
                // Closing happens here because selectByExcel only reads the stream and never
                // closes it.
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        plugin.getView().showErrorNotification("\u5173\u95edexcel\u6d41\u6587\u4ef6\u4e8b\u53d8" + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * invoiceType is compared through toString, so Integer 0 and String "0" both match; any pair
     * outside the four listed leaves the prefix empty, so all such pairs share the bare
     * "resultListCache" key.
     */
    private String getCacheKey(Object invoiceType, String queryType) {
        String cacheKey = "";
        if("0".equals(invoiceType.toString()) && "deduction".equals(queryType)){
            cacheKey = VAT_DEDUCT;
        } else if ("0".equals(invoiceType.toString()) && "undeduction".equals(queryType)) {
            cacheKey = VAT_UNDEDUCT;
        } else if ("1".equals(invoiceType.toString()) && "deduction".equals(queryType)) {
            cacheKey = CUSTOM_DEDUCT;
        } else if ("1".equals(invoiceType.toString()) && "undeduction".equals(queryType)) {
            cacheKey = CUSTOM_UNDEDUCT;
        }
        return cacheKey;
    }

    /**
     * Acts only on the callback whose action id equals this.type, the id given to CloseCallBack in
     * selectByExcel; a null return data does nothing. The returned JSON is tagged with
     * selectOperationType "4" and this form's querytype, then passed to
     * DeductOperateService.selectInvoice with FALSE and showResult as its callback.
     */
    @Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Map<String, Object> customParams = plugin.getView().getFormShowParameter().getCustomParams();
        // querytype \u9700\u8981\u5b57\u6bb5\u8bf4\u660e deduction \u62b5\u6263\u52fe\u9009  undeduction \u4e0d\u62b5\u6263\u52fe\u9009
        String queryType = (String) customParams.get("querytype");
        if (StringUtils.equals(this.type, actionId)) {
            JSONObject returnData = (JSONObject) closedCallBackEvent.getReturnData();
            if (returnData != null) {
                returnData.put("selectOperationType", "4");
                DeductOperateService deductOperateService = new DeductOperateService(this.type, null, this.plugin);
                JSONArray invoices = returnData.getJSONArray("invoices");
                returnData.put("invoices", invoices);
                returnData.put("queryType", queryType);
                deductOperateService.selectInvoice(returnData, Boolean.FALSE, this::showResult);
            }
        }
    }

    /**
     * Stores a fixed title in the page cache under deduct_title, then calls
     * DeductionUtils.showResult with the plugin.
     */
    private void showResult(String title) {
        plugin.getPageCache().put("deduct_title", "EXCEL\u5f15\u5165\u52fe\u9009");
        DeductionUtils.showResult(plugin);
    }

    /**
     * selectType \u5b57\u6bb5\u8bf4\u660e  0\uff1a\u589e\u503c\u7a0e  1\uff1a\u6d77\u5173
     */

    public JSONObject selectByExcel(InputStream fileInputStream, JSONObject fileParam) {
        // isSuccess starts at "0" and becomes "1" once any row passes; every processed row, passed
        // or rejected, gets its outcome written into the sheet that is returned as resultUrl.
        String isSuccess = "0";
        String selectType = fileParam.getString("selectType");
        String queryType = fileParam.getString("queryType");
        JSONArray invoices = new JSONArray();
        try {
            // \u8bfb\u53d6excel\u6587\u4ef6\u6d41\u751f\u6210\u5de5\u4f5c\u7c3f
            Workbook workbook = WorkbookFactory.create(fileInputStream);
            if (workbook != null) {
            	// \u83b7\u53d6sheet \u9ed8\u8ba4\u7b2c\u4e00\u4e2asheet\u548c\u7b2c\u4e00\u884c\uff08\u5217\u6807\u9898\uff09
                Sheet sheet = workbook.getSheetAt(0);
                Row row = sheet.getRow(0);
                // \u83b7\u53d6\u884c\u6570\u4e0e\u5217\u6570
                int rowNum = sheet.getLastRowNum() + 1;
                // The header's physical cell count must be exactly 4 for layout "0" and 3 for
                // layout "1" (&& binds tighter than ||); the MsgException thrown here is caught by
                // the outer catch and replaced.
                int cellNum = row.getPhysicalNumberOfCells();
                // \u6a21\u677f\u5217\u6570\u6821\u9a8c  \u589e\u503c\u7a0e4\u5217  \u6d77\u51733\u5217
                if ("0".equals(selectType) && cellNum != 4 || "1".equals(selectType) && cellNum != 3) {
                    throw new MsgException("0001", "\u6a21\u677f\u6709\u8bef");
                }
                // The two header cells go at indexes cellNum and cellNum + 1, e.g. 4 and 5 for the
                // four-column layout, and every data row uses the same two indexes.
                setCellValue(sheet.getRow(0), cellNum, "\u5f15\u5165\u7ed3\u679c");
                setCellValue(sheet.getRow(0), cellNum + 1, "\u539f\u56e0");
                for (int i = 1; i < rowNum; i++) {
                    // A blank row between data rows is not in the sheet and is skipped.
                    if (sheet.getRow(i) == null) {
                        continue;
                    }
                    // The default is DEDUCTION_SELECT; it switches to DEDUCTION_UNSELECT only when
                    // the select cell equals the fixed string compared further down.
                    String operateType = InvoiceOperateFactory.DEDUCTION_SELECT;
                    String undeductReason = "";
                    String isSelect = ExcelInvoiceUploadHelper.getStringValueFromCell(sheet.getRow(i).getCell(0));
                    String invoiceCode = ExcelInvoiceUploadHelper.getStringValueFromCell(sheet.getRow(i).getCell(1));
                    // \u672a\u5220\u9664\u7684\u53d1\u7968
                    QFilter delete = new QFilter("delete", "=", "1");
                    DynamicObject invoiceObject;
                    // Four-column layout: column 0 is the select flag, 1 the code, 2 the number
                    // and 3 the reason. The checks run in order: required fields (select flag and
                    // number), then the reason for undeduction, then lookup by code and number.
                    if ("0".equals(selectType)) {
                        String invoiceNo = ExcelInvoiceUploadHelper.getStringValueFromCell(sheet.getRow(i).getCell(2));
                        undeductReason = ExcelInvoiceUploadHelper.getStringValueFromCell(sheet.getRow(i).getCell(3));
                        // Computed before the required-field check but tested after it, so a row
                        // missing required fields reports that reason rather than the missing
                        // reason.
                        boolean flag = "undeduction".equals(queryType) && StringUtils.isEmpty(undeductReason);
                        if (StringUtils.isEmpty(isSelect) || StringUtils.isEmpty(invoiceNo)) {
                            setCellValue(sheet.getRow(i), cellNum, FAIL());
                            setCellValue(sheet.getRow(i), cellNum + 1, "\u672a\u586b\u5199\u5fc5\u586b\u5b57\u6bb5");
                            continue;
                        }
                        if (flag) {
                            setCellValue(sheet.getRow(i), cellNum, FAIL());
                            setCellValue(sheet.getRow(i), cellNum + 1, "\u4e0d\u62b5\u6263\u52fe\u9009\u987b\u586b\u5199\u4e0d\u62b5\u6263\u539f\u56e0");
                            continue;
                        } 
                        if ("\u5426".equals(isSelect)) {
                            operateType = InvoiceOperateFactory.DEDUCTION_UNSELECT;
                        }
                        // \u67e5\u8be2\u5b57\u6bb5
                        String queryFields = MetadataUtil.getFields("rim_invoice");
                        QFilter code = new QFilter("invoice_code", "=", invoiceCode);
                        QFilter no = new QFilter("invoice_no", "=", invoiceNo);
                        invoiceObject = QueryServiceHelper.queryOne("rim_invoice", queryFields, new QFilter[]{code, no, delete});
                    } else {
                        // Three-column layout: column 0 is the select flag, column 1 is required
                        // and is matched against invoice_no, and column 2 is the reason.
                        undeductReason = ExcelInvoiceUploadHelper.getStringValueFromCell(sheet.getRow(i).getCell(2));
                        boolean flag = "undeduction".equals(queryType) && StringUtils.isEmpty(undeductReason);
                        if (StringUtils.isEmpty(isSelect) || StringUtils.isEmpty(invoiceCode)) {
                            setCellValue(sheet.getRow(i), cellNum, FAIL());
                            setCellValue(sheet.getRow(i), cellNum + 1, "\u672a\u586b\u5199\u5fc5\u586b\u5b57\u6bb5");
                            continue;
                        }
                        if (flag) {
                            setCellValue(sheet.getRow(i), cellNum, FAIL());
                            setCellValue(sheet.getRow(i), cellNum + 1, "\u4e0d\u62b5\u6263\u52fe\u9009\u987b\u586b\u5199\u4e0d\u62b5\u6263\u539f\u56e0");
                            continue;
                        }
                        if ("\u5426".equals(isSelect)) {
                            operateType = InvoiceOperateFactory.DEDUCTION_UNSELECT;
                        }
                        // \u67e5\u8be2\u5b57\u6bb5
                        String queryFields = MetadataUtil.getFields("rim_invoice");
                        QFilter no = new QFilter("invoice_no", "=", invoiceCode);
                        invoiceObject = QueryServiceHelper.queryOne("rim_invoice", queryFields, new QFilter[]{no, delete});
                    }
                    // A rejected row stays in place with the failure text and a reason, so the
                    // downloaded workbook shows an outcome per row.
                    if (invoiceObject == null) {
                        setCellValue(sheet.getRow(i), cellNum, FAIL());
                        setCellValue(sheet.getRow(i), cellNum + 1, "\u53d1\u7968\u4e0d\u5b58\u5728\uff0c\u8bf7\u6838\u5bf9\u6216\u91c7\u96c6\u81f3\u5168\u7968\u6c60");
                        continue;
                    }
                    // Layout "0" accepts only types in getDeductionTypes other than HGJKS; layout
                    // "1" accepts HGJKS only. An HGJKS invoice listed in a four-column sheet is
                    // therefore rejected even if it appears among the deduction types.
                    Long invoiceType = invoiceObject.getLong("invoice_type");
                    List<Long> deductionTypes = Arrays.asList(InputInvoiceTypeEnum.getDeductionTypes());
                    if ("0".equals(selectType) && (!deductionTypes.contains(invoiceType) || InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType))
                    		|| "1".equals(selectType) && !InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
                        setCellValue(sheet.getRow(i), cellNum, FAIL());
                        setCellValue(sheet.getRow(i), cellNum + 1, "\u4e0d\u652f\u6301\u52fe\u9009\u7684\u53d1\u7968\u7c7b\u578b");
                        continue;
                    }
                    // \u53d1\u7968\u6743\u9650\u6821\u9a8c
                    boolean orgFlag = getOrgFlag(invoiceObject.getLong("org_id"));
                    if (!orgFlag) {
                        setCellValue(sheet.getRow(i), cellNum, FAIL());
                        setCellValue(sheet.getRow(i), cellNum + 1, "\u65e0\u8be5\u53d1\u7968\u6240\u5c5e\u6838\u7b97\u7ec4\u7ec7\u7684\u6743\u9650\uff0c\u65e0\u6cd5\u52fe\u9009");
                        continue;
                    }
                    // Only a deduction_flag of "0" is rejected; null or any other value passes.
                    String deductionFlag = invoiceObject.getString("deduction_flag");
                    if ("0".equals(deductionFlag)) {
                        setCellValue(sheet.getRow(i), cellNum, FAIL());
                        setCellValue(sheet.getRow(i), cellNum + 1, "\u8be5\u53d1\u7968\u4e0d\u53ef\u62b5\u6263");
                        continue;
                    }
                    // The reason code is "" when the reason text matches none of the five known
                    // texts, which includes deduction rows whose reason cell is blank.
                    Map<String, Object> invoiceMap = DynamicObjectUtil.dynamicObjectToMap(invoiceObject);
                    invoiceMap.put("operateType", operateType);
                    invoiceMap.put("undeductReason", getUndeductReasonCode(undeductReason));
                    invoices.add(invoiceMap);
                    // \u81f3\u5c11\u4e00\u5f20\u53d1\u7968\u5f15\u5165\u6210\u529f
                    isSuccess = "1";
                    setCellValue(sheet.getRow(i), cellNum, SUCCESS());
                }
                // \u62b5\u6263\u7528\u9014
                String deductionPurpose = DeductionConstant.getDeductionPurposeByQueryType(queryType);
                String deductName = "\u62b5\u6263\u52fe\u9009";
                boolean checkUndeduction = "undeduction".equals(queryType) || "readyselect_undeduction".equals(queryType);
                if (checkUndeduction) {
                    deductName = "\u4e0d\u62b5\u6263\u52fe\u9009";
                }
                if ("2".equals(deductionPurpose)) {
                    deductName = "\u4e0d\u62b5\u6263\u52fe\u9009";
                } else if ("3".equals(deductionPurpose)) {
                    deductName = "\u9000\u7a0e\u52fe\u9009";
                }
                // \u8df3\u8f6c\u5f55\u5165\u9875\u9762
                if (invoices.size() > 0) {
                    JSONObject param = new JSONObject();
                    FormShowParameter showParameter = new FormShowParameter();
                    param.put("deductionPurpose", deductionPurpose);
                    param.put("deductName", deductName);
                    param.put("invoices", invoices);
                    param.put("operatetype", this.type);
                    param.put("querytype", queryType);
                    if ("0".equals(selectType)) {
                        param.put("invoicetype", 0);
                    } else {
                        param.put("invoicetype", InputInvoiceTypeEnum.HGJKS.getCode());
                    }
                    showParameter.setCustomParams(param);
                    showParameter.setFormId("rim_deduct_edit");
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    CloseCallBack closeCallBack = new CloseCallBack(this.plugin, this.type);
                    showParameter.setCloseCallBack(closeCallBack);
                    showParameter.setCaption(String.format("%s\u6570\u636e\u7f16\u8f91", deductName));
                    this.plugin.getView().showForm(showParameter);
                }
                // Serialises the workbook, including the added result columns; an IOException
                // leaves bytes null, so the method falls through to return an empty JSONObject.
                byte[] bytes = null;
                try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                    workbook.write(os);
                    bytes = os.toByteArray();
                } catch (IOException ignored) {
                }
                if (bytes != null) {
                    // The annotated file is stored in the temp-file cache for 2,592,000 seconds
                    // (30 days), the same span as the history, and its URL becomes the entry's
                    // path in afterUpload.
                    String exportFileName = UUID.getBatchNo() + ".xlsx";
                    try (InputStream in = new ByteArrayInputStream(bytes)) {
                        JSONObject result = new JSONObject();
                        result.put("resultUrl", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(exportFileName, in, 30 * 24 * 60 * 60));
                        result.put("status", isSuccess);
                        return result;
                    }
                }
            }
        } catch (Exception e) {
            // Every exception in the block, including the column-count check and a failed lookup,
            // ends here as a MsgException with code 0001 and one fixed message.
            throw new MsgException("0001", "\u6a21\u677f\u65e0\u6548\uff0c\u9700\u8981\u4f7f\u7528\u7cfb\u7edf\u4e0b\u8f7d\u7684\u6a21\u677f");
        }
        // Reached only when the workbook is null or its bytes could not be produced.
        return new JSONObject();
    }

    /**
     * Returns true when the user holds all-organisation permission on rim_invoice for this
     * permission item, or when the permitted organisation list contains orgId; a null orgId passes
     * only in the all-organisation case.
     */
    private boolean getOrgFlag(Long orgId) {
        // \u53d1\u7968\u884c\u6743\u9650\u6821\u9a8c
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(plugin.getView(), "rim_invoice", "47150e89000000ac");
        // \u7ec4\u7ec7\u6743\u9650\u6821\u9a8c
        boolean isAdmin = hasPermOrgResult.hasAllOrgPerm();
        List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
        if (isAdmin || hasPermOrgs.contains(orgId)) {
            return true;
        }
        return false;
    }

    /**
     * \u4e0d\u62b5\u6263\u539f\u56e0\u8f6c\u6362\u4e3a\u539f\u56e0\u4ee3\u7801
     */
    private String getUndeductReasonCode(String undeductReason) {
        // Maps each of the five fixed reason texts to a code from "1" to "5"; any other text
        // yields "", which is stored as the invoice's undeductReason.
        switch (undeductReason) {
            case "\u7528\u4e8e\u975e\u5e94\u7a0e\u9879\u76ee":
                return "1";
            case "\u7528\u4e8e\u514d\u7a0e\u9879\u76ee":
                return "2";
            case "\u7528\u4e8e\u96c6\u4f53\u798f\u5229\u6216\u8005\u4e2a\u4eba\u6d88\u8d39":
                return "3";
            case "\u906d\u53d7\u975e\u6b63\u5e38\u635f\u5931":
                return "4";
            case "\u5176\u4ed6":
                return "5";
            default:
                return "";
        }
    }

    /**
     * \u8bbe\u7f6eExcel\u5355\u5143\u683C\u503C
     *
     */
    private static void setCellValue(Row row, int cellIndex, String val) {
        // Writes only when the row exists and the value is non-empty; createCell replaces any cell
        // at that index, and an empty value leaves the cell untouched, which is why a passing row
        // gets no reason cell.
        if (row != null && !kd.bos.dataentity.utils.StringUtils.isEmpty(val)) {
            row.createCell(cellIndex).setCellValue(val);
        }
    }
}
