package kd.imc.rim.common.invoice.save;
import com.alibaba.fastjson.JSONObject;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.ek.service.InvoiceSaveEkService;
import kd.imc.rim.common.invoice.recognitionnew.task.FileSaveTask;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.FileHandleService;
import kd.imc.rim.common.invoice.save.impl.InvoiceHisSaveService;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Saves recognised or imported invoices into the uncheck and main invoice tables, together with
 * their history, detail and file tasks.
 */
public class InvoiceSaveService {

    private static final Log logger = LogFactory.getLog(InvoiceSaveService.class);

    /**
     * Reassigned from the JSON invoiceType on every save, so it holds the type of the last invoice
     * saved through this instance.
     */
    protected Long invoiceType;


    /**
     * Inserts a new invoice into the uncheck table, the main table and its detail entity, or
     * updates the rows of an invoice that already exists. Duplicates are found by tenant, type,
     * code and number.
     */
    private InvoiceSaveResult saveUncheckInvoiceNew(JSONObject invoiceJson, String recource) {
        /**
         * 新增和修改未查验表和主表发票
         */
        try (TXHandle h = TX.required()){
            try {
                logger.info("发票save的saveUncheckInvoice："+ invoiceJson);
                long start_time=System.currentTimeMillis();
                InvoiceConvertUtils.removeEleInvoiceCode(invoiceType,invoiceJson);
                setReplaceOrgFlag(invoiceJson);
                setBuyerTaxNoEle(invoiceJson);
                InvoiceSaveResult saveResult=new InvoiceSaveResult();
                String tenantNo=TenantUtils.getTenantNo();
                String save_uncheck = RimConfigUtils.getConfig("save_uncheck");
                // With save_uncheck set to "0", every incoming invoice is saved as delete "3" with
                // saving forbidden. The exception is one already marked delete "2", which keeps
                // that value. The check below also forbids saving for "2". It runs second, so it
                // does not undo the step above.
                if("0".equals(save_uncheck) && !"2".equals(invoiceJson.getString("delete"))){
                    invoiceJson.put("delete","3");
                    invoiceJson.put("forbid_save","1");
                }
                if("2".equals(invoiceJson.getString("delete"))){
                    invoiceJson.put("forbid_save","1");
                }
                Long orgId=getOrgId(invoiceJson);
                String userId=getOperateUser(invoiceJson);
                // Random serial number, replaced by a serialNo present in the JSON.
                String serialNo=UUID.randomUUIDZero();
                if(StringUtils.isNotEmpty(invoiceJson.getString("serialNo"))){
                    serialNo =invoiceJson.getString("serialNo");
                }
                boolean newFlag=false;
                String invoiceCode=invoiceJson.getString("invoiceCode");
                String invoiceNo=invoiceJson.getString("invoiceNo");
                String awsType = invoiceJson.getString("invoiceType");
                invoiceType= InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);

                //查询账套下还有没有重复的发票
                QFilter tenantFilter= new QFilter("tenant_no","=",tenantNo);
                QFilter typeFilter = new QFilter("invoice_type","=",invoiceType);
                QFilter invoiceCodeFilter = new QFilter("invoice_code","=", StringUtils.trimToEmpty(invoiceCode));
                // Electronic invoices are matched by number alone. Any electronic type counts as a
                // duplicate, because an invoice's electronic type can change between saves.
                if(InputInvoiceTypeEnum.isEleInvoice(invoiceType)) {
                    //电子发票不判断发票代码
                    invoiceCodeFilter = null;
                    //电子票类型可能会改变，只要在电子类型中就算重复
                    typeFilter = new QFilter("invoice_type", "in", InputInvoiceTypeEnum.getEleInvoice());
                }
                QFilter invoiceNoFilter = new QFilter("invoice_no","=",invoiceNo);
                // Fetches at most 100 matching ids, and only the first one is used below.
                List<Object> idlist = QueryServiceHelper.queryPrimaryKeys("rim_invoice", new QFilter[]{tenantFilter, invoiceCodeFilter, invoiceNoFilter, typeFilter}, null, 100);
                // The description is looked up from errcode, and the JSON description is only used
                // when the lookup gives nothing.
                String checkDescription = CheckContant.getCheckResultDesc(invoiceJson.getString("errcode"));
                if(StringUtils.isEmpty(checkDescription) && StringUtils.isNotEmpty(invoiceJson.getString("description"))){
                    checkDescription = invoiceJson.getString("description");
                }
                // Built as "[errcode]description". For example, errcode "0001" with description
                // "x" gives "[0001]x", and a missing errcode gives "[]" followed by the
                // description. It is cut to 300 characters below.
                String checkResult="["+ StringUtils.trimToEmpty(invoiceJson.getString("errcode"))+"]"+checkDescription;
                String file_name = invoiceJson.getString("fileName");
                // Keeps the last 50 characters so the extension survives. A 60-character name
                // loses its first 10.
                if (StringUtils.isNotEmpty(file_name)&&file_name.length()>50){
                    file_name=file_name.substring(file_name.length()-50);
                }
                checkResult = StringUtils.substring(checkResult,0,300);
                //处理发票保存的EK服务
                InvoiceSaveEkService ekService= EkServiceFactory.getInvoiceSaveEkService();
                //是否来源于邮箱
                boolean fromMail = "邮箱取票".equals(invoiceJson.getString("resource"));
                //是否需要启动文件下载
                boolean startDown = false;
                if (CollectionUtils.isEmpty(idlist)) {
                    logger.info("新票，代码：{} 号码：{}  类型：{}", invoiceCode,invoiceNo,invoiceType);
                    newFlag=true;
                    DynamicObject invoiceDynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice_uncheck");
                    invoiceDynamicObject.set("tenant_no", tenantNo);
                    invoiceDynamicObject.set("org", orgId);
                    invoiceDynamicObject.set("creater", userId);
                    //serialNo
                    setSerialNo(invoiceJson, invoiceDynamicObject);
                    // Re-reads the serial number chosen by setSerialNo. The main row, the detail
                    // object and the queued file tasks must all share this one value, so the JSON
                    // or random value from above is only a fallback.
                    serialNo  = invoiceDynamicObject.getString("serial_no");
                    invoiceDynamicObject.set("invoice_type", invoiceType);
                    invoiceDynamicObject.set("invoice_code", invoiceCode);
                    invoiceDynamicObject.set("invoice_no", invoiceNo);
                    setInvoiceDate(invoiceJson.getDate("invoiceDate"), invoiceDynamicObject);
                    invoiceDynamicObject.set("check_code", invoiceJson.getString("checkCode"));
                    invoiceDynamicObject.set("invoice_amount", invoiceJson.getString("invoiceAmount"));
                    invoiceDynamicObject.set("total_tax_amount", invoiceJson.getString("totalTaxAmount"));
                    invoiceDynamicObject.set("total_amount", invoiceJson.getString("totalAmount"));
                    //金融票据的购买方、销售方取付款方、开票方
                    if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)) {
                        invoiceDynamicObject.set("buyer_name", invoiceJson.getString("payerPartyName"));
                        invoiceDynamicObject.set("buyer_tax_no", invoiceJson.getString("payerPartyCode"));
                        invoiceDynamicObject.set("saler_name", invoiceJson.getString("invoicingPartyName"));
                        invoiceDynamicObject.set("saler_tax_no", invoiceJson.getString("invoicingPartyCode"));
                    } else {
                        invoiceDynamicObject.set("saler_name", invoiceJson.getString("salerName"));
                        invoiceDynamicObject.set("saler_tax_no", invoiceJson.getString("salerTaxNo"));
                        invoiceDynamicObject.set("buyer_name",  getJSONValue(invoiceJson,String.class,"buyerName","purchaserName"));
                        invoiceDynamicObject.set("buyer_tax_no", invoiceJson.getString("buyerTaxNo"));
                    }
                    invoiceDynamicObject.set("check_result", checkResult);
                    invoiceDynamicObject.set("expense_status", "1");
                    String checkStatus = invoiceJson.getString("checkStatus");
                    // A missing checkStatus defaults to "2".
                    if(StringUtils.isEmpty(checkStatus)){
                        checkStatus="2";
                    }
                    invoiceDynamicObject.set("check_status", checkStatus);
                    invoiceDynamicObject.set("resource", recource);
                    invoiceDynamicObject.set("collect_type", invoiceJson.getString("collect_type"));
                    // Uncheck rows are always stored with delete "1". The main row's delete value
                    // comes from setDelete.
                    invoiceDynamicObject.set("delete", "1");
                    invoiceDynamicObject.set("create_time", new Date());
                    invoiceDynamicObject.set("update_time", new Date());

                    if (StringUtils.isNotEmpty(invoiceJson.getString("companySeal"))) {
                        invoiceDynamicObject.set("company_seal", invoiceJson.getString("companySeal"));
                    } else {
                        String company_seal = invoiceDynamicObject.getString("company_seal");
                        if (StringUtils.isEmpty(company_seal)) {
                            invoiceDynamicObject.set("company_seal", "0");
                        }
                    }
                    if ("1".equals(invoiceJson.getString("continuousNo"))) {
                        invoiceDynamicObject.set("continuous_no", "1");
                    } else {
                        invoiceDynamicObject.set("continuous_no", "0");
                    }
                    if (StringUtils.isNotEmpty(file_name)) {
                        invoiceDynamicObject.set("file_name", file_name);
                    }
                    if ("2".equals(invoiceJson.getString("isRevise"))) {
                        invoiceDynamicObject.set("is_revise", "1");
                    } else if (invoiceDynamicObject.get("is_revise") == null) {
                        invoiceDynamicObject.set("is_revise", "0");
                    }
                    String page_no = invoiceJson.getString("fileIndex");
                    if (StringUtils.isNotEmpty(page_no)) {
                        invoiceDynamicObject.set("page_no", invoiceJson.getInteger("fileIndex"));
                    }
                    //勾选扣税状态
                    setDeductionFieldValue(invoiceType,invoiceDynamicObject,invoiceJson);
                    setMainInvoiceInfo(invoiceDynamicObject);
                    String invoice_info = invoiceDynamicObject.getString("invoice_info");
                    String originalState = invoiceJson.getString("originalState");
                    // Every "or_0" in invoice_info becomes "or_1". This has to run after
                    // setMainInvoiceInfo has built the string.
                    if (StringUtils.isNotEmpty(invoice_info) && "1".equals(originalState)) {
                        invoice_info = invoice_info.replaceAll("or_0", "or_1");
                        invoiceDynamicObject.set("invoice_info", invoice_info);
                    }
                    // The history rows are built from the uncheck row before the main row exists.
                    Map<String, String> oldMap = InvoiceHisSaveService.dynamicObjectToMap(invoiceDynamicObject);
                    List<DynamicObject> hisList = InvoiceHisSaveService.createDynamicObject(oldMap, invoiceDynamicObject);
                    //保存发票到主表
                    DynamicObject mainDynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
                    mainDynamicObject.set("tenant_no", tenantNo);
                    setOrgAndTaxOrg(invoiceJson, mainDynamicObject);
                    mainDynamicObject.set("org", orgId);
                    mainDynamicObject.set("serial_no", serialNo);
                    mainDynamicObject.set("invoice_type", invoiceType);
                    mainDynamicObject.set("createtime", new Date());
                    mainDynamicObject.set("modifytime", new Date());
                    mainDynamicObject.set("invoice_code", invoiceCode);
                    mainDynamicObject.set("invoice_no", invoiceNo);
                    setInvoiceDate(invoiceJson.getDate("invoiceDate"), mainDynamicObject);
                    mainDynamicObject.set("invoice_amount", invoiceJson.getString("invoiceAmount"));
                    mainDynamicObject.set("total_tax_amount", invoiceJson.getString("totalTaxAmount"));
                    mainDynamicObject.set("total_amount", invoiceJson.getString("totalAmount"));
                    mainDynamicObject.set("saler_name", invoiceJson.getString("salerName"));
                    mainDynamicObject.set("saler_tax_no", invoiceJson.getString("salerTaxNo"));
                    mainDynamicObject.set("buyer_name", invoiceJson.getString("buyerName"));
                    mainDynamicObject.set("buyer_tax_no", invoiceJson.getString("buyerTaxNo"));
                    mainDynamicObject.set("expense_status", "1");
                    String domesticSaleCertNo = invoiceJson.getString("domesticSaleCertNo");
                    if (StringUtils.isNotEmpty(domesticSaleCertNo)) {
                        mainDynamicObject.set("domestic_sale_cert_no", domesticSaleCertNo);
                    }
                    String isSaleListInvoice = invoiceJson.getString("isSaleListInvoice");
                    if (!"1".equals(isSaleListInvoice)) {
                        mainDynamicObject.set("salelist_complete", "1");
                    }
                    mainDynamicObject.set("check_result", checkResult);
                    String mainCheckStatus = invoiceJson.getString("checkStatus");
                    if(StringUtils.isEmpty(mainCheckStatus)){
                        mainCheckStatus="2";
                    }
                    mainDynamicObject.set("check_status", mainCheckStatus);
                    mainDynamicObject.set("resource", recource);
                    mainDynamicObject.set("audit_result", "0");
                    setDelete(invoiceJson, mainDynamicObject,null);
                    if ("2".equals(invoiceJson.getString("isRevise"))) {
                        mainDynamicObject.set("is_revise", "1");
                    } else if (mainDynamicObject.get("is_revise") == null) {
                        mainDynamicObject.set("is_revise", "0");
                    }
                    // The user and org relation is written only when isAllowSave permits it.
                    if (isAllowSave(invoiceJson)) {
                        setUserAndOrg(userId, String.valueOf(orgId), getRimUser(invoiceJson), mainDynamicObject, needUserRelation(invoiceJson));
                    }
                    // Passes the main row's expense status on to setMainFieldValue and later steps
                    // through the JSON.
                    String expense_status = mainDynamicObject.getString("expense_status");
                    invoiceJson.put("expenseStatus", expense_status);

                    setAutoOriginalState(invoiceJson);
                    setMainFieldValue(invoiceJson, mainDynamicObject);
                    mainDynamicObject.set("invoice_status", invoiceJson.getString("invoiceStatus"));

                    Map<String, String> oldMap1 = null;
                    // The id is generated before the save, so the history rows, the save result
                    // and the detail object can all refer to it. isNewInvoice tells later steps
                    // that this main row did not exist before.
                    if (checkIdIsNull(mainDynamicObject.getPkValue())) {
                        invoiceJson.put("isNewInvoice", "1");
                        mainDynamicObject.set("id", ORM.create().genLongId(mainDynamicObject.getDataEntityType().getName()));
                        oldMap1 = InvoiceHisSaveService.dynamicObjectToMap(mainDynamicObject);
                    } else {
                        oldMap1 = InvoiceHisSaveService.dynamicObjectToMap(mainDynamicObject);
                    }
                    setDeductionFieldValue(invoiceType,mainDynamicObject,invoiceJson);

                    invoiceJson.put("transportDeduction",mainDynamicObject.getString("transport_deduction"));
                    setPersonInvoiceDeductionFlag(mainDynamicObject);
                    setDeductionFlag(invoiceJson,mainDynamicObject);
                    mainDynamicObject.set("modifytime", new Date());
                    // Rebuilt after the deduction flags are set, so invoice_info reflects them.
                    setMainInvoiceInfo(mainDynamicObject);
                    invoiceJson.put("invoice_info",mainDynamicObject.getString("invoice_info"));
                    saveResult.setMainId(mainDynamicObject.get("id"));
                    saveResult.setInvoiceInfo(invoiceJson.getString("invoice_info"));
                    hisList.addAll(InvoiceHisSaveService.createDynamicObject(oldMap1, mainDynamicObject));
                    String snapshotUrl = invoiceJson.getString("snapshotUrl");
                    boolean createGen=false;
                    String xmlUrl = invoiceJson.getString("xmlUrl");
                    // A snapshot is generated only when none was supplied. It is not generated for
                    // synchronous conversion, and never for air or train electronic tickets.
                    if(StringUtils.isEmpty(snapshotUrl)){
                        createGen=true;
                    }

                    boolean synConvert = synConvert(invoiceJson, serialNo);
                    if(synConvert || InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)){
                        //同步转换或航空、火车电子票不生成快照
                        createGen=false;
                    }
                    // Mail imports always store their files inline through FileSaveTask, whatever
                    // URLs they carry.
                    if (fromMail) {
                        FileSaveTask fileSaveTask = new FileSaveTask(RequestContext.get(), serialNo, invoiceJson);
                        fileSaveTask.call();
                    }else if(!synConvert && ( StringUtils.isNotEmpty(snapshotUrl) || StringUtils.isNotEmpty(xmlUrl))){
                        // An http snapshot is queued for background download. Anything else, such
                        // as an xml URL or a non-http snapshot, is stored inline.
                        if (StringUtils.isNotEmpty(snapshotUrl) && snapshotUrl.startsWith("http")) {
                            FileHandleService service = FileHandleService.newInstance(FileHandleService.DOWN_TYPE_DOWN);
                            service.insert(serialNo, invoiceJson);
                            FileHandleService.startDownAwsFile("0");

                        } else {
                            FileSaveTask fileSaveTask = new FileSaveTask(RequestContext.get(), serialNo, invoiceJson);
                            fileSaveTask.call();
                        }
                    }
                    if(createGen) {
                        FileHandleService service = FileHandleService.newInstance(FileHandleService.DOWN_TYPE_GEN);
                        service.insert(serialNo, invoiceJson);
                        // Starting the download worker is deferred to the end of the method, after
                        // every task has been queued.
                        startDown = true;
                    }
                    setDiscountInfo(invoiceType,invoiceJson,mainDynamicObject);

