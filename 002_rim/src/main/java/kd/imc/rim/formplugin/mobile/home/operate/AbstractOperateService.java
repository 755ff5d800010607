/*
 * Base for mobile home-page operations: the page plugin and the operation type are held here, and
 * subclasses implement operate. The helpers need plugin to be set before they are called.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 移动端首页操作：页面插件按操作类型交给子类（operate）。
 */
public abstract class AbstractOperateService {

    /**
     * 操作类型
     */
    protected String type;

    /**
     * 发起操作的页面插件
     */
    protected AbstractFormPlugin plugin;

    public abstract void operate();

    /**
     * 页面的自定义参数
     */
    protected Map<String, Object> getCustomParams() {
        // Reads the custom parameters the form was opened with, through the plugin's view.
        return plugin.getView().getFormShowParameter().getCustomParams();
    }

    /**
     * 首页的 websocket 连接标识：票池的 websocketId（"fpzs" + 首页 pageId）加两位后缀 "wx"，去掉末尾两位即是票池的标识
     */
    protected String getIndexWebsocketId(String indexPageId) {
        // For pageId "p1" this gives "fpzsp1wx".
        return "fpzs" + indexPageId + "wx";
    }
}
