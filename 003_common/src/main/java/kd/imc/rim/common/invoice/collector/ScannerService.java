/*
 * Opens the page's websocket link by handing the control a JSON command {operate: open,
 * sourceType: erp, linkKey} through setData.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.form.control.CustomControl;

/**
 * 扫描/手机上传：页面的 websocket 控件按 linkKey 连接 ERP 的 websocket，手机推送的发票经它到达页面。
 */
public class ScannerService {

    public static void startWebScoket(CustomControl control, String linkKey) {
        JSONObject data = new JSONObject();
        data.put("operate", "open");
        data.put("sourceType", "erp");
        data.put("linkKey", linkKey);
        control.setData(data);
    }
}
