/*
 * Mobile dialog for entering an invoice tag name. On creation, the name and id passed in as custom
 * params are copied into the form. On flex_ok the name is trimmed and must be non-empty and not
 * already used. The dialog then hands {className, classId} back to the parent as a JSON string and
 * closes itself, which matches the keys the tag picker's closedCallBack reads.
 */
package kd.imc.rim.formplugin.mobile.collect;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.imc.rim.common.invoice.fpzs.InvoiceClassService;

import org.apache.commons.lang3.StringUtils;

/**
 * 手机端发票分类编辑框
 */
@SuppressWarnings(value = {"unused"})
public class InvoiceClassEditMobileFormPlugin extends AbstractMobFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("flex_ok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String className = (String) this.getView().getFormShowParameter().getCustomParam("className");
        String classId = (String) this.getView().getFormShowParameter().getCustomParam("classId");
        if (StringUtils.isNotBlank(className)) {
            this.getModel().setValue("classname", className);
            // classId is parsed only when className is non-blank. Long.parseLong throws if classId
            // is null or not numeric in that case.
            this.getModel().setValue("classid", Long.parseLong(classId));
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (StringUtils.equals(key, "flex_ok")) {
            String className = (String) this.getModel().getValue("classname");
            // Trimming first means a name of only spaces is treated as empty.
            className = StringUtils.trim(className);
            if (StringUtils.isEmpty(className)) {
                this.getView().showTipNotification("标签名不能为空，请输入。",5000);
                return;
            }
            Long pkId = (Long) this.getModel().getValue("classid");

            // classUser must be a numeric string. Long.parseLong below throws otherwise.
            String classUser = (String) this.getView().getFormShowParameter().getCustomParam("classUser");

            // The lookup receives the name, the owning user and the current pkId. Any non-null
            // result blocks saving as a duplicate.
            if (InvoiceClassService.getInstance().getClassInfoJson(className, Long.parseLong(classUser), pkId) != null) {
                this.getView().showTipNotification("已经有同名的标签，请勿重复创建。",5000);
                return;
            }

            JSONObject returnData = new JSONObject();
            returnData.put("className", className);
            returnData.put("classId", pkId);
            this.getView().returnDataToParent(returnData.toJSONString());
            this.getView().close();
        }
    }


}
