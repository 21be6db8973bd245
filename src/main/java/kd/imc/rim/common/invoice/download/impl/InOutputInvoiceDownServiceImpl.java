package kd.imc.rim.common.invoice.download.impl;

import kd.imc.rim.common.invoice.download.InvoiceDownService;

/**
 * 进销项发票下载服务
 */
public class InOutputInvoiceDownServiceImpl extends InvoiceDownService {
}
