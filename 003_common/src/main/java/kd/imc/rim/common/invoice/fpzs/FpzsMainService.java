/*
 * Makes a page's custom open parameters available by page id. The plugin overload copies the
 * parameters from the view and writes them to the cache as a JSON string under a prefixed key. The
 * page-id overload uses the live view from the session when there is one, and otherwise falls back
 * to that cached JSON. A cached copy exists only after some plugin on the page has called the
 * first overload.
 */
package kd.imc.rim.common.invoice.fpzs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.imc.rim.common.utils.CacheHelper;

/**
 * 发票助手主页面：页面的自定义参数（rim_user、orgId、billType ...）。按插件取时同时按页面 id 缓存，页面的其他服务按页面
 * id 取回（打开的页面取其自身的，否则取缓存，缓存 1 小时）。
 */
public class FpzsMainService {

    private static final String CACHE_PREFIX = "fpzs_custom_param_";

    /**
     * 插件所在页面的自定义参数
     */
    public static Map<String, Object> getCustomParam(AbstractFormPlugin plugin) {
        // Copied into a new map, so changes the caller makes do not reach the view's parameter
        // map.
        Map<String, Object> params = new HashMap<>(plugin.getView().getFormShowParameter().getCustomParams());
        String pageId = plugin.getView().getPageId();
        if (pageId != null) {
            CacheHelper.put(CACHE_PREFIX + pageId, JSON.toJSONString(params), 3600);
        }
        return params;
    }

    /**
     * 页面 id 对应页面的自定义参数：页面打开时取页面的，否则取缓存的，没有时为空
     */
    public static Map<String, Object> getCustomParam(String pageId) {
        IFormView view = SessionManager.getCurrent().getView(pageId);
        if (view != null) {
            return new HashMap<>(view.getFormShowParameter().getCustomParams());
        }
        String cached = CacheHelper.get(CACHE_PREFIX + pageId);
        Map<String, Object> params = new HashMap<>();
        if (cached != null) {
            // Cached values come back through JSON parsing, so their Java types can differ from
            // the originals.
            params.putAll(JSONObject.parseObject(cached));
        }
        return params;
    }
}
