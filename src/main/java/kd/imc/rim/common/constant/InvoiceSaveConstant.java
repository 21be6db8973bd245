package kd.imc.rim.common.constant;

/**
 * Names used while saving invoices: fields, keys of the ext_info JSON, keys of the invoice JSON
 * and their values.
 */
public class InvoiceSaveConstant {

    /** Save methods recorded on the save result */
    public static final String SAVE_METHOD_SAVE = "save";
    public static final String SAVE_METHOD_SAVEUNCHECK = "saveUncheck";

    /** Field of the main and type records */
    public static final String FIELD_DEDUCTION_FLAG = "deduction_flag";

    /** Keys of ext_info */
    public static final String EXT_DEDUCTION_FLAG = "deductionFlag";
    public static final String EXT_MODIFY_DEDUCTION_FLAG = "modifyDeductionFlag";
    public static final String EXT_BILL_DEDUCTION_FLAG = "billDeductionFlag";
    public static final String EXT_ORIGINAL_DEDUCTION_FLAG = "originalDeductionFlag";
    public static final String EXT_ORIGINAL_DEDUCTION_TAX_AMOUNT = "originalDeductionTaxAmount";
    public static final String EXT_AGRIC_DOWN_FLAG = "agricDownFlag";
    public static final String EXT_XBRL_FLAG = "xbrlFlag";
    public static final String EXT_FILETYPE_NOW = "fileTypeNow";
    public static final String EXT_EINVOICE_COMPARE_RESULT = "einvoiceCompareResult";

    /** Key of the invoice JSON naming where a save comes from, and the value of the invoice cloud's sync */
    public static final String INVOICE_SAVE_FROM = "invoiceSaveFrom";
    public static final String INVOICE_SAVE_FROM_VALUE = "aws";

    /** Key of the invoice JSON carrying the operating user */
    public static final String OPERATE_USER_ID = "operateUserId";

    /** Values of "replaceorg": override the org by the buyer's tax number, or refuse another org */
    public static final String REPLACEORG_BUYERTAX = "1";
    public static final String REPLACEORG_INTERCEPT = "2";

    /** Lock key prefix of an invoice's file handling */
    public static final String LOCK_INVOICE_FILE_KEY_PREFIX = "rim_invoice_file_lock_";

    /** Suffix of the serial number under which the verified file of an invoice is kept in history */
    public static final String VERIFY_DB_SERIAL_SUFFIX = "_verify";
}
