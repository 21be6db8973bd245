package kd.imc.rim.common.invoice.save;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.ExpenseConstant;
import kd.imc.rim.common.constant.InputInvoiceConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.constant.SpecialTypeMarkEnum;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.SysParamUtil;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票保存服务
 */
public class InvoiceSaveService {

    private static Log         logger     = LogFactory.getLog(InvoiceSaveService.class);

    protected Long             invoiceType;

    private Long               newOrgId;

    public static void setBillInvoiceAmount(DynamicObject dynamicObject, JSONObject invoiceJson) {
        if (dynamicObject == null || invoiceJson == null) {
            return;
        }
        BigDecimal invoiceAmount = CommonUtils.getJsonValue(invoiceJson, BigDecimal.class, "invoiceAmount", "invoice_amount");
        BigDecimal totalTaxAmount = CommonUtils.getJsonValue(invoiceJson, BigDecimal.class, "taxAmount", "totalTaxAmount", "tax_amount");
        long id = dynamicObject.getLong("id");
        if (id > 0) {
            // An existing record subtracts the amounts already written off. For example, an amount
            // of 113.00 with 13.00 written off leaves 100.00. A missing JSON amount leaves the
            // stored field unchanged.
            BigDecimal writeoffamt = BigDecimalUtil.transDecimal(dynamicObject.get("writeoffamt")); // 核销金额含税
            BigDecimal writeofftax = BigDecimalUtil.transDecimal(dynamicObject.get("writeofftax")); // 核销税额
            if (invoiceAmount != null) {
                dynamicObject.set("nowriteoffamt", invoiceAmount.subtract(writeoffamt));  // 未核销金额含税
            }
            if (totalTaxAmount != null) {
                dynamicObject.set("nowriteofftax", totalTaxAmount.subtract(writeofftax));  // 未核销税额
            }
        } else {
            // A new record starts with nothing written off, so the full amounts are copied, and
            // null is written when the JSON has no value.
            dynamicObject.set("nowriteoffamt", invoiceAmount);
            dynamicObject.set("nowriteofftax", totalTaxAmount);
        }

    }

