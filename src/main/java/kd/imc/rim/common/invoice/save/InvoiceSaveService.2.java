package kd.imc.rim.common.invoice.save;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.ImcConfigEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.invoice.collector.InvoiceHisDataSyncService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.recognitionnew.task.FileSaveTask;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.FileHandleService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.SysParamUtil;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.StringUtils;

public class InvoiceSaveService {

    private static Log logger = LogFactory.getLog(InvoiceSaveService.class);

    protected Long invoiceType;

    /**
     * 处理发票文件的保存与底账生成
     * @param markOldFile 标记原文件
     * @return 是否有下载任务
     */
    private boolean dealSaveFile(JSONObject invoiceJson, DynamicObject mainObject, DynamicObject invoiceObject,
                                 Long invoiceType, Boolean newFlag, String serialNo, boolean markOldFile) {
        boolean startDown = false;
        boolean createGen = false;
        String snapshotUrl = invoiceJson.getString("snapshotUrl");
        String xmlUrl = invoiceJson.getString("xmlUrl");
        if (StringUtils.isEmpty(snapshotUrl)) {
            // Generation starts as wanted only when there is no snapshot URL; the checks below can
            // only turn it off, so their order does not matter.
            createGen = true;
        }
        // 如果有可以直接生成的转换关系，则不生成底账
        boolean synConvert = synConvert(invoiceJson, serialNo);
        if (synConvert) {
            createGen = false;
        }
        // Only an existing record that gets a new snapshot or XML file has its current file info
        // marked with the previous original state.
        if (markOldFile && !newFlag && (StringUtils.isNotEmpty(snapshotUrl) ||
                StringUtils.isNotEmpty(xmlUrl))) {
            String prevOriginalState = invoiceJson.getString("prevOriginalState");
            markCurrentFileInfo(mainObject, prevOriginalState);
        }
        // 来源为邮箱取票的使用同步下载，其他使用异步下载
        String resource = invoiceJson.getString("resource");
        boolean fromMail = "邮箱取票".equals(resource);
        boolean taxPool = "tax_authority".equals(resource);
        // Mail and tax-authority sources always download synchronously, even when synConvert found
        // a direct conversion.
        if (fromMail || taxPool) {
            // 邮箱取票同步下载
            FileSaveTask fileSaveTask = new FileSaveTask(RequestContext.get(),serialNo, invoiceJson);
            fileSaveTask.call();
        } else if (!synConvert && (StringUtils.isNotEmpty(snapshotUrl) || StringUtils.isNotEmpty(xmlUrl))) {
            // 非邮箱取票
            if (StringUtils.isNotEmpty(snapshotUrl) && snapshotUrl.startsWith("http")) {
                //公有云文件（ofd、pdf、xml）加入下载任务，按配置同步下载
                FileHandleService service = FileHandleService.newInstance(FileHandleService.DOWN_TYPE_DOWN);
                service.insert(serialNo, invoiceJson);
                String isSyncDownload = RimConfigUtils.getConfig("rim_config", "sync_download_aws_file");
                if ("1".equals(isSyncDownload)) {
                    logger.info("同步下载公有云发票文件：{}", serialNo);
                    InvoiceHisDataSyncService.downloadCurrentFileById(service, serialNo);
                }
                // Set even when the config made the download synchronous, because the queued
                // record was still inserted.
                startDown = true;
            }else {
                //同步下载（ofd、pdf、xml）
                FileSaveTask fileSaveTask = new FileSaveTask(RequestContext.get(),serialNo, invoiceJson);
                fileSaveTask.call();
            }
        }
        String checkStatus = invoiceJson.getString("checkStatus");
        // Only check status "1" or "4" counts as checked here; unchecked electronic train and air
        // tickets get no base file yet.
        boolean isUncheckAirTrainEle = !"1".equals(checkStatus) && !"4".equals(checkStatus) &&
                (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)
                        || InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType));

        if ("0".equals(invoiceJson.getString("generatePdf")) || isUncheckAirTrainEle) {
            //暂不生成底账
            createGen = false;
        }
        if("1".equals(invoiceJson.getString("downFileFlag"))) {
            //暂不生成底账
            createGen = false;
        }
        // Only the presence of the isZipFile key matters, not its value, and it forces the image
        // base file even when every earlier check cleared createGen.
        if (invoiceJson.containsKey("isZipFile") || createGen) {
            // 生成图片底账
            Map<String,Object> stringObjectMap = DynamicObjectUtil.dynamicObjectToMap(invoiceObject);
            InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType);
            JSONObject generateInfo = convertService.convert(stringObjectMap);
            // Copied after conversion so the generation task sees the raw check status rather than
            // whatever the converter produced.
            generateInfo.put("checkStatus", invoiceJson.getString("checkStatus"));
            logger.info("底账generateInfo:{}", generateInfo);
            FileHandleService service = FileHandleService.newInstance(FileHandleService.DOWN_TYPE_GEN);
            service.insert(serialNo, generateInfo);
            startDown = true;
        }
        return startDown;
    }

    /**
     * 处理xbrl标记
     */
    private void setXbrlFlag(JSONObject invoiceJson, DynamicObject mainObject) {
        boolean isXbrl = "1".equals(invoiceJson.getString("xbrlFlag"));
        if (isXbrl) {
            setExtInfo(mainObject, InvoiceSaveConstant.EXT_XBRL_FLAG, "1");
        } else {
            // Passing null clears the flag when the JSON no longer marks the invoice as XBRL.
            setExtInfo(mainObject, InvoiceSaveConstant.EXT_XBRL_FLAG, null);
        }
    }

    /**
     * 处理报销金额
     */
    private void setRemainAvailableAmount(DynamicObject mainObject, Long invoiceType, JSONObject invoiceJson) {
        BigDecimal totalAmount = BigDecimalUtil.transDecimal(mainObject.getBigDecimal("total_amount"));
        Boolean newFlag = checkIdIsNull(mainObject.getPkValue());
        // A new record starts with the full total as its expense amount and use status "0".
        if (newFlag) {
            mainObject.set("expense_amount", totalAmount);
            mainObject.set("amount_use_status", "0");
            return;
        }
        BigDecimal preTotalAmount = BigDecimalUtil.transDecimal(invoiceJson.get("preTotalAmount"));
        // If the total did not change, the current remaining amount is kept.
        if (preTotalAmount.compareTo(totalAmount) == 0) {
            return;
        }
        QFilter filter = new QFilter("serial_no", "=", mainObject.getString("serial_no"));
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_expense_relation",
                "status,serial_no,availabilityremainamount,expense_amount,use_type,expense_id,entityid,resource",
                filter.toArray());
        // With no expense relations, the full total is available again.
        if (CollectionUtils.isEmpty(collection)) {
            mainObject.set("expense_amount", totalAmount);
            mainObject.set("amount_use_status", "0");
            return;
        }
        List<Map<String, Object>> usedAmountList = new ArrayList<>(collection.size());
        for (DynamicObject obj : collection) {
            // Relations with an empty status or status "1" do not count as used amounts.
            if (StringUtils.isEmpty(obj.getString("status")) || "1".equals(obj.getString("status")))
                continue;
            usedAmountList.add(DynamicObjectUtil.dynamicObjectToMap(obj));
        }
        ExpenseService service = new ExpenseService();
        service.calcAvailableamount(mainObject, usedAmountList);
    }

    // 处理飞机票、高铁票中的buyerTaxNo与公司统一信用代码取值
    private void setBuyerTaxNoEle(JSONObject invoiceJson) {
        // Uses the invoiceType field, not a parameter. Each of the two values only fills the other
        // when that one is blank; two differing non-blank values are both kept.
        if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
            if (StringUtils.isNotBlank(invoiceJson.getString("buyerTaxNo"))
                    && StringUtils.isBlank(invoiceJson.getString("purchaserUnifiedSocialCreditCode"))) {
                invoiceJson.put("purchaserUnifiedSocialCreditCode", invoiceJson.getString("buyerTaxNo"));
            }
            if (StringUtils.isNotBlank(invoiceJson.getString("purchaserUnifiedSocialCreditCode"))
                    && StringUtils.isBlank(invoiceJson.getString("buyerTaxNo"))) {
                invoiceJson.put("buyerTaxNo", invoiceJson.getString("purchaserUnifiedSocialCreditCode"));
            }
        }
    }

    /**
     * 标记扩展文件类型
     */
    private void setExtFileType(JSONObject invoiceJson, DynamicObject mainObject) {
        String prevMainOriginalState = invoiceJson.getString("prevMainOriginalState");
        String resource = invoiceJson.getString("resource");
        // A public-cloud sync never changes the file type of an invoice whose previous main
        // original state was "1".
        if ("1".equals(prevMainOriginalState) && "公有云同步".equals(resource)) {
            return;
        }
        JSONArray invoiceFiles = invoiceJson.getJSONArray("invoiceFiles");
        if ("公有云同步".equals(resource) && (invoiceFiles == null || invoiceFiles.isEmpty())) {
            //公有云同步没有ofd、pdf等文件的情况不需要改变文件类型
            return;
        }
        // 标记文件类型
        String fileName = invoiceJson.getString("fileName");
        String simFileType = invoiceJson.getString("simFileType");
        // 首先根据原始文件类型判断
        if (StringUtils.isNotEmpty(simFileType)) {
            // 是否允许覆盖文件类型
            if ("1".equals(ImcConfigEnum.OVERWRITE_EXT_FILE_TYPE.getConfigValue())) {
                // 原始文件类型：1为PDF，4为OFD
                if ("4".equals(simFileType)) {
                    setExtInfo(mainObject, InvoiceSaveConstant.EXT_FILETYPE_NOW, "ofd");
                } else if ("1".equals(simFileType)) {
                    setExtInfo(mainObject, InvoiceSaveConstant.EXT_FILETYPE_NOW, "pdf");
                }
            }
        } else if (invoiceFiles != null) {
            // 通过文件内信息判断
            setExtInfo(mainObject, InvoiceSaveConstant.EXT_FILETYPE_NOW, FileUtils.getFileType(invoiceJson));
        } else if (StringUtils.isNotEmpty(fileName)) {
            // 通过文件名称判断
            setExtInfo(mainObject, InvoiceSaveConstant.EXT_FILETYPE_NOW, FileUtils.getFileType(fileName));
        } else {
            // 兜底策略，根据路径判断
            String ofdUrl = invoiceJson.getString("ofdUrl");
            if (StringUtils.isNotEmpty(ofdUrl)) {
                setExtInfo(mainObject, InvoiceSaveConstant.EXT_FILETYPE_NOW, "ofd");
            } else {
                String pdfUrl = invoiceJson.getString("pdfUrl");
                if (StringUtils.isNotEmpty(pdfUrl)) {
                    setExtInfo(mainObject, InvoiceSaveConstant.EXT_FILETYPE_NOW, "pdf");
                }
            }
        }
    }

    /**
     * 电票自动签收处理
     */
    public void setAutoSignEleInvoice(JSONObject invoiceJson, DynamicObject mainObject) {
        Long orgId = getOrgId(invoiceJson.get("orgId"), invoiceJson.getString("orgNumber"), invoiceJson.getString("taxNo"));
        boolean autoSignEleInvoice = SysParamUtil.getSysParamByOrgId(orgId, "is_autosign_eleinvoice");
        logger.info("电票自动签收,orgId:{},autoSignFlag:{}", orgId, autoSignEleInvoice);
        if (autoSignEleInvoice) {
            // 电子发票自动签收
            boolean isExistFile = checkFile(invoiceJson, mainObject);
            if (!isExistFile) {
                logger.info("电票自动签收，无文件，跳过");
                // Without any file the invoice is not signed, but the main invoice info is still
                // set as on the normal path.
                setMainInvoiceInfo(mainObject);
                return;
            }
            // This local invoiceType is taken from the JSON and hides the field of the same name.
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceJson.getString("invoiceType"));
            String awsType = InputInvoiceTypeEnum.getAwsType(invoiceType);
            String isEleInvoice = "0";
            String mainOriginalState = mainObject.getString("original_state");
            try {
                DynamicObject object = QueryServiceHelper.queryOne("bd_invoicetype", "is_ele_invoice",
                        new QFilter[]{new QFilter("number", "=", awsType)});
                if (object != null) {
                    isEleInvoice = object.getString("is_ele_invoice");
                }
            } catch (Throwable e) {
                logger.info("bd_invoicetype is_ele_invoice exception:{}", e);
                isEleInvoice = InputInvoiceTypeEnum.isElectricInvoice(invoiceType) ? "1" : "0";
            }

            // An invoice already marked "1" is left alone, so its original time and receiver are
            // not overwritten.
            if ("1".equals(isEleInvoice) && !"1".equals(mainOriginalState)) {
                mainObject.set("original_state", "1");
                mainObject.set("original_time", getDate(invoiceJson, "originalTime"));
                Long receiver = RequestContext.get().getCurrUserId();
                Long receiverId = TenantUtils.getUserId(invoiceJson.getString("receiver"));
                // The receiver named in the JSON is used only when it resolves to a positive user
                // id; otherwise the current user is the receiver.
                if (receiverId > 0) {
                    receiver = receiverId;
                }
                mainObject.set("receiver", receiver);
            }
        }
        setMainInvoiceInfo(mainObject);
    }

    /**
     * 是否文件不为空
     */
    private boolean checkFile(JSONObject invoiceJson, DynamicObject mainObject) {
        String fileName = StringUtils.isEmpty(invoiceJson.getString("fileName")) ? invoiceJson.getString("originalFileName") : invoiceJson.getString("fileName");
        if (StringUtils.isEmpty(fileName)) {
            fileName = invoiceJson.getString("original_filename");
            if (StringUtils.isEmpty(fileName)) {
                JSONArray invoiceFiles = invoiceJson.getJSONArray("invoiceFiles");
                if (invoiceFiles != null && invoiceFiles.size() > 0) {
                    // "1" is a placeholder meaning files exist; it skips the extension check
                    // below.
                    fileName = "1";
                }
            }
        }
        // 不为空时进行类型判断
        if (StringUtils.isNotEmpty(fileName) && !"1".equals(fileName)) {
            String fileType = FileUtils.getFileType(fileName);
            if (!FileUtils.isImage(fileType) && !"ofd".equalsIgnoreCase(fileType) && !"pdf".equalsIgnoreCase(fileType)
                    && !"xml".equalsIgnoreCase(fileType) && !"zip".equalsIgnoreCase(fileType)) {
                // An unsupported extension counts as no file name, so the decision falls through
                // to the URL and stored-file checks.
                fileName = "";
            }
        }
        if (StringUtils.isNotEmpty(fileName)) {
            return true;
        }
        String fileUrl = getJSONStringValue(invoiceJson, "fileUrl", "ofdUrl", "pdfUrl", "imageUrl", "snapshotUrl", "xmlUrl");
        if (StringUtils.isNotEmpty(fileUrl)) {
            return true;
        }
        // 判断原单据是否有文件
        if (mainObject != null) {
            String serialNo = mainObject.getString("serial_no");
            // Last resort: the invoice already has saved files under its serial number.
            return QueryServiceHelper.exists("rim_invoice_file", new QFilter[]{new QFilter("serial_no", "=", serialNo)});
        }
        return false;
    }

    private Long getOrgId(Object orgId, String orgNumber, String taxNo) {
        // Order: an explicit positive orgId, then a lookup by org number or tax number, then the
        // org of the current request.
        Long org = BigDecimalUtil.transDecimal(orgId).longValue();
        if (org > 0) {
            return org;
        }
        org = TenantUtils.getOrgByNumberOrTaxNo(orgNumber, taxNo);
        if (org > 0) {
            return org;
        }
        return RequestContext.get().getOrgId();
    }

    //使用配置判断发票是否需要自动签收
    private void setAutoOriginalState(JSONObject invoiceJson) {
        String originalState = invoiceJson.getString("originalState");
        String autoSignExpenseStatus = invoiceJson.getString("autoSignExpenseStatus");
        String expenseStatus = invoiceJson.getString("expenseStatus");
        // This can only turn auto-signing off: it acts when originalState is "1", isOriginal is
        // not "true" and a status list is configured. For example, list "2,3" and expenseStatus
        // "1" set originalState to "0".
        if ("1".equals(originalState) && !"true".equals(invoiceJson.getString("isOriginal")) && StringUtils.isNotEmpty(autoSignExpenseStatus)) {
            // Entries are not trimmed, so "2, 3" yields " 3", which never equals "3".
            String[] autoSignExpStatusArray = autoSignExpenseStatus.split(",");
            boolean autoFlag = Arrays.asList(autoSignExpStatusArray).contains(expenseStatus) && StringUtils.isNotEmpty(expenseStatus);
            if (!autoFlag) {
                invoiceJson.put("originalState", "0");
                logger.info("该发票设置的自动签收配置不在指定发票报销状态内，不自动签收");
            }
        }
    }

}
