/*
 * The only state is the protected plugin field; nothing in this class assigns it, so it stays null
 * until set from outside.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 发票助手页面操作：页面插件把按钮操作交给子类（operate），弹出页面关闭后的回调也转给它（closedCallBack，默认不处理）。
 */
public abstract class FpzsOperateService {

    /**
     * 发起操作的页面插件
     */
    protected AbstractFormPlugin plugin;

    public abstract void operate();

    public void closedCallBack(ClosedCallBackEvent evt) {
    }
}
