/*
 * Recomputes effective_tax_amount for ordinary invoices in bulk and publishes progress to a cache
 * so another request can poll it. recalc runs one query that collects matching serial numbers,
 * then slices them into BATCH_SIZE groups. recalcBatch loads the main rows for each group, and
 * recalcOne computes the amount with the invoice's org rule and saves the main and detail rows in
 * one transaction. After each batch a JSON record with percent, total, success and finished is
 * written under the prefix plus the caller's batchNo, and finished is true only in the terminal
 * write.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 普通发票（rim_invoice）批量重算有效税额（effective_tax_amount）。
 *
 * 范围：
 * - 仅处理 rim_invoice 主表，并同步对应发票类型的明细实体
 * - 仅处理 2026-01-01 及之后开票的发票
 * - 仅处理 invoice_type in (ordinary/electronic)
 * - 按 200 条/批处理，进度写到 CacheHelper 缓存
 */
public class OrdinaryDeductRecalcService {

    private static final Log logger = LogFactory.getLog(OrdinaryDeductRecalcService.class);

    /**
     * 起始日期：2026-01-01，含当天。
     */
    public static final String RECALC_START_DATE = "2026-01-01";

    /**
     * 进度缓存 Key 前缀；缓存保留 30 分钟。
     */
    public static final String RECALC_PROGRESS_CACHE = "ordinary_recalc_progress:";

    /**
     * Lifetime passed to CacheHelper.put on every write, so each progress update renews the
     * expiry.
     */
    private static final int PROGRESS_CACHE_TTL = 1800;
    private static final int BATCH_SIZE = 200;

    /**
     * 执行批量重算。
     *
     * @param orgIds   需要重算的组织 ID 列表
     * @param batchNo  调用方传入的 batchNo，用于拼接进度缓存 Key
     */
    public void recalc(List<Long> orgIds, String batchNo) {
        // Callers must poll with the same batchNo to read this run's progress.
        String cacheKey = RECALC_PROGRESS_CACHE + batchNo;
        try {
            if (ObjectUtils.isEmpty(orgIds)) {
                // An empty or null org list is reported as already finished with zero counts.
                writeProgress(cacheKey, 100, 0, 0, true, null);
                return;
            }
            Date startDate = DateUtils.stringToDate(RECALC_START_DATE, "yyyy-MM-dd");
            List<Long> invoiceTypes = Arrays.asList(
                    InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode(),
                    InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode());

            QFilter orgFilter = new QFilter("org", "in", orgIds);
            QFilter dateFilter = new QFilter("invoice_date", ">=", startDate);
            QFilter typeFilter = new QFilter("invoice_type", "in", invoiceTypes);
            QFilter transFilter = new QFilter("transport_deduction", "=", "0");
            QFilter deductFilter = new QFilter("deduction_flag", "=", "1");
            QFilter deleteFilter = new QFilter("delete", "=", "1");
            // Rows must satisfy every filter in this array. Ordering by invoice_date makes batches
            // proceed from oldest to newest.
            QFilter[] filters = new QFilter[]{orgFilter, dateFilter, typeFilter,
                    transFilter, deductFilter, deleteFilter};

            // 一次性拉全部发票流水号；拿到 List 后做分批处理
            DynamicObjectCollection idCollection = QueryServiceHelper.query(
                    "rim_invoice", "serial_no", filters, "invoice_date asc");
            // A null collection is treated the same as no hits.
            int total = idCollection == null ? 0 : idCollection.size();
            logger.info("批量重算历史发票,组织{},命中发票数{}", orgIds, total);
            if (total == 0) {
                writeProgress(cacheKey, 100, 0, 0, true, null);
                return;
            }

            List<String> serialNos = new ArrayList<>(total);
            for (DynamicObject obj : idCollection) {
                serialNos.add(obj.getString("serial_no"));
            }

            int success = 0;
            int processed = 0;
            for (int i = 0; i < serialNos.size(); i += BATCH_SIZE) {
                // subList is a view over serialNos. With 450 serials the batches hold 200, 200 and
                // 50.
                List<String> batch = serialNos.subList(i, Math.min(i + BATCH_SIZE, serialNos.size()));
                success += recalcBatch(batch);
                processed += batch.size();
                // Multiplying in long keeps processed*100 from overflowing int. For 450 total the
                // percentages are 44, 88, then 100.
                int percent = (int) (processed * 100L / total);
                // Capped at 99 so that 100 with finished true appears only after the loop ends or
                // on an error.
                writeProgress(cacheKey, Math.min(percent, 99), total, success, false, null);
            }
            writeProgress(cacheKey, 100, total, success, true, null);
        } catch (Exception e) {
            logger.error("批量重算历史发票异常", e);
            // Any failure outside per-invoice handling ends the run as finished with the message.
            // Total and success are reported as 0 even if earlier batches already saved.
            writeProgress(cacheKey, 100, 0, 0, true, e.getMessage());
        }
    }