    public void setSpecialTypeMark(DynamicObject dynamicObject, JSONObject invoiceJson) {
        if (dynamicObject == null || invoiceJson == null) {
            return;
        }
        // The invoice type takes precedence over specialTypeMark in the JSON. Both toll types map
        // to TOLL_FEE.
        if (InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)) {
            dynamicObject.set("special_type_mark", SpecialTypeMarkEnum.USERED_CAR.getCode());
        } else if (InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType)) {
            dynamicObject.set("special_type_mark", SpecialTypeMarkEnum.MOTOR_VEHICLE.getCode());
        } else if (InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)) {
            dynamicObject.set("special_type_mark", SpecialTypeMarkEnum.TOLL_FEE.getCode());
        } else if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
            dynamicObject.set("special_type_mark", SpecialTypeMarkEnum.AIR_ELETRIC.getCode());
        } else if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
            dynamicObject.set("special_type_mark", SpecialTypeMarkEnum.TRAIN_ELETRIC.getCode());
        } else if (InputInvoiceTypeEnum.TOLL_ELE_INVOICE.getCode().equals(invoiceType)) {
            dynamicObject.set("special_type_mark", SpecialTypeMarkEnum.TOLL_FEE.getCode());
        }else if (StringUtils.isNotBlank(invoiceJson.getString("specialTypeMark"))){
            dynamicObject.set("special_type_mark",invoiceJson.getString("specialTypeMark"));
        }
    }
    public void setSalerType(DynamicObject dynamicObject, JSONObject invoiceJson) {
        if (dynamicObject == null || invoiceJson == null) {
            return;
        }
        if (StringUtils.isNotBlank(invoiceJson.getString("salerType"))){
            dynamicObject.set("saler_type", invoiceJson.getString("salerType"));
        }
    }

    public void setInvoiceDate(Date invoiceDate, DynamicObject dynamicObject) {
        setInvoiceDate(invoiceDate, dynamicObject, "invoice_date");
    }

    public void setInvoiceDate(Date invoiceDate, DynamicObject dynamicObject, String filedKey) {
        if (dynamicObject == null || StringUtils.isBlank(filedKey)) {
            return;
        }
        Date preInvoiceDate = dynamicObject.getDate(filedKey);
        // An incoming date at midnight does not replace a stored date that falls on the same day
        // and has a time. For example, a stored value of the same day at 14:30 is kept when the
        // incoming value is that day at 00:00. In every other case the incoming date is written,
        // even null.
        if (preInvoiceDate != null && DateUtils.isTimeZero(invoiceDate)) {
            boolean notUpdate = preInvoiceDate != null  //原发票日期不为空
                    && DateUtils.format(preInvoiceDate).equals(DateUtils.format(invoiceDate))  //原发票日期，与入参日期相等
                    && !DateUtils.isTimeZero(preInvoiceDate); //原发票日期不为零点零分
            if (!notUpdate) {
                dynamicObject.set(filedKey, invoiceDate);
            }
        } else {
            dynamicObject.set(filedKey, invoiceDate);
        }
    }

    /**
     * 补充收发货标识（已核算的不更新）
     *
     * @param invoiceJson
     * @param dynamicObject
     */
    private void replenishReceiver(JSONObject invoiceJson, DynamicObject dynamicObject) {
        if (invoiceJson.containsKey("originalState") && "1".equals(invoiceJson.getString("originalState")) // 是否原票
                && invoiceJson.containsKey("receiver")) { // 入参存在收发货标识
            // The receiver is written only when no stored invoice matches this serial number in
            // this tenant, or when the stored expense_status is "1" or "30".
            boolean updateFlag = getUpdateFlag(dynamicObject);
            if (updateFlag) { // 设置收发货标识(新增/修改也能补充收发货标识)
                String receiver = invoiceJson.getString("receiver");
                Long receiverId = 0L;
                // A blank receiver writes 0 and clears any receiver that was there before.
                if (!StringUtils.isBlank(receiver)) {
                    receiverId = TenantUtils.getUserId(receiver);
                }
                dynamicObject.set("receiver", receiverId);
            }
        }
    }

    private boolean getUpdateFlag(DynamicObject dynamicObject) {
        String tenantNo = TenantUtils.getTenantNo();
        String serialNo = dynamicObject.getString("serial_no");
        QFilter invoiceFilter = new QFilter("serial_no", "=", serialNo)
                .and("tenant_no", "=", tenantNo);
        DynamicObject checkObj = QueryServiceHelper.queryOne("rim_invoice", "expense_status", invoiceFilter.toArray());
        if (checkObj != null) {
            String expenseStatus = checkObj.getString("expense_status");
            if ("1".equals(expenseStatus) || "30".equals(expenseStatus)) {
                return true;
            }
            return false;
        }
        return true;
    }


    public void setSourceAndRiskLevel(JSONObject invoiceJson, DynamicObject mainDynamicObject){
        String invoiceSource = DeductionUtils.convertInvoiceSource(invoiceJson.getString("invoiceSource"));
        String invoiceRiskLevel = DeductionUtils.convertInvoiceRiskLevel(invoiceJson.getString("invoiceRiskLevel"));

        if (StringUtils.isNotEmpty(invoiceSource)) {
            mainDynamicObject.set("invoice_source",invoiceSource);
        }
        if (StringUtils.isNotEmpty(invoiceRiskLevel)) {
            mainDynamicObject.set("invoice_risk_level",invoiceRiskLevel);
        }
    }

    /**
     * 保存电子号码
     * @param invoiceJson
     * @param mainDynamicObject
     */
    public void setEtaxInvoiceNo(JSONObject invoiceJson, DynamicObject mainDynamicObject) {
        // 仅保存这几种发票的电子号码
        if (!InputInvoiceTypeEnum.isExistEtaxInvoiceNo(invoiceType)) {
            // 如若之前保存了电子号码，则置空
            mainDynamicObject.set("electronic_no", null);
            return;
        }

        String electronicNo = getJSONValue(invoiceJson, String.class, "etaxInvoiceNo", "electronicNo");
        // A number that is not empty, not "-" and not exactly 20 characters long is ignored and
        // the stored value stays. "-" clears the field to an empty string.
        if (!StringUtils.isEmpty(electronicNo) && !"-".equals(electronicNo) && electronicNo.length() != 20) {
            // 过滤无意义数值
            return;
        }

        // A new record takes the number as given, including null. An existing record is
        // overwritten only for the three listed collect types and only with a non-empty number.
        Long id = mainDynamicObject.getLong("id");
        if (id.longValue() == 0L) {
            mainDynamicObject.set("electronic_no", "-".equals(electronicNo) ? "" : electronicNo);
        } else {
            String collectType = invoiceJson.getString("collect_type");
            // 对于税盘、上传和税局Excel导入的采集方式，电子票号取发票的电子票号
            if (CollectTypeEnum.PC_SHUIPAN.getCode().equals(collectType) ||
                    CollectTypeEnum.PC_UPLOAD.getCode().equals(collectType) ||
                    CollectTypeEnum.TAX_EXCEL_IMPORT.getCode().equals(collectType)) {
                if (!StringUtils.isEmpty(electronicNo)) {
                    mainDynamicObject.set("electronic_no", "-".equals(electronicNo) ? "" : electronicNo);
                }
            }
        }
    }

    public void setInvoiceValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return;
        }
        // This must run before anything else reads the organisation, because it fills the cached
        // organisation id that later getOrgId calls return.
        setOrgAndTaxOrg(invoiceJson, dynamicObject);
        dynamicObject.set("invoice_type", invoiceType);
        // 已有采集人员时不更新
        if (ObjectUtils.isEmpty(dynamicObject.get("creator"))) {
            dynamicObject.set("creator", getOperateUser(invoiceJson));
        }
        dynamicObject.set("billstatus", "C");
        dynamicObject.set("modifytime", new Date());
        dynamicObject.set("billno", getBillNo(invoiceJson));
        if (StringUtils.isNotEmpty(invoiceJson.getString("serialNo"))) {
            dynamicObject.set("aws_serial_no", invoiceJson.getString("serialNo"));
        }
        if (dynamicObject.get("createtime") == null) { // 采集时间为空时回写采集时间
            dynamicObject.set("createtime", getDate(invoiceJson, "billCreateTime1"));
        }
        // 只有校验不通过不保存，其余状态都要保存
        String originalState = invoiceJson.getString("originalState");
        String original_state = dynamicObject.getString("original_state");
        // The stored state is saved into the JSON before it is changed, so later steps can compare
        // against it.
        invoiceJson.put("prevMainOriginalState", original_state);

        String verifySaveFlag = RimConfigUtils.getConfig("verify_save");
        // Saving is refused only when isAllowSave fails and verify_save is "0". In that case the
        // state is forced to "0" unless it is already "1", so a verified invoice is never
        // downgraded here.
        if (!isAllowSave(invoiceJson) && "0".equals(verifySaveFlag)) {
            if (!"1".equals(original_state)) {
                dynamicObject.set("original_state", "0");
            }
        } else {
            if ("1".equals(originalState)) {
                dynamicObject.set("original_state", "1");
            }
            if (StringUtils.isEmpty(dynamicObject.getString("original_state"))) {
                dynamicObject.set("original_state", "0");
            }
            // An Excel full import that arrives with state "0" is reset to "0" even if "1" was
            // stored, so the invoice has to be verified again.
            if ("1".equals(invoiceJson.getString("excel_all_invoice_import")) && "0".equals(originalState)) {// 导入的发票判断如果是检验不通过要设置成复验票
                dynamicObject.set("original_state", "0");
            }
        }
        if (StringUtils.isEmpty(dynamicObject.getString("expense_status"))) {
            if (StringUtils.isNotEmpty(invoiceJson.getString("expendStatus"))) {
                dynamicObject.set("expense_status", invoiceJson.getString("expendStatus"));
            } else {
                dynamicObject.set("expense_status", "1");
            }
        }
        boolean isShowDown = SysParamUtil.getSysParamByOrgId(RequestContext.get().getOrgId(), "invoicepool_show_down");
        // 发票来源 resource的赋值
        if (StringUtils.isEmpty(dynamicObject.getString("resource")) || (!isShowDown && "税盘".equals(dynamicObject.getString("resource")))) {
            // 优先取sourceSys，其次取resource
            String sourceSys = invoiceJson.getString("sourceSys");
            if (sourceSys != null) {
                dynamicObject.set("resource", sourceSys);
            } else {
                dynamicObject.set("resource", invoiceJson.getString("resource"));
            }
        }
        Date createTime = getDate(invoiceJson, "billCreateTime1"); // 采集开始日期

        setDelete(invoiceJson, dynamicObject, createTime);

        dynamicObject.set("modifier", getOperateUser(invoiceJson));

    }

    private void setDelete(JSONObject invoiceJson, DynamicObject dynamicObject, Date createTime) {
        String oldDelete = dynamicObject.getString("delete");
        String userDelete = invoiceJson.getString("delete");

        String invoiceSaveFrom = invoiceJson.getString(InvoiceSaveConstant.INVOICE_SAVE_FROM);

        // The rules apply in this order. A stored "1" always stays. A user value that passes
        // checkDeleteValidity comes next. An empty stored value becomes "1". "99" keeps the stored
        // value, but it is reached only when checkDeleteValidity rejects it. Otherwise a stored
        // "2" is kept only for the named save source, and everything else becomes "1".
        if ("1".equals(oldDelete)) {
            // 无论怎么样如果是作废发票保存后仍是作废
            dynamicObject.set("delete", oldDelete);
        } else if (StringUtils.isNotEmpty(userDelete) //用户指定
                && InputInvoiceConstant.checkDeleteValidity(userDelete)) {
            dynamicObject.set("delete", userDelete);
        } else if (StringUtils.isEmpty(oldDelete)) {//原发票作废标识无
            dynamicObject.set("delete", "1");
        } else if ("99".equals(userDelete)) { // 不处理作废标识
            dynamicObject.set("delete", oldDelete);
        } else {
            // 原发票如果是 2，并且是指定来源保存的，保持不变
            boolean updagteDelete = "2".equals(oldDelete) && InvoiceSaveConstant.INVOICE_SAVE_FROM_VALUE.equals(invoiceSaveFrom);
            // 其它的情况设置为 1
            if (!updagteDelete) {
                dynamicObject.set("delete", "1");
            }
        }

        // When the stored flag is not "1", billCreateTime1 overwrites createtime even if it was
        // already set above, so the collection start time follows the latest save.
        if (!"1".equals(oldDelete)) {
            if (createTime != null) {
                dynamicObject.set("createtime", createTime);
            }
        }
    }

    /**
     * 设置核算组织和税务组织：
     * 需要覆盖组织时按新组织设置核算组织和税务组织，否则仅在原税务组织为空时按原核算组织补充税务组织
     */
    private void setOrgAndTaxOrg(JSONObject invoiceJson, DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return;
        }

        Long orgId = getOrgId(invoiceJson);
        if (overrideOrg(dynamicObject, invoiceJson)) {
            dynamicObject.set("org", orgId);

            setTaxOrg(invoiceJson, dynamicObject, orgId);
        } else { // 不覆盖核算组织
            // 校验内存数据中是否有税组
            Long taxOrg = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("tax_org"));
            // Without an override, the tax organisation is filled only when it is missing, and it
            // is derived from the organisation already on the record.
            if (taxOrg <= 0L) { // 设置税组
                Long orgIdByInvoice = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("org"));
                setTaxOrg(invoiceJson, dynamicObject, orgIdByInvoice);
            }
        }
    }

    private void setTaxOrg(JSONObject invoiceJson, DynamicObject dynamicObject, Long orgId) {
        Long taxOrg = invoiceJson.getLong("tax_org");

        // A tax_org in the JSON wins over any lookup.
        if (taxOrg != null) {
            dynamicObject.set("tax_org", taxOrg);
        } else {
            // 需要校验的发票按购方税号找税组，其它按核算组织找税组
            if (InputInvoiceTypeEnum.needCheck(invoiceType)) {
                dynamicObject.set("tax_org", TenantUtils.getTaxOrgId(null,
                        CommonUtils.getJsonValue(invoiceJson, String.class, "buyerTaxNo", "purchaserUnifiedSocialCreditCode")));
            } else {
                dynamicObject.set("tax_org", TenantUtils.getTaxOrgId(orgId));
            }
        }
    }

    /**
     * 获取核算组织
     * @param invoiceJson
     * @return
     */
    public Long getOrgId(JSONObject invoiceJson) {
        // The first result is cached on this instance and returned on every later call, even with
        // different JSON, so one instance should serve one invoice. A null result, such as from a
        // non-numeric org_id, is not cached, so the lookup runs again next time.
        if (newOrgId != null) { // 已处理过本次获取的组织，直接获取内部缓存为了优化，减少sql查询次数
            return newOrgId;
        }
        String companyTaxNo = CommonUtils.getJsonValue(invoiceJson, String.class, "buyerTaxNo", "purchaserUnifiedSocialCreditCode");
        String replaceOrg = invoiceJson.getString("replaceorg");
        if (!StringUtils.isEmpty(companyTaxNo) && "1".equals(replaceOrg)) {// 覆盖组织
            // 用税号去查找该租户下对应的组织ID
            Long orgId = TenantUtils.getOrgByNumberOrTaxNo(null, companyTaxNo);
            if (orgId > 0) {
                newOrgId = orgId;
                return orgId;
            }
        }
        String resource = invoiceJson.getString("resource");

        // 邮箱取票的海关缴款书按购方名称找组织
        if (StringUtils.equals("邮箱取票", resource) && InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            String deptName = getJSONValue(invoiceJson, String.class, "buyerName", "jkdwmc1", "deptName");
            if (StringUtils.isNotBlank(deptName)) {
                Set<String> orgNameSet = kd.imc.rim.common.utils.StringUtils.convertBrackets(deptName);
                if (!CollectionUtils.isEmpty(orgNameSet)) {
                    Long orgId = TenantUtils.getOrgByOrgName(orgNameSet);
                    if (orgId > 0) {
                        newOrgId = orgId;
                        return orgId;
                    }
                }
            }
        }

        String org_id = invoiceJson.getString("org_id");
        Long orgId = null;
        // An empty org_id falls back to the organisation of the current request. A non-numeric
        // org_id returns null.
        if (StringUtils.isEmpty(org_id)) {
            // 取当前组织
            orgId = RequestContext.get().getOrgId();
        } else if (StringUtils.isNumeric(org_id)) {
            orgId = Long.parseLong(org_id);
        }
        newOrgId = orgId;
        return orgId;
    }

    /**
     * 校验ID是否为null，或者为0
     * @param id
     * @return
     */
    public Boolean checkIdIsNull(Object id) {
    	if (id == null) {
    		return Boolean.TRUE;
    	}
    	try {
	        // Only text that parses as an int equal to zero counts as empty. A non-numeric value,
	        // or one outside the int range such as "12345678901", returns FALSE.
	        return Integer.parseInt(id.toString()) == 0 ? Boolean.TRUE : Boolean.FALSE;
    	} catch(Exception e) {
    		return Boolean.FALSE;
    	}
    }

    /**
     * 判断是否覆盖核算组织
     * @param dynamicObject
     * @return
     */
    private Boolean overrideOrg(DynamicObject dynamicObject, JSONObject invoiceJson) {
        if (dynamicObject == null) {
            return Boolean.TRUE;
        }
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("org"));
        Long newOrgId = getOrgId(invoiceJson);
        if (orgId <= 0L) {
            return Boolean.TRUE;
        }
        logger.info("发票overrideOrg{},旧组织{},新组织{}", dynamicObject.getString("serial_no"), orgId, newOrgId);
        // The checks run in a fixed order. A buyer-tax-number override wins first, then an
        // explicit overrideOrg of "0", then the intercept mode, then the used-invoice check. A
        // lookup that finds no organisation never replaces one that is already stored.
        if (InvoiceSaveConstant.REPLACEORG_BUYERTAX.equals(invoiceJson.getString("replaceorg"))) { // 以购方税号为依据来覆盖
            if (orgId > 0L && newOrgId <= 0L) { // 原来有组织，新组织不覆盖
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }

        if ("0".equals(invoiceJson.getString("overrideOrg")) && orgId > 0L) {
            // 没有要求覆盖组织
            return Boolean.FALSE;
        }

        // 如果有设置防止覆盖组织，将要覆盖的组织id和原有组织信息做判断
        if (!"2".equals(dynamicObject.getString("delete"))
                && InvoiceSaveConstant.REPLACEORG_INTERCEPT.equals(invoiceJson.getString("replaceorg"))
                && orgId.compareTo(newOrgId) != 0) {
            DynamicObject orgObject = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
            throw new MsgException("0900", String.format(ResManager.loadKDString("该发票已存在，归属%1$s组织。", "InvoiceSaveService_1", "imc-rim-common", new Object[0]), orgObject.get("name")));
        }

        // 判断原发票是否已使用，一经使用后就直接不更新组织字段
        Object expense_status = DynamicObjectUtil.getValue(dynamicObject, "expense_status");
        Boolean isUsed = ExpenseConstant.isUsed(expense_status);
        logger.info("orgId:{},isUsed:{}", orgId, isUsed);
        if (orgId > 0L && isUsed) {
            return Boolean.FALSE;
        }
        // 查不到组织信息，如果之前有存在组织，不能更新成不存在的组织
        if (orgId > 0L && newOrgId <= 0L) {
            logger.info("发票overrideOrg{},空核算组织不覆盖原来的非空核算组织", dynamicObject.getString("serial_no"));
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

    public void notOverrideOrg(JSONObject invoiceJson) {
        // Marks the JSON so that overrideOrg keeps an organisation that is already stored.
        invoiceJson.put("overrideOrg", "0");
    }

    public void setInvoiceType(Long invoiceType) {
        this.invoiceType = invoiceType;
    }


    private Long getRimUser(JSONObject invoiceJson) {
        Object rim_user = invoiceJson.get("rim_user");
        if (rim_user == null) {
            return 0L;
        }
        return Long.parseLong(rim_user.toString());
    }

    public void setSerialNo(JSONObject invoiceJson, DynamicObject dynamicObject) {
        String awsSerial = invoiceJson.getString("serialNo");
        if (!StringUtils.isBlank(awsSerial)) {
            QFilter serialNoFilter = new QFilter("serial_no", "=", awsSerial);
            DynamicObject idObject = QueryServiceHelper.queryOne("rim_invoice",
                    "id,serial_no", new QFilter[]{serialNoFilter});
            // A serial number already held by any rim_invoice record is not reused. A random one
            // is generated instead, so serial_no stays unique.
            if (null != idObject) {
                dynamicObject.set("serial_no", UUID.randomUUIDZero());
            } else {
                dynamicObject.set("serial_no", awsSerial);
            }
        } else {
            dynamicObject.set("serial_no", UUID.randomUUIDZero());
        }
    }

    private static void setSerialNo(DynamicObject mainObject, DynamicObject invoiceObject) {
        // The main record's number takes precedence, then the invoice's. A new one is generated
        // only when both are blank, and both objects end up with the same value.
        String serailNo = mainObject.getString("serial_no");
        if (StringUtils.isBlank(serailNo)) {
            serailNo = invoiceObject.getString("serial_no");
        }
        if (StringUtils.isBlank(serailNo)) {
            serailNo = UUID.randomUUIDZero();
        }
        mainObject.set("serial_no", serailNo);
        invoiceObject.set("serial_no", serailNo);
    }

    /**
     * 删除发票与采集人员的关联分录
     *
     * @param mainId
     * @param collectUser
     * @param rimUser
     */
    public void deleteRelation(Long mainId, Long collectUser, Long rimUser) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_invoice");
        Map<String, EntityType> entity = mainEntityType.getAllEntities();
        EntityType collectUserType = entity.get("collect_user_entry");
        QFilter filter = new QFilter("id", "=", mainId);
        QFilter userFilter = new QFilter("collect_user_entry.collect_user", "=", collectUser);
        QFilter[] qFilters;
        // When rimUser is positive, the entries are matched by rim_user alone and collectUser is
        // ignored. With no match, an empty id array is passed to delete.
        if (rimUser > 0) {
            QFilter rimFilter = new QFilter("collect_user_entry.rim_user", "=", rimUser);
            qFilters = new QFilter[]{filter, rimFilter};
        } else {
            qFilters = new QFilter[]{filter, userFilter};
        }
        DynamicObjectCollection collect = QueryServiceHelper.query("rim_invoice", "collect_user_entry.id as id", qFilters);
        List<Long> idList = new ArrayList<>(collect.size());
        for (DynamicObject obj : collect) {
            idList.add(obj.getLong("id"));
        }
        DeleteServiceHelper.delete(collectUserType, idList.toArray());
    }

    public Long getInvoiceType(){
        return invoiceType;
    }
}
