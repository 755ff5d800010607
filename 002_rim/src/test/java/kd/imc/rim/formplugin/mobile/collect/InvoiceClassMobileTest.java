/*
 * Drives the mobile tag edit dialog and tag picker on StandInFormView. setUp stores one shared
 * default tag and ten custom tags for user 1, enough for the picker to refuse another. click fires
 * a control's click and returns the last event shown, stepping over a trailing close. The picker
 * test must run in order: limit message, single-tick rule, edit, delete, add, then confirm; each
 * step changes the tags the next one sees.
 */
package kd.imc.rim.formplugin.mobile.collect;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.StandInFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.StandInStore;

/** User 1 has the default tag 10 and ten tags of his own, 101 (t1) to 110 (t10). */
public class InvoiceClassMobileTest {

    @Before
    public void setUp() {
        StandInStore.clear();
        // Default tag 10: type 2, user 0, not editable.
        JSONArray tags = JSON.parseArray("[{id:10,class_name:'其他',class_type:'2',class_user:0,class_isedit:'0'}]");
        for (int i = 1; i <= 10; i++) {
            // The id is 10 followed by i, so i=1 gives 101 and i=9 gives 109, but i=10 gives 1010.
            tags.add(JSON.parseObject("{class_type:'3',class_user:1,id:10" + i + ",class_name:'t" + i + "'}"));
        }
        StandInStore.load("rim_invoice_class", tags);
    }

    /** Clicks the control; gives the last thing shown before a close. */
    private static JSONObject click(AbstractFormPlugin page, String key) {
        StandInFormView view = (StandInFormView) page.getView();
        page.click(new EventObject(view.getControl(key)));
        List<JSONObject> shown = view.events();
        int i = shown.size() - 1;
        // When the click closes the page the close event comes last, so the entry before it holds
        // the returned value.
        return shown.get("close".equals(shown.get(i).getString("kind")) ? i - 1 : i);
    }

    @Test
    public void editDialogRefusesEmptyAndDuplicateNames() {
        InvoiceClassEditMobileFormPlugin edit = new InvoiceClassEditMobileFormPlugin();
        // Opens the dialog on tag t1, id 101, of user 1.
        edit.getView().getFormShowParameter().setCustomParams(JSON.parseObject("{className:'t1',classId:'101',classUser:'1'}"));
        edit.afterCreateNewData(null);
        // A blank name, the name of another of the user's tags, and a new name; the last closes
        // the dialog with the id and the new name as data.
        String[][] cases = {{" ", "标签名不能为空，请输入。"}, {"t2", "已经有同名的标签，请勿重复创建。"},
                {"t9x", "{\"classId\":101,\"className\":\"t9x\"}"}};
        for (String[] c : cases) {
            edit.getModel().setValue("classname", c[0]);
            JSONObject shown = click(edit, "flex_ok");
            // Refusals come back as text and the saved tag as data.
            assertEquals(c[1], shown.getString(shown.containsKey("text") ? "text" : "data"));
        }
    }

    @Test
    public void pickerChoosesEditsDeletesAndAddsTags() {
        InvoiceClassSelectMBFormPlugin picker = new InvoiceClassSelectMBFormPlugin();
        picker.getView().getFormShowParameter().setCustomParams(JSON.parseObject("{classId:'[\"101\"]',rim_user:1}"));
        picker.afterCreateNewData(null);
        // User 1 already has ten custom tags, so adding is refused.
        assertEquals("最多添加10个自定义标签。", click(picker, "vt_add").getString("text"));
        picker.getModel().setValue("check_custom_1", false);
        // Unticking the only ticked tag is reverted, and ticking another one clears the first.
        assertEquals(Boolean.TRUE, picker.getModel().getValue("check_custom_1"));
        picker.getModel().setValue("check_custom_2", true);
        assertEquals(Boolean.FALSE, picker.getModel().getValue("check_custom_1"));

        assertEquals("class_edit", click(picker, "lbl_edit").getString("closeCallBack"));
        // The edit dialog's return renames tag 102 to t2x.
        picker.closedCallBack(new ClosedCallBackEvent("class_edit", "{\"className\":\"t2x\",\"classId\":102}"));
        // Clicking the tenth custom tag asks for deletion confirmation; confirming deletes it,
        // which frees a slot so the add dialog opens.
        assertEquals("del_custom", click(picker, "vt_custom_10").getString("callBackId"));
        picker.confirmCallBack(new MessageBoxClosedEvent("del_custom", "Yes"));
        assertEquals("class_add", click(picker, "vt_add").getString("closeCallBack"));
        picker.closedCallBack(new ClosedCallBackEvent("class_add", "{\"className\":\"t11\"}"));
        // nothing was ticked when the tag was deleted: the default tag 10 is
        assertEquals("{\"classId\":\"[10]\",\"classUser\":1}", click(picker, "item_ok").getString("data"));
        // Store order after all steps: the default tag, then t1 to t9 with t2 renamed, then the
        // new t11 added at the end; t10 is gone.
        assertEquals("[其他, t1, t2x, t3, t4, t5, t6, t7, t8, t9, t11]", StandInStore.rows("rim_invoice_class").stream()
                .map(row -> row.getString("class_name")).toList().toString());
    }
}
