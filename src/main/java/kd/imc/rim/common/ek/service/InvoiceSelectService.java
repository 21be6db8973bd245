/*
 * Four notification hooks, one per after* method, each of which receives an InvoiceSelect with the
 * serial numbers and the status; every default does nothing.
 */
package kd.imc.rim.common.ek.service;

import kd.imc.rim.common.ek.model.InvoiceSelect;

/**
 * 勾选、抵扣操作完成后的二开通知。默认不做任何处理。
 */
public interface InvoiceSelectService {

    default void afterPreSelected(InvoiceSelect invoiceSelect) {
    }

    default void afterSelected(InvoiceSelect invoiceSelect) {
    }

    default void afterTransportSelected(InvoiceSelect invoiceSelect) {
    }

    default void afterAgricHanded(InvoiceSelect invoiceSelect) {
    }
}
