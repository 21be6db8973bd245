/*
 * Processes one downloaded input-invoice row from rim_down_input on a worker thread. call copies
 * the captured request context into the thread, loads the row by id and hands it to dealSingle.
 * dealSingle takes a distributed lock per serial number, parses the stored invoice JSON and
 * resolves the organisation. It then branches on data_type to save a complete invoice, handle a
 * header-only invoice with optional verification, attach downloaded files to an invoice already
 * stored, or update an agricultural invoice. Each branch writes the stored invoice's serial number
 * and a sync_status onto the row; dealSingle then saves the row and reports the outcome through
 * updateDownAccount.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ImcConfigEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.deduction.DeductionDownService;
import kd.imc.rim.common.invoice.download.InvoiceDealService;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.recognitionnew.task.FileSaveTask;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.service.SimplyCheckService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.InvoiceCheckUtils;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.LockUtils;
import kd.imc.rim.common.utils.PassengerTransportRemarkParser;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.SysParamUtil;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.extract.ZipExtractUtil;
import kd.imc.rim.file.utils.BigDecimalUtil;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @description: 进项发票处理线程
 */
public class InputInvoiceDealService extends InvoiceDealService implements Callable<Boolean> {
    /**
     * Request context captured by the submitting thread; call copies it onto the worker thread
     * before any data access.
     */
    private RequestContext rc;

    /**
     * Primary key of the rim_down_input row that call loads and processes.
     */
    private Object id;

    public InputInvoiceDealService(RequestContext rc, Object id) {
        this.rc = rc;
        this.id = id;
    }

    private static final Log LOGGER = LogFactory.getLog(InputInvoiceDealService.class);

    /**
     * 发票文件默认最大处理次数
     */
    private static final int FILE_MAX_NUM = 50;

    /**
     * Keys that checkInvoice passes to CommonUtils.copyData between the verification result and
     * the downloaded JSON, only for header-downloaded electronic air and train tickets, before the
     * verified data is saved.
     */
    private static final String[] AIR_TRAIN_ELE_COVER_FIELDS = new String[] {"invoiceNo", "invoiceDate", "salerName", "salerTaxNo", "invoiceAmount", "totalAmount",
            "invoiceStatus", "deductionPurpose", "effectiveTaxAmount", "invoiceRiskLevel", "authenticateFlag", "selectTime",
            "checkAuthenticateFlag", "selectAuthenticateTime", "taxPeriod", "buyerTaxNo", "manageStatus",
            "notDeductibleType"};

