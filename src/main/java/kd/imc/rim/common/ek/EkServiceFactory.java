package kd.imc.rim.common.ek;

import java.util.ServiceLoader;
import java.util.function.Supplier;

import kd.imc.rim.common.ek.service.InvoiceConvertEkService;
import kd.imc.rim.common.ek.service.InvoiceSaveEkService;
import kd.imc.rim.common.ek.service.InvoiceSelectService;

/**
 * 二开扩展点工厂：返回已安装的扩展（META-INF/services 中登记的实现），没有安装时返回不改动数据的默认实现。
 */
public class EkServiceFactory {

    public static InvoiceSaveEkService getInvoiceSaveEkService() {
        return load(InvoiceSaveEkService.class, () -> new InvoiceSaveEkService() {});
    }

    public static InvoiceConvertEkService getInvoiceConvertEkService() {
        return load(InvoiceConvertEkService.class, () -> new InvoiceConvertEkService() {});
    }

    public static InvoiceSelectService getInvoiceSelectService() {
        return load(InvoiceSelectService.class, () -> new InvoiceSelectService() {});
    }

    private static <T> T load(Class<T> clazz, Supplier<T> defaultService) {
        return ServiceLoader.load(clazz).findFirst().orElseGet(defaultService);
    }
}
