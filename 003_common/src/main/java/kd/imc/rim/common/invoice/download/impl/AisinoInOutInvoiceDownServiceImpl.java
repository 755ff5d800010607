/*
 * Reuses the dkType 2 step download unchanged and only sends each step's request to the service
 * that DeductServiceFactory returns for dkType 3 and the given org.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;

/**
 * 航信（dkType 3）进销项下载：按步下载同 dkType 2，请求发给 DeductServiceFactory 给 dkType 3 的渠道服务
 */
public class AisinoInOutInvoiceDownServiceImpl extends InOutputInvoiceDownServiceImpl {

    @Override
    public JSONObject downLoadInvoices(JSONObject bodyParam, Long orgId) {
        return DeductServiceFactory.newInstanceForDeduct("3", orgId).downFullInvoice(bodyParam);
    }
}
