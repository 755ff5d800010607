/*
 * Drives the batch deduction list: the user selects companies and starts a batch deduct, and the
 * page tracks how many results can be viewed. afterCreateNewData seeds a badge count from the
 * current user's recent rim_select_log rows with operate_type 9. The batch_deduct operation keys
 * the selected companies by tax number and stores them in the page cache under deduct_tax_no and
 * deduct_title. It then hands control to an InvoiceOperateService, whose completion callback
 * showResult refreshes the badge. The running total lives only in the page cache under RESULT_SUM;
 * it is added to by addViewResultSum and refreshViewResultBadgeInfo and never reset here.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BadgeInfo;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateFactory;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

/**
 * 抵扣统计页面-批量登录
 */
public class BatchDeductListPlugin extends AbstractListPlugin {

    private static Log LOGGER = LogFactory.getLog(BatchDeductListPlugin.class);

    private static String TITLE(){
        return "批量抵扣统计";
    }
    // 页面缓存：查看结果的数量
    private static final String RESULT_SUM = "result_sum";

    @Override
    public void afterCreateNewData(EventObject e) {
        // 更新入口-查看结果数据
        QFilter filterUser = new QFilter("creater.id", "=", Long.parseLong(RequestContext.get().getUserId()));
        // The same three filters (current user, start date, operate_type 9) are used by
        // view_result, so the badge count matches the rows that list will show.
        QFilter filterTime = new QFilter("create_time", ">=", getStartDate());
        QFilter filterType = new QFilter("operate_type", "=", "9");
        DynamicObjectCollection objects = QueryServiceHelper.query("rim_select_log", "id", new QFilter[]{filterUser, filterTime, filterType});
        // RESULT_SUM is empty on a freshly created page, so the badge starts at exactly this
        // count, e.g. 4 matching logs give a badge of 4.
        refreshViewResultBadgeInfo(objects.size());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // Only two operation keys are handled here; any other key passes through without action.
        if (StringUtils.equals(operateKey, "batch_deduct")) {
            BillList billList = this.getControl("billlistap");
            // 获取选中的单据id
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();

            if (CollectionUtils.isEmpty(selectedRows)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BatchDeductListPlugin_1", "imc_rim_plugin"));
                return;
            }

            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            QFilter qFilter = new QFilter("id", "in", primaryKeyValues);

            //查询企业信息
            DynamicObjectCollection collection = QueryServiceHelper.query("rim_batch_deduct",
                    "id,name,userorg.taxpayer_org AS taxpayer_org,userorg.taxpayer_name AS taxpayer_name,userorg.taxpayer_tax_no AS taxpayer_tax_no,userorg.confirm_secret AS confirm_secret",
                    qFilter.toArray());
            JSONObject cacheJson = new JSONObject();
            for (DynamicObject dynamicObject : collection) {
                Map<String, Object> map = DynamicObjectUtil.dynamicObjectToMap(dynamicObject);
                // Rows are keyed by taxpayer_tax_no, so two selected rows with the same tax number
                // collapse into one entry, and the later row wins. The count added below can
                // therefore be smaller than the selection.
                cacheJson.put(dynamicObject.getString("taxpayer_tax_no"), map);
            }

            // 更新结果数据
            addViewResultSum(cacheJson.size());
            // The service created below is given this plugin, so these cache entries must be
            // written before operate() runs.
            getPageCache().put("deduct_tax_no", cacheJson.toJSONString());
            getPageCache().put("deduct_title", TITLE());
            // showResult is passed as the completion callback. It receives a title but does not
            // use it.
            InvoiceOperateService service = InvoiceOperateFactory.newInstance(InvoiceOperateFactory.BATCH_DEDUCT, 0L, this, this::showResult);
            service.operate();


        } else if (StringUtils.equals(operateKey, "view_result")) {
            ListShowParameter showParameter = new ListShowParameter();
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            List<QFilter> filters = new ArrayList<>(2);
            filters.add(new QFilter("creater.id", "=", Long.parseLong(RequestContext.get().getUserId()))); // 当前用户
            filters.add(new QFilter("create_time", ">=", getStartDate())); // 近n天数据
            filters.add(new QFilter("operate_type", "=", "9"));
            showParameter.setFormId("bos_list");
            showParameter.setBillFormId("rim_select_log_layout");
            listFilterParameter.setQFilters(filters);
            showParameter.setListFilterParameter(listFilterParameter);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Counts back from today by the configured batch_deduct_days, with 30 passed as the default
     * argument, and truncates to the start of that day. For example, 30 days yields midnight
     * thirty days ago, so the whole first day is included.
     */
    private Date getStartDate() {
        int maxDateInt = InvoiceDownloadConstant.getPageSizeFromConfig(30, "batch_deduct_days");
        return DateUtils.getDayStart(DateUtils.addDay(new Date(), -maxDateInt));
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // A fresh service is built with the same arguments as in afterDoOperation, because no
        // service instance is kept on the plugin between requests. The closed event is then
        // forwarded to it.
        if (InvoiceOperateFactory.BATCH_DEDUCT.equals(closedCallBackEvent.getActionId())) {
            InvoiceOperateService service = InvoiceOperateFactory.newInstance(InvoiceOperateFactory.BATCH_DEDUCT, 0L, this, this::showResult);
            service.closedCallBack(closedCallBackEvent);
        }
    }

    /**
     * Clears the loop-login entries from the page cache and re-renders the badge. Passing 0 leaves
     * the total unchanged, so the badge shows the count already raised by addViewResultSum.
     */
    private void showResult(String title) {
        DeductionConstant.removeLoopLoginCache(this.getPageCache());
        refreshViewResultBadgeInfo(0);
        this.getView().showSuccessNotification(ResManager.loadKDString("批量处理中，请耐心等待，稍后点击【查看抵扣结果】查看进度并下载结果。", "BatchDeductListPlugin_2", "imc_rim_plugin"));
    }

    /**
     * Adds to the cached total without touching the badge. For example, a cached "3" plus 2 new
     * companies stores "5". A non-numeric cached value would make parseInt throw
     * NumberFormatException.
     */
    private void addViewResultSum(int sum){
        String cachedSum = this.getPageCache().get(RESULT_SUM);
        if(StringUtils.isNotEmpty(cachedSum)){
            sum += Integer.parseInt(cachedSum);
        }
        this.getPageCache().put(RESULT_SUM, String.valueOf(sum));
    }

    /**
     * Adds the argument to the cached total, writes the result back, and shows it on the
     * view_result toolbar button. Counts above 99 display as overflow rather than the exact
     * number.
     */
    private void refreshViewResultBadgeInfo(int sum){
        Toolbar functionToolBarRight = this.getControl("toolbarap");
        String cachedSum = this.getPageCache().get(RESULT_SUM);
        if(StringUtils.isNotEmpty(cachedSum)){
            sum += Integer.parseInt(cachedSum);
        }
        this.getPageCache().put(RESULT_SUM, String.valueOf(sum));
        BadgeInfo badgeInfo = new BadgeInfo();
        badgeInfo.setOverflowCount(99);
        badgeInfo.setOffset(new String[]{"-5px", "-5px"});
        badgeInfo.setDot(false);
        badgeInfo.setCount(sum);
        functionToolBarRight.setBadgeInfo("view_result", badgeInfo);
    }
}
