package kd.imc.rim.common.invoice.save;
import com.alibaba.fastjson.JSONObject;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.SysParamUtil;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.StringUtils;

public class InvoiceSaveService {

    private static Log logger = LogFactory.getLog(InvoiceSaveService.class);

    protected Long invoiceType;

    /**
     * 发票删除标识，1-已删除，2-未删除
     */
    public String setInvoiceFiled(JSONObject invoiceJson) {
        // Returns "1" only when the first record with the resolved serial number is marked
        // deleted. It returns "2" when no record exists or the flag has any other value.
        String tenantNo = TenantUtils.getTenantNo();
        String serialNo = "";
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        // A non-empty check status other than "1" resolves the serial number through a code,
        // number and type lookup. Otherwise it is read from the invoice object built from the
        // JSON.
        if (StringUtils.isNotEmpty(invoiceJson.getString("checkStatus")) && !"1".equals(invoiceJson.getString("checkStatus"))) {
            QFilter invoiceCodeFilter = new QFilter("invoice_code", "=", StringUtils.trimToEmpty(invoiceJson.getString("invoiceCode")));
            QFilter invoiceTypeFilter = new QFilter("invoice_type", "=", this.invoiceType);
            QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceJson.getString("invoiceNo"));
            DynamicObject idObject = QueryServiceHelper.queryOne("rim_invoice", "id,serial_no", new QFilter[]{tenantFilter, invoiceCodeFilter, invoiceNoFilter, invoiceTypeFilter});
            if (null != idObject) {
                serialNo = idObject.getString("serial_no");
            }
        } else {
            DynamicObject invoiceObject = this.getInvoiceDynamicObject(invoiceJson);
            serialNo = invoiceObject.getString("serial_no");
        }
        QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
        // At most 100 primary keys are fetched, and only the first loaded record is read.
        List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rim_invoice", new QFilter[]{tenantFilter, serialFilter}, null, 100);
        if (!CollectionUtils.isEmpty(idList)) {
            DynamicObject[] invoiceArray = BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType("rim_invoice"));
            if (ArrayUtils.isNotEmpty(invoiceArray)) {
                String delete = invoiceArray[0].getString("delete");
                return "1".equals(delete) ? "1" : "2";
            }
        }
        return "2";
    }

    /**
     * 检查是否 已采发票并关联到本人
     */
    public boolean checkInvoiceExists(JSONObject invoiceJson) {
        String tenantNo = TenantUtils.getTenantNo();
        String userId = getOperateUser(invoiceJson);
        String serialNo = "";
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        if (StringUtils.isNotEmpty(invoiceJson.getString("checkStatus")) && !"1".equals(invoiceJson.getString("checkStatus"))) {
            String invoiceNo = invoiceJson.getString("invoiceNo");
            QFilter invoiceCodeFilter = new QFilter("invoice_code", "=", StringUtils.trimToEmpty(invoiceJson.getString("invoiceCode")));
            QFilter invoiceTypeFilter = new QFilter("invoice_type", "=", this.invoiceType);
            QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceNo);
            // For electronic types the invoice code is not used to match, only number and type.
            if(InputInvoiceTypeEnum.isEleInvoice(invoiceType)){
                invoiceCodeFilter = null;
            }
            DynamicObject idObject = QueryServiceHelper.queryOne("rim_invoice", "id,serial_no,delete",
                    new QFilter[]{tenantFilter, invoiceCodeFilter, invoiceNoFilter, invoiceTypeFilter});
            if (null == idObject) {
                return false;
            }
            logger.info("已采集过，流水号：{}", idObject.getString("serial_no"));
            serialNo = idObject.getString("serial_no");

        } else {
            DynamicObject invoiceObject = this.getInvoiceDynamicObject(invoiceJson);
            serialNo = invoiceObject.getString("serial_no");
        }
        QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
        List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rim_invoice", new QFilter[]{tenantFilter, serialFilter}, null, 100);
        if (CollectionUtils.isEmpty(idList)) {
            return false;
        }
        DynamicObject[] mainDynamicObjectsTemp = BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType("rim_invoice"));
        // Only the first record with this serial number is checked for the operating user.
        DynamicObject invoice = mainDynamicObjectsTemp[0];
        DynamicObjectCollection userEntry = invoice.getDynamicObjectCollection("collect_user_entry");
        for (DynamicObject userObj : userEntry) {
            DynamicObject user = userObj.getDynamicObject("collect_user");
            if (null != user) {
                // The user's primary key is compared as a string with the operate user id.
                String pk = user.getPkValue() + "";
                if (pk.equals(userId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public DynamicObject getMainDynamicObject(DynamicObject invoiceObject, JSONObject invoiceJson) {
        String userId = getOperateUser(invoiceJson);
        // The org comes from "org_id", then "org", then the request context's org.
        String orgId = invoiceJson.getString("org_id");
        if (orgId == null) {
            orgId = invoiceJson.getString("org");
            if (orgId == null) {

                orgId = RequestContext.get().getOrgId() + "";
            }
        }
        String tenantNo = invoiceObject.getString("tenant_no");
        String serialNo = invoiceObject.getString("serial_no");
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
        List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rim_invoice", new QFilter[]{tenantFilter, serialFilter}, null, 100);
        DynamicObject mainDynamicObject = null;
        Boolean newFlag = false;
        Date createTime = getDate(invoiceJson, "billCreateTime1");
        // No record for this tenant and serial number means a new invoice with default states;
        // otherwise the first matching record is loaded and updated.
        if (CollectionUtils.isEmpty(idList)) {
            newFlag = true;
            mainDynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
            mainDynamicObject.set("tenant_no", tenantNo);
            mainDynamicObject.set("org", orgId);
            mainDynamicObject.set("serial_no", serialNo);
            mainDynamicObject.set("billstatus", "C");
            mainDynamicObject.set("invoice_type", this.invoiceType);
            mainDynamicObject.set("expense_status", "1");
            mainDynamicObject.set("check_status", invoiceJson.getString("checkStatus"));
            if (StringUtils.isNotEmpty(invoiceJson.getString("resource"))) {
                mainDynamicObject.set("resource", invoiceJson.get("resource"));
            }
            mainDynamicObject.set("original_state", "0");
            mainDynamicObject.set("createtime", createTime);
            mainDynamicObject.set("audit_result", "0");
        } else {
            mainDynamicObject = BusinessDataServiceHelper.loadSingle(idList.get(0), "rim_invoice");
            mainDynamicObject.set("invoice_type", this.invoiceType);
            Long prevOrgId = DynamicObjectUtil.getDynamicObjectLongValue(mainDynamicObject.get("org"));
            if(prevOrgId <= 0){
                // Removing the key makes getString("overrideOrg") return null, so the check below
                // treats it as not "0" and assigns user and org to a record that has no org yet.
                invoiceJson.remove("overrideOrg");
            }
            // The previous check status and original state are copied into the JSON before the
            // status handling below overwrites them on the record.
            invoiceJson.put("prev_check_status", mainDynamicObject.getString("check_status"));
            invoiceJson.put("prevOriginalState", mainDynamicObject.getString("original_state"));
            String delete = mainDynamicObject.getString("delete");
            if("1".equals(delete)){
                invoiceJson.put("delete", "1");
            }
            // A record going from check status "2" to "1" gets its create time reset to now.
            if("2".equals(invoiceJson.getString("prev_check_status")) && "1".equals(invoiceJson.getString("checkStatus"))){
                mainDynamicObject.set("createtime", new Date());
            }
        }
        // Captures the stored revise flag before it is changed below.
        invoiceJson.put("dbReviseFlag", mainDynamicObject.get("is_revise"));
        if ("2".equals(invoiceJson.getString("isRevise"))) {
            mainDynamicObject.set("is_revise", "1");
        } else if (mainDynamicObject.get("is_revise") == null) {
            mainDynamicObject.set("is_revise", "0");
        }
        String checkStatus = invoiceJson.getString("checkStatus");
        if ("1".equals(checkStatus) || "4".equals(checkStatus)) {
            mainDynamicObject.set("check_status", checkStatus);
            mainDynamicObject.set("check_result", "");
            if ("1".equals(checkStatus) && InputInvoiceTypeEnum.needCheck(this.invoiceType)) {
                // Only the first check time is kept; later saves with status "1" do not move it.
                if(null == mainDynamicObject.get("check_time")) {
                    mainDynamicObject.set("check_time", new Date());
                }
                // The air electronic type keeps "1" only if it was already "1"; every other type
                // that needs checking is reset to "0" once check status becomes "1".
                if(InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(this.invoiceType) && "1".equals(mainDynamicObject.getString("is_revise"))){
                    mainDynamicObject.set("is_revise", "1");
                }else{
                    mainDynamicObject.set("is_revise", "0");
                }
            }
        } else {
            // For any other status, an existing check status is never overwritten; it is filled in
            // only when empty.
            String preCheckStatus = mainDynamicObject.getString("check_status");
            if (StringUtils.isEmpty(preCheckStatus) && StringUtils.isNotEmpty(checkStatus)) {
                mainDynamicObject.set("check_status", checkStatus);
            }
        }
        // This runs before the combined condition below, so its side effects happen even when user
        // and org are not set.
        boolean saveUserRelationFlag = saveInvoiceOwnerTemp(invoiceJson, mainDynamicObject);
        logger.info("saveUserRelationFlag:{}", saveUserRelationFlag);
        if ((newFlag || !"0".equals(invoiceJson.getString("overrideOrg"))) && isAllowSave(invoiceJson) && saveUserRelationFlag) {
            setUserAndOrg(userId, orgId, getRimUser(invoiceJson), mainDynamicObject, needUserRelation(invoiceJson));
        }
        //如果采集类型是税盘下载发票，则根据身份证号匹配人员
        String collectType = invoiceJson.getString("collect_type");
        if (CollectTypeEnum.PC_SHUIPAN.getCode().equals(collectType)){
            mainDynamicObject.set("tax_tag" ,"1");
            setOwnerByIDNum(mainDynamicObject, invoiceJson, orgId);
        }
        mainDynamicObject.set("modifytime", new Date());
        return mainDynamicObject;
    }

    private void setOwnerByIDNum(DynamicObject mainDynamicObject, JSONObject invoiceJson, String orgId) {
        logger.info("税局下载发票自动归属个人票夹,组织id:{}", orgId);
        //是否开启了自动归属个人票夹的识别规则
        boolean isDownCollectOwner = SysParamUtil.getSysParamByOrgId(Long.parseLong(orgId), "is_down_collectowner");
        if(!isDownCollectOwner) {
            return;
        }
        // The type is read from the JSON's "invoiceType" through getInvoiceTypeByAwsType, not from
        // this.invoiceType.
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceJson.getString("invoiceType"));
        String customerName = "";
        String iDCardNum = "";
        boolean isAirEleHit = SysParamUtil.isHitValue(Long.parseLong(orgId), "down_collectowner_type", "28");
        if (isAirEleHit && InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
            customerName = invoiceJson.getString("customerName");
            iDCardNum = invoiceJson.getString("customerIdentityNum");
        }
        // If both rules matched, this block would overwrite the name and ID number set above.
        boolean iTrainEleHit = SysParamUtil.isHitValue(Long.parseLong(orgId), "down_collectowner_type", "29");
        if (iTrainEleHit && InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
            customerName = invoiceJson.getString("passengerName");
            // 兼容3个key
            iDCardNum = getJSONValue(invoiceJson, String.class, "idNumber", "customerIdentityNum", "customeridentityNum");
        }
        // Numbers shorter than 10 characters are skipped, since the prefix and suffix compared
        // below would not both fit.
        if (StringUtils.isEmpty(customerName) || StringUtils.isEmpty(iDCardNum) || iDCardNum.length()< 10) {
            return;
        }
        // Candidates are narrowed by exact name first, and the first one whose ID card matches
        // wins.
        QFilter filter = new QFilter("name", "=", customerName);
        DynamicObject[] userInfos = BusinessDataServiceHelper.load("bos_user", "id,name,idcard", filter.toArray());
        if(userInfos == null || userInfos.length == 0){
            logger.info("税局下载发票自动归属个人票夹-未找到对应人员：{}", customerName);
            return;
        }
        String userId = "";
        for(DynamicObject userInfo : userInfos){
            String idCard = userInfo.getString("idcard");
            logger.info("税局下载发票自动归属个人票夹-idnum：{}", idCard);
            if(StringUtils.isEmpty(idCard) || idCard.length() < 10){
                continue;
            }
            // The length guards above keep both substrings in range. Only the first 6 and last 4
            // characters are compared: for an 18-character number, characters 1-6 and 15-18 must
            // match.
            String invoicePrefix = iDCardNum.substring(0, 6);
            String invoiceSuffix = iDCardNum.substring(iDCardNum.length() - 4);
            String userPrefix = idCard.substring(0, 6);
            String userSuffix = idCard.substring(idCard.length() - 4);
            if(invoicePrefix.equals(userPrefix) && invoiceSuffix.equals(userSuffix)){
                userId = userInfo.getLong("id") + "";
                break;
            }
        }
        if(StringUtils.isEmpty(userId)){
            return;
        }
        Long rimUser = getRimUser(invoiceJson);
        logger.info("税局下载发票自动归属个人票夹匹配成功：{}", userId);
        DynamicObjectCollection userEntry = mainDynamicObject.getDynamicObjectCollection("collect_user_entry");
        boolean curUserFlag = false;
        if (!CollectionUtils.isEmpty(userEntry)) {
            for (DynamicObject userObj : userEntry) {
                Object userObjId = userObj.get("collect_user");
                String id = "";
                // collect_user may hold a loaded object or a raw id, so both forms are turned into
                // a string id.
                if (userObjId instanceof DynamicObject) {
                    id = ((DynamicObject) userObjId).getPkValue() + "";
                } else {
                    id = String.valueOf(userObjId);
                }
                Long rim_user = userObj.getLong("rim_user");
                // An existing row for the same user and rim user only has its org updated;
                // otherwise a new row is added.
                if (id.equals(userId) && rim_user.equals(rimUser)) {
                    userObj.set("collect_user_org", orgId);
                    curUserFlag = true;
                    break;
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

}
