/*
 * Saves one collected invoice into rim_invoice, either updating an existing row or adding a new
 * one. saveInvoice finds the live row by code and number or creates one, then copies the JSON's
 * scalar values onto it through setFields, which maps each key with fieldName. Detail lines and
 * attachments go through entries, which builds one entry object per JSON row with the same key
 * mapping. Each call ends in one save of that single row.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 发票采集：采集到的发票存入发票池 rim_invoice。
 * 发票JSON的键按下划线命名存为字段（invoiceNo → invoice_no，orgId → org_id），数组与对象值不存为字段；
 * 明细存为分录 items，附件存为分录 attachments，分录行的键同样转换。delete 为"1"表示未删除。
 */
public class InvoiceCollectService {

    public static final String INVOICE_ENTITY = "rim_invoice";

    /**
     * 发票代码（数电票为空）、号码相同的未删除发票已在池中时更新该行（空值、未给的明细和附件不覆盖，序列号不变），否则新增；
     * 没有 orgId 时记为当前组织。
     *
     * @param items       明细，为null时取发票的 items
     * @param attachments 随发票采集的附件（如 {fileType, fileName, url}），为null时没有
     */
    public void saveInvoice(JSONObject invoice, JSONArray items, JSONArray attachments) {
        // A null code becomes an empty string, so an invoice without a code matches, and is stored
        // as, a row whose invoice_code is empty.
        String invoiceCode = invoice.getString("invoiceCode") == null ? "" : invoice.getString("invoiceCode");
        DynamicObject row = BusinessDataServiceHelper.loadSingle(INVOICE_ENTITY, "id,serial_no", new QFilter[]{
                new QFilter("invoice_code", "=", invoiceCode),
                new QFilter("invoice_no", "=", invoice.getString("invoiceNo")),
                new QFilter("delete", "=", "1")});
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(INVOICE_ENTITY);
            row.set("delete", "1");
        }
        // Read before setFields runs, because an incoming serialNo key would otherwise overwrite
        // the serial of a row that already exists.
        String serialNo = row.getString("serial_no");
        setFields(row, invoice);
        // Set again after setFields, because setFields skips null values and would otherwise leave
        // the code of a new row unset.
        row.set("invoice_code", invoiceCode);
        if (StringUtils.isNotEmpty(serialNo)) {
            row.set("serial_no", serialNo);
        }
        if (invoice.get("orgId") == null) {
            row.set("org_id", RequestContext.get().getOrgId());
        }
        items = items != null ? items : invoice.getJSONArray("items");
        // Entries are replaced only when detail lines were given or found on the invoice, or when
        // the row has none yet. A null list therefore keeps the stored lines of an existing row.
        if (items != null || row.get("items") == null) {
            row.set("items", entries(items));
        }
        if (attachments != null || row.get("attachments") == null) {
            row.set("attachments", entries(attachments));
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    private static DynamicObjectCollection entries(JSONArray rows) {
        DynamicObjectCollection entries = new DynamicObjectCollection();
        for (int i = 0; rows != null && i < rows.size(); i++) {
            DynamicObject entry = new DynamicObject();
            setFields(entry, rows.getJSONObject(i));
            entries.add(entry);
        }
        return entries;
    }

    private static void setFields(DynamicObject row, JSONObject json) {
        for (Map.Entry<String, Object> e : json.entrySet()) {
            // Null values are skipped so they never blank out stored fields. Arrays (Iterable) and
            // nested objects (Map) are skipped because they are not column values.
            if (e.getValue() != null && !(e.getValue() instanceof Iterable) && !(e.getValue() instanceof Map)) {
                row.set(fieldName(e.getKey()), e.getValue());
            }
        }
    }

    /** invoiceNo → invoice_no, ItemName → item_name */
    private static String fieldName(String key) {
        // The first letter is lowercased, and every later capital gets an underscore before
        // everything is lowercased. For example, "invoiceNo" becomes "i" + "nvoice_No" and then
        // "invoice_no". An empty key makes charAt(0) throw.
        return Character.toLowerCase(key.charAt(0)) + key.substring(1).replaceAll("([A-Z])", "_$1").toLowerCase();
    }
}
