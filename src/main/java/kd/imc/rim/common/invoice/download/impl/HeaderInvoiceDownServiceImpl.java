/*
 * Answers whether a header download task matching the given tax number, sync type and invoice type
 * is already logged, by building one QFilter over rim_down_log and asking QueryServiceHelper
 * whether any row matches.
 */
package kd.imc.rim.common.invoice.download.impl;

import java.util.Date;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 发票表头（表格文件）下载服务
 */
public class HeaderInvoiceDownServiceImpl extends InvoiceDownService {

    /**
     * 下载申请后、结果未取回的状态
     */
    private static final String GOV_STATUS_APPLIED = "6";

    /**
     * 是否已有同一税号、同步类型、发票类型的表头下载任务
     *
     * @param startDate   有结束日期时为发票日期起，否则为属期：取该属期起申请的任务
     * @param endDate     发票日期止
     * @param invoiceType 发票类型，0为全部
     * @param onlyApplied 只看已申请、结果未取回的任务
     */
    public boolean existTask(String taxNo, Date startDate, Date endDate, Long invoiceType, String syncType,
            boolean onlyApplied) {
        QFilter filter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
        filter.and("tax_no", "=", taxNo);
        filter.and("sync_type", "=", syncType);
        // A null invoiceType is queried as 0, the all-types value.
        filter.and("invoice_type", "=", invoiceType == null ? 0L : invoiceType);
        // endDate sets how startDate is read: with it both dates must match exactly; without it
        // startDate only bounds createtime from below; with both null no date condition applies.
        if (endDate != null) {
            filter.and("invoice_startdate", "=", startDate);
            filter.and("invoice_enddate", "=", endDate);
        } else if (startDate != null) {
            filter.and("createtime", ">=", startDate);
        }
        if (onlyApplied) {
            filter.and("gov_status", "=", GOV_STATUS_APPLIED);
        }
        return QueryServiceHelper.exists("rim_down_log", filter.toArray());
    }
}
