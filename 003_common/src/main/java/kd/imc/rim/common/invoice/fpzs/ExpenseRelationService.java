/*
 * Reads the cover images and attachments stored for one expense bill and builds them into one JSON
 * reply. Both queries use the same bill filter on expense_id and entity_id. The attachment query
 * can also add equality filters on file_type and attach_name. The result always has both keys,
 * each an array that is empty when no row matches. Create times stay Date values inside the JSON
 * objects.
 */
package kd.imc.rim.common.invoice.fpzs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 报销单的封面（rim_expense_cover）与附件（rim_expense_attach），按报销单 id 与单据类型关联（InvoiceHisImageSyncService
 * 从发票云同步）。
 */
public class ExpenseRelationService {

    public static final String COVER_ENTITY = "rim_expense_cover";
    public static final String ATTACH_ENTITY = "rim_expense_attach";

    /**
     * 报销单的封面与附件 {cover: [{fileName, localUrl, createTime}], attachment: [{attachName, fileType, localUrl,
     * createTime}]}，没有时为空数组
     *
     * @param expenseId 报销单 id
     * @param entityId  单据类型
     * @param fileType   附件类型，null 为全部
     * @param attachName 附件名，null 为全部
     */
    public JSONObject queryCoverAndAttach(String expenseId, String entityId, String fileType, String attachName) {
        // Both expense_id and entity_id must match, so the same id under a different bill type
        // returns nothing.
        QFilter bill = new QFilter("expense_id", "=", expenseId).and("entity_id", "=", entityId);
        JSONArray cover = new JSONArray();
        for (DynamicObject row : QueryServiceHelper.query(COVER_ENTITY, "file_name,local_url,create_time",
                bill.toArray())) {
            JSONObject item = new JSONObject();
            item.put("fileName", row.getString("file_name"));
            item.put("localUrl", row.getString("local_url"));
            item.put("createTime", row.getDate("create_time"));
            cover.add(item);
        }
        // A null fileType or attachName puts null in that slot of the filter array instead of a
        // condition. Covers never use these two filters.
        QFilter type = fileType == null ? null : new QFilter("file_type", "=", fileType);
        QFilter name = attachName == null ? null : new QFilter("attach_name", "=", attachName);
        JSONArray attachment = new JSONArray();
        for (DynamicObject row : QueryServiceHelper.query(ATTACH_ENTITY,
                "attach_name,file_type,local_url,create_time", new QFilter[]{bill, type, name})) {
            JSONObject item = new JSONObject();
            item.put("attachName", row.getString("attach_name"));
            item.put("fileType", row.getString("file_type"));
            item.put("localUrl", row.getString("local_url"));
            item.put("createTime", row.getDate("create_time"));
            attachment.add(item);
        }
        JSONObject result = new JSONObject();
        result.put("cover", cover);
        result.put("attachment", attachment);
        return result;
    }
}
