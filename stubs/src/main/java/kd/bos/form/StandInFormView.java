/*
 * Stand-in for the platform's form view (the page behind kd.bos.form.IFormView): instead of a browser page it keeps,
 * in order, a record of what the plug-in showed, for the host to print. It also holds the page's show parameter
 * (custom params, page id), page cache, data model and controls; SessionManager finds it by its page id.
 */
package kd.bos.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.StandInDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.Vector;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;

/**
 * Each record entry is a JSONObject whose "kind" is one of: tip, success, error (text; duration for a tip with one),
 * operationResult (title, result), confirm (message, detail, options, confirmType, callBackId, buttons), showForm
 * (formId, caption, showTitle, showType, pageId, customParams, closeCallBack = the action id; a list also billFormId
 * and filters), openUrl (url), setVisible (visible, keys), updateView (key), controlMetadata (key, map), returnData (data), close; and from
 * controls: badge (control, item, count, overflowCount, dot, offset), customData (control, data),
 * clearSelection (control), refresh (control). Values are copied as JSON when recorded (dates as
 * "yyyy-MM-dd HH:mm:ss" text).
 * <p>
 * Controls are made on first use by key and kept: "billlist..." gives a BillList, "tool..." a Toolbar,
 * "custom..." a CustomControl, "vt_..." or "vector..." a Vector, any other key a plain Control; putControl sets
 * another one.
 */
public class StandInFormView implements IFormView {
    private final List<JSONObject> events = new ArrayList<>();
    private final FormShowParameter formShowParameter = new FormShowParameter();
    private final StandInDataModel model = new StandInDataModel();
    private final Map<String, Control> controls = new HashMap<>();
    private final IPageCache pageCache = new MapPageCache();

    {
        SessionManager.register(this);
    }

    /** The record so far, oldest first (read-only). */
    public List<JSONObject> events() {
        return Collections.unmodifiableList(events);
    }

    /** Appends an entry {kind, key1: value1, ...}; null values are left out. */
    public JSONObject record(String kind, Object... keyValues) {
        JSONObject entry = new JSONObject(true);
        entry.put("kind", kind);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) {
                String json = JSON.toJSONString(keyValues[i + 1], SerializerFeature.DisableCircularReferenceDetect,
                        SerializerFeature.WriteDateUseDateFormat);
                entry.put((String) keyValues[i], JSON.parse(json, Feature.OrderedField));
            }
        }
        events.add(entry);
        return entry;
    }

    public StandInDataModel getModel() {
        return model;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    /** Host setter: the page id (kept in the page's show parameter). */
    public void setPageId(String pageId) {
        formShowParameter.setPageId(pageId);
    }

    public Control getControl(String key) {
        return controls.computeIfAbsent(key, k -> {
            Control control = newControl(k);
            control.setView(this);
            return control;
        });
    }

    /** Host setter: a control to use for its key. */
    public void putControl(Control control) {
        control.setView(this);
        controls.put(control.getKey(), control);
    }

    private static Control newControl(String key) {
        String k = key.toLowerCase();
        if (k.startsWith("billlist")) {
            return new BillList(key);
        } else if (k.startsWith("tool")) {
            return new Toolbar(key);
        } else if (k.startsWith("custom")) {
            return new CustomControl(key);
        } else if (k.startsWith("vt_") || k.startsWith("vector")) {
            return new Vector(key);
        }
        return new Control(key);
    }

    @Override
    public void showTipNotification(String message) {
        record("tip", "text", message);
    }

    @Override
    public void showTipNotification(String message, int durationMs) {
        record("tip", "text", message, "duration", durationMs);
    }

    @Override
    public void showSuccessNotification(String message) {
        record("success", "text", message);
    }

    @Override
    public void showErrorNotification(String message) {
        record("error", "text", message);
    }

    @Override
    public void showOperationResult(OperationResult result, String title) {
        record("operationResult", "title", title, "result", result);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
                            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        record("confirm", "message", message, "detail", detail, "options", options == null ? null : options.name(),
                "confirmType", confirmType == null ? null : confirmType.name(),
                "callBackId", listener == null ? null : listener.getCallBackId(), "buttons", buttonNames);
    }

    @Override
    public void showForm(FormShowParameter p) {
        ShowType showType = p.getOpenStyle().getShowType();
        JSONObject entry = record("showForm", "formId", p.getFormId(), "caption", p.getCaption(),
                "showTitle", p.isShowTitle() ? null : Boolean.FALSE, "showType", showType == null ? null : showType.name(),
                "pageId", p.getPageId(), "customParams", new LinkedHashMap<>(p.getCustomParams()),
                "closeCallBack", p.getCloseCallBack() == null ? null : p.getCloseCallBack().getActionId());
        if (p instanceof ListShowParameter) {
            ListShowParameter list = (ListShowParameter) p;
            entry.put("billFormId", list.getBillFormId());
            if (list.getListFilterParameter() != null) {
                List<String> filters = new ArrayList<>();
                list.getListFilterParameter().getQFilters().forEach(f -> filters.add(String.valueOf(f)));
                entry.put("filters", filters);
            }
        }
    }

    @Override
    public void openUrl(String url) {
        record("openUrl", "url", url);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        record("setVisible", "visible", visible, "keys", keys == null ? null : Arrays.asList(keys));
    }

    @Override
    public void updateView(String key) {
        record("updateView", "key", key);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> map) {
        record("controlMetadata", "key", key, "map", map);
    }

    @Override
    public void returnDataToParent(Object data) {
        record("returnData", "data", data);
    }

    @Override
    public void close() {
        record("close");
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public String getPageId() {
        return formShowParameter.getPageId();
    }

    private static final class MapPageCache implements IPageCache {
        private final Map<String, String> values = new HashMap<>();

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public void put(String key, String value) {
            values.put(key, value);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }
    }
}
