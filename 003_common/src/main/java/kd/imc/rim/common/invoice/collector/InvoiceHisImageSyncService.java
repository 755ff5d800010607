/*
 * syncAttachAndCover builds a new row with newRow for every cover and attachment entry and uploads
 * each file's Base64 content through store. It then deletes the bill's earlier cover and
 * attachment rows and saves all new rows in one call. Rows are tied to the bill by expense_id,
 * which holds billId, while entityId is only recorded. The class keeps no state and is reached
 * through the single instance from getInstance.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.utils.FileUploadUtils;

/**
 * 同步报销单的封面与附件：发票云报销单信息（msg_getInvoiceByExpense_id 的 data {entityId, cover: [{fileName,
 * fileData}], attachment: [{attachName, fileType, createTime, fileData}]}，fileData 为文件内容的 Base64）中的文件存入文件
 * 服务，并记为该报销单的封面（rim_expense_cover）与附件（rim_expense_attach），替换此前同步的。
 */
public class InvoiceHisImageSyncService {

    private static final InvoiceHisImageSyncService INSTANCE = new InvoiceHisImageSyncService();

    public static InvoiceHisImageSyncService getInstance() {
        return INSTANCE;
    }

    public void syncAttachAndCover(JSONObject expenseData, String billId) {
        String entityId = expenseData.getString("entityId");
        // The filter matches on billId only, and the two deletes below use it to clear the earlier
        // rows.
        QFilter[] bill = new QFilter[]{new QFilter("expense_id", "=", billId)};
        List<DynamicObject> rows = new ArrayList<>();
        JSONArray covers = expenseData.getJSONArray("cover");
        for (int i = 0; covers != null && i < covers.size(); i++) {
            JSONObject cover = covers.getJSONObject(i);
            DynamicObject row = newRow(ExpenseRelationService.COVER_ENTITY, billId, entityId);
            row.set("file_name", cover.getString("fileName"));
            // The returned file-service location is stored as local_url. An upload failure throws
            // before any row is deleted or saved.
            row.set("local_url", store("cover", billId, cover.getString("fileName"), cover.getString("fileData")));
            rows.add(row);
        }
        JSONArray attachments = expenseData.getJSONArray("attachment");
        for (int i = 0; attachments != null && i < attachments.size(); i++) {
            JSONObject attach = attachments.getJSONObject(i);
            DynamicObject row = newRow(ExpenseRelationService.ATTACH_ENTITY, billId, entityId);
            row.set("attach_name", attach.getString("attachName"));
            row.set("file_type", attach.getString("fileType"));
            row.set("local_url", store("attach", billId, attach.getString("attachName"),
                    attach.getString("fileData")));
            // newRow already stamped the current time. The sender's createTime replaces it only
            // when present.
            if (attach.getDate("createTime") != null) {
                row.set("create_time", attach.getDate("createTime"));
            }
            rows.add(row);
        }
        // The deletes run even when both arrays are empty or missing, so such a sync clears the
        // bill's earlier covers and attachments. They run after all uploads, so a failed upload
        // leaves the old rows in place.
        DeleteServiceHelper.delete(ExpenseRelationService.COVER_ENTITY, bill);
        DeleteServiceHelper.delete(ExpenseRelationService.ATTACH_ENTITY, bill);
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    private static DynamicObject newRow(String entity, String billId, String entityId) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("expense_id", billId);
        row.set("entity_id", entityId);
        row.set("create_time", new Date());
        return row;
    }

    /**
     * The stored path is the kind's invoice directory, then the bill id, a slash and the file
     * name. For example, the cover "a.jpg" of bill "B1" goes under getInvoiceDir("cover") +
     * "B1/a.jpg".
     */
    private static String store(String kind, String billId, String fileName, String fileData) {
        return FileUploadUtils.uploadBase64(FileUploadUtils.getInvoiceDir(kind) + billId + "/" + fileName, fileName,
                fileData);
    }
}
