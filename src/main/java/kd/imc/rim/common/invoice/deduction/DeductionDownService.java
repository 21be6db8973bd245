/*
 * Reconciles invoices downloaded from the tax bureau with invoices already stored for the current
 * tenant. Both public entry points look the invoice up by electronic number or by code and number.
 * On a hit, updateDownInvoice writes the deduction fields and the invoice status onto the main
 * record and onto its type-table rows, and saves them in one transaction. A miss returns an empty
 * serial number, so the caller saves the whole invoice itself.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 税局下载的发票：已存在的发票只更新税局返回的抵扣状态，不存在的由调用方保存
 */
public class DeductionDownService {

    private static Log LOGGER = LogFactory.getLog(DeductionDownService.class);

    /**
     * 已存在的下载发票更新其抵扣状态
     *
     * @param service 下载发票类型的保存服务
     * @param invoiceType 下载发票类型
     * @param invoice 下载的发票
     * @return 左值为是否已存在并已更新，右值为其流水号
     */
    public static Pair<Boolean, String> isUpdateDownInvoice(InvoiceSaveService service, Long invoiceType,
            JSONObject invoice) {
        DynamicObject exist = queryMainInvoice(invoice, invoiceType);
        if (exist == null) {
            // A miss, including a download without any usable number, gives false with an empty
            // serial number.
            return Pair.of(Boolean.FALSE, "");
        }
        return Pair.of(Boolean.TRUE, updateDownInvoice(service, exist, invoice));
    }

    /**
     * 税局全票面发票：已存在且已查验的发票只更新抵扣状态，返回其流水号；其他返回空，由调用方整票保存
     */
    public static String handleTaxFullInvoice(InvoiceSaveService service, JSONObject invoiceJson) {
        // The type comes from the download's own type code; it only decides whether the code takes
        // part in the lookup.
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceJson.getString("invoiceType"));
        DynamicObject exist = queryMainInvoice(invoiceJson, invoiceType);
        // An existing invoice whose check_status is not "1" is treated like a missing one and left
        // to the caller's full save.
        if (exist == null || !"1".equals(exist.getString("check_status"))) {
            return "";
        }
        return updateDownInvoice(service, exist, invoiceJson);
    }

    /**
     * 按发票代码号码查找本租户的发票；无代码的数电票按电子发票号码查找
     */
    private static DynamicObject queryMainInvoice(JSONObject invoice, Long invoiceType) {
        QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
        String invoiceCode = invoice.getString("invoiceCode");
        String etaxInvoiceNo = invoice.getString("etaxInvoiceNo");
        QFilter[] filters;
        // With no code but an electronic number, the match is on electronic_no alone, within the
        // tenant.
        if (StringUtils.isEmpty(invoiceCode) && StringUtils.isNotEmpty(etaxInvoiceNo)) {
            filters = new QFilter[] {tenantFilter, new QFilter("electronic_no", "=", etaxInvoiceNo)};
        } else {
            // Otherwise the number is read through getJsonValue from invoiceNo,
            // customDeclarationNo or voucherNo; without one there is nothing to match.
            String invoiceNo = CommonUtils.getJsonValue(invoice, String.class, "invoiceNo", "customDeclarationNo",
                    "voucherNo");
            if (StringUtils.isEmpty(invoiceNo)) {
                return null;
            }
            // A null code is trimmed to an empty string, so it matches records stored with an
            // empty code.
            QFilter codeFilter = new QFilter("invoice_code", "=", StringUtils.trimToEmpty(invoiceCode));
            // 电子发票不以代码匹配
            if (invoiceType != null && InputInvoiceTypeEnum.isEleInvoice(invoiceType)) {
                codeFilter = null;
            }
            filters = new QFilter[] {tenantFilter, codeFilter, new QFilter("invoice_no", "=", invoiceNo)};
        }
        // Only id, serial_no and check_status are read here; the full record is loaded only when
        // it is updated.
        return QueryServiceHelper.queryOne("rim_invoice", "id,serial_no,check_status", filters);
    }

    /**
     * 把下载发票的抵扣状态写到主表和类型表，同一事务保存
     */
    private static String updateDownInvoice(InvoiceSaveService service, DynamicObject exist, JSONObject invoice) {
        String serialNo = exist.getString("serial_no");
        DynamicObject main = BusinessDataServiceHelper.loadSingle(exist.get("id"), "rim_invoice");
        // The stored type, not the downloaded one, picks the deduction fields, so the main and
        // type rows are both written for the type the record already has.
        Long storedType = DynamicObjectUtil.getDynamicObjectLongValue(main.get("invoice_type"));
        setDownValue(service, storedType, main, invoice);
        // Source, risk level and main-only fields are set on the main record alone; type rows
        // receive only the deduction values, through the callback.
        service.setSourceAndRiskLevel(invoice, main);
        service.setMainInvoiceInfo(main);
        saveWithBodies(main, body -> setDownValue(service, storedType, body, invoice));
        LOGGER.info("税局下载发票已存在，更新抵扣状态:{}", serialNo);
        return serialNo;
    }

    /**
     * 主表和它的类型表（取值由 setValue 写入）在同一事务保存
     */
    static void saveWithBodies(DynamicObject main, Consumer<DynamicObject> setValue) {
        // The type table's entity name for the record's stored type; an empty name means only the
        // main record is saved.
        String entity = InputInvoiceTypeEnum.getEntity(DynamicObjectUtil.getDynamicObjectLongValue(main.get("invoice_type")));
        try (TXHandle h = TX.required()) {
            try {
                if (StringUtils.isNotEmpty(entity)) {
                    DynamicObject[] bodies = InvoiceQueryService.loadAllBySerialNo(entity, TenantUtils.getTenantNo(),
                            Collections.singletonList(main.getString("serial_no")));
                    for (DynamicObject body : bodies) {
                        setValue.accept(body);
                    }
                    SaveServiceHelper.save(bodies);
                }
                SaveServiceHelper.save(new DynamicObject[] {main});
            } catch (Throwable e) {
                // Any error, checked or not, marks the transaction for rollback before it is
                // rethrown, so neither the type rows nor the main record stay half-written.
                h.markRollback();
                throw e;
            }
        }
    }

    private static void setDownValue(InvoiceSaveService service, Long invoiceType, DynamicObject dynamicObject,
            JSONObject invoice) {
        service.setDeductionFieldValue(invoiceType, dynamicObject, invoice);
        String invoiceStatus = invoice.getString("invoiceStatus");
        // A download without invoiceStatus leaves the stored status unchanged.
        if (StringUtils.isNotEmpty(invoiceStatus)) {
            dynamicObject.set("invoice_status", invoiceStatus);
        }
        // modifytime is refreshed on every record touched, even when only the deduction fields
        // changed.
        dynamicObject.set("modifytime", new Date());
    }
}
