/*
 * Stores invoice JSON from recognition, checking and imports into the main table rim_invoice, a
 * type-specific detail entity, the unchecked-invoice table, file records and history rows.
 * newInstance maps an external type to a subclass whose invoiceType field steers the branching in
 * the helpers. save and saveUncheckInvoice share one distributed lock name built from type, code
 * and number, then run saveInvoice or saveUncheckInvoiceNew in a required transaction that is
 * rolled back on any Throwable. Each path loads or creates rows, fills them through
 * setInvoiceValue, setMainFieldValue and the deduction helpers, queues file work, saves, and calls
 * the extension hooks. The cached newOrgId and calculateDeductionFlag persist on the instance
 * across calls.
 */
package kd.imc.rim.common.invoice.save;

import com.alibaba.fastjson.JSONObject;
import java.util.Arrays;
import java.util.List;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.ek.service.InvoiceSaveEkService;
import kd.imc.rim.common.expense.service.ExpenseCallBackService;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.FileHandleService;
import kd.imc.rim.common.invoice.save.impl.AirEleSaveService;
import kd.imc.rim.common.invoice.save.impl.AirSaveService;
import kd.imc.rim.common.invoice.save.impl.CustomSaveService;
import kd.imc.rim.common.invoice.save.impl.ElectricSaveService;
import kd.imc.rim.common.invoice.save.impl.FinancialSaveService;
import kd.imc.rim.common.invoice.save.impl.GeneralSaveService;
import kd.imc.rim.common.invoice.save.impl.MotorEleSaveService;
import kd.imc.rim.common.invoice.save.impl.MotorSaveService;
import kd.imc.rim.common.invoice.save.impl.OrdinarySaveService;
import kd.imc.rim.common.invoice.save.impl.OtherSaveService;
import kd.imc.rim.common.invoice.save.impl.OverSeaSaveService;
import kd.imc.rim.common.invoice.save.impl.OverseaReceiptSaveService;
import kd.imc.rim.common.invoice.save.impl.QuotaSaveService;
import kd.imc.rim.common.invoice.save.impl.SpecialSaveService;
import kd.imc.rim.common.invoice.save.impl.TaxProofSaveService;
import kd.imc.rim.common.invoice.save.impl.TaxiSaveService;
import kd.imc.rim.common.invoice.save.impl.TollSaveService;
import kd.imc.rim.common.invoice.save.impl.TrainEleSaveService;
import kd.imc.rim.common.invoice.save.impl.TrainRefundSaveService;
import kd.imc.rim.common.invoice.save.impl.TrainSaveService;
import kd.imc.rim.common.invoice.save.impl.TransportSaveService;
import kd.imc.rim.common.invoice.save.impl.UsedCarEleSaveService;
import kd.imc.rim.common.invoice.save.impl.UserCarSaveService;
import kd.imc.rim.common.invoice.save.impl.WithHoldSaveService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.InvoiceCheckUtils;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.UUID;
import org.apache.commons.lang3.StringUtils;
import com.alibaba.fastjson.JSONArray;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.ImcConfigEnum;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.invoice.collector.InvoiceHisDataSyncService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.recognitionnew.task.FileSaveTask;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.SysParamUtil;
import kd.imc.rim.common.utils.TenantUtils;
import java.util.Date;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.invoice.save.impl.InvoiceHisSaveService;
import kd.imc.rim.common.utils.CommonUtils;
import java.util.HashMap;
import kd.imc.rim.common.billmatch.model.InvoiceFileInfoDTO;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.bos.dataentity.utils.ArrayUtils;
import com.alibaba.fastjson.JSON;
import java.math.RoundingMode;
import kd.imc.rim.common.constant.SpecialTypeMarkEnum;
import kd.imc.rim.common.utils.DeductionUtils;
import java.util.Objects;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.download.excel.TaxInvoiceConvertUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.file.model.FileConvertResult;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import java.util.Set;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.imc.rim.common.constant.ExpenseConstant;
import kd.imc.rim.common.constant.InputInvoiceConstant;
import com.alibaba.fastjson.JSONException;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.recognitionnew.task.SnapshotService;
import kd.imc.rim.file.service.PdfHandleService;
import kd.imc.rim.file.utils.FileConvertUtils;

/**
 * 发票保存服务
 * <p>
 * Picks a type-specific subclass through newInstance, then saves invoice JSON through save().
 * Saving takes a distributed lock on the invoice's unique key when there is one, and always runs
 * inside a transaction.
 * <p>
 * Saves recognised or imported invoices into the uncheck and main invoice tables, together with
 * their history, detail and file tasks.
 */
public class InvoiceSaveService {
    private static Log logger = LogFactory.getLog(InvoiceSaveService.class);
    
    /**
     * Internal type code, set by newInstance through setInvoiceType and overwritten from the JSON
     * by saveUncheckInvoiceNew. Helpers that take no type argument, such as
     * getInvoiceDynamicObject, setDeductionFlag, setOrgAndTaxOrg and getLockKey, compare this
     * field with InputInvoiceTypeEnum codes, so it must be set before any of them runs.
     */
    protected Long invoiceType;
    
    /**
     * Organisation id cached by getOrgId(JSONObject) once it resolves a non-null value. Later
     * calls on the same instance return it without reading the JSON they are given, so every org
     * lookup in one save (setOrgAndTaxOrg, overrideOrg, setMainDel, the uncheck path) agrees, and
     * the value also carries into later saves made with this instance.
     */
    private Long newOrgId;
    
    /**
     * Deduction flag decided once and reused; null means not decided yet. setDeductionFlag,
     * setDownAgricData and setDeductionFieldValue fill it, and setPersonInvoiceDeductionFlag can
     * force it to 0 beforehand. Because the main object is processed first, the detail and uncheck
     * objects of the same save receive the same flag.
     */
    private String calculateDeductionFlag;
    
