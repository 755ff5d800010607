/*
 * Stand-in for the platform's parameter of a form to show (kd.bos.form.FormShowParameter): form id, caption, custom
 * params, open style and close callback. Each parameter gets its own page id when it is created.
 */
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class FormShowParameter {
    private String formId;
    private String caption;
    private boolean showTitle = true;
    private String pageId = UUID.randomUUID().toString().replace("-", "");
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public String getPageId() {
        return pageId;
    }

    /** Host setter: the page id of the form this parameter opens. */
    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    /** The custom params themselves (a live map). */
    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    /** Adds the given params to those already set. */
    public void setCustomParams(Map<String, Object> params) {
        if (params != null) {
            customParams.putAll(params);
        }
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
}
