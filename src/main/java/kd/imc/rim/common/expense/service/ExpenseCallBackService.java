/*
 * Writes an invoice's original-document sign status, with the current time, onto each
 * rim_expense_relation row that carries its serial number.
 */
package kd.imc.rim.common.expense.service;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 回写报销：发票原件签收状态写到其报销关联（rim_expense_relation），报销单据由此得知原件已收。
 */
public class ExpenseCallBackService {

    /**
     * @param serialNo 发票流水号
     * @param signStatus 签收状态，1 已签收原件
     */
    public static void signInvoice(String serialNo, String signStatus) {
        DynamicObject[] relations = BusinessDataServiceHelper.load("rim_expense_relation", "id,serial_no,sign_status,sign_time",
                new QFilter[]{new QFilter("serial_no", "=", serialNo)});
        // When no relation row matches, the save service is not called at all.
        if (relations.length == 0) {
            return;
        }
        for (DynamicObject relation : relations) {
            relation.set("sign_status", signStatus);
            relation.set("sign_time", new Date());
        }
        // All matched rows are saved in one batch call.
        SaveServiceHelper.save(relations);
    }
}
