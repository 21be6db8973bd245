package kd.imc.rim.common.invoice.save;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.InvoiceCheckUtils;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.StringUtils;

public class InvoiceSaveService {
    /**
     * 发票类型
     */
    protected Long invoiceType;

    /**
     * 计算的抵扣标志
     */
    private String calculateDeductionFlag;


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
     * Writes deduction fields onto dynamicObject from invoiceJson. Deductible types get a default
     * effective tax amount first. When allowDeduction is "1", the authentication state is copied
     * over. Types that reach the end may then get the transport-expense deduction settings.
     * Several branches return early, which also skips everything after them.
     */
    public void setDeductionFieldValue(Long invoiceType, DynamicObject dynamicObject, JSONObject invoiceJson) {
        // 可抵扣类型发票
        if (InputInvoiceTypeEnum.canDeduction(invoiceType)) {
            String deductionFlag = DeductionConstant.canBeDeductionForTaxInvoiceByInv(invoiceJson);

            String authenticate_flag = dynamicObject.getString("authenticate_flag");

            // New when checkIdIsNull reports the primary key as unset, or when the JSON marks the
            // invoice as new.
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
                // Falls back to tax_amount when reading total_tax_amount throws, for entities that
                // lack that field.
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
                // Runs after the default above and replaces it for customs payment and withholding
                // types whenever they are not yet authenticated, whatever the deduction flag.
                dynamicObject.set("effective_tax_amount", dynamicObject.get("total_tax_amount"));
            }

            if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType) && !DeductionConstant.hgjksDkBySubject(invoiceJson)) {
                dynamicObject.set("effective_tax_amount",null);
            }

        }
        String allowDeduction = invoiceJson.getString("allowDeduction");
        String authenticateFlag = invoiceJson.getString("authenticateFlag");
        if ("1".equals(allowDeduction) && (InputInvoiceTypeEnum.canDeduction(invoiceType)  || (StringUtils.isNotEmpty(authenticateFlag) && (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType) || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType) || InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType))))) {
            // Ordinary types only get here with a non-empty authenticateFlag, so this branch is
            // reached by deductible types alone. It only fills a missing flag with "0" and ends
            // the method.
            if (StringUtils.isEmpty(authenticateFlag)) {
                if (StringUtils.isEmpty(dynamicObject.getString("authenticate_flag"))) {
                    dynamicObject.set("authenticate_flag", "0");
                }
                return;
            }
            //比较操作时间：早于已有操作时间时不更新
            Date operateTime = invoiceJson.getDate("operateTime");
            // If not_compare_optime is "1", the time check is skipped and tax_operatetime is never
            // written.
            String compareOptime = ImcConfigUtil.getValue("rim_deduction", "not_compare_optime");
            if (operateTime != null && !"1".equals(compareOptime)) {
                Date taxOperatetime = dynamicObject.getDate("tax_operatetime");
                // An older operateTime returns from the whole method, so no authentication,
                // effective amount or transport field is touched.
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
            // The else branch runs only when authenticateFlag is "0", so the inner check there is
            // always true.
            if (!"0".equals(authenticateFlag)) {
                if (authenticateTime != null) {
                    dynamicObject.set("authenticate_time", authenticateTime);
                }
                if (invoiceJson.getDate("selectTime") != null) {
                    dynamicObject.set("select_time", invoiceJson.getDate("selectTime"));
                }

                if (!StringUtils.isEmpty(invoiceJson.getString("taxPeriod"))) {
                    dynamicObject.set("tax_period", DateUtils.stringToDate(invoiceJson.getString("taxPeriod"), "yyyyMM"));
                } else if (!StringUtils.isEmpty(invoiceJson.getString("tax_period"))) {
                    dynamicObject.set("tax_period", DateUtils.stringToDate(invoiceJson.getString("tax_period"), "yyyyMM"));
                }

                String deductionPurpose = invoiceJson.getString("deductionPurpose");
                if (StringUtils.isNotEmpty(deductionPurpose) && DeductionUtils.checkDeductionPurpose(deductionPurpose)) {
                    dynamicObject.set("deduction_purpose", deductionPurpose);
                }
                // Any purpose other than "2", including an empty one, clears the non-deductible
                // type.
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
                    String  oldAuthenticateFlag = dynamicObject.getString("authenticate_flag");
                    Date taxPeriod = dynamicObject.getDate("tax_period");
                    if ("inputInit".equals(invoiceJson.getString("downResource")) && taxPeriod != null) {
                        // startDate is the first day of the previous month. For example, in any
                        // day of a month M, initial data whose tax_period falls in month M-1 or
                        // later keeps its authentication state.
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
            // Runs after every branch that did not return, so a supplied effectiveTaxAmount
            // overrides the defaults set above.
            if (StringUtils.isNotEmpty(invoiceJson.getString("effectiveTaxAmount"))) {
                dynamicObject.set("effective_tax_amount", invoiceJson.getBigDecimal("effectiveTaxAmount"));
            }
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
                // calculateDeductionFlag is computed at most once per service instance. Later
                // calls on the same instance reuse the stored value instead of recomputing it.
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
                        // Other ordinary electronic invoices have the authentication flag cleared,
                        // because transport deduction takes its place.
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
            // Blank and "0" both mean no deduction, so the authentication time, tax period and
            // effective amount are removed.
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
                // The raw JSON value is stored as is, falling back to taxAmount when
                // totalTaxAmount is absent.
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
        // A missing salelistSum is stored as 0.
        if (salelistSum != null) {
            dynamicObject.set("salelist_sum", salelistSum);
        } else {
            dynamicObject.set("salelist_sum", 0);
        }
        // A tax-recorded status already present is not overwritten.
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

        // Falls back to taxAmount when totalTaxAmount is empty.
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
            // Buyer fields are cut to 150 characters.
            dynamicObject.set("buyer_name", subStringByLength(invoiceJson.getString("buyerName"), 150));
            dynamicObject.set("buyer_tax_no", subStringByLength(invoiceJson.getString("buyerTaxNo"), 150));

            if (StringUtils.isEmpty(invoiceJson.getString("buyerTaxNo"))) {
                dynamicObject.set("buyer_tax_no", invoiceJson.getString("buyerIdNo"));
            }
            // Seller name and tax number are overwritten only when canUpdateData allows it for the
            // previous check status.
            if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"), invoiceJson.getString("salerName"))) {
                dynamicObject.set("saler_name", invoiceJson.getString("salerName"));
            }
            if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"),invoiceJson.getString("salerTaxNo"))) {
                dynamicObject.set("saler_tax_no", invoiceJson.getString("salerTaxNo"));
            }
            // The seller id number is used only when no seller tax number was sent.
            if (StringUtils.isEmpty(invoiceJson.getString("salerTaxNo")) && InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"),invoiceJson.getString("salerIdNo"))) {
                dynamicObject.set("saler_tax_no", invoiceJson.getString("salerIdNo"));
            }
        }

        dynamicObject.set("total_amount", getObject(invoiceJson, "totalAmount", BigDecimal.class));
        if (StringUtils.isEmpty(dynamicObject.getString("is_revise"))) {
            dynamicObject.set("is_revise", "0");
        }
        // Checks the JSON's invoiceType rather than the invoiceType field.
        if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceJson.getLong("invoiceType")) &&
            "2".equals(invoiceJson.getString("isRevise"))) {
            dynamicObject.set("is_revise", "1");
        }
        // 无印章标志时默认为0（容错）
        if (StringUtils.isNotEmpty(invoiceJson.getString("companySeal"))) {
            dynamicObject.set("company_seal", invoiceJson.getString("companySeal"));
        } else {
            String company_seal = dynamicObject.getString("company_seal");
            // Only an empty stored seal flag is defaulted, so an existing one survives a missing
            // companySeal.
            if (StringUtils.isEmpty(company_seal)) {
                dynamicObject.set("company_seal", "0");
            }
        }

        // Any value other than "1", including null, is stored as "0".
        if ("1".equals(invoiceJson.getString("continuousNo"))) {
            dynamicObject.set("continuous_no", "1");
        } else {
            dynamicObject.set("continuous_no", "0");
        }

        // 原票设置为是时才记录原票日期和接收人
        String originalState = dynamicObject.getString("original_state");
        Date original_time = dynamicObject.getDate("original_time");
        // Receiver precedence: a positive JSON receiver id, then the stored receiver, then the
        // current user. Long.parseLong throws NumberFormatException on a non-numeric user id.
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
            // In every other case the cached previous values are removed.
            setExtInfo(dynamicObject, "prevOriginalState", null);
            setExtInfo(dynamicObject, "prevReceiver", null);
            setExtInfo(dynamicObject, "isOriginal", null);
        }

        if ("1".equals(originalState)) {
            // An existing original_time is kept unless the JSON supplies a new one.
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
            // The receiver is reset to 0 rather than null.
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
        if (StringUtils.isNotEmpty(tag)) {
            // Tags longer than 50 characters are cut to the first 50.
            if (tag.length() > 50) {
                tag = tag.substring(0, 50);
            }
            dynamicObject.set("tag", tag);
        }

        //特殊发票类型标记
        setSpecialTypeMark(dynamicObject, invoiceJson);
        //设置账单金额
        setBillInvoiceAmount(dynamicObject, invoiceJson);
        // Sets the default match status only when none exists.
        if (InputInvoiceTypeEnum.isBillMatchType(invoiceType) && StringUtils.isBlank(dynamicObject.getString("match_status"))) {
            dynamicObject.set("match_status", "1");
        }
    }

}
