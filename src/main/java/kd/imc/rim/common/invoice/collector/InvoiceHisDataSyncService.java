/*
 * Lets the historical-data sync process one serial number's file task on demand, by handing it
 * straight to the FileHandleService the caller chose.
 */
package kd.imc.rim.common.invoice.collector;

import kd.imc.rim.common.invoice.recognitionnew.task.handle.FileHandleService;

/**
 * 发票云历史数据同步：同步下的发票按需立即取回其当前文件。
 */
public class InvoiceHisDataSyncService {

    /**
     * 立即处理该流水号在此队列中的文件任务，不等后台处理
     */
    public static void downloadCurrentFileById(FileHandleService service, String serialNo) {
        service.handle(serialNo);
    }
}
