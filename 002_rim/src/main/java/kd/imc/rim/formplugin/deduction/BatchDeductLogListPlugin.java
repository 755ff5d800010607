/*
 * Lists rim_select_log rows filtered to operate_type 9, the records produced by the batch deduct
 * page. On the export_batch_deduct operation it writes the selected rows to an in-memory xlsx
 * workbook. The workbook has one summary sheet plus a statistics sheet per row that carries usable
 * statistics JSON. The bytes are then saved to the temporary file cache and opened as a download
 * URL.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.StatisticsStatusEnum;
import kd.imc.rim.common.invoice.deduction.DeductStatisticsService;
import kd.imc.rim.common.license.LicenseListPlugin;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.MetadataUtil;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class BatchDeductLogListPlugin extends LicenseListPlugin {

    /**
     * The list has six entries, and their order fixes the column index of each value written in
     * exportSelectResult.
     */
    private static List<String> getItemsHeaders() {
        List<String> list = new ArrayList<String>(8);
        list.add("序号");
        list.add("税款所属期");
        list.add("企业名称");
        list.add("企业税号");
        list.add("操作结果");
        list.add("企业当前状态");
        return list;
    }

    private static Log LOGGER = LogFactory.getLog(BatchDeductLogListPlugin.class);

    public void exportSelectResult() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectCollection = billList.getSelectedRows();
        // An empty selection shows a tip for 2000 ms and creates no workbook.
        if (CollectionUtils.isEmpty(selectCollection)) {
            this.getView().showTipNotification("请先选择需要操作的数据", 2000);
            return;
        }
        QFilter idFilter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
        DynamicObjectCollection logs = QueryServiceHelper.query("rim_select_log",
                "tax_period,org.id AS orgId,org.name AS orgName,tax_no,handle_status,statistics_status,result_json_tag",
                new QFilter[]{idFilter});
        try (XSSFWorkbook wb = new XSSFWorkbook();) {
            // 在内存中创建POI Excel
            XSSFSheet itemsSheet = wb.createSheet("批量抵扣操作结果");
            XSSFRow itemsRow = itemsSheet.createRow(0);
            List<String> heads = getItemsHeaders();
            for (int i = 0; i < heads.size(); i++) {
                XSSFCell cell = itemsRow.createCell(i);
                XSSFRichTextString text = new XSSFRichTextString(heads.get(i));
                cell.setCellValue(text);
                // POI column width is in 1/256ths of a character, so the width is the header's
                // byte length in characters. Byte length depends on the default charset; under
                // UTF-8, "序号" is 6 bytes, giving width 1536, about six characters.
                itemsSheet.setColumnWidth(i, heads.get(i).getBytes().length * 256);
            }
            // itemRowId is both the sheet row index and the sequence number, starting at 1 under
            // the header row. The rows follow the query's result order, which is not necessarily
            // the order in which rows were selected.
            int itemRowId = 1;
            for (DynamicObject log : logs) {
                XSSFRow row = itemsSheet.createRow(itemRowId);
                // 序号
                row.createCell(0).setCellValue(itemRowId);
                // 税款所属期
                Date taxPeriod = log.getDate("tax_period");
                if (taxPeriod != null) {
                    row.createCell(1).setCellValue(DateUtils.format(taxPeriod, "yyyyMM"));
                } else {
                    // A missing tax period is written as an empty cell so the later columns keep
                    // their positions.
                    row.createCell(1).setCellValue("");
                }
                //企业名称
                String orgName = log.getString("orgName");
                row.createCell(2).setCellValue(orgName);
                //企业税号
                row.createCell(3).setCellValue(log.getString("tax_no"));
                //操作结果--登录状态
                String  handleStatus = MetadataUtil.getComboItemName("rim_select_log", "handle_status", log.getString("handle_status"));
                String statisticsStatus = log.getString("statistics_status");
                row.createCell(4).setCellValue(handleStatus);
                row.createCell(5).setCellValue(MetadataUtil.getComboItemName("rim_select_log", "statistics_status", statisticsStatus));

                //统计表
                String statisticsTag = log.getString("result_json_tag");
                // A statistics sheet is only attempted when the tag is non-empty and the status is
                // one of the four listed codes. Other rows get only their summary line.
                if (StringUtils.isNotEmpty(statisticsTag)
                        && (StatisticsStatusEnum.CONFIRMED.getCode().equals(statisticsStatus)
                        ||StatisticsStatusEnum.PRE_CREATED.getCode().equals(statisticsStatus)
                        ||StatisticsStatusEnum.CREATED_UNCONFIRM.getCode().equals(statisticsStatus)
                        ||StatisticsStatusEnum.CREATED_CONFIRM.getCode().equals(statisticsStatus))) {

                    JSONObject statisticsData = JSON.parseObject(statisticsTag);
                    if (ObjectUtils.isEmpty(statisticsData)) {
                        // 无统计数据时保留已写入的行
                        itemRowId++;
                        continue;
                    }
                    // Data under tjxx is preferred, and tjInfoArr is the fallback. If both are
                    // empty, no sheet is created.
                    JSONArray statisticsArray = statisticsData.getJSONArray("tjxx");
                    if (CollectionUtils.isEmpty(statisticsArray)) {
                        statisticsArray = statisticsData.getJSONArray("tjInfoArr");
                    }
                    if (CollectionUtils.isEmpty(statisticsArray)) {
                        itemRowId++;
                        continue;
                    }
                    Date updateTime = statisticsData.getDate("updateTime");

                    // Appending itemRowId keeps sheet names distinct when the same company appears
                    // in several selected rows.
                    DeductStatisticsService.createStatisticsSheet(wb, orgName + "统计表" + itemRowId, updateTime,
                            orgName, log.getString("tax_no"), statisticsData.getString("taxPeriod"), statisticsArray);
                }
                itemRowId++;
            }
            byte[] bytes = null;
            // 字节数组输出流
            try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                wb.write(os);
                bytes = os.toByteArray();
            } catch (IOException e) {
                LOGGER.error("导出Excel失败", e);
                this.getView().showTipNotification(ResManager.loadKDString("导出Excel失败。", "BatchDeductLogListPlugin_3", "imc_rim_plugin"));
            }
            if (bytes != null) {
                // 存入缓存，实现下载功能
                try (InputStream in = new ByteArrayInputStream(bytes);) {
                    String fileName = "批量抵扣统计_" + DateUtils.format(new Date(), "yyyy-MM-dd") + ".xlsx";

                    // The workbook reaches the user only through this temp-cache URL; nothing is
                    // written to disk here.
                    String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName,
                            in, 5000);
                    this.getView().openUrl(urls);
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("导出Excel失败。", "BatchDeductLogListPlugin_2", "imc_rim_plugin"));
            }

        } catch (IOException e) {
            LOGGER.error(e);
            this.getView().showTipNotification(ResManager.loadKDString("导出Excel失败。", "BatchDeductLogListPlugin_1", "imc_rim_plugin"));
        }
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        //批量抵扣-操作结果
        QFilter qFilter = new QFilter("operate_type", "=", "9");
        // Restricting the list to operate_type 9 matches the filter that BatchDeductListPlugin
        // uses for its badge count and its view_result list.
        event.getQFilters().add(qFilter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        //导出Excel
        if ("export_batch_deduct".equals(operateKey)) {
            exportSelectResult();
        }
    }
}
