package kd.imc.rim.common.invoice.save;

import com.alibaba.fastjson.JSONObject;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.billmatch.model.InvoiceFileInfoDTO;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.ek.service.InvoiceSaveEkService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.recognitionnew.task.FileSaveTask;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.FileHandleService;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.SysParamUtil;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.StringUtils;

public class InvoiceSaveService {
    private static Log logger = LogFactory.getLog(InvoiceSaveService.class);

    protected Long invoiceType;

    /**
     * 记录发票持有人临时信息，并按配置校验是否允许重复采集
     */
    public boolean saveInvoiceOwnerTemp(JSONObject invoiceJson, DynamicObject mainDynamicObject) {
        String fpzsPageId = invoiceJson.getString("fpzs_pageid");
        if (StringUtils.isEmpty(fpzsPageId)) {
            return true;
        }

        String billType = invoiceJson.getString("billType");
        // "orgId" wins unless it is missing or 0, then "org_id"; if both are missing or 0, the org
        // of the current request is used.
        Long orgId = (invoiceJson.getLong("orgId") != null && invoiceJson.getLong("orgId") != 0) ? invoiceJson.getLong("orgId") : invoiceJson.getLong("org_id");
        if (orgId == null || orgId.longValue() == 0L) {
            orgId = RequestContext.get().getOrgId();
        }
        Map<String, Object> verifyParam = new HashMap<>(4);
        verifyParam.put("orgId", orgId);
        verifyParam.put("billType", billType);
        JSONObject verifyConfig = VerifyService.getVerfifyConfig(verifyParam);
        // 获取校验规则
        String ownerRepeatVerify = verifyConfig.getString("owner_repeat");
        // 不校验则直接放行
        if (StringUtils.isEmpty(ownerRepeatVerify) || "3".equals(ownerRepeatVerify)) {
            return true;
        }

        String ownerRepeatInvoiceType = verifyConfig.getString("owner_repeat_invoicetype");
        if (StringUtils.isEmpty(ownerRepeatInvoiceType)) {
            return true;
        }

        // 无采集人员信息则不校验
        DynamicObjectCollection userEntry = mainDynamicObject.getDynamicObjectCollection("collect_user_entry");
        if (CollectionUtils.isEmpty(userEntry)) {
            return true;
        }

        boolean isOwner = validateOwnerFlag(invoiceJson, userEntry);
        // 先根据流水号查询
        String serialNo = mainDynamicObject.getString("serial_no");
        // The temp record is keyed by serial number and upserted before any rule is checked, so it
        // is written even when this method later returns false.
        DynamicObject tempObj = BusinessDataServiceHelper.loadSingle("rim_invoice_owner_temp", new QFilter[]{new QFilter("serial_no", "=", serialNo)});
        if (tempObj == null) {
            tempObj = BusinessDataServiceHelper.newDynamicObject("rim_invoice_owner_temp");
            tempObj.set("fpzs_pageid", fpzsPageId);
            tempObj.set("createtime", new Date());
            tempObj.set("serial_no", serialNo);
            // The flag is inverted relative to isOwner: "0" with upload_num 2 for the owner, "1"
            // with upload_num 1 for anyone else.
            tempObj.set("is_owner_upload", isOwner ? "0" : "1");
            tempObj.set("upload_num", isOwner ? 2 : 1);
        } else {
            tempObj.set("fpzs_pageid", fpzsPageId);
            tempObj.set("is_owner_upload", isOwner ? "0" : "1");
            tempObj.set("upload_num", isOwner ? 2 : 1);
            tempObj.set("createtime", new Date());
        }
        SaveServiceHelper.save(new DynamicObject[]{tempObj});

        // The list is split on bare commas with no trimming, so a configured entry with spaces
        // around it never matches.
        List<String> invoiceTypes = Arrays.asList(ownerRepeatInvoiceType.split(","));
        // 0 不允许持有人重复采集
        if ("0".equals(ownerRepeatVerify)) {
            if (!invoiceTypes.contains(InputInvoiceTypeEnum.getAwsType(invoiceJson.getString("invoiceType")))) {
                return true;
            }
            // 发票持有 0-不允许本人重复采集  1-不允许非本人采集
            String ownerType = verifyConfig.getString("owner_type");
            // 不允许本人重复采集
            if ("0".equals(ownerType) && isOwner) {
                logger.info("不允许本人重复采集:{}", serialNo);
                return false;
            }
            // 1 不允许非本人采集
            if ("1".equals(ownerType) && !isOwner) {
                logger.info("不允许非本人采集:{}", serialNo);
                return false;
            }
        }
        return true;
    }

