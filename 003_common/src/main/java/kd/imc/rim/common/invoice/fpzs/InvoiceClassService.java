/*
 * Reads, creates, renames and deletes invoice tags, and lays tag lists onto the tag page's check
 * fields. All query methods turn rows into the same JSON shape through toJson, and initCheck reads
 * class_id and class_name from that shape. getFieldKeyList builds the slot keys that initCheck
 * fills in order, and the entry rows it writes link each slot back to its tag id. Renames and
 * deletes are filtered by class_user, so they touch only rows whose class_user equals the given
 * user. Deleting also moves the affected invoices to another tag.
 */
package kd.imc.rim.common.invoice.fpzs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 发票标签：默认标签（class_type "2"，系统预置，class_user 0，不可编辑）、用户的自定义标签（class_type "3"）和常用标签
 * （用户发票上用得最多的标签）。标签存于 rim_invoice_class {class_name, class_type, class_user, class_isedit}；发票的标签
 * 为 rim_invoice.invoice_class，发票所属用户为 rim_invoice.rim_user。
 * <p>
 * 标签页面的每个分区（default、common、custom）有 10 个标签位：勾选字段 check_&lt;分区&gt;_N 及其图标 vt_&lt;分区&gt;_N，
 * N = 1..10；分录 entity 记录每个标签位对应的标签 {classid, classtype, check_key}。
 */
public class InvoiceClassService {

    public static final String CLASS_ENTITY = "rim_invoice_class";
    private static final String INVOICE_ENTITY = "rim_invoice";
    private static final String CLASS_FIELDS = "id,class_name,class_type,class_isedit";
    /** 删除自定义标签后，其发票改为此标签（其他） */
    private static final long OTHER_CLASS_ID = 10L;
    /** 每个分区的标签位数 */
    private static final int PLACES = 10;
    /** 标签编辑页（手机端） */
    private static final String EDIT_FORM = "rim_mobile_class_edit";

    /**
     * The class holds no mutable fields, so one instance serves every caller.
     */
    private static final InvoiceClassService INSTANCE = new InvoiceClassService();

    public static InvoiceClassService getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the preset tags with class_type "2", in the order the query returns them.
     */
    public JSONArray getDefaultClassList(Long userId) {
        return toJsonList(QueryServiceHelper.query(CLASS_ENTITY, CLASS_FIELDS,
                new QFilter("class_type", "=", "2").toArray()));
    }

    /**
     * Returns only type "3" rows whose class_user equals userId, that is, tags that
     * addInvoiceClass created for this user.
     */
    public JSONArray getCustomClassList(Long userId) {
        return toJsonList(QueryServiceHelper.query(CLASS_ENTITY, CLASS_FIELDS,
                new QFilter[]{new QFilter("class_type", "=", "3"), new QFilter("class_user", "=", userId)}));
    }

    /**
     * 常用标签：用户的发票上出现次数最多的标签在前
     */
    public JSONArray getCommonClassList(Long userId) {
        // Counts how many of the user's invoices carry each tag; the filter invoice_class > 0
        // skips invoices without a tag. Example: invoice tags 5, 5, 7 give {5:2, 7:1}.
        Map<Long, Integer> counts = new HashMap<>();
        for (DynamicObject invoice : QueryServiceHelper.query(INVOICE_ENTITY, "invoice_class",
                new QFilter[]{new QFilter("rim_user", "=", userId), new QFilter("invoice_class", ">", 0L)})) {
            counts.merge(invoice.getLong("invoice_class"), 1, Integer::sum);
        }
        List<Long> ids = new ArrayList<>(counts.keySet());
        // Sorts by count, highest first, so in the example tag 5 comes before tag 7. Tags with
        // equal counts keep the HashMap's key order, which is not defined.
        ids.sort((a, b) -> counts.get(b) - counts.get(a));
        JSONArray list = new JSONArray();
        for (Long id : ids) {
            // Runs one query per tag. Ids whose tag row no longer exists are left out of the list.
            JSONObject classInfo = getClassInfoJson(id);
            if (classInfo != null) {
                list.add(classInfo);
            }
        }
        return list;
    }

