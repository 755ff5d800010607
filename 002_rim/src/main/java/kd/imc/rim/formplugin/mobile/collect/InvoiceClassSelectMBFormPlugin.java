/*
 * Mobile invoice-tag picker. Every helper reads the "entity" entry, where each row links a
 * checkbox field key (check_key) to a classid and a classtype. afterCreateNewData builds the
 * common, default and custom groups through InvoiceClassService and pre-checks the ids passed in.
 * Checking a box unchecks all the others, and unchecking a checked box is reverted, so one
 * selection stays in place. Clicks open the edit dialog (class_add/class_edit), toggle check_del,
 * start a confirmed delete of a custom tag, or return the selection. The tag id to delete is kept
 * in the page cache between click and confirmCallBack.
 */
package kd.imc.rim.formplugin.mobile.collect;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.control.Vector;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.invoice.fpzs.InvoiceClassService;
import kd.imc.rim.common.utils.BigDecimalUtil;

/**
 * 发票标签选择框
 */
@SuppressWarnings(value = {"unused"})
public class InvoiceClassSelectMBFormPlugin extends AbstractMobFormPlugin {
    private static Log logger = LogFactory.getLog(InvoiceClassSelectMBFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("lbl_edit", "lbl_del", "lbl_done", "vt_add", "flex_add", "item_cancel", "item_ok");
        // The delete vectors are registered under their discovered keys, as collected by
        // getVtDelList.
        addClickListeners(getVtDelList().toArray(new String[0]));
        addItemClickListeners("tool_items");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // getCurrentUser prefers the rim_user parameter, so all groups are loaded for that user
        // when it is given.
        Long currentUser = this.getCurrentUser();
        //初始化选择项
        InvoiceClassService.getInstance().initCheck(this, InvoiceClassService.getInstance().getDefaultClassList(currentUser), this.getDefaultCheckList(), "2");
        InvoiceClassService.getInstance().initCheck(this, InvoiceClassService.getInstance().getCustomClassList(currentUser), this.getCustomCheckList(), "3");
        InvoiceClassService.getInstance().initCheck(this, InvoiceClassService.getInstance().getCommonClassList(currentUser), this.getCommonCheckList(), "1");
        // initCheckId filters the "entity" rows, so it runs after the three groups are set up.
        this.initCheckId();
        //初始化隐藏
        this.getView().setVisible(Boolean.FALSE, "flexpanelap2");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only changes to checkbox fields listed in the entry are handled here. Other fields fall
        // through.
        if (this.getAllCheckList().contains(key)) {
            // The first change-set entry carries the new boolean value. The else branch uses its
            // old value, so it reacts only when a checked box becomes unchecked.
            boolean checked = (boolean) e.getChangeSet()[0].getNewValue();
            if (checked) {
                long startTime = System.currentTimeMillis();
                //只能一选
                List<String> checkedKeys = getCheckedKeys();
                checkedKeys.remove(key);
                // The false values are written between beginInit and endInit. Each cleared key is
                // then refreshed with updateView, one by one.
                this.getModel().beginInit();
                for (String checkedKey : checkedKeys) {
                    this.getModel().setValue(checkedKey, false);
                }
                this.getModel().endInit();
                for (String checkedKey : checkedKeys) {
                    this.getView().updateView(checkedKey);
                }
                logger.info("{}耗时：{}", key, System.currentTimeMillis() - startTime);
            } else if ((boolean) e.getChangeSet()[0].getOldValue()) {
                //不能少于1选
                this.getView().showTipNotification("至少选择一项。");
                // Turning the same field back to true keeps one tag selected.
                this.getModel().setValue(key, true);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (StringUtils.equals(key, "vt_add") || StringUtils.equals(key, "flex_add")) {
            //判断自定义标签数量
            JSONArray customClassList = InvoiceClassService.getInstance().getCustomClassList(this.getCurrentUser());
            // The limit counts the custom tags already stored for the user. With 9 tags one more
            // may be added, and with 10 the dialog does not open.
            if (customClassList.size() >= 10) {
                //自定义标签最大10个
                this.getView().showTipNotification("最多添加10个自定义标签。");
                return;
            }
            // A new tag opens the dialog with an empty name and id 0. The result arrives in
            // closedCallBack under action class_add.
            InvoiceClassService.getInstance().openEditView("", 0L, "class_add", this.getCurrentUser() + "", this);
        } else if (StringUtils.equals(key, "lbl_edit")) {
            List<Long> checkedClassIds = this.getCheckedClassIds();
            if (checkedClassIds.isEmpty()) {
                this.getView().showTipNotification("请选择一个标签。");
                return;
            }
            // Only the first checked id is edited. The single-selection rule above normally leaves
            // only one.
            Long singleClassId = checkedClassIds.get(0);
            JSONObject classInfoJson = InvoiceClassService.getInstance().getClassInfoJson(singleClassId);
            String isEdit = classInfoJson.getString("class_isedit");
            // class_isedit "0" marks a tag that cannot be edited. Any other value, including null,
            // lets the dialog open.
            if (StringUtils.equals(isEdit, "0")) {
                //0 :不可编辑
                this.getView().showTipNotification("默认标签不可编辑。");
                return;
            }
            Long id = classInfoJson.getLong("class_id");
            String name = classInfoJson.getString("class_name");
            InvoiceClassService.getInstance().openEditView(name, id, "class_edit", this.getCurrentUser() + "", this);
        } else if (StringUtils.equals(key, "lbl_del")) {
            this.getModel().setValue("check_del", true);
        } else if (StringUtils.equals(key, "lbl_done")) {
            this.getModel().setValue("check_del", false);
        } else if (StringUtils.contains(key, "vt_custom_")) {
            // Each delete vector shares its suffix with a checkbox, so vt_custom_N is mapped to
            // check_custom_N to find the row.
            String checkKey = key.replace("vt_custom_", "check_custom_");
            // This overload matches rows by key, not by checked state. It finds the tag even when
            // that tag is not selected.
            List<Long> checkedClassIds = this.getCheckedClassIds(Lists.newArrayList(checkKey));
            if (checkedClassIds.isEmpty()) {
                logger.info("有问题，联系管理员。checkedClassIds:{}", checkedClassIds);
                return;
            }
            Long singleClassId = checkedClassIds.get(0);
            JSONObject classInfoJson = InvoiceClassService.getInstance().getClassInfoJson(singleClassId);
            String className = classInfoJson.getString("class_name");
            Map<Integer, String> btnName = Maps.newHashMapWithExpectedSize(2);
            btnName.put(6, "删除");
            btnName.put(2, "取消");
            // The confirm message names the tag with class id 10. confirmCallBack also checks that
            // tag when nothing else can be restored.
            JSONObject otherClassInfo = InvoiceClassService.getInstance().getClassInfoJson(10L);
            this.getView().showConfirm("删除“" + className + "”标签，发票标签将更换为“" + otherClassInfo.get("class_name") + "”", "", MessageBoxOptions.OKCancel, ConfirmTypes.Delete, new ConfirmCallBackListener("del_custom", this), btnName);
            // The id is stored in the page cache because confirmCallBack receives only the
            // callback id and result.
            this.getPageCache().put("need_delete_id_cache_key", singleClassId + "");
        } else if (StringUtils.equals("item_ok", key)) {
            //确定
            JSONObject returnData = new JSONObject();
            List<Long> classIds = this.getCheckedClassIds();
            if (classIds.isEmpty()) {
                this.getView().showTipNotification("请选择一个标签。");
                return;
            }
            // The ids are sent as a JSON array string, the same form initCheckId parses from the
            // classId parameter.
            returnData.put("classId", JSONArray.toJSONString(classIds));
            returnData.put("classUser", this.getCurrentUser());
            this.getView().returnDataToParent(returnData.toJSONString());
            this.getView().close();
        }

    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        if (StringUtils.equals(callBackId, "del_custom")) {
            // Only a "Yes" result deletes. Any other answer just clears the cached id below.
            if (StringUtils.equals(evt.getResultValue(), "Yes")) {
                try {
                    String singleClassId = this.getPageCache().get("need_delete_id_cache_key");
                    if (StringUtils.isNotBlank(singleClassId)) {
                        Long currentUser = this.getCurrentUser();
                        long delId = Long.parseLong(singleClassId);
                        InvoiceClassService.getInstance().delInvoiceClass(delId, currentUser);
                        // The selection is captured before the common and custom groups are
                        // rebuilt. If none of those ids maps to a row afterwards, class id 10 is
                        // checked instead.
                        List<Long> checkedClassIds = getCheckedClassIds();
                        InvoiceClassService.getInstance().initCheck(this, InvoiceClassService.getInstance().getCustomClassList(currentUser), this.getCustomCheckList(), "3");
                        InvoiceClassService.getInstance().initCheck(this, InvoiceClassService.getInstance().getCommonClassList(currentUser), this.getCommonCheckList(), "1");
                        List<String> checkKeys = this.getCheckKey(checkedClassIds.stream().map(v -> v + "").collect(Collectors.toList()));
                        if (checkKeys.isEmpty()) {
                            checkKeys = this.getCheckKey(Lists.newArrayList(Long.toString(10L)));
                        }
                        for (String checkKey : checkKeys) {
                            this.getModel().setValue(checkKey, true);
                        }
                    }
                } catch (Exception e) {
                    // Any failure is logged with its stack trace and rethrown as a KDException
                    // carrying the original message.
                    logger.error("删除报错：", e);
                    throw new KDException("删除报错。" + e.getMessage());
                }
            }
            // Runs after both confirm and cancel when nothing was thrown, so a stale id is not
            // reused by a later confirmation.
            this.getPageCache().remove("need_delete_id_cache_key");
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String action = evt.getActionId();
        if (StringUtils.equals(action, "class_add") || StringUtils.equals(action, "class_edit")) {
            String returnJson = (String) evt.getReturnData();
            // An empty return means the dialog closed without pressing its OK control, so nothing
            // is saved.
            if (StringUtils.isEmpty(returnJson)) {
                return;
            }
            JSONObject returnData = JSONObject.parseObject(returnJson);
            String name = returnData.getString("className");
            Long currentUser = this.getCurrentUser();
            Long id = returnData.getLong("classId");
            if (StringUtils.equals(action, "class_add")) {
                // Adding uses only the name and user. Editing also needs the id that the dialog
                // returned.
                InvoiceClassService.getInstance().addInvoiceClass(name, currentUser);
            } else if (StringUtils.equals(action, "class_edit")) {
                InvoiceClassService.getInstance().updateInvoiceClass(name, id, currentUser);
            }
            // Only the common and custom groups are rebuilt after a save. The default group is
            // left as it is.
            InvoiceClassService.getInstance().initCheck(this, InvoiceClassService.getInstance().getCommonClassList(currentUser), this.getCommonCheckList(), "1");
            InvoiceClassService.getInstance().initCheck(this, InvoiceClassService.getInstance().getCustomClassList(currentUser), this.getCustomCheckList(), "3");
        }
    }

    private void initCheckId() {
        String classId = (String) this.getView().getFormShowParameter().getCustomParam("classId");
        List<String> classIds = JSONObject.parseArray(classId, String.class);
        //只勾选默认和自定义标签
        List<String> checkKeys = this.getModel().getEntryEntity("entity").stream().filter(v -> classIds.contains(Long.toString(v.getLong("classid"))) && (StringUtils.equals(v.getString("classtype"), "2") || StringUtils.equals(v.getString("classtype"), "3"))).map(v -> v.getString("check_key")).collect(Collectors.toList());
        for (String checkKey : checkKeys) {
            this.getModel().setValue(checkKey, true);
        }
    }

    private List<Long> getCheckedClassIds() {
        // Reads each row's checkbox value from the model and keeps the classid of the rows set to
        // true.
        return this.getModel().getEntryEntity("entity").stream().filter(v -> (boolean) this.getModel().getValue(v.getString("check_key"))).map(v -> v.getLong("classid")).collect(Collectors.toList());
    }

    private List<Long> getCheckedClassIds(List<String> checkKeyLists) {
        return this.getModel().getEntryEntity("entity").stream().filter(v -> checkKeyLists.contains(v.getString("check_key"))).map(v -> v.getLong("classid")).collect(Collectors.toList());
    }


    private List<String> getCheckedKeys() {
        return this.getModel().getEntryEntity("entity").stream().map(v -> v.getString("check_key")).collect(Collectors.toList());
    }

    private List<String> getCheckKey(List<String> classIds) {
        // Class ids are compared as decimal strings, so callers pass ids converted with
        // Long.toString or string concatenation.
        return this.getModel().getEntryEntity("entity").stream().filter(v -> classIds.contains(Long.toString(v.getLong("classid")))).map(v -> v.getString("check_key")).collect(Collectors.toList());
    }

    private Long getCurrentUser() {
        // A positive rim_user wins. Zero or a negative value falls back to the session user id.
        Long rim_user = BigDecimalUtil.transDecimal(this.getView().getFormShowParameter().getCustomParam("rim_user")).longValue();
        if (rim_user > 0) {
            return rim_user;
        }
        return Long.valueOf(RequestContext.get().getUserId());
    }

    private List<String> getAllCheckList() {
        return this.getModel().getEntryEntity("entity").stream().map(v -> v.getString("check_key")).collect(Collectors.toList());
    }

    private List<String> getCustomCheckList() {
        return InvoiceClassService.getInstance().getCheckList(this, "custom");
    }

    private List<String> getCommonCheckList() {
        return InvoiceClassService.getInstance().getCheckList(this, "common");
    }

    private List<String> getDefaultCheckList() {
        return InvoiceClassService.getInstance().getCheckList(this, "default");
    }

    // Collects keys from the common, default and custom panels, passing the prefix "vt_" and a
    // filter that accepts only Vector controls with a non-null key. registerListener uses the
    // result to attach click handlers.
    protected List<String> getVtDelList() {
        List<String> vtDelList = Lists.newArrayList();
        List<String> flexKeyList = Lists.newArrayList("common","default", "custom");
        for (String flexKey : flexKeyList) {
            vtDelList.addAll(InvoiceClassService.getInstance().
                    getFieldKeyList(this, flexKey, "vt_", v -> v instanceof Vector && v.getKey() != null));
        }
        return vtDelList;
    }
}