    /**
     * The attempt counter is raised before any work and saved by both the normal path and the
     * catch path, so failed attempts count too. If the lock below is not acquired, nothing is
     * saved and this increment is lost.
     */
    @Override
    public void dealSingle(RequestContext requestContext, DynamicObject data) {
        // 开始处理时，先把当前处理次数加1，处理完成时，看看是否需要修改处理状态用的
        Integer handleNum = data.getInt("handle_num");
        handleNum = handleNum + 1;
        data.set("handle_num", handleNum);
        String serialNo = data.getString("serial_no");
        // The lock key is per download serial number, so two workers never process the same row at
        // once; a worker that fails tryLock simply returns.
        String key = "rim.dealinputinvoice-" + serialNo;
        // Default attempt limit for every data type. The file branch replaces it with the
        // configured limit, which falls back to FILE_MAX_NUM.
        int maxHandleNum = 3;
        try {
            try (DLock dLock = LockUtils.createDLockByMd5(key, ResManager.loadKDString("处理进项发票", "InputInvoiceDealService_0", "imc-rim-common"))) {
                if (dLock.tryLock()) {
                    String dataType = data.getString("data_type"); //发票资源类别
                    String invoiceJsonStr = data.getString("invoice_json_tag");//json
                    Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(data.get("invoice_type"));//发票类型
                    JSONObject invoiceJson = JSONObject.parseObject(invoiceJsonStr);
                    // The type stored on the row overrides any invoiceType already present in the
                    // JSON, and all later lookups and service selection use it.
                    invoiceJson.put("invoiceType", invoiceType);

                    //购方税号
                    String buyerTaxNo = CommonUtils.getJsonValue(invoiceJson, String.class, new String[]{"buyerTaxNo", "purchaserUnifiedSocialCreditCode", "deptTaxNo"});
                    //购方税号是否有配置的组织
                    Long configOrg = getOrgIdByTaxNo(buyerTaxNo);
                    invoiceJson.put("taxNo", buyerTaxNo);
                    DeductionUtils.setTaxDownCollectInfo(invoiceJson);

                    // The save service is chosen by the invoice type code. The file branch may
                    // replace it when the row's type is not positive.
                    InvoiceSaveService service = InvoiceSaveService.newInstance(invoiceType.toString());

                    Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(data.get("org"));
                    // Organisation precedence: an organisation configured for the buyer tax number
                    // wins, then the row's org, then the context org. Example: no configured org
                    // and row org 0 gives requestContext.getOrgId().
                    if (configOrg != null && configOrg > 0) {
                        //选择的组织与配置中不一致，则以配置为准
                        orgId = configOrg;
                    } else {
                        //若以上都没有，则取当前上下文的组织
                        if (orgId <= 0) {
                            orgId = requestContext.getOrgId();
                        }
                    }
                    invoiceJson.put("org_id", orgId);
                    invoiceJson.put("rim_user", requestContext.getUserId());

                    // Stays 0 unless the file branch returns the type of the stored invoice that
                    // the files were attached to. It is passed on to updateDownAccount.
                    Long mainInvoiceType = 0L;

                    // Types 3 and 2 share the complete-invoice path. handleCompleteInvoice later
                    // gives type 3 sync_status "1" and type 2 sync_status "0".
                    if ("3".equals(dataType)
                            || "2".equals(dataType)
                    ) {
                        // 类别2的发票设置为不允许抵扣
                        if ("2".equals(dataType)) {
                            invoiceJson.put("allowDeduction", "0");
                        }
                        handleCompleteInvoice(data, dataType, invoiceType, invoiceJson, service);
                    }
                    // 漏票
                    else if ("1".equals(dataType)) {
                        handleHeaderInvoice(requestContext, data, invoiceType, orgId, invoiceJson, service);
                    }
                    // 发票文件 数电
                    else if ("4".equals(dataType)) {
                        String invoiceCode = invoiceJson.getString("invoiceCode");
                        // A null code becomes empty, so invoices without a code lock on the prefix
                        // plus invoice number alone.
                        invoiceCode = invoiceCode == null ? "" : invoiceCode;
                        String invoiceNo = invoiceJson.getString("invoiceNo");
                        String dealFileKey = InvoiceSaveConstant.LOCK_INVOICE_FILE_KEY_PREFIX + invoiceCode + invoiceNo;
                        boolean handling = false;
                        // A second lock per invoice code and number serialises file handling
                        // across different download rows for the same invoice. When it is busy,
                        // the row is saved with its current status and retried on a later run.
                        try (DLock lock = LockUtils.createDLockByMd5(dealFileKey, ResManager.loadKDString("处理发票文件", "InputInvoiceDealService_1", "imc-rim-common"))) {
                            if (lock.tryLock()) {
                                handling = true;
                                mainInvoiceType = handleInvoiceFile(data, invoiceType, invoiceJson, service);
                            }
                        } catch (Exception e) {
                            // A failed handling goes on to the outer handler like the other data types.
                            if (handling) {
                                throw e;
                            }
                            LOGGER.error("发票下载文件加锁失败", e);
                        }
                        // File rows get a larger, configurable attempt limit, because files may
                        // only become available after repeated downloads.
                        maxHandleNum = InvoiceDownloadConstant.getPageSizeFromConfig(FILE_MAX_NUM, "input__file_handl_num");
                    }
                    // 农产品发票
                    else if ("9".equals(dataType)) {
                        handleAgricInvoice(data, invoiceType, invoiceJson, service);
                    }

                    // 其他数据类别标记为未同步
                    else {
                        // Any unrecognised data_type is marked as not synced, and it falls under
                        // the same attempt-limit check as the others.
                        data.set("sync_status", "0");
                    }
                    data.set("modifytime", new Date());
                    // Once attempts exceed the limit and the row is not synced, it is forced to
                    // "0". Example: handle_num goes from 3 to 4 with limit 3 and status "2", so
                    // the status becomes "0". With the file limit of 50 this first happens at
                    // attempt 51.
                    if (!"1".equals(data.getString("sync_status")) && handleNum > maxHandleNum) {
                        data.set("sync_status", "0");
                    }
                    // Persists handle_num together with whatever sync_status and fpy_serial_no the
                    // chosen branch set.
                    SaveServiceHelper.save(new DynamicObject[]{data});

                    String syncStatus = data.getString("sync_status");
                    //通行费电子发票、海关缴款书的非文件数据按同步成功处理
                    if ((InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType) || InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) && !"4".equals(dataType)) {
                        syncStatus = "1";
                    }
                    updateDownAccount(syncStatus, serialNo, data.getString("fpy_serial_no"), data.getString("inout"), invoiceType, mainInvoiceType);
                }
            }
        } catch (Throwable e) {
            data.set("modifytime", new Date());
            if (!"1".equals(data.getString("sync_status")) && handleNum > 3) {
                data.set("sync_status", "0");
            }
            SaveServiceHelper.save(new DynamicObject[]{data});
            LOGGER.error("InputInvoiceDownDealTask-error:" + serialNo, e);
        }
    }

    /**
     * 处理农产品发票
     */
    private void handleAgricInvoice(DynamicObject data, Long invoiceType, JSONObject invoiceJson, InvoiceSaveService service) {
        // Marks the JSON as coming from the agricultural download, for the save service that
        // receives it.
        invoiceJson.put("downResource", "agricDown");
        String invoiceCode = invoiceJson.getString("invoiceCode");
        String invoiceNo = invoiceJson.getString("invoiceNo");

        QFilter invoiceTypeFilter = new QFilter("invoice_type", "=", invoiceType);
        String tenantNo = TenantUtils.getTenantNo();
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        // The code is trimmed to empty so that invoices stored without a code still match on
        // number, type and tenant.
        QFilter invoiceCodeFilter = new QFilter("invoice_code", "=", StringUtils.trimToEmpty(invoiceCode));
        QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceNo);
        DynamicObject serialObject = BusinessDataServiceHelper.loadSingle("rim_invoice", "id,serial_no", new QFilter[]{invoiceCodeFilter, invoiceNoFilter, invoiceTypeFilter, tenantFilter});
        String serialNo = "";
        // When an existing main invoice is found it is updated in place; otherwise the whole JSON
        // goes through a normal save and produces a new serial number.
        if (serialObject != null) {
            serialNo = serialObject.getString("serial_no");
            DynamicObject mainDynamicObject = BusinessDataServiceHelper.loadSingle(serialObject.get("id"), "rim_invoice");
            // The agricultural fields and the downloaded status are applied to the main
            // rim_invoice record first, and later to the type-specific record.
            service.setDownAgricData(invoiceType, mainDynamicObject, invoiceJson);
            String invoiceStatus = invoiceJson.getString("invoiceStatus");
            mainDynamicObject.set("invoice_status", invoiceStatus);
            String etaxInvoiceNo = invoiceJson.getString("etaxInvoiceNo");
            if (StringUtils.isNotEmpty(etaxInvoiceNo)) {
                mainDynamicObject.set("electronic_no", etaxInvoiceNo);
            }
            service.setSourceAndRiskLevel(invoiceJson, mainDynamicObject);
            service.setMainInvoiceInfo(mainDynamicObject);
            // The main record, the type-specific record and the log entry commit together. Any
            // failure marks the transaction for rollback and is rethrown to dealSingle's catch,
            // which leaves sync_status unchanged.
            try (TXHandle txHandle = TX.required()) {
                try {
                    String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
                    SaveServiceHelper.save(new DynamicObject[]{mainDynamicObject});
                    QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
                    // The type-specific record is found by serial number within the tenant. If
                    // none exists, only the main record is updated.
                    DynamicObject idObject = QueryServiceHelper.queryOne(entity, "id,serial_no", new QFilter[]{tenantFilter, serialFilter});
                    if (idObject != null) {
                        DynamicObject invoiceBody = BusinessDataServiceHelper.loadSingle(idObject.get("id"), entity);
                        service.setDownAgricData(invoiceType, invoiceBody, invoiceJson);
                        invoiceBody.set("invoice_status", invoiceStatus);
                        SaveServiceHelper.save(new DynamicObject[]{invoiceBody});
                    }
                    saveLog(invoiceJson, serialNo);
                } catch (Throwable e) {
                    LOGGER.error("税盘下载更新发票报错", e);
                    txHandle.markRollback();
                    throw e;
                }
            }
        } else {
            InvoiceSaveResult saveResult = service.save(invoiceJson);
            serialNo = saveResult.getSerialNo();
            saveLog(invoiceJson, serialNo);
        }
        // Both the update path and the new-save path end as synced and carry the resulting serial
        // number.
        data.set("sync_status", "1");
        data.set("fpy_serial_no", serialNo);
    }


    /**
     * Records a deduct_authenticate log entry holding the agricultural fields and status, tagged
     * with the trace id and the PC_SHUIPAN collect type. A null invoice logs nothing.
     * RequestContext.get() must already be set, which call ensures.
     */
    private static void saveLog(JSONObject invoice, String serialNo) {
        if (invoice == null) {
            return;
        }
        JSONObject logInfo = new JSONObject();
        logInfo.put("processingStatus", invoice.getString("processingStatus"));
        logInfo.put("farmProductType", invoice.getString("farmProductType"));
        logInfo.put("processType", invoice.getString("processType"));
        logInfo.put("selfProducedAmount", invoice.getString("selfProducedAmount"));
        logInfo.put("invoiceStatus", invoice.getString("invoiceStatus"));
        logInfo.put("traceId", RequestContext.get().getTraceId());
        InvoiceLog.insert("deduct_authenticate", serialNo, logInfo.toJSONString(), invoice.getLong("org_id"), CollectTypeEnum.PC_SHUIPAN.getName(), CollectTypeEnum.PC_SHUIPAN.getCode());
    }

    /**
     * 处理发票文件
     */
    private long handleInvoiceFile(DynamicObject data, Long invoiceType, JSONObject invoiceJson, InvoiceSaveService service) {
        // 包含xml、电子文件信息的
        String invoiceCode = invoiceJson.getString("invoiceCode");
        String invoiceNo = invoiceJson.getString("invoiceNo");

        // 最大处理次数
        boolean maxHandleNumFlag = false;
        // True once this attempt is past the configured file limit. Every early return below then
        // sets sync_status to "0"; otherwise the status is left as it was and the row is retried.
        // If reading the config fails, the flag stays false.
        try {
            int handleNum = data.getInt("handle_num");
            int fileHandlNum = InvoiceDownloadConstant.getPageSizeFromConfig(FILE_MAX_NUM, "input__file_handl_num");
            maxHandleNumFlag = handleNum > fileHandlNum;
        } catch (Exception e) {
            LOGGER.info("获取最大处理配置错误");
        }

        // 根据发票类型为其兼任的发票类型添加查询条件
        QFilter invoiceTypeFilter = null;
        QFilter invoiceCodeFilter = null;
        // With a type of 0 neither filter is built, and the type of the stored invoice found below
        // is used instead.
        if (invoiceType != 0) {
            // Ordinary electric and toll electronic invoices are searched as one group, so a file
            // for either type can match a stored invoice of the other.
            if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType) || InputInvoiceTypeEnum.TOLL_ELE_INVOICE.getCode().equals(invoiceType)) {
                List<Long> invoiceTypes = Lists.newArrayList();
                invoiceTypes.add(InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode());
                invoiceTypes.add(InputInvoiceTypeEnum.TOLL_ELE_INVOICE.getCode());
                invoiceTypeFilter = new QFilter("invoice_type", "in", invoiceTypes);
            } else {
                invoiceTypeFilter = new QFilter("invoice_type", "=", invoiceType);
            }
            // Customs payment notes and electronic invoices are matched on an empty invoice code
            // instead of the downloaded one.
            if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType) || InputInvoiceTypeEnum.isEleInvoice(invoiceType)) {
                invoiceCodeFilter = new QFilter("invoice_code", "=", "");
            } else {
                invoiceCodeFilter = new QFilter("invoice_code", "=", invoiceCode);
            }
        }

        String tenantNo = TenantUtils.getTenantNo();
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceNo);
        DynamicObject serialObject = BusinessDataServiceHelper.loadSingle("rim_invoice", "id,serial_no,original_state, org, invoice_type", new QFilter[]{invoiceCodeFilter, invoiceNoFilter, invoiceTypeFilter, tenantFilter});
        // Files are attached only to invoices that are already stored. A miss returns without
        // touching sync_status, so the row is retried until the attempt limit.
        if (serialObject == null) {
            LOGGER.info("数电文件下载，发票未入库，跳过，发票号码：{}", invoiceNo);
            return 0;
        }

        // The returned type is the stored invoice's own type, which in the combined electric/toll
        // case can differ from the row's type.
        long mainInvoiceType = DynamicObjectUtil.getDynamicObjectLongValue(serialObject.get("invoice_type"));
        String serialNo = serialObject.getString("serial_no");
        if (invoiceType <= 0) {
            invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(serialObject.get("invoice_type"));
            service = InvoiceSaveService.newInstance(invoiceType.toString());
        }

        boolean electricFlag = InputInvoiceTypeEnum.isEleInvoice(invoiceType);
        String originalStateElectric = "0";
        // A stored invoice already marked with an original file ends here for non-electronic
        // types: the row is synced with nothing downloaded. Electronic types continue with
        // originalStateElectric "1", which stops most user-facing URL fields from being
        // overwritten.
        if ("1".equals(serialObject.getString("original_state"))) {
            if (!electricFlag) {
                data.set("fpy_serial_no", serialNo);
                data.set("sync_status", "1");
                return mainInvoiceType;
            }
            originalStateElectric = "1";
        }

        QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
        // The file record is keyed by tenant and invoice serial number. When none exists, a new
        // one is built and "over" is set because it holds no URLs yet.
        DynamicObject fileIdDynamicObject = QueryServiceHelper.queryOne("rim_invoice_file", "id", new QFilter[]{tenantFilter, serialFilter});
        boolean genFlag = false;
        boolean over = false;
        if (fileIdDynamicObject == null) {
            fileIdDynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file");
            fileIdDynamicObject.set("tenant_no", tenantNo);
            fileIdDynamicObject.set("serial_no", serialNo);
            fileIdDynamicObject.set("create_time", new Date());
            fileIdDynamicObject.set("original_filename", invoiceNo);
            over = true;
        } else {
            fileIdDynamicObject = BusinessDataServiceHelper.loadSingle(fileIdDynamicObject.get("id"), "rim_invoice_file");
            // A file record whose original_state is "2" lets setElecPersonFile overwrite filled
            // fields, and has its snapshot and image cleared when no snapshot arrives.
            genFlag = "2".equals(fileIdDynamicObject.getString("original_state"));
            // "over" is true only when all five file URL fields are blank. The electronic xml, pdf
            // and ofd copies may then fill the user-facing fields even if the invoice already had
            // an original.
            over = StringUtils.isBlank(fileIdDynamicObject.getString("ofd_url"))
                    && StringUtils.isBlank(fileIdDynamicObject.getString("image_url"))
                    && StringUtils.isBlank(fileIdDynamicObject.getString("snapshot_url"))
                    && StringUtils.isBlank(fileIdDynamicObject.getString("xml_url"))
                    && StringUtils.isBlank(fileIdDynamicObject.getString("pdf_url"));
        }
        fileIdDynamicObject.set("update_time", new Date());

        String ofdFile = invoiceJson.getString("ofdFile");
        String xmlFile = invoiceJson.getString("xmlFile");
        String pdfFile = invoiceJson.getString("pdfFile");
        String snapshotUrl = invoiceJson.getString("snapshotUrl");
        // The snapshot may arrive under either of two keys; snapshotUrl is preferred.
        if (StringUtils.isBlank(snapshotUrl)) {
            snapshotUrl = invoiceJson.getString("snapshotFile");
        }

        // "1" when at least one of ofd, pdf or xml was supplied; a snapshot alone still gives "0".
        String originalState = !StringUtils.isNotEmpty(ofdFile) && !StringUtils.isNotEmpty(pdfFile) && !StringUtils.isNotEmpty(xmlFile) ? "0" : "1";
        // Ends as the code of the last file handled in the order xml (9), pdf (1), ofd (4), so ofd
        // takes precedence. Example: xml and pdf but no ofd gives "1". With only a snapshot or no
        // files, "2" remains.
        String fileType = "2";

        if (StringUtils.isNotEmpty(xmlFile)) {
            //下载xml压缩包获取文件流
            Pair<String, byte[]> fileBytePair = FileUtils.downLoadFileToByte(xmlFile, serialNo + "_zip");
            // Each failed download or upload returns before anything is saved, so URLs gathered
            // earlier in this attempt are discarded and the whole set is fetched again on the next
            // try.
            if (fileBytePair == null || fileBytePair.getRight() == null) {
                if (maxHandleNumFlag) {
                    data.set("sync_status", "0");
                }
                return mainInvoiceType;
            }
            Map<String, String> zipFileMap = ZipExtractUtil.extractFileForXml(fileBytePair.getRight());
            if (CollectionUtils.isEmpty(zipFileMap)) {
                LOGGER.info("{}-zip为空", xmlFile);
                if (maxHandleNumFlag) {
                    data.set("sync_status", "0");
                }
                return mainInvoiceType;
            }

            // 只取第一个上传成功的xml
            String xmlUrl = "";
            String fileName = serialNo + "_xml" + '.' + "xml";
            // Entries are tried in map order; an empty entry or a failed upload moves on to the
            // next, and the first successful upload stops the loop. Every upload uses the same
            // name, serialNo_xml.xml.
            for (Map.Entry<String, String> entry : zipFileMap.entrySet()) {
                String xmlStr = entry.getValue();
                if (StringUtils.isEmpty(xmlStr)) {
                    continue;
                }
                try (ByteArrayInputStream xbrlStream = new ByteArrayInputStream(xmlStr.getBytes("utf-8"))) {
                    xmlUrl = FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("invoice") + fileName, fileName, xbrlStream);
                } catch (Exception e) {
                    LOGGER.error("处理xml文件识别:" + xmlFile, e);
                    continue;
                }
                break;
            }
            if (StringUtils.isEmpty(xmlUrl)) {
                if (maxHandleNumFlag) {
                    data.set("sync_status", "0");
                }
                return mainInvoiceType;
            }

            // For electronic invoices the tax-bureau field always takes the new URL. The
            // user-facing field is filled only when the invoice had no original or the record had
            // no URLs, and then only through setElecPersonFile's rule.
            if (electricFlag) {
                fileIdDynamicObject.set("tax_xml_url", xmlUrl);
                if ("0".equals(originalStateElectric) || over)
                    setElecPersonFile(xmlUrl, fileIdDynamicObject, "xml_url", genFlag);
            } else fileIdDynamicObject.set("xml_url", xmlUrl);
            fileType = "9";
        }

        if (StringUtils.isNotEmpty(pdfFile)) {
            pdfFile = FileUtils.downLoadAndUpload(pdfFile, serialNo + "_pdf");
            if (StringUtils.isEmpty(pdfFile)) {
                if (maxHandleNumFlag) {
                    data.set("sync_status", "0");
                }
                return mainInvoiceType;
            }
            if (electricFlag) {
                fileIdDynamicObject.set("tax_pdf_url", pdfFile);
                if ("0".equals(originalStateElectric) || over)
                    setElecPersonFile(pdfFile, fileIdDynamicObject, "pdf_url", genFlag);
            } else fileIdDynamicObject.set("pdf_url", pdfFile);
            fileType = "1";
        }
        if (StringUtils.isNotEmpty(ofdFile)) {
            ofdFile = FileUtils.downLoadAndUpload(ofdFile, serialNo + "_ofd");
            if (StringUtils.isEmpty(ofdFile)) {
                if (maxHandleNumFlag) {
                    data.set("sync_status", "0");
                }
                return mainInvoiceType;
            }
            if (electricFlag) {
                fileIdDynamicObject.set("tax_ofd_url", ofdFile);
                if ("0".equals(originalStateElectric) || over)
                    setElecPersonFile(ofdFile, fileIdDynamicObject, "ofd_url", genFlag);
            } else fileIdDynamicObject.set("ofd_url", ofdFile);
            fileType = "4";
        }
        if (StringUtils.isNotEmpty(snapshotUrl)) {
            snapshotUrl = FileUtils.downLoadAndUpload(snapshotUrl, serialNo + "_snap");
            if (StringUtils.isEmpty(snapshotUrl)) {
                if (maxHandleNumFlag) {
                    data.set("sync_status", "0");
                }
                return mainInvoiceType;
            }

            // The snapshot has no tax-bureau field. For electronic invoices it fills snapshot and
            // image only when the invoice had no original; other types always overwrite both.
            if (electricFlag) {
                if ("0".equals(originalStateElectric)) {
                    setElecPersonFile(snapshotUrl, fileIdDynamicObject, "snapshot_url", genFlag);
                    setElecPersonFile(snapshotUrl, fileIdDynamicObject, "image_url", genFlag);
                }
            } else {
                fileIdDynamicObject.set("snapshot_url", snapshotUrl);
                fileIdDynamicObject.set("image_url", snapshotUrl);
            }

        } else if (genFlag) {
            //无快照时清空快照和图片地址
            fileIdDynamicObject.set("snapshot_url", "");
            fileIdDynamicObject.set("image_url", "");
        }


        // The file record's original_state reflects only what this download supplied; "over" and
        // genFlag play no part in it.
        fileIdDynamicObject.set("original_state", originalState);
        // The original type is overwritten when originals arrived and the invoice had none.
        // Otherwise it is only filled when empty. Example: an electronic invoice with an existing
        // original and original_type "1" keeps "1" even when an ofd is downloaded now.
        if ("1".equals(originalState) && "0".equals(originalStateElectric)) {
            fileIdDynamicObject.set("original_type", fileType);
        } else if (StringUtils.isEmpty(fileIdDynamicObject.getString("original_type"))) {
            fileIdDynamicObject.set("original_type", fileType);
        }

        //区域置空
        fileIdDynamicObject.set("rotation_angle", null);
        fileIdDynamicObject.set("region", null);
        fileIdDynamicObject.set("pixel", null);
        // For an electronic invoice without an original, the org's tax_file_auto_sign parameter
        // decides whether the main invoice becomes marked with an original. An org id of 0 leaves
        // "0".
        String needSign = "0";
        if ("0".equals(originalStateElectric) && electricFlag) {
            long orgId = DynamicObjectUtil.getDynamicObjectLongValue(serialObject.get("org"));
            if (orgId > 0) {
                needSign = SysParamUtil.getSysParamByOrgId(orgId, "tax_file_auto_sign") ? "1" : "0";
            }
        }
        // The file record and the main invoice commit together. A failure rolls back, is rethrown
        // to dealSingle and leaves the row unsynced.
        try (TXHandle txHandle = TX.required()) {
            try {
                boolean isDownloadAllTaxFile = false;// 标识所有税局文件都下载完成
                String taxOfdUrl = fileIdDynamicObject.getString("tax_ofd_url");
                String taxPdfUrl = fileIdDynamicObject.getString("tax_pdf_url");
                String taxXmlUrl = fileIdDynamicObject.getString("tax_xml_url");
                // The three tax-bureau URLs are read from the record, so files collected across
                // earlier successful passes also count toward the flag.
                if (StringUtils.isNotEmpty(taxOfdUrl) && StringUtils.isNotEmpty(taxPdfUrl) && StringUtils.isNotEmpty(taxXmlUrl)) {
                    LOGGER.info("已下载全部税局文件：{}", invoiceNo);
                    isDownloadAllTaxFile = true;
                }
                FileSaveTask.setFileType(fileIdDynamicObject, "");
                // original_type is read after FileSaveTask.setFileType, so the ext file type below
                // uses whatever value that call left on the record.
                String originalType = fileIdDynamicObject.getString("original_type");
                SaveServiceHelper.save(new DynamicObject[]{fileIdDynamicObject});
                // Electronic invoices use the auto-sign decision; other types use whether ofd, pdf
                // or xml arrived.
                originalState = electricFlag ? needSign : originalState;
                DynamicObject mainDynamicObject = BusinessDataServiceHelper.loadSingle(serialObject.get("id"), "rim_invoice");
                mainDynamicObject.set("modifytime", new Date());
                if ("1".equals(originalState)) {
                    mainDynamicObject.set("original_state", originalState);
                    mainDynamicObject.set("original_time", new Date());
                    service.setMainInvoiceInfo(mainDynamicObject);
                }
                // Only when OVERWRITE_EXT_FILE_TYPE is "1": original type 4 maps to ofd, 1 to pdf
                // and 9 to xml. Any other type leaves the ext info unchanged.
                if ("1".equals(ImcConfigEnum.OVERWRITE_EXT_FILE_TYPE.getConfigValue())) {
                    if ("4".equals(originalType)) {
                        InvoiceSaveService.setExtInfo(mainDynamicObject, InvoiceSaveConstant.EXT_FILETYPE_NOW, "ofd");
                    } else if ("1".equals(originalType)) {
                        InvoiceSaveService.setExtInfo(mainDynamicObject, InvoiceSaveConstant.EXT_FILETYPE_NOW, "pdf");
                    } else if ("9".equals(originalType)) {
                        InvoiceSaveService.setExtInfo(mainDynamicObject, InvoiceSaveConstant.EXT_FILETYPE_NOW, "xml");
                    }
                }
                // Reset on every pass, so the flag is "1" only while all three tax-bureau URLs are
                // present on the record.
                mainDynamicObject.set("is_download_taxfile", "0");// 默认值
                if (isDownloadAllTaxFile) {
                    mainDynamicObject.set("is_download_taxfile", "1");// 表示所有税局文件都有了
                }
                SaveServiceHelper.save(new DynamicObject[]{mainDynamicObject});
                // The row is marked synced only after both records have been saved inside the
                // transaction.
                data.set("fpy_serial_no", serialNo);
                data.set("sync_status", "1");
            } catch (Throwable e) {
                LOGGER.error("保存发票文件报错", e);
                txHandle.markRollback();
                throw e;
            }
        }
        return mainInvoiceType;
    }

    /**
     * Writes the path only when it is non-blank and the target field is blank or genFlag is set.
     * Example: pdf_url already filled with genFlag false keeps its old value.
     */
    private void setElecPersonFile(String filePath, DynamicObject fileIdDynamicObject, String propertyName, boolean genFlag) {
        if ((StringUtils.isBlank(fileIdDynamicObject.getString(propertyName)) || genFlag) && !StringUtils.isBlank(filePath)) {
            fileIdDynamicObject.set(propertyName, filePath);
        }
    }

    /**
     * 处理完整且已查验的发票
     */
    private void handleCompleteInvoice(DynamicObject data, String dataType, Long invoiceType, JSONObject invoiceJson, InvoiceSaveService service) {
        // A missing check status defaults to "1" before saving.
        String checkStatus = invoiceJson.getString("checkStatus");
        if (StringUtils.isEmpty(checkStatus)) {
            checkStatus = "1";
        }
        invoiceJson.put("checkStatus", checkStatus);
        DeductionUtils.deleteCheckCache(invoiceJson, invoiceType);

        //对销货清单类型票种，根据查验结果标记是否为销货清单
        if (InvoiceConvertUtils.isSaleListInvoiceType(invoiceType)) {
            RecognitionCheckHelper.markSaleListByCheckResult(invoiceJson);
        }

        // 数电飞机票、火车票单独处理
        if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
            convertAirEle(invoiceJson);
        }
        if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
            convertTrainEle(invoiceJson);
        }

        String remark = invoiceJson.getString("remark");

        //出行人交通工具类型转换，无出行人时从备注解析
        if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType) || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
            JSONArray travelerList = invoiceJson.getJSONArray("travelerList");
            if (travelerList != null) {
                for (int i = 0; i < travelerList.size(); i++) {
                    JSONObject travelerJson = travelerList.getJSONObject(i);
                    String transportType = travelerJson.getString("transportType");
                    if (kd.bos.dataentity.utils.StringUtils.isNotBlank(transportType) && !kd.bos.util.StringUtils.isNumeric(transportType)) { //若不是数字，则转成编码
                        Integer transportTypeToCode = PassengerTransportRemarkParser.mapTransportTypeToCode(transportType);
                        transportType = transportTypeToCode != null ? transportTypeToCode.toString() : transportType;
                    }
                    travelerJson.put("transportType", transportType);
                }
                invoiceJson.put("travelerList", travelerList);
            } else {
                travelerList = PassengerTransportRemarkParser.parseItineraries(remark);
                if (!CollectionUtils.isEmpty(travelerList)) {
                    invoiceJson.put("travelerList", travelerList);
                }
            }
        }

        // 负数红字发票从备注中提取原发票代码和号码
        BigDecimal totalAmount = BigDecimalUtil.transDecimal(invoiceJson.get("totalAmount"));
        // Applies only to red invoice types with a negative total. Full-width colons in the remark
        // are normalised so extraction can match ":". The original number comes from "号码"; the
        // code tries "原蓝票代码" and then "发票代码". Values already present are kept.
        if (Arrays.asList(InputInvoiceTypeEnum.getRedInvoiceType()).contains(invoiceType) && totalAmount.compareTo(BigDecimal.ZERO) < 0) {
            String originalInvoiceCode = invoiceJson.getString("originalInvoiceCode");
            String originalInvoiceNo = invoiceJson.getString("originalInvoiceNo");
            if (StringUtils.isNotEmpty(remark)) {
                remark = remark.replaceAll("：", ":");
                if (StringUtils.isEmpty(originalInvoiceNo)) {
                    originalInvoiceNo = InvoiceConvertUtils.extractRemarkInvoiceCodeAndNo(remark, "号码");
                }
                if (StringUtils.isEmpty(originalInvoiceCode)) {
                    originalInvoiceCode = InvoiceConvertUtils.extractRemarkInvoiceCodeAndNo(remark, "原蓝票代码");
                    if (StringUtils.isEmpty(originalInvoiceCode)) {
                        originalInvoiceCode = InvoiceConvertUtils.extractRemarkInvoiceCodeAndNo(remark, "发票代码");
                    }
                }
                // Both fields are written back only when a remark exists, and they may end up null
                // if extraction finds nothing.
                invoiceJson.put("originalInvoiceCode", originalInvoiceCode);
                invoiceJson.put("originalInvoiceNo", originalInvoiceNo);
            }
        }

        // An empty serial from handleTaxFullInvoice means no existing invoice was handled. The
        // JSON is then saved as a new invoice, keeping its organisation and without user relation.
        String serialNo = DeductionDownService.handleTaxFullInvoice(service, invoiceJson);
        if (StringUtils.isEmpty(serialNo)) {
            service.notOverrideOrg(invoiceJson);
            invoiceJson.put("needUserRelation", "0");
            InvoiceSaveResult saveResult = service.save(invoiceJson);
            serialNo = saveResult.getSerialNo();
        }
        // The serial number is put into the JSON so that dealInvoiceAttachRelation can link the
        // sale list to the saved invoice.
        invoiceJson.put("serialNo", serialNo);
        String isSaleListInvoice = invoiceJson.getString("isSaleListInvoice");
        if ("1".equals(isSaleListInvoice)) {
            RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
            recognitionCheckHelper.dealInvoiceAttachRelation(invoiceJson);
        }

        data.set("fpy_serial_no", serialNo);

        // Type 3 rows finish as synced; type 2 rows are saved with status "0" even after a
        // successful save.
        if ("3".equals(dataType)) {
            data.set("sync_status", "1");
        } else {
            data.set("sync_status", "0");
        }
    }

    /**
     * 转换火车电子发票字段
     */
    private void convertTrainEle(JSONObject invoiceJson) {
        if (invoiceJson == null) {
            return;
        }
        String invoiceNo = invoiceJson.getString("invoiceNo");
        // 解析itemList
        JSONArray items = invoiceJson.getJSONArray("items");
        // A tax rate is written from every fare, change-fee or refund-fee item, so the last such
        // item wins. Before one appears, the first positive rate fills an empty taxRate. Example:
        // [service 6%, fare 9%] ends with 9%.
        if (!CollectionUtils.isEmpty(items)) {
            for (int i = 0; i < items.size(); i++) {
                JSONObject jsonObject = items.getJSONObject(i);
                if (jsonObject != null) {
                    String goodsName = jsonObject.getString("goodsName");
                    String goodsCode = jsonObject.getString("goodsCode");
                    String detailAmount = jsonObject.getString("detailAmount");
                    String taxAmount = jsonObject.getString("taxAmount");
                    String taxRate = jsonObject.getString("taxRate");
                    if (StringUtils.isNotBlank(goodsName) && (goodsName.contains("票价") || goodsName.contains("改签费") || goodsName.contains("退票费"))) {
                        invoiceJson.put("taxRate", taxRate);
                    }
                    if (StringUtils.isBlank(invoiceJson.getString("taxRate")) && BigDecimalUtil.transDecimal(taxRate).compareTo(BigDecimal.ZERO) > 0) {
                        invoiceJson.put("taxRate", taxRate);
                    }
                }
            }
        }
        // 解析specificBusiness
        JSONArray specBusinessInfoArray = invoiceJson.getJSONArray("specBusinessInfo");
        // Only the first specBusinessInfo entry is used. Its blank fields are still copied into
        // the JSON as null or empty values.
        if (!CollectionUtils.isEmpty(specBusinessInfoArray)) {
            // 意外的情况下存在多个时取第一个
            JSONObject jsonObject = specBusinessInfoArray.getJSONObject(0);
            if (jsonObject != null) {
                String trainTimeStr = jsonObject.getString("date");
                String departureTime = jsonObject.getString("time");
                String passengerName = jsonObject.getString("passengerName");
                String startPlace = jsonObject.getString("startPlace");
                String endPlace = jsonObject.getString("endPlace");
                String idCardNo = jsonObject.getString("idCardNo");
                String trainNumber = jsonObject.getString("trainNumber");
                if (org.apache.commons.lang3.StringUtils.isNotBlank(trainTimeStr)) {
                    try {
                        // A date that fails to parse is logged, and trainTime is left unset while
                        // the other fields are still copied.
                        Date trainTime = DateUtils.stringToDate(trainTimeStr, "yyyy-MM-dd");
                        invoiceJson.put("trainTime", trainTime);
                    } catch (Exception e) {
                        LOGGER.info("数电火车票，乘机日期转换异常，发票号码:{}, time {}", invoiceNo, trainTimeStr);
                    }
                }
                invoiceJson.put("departureTime", departureTime);
                invoiceJson.put("passengerName", passengerName);
                invoiceJson.put("departureStation", startPlace);
                invoiceJson.put("destinationStation", endPlace);
                if (org.apache.commons.lang3.StringUtils.isNotBlank(idCardNo)) {
                    invoiceJson.put("customerIdentityNum", idCardNo);
                    // The copied ID number is passed to InvoiceCheckUtils.encodeIDNumber with
                    // length 8 before saving.
                    InvoiceCheckUtils.encodeIDNumber(invoiceJson, "customerIdentityNum", 8);
                }
                invoiceJson.put("trainNum", trainNumber);

            }
        }
    }

    /**
     * 转换数电飞机票字段
     */
    private void convertAirEle(JSONObject invoiceJson) {
        if (invoiceJson == null) {
            return;
        }
        String invoiceNo = invoiceJson.getString("invoiceNo");
        // 解析itemList
        JSONArray items = invoiceJson.getJSONArray("items");
        // Fare items supply taxRate and ticketPrice, fuel-surcharge items supply fuelSurcharge,
        // and civil-aviation-fund items supply airportConstructionFee. A later matching item
        // overwrites an earlier one.
        if (!CollectionUtils.isEmpty(items)) {
            for (int i = 0; i < items.size(); i++) {
                JSONObject jsonObject = items.getJSONObject(i);
                if (jsonObject != null) {
                    String goodsName = jsonObject.getString("goodsName");
                    String goodsCode = jsonObject.getString("goodsCode");
                    String detailAmount = jsonObject.getString("detailAmount");
                    String taxAmount = jsonObject.getString("taxAmount");
                    String taxRate = jsonObject.getString("taxRate");
                    if (StringUtils.isNotBlank(goodsName)) {
                        if (goodsName.contains("票价")) {
                            invoiceJson.put("taxRate", taxRate);
                            invoiceJson.put("ticketPrice", detailAmount);
                        }
                        if (goodsName.contains("燃油附加费")) {
                            invoiceJson.put("fuelSurcharge", detailAmount);
                        }
                        if (goodsName.contains("民航发展基金")) {
                            invoiceJson.put("airportConstructionFee", detailAmount);
                        }
                    }
                }
            }
        }
        // 明细，未做多条兼容
        JSONArray airTransportDetailList = invoiceJson.getJSONArray("airTransportDetailList");
        // Only the first flight detail is used. It becomes a one-element items list that replaces
        // the original item lines.
        if (!CollectionUtils.isEmpty(airTransportDetailList)) {
            // 意外的情况下存在多个时取第一个
            JSONObject jsonObject = airTransportDetailList.getJSONObject(0);
            if (jsonObject != null) {
                String passengerName = jsonObject.getString("passengerName");
                String startPlace = jsonObject.getString("startPlace");
                String carrier = jsonObject.getString("carrier");
                String idCardNo = jsonObject.getString("idCardNo");
                String time = jsonObject.getString("time");
                String endPlace = jsonObject.getString("endPlace");
                String flightNumber = jsonObject.getString("flightNumber");
                List<JSONObject> newItems = new ArrayList<>(1);
                JSONObject item = new JSONObject();
                if (org.apache.commons.lang3.StringUtils.isNotBlank(time)) {
                    try {
                        // A time that fails to parse is logged and carrierDate is omitted. airTime
                        // can still be set below.
                        Date carrierDate = DateUtils.stringToDate(time, "yyyy-MM-dd HH:mm:ss");
                        item.put("carrierDate", carrierDate);
                        invoiceJson.put("carrierDate", carrierDate);
                    } catch (Exception e) {
                        LOGGER.info("数电飞机票，乘机日期转换异常，发票号码:{}, time {}", invoiceNo, time);
                    }
                    // 航班时间
                    if (time.length() > 16) {
                        String airTime = time.substring(11, 16);
                        item.put("airTime", airTime);
                        invoiceJson.put("airTime", airTime);
                    }
                }
                invoiceJson.put("customerName", passengerName);
                item.put("placeOfDeparture", startPlace);
                invoiceJson.put("placeOfDeparture", startPlace);
                item.put("carrier", carrier);
                invoiceJson.put("carrier", carrier);
                item.put("destination", endPlace);
                invoiceJson.put("destination", endPlace);
                item.put("flightNum", flightNumber);
                invoiceJson.put("flightNum", flightNumber);
                if (org.apache.commons.lang3.StringUtils.isNotBlank(idCardNo)) {
                    invoiceJson.put("customerIdentityNum", idCardNo);
                    InvoiceCheckUtils.encodeIDNumber(invoiceJson, "customerIdentityNum", 8);
                }
                newItems.add(item);
                invoiceJson.put("items", newItems);
            }
        }
    }

    /**
     * 处理身份证
     *
     * @param invoice     发票json
     * @param key         身份证字段名
     */
    private void dealIDNumber(JSONObject invoice, String key, int enlength) {
        // 判断身份证号码长度
        String idNumMiddle = invoice.getString("idNumMiddle");
        String customerIdNo = invoice.getString(key);
        String start = "";
        String end = "";
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(customerIdNo)) {
            if (customerIdNo.length() == 18) {
                if (enlength == 4) {
                    start = customerIdNo.substring(0, 10);
                    end = customerIdNo.substring(14, 18);
                } else if (enlength == 8) {
                    start = customerIdNo.substring(0, 6);
                    end = customerIdNo.substring(14, 18);
                }
                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(idNumMiddle) && kd.bos.dataentity.utils.StringUtils.isNotEmpty(customerIdNo)) {
                    invoice.put(key, start + idNumMiddle + end);
                }
            } else if (customerIdNo.length() >= 2) {
                start = customerIdNo.substring(0, customerIdNo.length() - 2);
                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(idNumMiddle) && kd.bos.dataentity.utils.StringUtils.isNotEmpty(customerIdNo)) {
                    invoice.put(key, start + idNumMiddle);
                }
            } else {
                invoice.put(key, customerIdNo);
            }
        }
    }

    /**
     * 处理漏票
     */
    private void handleHeaderInvoice(RequestContext requestContext, DynamicObject data, Long invoiceType, Long orgId, JSONObject invoiceJson, InvoiceSaveService service) {
        // The flag tells checkInvoice that this JSON came from a header download, which enables
        // the air/train reconciliation there.
        invoiceJson.put("headerDownFlag", "1"); //标记是漏票下载
        // The pair holds whether an existing invoice was updated from this download, and that
        // invoice's serial number.
        Pair<Boolean, String> updatePair = DeductionDownService.isUpdateDownInvoice(service, invoiceType, invoiceJson);
        String downResource = invoiceJson.getString("downResource");
        // For the inputHeader and inputInit sources the invoice is never verified. It is either
        // the updated invoice or a new save with delete "2", and the row is always synced.
        if ("inputHeader".equals(downResource) ||
                "inputInit".equals(downResource)
        ) {
            if (updatePair.getLeft()) {
                data.set("fpy_serial_no", updatePair.getRight());
            } else {
                invoiceJson.put("delete", "2");
                InvoiceSaveResult saveResult = service.save(invoiceJson);
                data.set("fpy_serial_no", saveResult.getSerialNo());
            }
            data.set("sync_status", "1");
        } else {
            if (updatePair.getLeft()) {
                data.set("sync_status", "1");
                data.set("fpy_serial_no", updatePair.getRight());
            } else if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType) && "rpaHeader".equals(downResource)) {
                invoiceJson.put("checkStatus", "1");
                InvoiceSaveResult saveResult = service.save(invoiceJson);
                data.set("fpy_serial_no", saveResult.getSerialNo());
                data.set("sync_status", "1");
            } else {
                checkInvoice(requestContext, data, invoiceType, orgId, invoiceJson, service);
            }
        }
    }

    /**
     * 漏票发票查验
     */
    private void checkInvoice(RequestContext requestContext, DynamicObject data, Long invoiceType, Long orgId, JSONObject invoiceJson, InvoiceSaveService service) {
        // 是否查验：先取缓存，再取组织配置，最后取全局配置（默认1）
        String cacheKey = DOWN_CHECK_CONFIG_KEY + orgId;
        String isCheck = CacheHelper.get(cacheKey);
        if (StringUtils.isEmpty(isCheck)) {
            Pair<Long, String> configPair = cacheConfig(null, orgId);
            isCheck = configPair.getRight();
            if (StringUtils.isEmpty(isCheck)) {
                String invoiceCheck = RimConfigUtils.getConfig(DeductionConstant.DEDUCTION_CONFIG, "down_invoice_check");
                isCheck = Optional.ofNullable(invoiceCheck).filter(org.apache.commons.lang3.StringUtils::isNotEmpty).orElse("1");
                int minutes = InvoiceDownloadConstant.getPageSizeFromConfig(15, "check_config_mins");
                CacheHelper.put(cacheKey, isCheck, minutes * 60);
            }
        }
        // 下载未查验是否不保存
        String isNotSave = RimConfigUtils.getConfig(DeductionConstant.DEDUCTION_CONFIG, "not_down_uncheck_save");

        // 普通类型的发票不查验
        boolean isOrdinaryInvoice = invoiceType != null ? InputInvoiceTypeEnum.isOrdinaryInvoice(invoiceType) : false;
        boolean dateFlag = false;
        // dateFlag is true only for a non-null invoice date on or after the fixed cutoff parsed
        // below; a parse failure leaves it false.
        Date invoiceDates = invoiceJson.getDate("invoiceDate");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = sdf.parse("2025-07-28 00:00:00");
            if (invoiceDates != null && invoiceDates.compareTo(date) >= 0) {
                dateFlag = true;
            }
        } catch (ParseException e) {
            // 日期转换异常，按异常忽略
        }
        // 指定日期之后的数电飞机票不查验
        if (!"1".equals(isCheck) && !"2".equals(isCheck) || isOrdinaryInvoice || (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType) && dateFlag)) {//不需要查验，直接保存
            if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType) && dateFlag) {
                LOGGER.info("2025年7月28日之后的输电飞机票，票头不查验，直接保存");
                // For such air tickets totalAmount is zeroed, and the tax-inclusive total becomes
                // invoiceAmount plus totalTaxAmount.
                invoiceJson.put("totalAmount", 0);//总金额赋0
                BigDecimal totalTaxInclAmount = kd.imc.rim.common.utils.BigDecimalUtil.transDecimal(invoiceJson.get("invoiceAmount")).add(kd.imc.rim.common.utils.BigDecimalUtil.transDecimal(invoiceJson.get("totalTaxAmount")));
                invoiceJson.put("totalTaxInclAmount", totalTaxInclAmount);//价税合计
            }
            // Status "3" marks an invoice saved without verification.
            invoiceJson.put("checkStatus", "3");
            if (!"1".equals(isNotSave)) {
                //对销货清单类型票种，标记是否为销货清单
                if (InvoiceConvertUtils.isSaleListInvoiceType(invoiceType)) {
                    RecognitionCheckHelper.markSaleListByCheckResult(invoiceJson);
                }
                invoiceJson.put("needUserRelation", "0");
                InvoiceSaveResult skipCheckSaveResult = service.save(invoiceJson);
                invoiceJson.put("serialNo", skipCheckSaveResult.getSerialNo());

                //处理销货清单关系
                String isSaleListInvoice = invoiceJson.getString("isSaleListInvoice");
                if ("1".equals(isSaleListInvoice)) {
                    RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
                    recognitionCheckHelper.dealInvoiceAttachRelation(invoiceJson);
                }

                data.set("fpy_serial_no", skipCheckSaveResult.getSerialNo());
            }
            // The row is synced even when isNotSave prevented the save and no serial number was
            // recorded.
            data.set("sync_status", "1");
        } else {
            String invoiceCode = invoiceJson.getString("invoiceCode");
            String invoiceNo = invoiceJson.getString("invoiceNo");
            // Toll electronic, customs and withholding types are saved unverified with status "3"
            // instead of being verified.
            if (InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType) || InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {

                if (!"1".equals(isNotSave)) {
                    invoiceJson.put("checkStatus", "3");
                    InvoiceSaveResult saveTollResult = service.save(invoiceJson);
                    data.set("fpy_serial_no", saveTollResult.getSerialNo());
                }
                data.set("sync_status", "1"); // 这些票种不走查验
            } else {
                Date invoiceDate = invoiceJson.getDate("invoiceDate");
                BigDecimal invoiceAmount = invoiceJson.getBigDecimal("invoiceAmount");
                // For these types verification uses totalAmount in place of invoiceAmount.
                if (InputInvoiceTypeEnum.needReplaceAmountType(invoiceType)) { // 此类票种使用含税金额查验
                    invoiceAmount = invoiceJson.getBigDecimal("totalAmount");
                }
                String checkCode = invoiceJson.getString("checkCode");
                CheckParam checkParam = new CheckParam(invoiceCode, invoiceNo, invoiceType, invoiceDate, invoiceAmount, checkCode, null);
                Map<String, Object> extMap = Maps.newHashMap();
                extMap.put("orgId", orgId);
                String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
                extMap.put("taxNo", taxNo);
                extMap.put("eid", requestContext.getUserId());
                checkParam.setExtMap(extMap);
                // Verification runs under the resolved org and that org's tax number, with the
                // user id passed in the ext map.
                CheckResult checkResult = SimplyCheckService.checkInvoice(checkParam, orgId, taxNo);

                // Errcode "0000" means success. The result is round-tripped through JSON so it can
                // be handled as a JSONObject and normalised by ConvertFieldUtil.
                if ("0000".equals(checkResult.getErrcode())) {
                    Object invoiceEntity = checkResult.getData();
                    String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
                    JSONObject invoiceData = JSON.parseObject(invoiceCheckStr);
                    String checkStatus = invoiceData.getString("checkStatus");
                    if (kd.bos.dataentity.utils.StringUtils.isEmpty(checkStatus)) {
                        invoiceData.put("checkStatus", "1");
                    }
                    ConvertFieldUtil.getStandardInvoice(invoiceData);

                    // 用下载数据更新查验结果的抵扣数据
                    InvoiceDownService downService = new InOutputInvoiceDownServiceImpl();
                    // Deduction fields from the download are merged into the verified data, which
                    // is what gets saved.
                    downService.updateNewDeductData(invoiceData, invoiceJson);

                    //漏票且为数电飞机票/火车票处理
                    if ("1".equals(invoiceJson.getString("headerDownFlag")) && (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType))) {
                        // A blank total is derived as invoiceAmount plus totalTaxAmount; a
                        // NumberFormatException is logged and the total stays blank.
                        if (StringUtils.isBlank(invoiceJson.getString("totalAmount")) && StringUtils.isNotBlank(invoiceJson.getString("invoiceAmount")) && StringUtils.isNotBlank(invoiceJson.getString("totalTaxAmount"))) {
                            try {
                                BigDecimal totalAmount = BigDecimalUtil.transDecimal(invoiceJson.getString("invoiceAmount")).add(BigDecimalUtil.transDecimal(invoiceJson.getString("totalTaxAmount")));
                                invoiceJson.put("totalAmount", String.valueOf(totalAmount));
                            } catch (NumberFormatException e) {
                                LOGGER.info("类型转换异常，{}", e);
                            }
                        }

                        //覆盖部分查验数据
                        CommonUtils.copyData(invoiceData, invoiceJson, AIR_TRAIN_ELE_COVER_FIELDS);
                        //保证销售方有兜底
                        if (StringUtils.isNotBlank(invoiceJson.getString("salerName"))) {
                            invoiceData.put("salerName", invoiceJson.getString("salerName"));
                            invoiceData.put("sellerName", invoiceJson.getString("salerName"));
                        }
                    }

                    // 保存
                    if (service != null) {
                        invoiceData.put("org_id", orgId);
                        invoiceData.put("taxNo", TenantUtils.getTaxNoByOrgId(orgId));
                        invoiceData.put("rim_user", requestContext.getUserId());
                        DeductionUtils.setTaxDownCollectInfo(invoiceData);
                        // The verified data is saved only when isCheck is "1". With "2",
                        // verification runs but nothing is saved and fpy_serial_no stays unset.
                        if ("1".equals(isCheck)) {
                            invoiceData.put("needUserRelation", "0");
                            InvoiceSaveResult saveResult = service.save(invoiceData);
                            invoiceData.put("serialNo", saveResult.getSerialNo());

                            //处理销货清单关系
                            String isSaleListInvoice = invoiceData.getString("isSaleListInvoice");
                            if ("1".equals(isSaleListInvoice)) {
                                RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
                                recognitionCheckHelper.dealInvoiceAttachRelation(invoiceData);
                            }

                            data.set("fpy_serial_no", saveResult.getSerialNo());
                        }
                    }
                    data.set("sync_status", "1");
                } else {
                    // A failed verification is saved with status "2" unless isNotSave. sync_status
                    // is left unchanged, so with isCheck "1" the row is retried until the attempt
                    // limit.
                    if (!"1".equals(isNotSave)) {
                        invoiceJson.put("checkStatus", "2");
                        invoiceJson.put("needUserRelation", "0");
                        InvoiceSaveResult failedSaveResult = service.save(invoiceJson);
                        data.set("fpy_serial_no", failedSaveResult.getSerialNo());
                    }
                }

                // With isCheck "2" the row is synced whatever the verification outcome.
                if ("2".equals(isCheck)) data.set("sync_status", "1");
            }
        }
    }

    @Override
    public Boolean call() throws Exception {
        // Loading and saving rely on the thread's request context, so it must be copied in before
        // the row is read.
        RequestContext.copyAndSet(rc);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_down_input");
        DynamicObject data = BusinessDataServiceHelper.loadSingle(id, mainEntityType);
        dealSingle(rc, data);

        // Failures inside dealSingle are logged and saved there, so reaching this line always
        // yields TRUE.
        return Boolean.TRUE;
    }

}