    /**
     * 标签信息 {class_id, class_name, class_type, class_isedit}，没有时为 null
     */
    public JSONObject getClassInfoJson(Long classId) {
        DynamicObject row = QueryServiceHelper.queryOne(CLASS_ENTITY, CLASS_FIELDS,
                new QFilter("id", "=", classId).toArray());
        return row == null ? null : toJson(row);
    }

    /**
     * 用户可见的同名标签（默认标签或该用户的自定义标签），excludeId 除外；没有时为 null
     */
    public JSONObject getClassInfoJson(String className, Long classUser, Long excludeId) {
        // A tag counts as visible if it belongs to the user or is a preset, so a name already used
        // by a preset also counts as a match.
        QFilter visible = new QFilter("class_user", "=", classUser).or(new QFilter("class_type", "=", "2"));
        // When excludeId is set, the tag with that id never matches. When it is null, no id
        // condition is added.
        QFilter other = excludeId == null ? null : new QFilter("id", "!=", excludeId);
        DynamicObject row = QueryServiceHelper.queryOne(CLASS_ENTITY, CLASS_FIELDS,
                new QFilter[]{new QFilter("class_name", "=", className), visible, other});
        return row == null ? null : toJson(row);
    }

    /**
     * New tags are always user-owned (type "3") and editable ("1"). No duplicate-name check is
     * made here.
     */
    public void addInvoiceClass(String name, Long userId) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(CLASS_ENTITY);
        row.set("class_name", name);
        row.set("class_type", "3");
        row.set("class_user", userId);
        row.set("class_isedit", "1");
        row.set("create_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    public void updateInvoiceClass(String name, Long classId, Long userId) {
        // The lookup also filters on class_user. If the tag is not owned by userId, no row is
        // found and nothing is saved.
        DynamicObject row = BusinessDataServiceHelper.loadSingle(CLASS_ENTITY, CLASS_FIELDS,
                new QFilter[]{new QFilter("id", "=", classId), new QFilter("class_user", "=", userId)});
        if (row != null) {
            row.set("class_name", name);
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }

    /**
     * 删除用户的自定义标签，其发票改为“其他”标签
     */
    public void delInvoiceClass(long classId, Long userId) {
        // Deletes only when the tag is the user's own custom tag. For presets or other users' tags
        // the count is 0 and no invoices are changed.
        int deleted = DeleteServiceHelper.delete(CLASS_ENTITY, new QFilter[]{new QFilter("id", "=", classId),
                new QFilter("class_type", "=", "3"), new QFilter("class_user", "=", userId)});
        if (deleted > 0) {
            // No rim_user filter is used here, so every invoice that still carries this tag id is
            // moved to the "other" tag.
            DynamicObject[] invoices = BusinessDataServiceHelper.load(INVOICE_ENTITY, "invoice_class",
                    new QFilter("invoice_class", "=", classId).toArray());
            for (DynamicObject invoice : invoices) {
                invoice.set("invoice_class", OTHER_CLASS_ID);
            }
            SaveServiceHelper.save(invoices);
        }
    }

    /**
     * 把标签列表放到分区的标签位上：标签名为勾选字段的标题，勾选清空，多余的标签位隐藏；分录 entity 中该类型的行按标签位重建
     */
    public void initCheck(AbstractFormPlugin plugin, JSONArray classList, List<String> checkKeys, String classType) {
        IDataModel model = plugin.getModel();
        DynamicObjectCollection rows = model.getEntryEntity("entity");
        // Drops this section's old entry rows first, so repeated calls do not pile up rows for the
        // same slots. Rows of other sections stay.
        rows.removeIf(row -> classType.equals(row.getString("classtype")));
        List<String> shown = new ArrayList<>();
        List<String> hidden = new ArrayList<>();
        model.beginInit();
        for (int i = 0; i < checkKeys.size(); i++) {
            String checkKey = checkKeys.get(i);
            model.setValue(checkKey, Boolean.FALSE);
            // Slots past the end of the list are hidden. Example: 3 tags and 10 keys fill slots 1
            // to 3 and hide slots 4 to 10. Tags beyond the number of keys are not shown.
            if (i >= classList.size()) {
                hidden.add(checkKey);
                continue;
            }
            JSONObject classInfo = classList.getJSONObject(i);
            // Each shown slot gets an entry row that maps its check key to the tag id. This row is
            // how a ticked box leads back to its tag.
            DynamicObject row = new DynamicObject();
            row.set("classid", classInfo.getLong("class_id"));
            row.set("classtype", classType);
            row.set("check_key", checkKey);
            rows.add(row);
            Map<String, Object> caption = new LinkedHashMap<>();
            caption.put("caption", classInfo.getString("class_name"));
            // The tag name becomes the check field's caption at runtime.
            plugin.getView().updateControlMetadata(checkKey, caption);
            shown.add(checkKey);
        }
        model.endInit();
        // Visibility is set in two batched calls after the loop. The empty checks skip calls that
        // would have no keys.
        if (!shown.isEmpty()) {
            plugin.getView().setVisible(Boolean.TRUE, shown.toArray(new String[0]));
        }
        if (!hidden.isEmpty()) {
            plugin.getView().setVisible(Boolean.FALSE, hidden.toArray(new String[0]));
        }
    }

    /**
     * 打开标签编辑页，参数 className、classId、classUser 均为字符串
     */
    public void openEditView(String className, Long classId, String actionId, String classUser,
            AbstractFormPlugin plugin) {
        MobileFormShowParameter param = new MobileFormShowParameter();
        param.setFormId(EDIT_FORM);
        param.getOpenStyle().setShowType(ShowType.Floating);
        param.setCustomParam("className", className);
        // classId is sent as text, so a null id becomes the string "null".
        param.setCustomParam("classId", String.valueOf(classId));
        param.setCustomParam("classUser", classUser);
        // When the edit page closes, control returns to this plugin with actionId, which tells the
        // plugin's close handler which action opened the page.
        param.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(param);
    }

    /**
     * 分区中的勾选字段
     */
    public List<String> getCheckList(AbstractFormPlugin plugin, String flexKey) {
        // The filter accepts every control, so all ten keys check_<flexKey>_1 to
        // check_<flexKey>_10 are returned.
        return getFieldKeyList(plugin, flexKey, "check_", control -> true);
    }

    /**
     * 分区中以 prefix 开头、满足 filter 的控件
     */
    public List<String> getFieldKeyList(AbstractFormPlugin plugin, String flexKey, String prefix,
            Predicate<Control> filter) {
        List<String> keys = new ArrayList<>();
        for (int i = 1; i <= PLACES; i++) {
            // Example: prefix "vt_", flexKey "custom" and i = 3 give the key vt_custom_3.
            String key = prefix + flexKey + "_" + i;
            if (filter.test(plugin.getControl(key))) {
                keys.add(key);
            }
        }
        return keys;
    }

    private static JSONArray toJsonList(DynamicObjectCollection rows) {
        JSONArray list = new JSONArray();
        for (DynamicObject row : rows) {
            list.add(toJson(row));
        }
        return list;
    }

    private static JSONObject toJson(DynamicObject row) {
        JSONObject classInfo = new JSONObject();
        // The id column is returned as class_id; the other keys keep their column names.
        classInfo.put("class_id", row.getLong("id"));
        classInfo.put("class_name", row.getString("class_name"));
        classInfo.put("class_type", row.getString("class_type"));
        classInfo.put("class_isedit", row.getString("class_isedit"));
        return classInfo;
    }
}
