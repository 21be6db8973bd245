package kd.imc.rim.common.invoice.save;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.download.excel.TaxInvoiceConvertUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.file.model.FileConvertResult;

import org.apache.commons.lang3.StringUtils;

public class InvoiceSaveService {

    private static Log logger = LogFactory.getLog(InvoiceSaveService.class);

    protected Long invoiceType;

    /**
     * Records which user and organisation collected this invoice. A user row matches on both the
     * user key and rimUser; on a match only its organisation is updated, otherwise a row is
     * appended. The organisation entry is always maintained, even when saveUserRelation is false.
     */
    public void setUserAndOrg(String userId, String orgId, Long rimUser, DynamicObject mainDynamicObject, boolean saveUserRelation) {
        //先判断是否是同一用户，不是同一用户再追加记录
        //更新人员、组织关联信息
        if (saveUserRelation) {
            DynamicObjectCollection userEntry = mainDynamicObject.getDynamicObjectCollection("collect_user_entry");
            Boolean curUserFlag = Boolean.FALSE;
            if (!CollectionUtils.isEmpty(userEntry)) {
                for (DynamicObject userObj : userEntry) {
                    DynamicObject user = userObj.getDynamicObject("collect_user");
                    if (null != user) {
                        String pk = user.getPkValue() + "";
                        Long rim_user = userObj.getLong("rim_user");
                        // Only the first matching row is updated.
                        if (pk.equals(userId) && rim_user.equals(rimUser)) {
                            userObj.set("collect_user_org", orgId);
                            curUserFlag = Boolean.TRUE;
                            break;
                        }
                    }
                }
            }
            if (!curUserFlag) {
                DynamicObject item = userEntry.addNew();
                item.set("collect_user", userId);
                item.set("rim_user", rimUser);
                item.set("collect_user_org", orgId);
                item.set("collect_user_time", new Date());
            }
        }

        DynamicObjectCollection orgEntry = mainDynamicObject.getDynamicObjectCollection("collect_org_entry");
        Boolean curOrgFlag = Boolean.FALSE;
        if (!CollectionUtils.isEmpty(orgEntry)) {
            for (DynamicObject orgObj : orgEntry) {
                DynamicObject org = orgObj.getDynamicObject("collect_org");
                if (org != null) {
                    String pk = org.getPkValue() + "";
                    // Organisation rows match on the organisation key alone; a match only replaces
                    // the collecting user.
                    if (pk.equals(orgId)) {
                        orgObj.set("collect_org_user", userId);
                        curOrgFlag = Boolean.TRUE;
                        break;
                    }
                }
            }
        }
        if (!curOrgFlag) {
            DynamicObject item = orgEntry.addNew();
            item.set("collect_org_user", userId);
            item.set("collect_org", orgId);
            item.set("collect_org_time", new Date());
        }
    }

    /**
     * Only the string "0" turns the user relation off; a missing key keeps it on.
     */
    private boolean needUserRelation(JSONObject invoiceJson) {
        return !"0".equals(invoiceJson.get("needUserRelation"));
    }

    /**
     * Sets needUserRelation to "1", then to "0" when the stored invoice already has collecting
     * users. That invoice is looked up by serialNo, or by oldSerialNo when none is found. An empty
     * serialNo leaves the flag untouched.
     */
    public static void notSetUserRelationIfExist(JSONObject invoiceJson) {
        String serialNo = invoiceJson.getString("serialNo");
        if (StringUtils.isEmpty(serialNo)) {
            return;
        }
        invoiceJson.put("needUserRelation", "1");
        DynamicObject mainDynamicObject = CommonUtils.loadSingle("rim_invoice", new QFilter[]{new QFilter("serial_no", "=", serialNo)});
        if (mainDynamicObject == null) {
            String oldSerialNo = invoiceJson.getString("oldSerialNo");
            // Only null stops here; an empty oldSerialNo is still queried.
            if (oldSerialNo == null) {
                return;
            }
            DynamicObject oldMainDynamicObject = CommonUtils.loadSingle("rim_invoice", new QFilter[]{new QFilter("serial_no", "=", oldSerialNo)});
            if (oldMainDynamicObject != null) {
                DynamicObjectCollection userEntry = oldMainDynamicObject.getDynamicObjectCollection("collect_user_entry");
                if (!CollectionUtils.isEmpty(userEntry)) {
                    invoiceJson.put("needUserRelation", "0");
                }
            }
            return;
        }
        DynamicObjectCollection userEntry = mainDynamicObject.getDynamicObjectCollection("collect_user_entry");
        if (!CollectionUtils.isEmpty(userEntry)) {
            invoiceJson.put("needUserRelation", "0");
        }
    }


