/*
 * Moves one page of invoices, given by rim_invoice ids, to a new authenticate flag after a
 * statistics-table action. Main rows are loaded, changed by setValue and refreshed by
 * InvoiceSaveService.setMainInvoiceInfo. Their serial numbers are grouped by the entity of each
 * invoice type, so the type-table rows can be loaded per entity and given the same changes. Inside
 * one transaction the type-table rows are saved first and the main rows after them.
 */
package kd.imc.rim.common.invoice.deduction;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 统计表操作后，把一页发票的认证状态改为目标状态（确认统计：1→2，撤销：2→0），主表和类型表同一事务保存
 */
public class UpdateAuthenticateFlagTask implements Callable<Boolean> {

    private final RequestContext requestContext;
    private final List<Object> idList;
    private final String authenticateFlag;
    private final Date operateTime;

    public UpdateAuthenticateFlagTask(RequestContext requestContext, List<Object> idList, String authenticateFlag,
            Date operateTime) {
        this.requestContext = requestContext;
        this.idList = idList;
        this.authenticateFlag = authenticateFlag;
        this.operateTime = operateTime;
    }

    @Override
    public Boolean call() {
        RequestContext.copyAndSet(requestContext);
        // Ids that match nothing are simply absent from the result; no match at all means nothing
        // to update and still counts as success.
        DynamicObject[] mains = BusinessDataServiceHelper.load(idList.toArray(),
                EntityMetadataCache.getDataEntityType("rim_invoice"));
        if (mains == null || mains.length == 0) {
            return Boolean.TRUE;
        }
        InvoiceSaveService service = new InvoiceSaveService();
        Map<String, List<String>> entitySerialMap = new HashMap<>(8);
        for (DynamicObject main : mains) {
            setValue(main);
            service.setMainInvoiceInfo(main);
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(main.get("invoice_type"));
            // Groups serial numbers per type entity: two special invoices and one ordinary invoice
            // give two entries, and an invoice type with no entity lands under a null key.
            entitySerialMap.computeIfAbsent(InputInvoiceTypeEnum.getEntity(invoiceType), k -> new ArrayList<>(8))
                    .add(main.getString("serial_no"));
        }
        try (TXHandle h = TX.required()) {
            try {
                for (Map.Entry<String, List<String>> entry : entitySerialMap.entrySet()) {
                    // The null-entity group has no type table to update, so only the main rows
                    // change for those invoices.
                    if (entry.getKey() == null) {
                        continue;
                    }
                    // Type rows are matched by serial number within the current tenant.
                    DynamicObject[] bodies = InvoiceQueryService.loadAllBySerialNo(entry.getKey(),
                            TenantUtils.getTenantNo(), entry.getValue());
                    for (DynamicObject body : bodies) {
                        setValue(body);
                    }
                    SaveServiceHelper.save(bodies);
                }
                // Any Throwable rolls back all type-table and main saves together and is rethrown,
                // so the task ends with an exception rather than returning FALSE.
                SaveServiceHelper.save(mains);
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Applies the target state in the same way to a main row or a type row, so both tables stay
     * consistent.
     */
    private void setValue(DynamicObject dynamicObject) {
        dynamicObject.set("authenticate_flag", authenticateFlag);
        dynamicObject.set("modifytime", new Date());
        // With no operate time given, tax_operatetime keeps its stored value.
        if (operateTime != null) {
            dynamicObject.set("tax_operatetime", operateTime);
        }
        // 确认后记认证时间；退回已勾选或未勾选时清除，退回未勾选时不再属于该属期
        if ("2".equals(authenticateFlag)) {
            // Falls back to the current time when no operate time is given.
            dynamicObject.set("authenticate_time", operateTime != null ? operateTime : new Date());
        } else {
            dynamicObject.set("authenticate_time", null);
        }
        if ("0".equals(authenticateFlag)) {
            dynamicObject.set("select_time", null);
            dynamicObject.set("tax_period", null);
        }
    }
}
