/*
 * Tells whether a user-given delete flag is one of the allowed values. It compares exactly, so
 * null, padded or other strings are refused.
 */
package kd.imc.rim.common.constant;

/**
 * Values of the input invoice records.
 */
public class InputInvoiceConstant {

    /** 作废标识(delete)可由用户指定的值 */
    private static final String[] DELETE_VALUES = {"1", "2"};

    public static boolean checkDeleteValidity(String delete) {
        for (String value : DELETE_VALUES) {
            // Calling equals on the constant means a null flag returns false instead of throwing.
            if (value.equals(delete)) {
                return true;
            }
        }
        return false;
    }
}