    /**
     * Converts the external type string to the internal code and picks the subclass. Null comes
     * back for an unknown or zero code and also for a known code with no branch below. Several
     * codes share a subclass, for example the paper, electronic and roll ordinary types all use
     * OrdinarySaveService, so callers must null-check the result before calling save.
     */
    public static InvoiceSaveService newInstance(String invoiceType) {
        InvoiceSaveService saveService = null;
        Long type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);//转型过
        if(type == null || type == 0L) {
            return null;
        }
        if(InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(type)
                || InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(type)
                || InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(type)) {
            saveService = new OrdinarySaveService();
        
        }else if(InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(type)
                || InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(type)) {
            saveService = new SpecialSaveService();
        
        }else if(InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(type)) {
            saveService = new AirSaveService();
        
        }else if(InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(type)) {
            saveService = new TollSaveService();
        
        }else if(InputInvoiceTypeEnum.GENERAL_PAPER.getCode().equals(type)
                || InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(type)
                || InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(type)) {
            saveService = new GeneralSaveService();
        
        }else if(InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(type)) {
            saveService = new TrainSaveService();
        
        }else if(InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(type)
                || InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(type)) {
            saveService = new TransportSaveService();
        
        }else if(InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(type)) {
            saveService = new TaxiSaveService();
        
        }else if(InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(type)) {
            saveService = new QuotaSaveService();
        
        }else if(InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(type)) {
            saveService = new TaxProofSaveService();
        
        }else if(InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(type)) {
            saveService = new OtherSaveService();
        
        }else if(InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(type)) {
            saveService = new MotorSaveService();
        
        }else if(InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(type)) {
            saveService = new UserCarSaveService();
            
        }else if(InputInvoiceTypeEnum.HGJKS.getCode().equals(type)) {
            saveService = new CustomSaveService();
            
        }else if(InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(type)) {
            saveService = new TrainRefundSaveService();
            
        }else if(InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(type)) { //金融发票
            saveService = new FinancialSaveService();
        }else if(InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(type)
                || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(type)
                || InputInvoiceTypeEnum.TOLL_ELE_INVOICE.getCode().equals(type)) {
            saveService = new ElectricSaveService();
            
        }else if(InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(type)) {
            saveService = new OverSeaSaveService();
            
        }else if(InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(type)) {
            saveService = new AirEleSaveService();
            
        }else if(InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(type)) {
            saveService = new TrainEleSaveService();
            
        }else if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(type)) {
            saveService = new WithHoldSaveService();

        } else if (InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode().equals(type)) {
            saveService = new OverseaReceiptSaveService();

        } else if (InputInvoiceTypeEnum.MOTOR_ELE_INVOICE.getCode().equals(type)) {
            saveService = new MotorEleSaveService();

        } else if (InputInvoiceTypeEnum.USEDCAR_ELE_INVOICE.getCode().equals(type)) {
            saveService = new UsedCarEleSaveService();
        }
        
        // The type is set after construction so the shared helpers branch on the translated code;
        // the subclass itself is chosen only by this method.
        if (saveService != null) {
            saveService.setInvoiceType(type);
        }
        return saveService;
    }
    
    /**
     * 发票保存入口，会联同附件保存一起
     * 
     * @param invoiceJson 待保存的发票json，入api发票识别格式
     * @return 保存结果
     */
    public InvoiceSaveResult save(JSONObject invoiceJson) {
        
        // The key is the type code followed by the invoice code and number as strings, for example
        // type 5, code 012 and number 34 give 501234; it is also what the result reports as the
        // unique key.
        String lockKey = getLockKey(invoiceJson);
        if(StringUtils.isEmpty(lockKey)) {
            InvoiceSaveResult result = saveInvoice(invoiceJson);//不需锁的直接保存
            result.setSaveMethod(InvoiceSaveConstant.SAVE_METHOD_SAVE);//标记一下发票保存类型
            return result;
        }
        //try resource 保证锁释放一定在事务之后
        try(DLock lock = DLock.create("rim.invoiceSave" + lockKey, "saveInvoice")) {
            // tryLock is given a limit of 100 and returns false when another holder keeps the
            // lock; the caller then receives REPEAT_SAVE_INVOICE with the key instead of a second
            // concurrent write of the same invoice.
            if(lock.tryLock(100)) {//获取到了锁
                InvoiceSaveResult result = saveInvoice(invoiceJson);
                // Only the locked path records the unique key on the result; the save method
                // marker is set on both paths so callers can tell save from saveUncheckInvoice.
                result.setInvoiceUniqueKey(lockKey);//设置发票唯一key
                result.setSaveMethod(InvoiceSaveConstant.SAVE_METHOD_SAVE);//标记一下发票保存类型
                return result;
            
            }else {
                logger.info("同一发票不能并发入库{}", lockKey);
                throw new MsgException(ErrorType.REPEAT_SAVE_INVOICE.getCode(), ErrorType.REPEAT_SAVE_INVOICE.getName(), lockKey);
            }
        }
    }
    
    /**
     * 事务方式进行保存发票
     * 
     * @param invoiceJson 待保存的发票json，入api发票识别格式
     * @return 保存结果
     */
    private InvoiceSaveResult saveInvoice(JSONObject invoiceJson) {
        //使用事务保存发票
        try(TXHandle txHandle = TX.required()) {
            // Any Throwable marks the transaction for rollback and is rethrown, so the detail,
            // main, red-blue relation and log writes made through the platform save helpers in
            // this method commit together or not at all.
            try {
                long start = System.currentTimeMillis();
                // Runs before every lookup so the code-based queries in getInvoiceDynamicObject
                // and getMainDynamicObject see the code as InvoiceConvertUtils leaves it for this
                // type.
                InvoiceConvertUtils.removeEleInvoiceCode(invoiceType, invoiceJson);
                
                //补充默认值
                setDefaultValue(invoiceJson);
                
                //全是0的购方税号置空
                toEmptyAll0BuyerTaxNo(invoiceJson);
                // Copies the rim_config replaceorg setting into the JSON, replacing anything the
                // caller sent; getOrgId and overrideOrg read it from there, so it must run before
                // getMainDynamicObject and setInvoiceValue resolve the organisation.
                setReplaceOrgFlag(invoiceJson);
                // For air and train electronic invoices, fills whichever of buyerTaxNo and
                // purchaserUnifiedSocialCreditCode is blank from the other, before the tax
                // organisation and main fields are derived from them.
                setBuyerTaxNoEle(invoiceJson);
                
                // setMainFieldValue copies salelistComplete to salelist_complete only when the key
                // is present, so this default is what gives non-sale-list invoices a complete
                // list.
                if(!"1".equals(invoiceJson.getString("isSaleListInvoice"))) {//非销售清单发票，默认清单已完整
                    invoiceJson.put("salelistComplete", "1");
                }
                // forbid_save is read by isAllowSave, which then withholds the user and
                // organisation relations and, with verify_save 0, holds back a change to original
                // state.
                if("2".equals(invoiceJson.getString("delete"))) {//delete为2时禁止保存
                    invoiceJson.put("forbid_save", "1");
                }
                String awsSerialNo = invoiceJson.getString("serialNo");
                logger.info("查验回来的serialno：{}", awsSerialNo);
                
                InvoiceSaveResult resultInfo = new InvoiceSaveResult();
                
                //查询发票信息，判断发票状态
                DynamicObject invoiceObject = getInvoiceDynamicObject(invoiceJson);
                // Besides loading or creating the main row, this puts prev_check_status,
                // prevOriginalState, dbReviseFlag and possibly delete into the JSON; the revise
                // guard below, setDeductionFieldValue and setMainFieldValue read them.
                DynamicObject mainObject = getMainDynamicObject(invoiceObject, invoiceJson);
                setXbrlFlag(invoiceJson, mainObject);
                // checkIdIsNull counts a null or zero primary key as a new invoice; the flag
                // decides createtime, the guards below and the newFlag on the result.
                Boolean newFlag = checkIdIsNull(mainObject.getPkValue());
                String revise = invoiceJson.getString("dbReviseFlag");//标记发票已改
                invoiceJson.put("isReviseFlag", revise);
                // This local, read back from the main object, shadows the field for the rest of
                // the method; helpers that take no type argument still read the field, which
                // getMainDynamicObject copied into invoice_type.
                Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(mainObject.get("invoice_type"));
                
                List<Long> vateInvoiceList = Arrays.asList(InputInvoiceTypeEnum.getVatTypes());
                //保存已改发票，非增值税发票，不覆盖
                if(!newFlag && "1".equals(revise) && !vateInvoiceList.contains(invoiceType)
                        && !"1".equals(invoiceJson.getString("handUpdateFlag")) && !"1".equals(invoiceJson.getString("forceEdit"))) {
                    // Reached for an existing, previously revised non-VAT invoice when neither
                    // handUpdateFlag nor forceEdit is 1: the stored data is kept, only newly
                    // supplied files are attached through dealSaveFile, and dbResult answers with
                    // the database version.
                    logger.info("非增值税发票已改不覆盖：{}", awsSerialNo);
                    String fileSerialNo = mainObject.getString("serial_no");
                    if(StringUtils.isNotBlank(fileSerialNo)) {
                        // dealSaveFile marks the previous file as history and queues downloads or
                        // snapshot generation; true means a task was inserted and the download
                        // runner still has to be started.
                        boolean fileStartDown = dealSaveFile(invoiceJson, mainObject, invoiceObject, invoiceType, newFlag, fileSerialNo);
                        if(fileStartDown) {
                            if ("1".equals(invoiceJson.getString("wxPush"))&&"2".equals(RimConfigUtils.
                                    getConfig("rim_fpzs", "applet_obtainfile_type"))){//小程序推送的单据，并且配置了同步获取报销附件，则直接同步获取，不再放入队列
                                FileHandleService.startDownAwsFileSyn("0");
                            } else {
                                FileHandleService.startDownAwsFile("0");
                            }
                        }
                    }
                    // false tells dbResult not to look for an unchecked-invoice id for this
                    // result.
                    return dbResult(mainObject, invoiceJson, false);
                }
                // expenseStatus and preTotalAmount are captured before any field is overwritten;
                // setAutoOriginalState, canModify and setRemainAvailableAmount compare against
                // these stored values.
                String expenseStatus = mainObject.getString("expense_status");
                invoiceJson.put("expenseStatus", expenseStatus);
                invoiceJson.put("preTotalAmount", mainObject.getBigDecimal("total_amount"));
                // May reset originalState to 0 when the stored expense status is not in the
                // caller's autoSignExpenseStatus list, before setInvoiceValue and
                // setMainFieldValue read originalState.
                setAutoOriginalState(invoiceJson);
                
                // Types that need checking bypass the canModify guard below; for the rest, only
                // tax-disk customs payment and withholding documents continue regardless of
                // expense status.
                boolean checkType = InputInvoiceTypeEnum.needCheck(invoiceType);
                
                String collectType = invoiceJson.getString("collect_type");
                //税盘采集的海关缴款书、代扣代缴凭证继续往下保存
                boolean isDownHgjksAndDkdj = (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)
                        || InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType))
                        && CollectTypeEnum.PC_SHUIPAN.getCode().equals(collectType);
                
                //已存在、非必查的发票，状态不允许修改时不覆盖
                if(!newFlag && (!checkType && !isDownHgjksAndDkdj) && !canModify(expenseStatus, invoiceJson)) {
                    // canModify rejects expense statuses 60 and 65 unless forceEdit is 1; such
                    // invoices are answered from the database without changing any field.
                    logger.info("已用发票不能修改serialno：{}", awsSerialNo);
                    return dbResult(mainObject, invoiceJson, false);
                }
                
                //第一步，设置发票基础信息字段
                setInvoiceFieldValue(invoiceJson, invoiceObject);
                
                //新发票设置创建时间，已存在的使用之前的创建时间
                if(newFlag) {
                    // getDate falls back to the current time when billCreateTime1 is missing or
                    // unparseable, so a new detail row always gets a creation time.
                    invoiceObject.set("createtime", getDate(invoiceJson, "billCreateTime1"));
                }
                logger.info("发票save的invoiceJson：" + invoiceJson);
      
                //第二步，设置主表各字段值，公共字段设置，其他子类设置各自的个性化数据
                setMainFieldValue(invoiceJson, mainObject);
                // Acts only when downResource is agricDown; it runs on the main row first, which
                // may set calculateDeductionFlag, and then on the detail row, which reuses that
                // flag.
                setDownAgricData(invoiceType, mainObject, invoiceJson);
                setDownAgricData(invoiceType, invoiceObject, invoiceJson);
                
                // Derives agricultural purchase or sale markers from special_type_mark, seller
                // type, invoice date and item goods codes, unless the main row has handle status 1
                // or 3 or was filled by the agricultural download.
                setAgricData(mainObject, invoiceObject, invoiceJson);
                
                DeductionConstant.searchBlacklist(mainObject.getString("saler_tax_no"));
                
                //设置抵扣相关字段
                setDeductionFieldValue(invoiceType, invoiceObject, invoiceJson);
                // Both objects receive the same deduction defaults from the JSON; the values
                // copied back into the JSON just below come from the main object.
                setDeductionFieldValue(invoiceType, mainObject, invoiceJson);
                // Re-read after the deduction helpers so setDeductionFieldValue on later objects
                // and the log see the current expense status, transport deduction and ext_info.
                String expense_status = mainObject.getString("expense_status");
                invoiceJson.put("expenseStatus", expense_status);
                invoiceJson.put("transportDeduction", mainObject.getString("transport_deduction"));
                invoiceJson.put("ext_info", mainObject.getString("ext_info"));
                
                // Must run before setDeductionFlag: for check-required types other than used car,
                // air electronic and train electronic, a buyer tax number that is not a company's
                // fixes the cached flag at 0, which both calls below then keep.
                setPersonInvoiceDeductionFlag(mainObject);
                
                //进项抵扣params处理
                setDeductionFlag(invoiceJson, mainObject);
                // The second call finds calculateDeductionFlag already set by the main-object
                // call, so the detail row gets the same flag without recomputing it.
                setDeductionFlag(invoiceJson, invoiceObject);
                
                //第三步，设置子表字段值
                setSerialNo(mainObject, invoiceObject);
                // After the static setSerialNo, main and detail share one serial number, taken
                // from the main row, else the detail row, else a fresh UUID.
                String serialNo = invoiceObject.getString("serial_no");
                if(StringUtils.isBlank(serialNo)) {//安全起见，设定新的一个值
                    serialNo = UUID.randomUUIDZero();
                    invoiceObject.set("serial_no", serialNo);
                    mainObject.set("serial_no", serialNo);
                }
                
                // Only a non-empty certificate number overwrites the stored one; an empty value
                // leaves the main row unchanged.
                String domesticSaleCertNo = invoiceJson.getString("domesticSaleCertNo");
                if(StringUtils.isNotEmpty(domesticSaleCertNo)) {
                    mainObject.set("domestic_sale_cert_no", domesticSaleCertNo);
                }
                
                String resource = invoiceJson.getString("resource");

                // The returned flag is kept until after the save and log, where the download
                // runner is started only when the whole save has succeeded.
                boolean startDown = dealSaveFile(invoiceJson, mainObject, invoiceObject, invoiceType, newFlag, serialNo);
                
                // Custom field mapping comes from config rim_invoice_save cus_fields, a
                // comma-separated list; each entry is split on a colon and its two parts are
                // passed to DynamicObjectUtil.setDynamicObjectValue for both objects, and entries
                // without a colon are skipped.
                setCustomFieldValue(invoiceJson, mainObject, invoiceObject); //个性化字段设置
                
                InvoiceCheckUtils.enIDNum(invoiceObject);//证件号加密
                // Records the current file type in ext_info; see setExtFileType for the order in
                // which simFileType, invoiceFiles, file name and URLs are tried.
                setExtFileType(invoiceJson, mainObject);
                
                if(InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType) ||
                        InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
                    // For the two electric types the comparison result from the JSON is kept in
                    // ext_info; an empty value removes the key, as setExtInfo does for any empty
                    // value.
                    setExtInfo(mainObject, InvoiceSaveConstant.EXT_EINVOICE_COMPARE_RESULT, invoiceJson.getString("compareResult"));
                }
                
                //折扣信息处理
                setDiscountInfo(invoiceType, invoiceJson, invoiceObject);
                // Recomputes expense_amount and the use status only when the total changed against
                // the preTotalAmount captured before the overwrite.
                setRemainAvailableAmount(mainObject, invoiceType, invoiceJson);
                
                //电子发票处理
                setAutoSignEleInvoice(invoiceJson, mainObject);
                
                //小规模纳税人抵扣标记
                DeductionConstant.setSmallScaleTaxpayerDeductionFlag(invoiceJson, mainObject, invoiceObject);
                
                //已改且来源为aws同步的发票不更新
                String isRevise = mainObject.getString("is_revise");
                // When the stored row is revised and the save comes from the source named by
                // INVOICE_SAVE_FROM_VALUE, the existing row is kept unchanged; only file work
                // queued above is still started.
                boolean updateFlagForAws = "1".equals(isRevise) && InvoiceSaveConstant.INVOICE_SAVE_FROM_VALUE.equals(
                        invoiceJson.getString(InvoiceSaveConstant.INVOICE_SAVE_FROM));
                if(!newFlag && updateFlagForAws) {
                    logger.info("修改过，并且来源是aws同步,不更新,serialno：{}", awsSerialNo);
                    if(startDown) {
                        if ("1".equals(invoiceJson.getString("wxPush"))&&"2".equals(RimConfigUtils.
                                getConfig("rim_fpzs", "applet_obtainfile_type"))){//小程序推送的单据，并且配置了同步获取报销附件，则直接同步获取，不再放入队列
                            logger.info("wxPush:{}-获取文件方式:{}",invoiceJson.getString("wxPush"));
                            FileHandleService.startDownAwsFileSyn("0");
                        } else {
                            FileHandleService.startDownAwsFile("0");
                        }
                    }
                    return dbResult(mainObject, invoiceJson, false);
                }
                
                //执行EK的前置处理方法
                InvoiceSaveEkService ekService = EkServiceFactory.getInvoiceSaveEkService();
                // The extension hook sees both objects after every field is set and before either
                // is saved, so changes it makes are persisted by the saves below.
                ekService.beforeSave(mainObject, invoiceObject, invoiceJson);
                
                // The detail row is saved first; for air electronic invoices its saved
                // invoice_amount is then copied to the main row so the main amount follows what
                // the detail save produced.
                Object[] saveInvoiceObject = SaveServiceHelper.save(new DynamicObject[] { invoiceObject });
                if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
                    // 个性化设置，航空电子发票的金额字段
                    DynamicObject detailObj = (DynamicObject) saveInvoiceObject[0];
                    mainObject.set("invoice_amount", detailObj.get("invoice_amount"));
                }
                
                // Sets mn_tag to 1 when the JSON has a non-empty MN and the tag is empty or 0; any
                // other stored tag is left as it is.
                setMUNumber(invoiceJson, mainObject);
                
                // After the main save, VAT types with a serial number have their record in the
                // unchecked collection removed by code and number through InvoiceCollectService.
                SaveServiceHelper.save(new DynamicObject[] { mainObject });
                clearUncheckInvoice(mainObject);
                
                //根据红冲备注更新发票状态
                updateInvoiceStatusByRedRemark(invoiceType, mainObject, invoiceJson);
                
                //原件标识为1时回写原件标识
                String originalState = mainObject.getString("original_state");
                // prevOriginalState comes from ext_info in the JSON, which holds the value
                // setMainFieldValue stored when it held back an original state; a missing ext_info
                // throws inside the try and the default 0 stays.
                String prevOriginalState = "0";
                try {
                    JSONObject extInfo = invoiceJson.getJSONObject("ext_info");
                    prevOriginalState = extInfo.getString("prevOriginalState");
                } catch (Exception e) {}
                // The expense side is told the invoice is signed when it is now an original, or
                // when setMainFieldValue recorded that it would have become one.
                if("1".equals(originalState) || "1".equals(prevOriginalState)) {
                    ExpenseCallBackService.signInvoice(serialNo, "1");
                }
                
                //设置保存结果
                resultInfo.setNewFlag(newFlag);
                resultInfo.setInvoiceEntity(invoiceObject.getDynamicObjectType().getName());
                resultInfo.setInvoiceType(invoiceType);
                resultInfo.setSerialNo(serialNo);
                resultInfo.setAwsSerialNo(awsSerialNo);
                resultInfo.setInvoiceId(invoiceObject.get("id"));
                resultInfo.setMainId(mainObject.get("id"));
                resultInfo.setTenantNo(invoiceObject.getString("tenant_no"));
                resultInfo.setInvoiceInfo(mainObject.getString("invoice_info"));
                
                //执行EK的后置处理方法
                ekService.afterSave(resultInfo);
                
                logger.info(invoiceJson.getString("fileName") + "第" + invoiceJson.getString("fileIndex")
                + "页，InvoiceSaveService.save统计信息:" + resultInfo.getSerialNo() + ",耗时：" + (System.currentTimeMillis() - start));
                // The log entry records the incoming authenticateFlag next to the main row's
                // authenticate_flag after this save, together with the trace id and deduction
                // flags.
                JSONObject logInfo = new JSONObject();
                logInfo.put("mainId", resultInfo.getMainId());
                logInfo.put("invId", resultInfo.getInvoiceId());
                logInfo.put("trace", RequestContext.get().getTraceId());
                logInfo.put("authenticateFlag", invoiceJson.getString("authenticateFlag"));
                logInfo.put("invoiceStatus", invoiceJson.getString("invoiceStatus"));
                logInfo.put("allowDeduction", invoiceJson.getString("allowDeduction"));
                logInfo.put("deductionFlag", mainObject.getString(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG));
                logInfo.put("currAuthenticateFlag", mainObject.getString("authenticate_flag"));// 当前认证状态
                Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(mainObject.get("org"));
                String updateLogFlag = invoiceJson.getString("updateLogFlag");
                // updateLogFlag 1 updates the existing save log entry for this serial number
                // instead of inserting another one.
                if(StringUtils.equals("1", updateLogFlag)) {
                    InvoiceLog.update("save", serialNo, logInfo.toJSONString(), orgId, resource, invoiceJson.getString("collect_type"));
                } else {
                    InvoiceLog.insert("save", serialNo, logInfo.toJSONString(), orgId, resource, invoiceJson.getString("collect_type"));
                }
                if(startDown) {//保存成功后，启动附件下载
                    if ("1".equals(invoiceJson.getString("wxPush"))&&"2".equals(RimConfigUtils.
                            getConfig("rim_fpzs", "applet_obtainfile_type"))){//小程序推送的单据，并且配置了同步获取报销附件，则直接同步获取，不再放入队列
                        logger.info("wxPush:{}-获取文件方式:{}",invoiceJson.getString("wxPush"));
                        FileHandleService.startDownAwsFileSyn("0");
                    } else {
                        FileHandleService.startDownAwsFile("0");
                    }
                }
                
                return resultInfo;
            
            }catch(Throwable e) {//需要捕获所有意外，设置事务回滚
                logger.error("发票保存失败", e);
                txHandle.markRollback();
                throw e;
            }
        }
    }

    //附件处理，默认标记旧附件
    private boolean dealSaveFile(JSONObject invoiceJson, DynamicObject mainObject, DynamicObject invoiceObject,
            Long invoiceType, Boolean newFlag, String serialNo) {
        // This overload always marks the previous file record as history when the invoice already
        // exists and a snapshot or XML URL arrives.
        return dealSaveFile(invoiceJson, mainObject, invoiceObject, invoiceType, newFlag, serialNo, true);
    }

    /**
     * 处理发票文件的保存与底账生成
     * @param markOldFile 标记原文件
     * @return 是否有下载任务
     */
    private boolean dealSaveFile(JSONObject invoiceJson, DynamicObject mainObject, DynamicObject invoiceObject,
                                 Long invoiceType, Boolean newFlag, String serialNo, boolean markOldFile) {
        // startDown becomes true when a download or generation task is inserted and the caller
        // must start the runner; createGen starts true only when no snapshot URL came, meaning a
        // snapshot has to be generated from the invoice data.
        boolean startDown = false;
        boolean createGen = false;
        String snapshotUrl = invoiceJson.getString("snapshotUrl");
        String xmlUrl = invoiceJson.getString("xmlUrl");
        if (StringUtils.isEmpty(snapshotUrl)) {
            createGen = true;
        }
        // 如果有可以直接生成的转换关系，则不生成底账
        boolean synConvert = synConvert(invoiceJson, serialNo);
        // With synConvert, FileSaveTask already ran inside synConvert, so snapshot generation is
        // cancelled and the non-mail download branch below is skipped; mail and tax_authority
        // sources still run FileSaveTask again.
        if (synConvert) {
            createGen = false;
        }
        // Marking applies only to existing invoices; prevOriginalState, put into the JSON by
        // getMainDynamicObject, is written into the history copy.
        if (markOldFile && !newFlag && (StringUtils.isNotEmpty(snapshotUrl) ||
                StringUtils.isNotEmpty(xmlUrl))) {
            String prevOriginalState = invoiceJson.getString("prevOriginalState");
            markCurrentFileInfo(mainObject, prevOriginalState);
        }
        // 来源为邮箱取票的使用同步下载，其他使用异步下载
        String resource = invoiceJson.getString("resource");
        // Besides mailbox collection, the tax_authority resource also saves its files in the
        // current thread through FileSaveTask.
        boolean fromMail = "邮箱取票".equals(resource);
        boolean taxPool = "tax_authority".equals(resource);
        if (fromMail || taxPool) {
            // 邮箱取票同步下载
            FileSaveTask fileSaveTask = new FileSaveTask(RequestContext.get(),serialNo, invoiceJson);
            fileSaveTask.call();
        } else if (!synConvert && (StringUtils.isNotEmpty(snapshotUrl) || StringUtils.isNotEmpty(xmlUrl))) {
            // 非邮箱取票
            if (StringUtils.isNotEmpty(snapshotUrl) && snapshotUrl.startsWith("http")) {
                //公有云文件（ofd、pdf、xml）加入下载任务，按配置同步下载
                FileHandleService service = FileHandleService.newInstance(FileHandleService.DOWN_TYPE_DOWN);
                // http snapshot URLs are queued as DOWN_TYPE_DOWN tasks keyed by serial number;
                // with rim_config sync_download_aws_file set to 1 the file is also fetched now,
                // and startDown is still set so the runner processes the queue.
                service.insert(serialNo, invoiceJson);
                String isSyncDownload = RimConfigUtils.getConfig("rim_config", "sync_download_aws_file");
                if ("1".equals(isSyncDownload)) {
                    logger.info("同步下载公有云发票文件：{}", serialNo);
                    InvoiceHisDataSyncService.downloadCurrentFileById(service, serialNo);
                }
                startDown = true;
            }else {
                //同步下载（ofd、pdf、xml）
                FileSaveTask fileSaveTask = new FileSaveTask(RequestContext.get(),serialNo, invoiceJson);
                fileSaveTask.call();
            }
        }
        // Air and train electronic invoices whose check status is neither 1 nor 4 get no generated
        // snapshot, just like requests with generatePdf 0 or downFileFlag 1.
        String checkStatus = invoiceJson.getString("checkStatus");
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
        // isZipFile forces generation even when a snapshot URL was given. The task payload is the
        // converted detail object plus checkStatus, not the incoming JSON, so generation works
        // from the saved field values.
        if (invoiceJson.containsKey("isZipFile") || createGen) {
            // 生成图片底账
            Map<String,Object> invoiceMap = DynamicObjectUtil.dynamicObjectToMap(invoiceObject);
            InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType);
            JSONObject generateInfo = convertService.convert(invoiceMap);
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
        // Any value other than xbrlFlag 1 removes the key, since setExtInfo drops keys whose value
        // is empty.
        boolean isXbrl = "1".equals(invoiceJson.getString("xbrlFlag"));
        if (isXbrl) {
            setExtInfo(mainObject, InvoiceSaveConstant.EXT_XBRL_FLAG, "1");
        } else {
            setExtInfo(mainObject, InvoiceSaveConstant.EXT_XBRL_FLAG, null);
        }
    }

    /**
     * 处理报销金额
     */
    private void setRemainAvailableAmount(DynamicObject mainObject, Long invoiceType, JSONObject invoiceJson) {
        BigDecimal totalAmount = BigDecimalUtil.transDecimal(mainObject.getBigDecimal("total_amount"));
        Boolean newFlag = checkIdIsNull(mainObject.getPkValue());
        // A new main row makes its whole total available for expense and starts with use status 0.
        if (newFlag) {
            mainObject.set("expense_amount", totalAmount);
            mainObject.set("amount_use_status", "0");
            return;
        }
        // An unchanged total skips the recomputation; compareTo ignores scale, so a stored 100.0
        // re-saved as 100.00 keeps expense_amount as it was.
        BigDecimal preTotalAmount = BigDecimalUtil.transDecimal(invoiceJson.get("preTotalAmount"));
        if (preTotalAmount.compareTo(totalAmount) == 0) {
            return;
        }
        QFilter filter = new QFilter("serial_no", "=", mainObject.getString("serial_no"));
        // Expense relations for this serial number are read to rebuild the available amount
        // against the new total; with no relations the whole new total is available again.
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_expense_relation",
                "status,serial_no,availabilityremainamount,expense_amount,use_type,expense_id,entityid,resource",
                filter.toArray());
        if (CollectionUtils.isEmpty(collection)) {
            mainObject.set("expense_amount", totalAmount);
            mainObject.set("amount_use_status", "0");
            return;
        }
        List<Map<String, Object>> usedAmountList = new ArrayList<>(collection.size());
        // Relations with a blank status or status 1 are left out; the remaining ones are handed to
        // ExpenseService.calcAvailableamount, which sets the amounts on the main row.
        for (DynamicObject obj : collection) {
            if (StringUtils.isEmpty(obj.getString("status")) || "1".equals(obj.getString("status")))
                continue;
            usedAmountList.add(DynamicObjectUtil.dynamicObjectToMap(obj));
        }
        ExpenseService service = new ExpenseService();
        service.calcAvailableamount(mainObject, usedAmountList);
    }

    // 处理飞机票、高铁票中的buyerTaxNo与公司统一信用代码取值
    private void setBuyerTaxNoEle(JSONObject invoiceJson) {
        // Both copies run in sequence, so after this at most one of the two fields can still be
        // blank only when both were blank.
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
        // Returns without change for 公有云同步 saves when the main row was already an original, and
        // when such a sync brought no invoiceFiles.
        String prevMainOriginalState = invoiceJson.getString("prevMainOriginalState");
        String resource = invoiceJson.getString("resource");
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
        // Sources are tried in order: simFileType, then invoiceFiles contents, then the file name,
        // then ofdUrl, then pdfUrl. A non-empty simFileType ends the search even when
        // OVERWRITE_EXT_FILE_TYPE is not 1 or the value is neither 4 nor 1, leaving the stored
        // type.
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
        // The organisation comes from orgId, else from orgNumber or taxNo, else the request; its
        // is_autosign_eleinvoice parameter switches the automatic signing.
        Long orgId = getOrgId(invoiceJson.get("orgId"), invoiceJson.getString("orgNumber"), invoiceJson.getString("taxNo"));
        boolean autoSignEleInvoice = SysParamUtil.getSysParamByOrgId(orgId, "is_autosign_eleinvoice");
        logger.info("电票自动签收,orgId:{},autoSignFlag:{}", orgId, autoSignEleInvoice);
        if (autoSignEleInvoice) {
            // 电子发票自动签收
            boolean isExistFile = checkFile(invoiceJson, mainObject);
            if (!isExistFile) {
                logger.info("电票自动签收，无文件，跳过");
                setMainInvoiceInfo(mainObject);
                return;
            }
            // The type is derived again from the JSON here, not taken from the invoiceType field.
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceJson.getString("invoiceType"));
            String awsType = InputInvoiceTypeEnum.getAwsType(invoiceType);
            String isEleInvoice = "0";
            String mainOriginalState = mainObject.getString("original_state");
            try {
                // bd_invoicetype's is_ele_invoice decides whether the type is electronic; a
                // missing row leaves 0, and a failing query falls back to
                // InputInvoiceTypeEnum.isElectricInvoice.
                DynamicObject object = QueryServiceHelper.queryOne("bd_invoicetype", "is_ele_invoice",
                        new QFilter[]{new QFilter("number", "=", awsType)});
                if (object != null) {
                    isEleInvoice = object.getString("is_ele_invoice");
                }
            } catch (Throwable e) {
                logger.info("bd_invoicetype is_ele_invoice exception:{}", e);
                isEleInvoice = InputInvoiceTypeEnum.isElectricInvoice(invoiceType) ? "1" : "0";
            }

            // Only an electronic invoice not yet marked as original is signed: original_state 1,
            // original_time from originalTime or now, and the receiver from the JSON when it
            // resolves to a positive id, else the current user.
            if ("1".equals(isEleInvoice) && !"1".equals(mainOriginalState)) {
                mainObject.set("original_state", "1");
                mainObject.set("original_time", getDate(invoiceJson, "originalTime"));
                Long receiver = RequestContext.get().getCurrUserId();
                Long receiverId = TenantUtils.getUserId(invoiceJson.getString("receiver"));
                if (receiverId > 0) {
                    receiver = receiverId;
                }
                mainObject.set("receiver", receiver);
            }
        }
        // Runs on every path so the or_ item in invoice_info reflects any change made just above.
        setMainInvoiceInfo(mainObject);
    }

    /**
     * 是否文件不为空
     */
    private boolean checkFile(JSONObject invoiceJson, DynamicObject mainObject) {
        // Names are tried from fileName, originalFileName and original_filename; a non-empty
        // invoiceFiles array sets the name to 1, which the extension test below skips.
        String fileName = StringUtils.isEmpty(invoiceJson.getString("fileName")) ? invoiceJson.getString("originalFileName") : invoiceJson.getString("fileName");
        if (StringUtils.isEmpty(fileName)) {
            fileName = invoiceJson.getString("original_filename");
            if (StringUtils.isEmpty(fileName)) {
                JSONArray invoiceFiles = invoiceJson.getJSONArray("invoiceFiles");
                if (invoiceFiles != null && invoiceFiles.size() > 0) {
                    fileName = "1";
                }
            }
        }
        // 不为空时进行类型判断
        if (StringUtils.isNotEmpty(fileName) && !"1".equals(fileName)) {
            // A name with another extension, for example invoice.docx, is cleared and the check
            // falls through to the URLs; images, ofd, pdf, xml and zip pass.
            String fileType = FileUtils.getFileType(fileName);
            if (!FileUtils.isImage(fileType) && !"ofd".equalsIgnoreCase(fileType) && !"pdf".equalsIgnoreCase(fileType)
                    && !"xml".equalsIgnoreCase(fileType) && !"zip".equalsIgnoreCase(fileType)) {
                fileName = "";
            }
        }
        if (StringUtils.isNotEmpty(fileName)) {
            return true;
        }
        // The first non-empty of fileUrl, ofdUrl, pdfUrl, imageUrl, snapshotUrl and xmlUrl counts
        // as a file.
        String fileUrl = getJSONStringValue(invoiceJson, "fileUrl", "ofdUrl", "pdfUrl", "imageUrl", "snapshotUrl", "xmlUrl");
        if (StringUtils.isNotEmpty(fileUrl)) {
            return true;
        }
        // 判断原单据是否有文件
        if (mainObject != null) {
            // Last resort: an existing rim_invoice_file row for the main row's serial number.
            String serialNo = mainObject.getString("serial_no");
            return QueryServiceHelper.exists("rim_invoice_file", new QFilter[]{new QFilter("serial_no", "=", serialNo)});
        }
        return false;
    }

    /**
     * A positive orgId wins; otherwise the organisation is looked up by number or tax number, and
     * the request organisation is the final fallback. For example orgId 0 with a tax number known
     * to the tenant returns that organisation.
     */
    private Long getOrgId(Object orgId, String orgNumber, String taxNo) {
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
        // Applies only when originalState is 1, isOriginal is not 'true' and autoSignExpenseStatus
        // is set. That value is a comma list: with '1,30', stored expense status 30 keeps
        // originalState 1, while status 60 or an empty status resets it to 0.
        String originalState = invoiceJson.getString("originalState");
        String autoSignExpenseStatus = invoiceJson.getString("autoSignExpenseStatus");
        String expenseStatus = invoiceJson.getString("expenseStatus");
        if ("1".equals(originalState) && !"true".equals(invoiceJson.getString("isOriginal")) && StringUtils.isNotEmpty(autoSignExpenseStatus)) {
            String[] autoSignExpStatusArray = autoSignExpenseStatus.split(",");
            boolean autoFlag = Arrays.asList(autoSignExpStatusArray).contains(expenseStatus) && StringUtils.isNotEmpty(expenseStatus);
            if (!autoFlag) {
                invoiceJson.put("originalState", "0");
                logger.info("该发票设置的自动签收配置不在指定发票报销状态内，不自动签收");
            }
        }
    }

    /**
     * For a red invoice (negative total) of a red-capable type, finds the blue invoice it offsets
     * and updates its status. Code and number come from originalInvoiceCode and originalInvoiceNo
     * or are extracted from the remark; a 20-character number needs no code. Any exception is
     * logged and swallowed, so the red invoice's own save is not undone by a failure here.
     */
    public void updateInvoiceStatusByRedRemark(Long invoiceType, DynamicObject mainObject, JSONObject invoiceJson) {
        String remark = mainObject.getString("remark");
        BigDecimal totalAmount = mainObject.getBigDecimal("total_amount");
        if (totalAmount.compareTo(BigDecimal.ZERO) >= 0) {
            return;
        }

        if (Arrays.asList(InputInvoiceTypeEnum.getRedInvoiceType()).contains(invoiceType)) {
            String invoiceCode = invoiceJson.getString("originalInvoiceCode");
            String invoiceNo = invoiceJson.getString("originalInvoiceNo");
            if (StringUtils.isNotEmpty(remark)) {
                // Full-width colons are normalised first so the labels searched for in the remark
                // match either colon form.
                remark = remark.replaceAll("：", ":");
                if (StringUtils.isEmpty(invoiceNo)) {
                    invoiceNo = InvoiceConvertUtils.extractRemarkInvoiceCodeAndNo(remark, "号码");
                }

                if (StringUtils.isEmpty(invoiceCode)) {
                    invoiceCode = InvoiceConvertUtils.extractRemarkInvoiceCodeAndNo(remark, "原蓝票代码");
                    if (StringUtils.isEmpty(invoiceCode)) {
                        invoiceCode = InvoiceConvertUtils.extractRemarkInvoiceCodeAndNo(remark, "发票代码");
                    }
                }
            }

            logger.info("红字发票更新对应蓝字发票发票状态-获取的代码，号码:{},{}", invoiceCode, invoiceNo);

            if (StringUtils.isEmpty(invoiceNo)) {
                return;
            }
            try {
                DynamicObject invoice = null;

                QFilter noFilter = new QFilter("invoice_no", "=", invoiceNo);
                QFilter codeFilter = null;
                // Numbers that are not 20 characters long need the invoice code as well; without
                // one the lookup is abandoned.
                if (invoiceNo.length() != 20) {
                    if (StringUtils.isEmpty(invoiceCode)) {
                        return;
                    }
                    codeFilter = new QFilter("invoice_code", "=", invoiceCode);
                }
                // For 20-character numbers codeFilter stays null, which here stands for no code
                // condition, as in the other queries of this class.
                DynamicObject[] invoiceInfos =
                    BusinessDataServiceHelper.load("rim_invoice", "invoice_type, total_amount, invoice_status, invoice_info,authenticate_flag,effective_tax_amount,transport_deduction,deduction_flag,ext_info,agric_handle_status,modifytime,serial_no",
                            new QFilter[] { noFilter, codeFilter });
                if (invoiceInfos.length == 0) {
                    return;
                }
                // Only the first matching blue row is used.
                DynamicObject mainInvoice = invoiceInfos[0];
                String invoiceStatus = mainInvoice.getString("invoice_status");
                // A blue invoice already at status 8 is left alone. Otherwise the red amount is
                // saved on the red-blue relation first, so the relation sum below already includes
                // this red invoice.
                if (!"8".equals(invoiceStatus)) {

                    DynamicObject redBlueRelation = getRedBlueRelationDynamic(invoiceCode, invoiceNo, invoiceJson);
                    redBlueRelation.set("red_total_amount", totalAmount);
                    SaveServiceHelper.save(new DynamicObject[] { redBlueRelation });

                    // The blue invoice's detail row is found through its own type and serial
                    // number; invoice stays null when none exists, and the detail updates below
                    // are skipped.
                    Long blueInvoiceType = mainInvoice.getDynamicObject("invoice_type").getLong("id");
                    String entityName = InputInvoiceTypeEnum.getEntity(blueInvoiceType);

                    String serialNo = mainInvoice.getString("serial_no");
                    QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
                    DynamicObject entityObj = QueryServiceHelper.queryOne(entityName, "id", new QFilter[]{serialFilter});
                    if (entityObj != null) {
                        invoice = BusinessDataServiceHelper.loadSingle(entityObj.get("id"), entityName);
                    }

                    BigDecimal blueTotalAmount = mainInvoice.getBigDecimal("total_amount");
                    String invoiceInfo = mainInvoice.getString("invoice_info");
                    // Example: blue 100.00 with this red -100.00 sums to 0, status 8. With red
                    // -40.00 the sum is 60.00, status 7, and all red amounts related to this blue
                    // number are then added: if an earlier red -60.00 is stored, -100.00 plus
                    // 100.00 is 0 and the status becomes 8 after all.
                    if (blueTotalAmount.add(totalAmount).compareTo(BigDecimal.ZERO) <= 0) {
                        invoiceStatus = "8";
                    }else if (blueTotalAmount.add(totalAmount).compareTo(BigDecimal.ZERO) > 0) {
                        invoiceStatus = "7";
                        // 查红蓝发票关系表，计算红字总额
                        QFilter blueNoFilter = new QFilter("blue_invoice_no", "=", invoiceNo);
                        QFilter blueCodeFilter = null;
                        // 发票号码长度不等于20说明发票代码肯定不为空
                        if (StringUtils.isNotEmpty(invoiceNo) && invoiceNo.length() != 20) {
                            blueCodeFilter = new QFilter("blue_invoice_code", "=", invoiceCode);
                        }
                        DynamicObjectCollection relations = QueryServiceHelper.query("rim_redblue_relation",
                                "red_total_amount", new QFilter[] { blueNoFilter, blueCodeFilter });
                        if (relations.size() > 0) {
                            BigDecimal redTotalAmountSum = relations.stream().map(m -> m.getBigDecimal("red_total_amount"))
                                    .reduce(BigDecimal.ZERO, BigDecimal::add);
                            if (redTotalAmountSum.add(blueTotalAmount).compareTo(BigDecimal.ZERO) <= 0) {
                                invoiceStatus = "8";
                            }

                        }
                    }
                    mainInvoice.set("modifytime", new Date());
                    mainInvoice.set("invoice_status", invoiceStatus);

                    // setInvoiceStatusIcon replaces each st_ item in the blue tag string with the
                    // new status.
                    mainInvoice.set("invoice_info", setInvoiceStatusIcon(invoiceInfo, invoiceStatus));
                    // 红字发票，发票状态红冲/作废，置抵扣状态为不抵扣，清空有效抵扣税额
                    if ("8".equals(invoiceStatus)) {
                        // invoiceType here is the red invoice's type parameter. For ordinary
                        // electronic types the deduction value is authenticate_flag when the blue
                        // row has an agricultural handle status, else transport_deduction.
                        if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
                                || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
                            /*校验农产品收购发票状态*/
                            String deductValue;
                            if (StringUtils.isNotEmpty(mainInvoice.getString("agric_handle_status"))) {
                                deductValue = mainInvoice.getString("authenticate_flag");
                            } else {
                                deductValue = mainInvoice.getString("transport_deduction");
                            }
                            // Both blue rows get deduction flag 0; their effective tax amount is
                            // zeroed only when the chosen deduction value is 0 or empty.
                            setRedEffectiveTaxAmount(mainInvoice, deductValue);
                            setRedEffectiveTaxAmount(invoice, deductValue);
                            this.setExtInfo(mainInvoice, InvoiceSaveConstant.EXT_DEDUCTION_FLAG, "0");
                        } else if (InputInvoiceTypeEnum.canDeduction(invoiceType)) {
                            String deductValue = mainInvoice.getString("authenticate_flag");
                            setRedEffectiveTaxAmount(mainInvoice, deductValue);
                            setRedEffectiveTaxAmount(invoice, deductValue);
                            this.setExtInfo(mainInvoice, InvoiceSaveConstant.EXT_DEDUCTION_FLAG, "0");
                        }
                    }
                    SaveServiceHelper.save(new DynamicObject[] { mainInvoice });
                    // After the blue detail row is saved, cached check results for that code and
                    // number are deleted so a later check reads fresh data.
                    if (invoice != null) {
                        invoice.set("invoice_status", invoiceStatus);
                        invoice.set("modifytime", new Date());
                        SaveServiceHelper.save(new DynamicObject[] { invoice });

                        deleteCheckCache(invoiceCode, invoiceNo);
                    }

                    JSONObject logInfo = new JSONObject();
                    logInfo.put("trace", RequestContext.get().getTraceId());
                    logInfo.put("invoiceStatus", invoiceStatus);
                    logInfo.put("operate", ResManager.loadKDString("保存红字发票更新对应蓝票状态", "InvoiceSaveService_3",
                            "imc-rim-common", new Object[]{}));
                    // The log entry is written against the blue serial number but carries the red
                    // invoice's deduction flag and organisation.
                    logInfo.put("deductionFlag", mainObject.getString(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG));
                    Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(mainObject.get("org"));
                    InvoiceLog.insert("save", serialNo, logInfo.toJSONString(), orgId, "", invoiceJson.getString("collect_type"));
                }
            } catch (Exception e) {
                logger.info("红字发票更新对应蓝字发票发票状态失败", e);
            }
        }
    }

    /**
     * Deletes rim_check_result rows by number, adding the code condition only when a code is
     * given.
     */
    private void deleteCheckCache(String invoiceCode, String invoiceNo) {
        QFilter codeFilter = null;
        QFilter filter = new QFilter("invoice_no", "=", invoiceNo);
        if (StringUtils.isNotEmpty(invoiceCode)) {
            codeFilter = new QFilter("invoice_code", "=", invoiceCode);
            filter = filter.and(codeFilter);
        }
        DeleteServiceHelper.delete("rim_check_result", filter.toArray());
    }

    private void setRedEffectiveTaxAmount(DynamicObject dynamicObject, String deductValue) {
        if (dynamicObject == null) {
            return;
        }
        dynamicObject.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, "0");
        if ("0".equals(deductValue) || StringUtils.isEmpty(deductValue)) {
            // 不可抵扣或可抵扣不抵扣类型
            dynamicObject.set("effective_tax_amount", BigDecimal.ZERO);
        }
    }

    /**
     * Looks up an existing relation for this blue and red pair so a repeated save of the same red
     * invoice updates one row instead of adding another, which keeps the red sum from counting it
     * twice. Code conditions apply only to numbers that are not 20 characters; a new unsaved
     * relation is returned when none matches.
     */
    private DynamicObject getRedBlueRelationDynamic(String blueInvoiceCode, String blueInvoiceNo, JSONObject invoiceJson) {

        String redInvoiceCode = invoiceJson.getString("invoiceCode");
        String redInvoiceNo = invoiceJson.getString("invoiceNo");

        QFilter blueCodeFilter = null;
        if (StringUtils.isNotEmpty(blueInvoiceNo) && blueInvoiceNo.length() != 20) {
            blueCodeFilter = new QFilter("blue_invoice_code", "=", blueInvoiceCode);
        }

        QFilter redCodeFilter = null;
        if (StringUtils.isNotEmpty(redInvoiceNo) && redInvoiceNo.length() != 20) {
            redCodeFilter = new QFilter("red_invoice_code", "=", redInvoiceCode);
        }
        QFilter blueNoFilter = new QFilter("blue_invoice_no", "=", blueInvoiceNo);
        QFilter redNoFilter = new QFilter("red_invoice_no", "=", redInvoiceNo);
        DynamicObject[] relations = BusinessDataServiceHelper.load("rim_redblue_relation", MetadataUtil.getFields("rim_redblue_relation"), new QFilter [] {blueCodeFilter, blueNoFilter, redCodeFilter, redNoFilter});
        if (relations.length > 0) {
            return relations[0];
        }
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("rim_redblue_relation");
        relation.set("blue_invoice_code", blueInvoiceCode);
        relation.set("blue_invoice_no", blueInvoiceNo);
        relation.set("red_invoice_code", redInvoiceCode);
        relation.set("red_invoice_no", redInvoiceNo);
        return relation;
    }

    /**
     * Rebuilds the comma-terminated tag string: empty items drop out and any item containing st_
     * becomes st_ plus the new status. For example 'ty_X,st_0,ex_1,' with status 8 gives
     * 'ty_X,st_8,ex_1,'. An empty input yields an empty string, so no st_ item is added.
     */
    private String setInvoiceStatusIcon(String invoiceInfo, String invoiceStatus) {

        StringBuilder infoString = new StringBuilder();
        if (StringUtils.isNotEmpty(invoiceInfo)) {
            String[] info = invoiceInfo.split(",");
            for (String str : info) {
                // 过滤已配置状态值
                if (StringUtils.isEmpty(str)) {
                    continue;
                }
                if (str.contains("st_")) {
                    str = "st_" + invoiceStatus;
                }
                infoString.append(str).append(',');
            }
        }
        return infoString.toString();
    }

    /**
     * For check-required types other than used car, air electronic and train electronic, a buyer
     * tax number that VerifyUtil does not accept as a company's sets the cached flag to 0. It
     * never sets 1, and it overwrites a cached flag only with 0.
     */
    private void setPersonInvoiceDeductionFlag(DynamicObject mainObject) {
        if (InputInvoiceTypeEnum.needCheck(invoiceType)
                && !InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)
                && !InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)
                && !InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)
        ) {
            boolean isCompanyTaxNo = VerifyUtil.isComapnyTaxNo(mainObject.getString("buyer_tax_no"));
            if (!isCompanyTaxNo) {
                calculateDeductionFlag = "0";
            }
        }
    }

    @Deprecated
    private void setDiscountInfo(Long invoiceType, JSONObject invoiceJson, DynamicObject mainObject) {
    }

    /**
     * Same locking as save with the same lock name, so both entry points exclude each other for
     * one invoice; the result is tagged SAVE_METHOD_SAVEUNCHECK.
     */
    public InvoiceSaveResult saveUncheckInvoice(JSONObject invoiceJson, String recource) {

        String lockKey = getLockKey(invoiceJson);

        if (!StringUtils.isEmpty(lockKey)) {

            try (DLock lock = DLock.create("rim.invoiceSave" + lockKey, "saveInvoice")) {
                if (!lock.tryLock(100)) {
                    logger.info("同一发票不能并发入库{}", lockKey);
                    throw new MsgException(ErrorType.REPEAT_SAVE_INVOICE.getCode(), ErrorType.REPEAT_SAVE_INVOICE.getName(), lockKey);
                }
                InvoiceSaveResult result = saveUncheckInvoiceNew(invoiceJson, recource);
                result.setInvoiceUniqueKey(lockKey);
                result.setSaveMethod(InvoiceSaveConstant.SAVE_METHOD_SAVEUNCHECK);
                return result;
            }

        }
        InvoiceSaveResult result = saveUncheckInvoiceNew(invoiceJson, recource);
        result.setSaveMethod(InvoiceSaveConstant.SAVE_METHOD_SAVEUNCHECK);
        return result;
    }

    /**
     * Saves an invoice that has not passed checking. It searches the main table by tenant, type,
     * code and number; without a match it builds new unchecked, main and detail rows, otherwise it
     * updates the unchecked row and, depending on check, delete and expense status, the main and
     * detail rows. History rows, the EK hooks, a log entry and file tasks surround both paths.
     */
    private InvoiceSaveResult saveUncheckInvoiceNew(JSONObject invoiceJson, String recource) {
        /**
         * 新增和修改未查验表和主表发票
         */
        try (TXHandle txHandle = TX.required()){
            try {
                logger.info("发票save的saveUncheckInvoice："+ invoiceJson);
                long start_time=System.currentTimeMillis();
                // The same early normalisation as saveInvoice, without setDefaultValue and the
                // all-zero buyer tax number step.
                InvoiceConvertUtils.removeEleInvoiceCode(invoiceType,invoiceJson);
                setReplaceOrgFlag(invoiceJson);
                setBuyerTaxNoEle(invoiceJson);
                InvoiceSaveResult saveResult=new InvoiceSaveResult();
                String tenantNo=TenantUtils.getTenantNo();
                // With config save_uncheck 0, unless the caller already asked for delete 2, the
                // invoice is stored with delete 3 and saving is forbidden, which withholds the
                // user and organisation relations through isAllowSave.
                String save_uncheck = RimConfigUtils.getConfig("save_uncheck");
                if("0".equals(save_uncheck) && !"2".equals(invoiceJson.getString("delete"))){
                    invoiceJson.put("delete","3");
                    invoiceJson.put("forbid_save","1");
                }
                if("2".equals(invoiceJson.getString("delete"))){
                    invoiceJson.put("forbid_save","1");
                }
                // getOrgId caches its answer in newOrgId, so the later organisation lookups in
                // this call return the same id.
                Long orgId=getOrgId(invoiceJson);
                String userId=getOperateUser(invoiceJson);
                // A fresh serial number is the default and the JSON serialNo replaces it; each
                // path then replaces it again, the new path through setSerialNo and the existing
                // path with the stored serial.
                String serialNo=UUID.randomUUIDZero();
                if(StringUtils.isNotEmpty(invoiceJson.getString("serialNo"))){
                    serialNo =invoiceJson.getString("serialNo");
                }
                boolean newFlag=false;
                String invoiceCode=invoiceJson.getString("invoiceCode");
                String invoiceNo=invoiceJson.getString("invoiceNo");
                String awsType = invoiceJson.getString("invoiceType");
                // The invoiceType field is overwritten from the JSON type, so every helper called
                // afterwards, and later calls on this instance, use this value.
                invoiceType= InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);

                //查询账套下还有没有重复的发票
                QFilter tenantFilter= new QFilter("tenant_no","=",tenantNo);
                QFilter typeFilter = new QFilter("invoice_type","=",invoiceType);
                QFilter invoiceCodeFilter = new QFilter("invoice_code","=", StringUtils.trimToEmpty(invoiceCode));
                // Electronic types match on number and any electronic type, because the stored
                // type may differ; an invoice stored as one electronic type and sent again as
                // another still counts as existing.
                if(InputInvoiceTypeEnum.isEleInvoice(invoiceType)) {
                    //电子发票不判断发票代码
                    invoiceCodeFilter = null;
                    //电子票类型可能会改变，只要在电子类型中就算重复
                    typeFilter = new QFilter("invoice_type", "in", InputInvoiceTypeEnum.getEleInvoice());
                }
                QFilter invoiceNoFilter = new QFilter("invoice_no","=",invoiceNo);
                // At most 100 ids are fetched, and only the first is used later.
                List<Object> idlist = QueryServiceHelper.queryPrimaryKeys("rim_invoice", new QFilter[]{tenantFilter, invoiceCodeFilter, invoiceNoFilter, typeFilter}, null, 100);
                // check_result is '[errcode]description', for example errcode E1 with description
                // X gives '[E1]X', cut to 300 characters; a missing errcode still gives '[]'. The
                // description comes from CheckContant when it knows the code, else from the JSON.
                String checkDescription = CheckContant.getCheckResultDesc(invoiceJson.getString("errcode"));
                if(StringUtils.isEmpty(checkDescription) && StringUtils.isNotEmpty(invoiceJson.getString("description"))){
                    checkDescription = invoiceJson.getString("description");
                }
                String checkResult="["+ StringUtils.trimToEmpty(invoiceJson.getString("errcode"))+"]"+checkDescription;
                String file_name = invoiceJson.getString("fileName");
                // Long file names keep their last 50 characters, so a 60-character name loses its
                // first 10.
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
                // New-invoice path: the unchecked row is built first, then a main row and a detail
                // row, all sharing one serial number.
                if (CollectionUtils.isEmpty(idlist)) {
                    logger.info("新票，代码：{} 号码：{}  类型：{}", invoiceCode,invoiceNo,invoiceType);
                    newFlag=true;
                    DynamicObject invoiceDynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice_uncheck");
                    invoiceDynamicObject.set("tenant_no", tenantNo);
                    invoiceDynamicObject.set("org", orgId);
                    invoiceDynamicObject.set("creater", userId);
                    //serialNo
                    setSerialNo(invoiceJson, invoiceDynamicObject);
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
                    // A new unchecked row starts with expense status 1 and delete 1; a missing
                    // checkStatus becomes 2.
                    invoiceDynamicObject.set("expense_status", "1");
                    String checkStatus = invoiceJson.getString("checkStatus");
                    if(StringUtils.isEmpty(checkStatus)){
                        checkStatus="2";
                    }
                    invoiceDynamicObject.set("check_status", checkStatus);
                    invoiceDynamicObject.set("resource", recource);
                    invoiceDynamicObject.set("collect_type", invoiceJson.getString("collect_type"));
                    invoiceDynamicObject.set("delete", "1");
                    invoiceDynamicObject.set("create_time", new Date());
                    invoiceDynamicObject.set("update_time", new Date());

                    // company_seal takes the JSON value when present, else 0; continuous_no is 1
                    // only when continuousNo is 1.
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
                    // isRevise 2 in the JSON marks the row revised with 1; otherwise a missing
                    // value becomes 0.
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
                    // The tag string is built first so that, when the JSON says originalState 1,
                    // or_0 can be rewritten to or_1.
                    setMainInvoiceInfo(invoiceDynamicObject);
                    String invoice_info = invoiceDynamicObject.getString("invoice_info");
                    String originalState = invoiceJson.getString("originalState");
                    if (StringUtils.isNotEmpty(invoice_info) && "1".equals(originalState)) {
                        invoice_info = invoice_info.replaceAll("or_0", "or_1");
                        invoiceDynamicObject.set("invoice_info", invoice_info);
                    }
                    // History rows are created from the unchecked row now and saved together with
                    // the main row's history later.
                    Map<String, String> oldMap = InvoiceHisSaveService.dynamicObjectToMap(invoiceDynamicObject);
                    List<DynamicObject> hisList = InvoiceHisSaveService.createDynamicObject(oldMap, invoiceDynamicObject);
                    //保存发票到主表
                    DynamicObject mainDynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
                    mainDynamicObject.set("tenant_no", tenantNo);
                    // setOrgAndTaxOrg sets org and tax_org, and org is set once more from the
                    // cached orgId.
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
                    // A null createTime makes setDelete leave the createtime set just above.
                    setDelete(invoiceJson, mainDynamicObject,null);
                    if ("2".equals(invoiceJson.getString("isRevise"))) {
                        mainDynamicObject.set("is_revise", "1");
                    } else if (mainDynamicObject.get("is_revise") == null) {
                        mainDynamicObject.set("is_revise", "0");
                    }
                    // Relations are added only when saving is allowed; with needUserRelation 0,
                    // set by notSetUserRelationIfExist, setUserAndOrg still records the
                    // organisation entry but no user entry.
                    if (isAllowSave(invoiceJson)) {
                        setUserAndOrg(userId, String.valueOf(orgId), getRimUser(invoiceJson), mainDynamicObject, needUserRelation(invoiceJson));
                    }
                    String expense_status = mainDynamicObject.getString("expense_status");
                    invoiceJson.put("expenseStatus", expense_status);

                    // expenseStatus is 1 here, so setAutoOriginalState keeps originalState 1 only
                    // when 1 is in the autoSignExpenseStatus list.
                    setAutoOriginalState(invoiceJson);
                    setMainFieldValue(invoiceJson, mainDynamicObject);
                    mainDynamicObject.set("invoice_status", invoiceJson.getString("invoiceStatus"));

                    Map<String, String> mainOldMap = null;
                    // A new main row gets its id here, before history is taken, so the history
                    // rows and the result can refer to it; isNewInvoice lets
                    // setDeductionFieldValue still treat the row as new although its id is now
                    // set.
                    if (checkIdIsNull(mainDynamicObject.getPkValue())) {
                        invoiceJson.put("isNewInvoice", "1");
                        mainDynamicObject.set("id", ORM.create().genLongId(mainDynamicObject.getDataEntityType().getName()));
                        mainOldMap = InvoiceHisSaveService.dynamicObjectToMap(mainDynamicObject);
                    } else {
                        mainOldMap = InvoiceHisSaveService.dynamicObjectToMap(mainDynamicObject);
                    }
                    setDeductionFieldValue(invoiceType,mainDynamicObject,invoiceJson);

                    invoiceJson.put("transportDeduction",mainDynamicObject.getString("transport_deduction"));
                    // Same order as in saveInvoice: the person check may fix the cached flag at 0
                    // before setDeductionFlag uses it.
                    setPersonInvoiceDeductionFlag(mainDynamicObject);
                    setDeductionFlag(invoiceJson,mainDynamicObject);
                    mainDynamicObject.set("modifytime", new Date());
                    setMainInvoiceInfo(mainDynamicObject);
                    invoiceJson.put("invoice_info",mainDynamicObject.getString("invoice_info"));
                    saveResult.setMainId(mainDynamicObject.get("id"));
                    saveResult.setInvoiceInfo(invoiceJson.getString("invoice_info"));
                    hisList.addAll(InvoiceHisSaveService.createDynamicObject(mainOldMap, mainDynamicObject));
                    // Snapshot generation is wanted when no snapshot URL came, unless synConvert
                    // ran or the type is air or train electronic.
                    String snapshotUrl = invoiceJson.getString("snapshotUrl");
                    boolean createGen=false;
                    String xmlUrl = invoiceJson.getString("xmlUrl");
                    if(StringUtils.isEmpty(snapshotUrl)){
                        createGen=true;
                    }

                    boolean synConvert = synConvert(invoiceJson, serialNo);
                    if(synConvert || InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)){
                        //同步转换或航空、火车电子票不生成快照
                        createGen=false;
                    }
                    // Mail sources save files in this thread; an http snapshot is queued and the
                    // runner started immediately, and other URLs are saved now through
                    // FileSaveTask.
                    if (fromMail) {
                        FileSaveTask fileSaveTask = new FileSaveTask(RequestContext.get(), serialNo, invoiceJson);
                        fileSaveTask.call();
                    }else if(!synConvert && ( StringUtils.isNotEmpty(snapshotUrl) || StringUtils.isNotEmpty(xmlUrl))){
                        if (StringUtils.isNotEmpty(snapshotUrl) && snapshotUrl.startsWith("http")) {
                            FileHandleService service = FileHandleService.newInstance(FileHandleService.DOWN_TYPE_DOWN);
                            service.insert(serialNo, invoiceJson);
                            FileHandleService.startDownAwsFile("0");

                        } else {
                            FileSaveTask fileSaveTask = new FileSaveTask(RequestContext.get(), serialNo, invoiceJson);
                            fileSaveTask.call();
                        }
                    }
                    // The generation task on this path carries the incoming JSON, whereas
                    // dealSaveFile sends converted detail data.
                    if(createGen) {
                        FileHandleService service = FileHandleService.newInstance(FileHandleService.DOWN_TYPE_GEN);
                        service.insert(serialNo, invoiceJson);
                        startDown = true;
                    }
                    setDiscountInfo(invoiceType,invoiceJson,mainDynamicObject);

                    // The detail row is found or created after the main row; setDeductionFlag runs
                    // on it before setInvoiceFieldValue and reuses the flag cached from the main
                    // row.
                    DynamicObject invoiceObject = getInvoiceDynamicObject(invoiceJson);
                    setDeductionFlag(invoiceJson,invoiceObject);
                    setInvoiceFieldValue(invoiceJson, invoiceObject);
                    setDeductionFieldValue(invoiceType,invoiceObject,invoiceJson);
                    invoiceObject.set("org", orgId);
                    invoiceObject.set("creator", userId);

                    invoiceObject.set("org_id", orgId);
                    invoiceObject.set("creator_id", userId);
                    setSerialNo(mainDynamicObject,invoiceObject);

                    // The detail map is taken now, but ext_info is added after the main row is
                    // saved, so invoice_detail_tag carries the main row's final ext_info.
                    Map<String, Object> detailMap = DynamicObjectUtil.dynamicObjectToMap(invoiceObject);
                    JSONObject detailMapJson = new JSONObject();
                    JSONObject fileMap = new JSONObject();
                    // fileMap copies the file URLs, original type and image geometry from the JSON
                    // into the detail tag stored on the unchecked row.
                    fileMap.put("pdf_url", CommonUtils.getPdfUrl(invoiceJson));
                    fileMap.put("ofd_url", invoiceJson.getString("ofdUrl"));
                    fileMap.put("image_url", invoiceJson.getString("imageUrl"));
                    fileMap.put("snapshot_url", invoiceJson.getString("snapshotUrl"));
                    fileMap.put("original_type", invoiceJson.getString("fileType"));
                    fileMap.put("xml_url", invoiceJson.getString("xmlUrl"));
                    fileMap.put("region", invoiceJson.get("region"));
                    fileMap.put("rotation_angle", invoiceJson.get("rotationAngle"));
                    fileMap.put("pixel", invoiceJson.get("pixel"));
                    // These run on the main row before the EK hook so the hook sees the final file
                    // type, available amount and signing state.
                    setExtFileType(invoiceJson,mainDynamicObject);
                    setRemainAvailableAmount(mainDynamicObject,invoiceType,invoiceJson);
                    setAutoSignEleInvoice(invoiceJson,mainDynamicObject);
                    //执行ek插件服务
                    ekService.beforeSave(mainDynamicObject,invoiceObject,invoiceJson);
                    setMUNumber(invoiceJson,mainDynamicObject);
                    setXbrlFlag(invoiceJson,mainDynamicObject);

                    // Air electronic invoices take invoice_amount from the detail object, as in
                    // saveInvoice.
                    if(InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType))
                        mainDynamicObject.set("invoice_amount",invoiceObject.get("invoice_amount"));
                    // Save order: main row, history rows, unchecked row with its detail tag, then
                    // the detail row.
                    SaveServiceHelper.save(new DynamicObject[]{mainDynamicObject});
                    SaveServiceHelper.save(hisList.toArray(new DynamicObject[hisList.size()]));
                    invoiceDynamicObject.set("invoice_info",mainDynamicObject.getString("invoice_info"));
                    detailMap.put("ext_info", mainDynamicObject.getString("ext_info"));
                    detailMapJson.put("detail", detailMap);
                    detailMapJson.put("file", fileMap);
                    detailMapJson.put("fileType", FileUtils.getFileType(invoiceJson.getString("fileName")));
                    invoiceDynamicObject.set("invoice_detail_tag", detailMapJson.toJSONString());
                    // With automatic signing on, an electronic type with a file name has or_0
                    // rewritten to or_1 in the unchecked row's tag string.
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

                    // Existing-invoice path: the first matching main row is updated in place;
                    // mainNormalFlag and mainExpenseStatus record delete 1 and expense status 1
                    // before anything changes.
                    DynamicObject mainInvoice = mainDynamicObjectsTemp[0];

                    boolean mainNormalFlag = "1".equals(mainInvoice.getString("delete"));

                    boolean mainExpenseStatus="1".equals(mainInvoice.getString("expense_status"));

                    String isSaleListInvoice = invoiceJson.getString("isSaleListInvoice");
                    String salelist_complete = mainInvoice.getString("salelist_complete");

                    // A missing salelist_complete becomes 1 for non-sale-list invoices; a stored
                    // value is left.
                    if(StringUtils.isEmpty(salelist_complete) && !"1".equals(isSaleListInvoice)){
                        mainInvoice.set("salelist_complete", "1");
                    }

                    serialNo = mainInvoice.getString("serial_no");

                    // false means the owner rule forbids this collector, and then no user or
                    // organisation relation is added on this path.
                    boolean saveUserRelationFlag = saveInvoiceOwnerTemp(invoiceJson, mainInvoice);
                    logger.info("saveUserRelationFlag:{}", saveUserRelationFlag);

                    if (isAllowSave(invoiceJson) && saveUserRelationFlag) {
                        setUserAndOrg(userId, String.valueOf(orgId), getRimUser(invoiceJson), mainInvoice, needUserRelation(invoiceJson));
                    }
                    // History rows for the main row are created before its fields are updated from
                    // the JSON.
                    Map<String, String> oldMap = InvoiceHisSaveService.dynamicObjectToMap(mainInvoice);
                    List<DynamicObject> hisList = InvoiceHisSaveService.createDynamicObject(oldMap, mainInvoice);

                    //查询是否具备未查验对象
                    QFilter serialNoFilter = new QFilter("serial_no", "=", mainInvoice.getString("serial_no"));
                    // The unchecked row is found by tenant and the main row's serial number; a new
                    // one is created when none exists.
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
                    // overrideOrg decides whether the unchecked row's org is replaced; see that
                    // method for the rules.
                    if(overrideOrg(uncheckInvoice,invoiceJson)) {
                        uncheckInvoice.set("org", orgId);
                    }
                    uncheckInvoice.set("creater", userId);
                    uncheckInvoice.set("serial_no", serialNo);
                    uncheckInvoice.set("invoice_type", invoiceType);
                    uncheckInvoice.set("invoice_code", invoiceCode);
                    uncheckInvoice.set("invoice_no", invoiceNo);
                    // Air electronic invoices take their date from issueDate, the others from
                    // invoiceDate.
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
                    // Starts at 1 and then copies the main row's expense status when it has one.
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
                    // create_time is set only once, so an updated unchecked row keeps its first
                    // creation time.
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

                    // The main row's expense status feeds both setAutoOriginalState and the
                    // canModify check below.
                    String expenseStatus = mainInvoice.getString("expense_status");
                    invoiceJson.put("expenseStatus", expenseStatus);

                    setAutoOriginalState(invoiceJson);
                    // setMainFieldValue updates the loaded main row in memory; the early-return
                    // path below reloads the row, so these changes are dropped there.
                    setMainFieldValue(invoiceJson, mainInvoice);

                    String invoice_info = uncheckInvoice.getString("invoice_info");
                    String originalState = invoiceJson.getString("originalState");
                    if (StringUtils.isNotEmpty(invoice_info) && "1".equals(originalState)) {
                        invoice_info = invoice_info.replaceAll("or_0", "or_1");
                        uncheckInvoice.set("invoice_info", invoice_info);
                    }

                    String snapshotUrl = invoiceJson.getString("snapshotUrl");
                    String xmlUrl = invoiceJson.getString("xmlUrl");
                    // newFlag is always false on this path, so any snapshot or XML URL moves the
                    // current file record to history with the main row's original state.
                    if (!newFlag && (StringUtils.isNotEmpty(snapshotUrl) || StringUtils.isNotEmpty(xmlUrl))) {
                        String prevOriginalState = mainInvoice.getString("original_state");
                        markCurrentFileInfo(mainInvoice,prevOriginalState);
                    }

                    // File work happens only while the main row is not checked. An XML URL without
                    // a snapshot asks for generation, as do a missing snapshot and XML URL, except
                    // for air and train electronic types.
                    if(!"1".equals(mainInvoice.getString("check_status"))){
                        boolean createGen =false;
                        if(!synConvert(invoiceJson, serialNo) && (StringUtils.isNotEmpty(snapshotUrl) || StringUtils.isNotEmpty(xmlUrl))){
                            if (StringUtils.isNotEmpty(xmlUrl) && StringUtils.isEmpty(snapshotUrl)) {
                                createGen = true;
                            }
                            // The queue branch is skipped for mail sources, which save the file
                            // now through FileSaveTask instead.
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
                    // from the sync source. On this path the history rows, the afterSave hook and
                    // the InvoiceLog entry at the end of the method are never run; a queued
                    // generation still starts the download.
                    if (!canModify(expenseStatus,invoiceJson) || updateFlagForAws) {
                        logger.info("修改过，并且来源是aws同步，或已用发票不能修改serialno：{}", mainInvoice.getString("serial_no"));
                        // The main row is reloaded to drop the in-memory changes made above; only
                        // the xbrl marker and, for a checked row whose stored delete was not 1,
                        // the delete flag and relations are written.
                        DynamicObject[] mainObjs1 = BusinessDataServiceHelper.load(
                                idlist.toArray(), EntityMetadataCache.getDataEntityType("rim_invoice"));
                        mainInvoice = mainObjs1[0];

                        setXbrlFlag(invoiceJson,mainInvoice);
                        // A checked row whose stored delete was not 1 gets delete 1 or 2 by
                        // isAllowSave, the current org_id and, when allowed, the relations.
                        if(!mainNormalFlag && "1".equals(mainInvoice.getString("check_status"))){
                            setMainDel(invoiceJson,mainInvoice,saveUserRelationFlag);
                            SaveServiceHelper.save(new DynamicObject[]{mainInvoice});
                        }

                        // The unchecked row is still updated with a fresh detail tag, so it shows
                        // the incoming data even though the main row is kept.
                        setDetailMapJson(invoiceJson, uncheckInvoice, mainInvoice);
                        SaveServiceHelper.save(new DynamicObject[]{uncheckInvoice});
                        if (startDown) {
                            FileHandleService.startDownAwsFile("0");
                        }
                        // true makes dbResult attach the unchecked id found by code and number.
                        return dbResult(mainInvoice, invoiceJson, true);
                    }

                    // Normal update path: main fields are overwritten from the JSON, keeping
                    // resource and expense status when they are already set.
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
                        // For the main row purchaserName is preferred over buyerName, while the
                        // unchecked row prefers buyerName.
                        mainInvoice.set("buyer_name", getJSONValue(invoiceJson,String.class,"purchaserName","buyerName"));
                        mainInvoice.set("buyer_tax_no", invoiceJson.getString("buyerTaxNo"));

                    }
                    mainInvoice.set("source_area", invoiceJson.getString("sourceArea"));
                    mainInvoice.set("dest_area", invoiceJson.getString("destArea"));
                    if(StringUtils.isEmpty(mainInvoice.getString("expense_status"))){
                        mainInvoice.set("expense_status", "1");
                    }
                    mainInvoice.set("check_result", checkResult);
                    if(StringUtils.isEmpty(mainInvoice.getString("resource"))){
                        mainInvoice.set("resource", recource);
                    }
                    // createtime becomes now unless the stored delete is 1; see setDelete for how
                    // the delete flag is chosen.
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
                    // Tax Excel imports take invoice_status directly from the JSON when it is not
                    // blank.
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
                    // The unchecked tag string may have or_0 rewritten to or_1 before
                    // invoice_detail_tag is written.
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

                    // The unchecked row is saved before its history rows are created, so they
                    // reflect the saved state and id.
                    SaveServiceHelper.save(new DynamicObject[]{uncheckInvoice});
                    saveResult.setUnCheckId(uncheckInvoice.get("id"));
                    Map<String, String> uncheckOldMap = InvoiceHisSaveService.dynamicObjectToMap(uncheckInvoice);
                    hisList.addAll(InvoiceHisSaveService.createDynamicObject(uncheckOldMap, uncheckInvoice));

                    // An unchecked main row is saved with check status 2 together with the detail
                    // row by saveMainInvoice. A checked main row is reloaded so its checked data
                    // is not replaced; what is saved then depends on mainNormalFlag and
                    // mainExpenseStatus.
                    if(!"1".equals(mainInvoice.getString("check_status"))){
                        saveMainInvoice(mainInvoice,invoiceObject,invoiceJson,saveResult);
                    }else{
                        //已查验的发票不更新差异数据
                        logger.info("{}发票存在已验数据", getBillNo(invoiceJson));
                        DynamicObject[] mainObjs = BusinessDataServiceHelper.load(
                                idlist.toArray(), EntityMetadataCache.getDataEntityType("rim_invoice"));
                        DynamicObject mainObj = mainObjs[0];
                        // setAutoSignEleInvoice and the amount copy act on mainInvoice, which on
                        // this branch is saved only when the stored delete was not 1 and the
                        // expense status was 1.
                        setAutoSignEleInvoice(invoiceJson,mainInvoice);
                        if(InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType))
                            mainInvoice.set("invoice_amount",invoiceObject.get("invoice_amount"));
                        // Stored delete 1: only relations are refreshed on the reloaded row.
                        // Otherwise expense status 1 saves the modified main and detail rows, and
                        // any other status restores delete 1 and org_id on the reloaded row.
                        if(mainNormalFlag) {
                            if (isAllowSave(invoiceJson) && saveUserRelationFlag) {
                                setUserAndOrg(userId, String.valueOf(orgId), getRimUser(invoiceJson), mainObj, needUserRelation(invoiceJson));
                            }
                            SaveServiceHelper.save(new DynamicObject[]{mainObj});
                        }else{
                            if(InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType))
                                mainInvoice.set("invoice_amount",invoiceObject.get("invoice_amount"));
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
                    // History rows from the main and unchecked snapshots are saved last.
                    SaveServiceHelper.save(hisList.toArray(new DynamicObject[hisList.size()]));
                }
                // Common tail of both paths: the result gets serial number, new flag, tenant and
                // type, and the JSON carries serialNo back to the caller.
                saveResult.setSerialNo(serialNo);
                saveResult.setNewFlag(newFlag);
                saveResult.setTenantNo(tenantNo);
                saveResult.setInvoiceType(invoiceType);
                invoiceJson.put("serialNo",serialNo);
                saveResult.setInvoiceInfo(invoiceJson.getString("invoice_info"));
                saveResult.setInvoiceJson(invoiceJson);
                ekService.afterSave(saveResult);
                logger.info(invoiceJson.getString("fileName") + "第" + invoiceJson.getString("fileIndex") + "页，InvoiceSaveService.saveUncheckInvoice统计信息:" + serialNo + ",耗时：" + (System.currentTimeMillis() - start_time));
                // The log text marks this save as unchecked.
                InvoiceLog.insert("save", serialNo, "未查验", orgId, invoiceJson.getString("resource"), invoiceJson.getString("collect_type"));
                //同步转换或有待生成的文件时启动文件下载
                if ("true".equals(invoiceJson.getString("synConvert")) || startDown) {
                    FileHandleService.startDownAwsFile("0");
                }
                return saveResult;
            }catch(Throwable e){
                logger.error("发票保存失败",e);
                txHandle.markRollback();
                throw e;
            }
        }
    }

    /**
     * 记录发票持有人临时信息，并按配置校验是否允许重复采集
     */
    public boolean saveInvoiceOwnerTemp(JSONObject invoiceJson, DynamicObject mainDynamicObject) {
        // Without fpzs_pageid no owner rule applies and relations are always allowed.
        String fpzsPageId = invoiceJson.getString("fpzs_pageid");
        if (StringUtils.isEmpty(fpzsPageId)) {
            return true;
        }

        String billType = invoiceJson.getString("billType");
        // The organisation comes from orgId, then org_id, then the request, and selects the verify
        // configuration for this bill type.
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

        // An empty or 3 owner_repeat, or no configured invoice types, skips the rule; so does a
        // row with no collectors yet.
        String ownerRepeatInvoiceType = verifyConfig.getString("owner_repeat_invoicetype");
        if (StringUtils.isEmpty(ownerRepeatInvoiceType)) {
            return true;
        }

        // 无采集人员信息则不校验
        DynamicObjectCollection userEntry = mainDynamicObject.getDynamicObjectCollection("collect_user_entry");
        if (CollectionUtils.isEmpty(userEntry)) {
            return true;
        }

        // isOwner is true when a collect_user_entry row has the same user id and rim_user as this
        // request.
        boolean isOwner = validateOwnerFlag(invoiceJson, userEntry);
        // 先根据流水号查询
        String serialNo = mainDynamicObject.getString("serial_no");
        // The temp row for this serial number is created or refreshed with upload_num 2 for the
        // owner and 1 otherwise, and is saved before the rule is applied.
        DynamicObject tempObj = BusinessDataServiceHelper.loadSingle("rim_invoice_owner_temp", new QFilter[]{new QFilter("serial_no", "=", serialNo)});
        if (tempObj == null) {
            tempObj = BusinessDataServiceHelper.newDynamicObject("rim_invoice_owner_temp");
            tempObj.set("fpzs_pageid", fpzsPageId);
            tempObj.set("createtime", new Date());
            tempObj.set("serial_no", serialNo);
            tempObj.set("is_owner_upload", isOwner ? "0" : "1");
            tempObj.set("upload_num", isOwner ? 2 : 1);
        } else {
            tempObj.set("fpzs_pageid", fpzsPageId);
            tempObj.set("is_owner_upload", isOwner ? "0" : "1");
            tempObj.set("upload_num", isOwner ? 2 : 1);
            tempObj.set("createtime", new Date());
        }
        SaveServiceHelper.save(new DynamicObject[]{tempObj});

        // owner_repeat 0 with the invoice's external type in the list applies owner_type: 0
        // rejects the owner collecting again, 1 rejects anyone else. With owner_type 1 and a
        // different user the result is false, and no relations are added for that user.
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

    /**
     * A row matches only when both the user id and rim_user equal the request's; a missing
     * rim_user in the request counts as 0.
     */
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
                if (pk.equals(userId) && rim_user.equals(rimUser)) {
                    isOwner = true;
                    break;
                }
            }
        }
        return isOwner;
    }

    private void setMUNumber(JSONObject invoiceJson, DynamicObject mainDynamicObject) {
        // Only a non-empty MN sets the tag; nothing here clears it back to 0.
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
        // Unlike setAutoSignEleInvoice, this uses the request organisation and only rewrites the
        // tag string: for an electronic type with a file name, or_0 becomes or_1 in invoice_info.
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
            // The bd_invoicetype lookup falls back to InputInvoiceTypeEnum when the query throws;
            // a missing row leaves 0.
            try {
                DynamicObject object = QueryServiceHelper.queryOne("bd_invoicetype", "is_ele_invoice", new QFilter[]{new QFilter("number", "=", awsType)});
                if (object != null) {
                    isEleInvoice = object.getString("is_ele_invoice");
                }
            } catch (Throwable e) {
                isEleInvoice = InputInvoiceTypeEnum.isElectricInvoice(invoiceType) ? "1" : "0";
            }
            if ("1".equals(isEleInvoice) && StringUtils.isNotEmpty(fileName)) {
                String invoice_info = uncheckInvoice.getString("invoice_info");
                if (StringUtils.isNotEmpty(invoice_info)) {
                    invoice_info = invoice_info.replaceAll("or_0", "or_1");
                    uncheckInvoice.set("invoice_info", invoice_info);
                }
            }
        }
    }

    /**
     * Sets delete 1 when saving is allowed and 2 when forbid_save is 1, refreshes org_id, and adds
     * relations only when both saving and the owner rule allow it.
     */
    private void setMainDel(JSONObject invoiceJson, DynamicObject mainInvoice, boolean saveUserRelationFlag) {
        Long orgId = getOrgId(invoiceJson);
        String userId = getOperateUser(invoiceJson);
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

    /**
     * Builds invoice_detail_tag for the unchecked row on the early-return path: detail (the filled
     * detail object with the main row's ext_info), file (URLs and image geometry) and fileType.
     * The detail object is filled but not saved.
     */
    private void setDetailMapJson(JSONObject invoiceJson, DynamicObject uncheckInvoice, DynamicObject mainInvoice) {
        Long orgId = getOrgId(invoiceJson);
        String userId = getOperateUser(invoiceJson);
        DynamicObject invoiceObject = getInvoiceDynamicObject(invoiceJson);
        setInvoiceFieldValue(invoiceJson, invoiceObject);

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
        detailMapJson.put("fileType", FileUtils.getFileType(invoiceJson.getString("fileName")));
        uncheckInvoice.set("invoice_detail_tag", detailMapJson.toJSONString());
    }

    /**
     * Forces check status 2 on the main row, refreshes its file type and signing and saves it,
     * then saves the detail row; the tax import status is applied to the detail row only.
     */
    private void saveMainInvoice(DynamicObject mainInvoice, DynamicObject invoiceObject, JSONObject invoiceJson, InvoiceSaveResult saveResult) {
        mainInvoice.set("check_status", "2");
        mainInvoice.set("modifytime", new Date());
        setDiscountInfo(invoiceType, invoiceJson, mainInvoice);

        setExtFileType(invoiceJson, mainInvoice);
        setAutoSignEleInvoice(invoiceJson, mainInvoice);
        SaveServiceHelper.save(new DynamicObject[]{mainInvoice});

        setDiscountInfo(invoiceType, invoiceJson, invoiceObject);
        setInvoiceStatusTaxImport(invoiceObject, invoiceJson);
        SaveServiceHelper.save(new DynamicObject[]{invoiceObject});
        saveResult.setInvoiceEntity(invoiceObject.getDynamicObjectType().getName());
    }

    /**
     * Answers from stored data when the incoming invoice must not overwrite it. It ensures a file
     * record exists, upgrades the row to an original when the JSON says so, refreshes signing,
     * converts main, detail and file rows through InvoiceConvertService into the result JSON, and
     * calls the EK afterSave hook; returnDBFlag is set.
     */
    public InvoiceSaveResult dbResult(DynamicObject mainInvoice, JSONObject invoiceJson, boolean isUncheck) {
        String originalState = mainInvoice.getString("original_state");
        String currentOriginalState = invoiceJson.getString("originalState");
        String serialNo = mainInvoice.getString("serial_no");
        boolean fileFinishFlag = false;
        DynamicObject fileIdObj = QueryServiceHelper.queryOne("rim_invoice_file", "id", new QFilter[]{new QFilter("serial_no", "=", serialNo)});
        DynamicObject fileObj = null;
        // With no file record, one is filled from the JSON without the isOriginal check and saved;
        // fileFinishFlag stops it from being written again below.
        if (fileIdObj == null) {
            fileObj = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file");
            fileObj.set("serial_no", mainInvoice.getString("serial_no"));
            fileObj.set("update_time", new Date());
            fileObj.set("create_time", new Date());
            // 保存普通文件、原件
            updateInvoiceFile(fileObj, invoiceJson, false);
            setExtFileType(invoiceJson, mainInvoice);
            this.synConvert(invoiceJson, serialNo);
            fileFinishFlag = true;
        } else {
            fileObj = BusinessDataServiceHelper.loadSingle(fileIdObj.get("id"), "rim_invoice_file");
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
            // updateOriginalState reloads the main row by serial number and saves it, so
            // mainInvoice is replaced with that saved copy.
            mainInvoice = this.updateOriginalState(serialNo, invoiceJson);
        }
        setAutoSignEleInvoice(invoiceJson, mainInvoice);
        SaveServiceHelper.update(new DynamicObject[]{mainInvoice});
        String invoiceNo = mainInvoice.getString("invoice_no");
        String invoicCode = mainInvoice.getString("invoice_code");
        // The detail row is looked up again by code and number for the conversion.
        DynamicObject invoiceObject = getInvoiceDynamicObject(invoiceJson);
        Object invoice_type = mainInvoice.get("invoice_type");
        Long invoiceType;
        // invoice_type holds a reference object or a plain Long depending on how the row was
        // built; both give the type id.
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
            // Unchecked callers get the first unchecked id with the same number and code.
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

    /**
     * Like dbResult, but first runs dealSaveFile for the stored row when it has a serial number,
     * starting the runner when tasks were queued; the detail object is given that serial number so
     * file tasks attach to it.
     */
    public InvoiceSaveResult dbResultWithSaveFile(DynamicObject mainObject, JSONObject invoiceJson, boolean isUncheck) {
        String fileSerialNo = mainObject.getString("serial_no");
        if (StringUtils.isNotBlank(fileSerialNo)) {
            DynamicObject invoiceObject = getInvoiceDynamicObject(invoiceJson);
            setSerialNo(mainObject, invoiceObject);
            Long mainInvoiceType = DynamicObjectUtil.getDynamicObjectLongValue(mainObject.get("invoice_type"));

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
        return this.dbResult(mainObject, invoiceJson, isUncheck);
    }

    /**
     * Marks the main row with this serial number as an original, with original_time from
     * originalTime or now and the receiver from the JSON or the current user, rebuilds
     * invoice_info and saves it.
     */
    private DynamicObject updateOriginalState(String serialNo, JSONObject invoiceJson) {
        DynamicObject idObject = QueryServiceHelper.queryOne("rim_invoice", "id", new QFilter[]{new QFilter("serial_no", "=", serialNo)});
        DynamicObject mainInvoice = BusinessDataServiceHelper.loadSingle(idObject.get("id"), "rim_invoice");
        mainInvoice.set("original_state", "1");
        mainInvoice.set("original_time", InvoiceSaveService.getDate(invoiceJson, "originalTime"));
        Long receiver = RequestContext.get().getCurrUserId();
        Long receiverId = TenantUtils.getUserId(invoiceJson.getString("receiver"));
        if (receiverId > 0L) {
            receiver = receiverId;
        }
        mainInvoice.set("receiver", receiver);
        setMainInvoiceInfo(mainInvoice);
        SaveServiceHelper.save(new DynamicObject[]{mainInvoice});
        return mainInvoice;
    }

    /**
     * With needCheckIsOriginal, only a verified original (isOriginal 'true') may overwrite the
     * record. Non-empty URLs replace stored ones, while name, hash, state, angle, region and pixel
     * are overwritten even with empty values.
     */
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

        // Called after the URLs are set so the original type is derived from them.
        FileSaveTask.setFileType(fileObj);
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
            if (invoiceJson.containsKey("invoiceStatus") && StringUtils.isNotBlank(invoiceJson.getString("invoiceStatus"))) {
                invoice.set("invoice_status", invoiceJson.getString("invoiceStatus"));
            }
        }
    }

    /**
     * 根据发票代码号码或流水号判断发票是否已存在
     */
    public boolean isInvoiceExists(JSONObject invoiceJson) {
        // Unchecked input (checkStatus set and not 1) is matched by code, number and the field
        // type; otherwise the serial number comes from getInvoiceDynamicObject. Existence means a
        // main row with that serial number in this tenant.
        String tenantNo = TenantUtils.getTenantNo();
        String serialNo = "";
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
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

        List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rim_invoice", new QFilter[]{tenantFilter, serialFilter},
                null, 100);
        if (!CollectionUtils.isEmpty(idList)) {
            return true;
        }
        return false;
    }

    /**
     * 发票删除标识，1-已删除，2-未删除
     */
    public String setInvoiceFiled(JSONObject invoiceJson) {
        // Same lookup as isInvoiceExists; returns 1 when the first matching main row has delete 1,
        // else 2, including when nothing is found.
        String tenantNo = TenantUtils.getTenantNo();
        String serialNo = "";
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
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
        // True only when the found invoice's collectors include the operating user; rim_user is
        // not compared here. Electronic types ignore the code, as in the save paths.
        String tenantNo = TenantUtils.getTenantNo();
        String userId = getOperateUser(invoiceJson);
        String serialNo = "";
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        if (StringUtils.isNotEmpty(invoiceJson.getString("checkStatus")) && !"1".equals(invoiceJson.getString("checkStatus"))) {
            String invoiceNo = invoiceJson.getString("invoiceNo");
            QFilter invoiceCodeFilter = new QFilter("invoice_code", "=", StringUtils.trimToEmpty(invoiceJson.getString("invoiceCode")));
            QFilter invoiceTypeFilter = new QFilter("invoice_type", "=", this.invoiceType);
            QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceNo);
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
        DynamicObject invoice = mainDynamicObjectsTemp[0];
        DynamicObjectCollection userEntry = invoice.getDynamicObjectCollection("collect_user_entry");
        for (DynamicObject userObj : userEntry) {
            DynamicObject user = userObj.getDynamicObject("collect_user");
            if (null != user) {
                String pk = user.getPkValue() + "";
                if (pk.equals(userId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Loads the main row by the detail row's tenant and serial number, or creates one with
     * billstatus C, expense 1, original 0 and audit 0. For an existing row it copies check status,
     * original state and delete into the JSON. It then applies revise and check status, the owner
     * rule and relations, and the tax-disk owner match.
     */
    public DynamicObject getMainDynamicObject(DynamicObject invoiceObject, JSONObject invoiceJson) {
        String userId = getOperateUser(invoiceJson);
        // The organisation string comes from org_id, then org, then the request; it feeds the
        // relation entries, while the org field itself is later set through getOrgId by
        // setInvoiceValue.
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
            // Removing overrideOrg when the stored org is 0 or less lets the relation step below
            // treat the row like a new one.
            if(prevOrgId <= 0){
                invoiceJson.remove("overrideOrg");
            }
            invoiceJson.put("prev_check_status", mainDynamicObject.getString("check_status"));
            invoiceJson.put("prevOriginalState", mainDynamicObject.getString("original_state"));
            String delete = mainDynamicObject.getString("delete");
            // A stored delete 1 is pushed into the JSON so JSON-based checks see it as well.
            if("1".equals(delete)){
                invoiceJson.put("delete", "1");
            }
            // A row that was unchecked (2) and now passes checking (1) gets a new createtime.
            if("2".equals(invoiceJson.getString("prev_check_status")) && "1".equals(invoiceJson.getString("checkStatus"))){
                mainDynamicObject.set("createtime", new Date());
            }
        }
        // dbReviseFlag keeps the stored revise value before this save changes it; saveInvoice uses
        // it to protect revised non-VAT invoices.
        invoiceJson.put("dbReviseFlag", mainDynamicObject.get("is_revise"));
        if ("2".equals(invoiceJson.getString("isRevise"))) {
            mainDynamicObject.set("is_revise", "1");
        } else if (mainDynamicObject.get("is_revise") == null) {
            mainDynamicObject.set("is_revise", "0");
        }
        String checkStatus = invoiceJson.getString("checkStatus");
        // Check status 1 or 4 overwrites the stored status and clears check_result; for
        // check-required types status 1 also sets check_time once and resets is_revise to 0,
        // except for air electronic invoices already revised.
        if ("1".equals(checkStatus) || "4".equals(checkStatus)) {
            mainDynamicObject.set("check_status", checkStatus);
            mainDynamicObject.set("check_result", "");
            if ("1".equals(checkStatus) && InputInvoiceTypeEnum.needCheck(this.invoiceType)) {
                if(null == mainDynamicObject.get("check_time")) {
                    mainDynamicObject.set("check_time", new Date());
                }
                if(InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(this.invoiceType) && "1".equals(mainDynamicObject.getString("is_revise"))){
                    mainDynamicObject.set("is_revise", "1");
                }else{
                    mainDynamicObject.set("is_revise", "0");
                }
            }
        } else {
            // Any other status is written only when the row has none yet.
            String preCheckStatus = mainDynamicObject.getString("check_status");
            if (StringUtils.isEmpty(preCheckStatus) && StringUtils.isNotEmpty(checkStatus)) {
                mainDynamicObject.set("check_status", checkStatus);
            }
        }
        boolean saveUserRelationFlag = saveInvoiceOwnerTemp(invoiceJson, mainDynamicObject);
        logger.info("saveUserRelationFlag:{}", saveUserRelationFlag);
        // Relations are added for new rows, or when the organisation may be overridden, provided
        // saving is allowed and the owner rule passes.
        if ((newFlag || !"0".equals(invoiceJson.getString("overrideOrg"))) && isAllowSave(invoiceJson) && saveUserRelationFlag) {
            setUserAndOrg(userId, orgId, getRimUser(invoiceJson), mainDynamicObject, needUserRelation(invoiceJson));
        }
        //如果采集类型是税盘下载发票，则根据身份证号匹配人员
        String collectType = invoiceJson.getString("collect_type");
        // Tax-disk collection marks tax_tag 1 and may attach the owning user through the ID
        // number.
        if (CollectTypeEnum.PC_SHUIPAN.getCode().equals(collectType)){
            mainDynamicObject.set("tax_tag" ,"1");
            setOwnerByIDNum(mainDynamicObject, invoiceJson, orgId);
        }
        mainDynamicObject.set("modifytime", new Date());
        return mainDynamicObject;
    }

    /**
     * Active only with the organisation parameter is_down_collectowner. Air electronic invoices
     * (with down_collectowner_type hitting 28) use customerName and customerIdentityNum; train
     * electronic ones (hitting 29) use passengerName and the first of three ID keys.
     */
    private void setOwnerByIDNum(DynamicObject mainDynamicObject, JSONObject invoiceJson, String orgId) {
        logger.info("税局下载发票自动归属个人票夹,组织id:{}", orgId);
        //是否开启了自动归属个人票夹的识别规则
        boolean isDownCollectOwner = SysParamUtil.getSysParamByOrgId(Long.parseLong(orgId), "is_down_collectowner");
        if(!isDownCollectOwner) {
            return;
        }
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceJson.getString("invoiceType"));
        String customerName = "";
        String iDCardNum = "";
        boolean isAirEleHit = SysParamUtil.isHitValue(Long.parseLong(orgId), "down_collectowner_type", "28");
        if (isAirEleHit && InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
            customerName = invoiceJson.getString("customerName");
            iDCardNum = invoiceJson.getString("customerIdentityNum");
        }
        boolean iTrainEleHit = SysParamUtil.isHitValue(Long.parseLong(orgId), "down_collectowner_type", "29");
        if (iTrainEleHit && InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
            customerName = invoiceJson.getString("passengerName");
            // 兼容3个key
            iDCardNum = getJSONValue(invoiceJson, String.class, "idNumber", "customerIdentityNum", "customeridentityNum");
        }
        // IDs shorter than 10 characters are skipped, which keeps the 6-character prefix and
        // 4-character suffix below in range.
        if (StringUtils.isEmpty(customerName) || StringUtils.isEmpty(iDCardNum) || iDCardNum.length()< 10) {
            return;
        }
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
            // Users with exactly that name match when the first 6 and last 4 ID characters agree:
            // an ID starting 123456 and ending 7890 matches any user ID with the same start and
            // end, whatever lies between. The first match wins.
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
        // The matched user gets its organisation refreshed when an entry for the same user and
        // rim_user exists, else a new collector entry with the current time.
        DynamicObjectCollection userEntry = mainDynamicObject.getDynamicObjectCollection("collect_user_entry");
        boolean curUserFlag = false;
        if (!CollectionUtils.isEmpty(userEntry)) {
            for (DynamicObject userObj : userEntry) {
                Object userObjId = userObj.get("collect_user");
                String id = "";
                if (userObjId instanceof DynamicObject) {
                    id = ((DynamicObject) userObjId).getPkValue() + "";
                } else {
                    id = String.valueOf(userObjId);
                }
                Long rim_user = userObj.getLong("rim_user");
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

    /**
     * 计算抵扣标识(用于拓展字段上的抵扣标识)
     * 
     * @param invoiceJson 发票json
     */
    public void setDeductionFlag(JSONObject invoiceJson, DynamicObject mainDynamicObject) {
        // true:修改发票按原值不动
        boolean modifyDFFlag = false;
        // 征税方式
        String collectType = invoiceJson.getString("collect_type");
        // The cached flag is decided once per instance: a modify flag in ext_info wins, then the
        // bill flag in ext_info. Finding either sets modifyDFFlag, which replaces the cache with
        // the row's stored deduction_flag and skips the ext_info update at the end.
        try {
            if (calculateDeductionFlag == null) {
                // 修改抵扣标识
                String modifyDeductionFlag = getModifyDeductionFlag(mainDynamicObject);
                // 是否可抵扣
                calculateDeductionFlag = modifyDeductionFlag == null
                    ? getBillDeductionFlag(mainDynamicObject, collectType)
                    : modifyDeductionFlag;
                if (calculateDeductionFlag != null) {//表示原单抵扣标识正常
                    modifyDFFlag = true;
                }
            }
        } catch (Exception e) {

        }

        // 原单可抵扣，修改发票不在改变抵扣标识
        if (modifyDFFlag) {
            calculateDeductionFlag = mainDynamicObject.getString(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG);
        }

        // 是否可抵扣
        String deduction_flag = calculateDeductionFlag;
        // 强制类不得抵扣及退税发票
        if (deduction_flag == null) {
            // Only when nothing is decided yet, invoices DeductionConstant treats as forcibly
            // non-deductible get 0.
            boolean isForceNonDeductible = DeductionConstant.isForceNonDeductibleInvoice(invoiceJson);
            if (isForceNonDeductible) {
                logger.info("强制类不得抵扣及退税发票");
                deduction_flag = "0";
            }
        }

        // The organisation is passed to the ordinary and transport deduction rules below.
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(mainDynamicObject.get("org"));
        // 普票分支(包括纸质普票)
        if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
            || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
            || InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)) {
            // 认证状态
            String authenticateFlag = invoiceJson.getString("authenticateFlag");
            // An invoice counts as agricultural when it has a handle status, when it came from the
            // tax disk with an authenticateFlag, or when its stored authenticate_flag is an
            // authenticated state.
            String authenticate_flag = mainDynamicObject.getString("authenticate_flag");// 认证状态
            // 是否是金税
            boolean goldInvoice = DeductionConstant.isGoldInvoice(invoiceJson);
            // 有农产品附件状态、税盘采集且有认证状态、或已是认证状态时，当作农产品处理
            boolean isAgric = haveAgricHandleStatus(mainDynamicObject)
                || (StringUtils.isNotEmpty(authenticateFlag)
                    && CollectTypeEnum.PC_SHUIPAN.getCode().equals(collectType))
                || DeductionConstant.isAuthStatus(authenticate_flag);
            // Undecided flags: plain electronic ordinary invoices use canBeDeductionForOrdinary,
            // plain paper ones stay null, and gold-tax or agricultural ones use canBeAgricInvoice
            // with the first of invoiceAmount and totalAmount read by CommonUtils.
            if (deduction_flag == null) {
                if (!goldInvoice && !isAgric) {
                    if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
                        || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
                        deduction_flag = DeductionConstant.canBeDeductionForOrdinary(invoiceJson, orgId);
                    }
                } else {
                    String invoiceAmount = CommonUtils.getJsonValue(invoiceJson, String.class, true, "invoiceAmount",
                        "totalAmount");
                    deduction_flag = DeductionConstant.canBeAgricInvoice(invoiceJson.getString("invoiceStatus"),
                        BigDecimalUtil.transDecimal(invoiceAmount));
                }
                calculateDeductionFlag = deduction_flag;
            }

            // For plain electronic ordinary invoices the flag drives effective tax and transport
            // deduction and clears authenticate_flag; agricultural, gold-tax and paper ones
            // instead have transport_deduction cleared.
            mainDynamicObject.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, deduction_flag);
            // 农产品、金税及纸质普票不更新这些字段
            if (!isAgric && !goldInvoice && !InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)) {
                // 可抵扣且抵扣状态为空：加默认值
                if ("1".equals(deduction_flag)) {
                    if (StringUtils.isEmpty(mainDynamicObject.getString("transport_deduction"))) {
                        mainDynamicObject.set("transport_deduction", "0");
                    }  
                }
                // 有效税额
                // 可抵扣时：将发票上的税额带到有效税额字段
                if ("1".equals(deduction_flag)) {
                    mainDynamicObject.set("effective_tax_amount", mainDynamicObject.get("total_tax_amount"));
                    // 非客运时候的处理
                    if ("0".equals(mainDynamicObject.getString("transport_deduction"))
                        && (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
                            || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType))) {
                        // With transport deduction 0, effective tax is recomputed from the JSON
                        // total by DeductionConstant under the organisation's ordinary calc rule.
                        BigDecimal totalAmount = invoiceJson.getBigDecimal("totalAmount");
                        // 计算规则
                        String calcRule = DeductionConstant.getOrdinaryCalcRule(orgId);
                        BigDecimal deductibleTax = DeductionConstant.calcOrdinaryEffectiveTaxAmount(totalAmount,
                            mainDynamicObject.getBigDecimal("total_tax_amount"), calcRule);
                        mainDynamicObject.set("effective_tax_amount", deductibleTax);
                    }
                } else {
                    // 设置有效税额:不可抵扣时设置成0
                    mainDynamicObject.set("effective_tax_amount", BigDecimal.ZERO);
                }
                mainDynamicObject.set("authenticate_flag", null);
            } else {
                mainDynamicObject.set("transport_deduction", null);
            }
            // 金税需要更新有效税额
            if (goldInvoice) {
                if (StringUtils.isEmpty(mainDynamicObject.getString("authenticate_flag"))) {
                    mainDynamicObject.set("authenticate_flag", "0");
                }
                // Gold-tax: a stored effective tax of zero or less is replaced by the JSON value,
                // or by 6% of invoice_amount when the JSON has none, so 1000.00 gives 60.0000
                // before BigDecimalUtil.format. A flag of 0 with authenticate_flag empty or 0 then
                // zeroes it again.
                BigDecimal effective_tax_amount = mainDynamicObject.getBigDecimal("effective_tax_amount");// 有效税额
                // 更新有效税额
                BigDecimal effectiveTaxAmount = BigDecimalUtil.transDecimal(invoiceJson.get("effectiveTaxAmount"));
                if (effectiveTaxAmount.compareTo(BigDecimal.ZERO) <= 0) {
                    // 有效税额
                    effectiveTaxAmount = mainDynamicObject.getBigDecimal("invoice_amount")
                        .multiply(new BigDecimal("0.06"));
                }
                if (effective_tax_amount.compareTo(BigDecimal.ZERO) <= 0) {
                    mainDynamicObject.set("effective_tax_amount", BigDecimalUtil.format(effectiveTaxAmount));
                }
                // 不可抵扣 如果是未认证 置为零
                if ("0".equals(deduction_flag) && (StringUtils.isEmpty(mainDynamicObject.getString("authenticate_flag"))
                    || "0".equals(mainDynamicObject.getString("authenticate_flag")))) {
                    mainDynamicObject.set("effective_tax_amount", BigDecimal.ZERO);
                }
            }
        } else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType) // 火车票
            || InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType) // 飞机票
            || InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)
            || InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)
            || InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(invoiceType)) {

            // 可抵扣
            if (deduction_flag == null) {
                // 判断是否可抵扣
                deduction_flag = DeductionConstant.canBeDeductionForTransport(invoiceJson, orgId);
                // Train, air, transport, boat and general electronic invoices use
                // canBeDeductionForTransport; flag 1 copies total_tax_amount into effective tax
                // and defaults transport_deduction to 0, anything else zeroes effective tax.
                calculateDeductionFlag = deduction_flag;
            }
            mainDynamicObject.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, deduction_flag);
            // 有效税额:不可抵扣时设置成0
            if ("1".equals(deduction_flag)) {
                // 抵扣状态为空时设置默认值
                if (StringUtils.isEmpty(mainDynamicObject.getString("transport_deduction"))) {
                    mainDynamicObject.set("transport_deduction", "0");
                }
                mainDynamicObject.set("effective_tax_amount", mainDynamicObject.get("total_tax_amount"));

            } else {
                mainDynamicObject.set("effective_tax_amount", BigDecimal.ZERO);
            }
        }
        // 可抵扣类型的发票 抵扣状态和认证状态都应该有值
        if (InputInvoiceTypeEnum.canDeduction(invoiceType)) {
            // Deductible types also get a flag from canBeDeductionForTaxInvoice when still
            // undecided, and authenticate_flag defaults to 0; customs payment documents without a
            // deduction subject have it cleared.
            if (deduction_flag == null) {
                // 可抵扣
                deduction_flag = DeductionConstant.canBeDeductionForTaxInvoice(invoiceJson);
                calculateDeductionFlag = deduction_flag;
            }
            mainDynamicObject.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, deduction_flag);
            String authenticateFlag = mainDynamicObject.getString("authenticate_flag");
            if (StringUtils.isEmpty(authenticateFlag)) {
                mainDynamicObject.set("authenticate_flag", "0");
            }
            // 海关缴款书如果没有抵扣科目，则认证状态置空
            if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)
                && !DeductionConstant.hgjksDkBySubject(invoiceJson)) {
                mainDynamicObject.set("authenticate_flag", null);
            }
        }
        // The flag is mirrored into ext_info under EXT_DEDUCTION_FLAG unless it came from the
        // stored row.
        if (!modifyDFFlag) {
            try {
                // 设置拓展字段
                setExtInfo(mainDynamicObject, InvoiceSaveConstant.EXT_DEDUCTION_FLAG, deduction_flag);
            } catch (Exception e) {}
        }
    }

    /**
     * 计算客运时 有效税额（保留两位小数四舍五入）
     * 
     * @param obj 发票对象
     * @return 有效税额
     */
    public static BigDecimal calculateTransportTaxAmount(DynamicObject obj) {

        if (obj == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal totalAmount = obj.getBigDecimal("total_amount");

        // 增加空值判断
        if (totalAmount == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal taxRate = new BigDecimal("0.03");// 税率 3%

        // 计算公式： 价税合计 / (1 + 税率) * 税率
        BigDecimal denominator = BigDecimal.ONE.add(taxRate);
        
        // 防止除零错误
        if (denominator.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }

        // Divides at 10 decimals and rounds once at the end. Total 103.00 gives 100.0000000000 ×
        // 0.03 = 3.00; total 50.00 gives 48.5436893204 × 0.03 = 1.456310679612, rounded to 1.46.
        BigDecimal deductibleTax = totalAmount.divide(denominator, 10, RoundingMode.HALF_UP)
            .multiply(taxRate)
            .setScale(2, RoundingMode.HALF_UP); // 最终结果再格式化
        
        return deductibleTax;
    }

    /**
     *  修改抵扣标识
     * @param mainDynamicObject
     * @return
     */
    private String getModifyDeductionFlag(DynamicObject mainDynamicObject) {
        // Only 0 or 1 under EXT_MODIFY_DEDUCTION_FLAG are returned; any other value, a missing
        // ext_info or unparseable text give null.
        try {
            String extInfo = mainDynamicObject.getString("ext_info");
            JSONObject extObj = JSON.parseObject(extInfo);
            String billDeductionFlag = extObj.getString(InvoiceSaveConstant.EXT_MODIFY_DEDUCTION_FLAG);
            if ("0".equals(billDeductionFlag)) {
                return "0";
            }
            // 可抵扣的
            if ("1".equals(billDeductionFlag)) {
                return "1";
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 填充农产品附件和抵扣信息
     *
     * @param invoiceType 单据类型
     * @param dynamicObject 主表对象
     * @param invoiceJson 下载的发票json
     */
    public void setDownAgricData(Long invoiceType, DynamicObject dynamicObject, JSONObject invoiceJson) {
        // agricDown表示是通过农产品明细下载的
        if (!"agricDown".equals(invoiceJson.getString("downResource"))) {
            return;
        }
        // Applies to small-scale special types, self-produced agricultural types and electric
        // ordinary invoices, copying farmProductType, processingStatus and the downloaded
        // effective tax.
        if (InputInvoiceTypeEnum.canSmallScaleSpecialType(invoiceType)
            || InputInvoiceTypeEnum.canSelfproducedAgric(invoiceType)
            || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
            // 农产品采购发票标记
            dynamicObject.set("purchase_ticket", invoiceJson.getString("farmProductType"));
            dynamicObject.set("agric_handle_status", invoiceJson.getString("processingStatus"));
            // 如果认证未空则置为未认证
            String authenticateFlag = dynamicObject.getString("authenticate_flag");
            if (StringUtils.isEmpty(authenticateFlag)) {
                dynamicObject.set("authenticate_flag", "0");
            }
            if (StringUtils.isNotEmpty(invoiceJson.getString("effectiveTaxAmount"))) {
                dynamicObject.set("effective_tax_amount", invoiceJson.getBigDecimal("effectiveTaxAmount"));
            }
            // 处理状态为1时
            if ("1".equals(invoiceJson.getString("processingStatus"))) {
                // 部分农产品金额
                if (StringUtils.isNotEmpty(invoiceJson.getString("selfProducedAmount"))) {
                    // With processingStatus 1, selfProducedAmount becomes the partial amount and
                    // processType the pre-handling type; processType 2 with the earlier
                    // authenticate_flag empty, 0 or 4 sets deduction purpose 2.
                    dynamicObject.set("agric_partial_amount", invoiceJson.getBigDecimal("selfProducedAmount"));
                }
                // 预处理类型
                dynamicObject.set("agric_prehandletype", invoiceJson.getString("processType"));
                // 认证状态为空、0或4，且处理类型为2
                if ((StringUtils.isEmpty(authenticateFlag) || "0".equals(authenticateFlag)
                    || "4".equals(authenticateFlag)) && "2".equals(invoiceJson.getString("processType"))) {
                    // 设置用途
                    dynamicObject.set("deduction_purpose", "2");
                }
            }
            // Only the main entity gets the agricultural-download marker and re-derives the cached
            // flag from its bill deduction flag, even to null; saveInvoice calls this for the main
            // row first, so the detail call reuses that flag.
            if ("rim_invoice".equals(dynamicObject.getDataEntityType().getName())) {
                setExtInfo(dynamicObject, InvoiceSaveConstant.EXT_AGRIC_DOWN_FLAG, "1");//设置入库农产品明细下载标识
                calculateDeductionFlag =getBillDeductionFlag(dynamicObject, CollectTypeEnum.PC_SHUIPAN.getCode());
            }
            String deductionFlag;
            // An undecided flag is computed by canBeAgricInvoice from invoiceStatus and
            // totalTaxAmount and cached for the other objects.
            if(calculateDeductionFlag==null){
                deductionFlag=DeductionConstant.canBeAgricInvoice(invoiceJson.getString("invoiceStatus"), invoiceJson.getBigDecimal("totalTaxAmount"));
                calculateDeductionFlag=deductionFlag;
            }else {
                deductionFlag=calculateDeductionFlag;
            }

            dynamicObject.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, deductionFlag);
            if ("rim_invoice".equals(dynamicObject.getDataEntityType().getName())) {
                setExtInfo(dynamicObject,InvoiceSaveConstant.EXT_DEDUCTION_FLAG,dynamicObject.getString(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG));
            }
            // Electronic ordinary types have transport_deduction cleared.
            if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
                dynamicObject.set("transport_deduction", null);
            }
        }
    }

    /**
     * 设置增值台账上的是否农产品
     *
     * @param mainObject main
     * @param invoiceObject rim_invoice_sub
     * @param invoiceJson json
     */
    public void setAgricData(DynamicObject mainObject, DynamicObject invoiceObject, JSONObject invoiceJson) {
        // 农产品附件状态
        String agricHandleStatus = mainObject.getString("agric_handle_status");
        // Handle status 1 or 3 is kept, and rows marked by the agricultural download are left to
        // setDownAgricData.
        if ("1".equals(agricHandleStatus) || "3".equals(agricHandleStatus)) {
            return;
        }
        // 明细下载的不在此处理
        try {
            String extInfo = mainObject.getString("ext_info");
            JSONObject extObj = JSON.parseObject(extInfo);
            String billDeductionFlag = extObj.getString(InvoiceSaveConstant.EXT_AGRIC_DOWN_FLAG);
            if ("1".equals(billDeductionFlag)) {
                return;
            }
        } catch (Exception e) {}

        // 发票日期不早于农产品起始日期
        Date invoiceDate = mainObject.getDate("invoice_date");
        // The start-date test applies to the small-scale branch and to the item-based test for
        // ordinary invoices; a missing date fails it.
        boolean invoiceDateFlag = invoiceDate != null && invoiceDate.compareTo(DeductionConstant.AGRIC_START_DATE) >= 0;
        String collectType = invoiceJson.getString("collect_type");
        // Small-scale special types are marked as agricultural purchase (ticket 2, status 0) only
        // for a seller with saler_type 2 and at least one agricultural item by goods code and tax
        // rate, when the type is special electronic, special paper without electronic_no, or the
        // mark is agricultural; otherwise both fields are cleared.
        if (InputInvoiceTypeEnum.canSmallScaleSpecialType(invoiceType)) {
            // 销方类型 小规模纳税人 = 2
            String salerType = invoiceObject.getString("saler_type");
            if (!"2".equals(salerType) || !invoiceDateFlag) {
                setAgricFiled(mainObject, invoiceObject, null, null, collectType, invoiceJson);
                return;
            }
            // 农产品采购发票
            String specialTypeMark = mainObject.getString("special_type_mark");
            boolean isSpecialTypeMark = false;
            // 小规模纳税人出具的增值税（电子专用）
            if (InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)
                || (InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)
                && StringUtils.isEmpty(mainObject.getString("electronic_no")))) {
                isSpecialTypeMark = true;
            } else {
                isSpecialTypeMark = SpecialTypeMarkEnum.AGRICULTURAL_PRODUCTS.getCode().equals(specialTypeMark);
            }
            boolean isAgricItems = getAgricItems(invoiceObject, false);
            // 标识是农产品
            if (isSpecialTypeMark && isAgricItems) {
                // 农产品采购发票
                setAgricFiled(mainObject, invoiceObject, "2", "0", collectType, invoiceJson);
            } else {
                setAgricFiled(mainObject, invoiceObject, null, null, collectType, invoiceJson);
            }
        } else if (InputInvoiceTypeEnum.canSelfproducedAgric(invoiceType)
            || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
            // 农产品销售发票标记
            String specialTypeMark = mainObject.getString("special_type_mark");
            boolean isSpecialTypeMark = false;
            boolean isAgricItems = false;
            // 普票
            if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
                || (InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)
                && StringUtils.isEmpty(mainObject.getString("electronic_no")))) {
                // Ordinary invoices: an agricultural-purchase mark gives handle status 2 directly;
                // otherwise, from the start date on, a zero-rate agricultural item marks an
                // agricultural sale (ticket 1, status 0).
                if (SpecialTypeMarkEnum.AGRICULTURAL_PRODUCTS_PURCHASE.getCode().equals(specialTypeMark)) {
                    setAgricFiled(mainObject, invoiceObject, null, "2", collectType, invoiceJson);
                    return;
                }
                if (!invoiceDateFlag) {
                    setAgricFiled(mainObject, invoiceObject, null, null, collectType, invoiceJson);
                    return;
                }
                isSpecialTypeMark = !SpecialTypeMarkEnum.AGRICULTURAL_PRODUCTS_PURCHASE.getCode()
                    .equals(specialTypeMark);
                isAgricItems = getAgricItems(invoiceObject, true);
                if (isSpecialTypeMark && isAgricItems) {// 农产品销售
                    setAgricFiled(mainObject, invoiceObject, "1", "0", collectType, invoiceJson);
                } else {
                    setAgricFiled(mainObject, invoiceObject, null, null, collectType, invoiceJson);
                }
                return;
            }
            // 其他发票
            if (SpecialTypeMarkEnum.AGRICULTURAL_PRODUCTS_PURCHASE.getCode().equals(specialTypeMark)
                || SpecialTypeMarkEnum.SELFPRODUCED_AGRICULTURAL_PRODUCTS_SALES.getCode().equals(specialTypeMark)) {
                // Other self-produced types get handle status 2 only from the purchase or
                // self-produced-sales marks.
                setAgricFiled(mainObject, invoiceObject, null, "2", collectType, invoiceJson);
                return;
            }
            setAgricFiled(mainObject, invoiceObject, null, null, collectType, invoiceJson);
        }
    }

    /**
     * 获取商品行是否有农产品
     * 
     * @param invoiceObject 发票对象
     * @param isSelfproduced 是否自产
     * @return 农产品
     */
    private boolean getAgricItems(DynamicObject invoiceObject, boolean isSelfproduced) {
        // The first qualifying item ends the scan. Self-produced checks need an agricultural goods
        // code and zerotaxrate_flag 1; the other check passes goods code and tax rate to
        // DeductionUtils. No items gives false.
        DynamicObjectCollection collection = (DynamicObjectCollection)invoiceObject.get("items");
        if (CollectionUtils.isEmpty(collection)) {
            return false;
        }
        boolean isAgricItems = false;
        for (DynamicObject item : collection) {
            boolean zeroTaxFlag = true;
            boolean agricItems;
            // 自产
            if (isSelfproduced) {
                // 是否是零税率标识
                zeroTaxFlag = "1".equals(item.getString("zerotaxrate_flag"));
                agricItems = DeductionUtils.isAgricItems(item.getString("goods_code"));
            } else {
                agricItems = DeductionUtils.isAgricItems(item.getString("goods_code"), item.getString("tax_rate"));
            }
            // 有农产品不查询下一条数据
            if (agricItems && zeroTaxFlag) {
                isAgricItems = agricItems;
                break;
            }
        }
        return isAgricItems;
    }

    /**
     * 增值台账部分字段设置
     *
     * @param mainObject main表
     * @param invoiceObject invoiceObject
     * @param purchaseTicket purchaseTicket
     * @param agricHandleStatus agricHandleStatus
     * @param collectType collectType
     * @param invoiceJson invoiceJson
     */
    private void setAgricFiled(DynamicObject mainObject,DynamicObject invoiceObject,
        String purchaseTicket,
        String agricHandleStatus, String collectType,
        JSONObject invoiceJson) {

        // Both objects always get the same ticket and handle status, including nulls that clear
        // them.
        mainObject.set("purchase_ticket", purchaseTicket);
        mainObject.set("agric_handle_status", agricHandleStatus);
        invoiceObject.set("purchase_ticket", purchaseTicket);
        invoiceObject.set("agric_handle_status", agricHandleStatus);

        // For agricultural sales (ticket 1) or handle status 2, a stored bill or modify flag is
        // kept; otherwise status 0 or 7 invoices with a non-negative amount become deductible with
        // authenticate_flag defaulting to 0, and others non-deductible.
        if ("1".equals(purchaseTicket) || "2".equals(agricHandleStatus)) {
            // 发票红蓝状态
            String invoiceStatus = mainObject.getString("invoice_status");
            boolean invoiceStatusFlag = "0".equals(invoiceStatus) || "7".equals(invoiceStatus);
            // 金额（蓝票）
            boolean isBlue = BigDecimalUtil.transDecimal(mainObject.get("invoice_amount"))
                .compareTo(BigDecimal.ZERO) >= 0;
            // 是否可抵扣
            String deductionFlag = getBillDeductionFlag(mainObject, collectType);
            if(deductionFlag == null){//原单据无抵扣标识时取修改的抵扣标识
                deductionFlag = getModifyDeductionFlag(mainObject);
            }
            if (deductionFlag == null) {
                // 填充抵扣标识
                if (invoiceStatusFlag && isBlue) {
                    mainObject.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, "1");
                    invoiceObject.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, "1");
                    // 若认证空 则置为未认证
                    String authenticateFlag = mainObject.getString("authenticate_flag");
                    if (StringUtils.isEmpty(authenticateFlag)) {
                        mainObject.set("authenticate_flag", "0");
                        invoiceObject.set("authenticate_flag", "0");
                    }
                    setExtInfo(mainObject, InvoiceSaveConstant.EXT_DEDUCTION_FLAG,
                            mainObject.getString(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG));
                } else {
                    mainObject.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, "0");
                    invoiceObject.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, "0");
                    setExtInfo(mainObject, InvoiceSaveConstant.EXT_DEDUCTION_FLAG,
                        mainObject.getString(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG));
                }
            }
            updateTranFlag(mainObject, invoiceObject);
        }
        // Handle status 2 also sets effective tax from the download, or 9% of invoice_amount
        // rounded half-up to 2 places when that is zero or less, plus deduction purpose 1. For
        // example 1234.56 with no downloaded value gives 111.1104, stored as 111.11.
        if ("2".equals(agricHandleStatus)) {
            // 下载的有效税额
            BigDecimal effectiveTaxAmount = BigDecimalUtil.transDecimal(invoiceJson.get("effectiveTaxAmount"));
            if (effectiveTaxAmount.compareTo(BigDecimal.ZERO) <= 0) {
                // 没有有效税额时取发票金额*9%
                effectiveTaxAmount = mainObject.getBigDecimal("invoice_amount").multiply(new BigDecimal("0.09"))
                    .setScale(2, RoundingMode.HALF_UP);
            }
            // 填充有效税额
            mainObject.set("effective_tax_amount", BigDecimalUtil.format(effectiveTaxAmount));
            invoiceObject.set("effective_tax_amount", BigDecimalUtil.format(effectiveTaxAmount));
            // 用途默认为抵扣类
            mainObject.set("deduction_purpose", "1");
            invoiceObject.set("deduction_purpose", "1");
            updateTranFlag(mainObject, invoiceObject);
        }
    }

    private void updateTranFlag(DynamicObject mainObject, DynamicObject invoiceObject) {
        // 不是客运字段需要置为空
        if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
            || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
            mainObject.set("transport_deduction", null);
            invoiceObject.set("transport_deduction", null);
        }
    }

    /**
     * Keeps one user entry per user and rim_user pair and one organisation entry per organisation:
     * a matching entry has its organisation or user refreshed, otherwise a new entry with the
     * current time is added. With saveUserRelation false only the organisation entry is touched.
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
                        // rim_user must match too, so the same user collecting under a different
                        // rim_user gets a second entry.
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
     * Only an explicit 0 disables the user entry; a missing value enables it.
     */
    private boolean needUserRelation(JSONObject invoiceJson) {
        return !"0".equals(invoiceJson.get("needUserRelation"));
    }

    /**
     * Sets needUserRelation to 1, then to 0 when the invoice with this serialNo, or if none the
     * one with oldSerialNo, already has collectors, so later saves add no further user entry.
     * Without a serialNo the JSON is untouched.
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
     * Finds or creates the type-specific detail row. Its serial number comes from the main row
     * matched by tenant, type, code and number, where electronic types match by number and any of
     * three electronic types; the detail row itself is matched by tenant, code and number, or by
     * number alone for electronic types.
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
            // A new detail row with no main match gets its serial number from setSerialNo, which
            // reuses the JSON serialNo unless a main row already holds it.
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
            // A reused detail row whose stored type differs sets isNewInvoice 1, which
            // setDeductionFieldValue treats as a new invoice.
            if (!Objects.equals(invoiceType, oldInvoiceType)) {
                invoiceJson.put("isNewInvoice", "1");
            }
            invoiceDynamicObject.set("invoice_type", invoiceType);
        }
        return invoiceDynamicObject;
    }

    /**
     * Builds invoice_info, a list of prefix_value items each followed by a comma: ty_ external
     * type, vc_1 when a voucher exists, st_ status, ex_ expense status (default 1), ch_ check
     * status, or_, au_, td_ and mo_1. Type X, expense 1, check 1, original 0 and nothing else give
     * 'ty_X,ex_1,ch_1,or_0,'.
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
            infoString.append("ex_").append('1').append(',');
        }
        // Types that need no check are set to check status 1 and get no ch_ item; financial
        // invoices with status 4 also get none.
        if(InputInvoiceTypeEnum.needCheck(invoiceType)){
            // 金融发票查验状态为4时不记入标签
            boolean isFinancialAndStatus4 = InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)
                    && "4".equals(checkStatus);
            if (StringUtils.isNotEmpty(checkStatus) && !isFinancialAndStatus4) {
                infoString.append("ch_").append(checkStatus).append(',');
            }
        }else{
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
        // When not revised, is_revise is normalised to 0 if the object has that property.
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
        // Acts only for VAT types by the field type and for rows with a serial number.
        if (InvoiceConvertUtils.isVatInvoiceType(invoiceType) && StringUtils.isNotEmpty(invoiceDynamic.getString("serial_no"))) {
            InvoiceCollectService invoiceCollectService = new InvoiceCollectService();
            invoiceCollectService.deleteUncheckInvoice(invoiceDynamic.getString("invoice_code"), invoiceDynamic.getString("invoice_no"));
        }
    }

    /**
     * Creates or loads the file record for the serial number, fills it from the JSON and caches it
     * for 300 under FileCache plus the serial number; a background task then uploads or generates
     * files, saves the record and clears both cache keys.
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
            fileIdDynamicObject = BusinessDataServiceHelper.loadSingle(fileIdDynamicObject.get("id"), "rim_invoice_file");
            fileIdDynamicObject.set("update_time", new Date());
        }
        String fileState = fileIdDynamicObject.getString("original_state");
        String originalState = "0";
        if (mainDynamicObject != null) {
            originalState = mainDynamicObject.getString("original_state");
        }
        String fileSnapshotUrl = fileIdDynamicObject.getString("snapshot_url");
        // An existing snapshot is kept when none arrives, and also when a new one would replace an
        // original's snapshot while the record is already original or neither side claims
        // originality. In both cases the JSON receives the stored original state, time, continuous
        // number and seal.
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

        // fileType defaults to 2; kdcloudUrl, or localUrl, goes to pdf_url for pdf, ofd_url for
        // ofd and image_url otherwise, and explicit ofdUrl, pdfUrl and imageUrl then override.
        String fileType = invoiceJson.getString("fileType");
        if(StringUtils.isEmpty(fileType)){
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
        CacheHelper.put("FileCache:"+serialNo,JSON.toJSONString(DynamicObjectUtil.dynamicObject2Map(fileIdDynamicObject)),300);
        // 影像文件，启动异步上传和Snapshot生成
        DynamicObject finalFileIdDynamicObject = fileIdDynamicObject;
        // The task stores the original state under FileType plus the serial number for 20 while it
        // runs; only a cached 1 makes a later call return without starting another task.
        String cacheFileType = CacheHelper.get("FileType" + serialNo);
        if("1".equals(cacheFileType)){
            return;
        }

        ThreadPools.executeOnceIncludeRequestContext("InvoiceSaveService.saveFileSync", () -> {
            String fileOriginalState = StringUtils.isEmpty(invoiceJson.getString("originalState")) ? "0" : invoiceJson.getString("originalState");
            CacheHelper.put("FileType" + serialNo, fileOriginalState, 20);
            finalFileIdDynamicObject.set("original_state", invoiceJson.getString("originalState"));

            // Without a snapshot URL a PDF is generated for ordinary, special and toll subclasses;
            // the JSON and record then point at the generated files and original_state becomes 2.
            // A null result or an exception ends the task without saving.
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
                // Unless down_invoice_file is 0, the OFD, snapshot and cloud files are downloaded
                // and re-uploaded under names ending _ofd, _snap and _kd, and the new URLs are
                // used.
                boolean downFile = !"0".equals(RimConfigUtils.getConfig("down_invoice_file"));
                if (downFile) {
                    if(!StringUtils.isEmpty(ofdUrl)){
                        ofdUrl = FileUtils.downLoadAndUpload(ofdUrl, serialNo + "_ofd");
                    }
                    snapshot = FileUtils.downLoadAndUpload(snapshot, serialNo + "_snap");
                    kdCloudUrl = FileUtils.downLoadAndUpload(kdCloudUrl, serialNo + "_kd");
                }
                if (StringUtils.isEmpty(snapshot) && StringUtils.isEmpty(kdCloudUrl) && StringUtils.isEmpty(ofdUrl)) {
                    return;
                }
                // The cloud URL's ending decides where it goes: pdf or ofd go to their fields with
                // the snapshot as image, anything else becomes the image unless the JSON names
                // one.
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
                // The snapshot fills image_url when nothing else did; an OFD sets original_type 4
                // after setFileType.
                if (StringUtils.isEmpty(finalFileIdDynamicObject.getString("image_url"))) {
                    finalFileIdDynamicObject.set("image_url", snapshot);
                }
                if(StringUtils.isNotEmpty(ofdUrl)){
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

    /**
     * original_type is 4 when an OFD URL exists, else 1 for a PDF, else 2.
     */
    private void setFileType(DynamicObject fileObject) {

        //发票原文类型：ofd、pdf，否则为图片
        if (!StringUtils.isEmpty(fileObject.getString("ofd_url"))) {
            fileObject.set("original_type", "4");
        } else if (!StringUtils.isEmpty(fileObject.getString("pdf_url"))) {
            fileObject.set("original_type", "1");
        } else {
            fileObject.set("original_type", "2");
        }
    }

    /**
     * Called separately for unchecked, main and detail objects with the same JSON. Deductible
     * types first default effective tax; then, when allowDeduction is 1 for deductible types or
     * ordinary types with an authenticateFlag, authentication state, times, period and purpose
     * come from the JSON; finally transport deduction is set.
     */
    public void setDeductionFieldValue(Long invoiceType, DynamicObject dynamicObject, JSONObject invoiceJson) {
        // 可抵扣类型发票
        if (InputInvoiceTypeEnum.canDeduction(invoiceType)) {
            String deductionFlag = DeductionConstant.canBeDeductionForTaxInvoiceByInv(invoiceJson);

            String authenticate_flag = dynamicObject.getString("authenticate_flag");

            // over holds for a new row or isNewInvoice 1, customs payment and withholding
            // documents, or a first successful check: previous status 2 and now a success status
            // copies total tax into a zero effective tax when deductible and not authenticated.
            Boolean newInvoice = checkIdIsNull(dynamicObject.getPkValue()) || "1".equals(invoiceJson.getString("isNewInvoice"));
            String prevCheckStatus = invoiceJson.getString("prev_check_status");
            String checkStatus = invoiceJson.getString("checkStatus");

            //新增发票、海关缴款书、完税凭证，或上次查验状态非1且本次查验成功
            boolean over = newInvoice || InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType) ||
                            InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType) ||
                            !"1".equals(prevCheckStatus) && Arrays.asList(CheckContant.getSuccessStatus()).contains(checkStatus);
            // 卡片第一次存，默认是可抵扣则设置抵扣税额
            if ("1".equals(deductionFlag) && BigDecimal.ZERO.compareTo(dynamicObject.getBigDecimal("effective_tax_amount")) == 0 &&
                    over && ("0".equals(authenticate_flag) || StringUtils.isEmpty(authenticate_flag))) {
                // Some detail entities have tax_amount instead of total_tax_amount; reading the
                // missing property throws and the other is used.
                BigDecimal totalTaxAmount;
                try {
                    totalTaxAmount = dynamicObject.getBigDecimal("total_tax_amount");
                } catch (Exception e) {
                    totalTaxAmount = dynamicObject.getBigDecimal("tax_amount");
                }
                dynamicObject.set("effective_tax_amount", totalTaxAmount);
            }

            // 海关缴款书和完税凭证默认抵扣 勾选税额 （部分缴款书不抵扣）
            if ((InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType) || InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) && ("0".equals(authenticate_flag) || StringUtils.isEmpty(authenticate_flag))) {
                dynamicObject.set("effective_tax_amount", dynamicObject.get("total_tax_amount"));
            }

            if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType) && !DeductionConstant.hgjksDkBySubject(invoiceJson)) {
                dynamicObject.set("effective_tax_amount",null);
            }

        }
        String allowDeduction = invoiceJson.getString("allowDeduction");
        String authenticateFlag = invoiceJson.getString("authenticateFlag");
        if ("1".equals(allowDeduction) && (InputInvoiceTypeEnum.canDeduction(invoiceType)  || (StringUtils.isNotEmpty(authenticateFlag) && (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType) || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType) || InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType))))) {
            // Without an authenticateFlag the only change is defaulting an empty authenticate_flag
            // to 0.
            if (StringUtils.isEmpty(authenticateFlag)) {
                if (StringUtils.isEmpty(dynamicObject.getString("authenticate_flag"))) {
                    dynamicObject.set("authenticate_flag", "0");
                }
                return;
            }
            //比较操作时间：早于已有操作时间时不更新
            Date operateTime = invoiceJson.getDate("operateTime");
            String compareOptime = ImcConfigUtil.getValue("rim_deduction", "not_compare_optime");
            if (operateTime != null && !"1".equals(compareOptime)) {
                Date taxOperatetime = dynamicObject.getDate("tax_operatetime");
                if (taxOperatetime != null && operateTime.compareTo(taxOperatetime) < 0) {
                    return;
                }
                dynamicObject.set("tax_operatetime", operateTime);
            }
            //认证时间先取税局返回，再取选票扫票时间
            Date authenticateTime = invoiceJson.getDate("authenticateTime");
            if (authenticateTime == null) {
                if ("2".equals(authenticateFlag)) {
                    authenticateTime = invoiceJson.getDate("selectAuthenticateTime");
                } else if ("3".equals(authenticateFlag)) {
                    authenticateTime = invoiceJson.getDate("scanAuthenticateTime");
                }
            }
            if (!"0".equals(authenticateFlag)) {
                if (authenticateTime != null) {
                    dynamicObject.set("authenticate_time", authenticateTime);
                }
                if (invoiceJson.getDate("selectTime") != null) {
                    dynamicObject.set("select_time", invoiceJson.getDate("selectTime"));
                }

                // taxPeriod, else tax_period, is parsed as a six-digit year and month.
                if (!StringUtils.isEmpty(invoiceJson.getString("taxPeriod"))) {
                    dynamicObject.set("tax_period", DateUtils.stringToDate(invoiceJson.getString("taxPeriod"), "yyyyMM"));
                } else if (!StringUtils.isEmpty(invoiceJson.getString("tax_period"))) {
                    dynamicObject.set("tax_period", DateUtils.stringToDate(invoiceJson.getString("tax_period"), "yyyyMM"));
                }

                String deductionPurpose = invoiceJson.getString("deductionPurpose");
                if (StringUtils.isNotEmpty(deductionPurpose) && DeductionUtils.checkDeductionPurpose(deductionPurpose)) {
                    dynamicObject.set("deduction_purpose", deductionPurpose);
                }
                // not_deductible_type is kept only for purpose 2 and cleared otherwise.
                if ("2".equals(deductionPurpose)) {
                    if (StringUtils.isNotEmpty(invoiceJson.getString("notDeductibleType"))) {
                        dynamicObject.set("not_deductible_type", invoiceJson.getString("notDeductibleType"));
                    }
                } else {
                    dynamicObject.set("not_deductible_type", null);
                }

            } else {
                //未认证时清空认证信息（期初数据及农产品查验的部分情况除外）
                if ("0".equals(authenticateFlag)) {
                    // An unauthenticated report clears times, period and, for a previously
                    // authenticated row, purpose. It keeps the row for initial data (inputInit)
                    // authenticated as 1, 2 or 3 with a period from the start of last month on,
                    // and for agricultural-checked rows (flag 4) of customs, withholding or status
                    // 0 or 7 invoices, which only take the JSON effective tax.
                    String  oldAuthenticateFlag = dynamicObject.getString("authenticate_flag");
                    Date taxPeriod = dynamicObject.getDate("tax_period");
                    if ("inputInit".equals(invoiceJson.getString("downResource")) && taxPeriod != null) {
                        Date startDate = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1));
                        boolean initDataNotUpdate = ("1".equals(oldAuthenticateFlag) || "2".equals(oldAuthenticateFlag) || "3".equals(oldAuthenticateFlag)) && taxPeriod.compareTo(startDate) >= 0;
                        if (initDataNotUpdate) {
                            if ("1".equals(oldAuthenticateFlag) && StringUtils.isNotEmpty(invoiceJson.getString("effectiveTaxAmount"))) {
                                dynamicObject.set("effective_tax_amount", invoiceJson.getBigDecimal("effectiveTaxAmount"));
                            }
                            return;
                        }
                    }
                    String invoiceStatus = invoiceJson.getString("invoiceStatus");
                    //农产品查验，税局返回未认证不更新，正常和异常需要设置为不抵扣
                    if ("4".equals(oldAuthenticateFlag)) {
                        if (StringUtils.isNotEmpty(invoiceJson.getString("effectiveTaxAmount"))) {
                            dynamicObject.set("effective_tax_amount", invoiceJson.getBigDecimal("effectiveTaxAmount"));
                        }
                        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType) || InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
                            return;
                        }
                        if ("0".equals(invoiceStatus) || "7".equals(invoiceStatus)) {
                            return;
                        }
                    }
                    dynamicObject.set("authenticate_time", null);
                    dynamicObject.set("select_time", null);
                    dynamicObject.set("tax_period", null);
                    if (!"0".equals(dynamicObject.getString("authenticate_flag"))) {
                        dynamicObject.set("deduction_purpose", "");
                        dynamicObject.set("not_deductible_type", null);
                    }
                }
            }
            if (StringUtils.isNotEmpty(invoiceJson.getString("effectiveTaxAmount"))) {
                dynamicObject.set("effective_tax_amount", invoiceJson.getBigDecimal("effectiveTaxAmount"));
            }
            // Every allowed update stores the JSON flag; deductible types stop here, and ordinary
            // agricultural, tax-disk, authenticated or gold-tax rows also stop, leaving transport
            // deduction untouched.
            dynamicObject.set("authenticate_flag", authenticateFlag);
            if (StringUtils.isNotEmpty(invoiceJson.getString("manageStatus"))) {
                dynamicObject.set("manage_status", invoiceJson.getString("manageStatus"));
            }
            //可抵扣类型发票，以上逻辑已经更新
            if (InputInvoiceTypeEnum.canDeduction(invoiceType)) {
                return;
            }
            String collectType = invoiceJson.getString("collect_type");
            //普通发票：农产品查验、税盘获取、已认证或金税发票，认证状态保持
            //0 不可抵扣 ; 1 可抵扣 ; 2 勾选； 3扫描；4 农产品查验
            if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType) || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType) || InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)) {
                String authenticate_flag = dynamicObject.getString("authenticate_flag");
                boolean isAgric = haveAgricHandleStatus(dynamicObject) ||
                        CollectTypeEnum.PC_SHUIPAN.getCode().equals(collectType) ||
                        DeductionConstant.isAuthStatus(authenticate_flag);
                if (isAgric || DeductionConstant.isGoldInvoice(invoiceJson)){
                    return;
                }
            }
        }

        IDataEntityType dataEntityType = dynamicObject.getDataEntityType();
        String alias = dataEntityType.getName();
        // 普通纸质发票及未查验发票不设置交通费用抵扣
        if (InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType) || "rim_invoice_uncheck".equals(alias)) {
            return;
        }

        //交通费用报销抵扣
        if ("1".equals(allowDeduction) && InputInvoiceTypeEnum.canTransportDeduction(invoiceType)) {
            String transportDeduction = invoiceJson.getString("transportDeduction");
            if (StringUtils.isEmpty(transportDeduction)) {
                //已存在抵扣状态则不更新
                if (StringUtils.isNotEmpty(dynamicObject.getString("transport_deduction"))) {
                    return;
                }
                String deduction_flag = calculateDeductionFlag;
                Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("org"));
                if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType) || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
                    if (deduction_flag == null) {
                        //未计算过再设置，农产品按农产品规则判断，其他按普票规则判断
                        if (haveAgricHandleStatus(dynamicObject)) {
                            deduction_flag = DeductionConstant.canBeAgricInvoice(invoiceJson.getString("invoiceStatus"), invoiceJson.getBigDecimal("totalTaxAmount"));
                        } else {
                            deduction_flag = DeductionConstant.canBeDeductionForOrdinary(invoiceJson, orgId);
                        }
                        calculateDeductionFlag = deduction_flag;
                    }
                    //农产品查验的数据不置为空
                    if (haveAgricHandleStatus(dynamicObject)) {
                        dynamicObject.set("transport_deduction", null);
                        return;
                    } else {
                        dynamicObject.set("authenticate_flag", null);
                    }
                } else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType) ||
                        InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)
                        || InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(invoiceType)) {
                    if (deduction_flag == null) {
                        deduction_flag = DeductionConstant.canBeDeductionForTransport(invoiceJson, orgId);
                        calculateDeductionFlag = deduction_flag;
                    }
                }
                //可抵扣时，是否抵扣设为否
                if ("1".equals(deduction_flag)) {
                    transportDeduction = "0";
                }
            }
            dynamicObject.set("transport_deduction", transportDeduction);
            // 0 or blank clears authentication time, period and effective tax; any other value
            // stamps the current time, the period and the JSON total tax, or taxAmount, as
            // effective tax.
            if ("0".equals(transportDeduction) || StringUtils.isBlank(transportDeduction)) {
                dynamicObject.set("authenticate_time", null);
                dynamicObject.set("tax_period", null);
                dynamicObject.set("effective_tax_amount", null);
            } else {
                //认证时间取当前时间
                dynamicObject.set("authenticate_time", new Date());
                if (!StringUtils.isEmpty(invoiceJson.getString("taxPeriod"))) {
                    dynamicObject.set("tax_period", DateUtils.stringToDate(invoiceJson.getString("taxPeriod"), "yyyyMM"));
                } else if (!StringUtils.isEmpty(invoiceJson.getString("tax_period"))) {
                    dynamicObject.set("tax_period", DateUtils.stringToDate(invoiceJson.getString("tax_period"), "yyyyMM"));
                }
                Object totalTaxAmount = invoiceJson.get("totalTaxAmount");
                if (totalTaxAmount == null) {
                    totalTaxAmount = invoiceJson.get("taxAmount");
                }
                dynamicObject.set("effective_tax_amount", totalTaxAmount);
            }

        }
    }

    public String getBillNo(JSONObject invoiceJson) {
        return InvoiceCheckUtils.getBillNo(invoiceJson);
    }

    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        setInvoiceValue(invoiceJson, dynamicObject);
    }

    public void setInvoiceItemsValue(JSONObject invoiceJson, DynamicObject dynamicObject) {

    }

    /**
     * Fills the main row after setInvoiceValue: amounts, parties, revise, seal, original state and
     * receiver, electronic number, source and risk, areas, tag, special type mark, write-off
     * balances and match status.
     */
    public void setMainFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        // 组装单据主表数据
        setInvoiceValue(invoiceJson, dynamicObject);
        // 销货清单
        String salelistComplete = invoiceJson.getString("salelistComplete");
        if (StringUtils.isNotEmpty(salelistComplete)) {
            dynamicObject.set("salelist_complete", invoiceJson.getString("salelistComplete"));
        }
        // 销货清单项目总行数
        Integer salelistSum = invoiceJson.getInteger("salelistSum");
        if (salelistSum != null) {
            dynamicObject.set("salelist_sum", salelistSum);
        } else {
            dynamicObject.set("salelist_sum", 0);
        }
        // VAT types with no recorded status start at 01.
        if (InputInvoiceTypeEnum.isVatType(invoiceType) && StringUtils.isBlank(dynamicObject.getString("tax_recorded_status"))) {
            dynamicObject.set("tax_recorded_status", "01");
        }
        setInvoiceDate(invoiceJson.getDate("invoiceDate"), dynamicObject);
        // 指定发票类型取不含税金额（无则取金额），其他为0
        if (InvoiceConvertUtils.isInvoiceAmountInvoiceType(invoiceType)) {
            if (StringUtils.isNotEmpty(invoiceJson.getString("invoiceAmount"))) {
                dynamicObject.set("invoice_amount", getObject(invoiceJson, "invoiceAmount", BigDecimal.class));
            } else {
                dynamicObject.set("invoice_amount", getObject(invoiceJson, "amount", BigDecimal.class));
            }
        } else {
            dynamicObject.set("invoice_amount", BigDecimal.ZERO);

        }
        dynamicObject.set("invoice_code", invoiceJson.getString("invoiceCode"));
        dynamicObject.set("invoice_no", invoiceJson.getString("invoiceNo"));
        dynamicObject.set("invoice_status", invoiceJson.getString("invoiceStatus"));

        if(StringUtils.isNotEmpty(invoiceJson.getString("totalTaxAmount"))){
            dynamicObject.set("total_tax_amount", getObject(invoiceJson, "totalTaxAmount",BigDecimal.class));
        } else{
            dynamicObject.set("total_tax_amount", getObject(invoiceJson, "taxAmount",BigDecimal.class));
        }

        if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)) {
            dynamicObject.set("buyer_name", invoiceJson.getString("payerPartyName"));
            dynamicObject.set("buyer_tax_no", invoiceJson.getString("payerPartyCode"));
            dynamicObject.set("saler_name", invoiceJson.getString("invoicingPartyName"));
            dynamicObject.set("saler_tax_no", invoiceJson.getString("invoicingPartyCode"));
        } else {
            dynamicObject.set("buyer_name", subStringByLength(invoiceJson.getString("buyerName"), 150));
            dynamicObject.set("buyer_tax_no", subStringByLength(invoiceJson.getString("buyerTaxNo"), 150));

            if (StringUtils.isEmpty(invoiceJson.getString("buyerTaxNo"))) {
                dynamicObject.set("buyer_tax_no", invoiceJson.getString("buyerIdNo"));
            }
            // Seller name and tax number are overwritten only when
            // InvoiceConvertUtils.canUpdateData allows it for the previous check status; salerIdNo
            // is used when salerTaxNo is empty.
            if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"), invoiceJson.getString("salerName"))) {
                dynamicObject.set("saler_name", invoiceJson.getString("salerName"));
            }
            if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"),invoiceJson.getString("salerTaxNo"))) {
                dynamicObject.set("saler_tax_no", invoiceJson.getString("salerTaxNo"));
            }
            if (StringUtils.isEmpty(invoiceJson.getString("salerTaxNo")) && InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"),invoiceJson.getString("salerIdNo"))) {
                dynamicObject.set("saler_tax_no", invoiceJson.getString("salerIdNo"));
            }
        }

        dynamicObject.set("total_amount", getObject(invoiceJson, "totalAmount", BigDecimal.class));
        if (StringUtils.isEmpty(dynamicObject.getString("is_revise"))) {
            dynamicObject.set("is_revise", "0");
        }
        if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceJson.getLong("invoiceType")) &&
            "2".equals(invoiceJson.getString("isRevise"))) {
            dynamicObject.set("is_revise", "1");
        }
        // 无印章标志时默认为0（容错）
        if (StringUtils.isNotEmpty(invoiceJson.getString("companySeal"))) {
            dynamicObject.set("company_seal", invoiceJson.getString("companySeal"));
        } else {
            String company_seal = dynamicObject.getString("company_seal");
            if (StringUtils.isEmpty(company_seal)) {
                dynamicObject.set("company_seal", "0");
            }
        }

        if ("1".equals(invoiceJson.getString("continuousNo"))) {
            dynamicObject.set("continuous_no", "1");
        } else {
            dynamicObject.set("continuous_no", "0");
        }

        // 原票设置为是时才记录原票日期和接收人
        String originalState = dynamicObject.getString("original_state");
        Date original_time = dynamicObject.getDate("original_time");
        // The receiver defaults to the stored one, then the request user, and a resolvable
        // receiver in the JSON wins.
        long receiver = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("receiver"));
        if (receiver <= 0) {
            RequestContext request = RequestContext.get();
            receiver = Long.parseLong(request.getUserId());
        }
        //如果receiver字段中有值，就赋值到接收人
        Long receiverId = TenantUtils.getUserId(invoiceJson.getString("receiver"));
        if(receiverId > 0){
            receiver = receiverId;
        }

        String verifySaveFlag =  RimConfigUtils.getConfig("verify_save");
        //不允许保存时，原票状态由否改为是的，缓存上次原票状态、接收人，原票状态置为否
        if (!isAllowSave(invoiceJson) && "0".equals(verifySaveFlag) && "1".equals(invoiceJson.getString("originalState")) && !"1".equals(dynamicObject.getString("original_state"))) {
            originalState = "0";
            setExtInfo(dynamicObject, "prevOriginalState", "1");
            setExtInfo(dynamicObject, "prevReceiver", receiver + "");
            setExtInfo(dynamicObject, "isOriginal", invoiceJson.getString("isOriginal"));
            dynamicObject.set("original_state", "0");
            invoiceJson.put("originalState", "0");
        } else {
            setExtInfo(dynamicObject, "prevOriginalState", null);
            setExtInfo(dynamicObject, "prevReceiver", null);
            setExtInfo(dynamicObject, "isOriginal", null);
        }

        // Originals keep or refresh original_time and get the receiver, through replenishReceiver
        // for full Excel imports; other rows have time and receiver cleared.
        if ("1".equals(originalState)) {
            if (original_time == null) {
                dynamicObject.set("original_time", getDate(invoiceJson, "originalTime"));
            } else if (StringUtils.isNotEmpty(invoiceJson.getString("originalTime"))) {
                dynamicObject.set("original_time", getDate(invoiceJson, "originalTime"));
            }
            //全量导入时补充接收人
            if ("1".equals(invoiceJson.getString("excel_all_invoice_import"))) {
                replenishReceiver(invoiceJson, dynamicObject);
            } else {
                dynamicObject.set("receiver", receiver);
            }
        } else {
            dynamicObject.set("original_time", null);
            dynamicObject.set("receiver", 0);
        }

        setEtaxInvoiceNo(invoiceJson, dynamicObject);
        setSourceAndRiskLevel(invoiceJson, dynamicObject);

        dynamicObject.set("proxy_mark", invoiceJson.getString("proxyMark"));
        dynamicObject.set("dest_area", invoiceJson.getString("destArea"));
        dynamicObject.set("source_area", invoiceJson.getString("sourceArea"));
        dynamicObject.set("collect_type", invoiceJson.getString("collect_type"));
        //发票标签，长度超过50截取
        String tag = invoiceJson.getString("invoiceTag");
        // invoiceTag longer than 50 characters keeps its first 50.
        if (StringUtils.isNotEmpty(tag)) {
            if (tag.length() > 50) {
                tag = tag.substring(0, 50);
            }
            dynamicObject.set("tag", tag);
        }

        //特殊发票类型标记
        setSpecialTypeMark(dynamicObject, invoiceJson);
        //设置账单金额
        setBillInvoiceAmount(dynamicObject, invoiceJson);
        // Bill-match types start with match status 1.
        if (InputInvoiceTypeEnum.isBillMatchType(invoiceType) && StringUtils.isBlank(dynamicObject.getString("match_status"))) {
            dynamicObject.set("match_status", "1");
        }
    }

    /**
     * For a saved row the unwritten-off amounts are the JSON amounts minus stored write-offs, so
     * 500 with 200 written off gives 300; a new row takes the JSON amounts, null when missing,
     * while a saved row keeps its value for a missing amount.
     */
    public static void setBillInvoiceAmount(DynamicObject dynamicObject, JSONObject invoiceJson) {
        if (dynamicObject == null || invoiceJson == null) {
            return;
        }
        BigDecimal invoiceAmount = CommonUtils.getJsonValue(invoiceJson, BigDecimal.class, "invoiceAmount", "invoice_amount");
        BigDecimal totalTaxAmount = CommonUtils.getJsonValue(invoiceJson, BigDecimal.class, "taxAmount", "totalTaxAmount", "tax_amount");
        long id = dynamicObject.getLong("id");
        if (id > 0) {
            BigDecimal writeoffamt = BigDecimalUtil.transDecimal(dynamicObject.get("writeoffamt")); // 核销金额含税
            BigDecimal writeofftax = BigDecimalUtil.transDecimal(dynamicObject.get("writeofftax")); // 核销税额
            if (invoiceAmount != null) {
                dynamicObject.set("nowriteoffamt", invoiceAmount.subtract(writeoffamt));  // 未核销金额含税
            }
            if (totalTaxAmount != null) {
                dynamicObject.set("nowriteofftax", totalTaxAmount.subtract(writeofftax));  // 未核销税额
            }
        } else {
            dynamicObject.set("nowriteoffamt", invoiceAmount);
            dynamicObject.set("nowriteofftax", totalTaxAmount);
        }

    }

    /**
     * Fixed marks for used car, motor, toll, air electronic, train electronic and toll electronic
     * types take precedence; other types use a non-blank JSON specialTypeMark.
     */
    public void setSpecialTypeMark(DynamicObject dynamicObject, JSONObject invoiceJson) {
        if (dynamicObject == null || invoiceJson == null) {
            return;
        }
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

    /**
     * An incoming midnight date is not written over a stored date that has a time of day and the
     * same DateUtils.format text, so a time recorded earlier is kept; any other date replaces the
     * stored one.
     */
    public void setInvoiceDate(Date invoiceDate, DynamicObject dynamicObject, String filedKey) {
        if (dynamicObject == null || StringUtils.isBlank(filedKey)) {
            return;
        }
        Date preInvoiceDate = dynamicObject.getDate(filedKey);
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
        // For originals whose JSON has a receiver key, the receiver is replaced only when
        // getUpdateFlag allows it; a blank receiver sets 0.
        if (invoiceJson.containsKey("originalState") && "1".equals(invoiceJson.getString("originalState")) // 是否原票
                && invoiceJson.containsKey("receiver")) { // 入参存在收发货标识
            boolean updateFlag = getUpdateFlag(dynamicObject);
            if (updateFlag) { // 设置收发货标识(新增/修改也能补充收发货标识)
                String receiver = invoiceJson.getString("receiver");
                Long receiverId = 0L;
                if (!StringUtils.isBlank(receiver)) {
                    receiverId = TenantUtils.getUserId(receiver);
                }
                dynamicObject.set("receiver", receiverId);
            }
        }
    }

    /**
     * Allows the update for rows not yet saved or with expense status 1 or 30; other statuses keep
     * the stored receiver.
     */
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

    /**
     * Converted source and risk level overwrite the stored values only when non-empty.
     */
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

        // etaxInvoiceNo is tried before electronicNo. Values other than empty, '-' or exactly 20
        // characters are ignored, and '-' is stored as empty. New rows take the value; saved rows
        // take a non-empty one only for tax-disk, upload or tax Excel collection.
        String electronicNo = getJSONValue(invoiceJson, String.class, "etaxInvoiceNo", "electronicNo");
        if (!StringUtils.isEmpty(electronicNo) && !"-".equals(electronicNo) && electronicNo.length() != 20) {
            // 过滤无意义数值
            return;
        }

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

    /**
     * Shared filling for main and detail objects: organisation, type, creator when unset, bill
     * status, bill number, aws serial number, creation time, original state, expense status,
     * resource, delete flag and modifier. prevMainOriginalState goes into the JSON for
     * setExtFileType.
     */
    public void setInvoiceValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return;
        }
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
        invoiceJson.put("prevMainOriginalState", original_state);

        String verifySaveFlag = RimConfigUtils.getConfig("verify_save");
        // Forbidden saves with verify_save 0 cannot raise original_state; otherwise originalState
        // 1 sets it, an empty state becomes 0, and a full Excel import with originalState 0 forces
        // 0.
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
            if ("1".equals(invoiceJson.getString("excel_all_invoice_import")) && "0".equals(originalState)) {// 导入的发票判断如果是检验不通过要设置成复验票
                dynamicObject.set("original_state", "0");
            }
        }
        if (StringUtils.isEmpty(dynamicObject.getString("expense_status"))) {
            // A missing expense status comes from expendStatus in the JSON, else 1.
            if (StringUtils.isNotEmpty(invoiceJson.getString("expendStatus"))) {
                dynamicObject.set("expense_status", invoiceJson.getString("expendStatus"));
            } else {
                dynamicObject.set("expense_status", "1");
            }
        }
        // resource is filled when empty, and also replaced when it holds the 税盘 value and
        // invoicepool_show_down is off; sourceSys takes precedence over resource.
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

    /**
     * Precedence: a stored 1 stays; a valid JSON delete applies next; an empty stored flag becomes
     * 1; JSON 99 keeps the stored value; otherwise 1, except that a stored 2 saved from
     * INVOICE_SAVE_FROM_VALUE stays 2. A stored 2 from another source with no JSON value becomes
     * 1.
     */
    private void setDelete(JSONObject invoiceJson, DynamicObject dynamicObject, Date createTime) {
        String oldDelete = dynamicObject.getString("delete");
        String userDelete = invoiceJson.getString("delete");

        String invoiceSaveFrom = invoiceJson.getString(InvoiceSaveConstant.INVOICE_SAVE_FROM);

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
            boolean keepDelete = "2".equals(oldDelete) && InvoiceSaveConstant.INVOICE_SAVE_FROM_VALUE.equals(invoiceSaveFrom);
            // 其它的情况设置为 1
            if (!keepDelete) {
                dynamicObject.set("delete", "1");
            }
        }

        // Unless the stored flag is 1, a non-null createTime replaces createtime.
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
            if (taxOrg <= 0L) { // 设置税组
                Long orgIdByInvoice = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("org"));
                setTaxOrg(invoiceJson, dynamicObject, orgIdByInvoice);
            }
        }
    }

    /**
     * A tax_org in the JSON wins; otherwise check-required types are looked up by buyer tax number
     * or credit code, and others by the organisation.
     */
    private void setTaxOrg(JSONObject invoiceJson, DynamicObject dynamicObject, Long orgId) {
        Long taxOrg = invoiceJson.getLong("tax_org");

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
        if (newOrgId != null) { // 已处理过本次获取的组织，直接获取内部缓存为了优化，减少sql查询次数
            return newOrgId;
        }
        String companyTaxNo = CommonUtils.getJsonValue(invoiceJson, String.class, "buyerTaxNo", "purchaserUnifiedSocialCreditCode");
        String replaceOrg = invoiceJson.getString("replaceorg");
        // With replaceorg REPLACEORG_BUYERTAX, the buyer tax number's organisation wins when one
        // is found.
        if (!StringUtils.isEmpty(companyTaxNo) && InvoiceSaveConstant.REPLACEORG_BUYERTAX.equals(replaceOrg)) {// 覆盖组织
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
            // Mailbox customs payment documents match organisations by name from buyerName,
            // jkdwmc1 or deptName, including the bracket variants from convertBrackets.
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

        // Fallback: a numeric org_id, or the request organisation when it is empty; a non-numeric
        // value gives null, which is not reused, so a later call computes again.
        String org_id = invoiceJson.getString("org_id");
        Long orgId = null;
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
    	// The id is parsed as an int: 0 means new, while a value too large for int throws and
    	// counts as existing.
    	if (id == null) {
    		return Boolean.TRUE;
    	}
    	try {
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
        // Decides whether the stored organisation may be replaced: rows without one always can;
        // REPLACEORG_BUYERTAX replaces unless the new one is missing; overrideOrg 0 blocks;
        // REPLACEORG_INTERCEPT throws for a row not at delete 2 owned by another organisation;
        // used rows and a missing new organisation block.
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("org"));
        // A non-numeric org_id gives no organisation, like a lookup that finds none.
        Long newOrgId = DynamicObjectUtil.getDynamicObjectLongValue(getOrgId(invoiceJson));
        if (orgId <= 0L) {
            return Boolean.TRUE;
        }
        logger.info("发票overrideOrg{},旧组织{},新组织{}", dynamicObject.getString("serial_no"), orgId, newOrgId);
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
            // The message names the stored organisation, telling the user where the invoice
            // already belongs.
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

    /**
     * Makes getMainDynamicObject and overrideOrg keep a stored organisation.
     */
    public void notOverrideOrg(JSONObject invoiceJson) {
        invoiceJson.put("overrideOrg", "0");
    }

    public void setInvoiceType(Long invoiceType) {
        this.invoiceType = invoiceType;
    }

    /**
     * A missing rim_user is 0; a non-numeric value throws NumberFormatException.
     */
    private Long getRimUser(JSONObject invoiceJson) {
        Object rim_user = invoiceJson.get("rim_user");
        if (rim_user == null) {
            return 0L;
        }
        return Long.parseLong(rim_user.toString());
    }

    /**
     * A serial number already owned by a main row is not reused; the query has no tenant filter,
     * so an owner in any tenant forces a fresh UUID.
     */
    public void setSerialNo(JSONObject invoiceJson, DynamicObject dynamicObject) {
        String awsSerial = invoiceJson.getString("serialNo");
        if (!StringUtils.isBlank(awsSerial)) {
            QFilter serialNoFilter = new QFilter("serial_no", "=", awsSerial);
            DynamicObject idObject = QueryServiceHelper.queryOne("rim_invoice",
                    "id,serial_no", new QFilter[]{serialNoFilter});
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
        // The main row's serial number wins over the detail row's, and both end up with the same
        // value.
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
        // Deletes collector entries of one main invoice, filtered by rim_user when it is positive,
        // otherwise by the collecting user.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_invoice");
        Map<String, EntityType> entity = mainEntityType.getAllEntities();
        EntityType collectUserType = entity.get("collect_user_entry");
        QFilter filter = new QFilter("id", "=", mainId);
        QFilter userFilter = new QFilter("collect_user_entry.collect_user", "=", collectUser);
        QFilter[] qFilters;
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

    /**
     * Returns now when the key is empty or fastjson cannot parse it, so callers always get a date.
     */
    public static Date getDate(JSONObject invoiceJson, String key) {
        String value = invoiceJson.getString(key);
        if (!StringUtils.isEmpty(value)) {
            try {
                return invoiceJson.getDate(key);
            } catch (JSONException e) {
                return new Date();
            }
        }
        return new Date();
    }

    /**
     * 将当前发票所关联的文件标记为旧文件，并保存到历史表
     *
     * @param mainObject
     * @param prevOriginalState
     */
    public static void markCurrentFileInfo(DynamicObject mainObject, String prevOriginalState) {
        // Copies the current file record into history as an old file, with the given original
        // state when non-empty; nothing happens when the serial number has no file record.
        String serialNo = mainObject.getString("serial_no");
        String tenantNo = TenantUtils.getTenantNo();
        DynamicObject fileObj;

        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
        DynamicObject fileIdDynamicObject = QueryServiceHelper.queryOne("rim_invoice_file", "id,original_state,snapshot_url", new QFilter[]{tenantFilter, serialFilter});
        if (fileIdDynamicObject != null) {
            fileObj = BusinessDataServiceHelper.loadSingle(fileIdDynamicObject.get("id"), "rim_invoice_file");
            InvoiceFileInfoDTO invoiceFileInfoDTO = InvoiceFileInfoDTO.fromDynamicObject(fileObj);
            invoiceFileInfoDTO.setAsOldFile();
            if (StringUtils.isNotEmpty(prevOriginalState)) {
                invoiceFileInfoDTO.setInvoiceOriginalState(prevOriginalState);
            }
            saveFileInfoToHis(serialNo, tenantNo, invoiceFileInfoDTO);
        }
    }

    public static void saveFileInfoToHis(String serialNo, String tenantNo, InvoiceFileInfoDTO fileInfoDTO) {
        // History rows use the serial number plus VERIFY_DB_SERIAL_SUFFIX and the previous one is
        // deleted first, so this code keeps one history row per invoice; traceid 1 marks an old
        // file. Errors are logged, not thrown.
        String verifySerialNo = serialNo + InvoiceSaveConstant.VERIFY_DB_SERIAL_SUFFIX;
        deleteFileInfoFromHis(verifySerialNo, tenantNo);
        try {
            DynamicObject hisObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file_his");
            hisObject.set("serial_no", verifySerialNo);
            hisObject.set("tenant_no", tenantNo);
            hisObject.set("image_url", fileInfoDTO.getImageUrl());
            hisObject.set("ofd_url", fileInfoDTO.getOfdUrl());
            hisObject.set("pdf_url", fileInfoDTO.getPdfUrl());
            hisObject.set("snapshot_url", fileInfoDTO.getSnapshotUrl());
            hisObject.set("xml_url", fileInfoDTO.getXmlUrl());
            hisObject.set("original_type", fileInfoDTO.getOriginalType());
            hisObject.set("original_filename", fileInfoDTO.getOriginalFilename());
            hisObject.set("file_hash", fileInfoDTO.getFileHash());
            hisObject.set("original_state", fileInfoDTO.getOriginalState());
            hisObject.set("rotation_angle", fileInfoDTO.getRotationAngle());
            hisObject.set("region", fileInfoDTO.getRegion());
            hisObject.set("pixel", fileInfoDTO.getPixel());
            if (fileInfoDTO.isOldFile()) {
                hisObject.set("traceid", "1"); // 标记为旧文件
            }
            hisObject.set("operate_time", new Date());
            SaveServiceHelper.save(new DynamicObject[]{hisObject});
        } catch (Exception e) {
            logger.error("saveFileInfoToHis error, serialNo:{}", serialNo, e);
        }
    }

    /**
     * Reads that history row back, restoring the old-file mark and converting the stored original
     * type through FileUtils.convertFileTypeNum.
     */
    public static InvoiceFileInfoDTO getFileInfoFromHis(String serialNo, String tenantNo) {
        String verifySerialNo = serialNo + InvoiceSaveConstant.VERIFY_DB_SERIAL_SUFFIX;
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        QFilter serialFilter = new QFilter("serial_no", "=", verifySerialNo);
        DynamicObject hisObj = QueryServiceHelper.queryOne("rim_invoice_file_his"
                , "id,image_url,ofd_url,pdf_url,snapshot_url,xml_url,original_type,original_filename,file_hash,original_state,rotation_angle,region,pixel,traceid"
                , new QFilter[]{tenantFilter, serialFilter});
        if (hisObj == null) {
            return null;
        }
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(hisObj.get("id"), "rim_invoice_file_his");
        if (loaded == null) {
            return null;
        }
        InvoiceFileInfoDTO invoiceFileInfoDTO = InvoiceFileInfoDTO.fromDynamicObject(loaded);
        if ("1".equals(loaded.getString("traceid"))) {
            invoiceFileInfoDTO.setAsOldFile();
        }
        // 历史数据的原始文件类型需要转码一次
        String fileType = invoiceFileInfoDTO.getOriginalType();
        fileType = FileUtils.convertFileTypeNum(fileType);
        invoiceFileInfoDTO.setOriginalType(fileType);

        return invoiceFileInfoDTO;
    }

    /**
     * Removes the single history row for the suffixed serial number; failures are logged only.
     */
    public static void deleteFileInfoFromHis(String verifySerialNo, String tenantNo) {
        try {
            QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
            QFilter serialFilter = new QFilter("serial_no", "=", verifySerialNo);
            DynamicObject hisObj = QueryServiceHelper.queryOne("rim_invoice_file_his", "id", new QFilter[]{tenantFilter, serialFilter});
            if (hisObj != null) {
                QFilter deleteHisFilter = new QFilter("id", "=", hisObj.get("id"));
                DeleteServiceHelper.delete("rim_invoice_file_his", deleteHisFilter.toArray());
            }
        } catch (Exception e) {
            logger.info("deleteFileInfoFromHis error, verifySerialNo:{}", verifySerialNo, e);
        }
    }

    /**
     * Stores ext_info as a JSON object string: an empty value removes the key, others overwrite
     * it. Unparseable ext_info is replaced by a new object, losing its old content. For example
     * {"a":"1"} with key b and value 2 becomes {"a":"1","b":"2"}.
     */
    public static void setExtInfo(DynamicObject main, String extKey, String extValue) {
        String extInfo = main.getString("ext_info");
        JSONObject extObject = null;
        if (StringUtils.isEmpty(extInfo)) {
            extObject = new JSONObject();
        } else {
            try {
                extObject = JSONObject.parseObject(extInfo);
            } catch (Exception e) {
                extObject = new JSONObject();
            }
        }
        if (StringUtils.isEmpty(extValue)) {
            extObject.remove(extKey);
        } else {
            extObject.put(extKey, extValue);
        }
        main.set("ext_info", extObject.toJSONString());
    }

    /**
     * Returns the first key whose value is non-null after conversion; conversion failures are
     * skipped like missing keys.
     */
    public <T> T getJSONValue(JSONObject invoiceJson, Class<T> clazz, String... keys) {
        for (String key : keys) {
            try {
                T value = invoiceJson.getObject(key, clazz);
                if (value == null) {
                    continue;
                }
                return value;
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Like getJSONValue for strings, but empty strings are skipped too.
     */
    public String getJSONStringValue(JSONObject invoiceJson, String... keys) {
        for (String key : keys) {
            try {
                String value = invoiceJson.getString(key);
                if (value == null || !StringUtils.isNotEmpty(value)) {
                    continue;
                }
                return value;
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * 为普通发票、专用发票及通行费发票生成pdf文件
     */
    private FileConvertResult generatePdf(String tenantId, String serialNo) {
        // Only ordinary, special and toll subclasses generate, and a shared generatePdfLock lets
        // one generation run at a time; when tryLock fails, null is returned. The detail row is
        // converted, rendered by PdfHandleService and turned into file URLs by FileConvertUtils.
        if (this instanceof OrdinarySaveService || this instanceof SpecialSaveService || this instanceof TollSaveService) {
            try (DLock lock = DLock.create("generatePdfLock", "generatePdfLock")) {
                if (lock.tryLock()) {
                    String entity = InputInvoiceTypeEnum.getEntity(invoiceType);

                    String tenantNo = TenantUtils.getTenantNo();
                    DynamicObject[] detail = InvoiceQueryService.loadBySerialNo(entity, tenantNo, new String[]{serialNo});
                    if (detail != null && detail.length > 0) {
                        Map<String, Object> mainMap = DynamicObjectUtil.dynamicObjectToMap(detail[0]);
                        InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType);
                        JSONObject result = convertService.convert(mainMap);
                        PdfHandleService pdfService = new PdfHandleService();
                        byte[] pdfByte = pdfService.generate(result);
                        return FileConvertUtils.convert(pdfByte, "pdf");
                    }
                }
            }
        }
        return null;
    }

    private static void setDefaultValue(JSONObject invoiceJson) {
        // proxyMark becomes 0 unless it is 1.
        if (!"1".equals(invoiceJson.getString("proxyMark"))) {
            invoiceJson.put("proxyMark", "0");
        }
    }

    private static void setReplaceOrgFlag(JSONObject invoiceJson) {
        // Overwrites any replaceorg the caller sent with the rim_config value.
        String replaceOrg = RimConfigUtils.getConfig("rim_config", "replaceorg");
        invoiceJson.put("replaceorg", replaceOrg);
    }

    /**
     * Upper bound used by getObject; larger BigDecimal values are stored as zero.
     */
    private static BigDecimal maxAmount = new BigDecimal("9999999999999.9999999999");

    /**
     * 获取明细下货物名 code数据（当前税局没code时用）
     */
    protected Map<String, String> getGoodsCodeMap(DynamicObjectCollection itemCollect) {
        // Maps goods name to code from stored items so setGoodsCode can keep a code when new data
        // lacks one; a later item with the same name overwrites an earlier one.
        if (itemCollect != null) {
            Map<String, String> nameMap = new HashMap<>(itemCollect.size());
            for (DynamicObject item : itemCollect) {
                String goods_code = item.getString("goods_code");
                String goods_name = item.getString("goods_name");
                if (StringUtils.isNotBlank(goods_code) && StringUtils.isNotBlank(goods_name)) {
                    nameMap.put(goods_name, goods_code);
                }
            }
            return nameMap;
        }
        return new HashMap<>(0);
    }

    protected void setGoodsCode(DynamicObject itemObject, Map<String, String> nameMap, JSONObject itemJson) {
        // A new goodsCode wins; otherwise the code stored for the same goods name is used, null
        // when unknown.
        String goods_code = itemJson.getString("goodsCode");
        if (StringUtils.isNotBlank(goods_code)) {
            // 使用税局数据
            itemObject.set("goods_code", goods_code);
        } else {
            // 由于没税局数据，所以使用已经保存下来编码
            String goodsName = itemJson.getString("goodsName");
            if (StringUtils.isNotBlank(goodsName)) {
                itemObject.set("goods_code", nameMap.get(goodsName));
            }
        }
    }

    /**
     * 如果是不符合直接验真的发票类型，则使用已存在的行状态
     */
    protected Map<Integer, String> getLineMatchStatusMap(DynamicObjectCollection itemCollect, Long invoiceType) {
        // Keyed by item seq; only bill-match types are collected.
        if (itemCollect != null && InputInvoiceTypeEnum.isBillMatchType(invoiceType)) {
            Map<Integer, String> map = new HashMap<>(itemCollect.size());
            for (DynamicObject item : itemCollect) {
                int seq = item.getInt("seq");
                String lineMatchStatus = item.getString("line_match_status");
                map.put(seq, lineMatchStatus);
            }
            return map;
        }
        return new HashMap<>(0);
    }

    protected void setLineMatchStatus(DynamicObject itemObject, Map<Integer, String> lineMatchStatusMap,
                                      Long invoiceType, int index) {
        // 非直接验真的发票类型设置默认值
        if (InputInvoiceTypeEnum.isBillMatchType(invoiceType)) {
            // index must follow the same numbering as seq; a missing status defaults to 1.
            String lineMatchStatus = lineMatchStatusMap.get(index);
            if (StringUtils.isNotEmpty(lineMatchStatus)) {
                itemObject.set("line_match_status", lineMatchStatus);
            } else {
                itemObject.set("line_match_status", "1");
            }
        }
    }

    public <T> T getObject(JSONObject json, String fieldKey, Class<T> clazz) {
        // BigDecimal reads above maxAmount, missing or unreadable become zero, since a null value
        // makes compareTo throw into the catch. Dates that fail to parse become null; other types
        // are returned as stored.
        if (BigDecimal.class.isAssignableFrom(clazz)) {
            try {
                BigDecimal big = json.getBigDecimal(fieldKey);
                if (big.compareTo(maxAmount) <= 0) {
                    return (T) big;
                } else {
                    return (T) BigDecimal.ZERO;
                }
            } catch (Exception e) {
                return (T) BigDecimal.ZERO;
            }
        } else if (Date.class.isAssignableFrom(clazz)) {
            try {
                return (T) json.getDate(fieldKey);
            } catch (Exception e) {
                return null;
            }
        }
        return (T) json.get(fieldKey);
    }

    /**
     * 验证是否是需要忽略的项，若是，则后续不保存
     * 一般用于主体为 合计 或 详见清单 的情况
     */
    public static boolean ignoreGoodsName(String goodsName, BigDecimal num, String unit, BigDecimal unitPrice) {
        // All conditions must hold: a name without *, zero quantity, no unit, zero unit price, and
        // a name with 合计 or with both 详见 and 清单. num and unitPrice must not be null.
        return StringUtils.isNotEmpty(goodsName)
                && !goodsName.contains("*")
                && BigDecimal.ZERO.compareTo(num) == 0
                && StringUtils.isEmpty(unit)
                && BigDecimal.ZERO.compareTo(unitPrice) == 0
                && (goodsName.contains("合计") || (goodsName.contains("详见") && goodsName.contains("清单")));
    }

    /**
     * For check-required types a buyer tax number made only of zeros, such as 000000000000000,
     * becomes empty; buyer and seller names are trimmed for all types.
     */
    private void toEmptyAll0BuyerTaxNo(JSONObject invoiceJson) {
        if (InputInvoiceTypeEnum.needCheck(invoiceType)) {
            String buyerTaxNo = invoiceJson.getString("buyerTaxNo");
            if (!StringUtils.isEmpty(buyerTaxNo)) {
                buyerTaxNo = buyerTaxNo.replace("0", "");
                if (StringUtils.isBlank(buyerTaxNo)) {
                    invoiceJson.put("buyerTaxNo", "");
                }
            }
        }
        trimString(invoiceJson, "buyerName", "salerName");
    }

    private void trimString(JSONObject invoiceJson, String... keys) {
        for (String key : keys) {
            String value = invoiceJson.getString(key);
            if (value != null) {
                invoiceJson.put(key, value.trim());
            }
        }
    }

    /**
     * 同步转版面，依托原有的版面转版逻辑对文件进行转版
     *
     * @param invoiceJson
     * @param serialNo
     */
    private boolean synConvert(JSONObject invoiceJson, String serialNo) {
        // When synConvert is 'true', the snapshot service's stored conversion result for the file
        // hash is merged into the JSON and linked to the serial number; without a result a
        // conversion request is recorded. FileSaveTask then runs in this thread either way.
        boolean synConvert = "true".equals(invoiceJson.getString("synConvert"));
        if (synConvert) {
            SnapshotService snapshotService = new SnapshotService();
            JSONObject fileResult = snapshotService.getResultAndUpdateSerial(invoiceJson.getString("fileHash"), serialNo);
            if (!fileResult.isEmpty()) {
                invoiceJson.putAll(fileResult);
            } else {
                // 记录转版请求
                snapshotService.start("invoicesave");
            }
            // 下载文件并补录
            FileSaveTask fileSaveTask = new FileSaveTask(RequestContext.get(), serialNo, invoiceJson);
            fileSaveTask.call();
        }
        return synConvert;
    }

    private static String getOperateUser(JSONObject invoiceJson) {
        // The OPERATE_USER_ID key overrides the request user.
        String operate = invoiceJson.getString(InvoiceSaveConstant.OPERATE_USER_ID);
        if (StringUtils.isEmpty(operate)) {
            operate = RequestContext.get().getUserId();
        }
        return operate;
    }

    public static String getBillDeductionFlag(DynamicObject mainDynamicObject, String collectType) {
        // Only 0 or 1 under EXT_BILL_DEDUCTION_FLAG count; any other value, missing ext_info or
        // unparseable text give null.
        try {
            String extInfo = mainDynamicObject.getString("ext_info");
            JSONObject extObj = JSON.parseObject(extInfo);
            String billDeductionFlag = extObj.getString(InvoiceSaveConstant.EXT_BILL_DEDUCTION_FLAG);
            // 0 不使用扫描抵扣，1使用扫描抵扣
            if ("0".equals(billDeductionFlag)) {
                return "0";
            } else if (!"1".equals(billDeductionFlag)) {
                return null;
            }
            return "1";
        } catch (Exception e) {
            return null;
        }
    }

    protected static String subString(String str, int maxLength) {
        return str != null && str.length() >= maxLength ? str.substring(0, maxLength) : str;
    }

    public String getLockKey(JSONObject invoiceJson) {
        return invoiceType + invoiceJson.getString("invoiceCode") + invoiceJson.getString("invoiceNo");
    }

    private boolean isAllowSave(JSONObject invoiceJson) {
        // 禁止保存发票
        return !"1".equals(invoiceJson.getString("forbid_save"));
    }

    private void setCustomFieldValue(JSONObject invoiceJson, DynamicObject mainObject, DynamicObject invoiceObject) {
        String cusFields = RimConfigUtils.getConfig("rim_invoice_save", "cus_fields");
        if (StringUtils.isNotEmpty(cusFields)) {
            String[] fields = cusFields.split(",");
            for (String fieldInfo : fields) {
                String[] field = fieldInfo.split(":");
                if (field.length > 1) {
                    DynamicObjectUtil.setDynamicObjectValue(mainObject, field[1], invoiceJson, field[0]);
                    DynamicObjectUtil.setDynamicObjectValue(invoiceObject, field[1], invoiceJson, field[0]);
                }
            }
        }
    }

    /**
     * 验核时如果发票报销已完成,需要限制特定字段的更新
     */
    private boolean canModify(String expenseStatus, JSONObject invoiceJson) {
        // 强制修改的标志位
        if ("1".equals(invoiceJson.getString("forceEdit"))) {
            return true;
        }
        // Only expense statuses 60 and 65 are blocked; a null status may be modified.
        return !"60".equals(expenseStatus) && !"65".equals(expenseStatus);
    }

    public static String subStringByLength(String value, int length) {
        // Keeps at most length characters, so 200 characters with length 150 keep the first 150.
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        if (value.length() < length) {
            length = value.length();
        }
        return value.substring(0, length);
    }

    /**
     * 判断实体是否存在农产品处理状态字段且值不为空
     */
    private boolean haveAgricHandleStatus(DynamicObject object) {
        // The property is checked first so entities without agric_handle_status give false.
        return object != null && CommonUtils.dynamicObjectContainsProperty(object, "agric_handle_status")
                && StringUtils.isNotEmpty(object.getString("agric_handle_status"));
    }

    /**
     * 设置认证状态
     * 若前后状态都为02或03则不处理
     */
    public void setTaxRecordedStatus(DynamicObject dynamicObject, JSONObject invoiceJson) {
        // An incoming 02 or 03 is ignored when the stored status is already 02 or 03. 01 or 06
        // clears purpose, period and time; 02 or 03 sets status and purpose to that code, mxuuid
        // and rzuuid where the entity has them, and time and period from entryMarkDate. Other
        // codes change nothing.
        String taxRecordedStatus = invoiceJson.getString("taxRecordedStatus");
        if (StringUtils.isNotEmpty(taxRecordedStatus) &&
                CommonUtils.dynamicObjectContainsProperty(dynamicObject, "tax_recorded_status")) {
            // 若前后状态都为02或03,不进行处理
            String preTaxRecordedStatus = dynamicObject.getString("tax_recorded_status");
            boolean newRecorded = "02".equals(taxRecordedStatus) || "03".equals(taxRecordedStatus);
            boolean oldRecorded = "02".equals(preTaxRecordedStatus) || "03".equals(preTaxRecordedStatus);
            if (newRecorded && oldRecorded) {
                return;
            } else if ("01".equals(taxRecordedStatus) || "06".equals(taxRecordedStatus)) {
                // 若为01或06，则移除认证目的,认证期间及认证时间
                dynamicObject.set("tax_recorded_status", taxRecordedStatus);
                dynamicObject.set("tax_recorded_purpose", null);
                dynamicObject.set("tax_recorded_period", null);
                dynamicObject.set("tax_recorded_time", null);
            } else {
                if (newRecorded) {
                    dynamicObject.set("tax_recorded_status", taxRecordedStatus);
                    dynamicObject.set("tax_recorded_purpose", taxRecordedStatus);

                    String mxuuid = invoiceJson.getString("mxuuid");
                    // 勾选mxuuid
                    if (StringUtils.isNotEmpty(mxuuid) &&
                            CommonUtils.dynamicObjectContainsProperty(dynamicObject, "recorded_mxuuid")) {
                        dynamicObject.set("recorded_mxuuid", mxuuid);
                    }

                    // 认证交易标识
                    String rzuuid = invoiceJson.getString("rzuuid");
                    if (StringUtils.isNotEmpty(rzuuid) &&
                            CommonUtils.dynamicObjectContainsProperty(dynamicObject, "recorded_rzuuid")) {
                        dynamicObject.set("recorded_rzuuid", rzuuid);
                    }

                    // 入账标记时间
                    Date entryMarkDate = invoiceJson.getDate("entryMarkDate");
                    if (entryMarkDate != null) {
                        dynamicObject.set("tax_recorded_time", entryMarkDate);
                        dynamicObject.set("tax_recorded_period", entryMarkDate);
                    }
                }
            }
        }
    }

    public void setOriginalInvoice(JSONObject invoiceJson, DynamicObject dynamicObject) {
        // Fills the original invoice reference: JSON values win and the remark supplies missing
        // parts; when a 20-character number is given, no code is extracted.
        String originalInvoiceCode = invoiceJson.getString("originalInvoiceCode");
        String originalInvoiceNo = invoiceJson.getString("originalInvoiceNo");
        String remark = invoiceJson.getString("remark");
        if (StringUtils.isNotEmpty(remark)) {
            remark = remark.replaceAll("：", ":");
            if (StringUtils.isEmpty(originalInvoiceNo)) {
                originalInvoiceNo = InvoiceConvertUtils.extractRemarkInvoiceCodeAndNo(remark, "号码");
                if (StringUtils.isEmpty(originalInvoiceCode)) {
                    originalInvoiceCode = InvoiceConvertUtils.extractRemarkInvoiceCodeAndNo(remark, "原蓝票代码");
                    if (StringUtils.isEmpty(originalInvoiceCode)) {
                        originalInvoiceCode = InvoiceConvertUtils.extractRemarkInvoiceCodeAndNo(remark, "发票代码");
                    }
                }
            } else if (originalInvoiceNo.length() != 20) { // 若 originalInvoiceNo 有值
                // 则考虑它是否为电子发票号码
                // 不是的话，再从备注中获取原蓝发票代码
                if (StringUtils.isEmpty(originalInvoiceCode)) {
                    originalInvoiceCode = InvoiceConvertUtils.extractRemarkInvoiceCodeAndNo(remark, "原蓝票代码");
                    if (StringUtils.isEmpty(originalInvoiceCode)) {
                        originalInvoiceCode = InvoiceConvertUtils.extractRemarkInvoiceCodeAndNo(remark, "发票代码");
                    }
                }
            }
        }
        dynamicObject.set("original_invoice_no", originalInvoiceNo);
        dynamicObject.set("original_invoice_code", originalInvoiceCode);
    }

    /**
     * 发票json带来的文件信息，键同 InvoiceFileInfoDTO.fromJSONObject
     */
    private String getInvoiceFileResult(JSONObject invoiceJson, String serialNo) {
        JSONObject fileInfo = new JSONObject();
        for (String key : new String[]{"imageUrl", "ofdUrl", "pdfUrl", "snapshotUrl", "xmlUrl", "fileName", "fileHash",
                "originalState", "rotationAngle", "region", "pixel"}) {
            fileInfo.put(key, invoiceJson.get(key));
        }
        // fileType is renamed to originalType and the serial number is added.
        fileInfo.put("originalType", invoiceJson.getString("fileType"));
        fileInfo.put("serialNo", serialNo);
        return fileInfo.toJSONString();
    }

    /**
     * 文件信息中是否有文件地址
     */
    private boolean hasValidFileUrl(String fileInfo) {
        // True when any of the five URL keys is non-empty.
        JSONObject fileJson = JSONObject.parseObject(fileInfo);
        return fileJson != null && StringUtils.isNotEmpty(getJSONStringValue(fileJson, "imageUrl", "ofdUrl", "pdfUrl", "snapshotUrl", "xmlUrl"));
    }

}
