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

/**
 * Picks a type-specific subclass through newInstance, then saves invoice JSON through save().
 * Saving takes a distributed lock on the invoice's unique key when there is one, and always runs
 * inside a transaction.
 */
public class InvoiceSaveService {
    private static Log logger = LogFactory.getLog(InvoiceSaveService.class);
    
    /**
     * Set only by newInstance. It holds the internal code derived from the caller's string, not
     * the type stored on an existing record.
     */
    protected Long invoiceType;
    
    private Long newOrgId;
    
    private String calculateDeductionFlag;
    
    /**
     * Returns null when the string maps to no code, maps to 0, or maps to a code with no branch
     * below, so callers must null-check. Several codes share one subclass, e.g. the paper,
     * electronic and roll ordinary types all use OrdinarySaveService.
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
        
        // The type is assigned only after a subclass is chosen, so an unmatched code never reaches
        // setInvoiceType.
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
        
        // An empty key means the invoice has no lock identity. It is saved without a lock, and the
        // result carries no invoiceUniqueKey.
        String lockKey = getLockKey(invoiceJson);
        if(StringUtils.isEmpty(lockKey)) {
            InvoiceSaveResult result = saveInvoice(invoiceJson);//不需锁的直接保存
            result.setSaveMethod(InvoiceSaveConstant.SAVE_METHOD_SAVE);//标记一下发票保存类型
            return result;
        }
        //try resource 保证锁释放一定在事务之后
        try(DLock lock = DLock.create("rim.invoiceSave" + lockKey, "saveInvoice")) {
            // A second save of the same key fails right away with REPEAT_SAVE_INVOICE once the 100
            // wait expires; it does not queue. saveInvoice closes its transaction before
            // returning, so the lock is always released after commit or rollback.
            if(lock.tryLock(100)) {//获取到了锁
                InvoiceSaveResult result = saveInvoice(invoiceJson);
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
            // Every failure marks the transaction for rollback and is rethrown. The early returns
            // through dbResult leave the transaction unmarked but have saved nothing.
            try {
                long start = System.currentTimeMillis();
                // This uses the factory type field. From the local declaration below onward,
                // invoiceType in this method means the type read from the stored main record.
                InvoiceConvertUtils.removeEleInvoiceCode(invoiceType, invoiceJson);
                
                //补充默认值
                setDefaultValue(invoiceJson);
                
                //全是0的购方税号置空
                toEmptyAll0BuyerTaxNo(invoiceJson);
                setReplaceOrgFlag(invoiceJson);
                setBuyerTaxNoEle(invoiceJson);
                
                // These flags are written into the JSON before the records are looked up, so every
                // later step sees them.
                if(!"1".equals(invoiceJson.getString("isSaleListInvoice"))) {//非销售清单发票，默认清单已完整
                    invoiceJson.put("salelistComplete", "1");
                }
                if("2".equals(invoiceJson.getString("delete"))) {//delete为2时禁止保存
                    invoiceJson.put("forbid_save", "1");
                }
                String awsSerialNo = invoiceJson.getString("serialNo");
                logger.info("查验回来的serialno：{}", awsSerialNo);
                
                InvoiceSaveResult resultInfo = new InvoiceSaveResult();
                
                //查询发票信息，判断发票状态
                DynamicObject invoiceObject = getInvoiceDynamicObject(invoiceJson);
                DynamicObject mainObject = getMainDynamicObject(invoiceObject, invoiceJson);
                setXbrlFlag(invoiceJson, mainObject);
                // A null primary key means the main record is not stored yet. Most of the skip
                // rules below apply only to existing records.
                Boolean newFlag = checkIdIsNull(mainObject.getPkValue());
                String revise = invoiceJson.getString("dbReviseFlag");//标记发票已改
                invoiceJson.put("isReviseFlag", revise);
                Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(mainObject.get("invoice_type"));
                
                List<Long> vateInvoiceList = Arrays.asList(InputInvoiceTypeEnum.getVatTypes());
                //保存已改发票，非增值税发票，不覆盖
                if(!newFlag && "1".equals(revise) && !vateInvoiceList.contains(invoiceType)
                        && !"1".equals(invoiceJson.getString("handUpdateFlag")) && !"1".equals(invoiceJson.getString("forceEdit"))) {
                    logger.info("非增值税发票已改不覆盖：{}", awsSerialNo);
                    String fileSerialNo = mainObject.getString("serial_no");
                    if(StringUtils.isNotBlank(fileSerialNo)) {
                        // The download starts only when dealSaveFile reports that one is needed,
                        // and only when the stored record has a serial number.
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
                    return dbResult(mainObject, invoiceJson, false);
                }
                // The expense status and total amount are read before any field is overwritten, so
                // later steps can compare old and new values.
                String expenseStatus = mainObject.getString("expense_status");
                invoiceJson.put("expenseStatus", expenseStatus);
                invoiceJson.put("preTotalAmount", mainObject.getBigDecimal("total_amount"));
                setAutoOriginalState(invoiceJson);
                
                boolean checkType = InputInvoiceTypeEnum.needCheck(invoiceType);
                
                String collectType = invoiceJson.getString("collect_type");
                //税盘采集的海关缴款书、代扣代缴凭证继续往下保存
                boolean isDownHgjksAndDkdj = (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)
                        || InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType))
                        && CollectTypeEnum.PC_SHUIPAN.getCode().equals(collectType);
                
                //已存在、非必查的发票，状态不允许修改时不覆盖
                if(!newFlag && (!checkType && !isDownHgjksAndDkdj) && !canModify(expenseStatus, invoiceJson)) {
                    logger.info("已用发票不能修改serialno：{}", awsSerialNo);
                    return dbResult(mainObject, invoiceJson, false);
                }
                
                //第一步，设置发票基础信息字段
                setInvoiceFieldValue(invoiceJson, invoiceObject);
                
                //新发票设置创建时间，已存在的使用之前的创建时间
                if(newFlag) {
                    // Only new invoices get a creation time. An existing record keeps its original
                    // value.
                    invoiceObject.set("createtime", getDate(invoiceJson, "billCreateTime1"));
                }
                logger.info("发票save的invoiceJson：" + invoiceJson);
      
                //第二步，设置主表各字段值，公共字段设置，其他子类设置各自的个性化数据
                setMainFieldValue(invoiceJson, mainObject);
                // The same agricultural data is written to both the main and the detail object so
                // the two stay consistent.
                setDownAgricData(invoiceType, mainObject, invoiceJson);
                setDownAgricData(invoiceType, invoiceObject, invoiceJson);
                
                setAgricData(mainObject, invoiceObject, invoiceJson);
                
                DeductionConstant.searchBlacklist(mainObject.getString("saler_tax_no"));
                
                //设置抵扣相关字段
                setDeductionFieldValue(invoiceType, invoiceObject, invoiceJson);
                setDeductionFieldValue(invoiceType, mainObject, invoiceJson);
                String expense_status = mainObject.getString("expense_status");
                invoiceJson.put("expenseStatus", expense_status);
                invoiceJson.put("transportDeduction", mainObject.getString("transport_deduction"));
                invoiceJson.put("ext_info", mainObject.getString("ext_info"));
                
                setPersonInvoiceDeductionFlag(mainObject);
                
                //进项抵扣params处理
                setDeductionFlag(invoiceJson, mainObject);
                setDeductionFlag(invoiceJson, invoiceObject);
                
                //第三步，设置子表字段值
                setSerialNo(mainObject, invoiceObject);
                String serialNo = invoiceObject.getString("serial_no");
                if(StringUtils.isBlank(serialNo)) {//安全起见，设定新的一个值
                    serialNo = UUID.randomUUIDZero();
                    invoiceObject.set("serial_no", serialNo);
                    mainObject.set("serial_no", serialNo);
                }
                
                String domesticSaleCertNo = invoiceJson.getString("domesticSaleCertNo");
                if(StringUtils.isNotEmpty(domesticSaleCertNo)) {
                    mainObject.set("domestic_sale_cert_no", domesticSaleCertNo);
                }
                
                String resource = invoiceJson.getString("resource");

                // Attachment records are prepared here, but the actual download is started only
                // after both saves succeed.
                boolean startDown = dealSaveFile(invoiceJson, mainObject, invoiceObject, invoiceType, newFlag, serialNo);
                
                setCustomFieldValue(invoiceJson, mainObject, invoiceObject); //个性化字段设置
                
                // ID numbers are encrypted after custom fields are set, so values a custom step
                // writes are encrypted too.
                InvoiceCheckUtils.enIDNum(invoiceObject);//证件号加密
                setExtFileType(invoiceJson, mainObject);
                
                if(InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType) ||
                        InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
                    setExtInfo(mainObject, InvoiceSaveConstant.EXT_EINVOICE_COMPARE_RESULT, invoiceJson.getString("compareResult"));
                }
                
                //折扣信息处理
                setDiscountInfo(invoiceType, invoiceJson, invoiceObject);
                setRemainAvailableAmount(mainObject, invoiceType, invoiceJson);
                
                //电子发票处理
                setAutoSignEleInvoice(invoiceJson, mainObject);
                
                //小规模纳税人抵扣标记
                DeductionConstant.setSmallScaleTaxpayerDeductionFlag(invoiceJson, mainObject, invoiceObject);
                
                //已改且来源为aws同步的发票不更新
                String isRevise = mainObject.getString("is_revise");
                // An existing record flagged as revised is not overwritten by data coming from the
                // sync source. Its attachments are still downloaded.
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
                ekService.beforeSave(mainObject, invoiceObject, invoiceJson);
                
                // The detail is saved before the main record. For electronic air invoices, the
                // main invoice_amount is copied from the saved detail, because the detail save may
                // fill that field.
                Object[] saveInvoiceObject = SaveServiceHelper.save(new DynamicObject[] { invoiceObject });
                if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
                    // 个性化设置，航空电子发票的金额字段
                    DynamicObject detailObj = ((DynamicObject) saveInvoiceObject[0]);
                    mainObject.set("invoice_amount", detailObj.get("invoice_amount"));
                }
                
                // The MU number is set after the detail save and before the main save, so it is
                // included in the main record write.
                setMUNumber(invoiceJson, mainObject);
                
                SaveServiceHelper.save(new DynamicObject[] { mainObject });
                // This runs only after the main record is persisted.
                clearUncheckInvoice(mainObject);
                
                //根据红冲备注更新发票状态
                updateInvoiceStatusByRedRemark(invoiceType, mainObject, invoiceJson);
                
                //原件标识为1时回写原件标识
                String originalState = mainObject.getString("original_state");
                // Defaults to "0" when ext_info is missing or is not an object, because the failed
                // read is swallowed. A present ext_info without the key yields null, which also
                // fails the "1" check.
                String prevOriginalState = "0";
                try {
                    JSONObject extInfo = invoiceJson.getJSONObject("ext_info");
                    prevOriginalState = extInfo.getString("prevOriginalState");
                } catch (Exception e) {}
                // The callback fires when the invoice is an original now or was one before this
                // save, so a cleared flag is reported as well.
                if("1".equals(originalState) || "1".equals(prevOriginalState)) {
                    ExpenseCallBackService.signInvoice(serialNo, "1");
                }
                
                //设置保存结果
                resultInfo.setNewFlag(newFlag);
                resultInfo.setInvoiceEntity(invoiceObject.getDynamicObjectType().getName());
                // This is the stored record's type, which can differ from the type the factory
                // chose.
                resultInfo.setInvoiceType(invoiceType);
                resultInfo.setSerialNo(serialNo);
                resultInfo.setAwsSerialNo(awsSerialNo);
                resultInfo.setInvoiceId(invoiceObject.get("id"));
                resultInfo.setMainId(mainObject.get("id"));
                resultInfo.setTenantNo(invoiceObject.getString("tenant_no"));
                resultInfo.setInvoiceInfo(mainObject.getString("invoice_info"));
                
                //执行EK的后置处理方法
                ekService.afterSave(resultInfo);
                
                // Elapsed time is measured from the start of saveInvoice and includes both saves
                // and the callbacks.
                logger.info(invoiceJson.getString("fileName") + "第" + invoiceJson.getString("fileIndex")
                + "页，InvoiceSaveService.save统计信息:" + resultInfo.getSerialNo() + ",耗时：" + (System.currentTimeMillis() - start));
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
                // With updateLogFlag "1" the existing save log entry for this serial number is
                // updated; any other value inserts a new one.
                if(StringUtils.equals("1", updateLogFlag)) {
                    InvoiceLog.update("save", serialNo, logInfo.toJSONString(), orgId, resource, invoiceJson.getString("collect_type"));
                } else {
                    InvoiceLog.insert("save", serialNo, logInfo.toJSONString(), orgId, resource, invoiceJson.getString("collect_type"));
                }
                // The download is triggered after both saves and the log, but still inside the
                // open transaction. A mini-program push with applet_obtainfile_type "2" fetches
                // the files synchronously; every other case queues them.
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
                // The rollback is marked before the rethrow, so the enclosing try-with-resources
                // closes the transaction as rolled back.
                txHandle.markRollback();
                throw e;
            }
        }
    }

    //附件处理，默认标记旧附件
    private boolean dealSaveFile(JSONObject invoiceJson, DynamicObject mainObject, DynamicObject invoiceObject,
            Long invoiceType, Boolean newFlag, String serialNo) {
        // The last argument is fixed to true for every call made in this class.
        return dealSaveFile(invoiceJson, mainObject, invoiceObject, invoiceType, newFlag, serialNo, true);
    }
}
