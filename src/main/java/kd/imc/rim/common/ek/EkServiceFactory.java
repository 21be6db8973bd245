/*
 * Hands out the extension points for invoice saving, result conversion and selection notices; each
 * call builds a fresh anonymous instance that keeps every interface default, so nothing is
 * changed.
 */
package kd.imc.rim.common.ek;

import kd.imc.rim.common.ek.service.InvoiceConvertEkService;
import kd.imc.rim.common.ek.service.InvoiceSaveEkService;
import kd.imc.rim.common.ek.service.InvoiceSelectService;

/**
 * 二开扩展点工厂：返回不改动数据的默认实现。
 */
public class EkServiceFactory {

    public static InvoiceSaveEkService getInvoiceSaveEkService() {
        return new InvoiceSaveEkService() {};
    }

    public static InvoiceConvertEkService getInvoiceConvertEkService() {
        return new InvoiceConvertEkService() {};
    }

    public static InvoiceSelectService getInvoiceSelectService() {
        return new InvoiceSelectService() {};
    }
}