                    DynamicObject invoiceObject = getInvoiceDynamicObject(invoiceJson);
                    setDeductionFlag(invoiceJson,invoiceObject);
                    setInvoiceFieldValue(invoiceJson, invoiceObject);
                    setDeductionFieldValue(invoiceType,invoiceObject,invoiceJson);
                    invoiceObject.set("org", orgId);
                    invoiceObject.set("creator", userId);

                    invoiceObject.set("org_id", orgId);
                    invoiceObject.set("creator_id", userId);
                    // The detail object takes its serial number from the main row.
                    setSerialNo(mainDynamicObject,invoiceObject);

                    Map<String, Object> detailMap = DynamicObjectUtil.dynamicObjectToMap(invoiceObject);
                    JSONObject detailMapJson = new JSONObject();
                    JSONObject fileMap = new JSONObject();
                    fileMap.put("pdf_url", CommonUtils.getPdfUrl(invoiceJson));
                    fileMap.put("ofd_url", invoiceJson.getString("ofdUrl"));
                    fileMap.put("image_url", invoiceJson.getString("imageUrl"));
                    fileMap.put("snapshot_url", invoiceJson.getString("snapshotUrl"));
                    fileMap.put("original_type", invoiceJson.getString("fileType"));
                    fileMap.put("xml_url", invoiceJson.getString("xmlUrl"));
                    fileMap.put("region", invoiceJson.get("region"));
                    fileMap.put("rotation_angle", invoiceJson.get("rotationAngle"));
                    fileMap.put("pixel", invoiceJson.get("pixel"));
                    setExtFileType(invoiceJson,mainDynamicObject);
                    setRemainAvailableAmount(mainDynamicObject,invoiceType,invoiceJson);
                    setAutoSignEleInvoice(invoiceJson,mainDynamicObject);
                    //执行ek插件服务
                    ekService.beforeSave(mainDynamicObject,invoiceObject,invoiceJson);
                    setMUNumber(invoiceJson,mainDynamicObject);
                    setXbrlFlag(invoiceJson,mainDynamicObject);

