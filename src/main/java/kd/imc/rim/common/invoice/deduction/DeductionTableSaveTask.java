/*
 * Saves one deduction invoice downloaded from the tax bureau. It picks an InvoiceSaveService by
 * the invoice's aws type and asks DeductionDownService whether an existing local invoice was
 * updated. It inserts the invoice only when no local invoice was updated. The Boolean result
 * reports success or failure, so a caller collecting futures can count failures without handling
 * exceptions.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.StringUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 保存一张税局（税盘）下载的抵扣发票：已存在的更新抵扣状态，不存在的新增
 */
public class DeductionTableSaveTask implements Callable<Boolean> {

    private static Log LOGGER = LogFactory.getLog(DeductionTableSaveTask.class);

    private final RequestContext requestContext;
    private final JSONObject invoice;
    private final Long orgId;
    private final String userId;

    public DeductionTableSaveTask(RequestContext requestContext, JSONObject invoice, Long orgId, String userId) {
        this.requestContext = requestContext;
        this.invoice = invoice;
        this.orgId = orgId;
        this.userId = userId;
    }

    @Override
    public Boolean call() {
        // Copies the captured request context onto the thread running call(), before the service
        // lookup or any save needs it.
        RequestContext.copyAndSet(requestContext);
        String awsType = invoice.getString("invoiceType");
        InvoiceSaveService service = InvoiceSaveService.newInstance(awsType);
        if (service == null) {
            LOGGER.info("下载发票类型不支持保存:{}", awsType);
            return Boolean.FALSE;
        }
        try {
            Pair<Boolean, String> updatePair = DeductionDownService.isUpdateDownInvoice(service,
                    InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType), invoice);
            // Left false means no local invoice was updated, so the JSON itself is saved as a new
            // invoice; org_id and rim_user are written into the caller's JSON object.
            if (!updatePair.getLeft()) {
                invoice.put("org_id", orgId);
                if (StringUtils.isNotEmpty(userId)) {
                    invoice.put("rim_user", userId);
                }
                service.save(invoice);
            }
            // An invoice that was only updated also counts as success.
            return Boolean.TRUE;
        } catch (Exception e) {
            // A failure in the update check or the save is logged with the invoice number and
            // reported as FALSE instead of propagating.
            LOGGER.error("税局下载发票保存失败:" + invoice.getString("invoiceNo"), e);
            return Boolean.FALSE;
        }
    }
}