    /**
     * 处理一批发票：按 serialNo 加载 rim_invoice 主表，逐张重算并保存，返回成功张数。
     */
    private int recalcBatch(List<String> serialNos) {
        int success = 0;
        DynamicObject[] mainObjects = InvoiceQueryService
                .loadAllBySerialNo("rim_invoice", TenantUtils.getTenantNo(), serialNos);
        // An empty load means none of the batch counts as processed successfully, though processed
        // still advances in recalc.
        if (ObjectUtils.isEmpty(mainObjects)) {
            return 0;
        }

        for (DynamicObject mainObject : mainObjects) {
            // A failing invoice is logged and skipped, so the rest of the batch still runs and
            // only success is lower.
            try {
                if (recalcOne(mainObject)) {
                    success++;
                }
            } catch (Exception e) {
                logger.error("重算单张发票异常,serial_no=" + mainObject.getString("serial_no"), e);
            }
        }
        return success;
    }

    /**
     * 单张发票重算：主表与明细实体在同一事务里回写。
     */
    private boolean recalcOne(DynamicObject mainObject) {
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(mainObject.get("invoice_type"));
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(mainObject.get("org"));
        String serialNo = mainObject.getString("serial_no");

        // The detail entity depends on the invoice type. If no detail row exists, bodyObject stays
        // null and only the main row is updated.
        String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
        DynamicObject[] bodyObjects = InvoiceQueryService
                .loadBySerialNo(entity, TenantUtils.getTenantNo(), new String[]{serialNo});
        DynamicObject bodyObject = ObjectUtils.isEmpty(bodyObjects) ? null : bodyObjects[0];

        BigDecimal totalAmount = mainObject.getBigDecimal("total_amount");
        // 每张发票按自己所属组织查询计算规则
        String calcRule = DeductionConstant.getOrdinaryCalcRule(orgId);
        BigDecimal effectiveTaxAmount = DeductionConstant.calcOrdinaryEffectiveTaxAmount(
                totalAmount,
                mainObject.getBigDecimal("total_tax_amount"),
                calcRule);

        // The main and detail rows get the same value so they stay consistent.
        mainObject.set("effective_tax_amount", effectiveTaxAmount);
        if (bodyObject != null) {
            bodyObject.set("effective_tax_amount", effectiveTaxAmount);
        }
        mainObject.set("modifytime", new Date());

        // If either save throws, the transaction is marked for rollback before rethrowing, so the
        // main and detail rows are undone together. The exception then reaches recalcBatch, which
        // logs it.
        try (TXHandle h = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{mainObject});
                if (bodyObject != null) {
                    SaveServiceHelper.save(new DynamicObject[]{bodyObject});
                }
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
        // Failures surface as exceptions rather than false, so reaching this line means both saves
        // completed.
        return true;
    }

    /**
     * Serializes the progress to a JSON string. errMsg is added only when non-empty, so pollers
     * must treat a missing key as no error.
     */
    private void writeProgress(String cacheKey, int percent, int total, int success,
                               boolean finished, String errMsg) {
        JSONObject progress = new JSONObject();
        progress.put("percent", percent);
        progress.put("total", total);
        progress.put("success", success);
        progress.put("finished", finished);
        if (StringUtils.isNotEmpty(errMsg)) {
            progress.put("errMsg", errMsg);
        }
        CacheHelper.put(cacheKey, progress.toJSONString(), PROGRESS_CACHE_TTL);
    }
}