    private boolean validateOwnerFlag(JSONObject invoiceJson, DynamicObjectCollection userEntry) {
        String userId = getOperateUser(invoiceJson);
        Long rimUser = getRimUser(invoiceJson);
        // 所有人是否一致标志
        boolean isOwner = false;
        if (!CollectionUtils.isEmpty(userEntry)) {
            for (DynamicObject userObj : userEntry) {
                DynamicObject user = userObj.getDynamicObject("collect_user");
                if (null == user) {
                    continue;
                }
                String pk = user.getPkValue() + "";
                Long rim_user = userObj.getLong("rim_user");
                // A user counts as owner only when both the collect_user key, compared as a
                // string, and rim_user match the request; the first match ends the loop.
                if (pk.equals(userId) && rim_user.equals(rimUser)) {
                    isOwner = true;
                    break;
                }
            }
        }
        return isOwner;
    }

    private void setMUNumber(JSONObject invoiceJson, DynamicObject mainDynamicObject) {
        boolean isMN = StringUtils.isNotEmpty(invoiceJson.getString("MN"));
        String mnTag = mainDynamicObject.getString("mn_tag");
        // 为空或者0,则修改mnTag;
        boolean changeTagFlag = StringUtils.isEmpty(mnTag) || ("0".equals(mnTag));
        if (isMN && changeTagFlag) {
            mainDynamicObject.set("mn_tag", "1");
        }
    }


