package kd.imc.rim.common.constant;

/**
 * Expense states of an invoice (expense_status): "1" while no expense claim uses it.
 */
public class ExpenseConstant {

    private static final String EXPENSE_STATUS_UNUSED = "1";

    /**
     * Whether an expense claim has used the invoice; an empty status counts as unused.
     */
    public static Boolean isUsed(Object expenseStatus) {
        if (expenseStatus == null || String.valueOf(expenseStatus).trim().isEmpty()) {
            return Boolean.FALSE;
        }
        return !EXPENSE_STATUS_UNUSED.equals(String.valueOf(expenseStatus).trim());
    }
}