    /**
     * Returns the type-specific invoice object for invoiceJson. It is either loaded or new, and it
     * is not saved here. The invoiceType field must be set first, because it picks both the entity
     * and the filters.
     */
    public DynamicObject getInvoiceDynamicObject(JSONObject invoiceJson) {
        String entityId = InputInvoiceTypeEnum.getEntity(invoiceType);
        String tenantNo = TenantUtils.getTenantNo();
        String invoiceNo = invoiceJson.getString("invoiceNo");
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        QFilter invoiceTypeFilter = new QFilter("invoice_type", "=", invoiceType);
        QFilter invoiceCodeFilter = null;
        if(!InputInvoiceTypeEnum.isEleInvoice(invoiceType)){
            invoiceCodeFilter = new QFilter("invoice_code", "=", StringUtils.trimToEmpty(invoiceJson.getString("invoiceCode")));
        } else {
            // Electronic invoices carry no code, so the serial number is found by number across
            // all three electronic types. An invoice re-imported under another electronic type
            // keeps its serial number.
            invoiceTypeFilter = new QFilter("invoice_type", "in", new Long[]{InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode(), InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode(), InputInvoiceTypeEnum.MOTOR_ELE_INVOICE.getCode()});
        }
        QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceNo);
        DynamicObject idObject = null;
        String serialNo = null;
        DynamicObject serialObject = QueryServiceHelper.queryOne("rim_invoice", "serial_no,delete", new QFilter[]{tenantFilter, invoiceCodeFilter, invoiceNoFilter, invoiceTypeFilter});
        if (serialObject != null) {
            serialNo = serialObject.getString("serial_no");
        }
        if(InputInvoiceTypeEnum.isEleInvoice(invoiceType)){
            idObject = QueryServiceHelper.queryOne(entityId, "id", new QFilter[]{tenantFilter, invoiceNoFilter});
        }else{
            idObject = QueryServiceHelper.queryOne(entityId, "id", new QFilter[]{tenantFilter, invoiceCodeFilter, invoiceNoFilter});
        }
        DynamicObject invoiceDynamicObject = null;
        if (null == idObject) {
            invoiceDynamicObject = BusinessDataServiceHelper.newDynamicObject(entityId);
            String invoice_no = invoiceJson.getString("invoiceNo");
            invoiceDynamicObject.set("tenant_no", tenantNo);
            if(!InputInvoiceTypeEnum.isEleInvoice(invoiceType)){
                invoiceDynamicObject.set("invoice_code", invoiceJson.getString("invoiceCode"));
            }
            invoiceDynamicObject.set("invoice_no", invoice_no);
            // An existing rim_invoice serial number is reused; otherwise setSerialNo assigns one.
            // A new object gets no invoice_type here.
            if (StringUtils.isEmpty(serialNo)) {
                setSerialNo(invoiceJson, invoiceDynamicObject);
            } else {
                invoiceDynamicObject.set("serial_no", serialNo);
            }
        } else {
            invoiceDynamicObject = BusinessDataServiceHelper.loadSingle(idObject.get("id"), entityId);
            if (StringUtils.isNotEmpty(serialNo)) {
                invoiceDynamicObject.set("serial_no", serialNo);
            }
            Long oldInvoiceType = DynamicObjectUtil.getDynamicObjectLongValue(invoiceDynamicObject.get("invoice_type"));
            // A changed type marks the JSON with isNewInvoice "1" before the stored type is
            // overwritten.
            if (!Objects.equals(invoiceType, oldInvoiceType)) {
                invoiceJson.put("isNewInvoice", "1");
            }
            invoiceDynamicObject.set("invoice_type", invoiceType);
        }
        return invoiceDynamicObject;
    }


    /**
     * Rebuilds invoice_info as "prefix_value," tags. For example, say there is no type tag and a
     * voucher exists. Invoice and expense statuses are empty, the type needs no check, and
     * original_state is null. There are no authenticate or transport values, and is_revise is "1".
     * That gives "vc_1,ex_1,or_0,mo_1,".
     */
    public void setMainInvoiceInfo(DynamicObject invoiceObject) {
        Map<String, Object> invoiceMap = DynamicObjectUtil.dynamicObjectToMap(invoiceObject);
        String invoiceStatus = (String) invoiceMap.get("invoice_status");
        String expenseStatus = (String) invoiceMap.get("expense_status");
        String checkStatus = (String) invoiceMap.get("check_status");
        String originalState = (String) invoiceMap.get("original_state");
        // 接口获取的原件状态没有，就默认给电子
        if (!"1".equals(originalState)) {
            originalState = "0";
            if (invoiceMap.containsKey("original_state")) {
                invoiceObject.set("original_state", "0");
            }
        }
        String authenticateFlag = invoiceObject.getString("authenticate_flag");
        String transportDeduction = (String) invoiceMap.get("transport_deduction");

        // 拼接发票信息标签串，每项格式为“前缀_值,”
        StringBuilder infoString = new StringBuilder();
        // This is the type stored on the object, not the invoiceType field.
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(invoiceObject.get("invoice_type"));
        String awsType = InputInvoiceTypeEnum.getAwsType(invoiceType);
        if (StringUtils.isNotEmpty(awsType)) {
            infoString.append("ty_").append(awsType).append(',');
        }
        DynamicObject voucherObject = QueryServiceHelper.queryOne("rim_invoice_voucher", "id", new QFilter[]{new QFilter("serial_no", "=", invoiceObject.getString("serial_no"))});
        if (voucherObject != null) {
            infoString.append("vc_1").append(',');
        }

        if (StringUtils.isNotEmpty(invoiceStatus)) {
            invoiceStatus = TaxInvoiceConvertUtil.getInvoiceStateByCN(invoiceStatus);
            infoString.append("st_").append(invoiceStatus).append(',');
        }
        if (StringUtils.isNotEmpty(expenseStatus)) {
            infoString.append("ex_").append(expenseStatus).append(',');
        } else {
            // A missing expense status is tagged as ex_1.
            infoString.append("ex_").append('1').append(',');
        }
        if(InputInvoiceTypeEnum.needCheck(invoiceType)){
            // 金融发票查验状态为4时不记入标签
            boolean isFinancialAndStatus4 = InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)
                    && "4".equals(checkStatus);
            if (StringUtils.isNotEmpty(checkStatus) && !isFinancialAndStatus4) {
                infoString.append("ch_").append(checkStatus).append(',');
            }
        }else{
            // Types that need no check are forced to check_status "1" and get no ch_ tag.
            invoiceObject.set("check_status", "1");
        }

        if (StringUtils.isNotEmpty(originalState)) {
            infoString.append("or_").append(originalState).append(',');
        }

        if (StringUtils.isNotEmpty(authenticateFlag)) {
            infoString.append("au_").append(authenticateFlag).append(',');
        }
        if (StringUtils.isNotEmpty(transportDeduction)) {
            infoString.append("td_").append(transportDeduction).append(',');
        }

        String is_revise = (String) invoiceMap.get("is_revise");
        if ("1".equals(is_revise)) {
            infoString.append("mo_1").append(',');
        } else if (invoiceMap.containsKey("is_revise")) {
            invoiceObject.set("is_revise", "0");
        }

        invoiceObject.set("invoice_info", infoString.toString());
    }


    /*
    通过发票代码和发票号码删除对应的勾选记录
     */
    public void clearUncheckInvoice(DynamicObject invoiceDynamic) {
        // Applies only to VAT types, judged by the invoiceType field, and only when the object has
        // a serial number.
        if (InvoiceConvertUtils.isVatInvoiceType(invoiceType) && StringUtils.isNotEmpty(invoiceDynamic.getString("serial_no"))) {
            InvoiceCollectService invoiceCollectService = new InvoiceCollectService();
            invoiceCollectService.deleteUncheckInvoice(invoiceDynamic.getString("invoice_code"), invoiceDynamic.getString("invoice_no"));
        }
    }

    /**
     * Creates or updates the rim_invoice_file record for serialNo. Does nothing when serialNo is
     * empty.
     */
    public void saveFileSync(String tenantNo, String serialNo, JSONObject invoiceJson, boolean override) {
        if (StringUtils.isEmpty(serialNo)) {
            return;
        }
        String snapshotUrl = invoiceJson.getString("snapshotUrl");
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
        DynamicObject mainDynamicObject = QueryServiceHelper.queryOne("rim_invoice", "original_state,original_time,continuous_no,company_seal", new QFilter[]{tenantFilter, serialFilter});
        DynamicObject fileIdDynamicObject = QueryServiceHelper.queryOne("rim_invoice_file", "id,original_state,snapshot_url", new QFilter[]{tenantFilter, serialFilter});
        if (fileIdDynamicObject == null) {
            fileIdDynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file");
            fileIdDynamicObject.set("tenant_no", tenantNo);
            fileIdDynamicObject.set("serial_no", serialNo);
            fileIdDynamicObject.set("create_time", new Date());
            fileIdDynamicObject.set("update_time", new Date());
        } else {
            // An existing file record is reloaded in full so it can be updated and saved.
            fileIdDynamicObject = BusinessDataServiceHelper.loadSingle(fileIdDynamicObject.get("id"), "rim_invoice_file");
            fileIdDynamicObject.set("update_time", new Date());
        }
        String fileState = fileIdDynamicObject.getString("original_state");
        // Without a main invoice record, the original state counts as "0".
        String originalState = "0";
        if (mainDynamicObject != null) {
            originalState = mainDynamicObject.getString("original_state");
        }
        String fileSnapshotUrl = fileIdDynamicObject.getString("snapshot_url");
        // With no incoming snapshot and a stored one, the existing file record is kept. Only the
        // stored original-state fields are copied back into invoiceJson.
        if(StringUtils.isEmpty(snapshotUrl)) {
            if(!StringUtils.isEmpty(fileSnapshotUrl)){
                if (mainDynamicObject != null) {
                    invoiceJson.put("originalState", mainDynamicObject.getString("original_state"));
                    invoiceJson.put("originalTime", DynamicObjectUtil.fieldToString(mainDynamicObject.get("original_time"), "yyyy-MM-dd HH:mm:ss"));
                    invoiceJson.put("continuousNo", mainDynamicObject.getString("continuous_no"));
                    invoiceJson.put("companySeal", mainDynamicObject.getString("company_seal"));
                }
                return;
            }
        }else{
            // With an incoming snapshot, a stored snapshot and a main original_state of "1", the
            // file is rewritten only when the stored file state is not "1" and the incoming
            // originalState is "1". Every other combination keeps the stored file.
            if("1".equals(originalState) && !StringUtils.isEmpty(fileSnapshotUrl)) {
                boolean stateFlag = "1".equals(fileState);
                String invoiceOriginalState = invoiceJson.getString("originalState");
                boolean stateFlag_2 = !"1".equals(fileState) && !"1".equals(invoiceOriginalState);
                if(stateFlag || stateFlag_2){
                    if (mainDynamicObject != null) {
                        invoiceJson.put("originalState", mainDynamicObject.getString("original_state"));
                        invoiceJson.put("originalTime", DynamicObjectUtil.fieldToString(mainDynamicObject.get("original_time"), "yyyy-MM-dd HH:mm:ss"));
                        invoiceJson.put("continuousNo", mainDynamicObject.getString("continuous_no"));
                        invoiceJson.put("companySeal", mainDynamicObject.getString("company_seal"));
                    }
                    return;
                }
            }
        }

        String fileType = invoiceJson.getString("fileType");
        if(StringUtils.isEmpty(fileType)){
           // The default "2" matches neither "pdf" nor "ofd", so the main URL goes to image_url.
           fileType = "2";
        }
        fileIdDynamicObject.set("rotation_angle",invoiceJson.getBigDecimal("rotationAngle"));
        fileIdDynamicObject.set("region",invoiceJson.getString("region"));
        fileIdDynamicObject.set("pixel",invoiceJson.getString("pixel"));
        String kdCloudUrlTemp = invoiceJson.getString("kdcloudUrl");
        if(StringUtils.isEmpty(kdCloudUrlTemp)) {
            kdCloudUrlTemp = invoiceJson.getString("localUrl");
        }
        if(StringUtils.isNotEmpty(kdCloudUrlTemp) && fileType.equals("pdf")){
            fileIdDynamicObject.set("pdf_url",kdCloudUrlTemp);
        }else if(StringUtils.isNotEmpty(kdCloudUrlTemp) && fileType.equals("ofd")){
            fileIdDynamicObject.set("ofd_url",kdCloudUrlTemp);
        }else{
            fileIdDynamicObject.set("image_url",kdCloudUrlTemp);
        }
        fileIdDynamicObject.set("snapshot_url", invoiceJson.getString("snapshotUrl"));
        // Explicit ofdUrl, pdfUrl and imageUrl values override whatever the fileType routing above
        // set.
        String ofdUrlTemp = invoiceJson.getString("ofdUrl");
        if(StringUtils.isNotEmpty(ofdUrlTemp)){
            fileIdDynamicObject.set("ofd_url",ofdUrlTemp);
        }
        String pdfUrlTemp = invoiceJson.getString("pdfUrl");
        if(StringUtils.isNotEmpty(pdfUrlTemp)){
            fileIdDynamicObject.set("pdf_url",pdfUrlTemp);
        }
        String imageUrlTemp = invoiceJson.getString("imageUrl");
        if(StringUtils.isNotEmpty(imageUrlTemp)){
            fileIdDynamicObject.set("image_url",imageUrlTemp);
        }
        setFileType(fileIdDynamicObject);
        // The unsaved file record is cached for 300 seconds under "FileCache:"+serialNo, so
        // readers can see it before the asynchronous save. If the task returns early or fails, the
        // entry stays until it expires.
        CacheHelper.put("FileCache:"+serialNo,JSON.toJSONString(DynamicObjectUtil.dynamicObject2Map(fileIdDynamicObject)),300);
        // 影像文件，启动异步上传和Snapshot生成
        DynamicObject finalFileIdDynamicObject = fileIdDynamicObject;
        // Inside the task, "FileType"+serialNo holds the incoming original state ("0" when empty)
        // for 20 seconds, and it is removed after a successful save. A cached "1" means a task for
        // the same serial number was started within that window, so no second task is scheduled.
        String cacheFileType = CacheHelper.get("FileType" + serialNo);
        if("1".equals(cacheFileType)){
            return;
        }

        // This task runs asynchronously with the caller's request context, so the URLs and
        // originalState it writes into invoiceJson appear only after this method returns. The file
        // record is saved only at the end of the task, and the two cache entries are cleared only
        // then.
        ThreadPools.executeOnceIncludeRequestContext("InvoiceSaveService.saveFileSync", () -> {
            // The cache value defaults to "0", but the record gets the raw originalState, which
            // may be null.
            String fileOriginalState = StringUtils.isEmpty(invoiceJson.getString("originalState")) ? "0" : invoiceJson.getString("originalState");
            CacheHelper.put("FileType" + serialNo, fileOriginalState, 20);
            finalFileIdDynamicObject.set("original_state", invoiceJson.getString("originalState"));

            // Without a snapshot, the files are generated from the stored invoice data. A null
            // result or an exception ends the task without saving anything.
            if(StringUtils.isEmpty(snapshotUrl)) {
                try {
                    FileConvertResult fileConvertResult = generatePdf(tenantNo, serialNo);
                    if(fileConvertResult == null) {
                        return;
                    }
                    logger.info("生成底账数据{},{},{}", serialNo,fileConvertResult.getPdfUrl(),fileConvertResult.getImageUrl());
                    invoiceJson.put("imageUrl",fileConvertResult.getImageUrl());
                    invoiceJson.put("ofdUrl",fileConvertResult.getOfdUrl());
                    invoiceJson.put("pdfUrl",fileConvertResult.getPdfUrl());
                    invoiceJson.put("snapshotUrl",fileConvertResult.getSnapshotUrl());
                    invoiceJson.put("localUrl", fileConvertResult.getPdfUrl());
                    invoiceJson.put("kdcloudUrl", fileConvertResult.getPdfUrl());
                    invoiceJson.put("downloadUrl", fileConvertResult.getPdfUrl());
                    // Generated files mark the original state as "2", both in invoiceJson and on
                    // the file record.
                    invoiceJson.put("originalState","2");
                    finalFileIdDynamicObject.set("pdf_url",fileConvertResult.getPdfUrl());
                    finalFileIdDynamicObject.set("image_url",fileConvertResult.getImageUrl());
                    finalFileIdDynamicObject.set("snapshot_url",fileConvertResult.getSnapshotUrl());
                    finalFileIdDynamicObject.set("original_state","2");
                } catch (Exception e) {
                    logger.error("生成底账数据失败{}", serialNo, e);
                    return;
                }
            }else {
                String ofdUrl = finalFileIdDynamicObject.getString("ofd_url");
                String kdCloudUrl = invoiceJson.getString("kdcloudUrl");
                if(StringUtils.isEmpty(kdCloudUrl)){
                    kdCloudUrl = invoiceJson.getString("localUrl");
                }
                String snapshot = finalFileIdDynamicObject.getString("snapshot_url");
                // Files are copied to storage under serialNo-based names unless the
                // down_invoice_file config is "0".
                boolean downFile = !"0".equals(RimConfigUtils.getConfig("down_invoice_file"));
                if (downFile) {
                    if(!StringUtils.isEmpty(ofdUrl)){
                        ofdUrl = FileUtils.downLoadAndUpload(ofdUrl, serialNo + "_ofd");
                    }
                    snapshot = FileUtils.downLoadAndUpload(snapshot, serialNo + "_snap");
                    kdCloudUrl = FileUtils.downLoadAndUpload(kdCloudUrl, serialNo + "_kd");
                }
                // When no usable URL is left, the task ends without a save, and the cache entries
                // expire on their own.
                if (StringUtils.isEmpty(snapshot) && StringUtils.isEmpty(kdCloudUrl) && StringUtils.isEmpty(ofdUrl)) {
                    return;
                }
                // This branch decides by the URL suffix, not by fileType. A URL that ends in
                // neither pdf nor ofd is stored as image_url, and a non-empty imageUrl in
                // invoiceJson overrides it.
                if(StringUtils.isNotEmpty(kdCloudUrl) && kdCloudUrl.endsWith("pdf")) {
                    finalFileIdDynamicObject.set("pdf_url", kdCloudUrl);
                    finalFileIdDynamicObject.set("image_url",snapshot);
                }else if(StringUtils.isNotEmpty(kdCloudUrl) && kdCloudUrl.endsWith("ofd")) {
                    finalFileIdDynamicObject.set("ofd_url", kdCloudUrl);
                    finalFileIdDynamicObject.set("image_url",snapshot);
                }else if (StringUtils.isNotEmpty(kdCloudUrl)) {
                    finalFileIdDynamicObject.set("image_url", kdCloudUrl);
                    if(StringUtils.isNotEmpty(invoiceJson.getString("imageUrl"))){
                        finalFileIdDynamicObject.set("image_url",invoiceJson.getString("imageUrl"));
                    }
                }
                setFileType(finalFileIdDynamicObject);
                finalFileIdDynamicObject.set("snapshot_url", snapshot);
                // The snapshot is used as image_url when nothing else filled it.
                if (StringUtils.isEmpty(finalFileIdDynamicObject.getString("image_url"))) {
                    finalFileIdDynamicObject.set("image_url", snapshot);
                }
                if(StringUtils.isNotEmpty(ofdUrl)){
                    // Any OFD URL sets original_type to "4".
                    finalFileIdDynamicObject.set("original_type", "4");
                    finalFileIdDynamicObject.set("ofd_url", ofdUrl);
                }
            }
            logger.info("异步上传和保存文件{},{},{},{}",serialNo,finalFileIdDynamicObject.getString("snapshot_url"),finalFileIdDynamicObject.getString("image_url"),finalFileIdDynamicObject.getString("pdf_url"));
            SaveServiceHelper.save(new DynamicObject[]{finalFileIdDynamicObject});
            CacheHelper.remove("FileCache:"+serialNo);
            CacheHelper.remove("FileType" + serialNo);
        });
    }
}
