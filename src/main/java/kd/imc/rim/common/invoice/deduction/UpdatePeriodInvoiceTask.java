/*
 * Writes the tax bureau's current-period deduction state for one invoice onto its local
 * rim_invoice row and, through DeductionDownService.saveWithBodies, onto its type-table rows.
 * setValue copies only fields present and non-empty in the bureau JSON, so missing fields keep
 * their local values. The risk level goes to the main row only. Returns FALSE when the id no
 * longer exists.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;

/**
 * 把税局当期抵扣发票的状态写到本地一张发票（主表和类型表），只写税局返回了的字段
 */
public class UpdatePeriodInvoiceTask implements Callable<Boolean> {

    private static Log LOGGER = LogFactory.getLog(UpdatePeriodInvoiceTask.class);

    private final RequestContext requestContext;
    private final Object id;
    private final Long orgId;
    private final JSONObject invoice;

    public UpdatePeriodInvoiceTask(RequestContext requestContext, Object id, Long orgId, JSONObject invoice) {
        this.requestContext = requestContext;
        this.id = id;
        this.orgId = orgId;
        this.invoice = invoice;
    }

    @Override
    public Boolean call() {
        RequestContext.copyAndSet(requestContext);
        DynamicObject main = BusinessDataServiceHelper.loadSingle(id, "rim_invoice");
        if (main == null) {
            return Boolean.FALSE;
        }
        setValue(main);
        // 风险等级只在主表
        String invoiceRiskLevel = DeductionUtils.convertInvoiceRiskLevel(invoice.getString("invoiceRiskLevel"));
        if (StringUtils.isNotEmpty(invoiceRiskLevel)) {
            main.set("invoice_risk_level", invoiceRiskLevel);
        }
        // Main info is refreshed after all field changes, so it sees the new values.
        new InvoiceSaveService().setMainInvoiceInfo(main);
        // setValue is passed as a callback, which lets the type-table rows receive the same fields
        // as the main row.
        DeductionDownService.saveWithBodies(main, this::setValue);
        LOGGER.info("当期抵扣发票更新:{}-{}", orgId, main.getString("serial_no"));
        return Boolean.TRUE;
    }

    private void setValue(DynamicObject dynamicObject) {
        // Every field below is written only when the bureau sent a value, so a partial response
        // never clears local data.
        String authenticateFlag = invoice.getString("authenticateFlag");
        if (StringUtils.isNotEmpty(authenticateFlag)) {
            dynamicObject.set("authenticate_flag", authenticateFlag);
        }
        String taxPeriod = invoice.getString("taxPeriod");
        if (StringUtils.isNotEmpty(taxPeriod)) {
            // Dashes are stripped first, so both yyyy-MM and yyyyMM strings parse with the yyyyMM
            // pattern.
            dynamicObject.set("tax_period", DateUtils.stringToDate(taxPeriod.replaceAll("-", ""), "yyyyMM"));
        }
        if (invoice.getDate("selectTime") != null) {
            dynamicObject.set("select_time", invoice.getDate("selectTime"));
        }
        String deductionPurpose = invoice.getString("deductionPurpose");
        if (StringUtils.isNotEmpty(deductionPurpose)) {
            dynamicObject.set("deduction_purpose", deductionPurpose);
        }
        // Emptiness is checked on the string form, then the value is read as a BigDecimal.
        if (StringUtils.isNotEmpty(invoice.getString("effectiveTaxAmount"))) {
            dynamicObject.set("effective_tax_amount", invoice.getBigDecimal("effectiveTaxAmount"));
        }
        String invoiceStatus = invoice.getString("invoiceStatus");
        if (StringUtils.isNotEmpty(invoiceStatus)) {
            dynamicObject.set("invoice_status", invoiceStatus);
        }
        // modifytime is refreshed on every call, even when no bureau field was set.
        dynamicObject.set("modifytime", new Date());
    }
}
