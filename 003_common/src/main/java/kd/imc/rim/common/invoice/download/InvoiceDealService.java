/*
 * deal loads the staged rows by id and parses each invoice_json. It passes each invoice to the
 * subclass's saveInvoice with the row's tax number and organization. It then marks every download
 * account that shares one of those serial numbers as synced. deal works on its parameters, not on
 * the fields set by the constructor.
 */
package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 暂存发票（rim_down_input）转为发票：进项发票入发票池，销项发票入销项发票表；转过的发票的台账（rim_down_account，同一
 * 序列号）记为已同步（status "1"）。
 */
public abstract class InvoiceDealService {

    protected RequestContext requestContext;
    /** 暂存发票的id */
    protected List<Object> ids;

    public InvoiceDealService(RequestContext requestContext, List<Object> ids) {
        this.requestContext = requestContext;
        this.ids = ids;
    }

    public void deal(RequestContext rc, List<Object> ids) {
        DynamicObject[] inputs = BusinessDataServiceHelper.load("rim_down_input", "serial_no,org,tax_no,invoice_json",
                new QFilter[]{new QFilter("id", "in", ids)});
        List<Object> serialNos = new ArrayList<>(inputs.length);
        for (DynamicObject input : inputs) {
            JSONObject invoice = JSON.parseObject(input.getString("invoice_json"));
            Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(input.get("org"));
            // An organization value of 0 is treated as none, and the request context's
            // organization is used instead.
            saveInvoice(rc, orgId == 0L ? rc.getOrgId() : orgId, input.getString("tax_no"), invoice);
            serialNos.add(input.getString("serial_no"));
        }
        // With no staged rows found, the account lookup and save are skipped.
        if (serialNos.isEmpty()) {
            return;
        }
        DynamicObject[] accounts = BusinessDataServiceHelper.load("rim_down_account", "serial_no,status",
                new QFilter[]{new QFilter("serial_no", "in", serialNos)});
        for (DynamicObject account : accounts) {
            // Accounts are marked only after every saveInvoice call has returned; an exception
            // from saveInvoice leaves all accounts unmarked.
            account.set("status", InvoiceDownloadConstant.SYNC_STATUS_YES);
        }
        SaveServiceHelper.save(accounts);
    }

    /**
     * 保存一张下载的发票（发票云格式，发票类型为发票云类型编码）
     *
     * @param taxNo 下载的税号
     */
    protected abstract void saveInvoice(RequestContext rc, Long orgId, String taxNo, JSONObject invoice);
}
