/*
 * Deletes matching rows from rim_invoice_uncheck by invoice number, narrowed by invoice code when
 * one is given.
 */
package kd.imc.rim.common.invoice.collector;

import org.apache.commons.lang3.StringUtils;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 发票采集：采集到查验通过的发票后，清掉同一发票未查验时留下的记录。
 */
public class InvoiceCollectService {

    /**
     * 删除该发票代码、号码的未查验记录（rim_invoice_uncheck）；无代码的电子发票按号码删除
     */
    public void deleteUncheckInvoice(String invoiceCode, String invoiceNo) {
        // Without an invoice number, nothing is deleted.
        if (StringUtils.isEmpty(invoiceNo)) {
            return;
        }
        QFilter filter = new QFilter("invoice_no", "=", invoiceNo);
        // The code is added to the filter only when it is present; e.g. number N with no code
        // deletes every unchecked record numbered N, whatever its code.
        if (StringUtils.isNotEmpty(invoiceCode)) {
            filter = filter.and(new QFilter("invoice_code", "=", invoiceCode));
        }
        DeleteServiceHelper.delete("rim_invoice_uncheck", filter.toArray());
    }
}
