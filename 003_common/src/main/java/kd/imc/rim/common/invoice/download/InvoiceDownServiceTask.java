/*
 * Callable that runs a list of download logs through InvoiceDownHelper.downInvoice one after
 * another, after installing the given request context on the running thread.
 */
package kd.imc.rim.common.invoice.download;

import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;

public class InvoiceDownServiceTask implements Callable<Boolean> {
    private RequestContext rc;
    private InvoiceDownService downService;
    private List<DynamicObject> downLogs;
    
    public InvoiceDownServiceTask(RequestContext rc, InvoiceDownService downService, List<DynamicObject> downLogs) {
        this.rc = rc;
        this.downService = downService;
        this.downLogs = downLogs;
    }

    /**
     * copyAndSet makes the thread's context match the one captured at construction before any
     * service runs. The results of each downInvoice call are discarded. TRUE means the logs were
     * attempted, and FALSE means the list was empty or the service was null. An exception from one
     * log stops the loop and propagates out of call.
     */
    @Override
    public Boolean call() throws Exception {
        // 设置RequestContext
        RequestContext.copyAndSet(rc);
        // 从下载日志中每次获取一个日志进行处理
        if (!CollectionUtils.isEmpty(downLogs) && downService != null) {
            for (DynamicObject dynamicObject : downLogs) {
                InvoiceDownHelper.downInvoice(dynamicObject, downService, rc);
            }
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
    
}
