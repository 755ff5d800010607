package kd.imc.rim.common.invoice.download.impl;

/**
 * 乐企（dkType 5）进项发票初始化下载（日志 inout 6）：初始化申请（LqInputInvoiceInitApplyServiceImpl）的流水号为任务号，下载同
 * 乐企进销项下载，发票记为进项
 */
public class LqInputInvoiceInitDownServiceImpl extends LqInOutInvoiceDownServiceImpl {
}
