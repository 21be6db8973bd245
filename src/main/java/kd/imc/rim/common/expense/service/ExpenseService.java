/*
 * Derives how much of an invoice can still be claimed and how far it is used, and writes both onto
 * the given main record without saving it.
 */
package kd.imc.rim.common.expense.service;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.rim.common.utils.BigDecimalUtil;

/**
 * 发票的报销金额：价税合计减去各报销单已占用的金额。
 */
public class ExpenseService {

    /**
     * 按已占用的报销关联（rim_expense_relation 的行）算发票剩余可报销金额 expense_amount
     * 与使用状态 amount_use_status：0 未使用，1 部分使用，2 全部使用
     */
    public void calcAvailableamount(DynamicObject mainObject, List<Map<String, Object>> usedAmountList) {
        BigDecimal totalAmount = BigDecimalUtil.transDecimal(mainObject.get("total_amount"));
        BigDecimal usedAmount = BigDecimal.ZERO;
        for (Map<String, Object> used : usedAmountList) {
            usedAmount = usedAmount.add(BigDecimalUtil.transDecimal(used.get("expense_amount")));
        }
        // Example: a total of 100 with used rows of 30 and 70 gives remain 0 and status 2; with
        // the row of 30 only, remain is 70 and status is 1; overuse makes remain negative and
        // still gives status 2.
        BigDecimal remain = totalAmount.subtract(usedAmount);
        mainObject.set("expense_amount", remain);
        // Status 0 depends only on nothing being used, so an empty usedAmountList gives 0 even for
        // a zero total.
        if (usedAmount.compareTo(BigDecimal.ZERO) == 0) {
            mainObject.set("amount_use_status", "0");
        } else if (remain.compareTo(BigDecimal.ZERO) > 0) {
            mainObject.set("amount_use_status", "1");
        } else {
            mainObject.set("amount_use_status", "2");
        }
    }
}