                    // For air electronic tickets, the main row's amount is taken from the detail
                    // object rather than from invoiceAmount in the JSON.
                    if(InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType))
                        mainDynamicObject.set("invoice_amount",invoiceObject.get("invoice_amount"));
                    // Save order: the main row first, then the history, then the uncheck row
                    // (which needs the main row's invoice_info and ext_info), then the detail
                    // object. All of it runs in the one transaction.
                    SaveServiceHelper.save(new DynamicObject[]{mainDynamicObject});
                    SaveServiceHelper.save(hisList.toArray(new DynamicObject[hisList.size()]));
                    // Copies the main row's finished invoice_info onto the uncheck row, so both
                    // rows carry the same value. The uncheck row is therefore saved after the main
                    // row.
                    invoiceDynamicObject.set("invoice_info",mainDynamicObject.getString("invoice_info"));
                    detailMap.put("ext_info", mainDynamicObject.getString("ext_info"));
                    detailMapJson.put("detail", detailMap);
                    detailMapJson.put("file", fileMap);
                    detailMapJson.put("fileType", FileUtils.getFileType(invoiceJson.getString("fileName")));
                    invoiceDynamicObject.set("invoice_detail_tag", detailMapJson.toJSONString());
                    updateAutoSignEleInvoiceInfo(invoiceJson,invoiceDynamicObject);
                    SaveServiceHelper.save(new DynamicObject[]{invoiceDynamicObject});
                    SaveServiceHelper.save(new DynamicObject[]{invoiceObject});
                    saveResult.setUnCheckId(invoiceDynamicObject.get("id"));
                    saveResult.setInvoiceEntity(invoiceObject.getDynamicObjectType().getName());
                    saveResult.setMainId(mainDynamicObject.get("id"));
                    saveResult.setInvoiceId(invoiceObject.get("id"));
                    invoiceJson.put("invoice_info",invoiceDynamicObject.getString("invoice_info"));

                } else {
                    //已存在的发票
                    DynamicObject[] mainDynamicObjectsTemp = BusinessDataServiceHelper.load(
                            idlist.toArray(), EntityMetadataCache.getDataEntityType("rim_invoice"));

                    // The first id found is taken as the main row of the existing invoice.
                    DynamicObject mainInvoice = mainDynamicObjectsTemp[0];

                    // Both flags are read here, before anything is modified. Later branches reload
                    // the row from the database, and they still need the state it had before this
                    // save.
                    boolean mainNormalFlag = "1".equals(mainInvoice.getString("delete"));

                    boolean mainExpenseStatus="1".equals(mainInvoice.getString("expense_status"));

                    String isSaleListInvoice = invoiceJson.getString("isSaleListInvoice");
                    String salelist_complete = mainInvoice.getString("salelist_complete");

                    if(StringUtils.isEmpty(salelist_complete) && !"1".equals(isSaleListInvoice)){
                        mainInvoice.set("salelist_complete", "1");
                    }

                    // For an existing invoice the stored serial number always wins over the JSON
                    // or random one. The uncheck row, the file tasks and the result all use it.
                    serialNo = mainInvoice.getString("serial_no");

                    // Decides whether this save may rewrite the invoice owner. The decision is
                    // reused for every setUserAndOrg call below.
                    boolean saveUserRelationFlag = saveInvoiceOwnerTemp(invoiceJson, mainInvoice);
                    logger.info("saveUserRelationFlag:{}", saveUserRelationFlag);

                    if (isAllowSave(invoiceJson) && saveUserRelationFlag) {
                        setUserAndOrg(userId, String.valueOf(orgId), getRimUser(invoiceJson), mainInvoice, needUserRelation(invoiceJson));
                    }
                    // The history is taken from the main row as it is at this point, after owner
                    // changes and before the field updates below.
                    Map<String, String> oldMap = InvoiceHisSaveService.dynamicObjectToMap(mainInvoice);
                    List<DynamicObject> hisList = InvoiceHisSaveService.createDynamicObject(oldMap, mainInvoice);

                    //查询是否具备未查验对象
                    QFilter serialNoFilter = new QFilter("serial_no", "=", mainInvoice.getString("serial_no"));
                    // The uncheck row is found by serial number. One is created when it is
                    // missing, so an invoice with a main row always gets an uncheck row again.
                    List<Object> uncheckIdList = QueryServiceHelper.queryPrimaryKeys("rim_invoice_uncheck", new QFilter[]{tenantFilter, serialNoFilter}, null, 100);
                    DynamicObject uncheckInvoice=null;
                    if(CollectionUtils.isEmpty(uncheckIdList)){
                        uncheckInvoice=BusinessDataServiceHelper.newDynamicObject("rim_invoice_uncheck");
                    }else{
                        DynamicObject[] uncheckDynamicObjectsTemp = BusinessDataServiceHelper.load(
                                uncheckIdList.toArray(), EntityMetadataCache.getDataEntityType("rim_invoice_uncheck"));
                        uncheckInvoice=uncheckDynamicObjectsTemp[0];
                    }

                    uncheckInvoice.set("tenant_no", tenantNo);
                    // An existing row keeps its org unless overrideOrg allows the change.
                    if(overrideOrg(uncheckInvoice,invoiceJson)) {
                        uncheckInvoice.set("org", orgId);
                    }
                    uncheckInvoice.set("creater", userId);
                    uncheckInvoice.set("serial_no", serialNo);
                    uncheckInvoice.set("invoice_type", invoiceType);
                    uncheckInvoice.set("invoice_code", invoiceCode);
                    uncheckInvoice.set("invoice_no", invoiceNo);
                    // Air electronic tickets of an existing invoice take their date from
                    // issueDate.
                    if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
                        setInvoiceDate(invoiceJson.getDate("issueDate"), uncheckInvoice);
                    } else {
                        setInvoiceDate(invoiceJson.getDate("invoiceDate"), uncheckInvoice);
                    }
                    uncheckInvoice.set("check_code", invoiceJson.getString("checkCode"));
                    uncheckInvoice.set("invoice_amount", invoiceJson.getString("invoiceAmount"));
                    uncheckInvoice.set("total_tax_amount", invoiceJson.getString("totalTaxAmount"));
                    uncheckInvoice.set("total_amount", invoiceJson.getString("totalAmount"));
                    //金融票据的购买方、销售方取付款方、开票方
                    if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)) {
                        uncheckInvoice.set("buyer_name", invoiceJson.getString("payerPartyName"));
                        uncheckInvoice.set("buyer_tax_no", invoiceJson.getString("payerPartyCode"));
                        uncheckInvoice.set("saler_name", invoiceJson.getString("invoicingPartyName"));
                        uncheckInvoice.set("saler_tax_no", invoiceJson.getString("invoicingPartyCode"));
                    } else {
                        uncheckInvoice.set("saler_name", invoiceJson.getString("salerName"));
                        uncheckInvoice.set("saler_tax_no", invoiceJson.getString("salerTaxNo"));
                        uncheckInvoice.set("buyer_name", getJSONValue(invoiceJson,String.class,"buyerName","purchaserName"));
                        uncheckInvoice.set("buyer_tax_no", invoiceJson.getString("buyerTaxNo"));
                    }
                    // Defaults to "1" but mirrors the main row's expense status when that is set.
                    uncheckInvoice.set("expense_status", "1");
                    if(!StringUtils.isEmpty(mainInvoice.getString("expense_status"))){
                        uncheckInvoice.set("expense_status", mainInvoice.getString("expense_status"));
                    }

                    uncheckInvoice.set("check_result", checkResult);
                    String checkStatus = invoiceJson.getString("checkStatus");
                    if(StringUtils.isEmpty(checkStatus)){
                        checkStatus="2";
                    }
                    uncheckInvoice.set("check_status", checkStatus);
                    uncheckInvoice.set("resource", recource);
                    uncheckInvoice.set("collect_type", invoiceJson.getString("collect_type"));
                    uncheckInvoice.set("delete", "1");
                    uncheckInvoice.set("update_time", new Date());
                    // An existing uncheck row keeps its original creation time.
                    if(uncheckInvoice.get("create_time")==null){
                        uncheckInvoice.set("create_time", new Date());
                    }
                    if (StringUtils.isNotEmpty(invoiceJson.getString("companySeal"))) {
                        uncheckInvoice.set("company_seal", invoiceJson.getString("companySeal"));
                    } else {
                        String company_seal = uncheckInvoice.getString("company_seal");
                        if (StringUtils.isEmpty(company_seal)) {
                            uncheckInvoice.set("company_seal", "0");
                        }
                    }
                    if ("1".equals(invoiceJson.getString("continuousNo"))) {
                        uncheckInvoice.set("continuous_no", "1");
                    } else {
                        uncheckInvoice.set("continuous_no", "0");
                    }
                    if ("2".equals(invoiceJson.getString("isRevise"))) {
                        uncheckInvoice.set("is_revise", "1");
                    } else if (uncheckInvoice.get("is_revise") == null) {
                        uncheckInvoice.set("is_revise", "0");
                    }
                    if (StringUtils.isNotEmpty(file_name)) {
                        uncheckInvoice.set("file_name", file_name);
                    }
                    String page_no = invoiceJson.getString("fileIndex");
                    if (StringUtils.isNotEmpty(page_no)) {
                        uncheckInvoice.set("page_no", invoiceJson.getInteger("fileIndex"));
                    }
                    setDeductionFieldValue(invoiceType,uncheckInvoice,invoiceJson);
                    setMainInvoiceInfo(uncheckInvoice);

                    String expenseStatus = mainInvoice.getString("expense_status");
                    invoiceJson.put("expenseStatus", expenseStatus);

                    setAutoOriginalState(invoiceJson);
                    setMainFieldValue(invoiceJson, mainInvoice);

                    String invoice_info = uncheckInvoice.getString("invoice_info");
                    String originalState = invoiceJson.getString("originalState");
                    if (StringUtils.isNotEmpty(invoice_info) && "1".equals(originalState)) {
                        invoice_info = invoice_info.replaceAll("or_0", "or_1");
                        uncheckInvoice.set("invoice_info", invoice_info);
                    }

                    String snapshotUrl = invoiceJson.getString("snapshotUrl");
                    String xmlUrl = invoiceJson.getString("xmlUrl");
                    if (!newFlag && (StringUtils.isNotEmpty(snapshotUrl) || StringUtils.isNotEmpty(xmlUrl))) {
                        String prevOriginalState = mainInvoice.getString("original_state");
                        markCurrentFileInfo(mainInvoice,prevOriginalState);
                    }

                    // Files are only handled while the main row is not checked (check_status other
                    // than "1").
                    if(!"1".equals(mainInvoice.getString("check_status"))){
                        boolean createGen =false;
                        if(!synConvert(invoiceJson, serialNo) && (StringUtils.isNotEmpty(snapshotUrl) || StringUtils.isNotEmpty(xmlUrl))){
                            // An xml file without a snapshot still needs a snapshot to be
                            // generated from it.
                            if (StringUtils.isNotEmpty(xmlUrl) && StringUtils.isEmpty(snapshotUrl)) {
                                createGen = true;
                            }
                            // For mail imports, http snapshots are stored inline instead of being
                            // queued.
                            if (StringUtils.isNotEmpty(snapshotUrl) && snapshotUrl.startsWith("http") && !fromMail) {
                                FileHandleService service = FileHandleService.newInstance(FileHandleService.DOWN_TYPE_DOWN);
                                service.insert(serialNo, invoiceJson);
                                FileHandleService.startDownAwsFile("0");
                            } else {
                                FileSaveTask fileSaveTask = new FileSaveTask(RequestContext.get(), serialNo, invoiceJson);
                                fileSaveTask.call();
                            }
                        }
                        boolean isAirTrainEle = InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType);
                        // Generation is also queued when no file URL was given at all, except for
                        // air and train electronic tickets.
                        if(!isAirTrainEle && ( createGen ||(StringUtils.isEmpty(snapshotUrl) && StringUtils.isEmpty(xmlUrl)))){
                            FileHandleService service = FileHandleService.newInstance(FileHandleService.DOWN_TYPE_GEN);
                            service.insert(serialNo, invoiceJson);
                            startDown = true;
                        }
                    }

                    String isRevise = mainInvoice.getString("is_revise");
                    setXbrlFlag(invoiceJson,mainInvoice);
                    //修改过，并且来源是aws同步，或已用发票不能修改serialno
                    boolean updateFlagForAws = "1".equals(isRevise) && InvoiceSaveConstant.INVOICE_SAVE_FROM_VALUE.equals(invoiceJson.getString(InvoiceSaveConstant.INVOICE_SAVE_FROM));
                    // Returns early for invoices that may not be changed: either canModify rejects
                    // the current expense status, or the invoice was revised and this save comes
                    // from the sync source. On this path the history rows, the afterSave hook, the
                    // InvoiceLog entry and the deferred download start at the end of the method
                    // are never run.
                    if (!canModify(expenseStatus,invoiceJson) || updateFlagForAws) {
                        logger.info("修改过，并且来源是aws同步，或已用发票不能修改serialno：{}", mainInvoice.getString("serial_no"));
                        // Reloads the main row from the database, which throws away every
                        // in-memory change made to mainInvoice above, such as salelist_complete,
                        // the owner and org, and setMainFieldValue. Only the steps below reach the
                        // stored row.
                        DynamicObject[] mainObjs1 = BusinessDataServiceHelper.load(
                                idlist.toArray(), EntityMetadataCache.getDataEntityType("rim_invoice"));
                        mainInvoice = mainObjs1[0];

                        setXbrlFlag(invoiceJson,mainInvoice);
                        // mainNormalFlag was read before the reload. The stored row is rewritten
                        // only when it was not in the normal delete state "1" and has already been
                        // checked.
                        if(!mainNormalFlag && "1".equals(mainInvoice.getString("check_status"))){
                            setMainDel(invoiceJson,mainInvoice,saveUserRelationFlag);
                            SaveServiceHelper.save(new DynamicObject[]{mainInvoice});
                        }

                        setDetailMapJson(invoiceJson, uncheckInvoice, mainInvoice);
                        SaveServiceHelper.save(new DynamicObject[]{uncheckInvoice});
                        return dbResult(mainInvoice, invoiceJson, true);
                    }

                    mainInvoice.set("tenant_no", tenantNo);
                    if(overrideOrg(mainInvoice,invoiceJson)) {
                        setOrgAndTaxOrg(invoiceJson, mainInvoice);
                        mainInvoice.set("org", orgId);
                    }
                    mainInvoice.set("serial_no", serialNo);
                    mainInvoice.set("invoice_type", invoiceType);
                    mainInvoice.set("invoice_code", invoiceCode);
                    mainInvoice.set("invoice_no", invoiceNo);
                    if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
                        setInvoiceDate(invoiceJson.getDate("issueDate"), mainInvoice);
                    } else {
                        setInvoiceDate(invoiceJson.getDate("invoiceDate"), mainInvoice);
                    }
                    mainInvoice.set("invoice_amount", invoiceJson.getString("invoiceAmount"));
                    mainInvoice.set("total_tax_amount", invoiceJson.getString("totalTaxAmount"));
                    mainInvoice.set("total_amount", invoiceJson.getString("totalAmount"));
                    //金融票据的购买方、销售方取付款方、开票方
                    if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)) {
                        mainInvoice.set("buyer_name", invoiceJson.getString("payerPartyName"));
                        mainInvoice.set("buyer_tax_no", invoiceJson.getString("payerPartyCode"));
                        mainInvoice.set("saler_name", invoiceJson.getString("invoicingPartyName"));
                        mainInvoice.set("saler_tax_no", invoiceJson.getString("invoicingPartyCode"));
                    } else {
                        mainInvoice.set("saler_name", invoiceJson.getString("salerName"));
                        mainInvoice.set("saler_tax_no", invoiceJson.getString("salerTaxNo"));
                        // The keys are passed in the order purchaserName, buyerName here. The
                        // uncheck rows pass them in the reverse order.
                        mainInvoice.set("buyer_name", getJSONValue(invoiceJson,String.class,"purchaserName","buyerName"));
                        mainInvoice.set("buyer_tax_no", invoiceJson.getString("buyerTaxNo"));

                    }
                    mainInvoice.set("source_area", invoiceJson.getString("sourceArea"));
                    mainInvoice.set("dest_area", invoiceJson.getString("destArea"));
                    // An existing expense status is kept and only filled when empty.
                    if(StringUtils.isEmpty(mainInvoice.getString("expense_status"))){
                        mainInvoice.set("expense_status", "1");
                    }
                    mainInvoice.set("check_result", checkResult);
                    // The original source of an existing main row is kept.
                    if(StringUtils.isEmpty(mainInvoice.getString("resource"))){
                        mainInvoice.set("resource", recource);
                    }
                    // Unlike a new invoice, an existing one passes the current time to setDelete.
                    setDelete(invoiceJson, mainInvoice,new Date());
                    mainInvoice.set("modifytime", new Date());
                    if ("2".equals(invoiceJson.getString("isRevise"))) {
                        mainInvoice.set("is_revise", "1");
                    } else if (mainInvoice.get("is_revise") == null) {
                        mainInvoice.set("is_revise", "0");
                    }

                    if (StringUtils.isNotEmpty(invoiceJson.getString("companySeal"))) {
                        mainInvoice.set("company_seal", invoiceJson.getString("companySeal"));
                    } else {
                        String company_seal = mainInvoice.getString("company_seal");
                        if (StringUtils.isEmpty(company_seal)) {
                            mainInvoice.set("company_seal", "0");
                        }
                    }
                    if ("1".equals(invoiceJson.getString("continuousNo"))) {
                        mainInvoice.set("continuous_no", "1");
                    } else {
                        mainInvoice.set("continuous_no", "0");
                    }
                    setEtaxInvoiceNo(invoiceJson,mainInvoice);
                    setSourceAndRiskLevel(invoiceJson,mainInvoice);

                    setPersonInvoiceDeductionFlag(mainInvoice);
                    setDeductionFlag(invoiceJson, mainInvoice);
                    setDeductionFieldValue(invoiceType,mainInvoice,invoiceJson);
                    setInvoiceStatusTaxImport(mainInvoice,invoiceJson);
                    setMainInvoiceInfo(mainInvoice);

                    DynamicObject invoiceObject = getInvoiceDynamicObject(invoiceJson);
                    setDeductionFlag(invoiceJson,invoiceObject);
                    setInvoiceFieldValue(invoiceJson, invoiceObject);
                    setDeductionFieldValue(invoiceType,invoiceObject,invoiceJson);
                    invoiceObject.set("org", orgId);
                    invoiceObject.set("org_id", orgId);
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
                    updateAutoSignEleInvoiceInfo(invoiceJson,uncheckInvoice);
                    setRemainAvailableAmount(mainInvoice,invoiceType,invoiceJson);
                    setMUNumber(invoiceJson,mainInvoice);
                    detailMap.put("ext_info", mainInvoice.getString("ext_info"));
                    detailMapJson.put("detail", detailMap);
                    detailMapJson.put("file", fileMap);
                    detailMapJson.put("fileType", FileUtils.getFileType(invoiceJson.getString("fileName")));
                    uncheckInvoice.set("invoice_detail_tag", detailMapJson.toJSONString());

                    //执行ek插件服务
                    ekService.beforeSave(mainInvoice,invoiceObject,invoiceJson);

                    // The uncheck row is saved before the main row, so its id is in the result
                    // even when the main row is not rewritten.
                    SaveServiceHelper.save(new DynamicObject[]{uncheckInvoice});
                    saveResult.setUnCheckId(uncheckInvoice.get("id"));
                    Map<String, String> oldMap1 = InvoiceHisSaveService.dynamicObjectToMap(uncheckInvoice);
                    hisList.addAll(InvoiceHisSaveService.createDynamicObject(oldMap1, uncheckInvoice));

                    // A row that is not yet checked gets the full update. A checked row keeps its
                    // stored data, and only the owner, the delete flag, or a full save when it was
                    // deleted but still in expense status "1" is applied to it.
                    if(!"1".equals(mainInvoice.getString("check_status"))){
                        saveMainInvoice(mainInvoice,invoiceObject,invoiceJson,saveResult);
                    }else{
                        //已查验的发票不更新差异数据
                        logger.info("{}发票存在已验数据", getBillNo(invoiceJson));
                        // A fresh copy is loaded here. Edits made to mainInvoice in this branch,
                        // including setAutoSignEleInvoice and the air-ticket amount, are only
                        // persisted when saveMainInvoice runs for it below. Otherwise mainObj is
                        // what gets saved.
                        DynamicObject[] mainObjs = BusinessDataServiceHelper.load(
                                idlist.toArray(), EntityMetadataCache.getDataEntityType("rim_invoice"));
                        DynamicObject mainObj = mainObjs[0];
                        setAutoSignEleInvoice(invoiceJson,mainInvoice);
                        if(InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType))
                            mainInvoice.set("invoice_amount",invoiceObject.get("invoice_amount"));
                        // The row was normal before this save, so only its user relation is
                        // refreshed.
                        if(mainNormalFlag) {
                            if (isAllowSave(invoiceJson) && saveUserRelationFlag) {
                                setUserAndOrg(userId, String.valueOf(orgId), getRimUser(invoiceJson), mainObj, needUserRelation(invoiceJson));
                            }
                            SaveServiceHelper.save(new DynamicObject[]{mainObj});
                        }else{
                            if(InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType))
                                mainInvoice.set("invoice_amount",invoiceObject.get("invoice_amount"));
                            // The row was deleted but still in expense status "1": the modified
                            // mainInvoice is saved in full. Otherwise only the delete flag is
                            // restored to "1" on the fresh copy.
                            if(mainExpenseStatus) {
                                saveMainInvoice(mainInvoice,invoiceObject,invoiceJson,saveResult);
                            }else{
                                mainObj.set("delete", "1");
                                mainObj.set("org_id", orgId);
                                if (isAllowSave(invoiceJson) && saveUserRelationFlag) {
                                    setUserAndOrg(userId, String.valueOf(orgId), getRimUser(invoiceJson), mainObj, needUserRelation(invoiceJson));
                                }
                                SaveServiceHelper.save(new DynamicObject[]{mainObj});
                            }
                        }
                    }
                    invoiceJson.put("invoice_info",uncheckInvoice.getString("invoice_info"));
                    saveResult.setInvoiceInfo(invoiceJson.getString("invoice_info"));
                    saveResult.setMainId(mainInvoice.get("id"));
                    saveResult.setInvoiceId(invoiceObject.get("id"));
                    // The history rows are saved last, after both tables.
                    SaveServiceHelper.save(hisList.toArray(new DynamicObject[hisList.size()]));
                }
                saveResult.setSerialNo(serialNo);
                saveResult.setNewFlag(newFlag);
                saveResult.setTenantNo(tenantNo);
                saveResult.setInvoiceType(invoiceType);
                // Writes the final serial number back so the caller and afterSave see the stored
                // value.
                invoiceJson.put("serialNo",serialNo);
                saveResult.setInvoiceInfo(invoiceJson.getString("invoice_info"));
                saveResult.setInvoiceJson(invoiceJson);
                // Runs inside the transaction, so an exception thrown here also rolls back every
                // save above.
                ekService.afterSave(saveResult);
                logger.info(invoiceJson.getString("fileName") + "第" + invoiceJson.getString("fileIndex") + "页，InvoiceSaveService.saveUncheckInvoice统计信息:" + serialNo + ",耗时：" + (System.currentTimeMillis() - start_time));
                InvoiceLog.insert("save", serialNo, "未查验", orgId, invoiceJson.getString("resource"), invoiceJson.getString("collect_type"));
                //同步转换或有待生成的文件时启动文件下载
                if ("true".equals(invoiceJson.getString("synConvert")) || startDown) {
                    FileHandleService.startDownAwsFile("0");
                }
                return saveResult;
            }catch(Throwable e){
                logger.error("发票保存失败",e);
                h.markRollback();
                throw e;
            }
        }
    }
}