    /**
     * 电子发票有文件时，将发票信息中的原件标签置为已勾选
     */
    private void updateAutoSignEleInvoiceInfo(JSONObject invoiceJson, DynamicObject uncheckInvoice) {
        String fileName = invoiceJson.getString("fileName");
        if (StringUtils.isEmpty(fileName)) {
            fileName = invoiceJson.getString("originalFileName");
        }
        //电子发票是否自动勾选扫描、原始标签并为不可编辑
        boolean autoSignEleInvoice = SysParamUtil.getSysParamByOrgId(RequestContext.get().getOrgId(), "is_autosign_eleinvoice");

        if (autoSignEleInvoice) {
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceJson.getString("invoiceType"));
            String awsType = InputInvoiceTypeEnum.getAwsType(invoiceType);
            String isEleInvoice = "0";
            try {
                DynamicObject object = QueryServiceHelper.queryOne("bd_invoicetype", "is_ele_invoice", new QFilter[]{new QFilter("number", "=", awsType)});
                if (object != null) {
                    isEleInvoice = object.getString("is_ele_invoice");
                }
            } catch (Throwable e) {
                // If the type lookup throws for any reason, the enum's own electronic
                // classification is used instead.
                isEleInvoice = InputInvoiceTypeEnum.isElectricInvoice(invoiceType) ? "1" : "0";
            }
            if ("1".equals(isEleInvoice) && StringUtils.isNotEmpty(fileName)) {
                String invoice_info = uncheckInvoice.getString("invoice_info");
                if (StringUtils.isNotEmpty(invoice_info)) {
                    // Every "or_0" in the text becomes "or_1". replaceAll treats the first
                    // argument as a regex, which here matches only the literal text.
                    invoice_info = invoice_info.replaceAll("or_0", "or_1");
                    uncheckInvoice.set("invoice_info", invoice_info);
                }
            }
        }
    }

    private void setMainDel(JSONObject invoiceJson, DynamicObject mainInvoice, boolean saveUserRelationFlag) {
        Long orgId = getOrgId(invoiceJson);
        String userId = getOperateUser(invoiceJson);
        // "1" marks a save that is allowed and "2" one that is not. The user and org relation
        // below is stored only for allowed saves and only when the caller asks for it.
        if (isAllowSave(invoiceJson)) {
            mainInvoice.set("delete", "1");
        } else {
            mainInvoice.set("delete", "2");
        }
        //保存用户与组织的关联关系
        mainInvoice.set("org_id", orgId);
        if (isAllowSave(invoiceJson) && saveUserRelationFlag) {
            setUserAndOrg(userId, String.valueOf(orgId), getRimUser(invoiceJson), mainInvoice, needUserRelation(invoiceJson));
        }
    }

    private void setDetailMapJson(JSONObject invoiceJson, DynamicObject uncheckInvoice, DynamicObject mainInvoice) {
        Long orgId = getOrgId(invoiceJson);
        String userId = getOperateUser(invoiceJson);
        DynamicObject invoiceObject = getInvoiceDynamicObject(invoiceJson);
        setInvoiceFieldValue(invoiceJson, invoiceObject);

        // Uses the invoiceType field, not a value read from invoiceJson, so the field must be set
        // before this is called.
        setDeductionFieldValue(invoiceType, invoiceObject, invoiceJson);
        invoiceObject.set("org", orgId);
        invoiceObject.set("creator", userId);
        invoiceObject.set("org_id", orgId);
        invoiceObject.set("creator_id", userId);
        Map<String, Object> detailMap = DynamicObjectUtil.dynamicObjectToMap(invoiceObject);
        JSONObject detailMapJson = new JSONObject();
        JSONObject fileMap = new JSONObject();
        fileMap.put("pdf_url", invoiceJson.getString("pdfUrl"));
        fileMap.put("ofd_url", invoiceJson.getString("ofdUrl"));
        fileMap.put("image_url", invoiceJson.getString("imageUrl"));
        fileMap.put("snapshot_url", invoiceJson.getString("snapshotUrl"));
        fileMap.put("original_type", invoiceJson.getString("fileType"));
        fileMap.put("xml_url", invoiceJson.getString("xmlUrl"));
        fileMap.put("region", invoiceJson.get("region"));
        fileMap.put("rotation_angle", invoiceJson.get("rotationAngle"));
        fileMap.put("pixel", invoiceJson.get("pixel"));
        detailMap.put("ext_info", mainInvoice.getString("ext_info"));
        detailMapJson.put("detail", detailMap);
        detailMapJson.put("file", fileMap);
        // The type comes from "fileName" only; "originalFileName" is not consulted here.
        detailMapJson.put("fileType", FileUtils.getFileType(invoiceJson.getString("fileName")));
        uncheckInvoice.set("invoice_detail_tag", detailMapJson.toJSONString());
    }

    private void saveMainInvoice(DynamicObject mainInvoice, DynamicObject invoiceObject, JSONObject invoiceJson, InvoiceSaveResult saveResult) {
        // The check status and discount info are applied to the main record, which is saved before
        // the detail object.
        mainInvoice.set("check_status", "2");
        mainInvoice.set("modifytime", new Date());
        setDiscountInfo(invoiceType, invoiceJson, mainInvoice);

        setExtFileType(invoiceJson, mainInvoice);
        setAutoSignEleInvoice(invoiceJson, mainInvoice);
        SaveServiceHelper.save(new DynamicObject[]{mainInvoice});

        // Discount info is applied to the detail object too, so both records carry the same
        // values.
        setDiscountInfo(invoiceType, invoiceJson, invoiceObject);
        setInvoiceStatusTaxImport(invoiceObject, invoiceJson);
        SaveServiceHelper.save(new DynamicObject[]{invoiceObject});
        saveResult.setInvoiceEntity(invoiceObject.getDynamicObjectType().getName());
    }

    public InvoiceSaveResult dbResult(DynamicObject mainInvoice, JSONObject invoiceJson, boolean isUncheck) {
        String originalState = mainInvoice.getString("original_state");
        String currentOriginalState = invoiceJson.getString("originalState");
        String serialNo = mainInvoice.getString("serial_no");
        boolean fileFinishFlag = false;
        DynamicObject obj = QueryServiceHelper.queryOne("rim_invoice_file", "id", new QFilter[]{new QFilter("serial_no", "=", serialNo)});
        DynamicObject fileObj = null;
        if (obj == null) {
            fileObj = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file");
            fileObj.set("serial_no", mainInvoice.getString("serial_no"));
            fileObj.set("update_time", new Date());
            fileObj.set("create_time", new Date());
            // 保存普通文件、原件
            updateInvoiceFile(fileObj, invoiceJson, false);
            setExtFileType(invoiceJson, mainInvoice);
            this.synConvert(invoiceJson, serialNo);
            // Marks that the file record was just written in full, so the original-file branch
            // below does not write it a second time.
            fileFinishFlag = true;
        } else {
            fileObj = BusinessDataServiceHelper.loadSingle(obj.get("id"), "rim_invoice_file");
            String revise = invoiceJson.getString("dbReviseFlag");
            // 非增值税发票、非原件且为校正数据时，将文件信息写入历史
            if (!InvoiceConvertUtils.isVatInvoiceType(invoiceType) && !"1".equals(originalState) && "1".equals(revise)) {
                String fileInfoObjStr = this.getInvoiceFileResult(invoiceJson, mainInvoice.getString("serial_no"));
                if (this.hasValidFileUrl(fileInfoObjStr)) {
                    InvoiceFileInfoDTO fileInfoDTO = InvoiceFileInfoDTO.fromJSONObject(JSONObject.parseObject(fileInfoObjStr));
                    InvoiceSaveService.saveFileInfoToHis(mainInvoice.getString("serial_no"), TenantUtils.getTenantNo(), fileInfoDTO);
                }

            }
        }
        // 非原件调取原件接口/流水号已经验签通过
        if (!"1".equals(originalState) && "1".equals(currentOriginalState)) {
            if (!fileFinishFlag) {
                this.updateInvoiceFile(fileObj, invoiceJson, true);
                setExtFileType(invoiceJson, mainInvoice);
            }
            // mainInvoice is replaced by a freshly loaded and saved record, so every later step,
            // including the update and the convert result, works on that reloaded object.
            mainInvoice = this.updateOriginalState(serialNo, invoiceJson);
        }
        setAutoSignEleInvoice(invoiceJson, mainInvoice);
        SaveServiceHelper.update(new DynamicObject[]{mainInvoice});
        String invoiceNo = mainInvoice.getString("invoice_no");
        String invoicCode = mainInvoice.getString("invoice_code");
        DynamicObject invoiceObject = getInvoiceDynamicObject(invoiceJson);
        // invoice_type may arrive as a referenced object or as a raw id; both become a Long. This
        // local shadows the invoiceType field for the rest of the method.
        Object invoice_type = mainInvoice.get("invoice_type");
        Long invoiceType;
        if (invoice_type instanceof DynamicObject) {
            //是动态对象的话取id
            invoiceType = ((DynamicObject) invoice_type).getLong("id");
        } else {
            //不是的话直接转long类型
            invoiceType = (Long) invoice_type;
        }
        InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType);
        JSONObject convertResult = convertService.convert(mainInvoice, invoiceObject, fileObj);
        convertResult.put("mainId", mainInvoice.getPkValue());
        InvoiceSaveResult saveResult = new InvoiceSaveResult();
        saveResult.setMainId(mainInvoice.getPkValue());
        saveResult.setInvoiceId(invoiceObject.getPkValue());
        saveResult.setInvoiceJson(convertResult);
        saveResult.setSerialNo(serialNo);
        saveResult.setTenantNo(TenantUtils.getTenantNo());
        saveResult.setInvoiceType(invoiceType);
        saveResult.setInvoiceInfo(invoiceJson.getString("invoice_info"));
        saveResult.setReturnDBFlag(Boolean.TRUE);
        if (isUncheck) {
            // Only the first uncheck row matching number and code is taken; a missing row leaves
            // the uncheck id unset.
            List<Object> list = QueryServiceHelper.queryPrimaryKeys("rim_invoice_uncheck", new QFilter[]{new QFilter("invoice_no", "=", invoiceNo), new QFilter("invoice_code", "=", invoicCode)}, "id", 1);
            if (list.size() > 0) {
                saveResult.setUnCheckId(list.get(0));
            }
        }

        //保存后的扩展点
        InvoiceSaveEkService ekService = EkServiceFactory.getInvoiceSaveEkService();
        ekService.afterSave(saveResult);

        return saveResult;
    }

    public InvoiceSaveResult dbResultWithSaveFile(DynamicObject mainObject, JSONObject invoiceJson, boolean isUncheck) {
        String fileSerialNo = mainObject.getString("serial_no");
        if (StringUtils.isNotBlank(fileSerialNo)) {
            DynamicObject invoiceObject = getInvoiceDynamicObject(invoiceJson);
            setSerialNo(mainObject, invoiceObject);
            Long mainInvoiceType = DynamicObjectUtil.getDynamicObjectLongValue(mainObject.get("invoice_type"));

            // Computed before dealSaveFile runs, so it reflects whether the main record had an id
            // on entry.
            Boolean newFlag = checkIdIsNull(mainObject.getPkValue());
            // 保存文件实体
            boolean fileStartDown = dealSaveFile(invoiceJson, mainObject, invoiceObject, mainInvoiceType, newFlag, fileSerialNo, true);
            if (fileStartDown) {
                // 小程序扫码获取原文件保存--特殊处理
                if ("1".equals(invoiceJson.getString("wxPush")) && "2".equals(RimConfigUtils.getConfig("rim_fpzs", "applet_obtainfile_type"))) {
                    FileHandleService.startDownAwsFileSyn("0");
                } else {
                    FileHandleService.startDownAwsFile("0");
                }
            }
        }
        // Runs even when the serial number is blank, in which case no file entity is saved here.
        return this.dbResult(mainObject, invoiceJson, isUncheck);
    }

    private DynamicObject updateOriginalState(String serialNo, JSONObject invoiceJson) {
        DynamicObject idObject = QueryServiceHelper.queryOne("rim_invoice", "id", new QFilter[]{new QFilter("serial_no", "=", serialNo)});
        DynamicObject mainInvoice = BusinessDataServiceHelper.loadSingle(idObject.get("id"), "rim_invoice");
        mainInvoice.set("original_state", "1");
        mainInvoice.set("original_time", InvoiceSaveService.getDate(invoiceJson, "originalTime"));
        Long receiver = RequestContext.get().getCurrUserId();
        Long receiverId = TenantUtils.getUserId(invoiceJson.getString("receiver"));
        // The receiver named in the JSON overrides the current user only when it resolves to a
        // positive id.
        if (receiverId > 0L) {
            receiver = receiverId;
        }
        mainInvoice.set("receiver", receiver);
        setMainInvoiceInfo(mainInvoice);
        SaveServiceHelper.save(new DynamicObject[]{mainInvoice});
        return mainInvoice;
    }

    private void updateInvoiceFile(DynamicObject fileObj, JSONObject invoiceJson, boolean needCheckIsOriginal) {
        if (needCheckIsOriginal && !"true".equals(invoiceJson.getString("isOriginal"))) {
            logger.info("非验签通过的原文件，不覆盖原有文件");
            return;
        }
        // pdf存储或Ofd存储
        if (StringUtils.isNotEmpty(invoiceJson.getString("pdfUrl"))) {
            fileObj.set("pdf_url", invoiceJson.getString("pdfUrl"));
        }
        if (StringUtils.isNotEmpty(invoiceJson.getString("ofdUrl"))) {
            fileObj.set("ofd_url", invoiceJson.getString("ofdUrl"));
        }
        // 高拍仪或普通照片
        if (StringUtils.isNotEmpty(invoiceJson.getString("imageUrl"))) {
            fileObj.set("image_url", invoiceJson.getString("imageUrl"));
        }
        if (StringUtils.isNotEmpty(invoiceJson.getString("snapshotUrl"))) {
            fileObj.set("snapshot_url", invoiceJson.getString("snapshotUrl"));
        }
        if (StringUtils.isNotEmpty(invoiceJson.getString("xmlUrl"))) {
            fileObj.set("xml_url", invoiceJson.getString("xmlUrl"));
        }

        // Called after the URLs are set, since the file type is derived from the record itself.
        FileSaveTask.setFileType(fileObj);
        // Unlike the URLs, these fields are always overwritten, even with null when the JSON lacks
        // them.
        fileObj.set("original_filename", invoiceJson.getString("fileName"));
        fileObj.set("file_hash", invoiceJson.getString("fileHash"));
        fileObj.set("original_state", invoiceJson.getString("originalState"));
        fileObj.set("rotation_angle", invoiceJson.getBigDecimal("rotationAngle"));
        fileObj.set("region", invoiceJson.getString("region"));
        fileObj.set("pixel", invoiceJson.getString("pixel"));
        SaveServiceHelper.save(new DynamicObject[]{fileObj});
    }

    /**
     * 税控导入时按导入数据设置发票状态
     */
    private void setInvoiceStatusTaxImport(DynamicObject invoice, JSONObject invoiceJson) {
        if (invoiceJson.containsKey("collect_type") &&
                CollectTypeEnum.TAX_EXCEL_IMPORT.getCode().equals(invoiceJson.getString("collect_type"))) {
            // Applies only to tax-control Excel imports; a blank status keeps the value already
            // set.
            if (invoiceJson.containsKey("invoiceStatus") && StringUtils.isNotBlank(invoiceJson.getString("invoiceStatus"))) {
                invoice.set("invoice_status", invoiceJson.getString("invoiceStatus"));
            }
        }
    }

    /**
     * 根据发票代码号码或流水号判断发票是否已存在
     */
    public boolean isInvoiceExists(JSONObject invoiceJson) {
        String tenantNo = TenantUtils.getTenantNo();
        String serialNo = "";
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        // A check status that is present and not "1" means the invoice is looked up by code,
        // number and type. Otherwise the serial number comes from the invoice object built from
        // the JSON.
        if (StringUtils.isNotEmpty(invoiceJson.getString("checkStatus")) && !"1".equals(invoiceJson.getString("checkStatus"))) {
            // 查询发票号码+发票代码
            QFilter invoiceCodeFilter = new QFilter("invoice_code", "=",
                    StringUtils.trimToEmpty(invoiceJson.getString("invoiceCode")));
            QFilter invoiceTypeFilter = new QFilter("invoice_type", "=", invoiceType);
            QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceJson.getString("invoiceNo"));
            DynamicObject idObject = QueryServiceHelper.queryOne("rim_invoice", "id,serial_no",
                    new QFilter[]{tenantFilter, invoiceCodeFilter, invoiceNoFilter, invoiceTypeFilter});
            if (null != idObject) {
                serialNo = idObject.getString("serial_no");
            }
        } else {
            DynamicObject invoiceObject = getInvoiceDynamicObject(invoiceJson);
            serialNo = invoiceObject.getString("serial_no");
        }
        QFilter serialFilter = new QFilter("serial_no", "=", serialNo);

        // Up to 100 keys are fetched, but only whether any exist matters.
        List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rim_invoice", new QFilter[]{tenantFilter, serialFilter},
                null, 100);
        if (!CollectionUtils.isEmpty(idList)) {
            return true;
        }
        return false;
    }

}
