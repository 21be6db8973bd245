/*
 * Maps each input invoice type to its numeric code, its invoice cloud type string (the code
 * written as text), the entity that stores it, the class its results convert into, and its
 * second-channel type. It also groups the types into fixed private sets that the classification
 * checks test codes against. Lookups scan values() in declaration order and return null when
 * nothing matches, except getInvoiceTypeByAwsType, which returns 0. Each public set getter and
 * check builds a fresh array of codes, so a returned array cannot change the sets.
 */
package kd.imc.rim.common.constant;

import java.util.Arrays;

import kd.imc.rim.common.invoice.model.type.AirInvoice;
import kd.imc.rim.common.invoice.model.type.CustomInvoice;
import kd.imc.rim.common.invoice.model.type.ElectricInvoice;
import kd.imc.rim.common.invoice.model.type.FinancialInvoice;
import kd.imc.rim.common.invoice.model.type.GeneralInvoice;
import kd.imc.rim.common.invoice.model.type.MotorInvoice;
import kd.imc.rim.common.invoice.model.type.OrdinaryInvoice;
import kd.imc.rim.common.invoice.model.type.OverseaInvoice;
import kd.imc.rim.common.invoice.model.type.SpecialInvoice;
import kd.imc.rim.common.invoice.model.type.TollEleInvoice;
import kd.imc.rim.common.invoice.model.type.TollInvoice;
import kd.imc.rim.common.invoice.model.type.TrainInvoice;
import kd.imc.rim.common.invoice.model.type.TransportInvoice;
import kd.imc.rim.common.invoice.model.type.UsedCarInvoice;
import kd.imc.rim.common.invoice.model.type.WithholdingInvoice;
import kd.imc.rim.common.invoice.model.type.items.AirEleAndTrainGoodsItems;
import kd.imc.rim.common.invoice.model.type.items.FlightItems;
import kd.imc.rim.common.invoice.model.type.items.GoodsItems;
import kd.imc.rim.common.model.MultiLangEnumBridge;

/**
 * The input invoice types. Each has its code (the id of its bd_invoicetype record, held in the
 * invoice_type field), the type string of the invoice cloud (the record's number, the JSON's
 * "invoiceType"; it reads as the same number), its own entity, the class its recognition and check
 * results convert into, and its type on the second tax channel (fplx).
 */
public enum InputInvoiceTypeEnum {

    /**
     * Several types share an entity; for example, codes 1, 3 and 5 all store into
     * rim_inv_ordinary, so the entity alone does not identify a type. Codes skip 24 and 33 to 46.
     */
    ORDINARY_ELECTRON(1L, "增值税电子普通发票", "rim_inv_ordinary", OrdinaryInvoice.class, "10"),
    SPECIAL_ELECTRON(2L, "增值税电子专用发票", "rim_inv_special", SpecialInvoice.class, "08"),
    ORDINARY_PAPER(3L, "增值税普通发票", "rim_inv_ordinary", OrdinaryInvoice.class, "04"),
    SPECIAL_PAPER(4L, "增值税专用发票", "rim_inv_special", SpecialInvoice.class, "01"),
    ORDINARY_ROLL(5L, "增值税普通发票(卷票)", "rim_inv_ordinary", OrdinaryInvoice.class, "11"),
    /**
     * A null second-channel type means the type has none; getAwsTypeByLqType skips these entries.
     */
    GENERAL_ELECTRON(6L, "通用机打电子发票", "rim_inv_general", GeneralInvoice.class, null),
    GENERAL_PAPER(7L, "通用机打发票", "rim_inv_general", GeneralInvoice.class, null),
    QUOTA_INVOICE(8L, "定额发票", "rim_inv_quota", GeneralInvoice.class, null),
    TRAIN_INVOICE(9L, "火车票", "rim_inv_train", TrainInvoice.class, null),
    AIR_INVOICE(10L, "航空运输电子客票行程单", "rim_inv_air", AirInvoice.class, null),
    TAXI_INVOICE(11L, "出租车票", "rim_inv_taxi", GeneralInvoice.class, null),
    MOTOR_INVOICE(12L, "机动车销售统一发票", "rim_inv_motor", MotorInvoice.class, "03"),
    USEDCAR_INVOICE(13L, "二手车销售统一发票", "rim_inv_used_car", UsedCarInvoice.class, "15"),
    ROAD_BRIDGE(14L, "过路过桥费发票", "rim_inv_general", GeneralInvoice.class, null),
    TOLL_ELECTRON(15L, "增值税电子普通发票(通行费)", "rim_inv_toll", TollInvoice.class, "14"),
    TRANSPORT_INVOICE(16L, "客运汽车票", "rim_inv_transport", TransportInvoice.class, null),
    TAX_PROOF(17L, "完税证明", "rim_inv_tax_proof", GeneralInvoice.class, null),
    OTHER_INVOICE(18L, "其他发票", "rim_inv_other", GeneralInvoice.class, null),
    TRAIN_REFUND(19L, "火车票退票凭证", "rim_inv_train_refund", GeneralInvoice.class, null),
    BOAT_INVOICE(20L, "轮船票", "rim_inv_transport", TransportInvoice.class, null),
    HGJKS(21L, "海关缴款书", "rim_inv_custom", CustomInvoice.class, "17"),
    OVERSEA_INVOICE(22L, "境外发票", "rim_inv_oversea", OverseaInvoice.class, null),
    OVERSEA_RECEIPT(23L, "境外收据", "rim_inv_oversea_receipt", GeneralInvoice.class, null),
    FINANCIAL_INVOICE(25L, "财政票据", "rim_inv_financial", FinancialInvoice.class, null),
    ELECTRIC_SPECIAL(26L, "电子发票(增值税专用发票)", "rim_inv_electric", ElectricInvoice.class, "81"),
    ELECTRIC_ORDINARY(27L, "电子发票(普通发票)", "rim_inv_electric", ElectricInvoice.class, "82"),
    /**
     * The digital air and train types have their own entities but share ElectricInvoice as their
     * result class with the digital special and ordinary types.
     */
    AIR_ELE_INVOICE(28L, "电子发票(航空运输电子客票行程单)", "rim_inv_air_ele", ElectricInvoice.class, "61"),
    TRAIN_ELE_INVOICE(29L, "电子发票(铁路电子客票)", "rim_inv_train_ele", ElectricInvoice.class, "51"),
    /**
     * Stores into rim_inv_electric like codes 26 and 27, but has its own result class and no
     * second-channel type.
     */
    TOLL_ELE_INVOICE(30L, "电子发票(通行费)", "rim_inv_electric", TollEleInvoice.class, null),
    MOTOR_ELE_INVOICE(31L, "电子发票(机动车销售统一发票)", "rim_inv_motor_ele", MotorInvoice.class, "83"),
    USEDCAR_ELE_INVOICE(32L, "电子发票(二手车销售统一发票)", "rim_inv_used_car_ele", UsedCarInvoice.class, "84"),
    WITHHOLDING(47L, "代扣代缴完税凭证", "rim_inv_withholding", WithholdingInvoice.class, null),
    ;

    private Long code;
    private MultiLangEnumBridge bridge;
    private String entity;
    private Class clazz;
    private String lqType;

    InputInvoiceTypeEnum(Long code, String name, String entity, Class clazz, String lqType) {
        this.code = code;
        // The resource key is built from the code, so code 12 uses InputInvoiceTypeEnum_12;
        // changing a code changes which translation is loaded.
        this.bridge = new MultiLangEnumBridge(name, "InputInvoiceTypeEnum_" + code, "imc-rim-common");
        this.entity = entity;
        this.clazz = clazz;
        this.lqType = lqType;
    }

    public Long getCode() {
        return code;
    }

    /**
     * Code 26 gives "26". String lookups match only this exact form, so "026" or " 26" find
     * nothing.
     */
    public String getAwsType() {
        return String.valueOf(code);
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /** 增值税发票 */
    private static final InputInvoiceTypeEnum[] VAT_TYPES = {SPECIAL_PAPER, SPECIAL_ELECTRON, ELECTRIC_SPECIAL,
            ORDINARY_PAPER, ORDINARY_ELECTRON, ORDINARY_ROLL, ELECTRIC_ORDINARY, MOTOR_INVOICE, MOTOR_ELE_INVOICE,
            USEDCAR_INVOICE, USEDCAR_ELE_INVOICE, TOLL_ELECTRON, TOLL_ELE_INVOICE, AIR_ELE_INVOICE, TRAIN_ELE_INVOICE};
    /** 可勾选抵扣的增值税发票 */
    private static final InputInvoiceTypeEnum[] VAT_DEDUCTION_TYPES = {SPECIAL_PAPER, SPECIAL_ELECTRON,
            ELECTRIC_SPECIAL, MOTOR_INVOICE, MOTOR_ELE_INVOICE, TOLL_ELECTRON, TOLL_ELE_INVOICE, AIR_ELE_INVOICE,
            TRAIN_ELE_INVOICE};
    /** 可勾选抵扣的票据：增值税发票、海关缴款书、代扣代缴完税凭证 */
    private static final InputInvoiceTypeEnum[] DEDUCTION_TYPES = {SPECIAL_PAPER, SPECIAL_ELECTRON, ELECTRIC_SPECIAL,
            MOTOR_INVOICE, MOTOR_ELE_INVOICE, TOLL_ELECTRON, TOLL_ELE_INVOICE, AIR_ELE_INVOICE, TRAIN_ELE_INVOICE,
            HGJKS, WITHHOLDING};
    /** 可勾选的全部票据：另含农产品普通发票 */
    private static final InputInvoiceTypeEnum[] DEDUCTION_ALL_TYPES = {SPECIAL_PAPER, SPECIAL_ELECTRON,
            ELECTRIC_SPECIAL, MOTOR_INVOICE, MOTOR_ELE_INVOICE, TOLL_ELECTRON, TOLL_ELE_INVOICE, AIR_ELE_INVOICE,
            TRAIN_ELE_INVOICE, HGJKS, WITHHOLDING, ORDINARY_PAPER, ORDINARY_ELECTRON, ELECTRIC_ORDINARY};
    /** 旅客运输抵扣票据 */
    private static final InputInvoiceTypeEnum[] TRANSPORT_TYPES = {ORDINARY_ELECTRON, ELECTRIC_ORDINARY,
            TRAIN_INVOICE, AIR_INVOICE, TRANSPORT_INVOICE, BOAT_INVOICE, GENERAL_ELECTRON};
    /** 数电发票：按号码识别，用含税金额查验 */
    private static final InputInvoiceTypeEnum[] ELE_TYPES = {ELECTRIC_SPECIAL, ELECTRIC_ORDINARY, AIR_ELE_INVOICE,
            TRAIN_ELE_INVOICE, TOLL_ELE_INVOICE, MOTOR_ELE_INVOICE, USEDCAR_ELE_INVOICE};
    /** 电子形式的发票 */
    private static final InputInvoiceTypeEnum[] ELECTRIC_TYPES = {ORDINARY_ELECTRON, SPECIAL_ELECTRON,
            TOLL_ELECTRON, GENERAL_ELECTRON, ELECTRIC_SPECIAL, ELECTRIC_ORDINARY, AIR_ELE_INVOICE, TRAIN_ELE_INVOICE,
            TOLL_ELE_INVOICE, MOTOR_ELE_INVOICE, USEDCAR_ELE_INVOICE};
    /** 数电纸质发票可带电子发票号码的类型 */
    private static final InputInvoiceTypeEnum[] ETAX_INVOICE_NO_TYPES = {SPECIAL_PAPER, ORDINARY_PAPER,
            MOTOR_INVOICE, USEDCAR_INVOICE};
    /** 增值税普通发票 */
    private static final InputInvoiceTypeEnum[] ORDINARY_TYPES = {ORDINARY_PAPER, ORDINARY_ELECTRON, ORDINARY_ROLL,
            ELECTRIC_ORDINARY};
    /** 专用发票：小规模纳税人开具的农产品专票 */
    private static final InputInvoiceTypeEnum[] SMALL_SCALE_SPECIAL_TYPES = {SPECIAL_PAPER, SPECIAL_ELECTRON,
            ELECTRIC_SPECIAL};
    /** 免税自产农产品普通发票 */
    private static final InputInvoiceTypeEnum[] SELFPRODUCED_AGRIC_TYPES = {ORDINARY_PAPER, ORDINARY_ELECTRON};
    /** 可退税勾选的票据 */
    private static final InputInvoiceTypeEnum[] DRAWBACK_TYPES = {SPECIAL_PAPER, SPECIAL_ELECTRON, ELECTRIC_SPECIAL,
            MOTOR_INVOICE, MOTOR_ELE_INVOICE, HGJKS};
    /** 乐企类型中带出口转内销证明编号的类型 */
    private static final String[] DOMESTIC_SALE_CERT_LQ_TYPES = {"01", "08", "81"};

    /**
     * Builds a new array on each call, in the order the set lists its types.
     */
    private static Long[] codes(InputInvoiceTypeEnum[] types) {
        return Arrays.stream(types).map(InputInvoiceTypeEnum::getCode).toArray(Long[]::new);
    }

    /**
     * A null code is never contained. Otherwise codes are compared by value through Long.equals,
     * not by object identity.
     */
    private static boolean contains(InputInvoiceTypeEnum[] types, Long code) {
        return code != null && Arrays.asList(codes(types)).contains(code);
    }

    /**
     * An unknown or null code gives null, because the equals call on the constant's Long is false
     * for both.
     */
    private static InputInvoiceTypeEnum getByCode(Long code) {
        for (InputInvoiceTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }

    /**
     * The code of an invoice cloud type string; 0 when the string names no type, null included.
     */
    public static Long getInvoiceTypeByAwsType(String awsType) {
        // For example, "4" gives 4 (SPECIAL_PAPER), while "99" or null gives 0. No set contains 0,
        // so every set check answers false for it.
        InputInvoiceTypeEnum type = getInvoiceType(awsType);
        return type == null ? 0L : type.code;
    }

    /**
     * The type of an invoice cloud type string, or null.
     */
    public static InputInvoiceTypeEnum getInvoiceType(String awsType) {
        for (InputInvoiceTypeEnum type : values()) {
            // Calling equals on the constant's string means a null argument gives no match instead
            // of an exception.
            if (type.getAwsType().equals(awsType)) {
                return type;
            }
        }
        return null;
    }

    public static String getAwsType(Long code) {
        InputInvoiceTypeEnum type = getByCode(code);
        return type == null ? null : type.getAwsType();
    }

    /**
     * Returns the same text it was given when that text names a type: "27" gives "27", and "99"
     * gives null.
     */
    public static String getAwsType(String code) {
        InputInvoiceTypeEnum type = getInvoiceType(code);
        return type == null ? null : type.getAwsType();
    }

    public static String getEntity(Long code) {
        InputInvoiceTypeEnum type = getByCode(code);
        return type == null ? null : type.entity;
    }

    public static Class getClazzByCode(Long code) {
        InputInvoiceTypeEnum type = getByCode(code);
        return type == null ? null : type.clazz;
    }

    /** 明细为商品行的票种 */
    private static final InputInvoiceTypeEnum[] GOODS_ITEM_TYPES = {SPECIAL_PAPER, SPECIAL_ELECTRON, ORDINARY_PAPER,
            ORDINARY_ELECTRON, ORDINARY_ROLL, ELECTRIC_SPECIAL, ELECTRIC_ORDINARY, MOTOR_INVOICE, MOTOR_ELE_INVOICE,
            USEDCAR_INVOICE, USEDCAR_ELE_INVOICE, TOLL_ELECTRON, TOLL_ELE_INVOICE, TAX_PROOF, OVERSEA_INVOICE,
            OVERSEA_RECEIPT};

    /**
     * The class the rows of a check or recognition result convert into: flight segments for the air
     * itineraries (a digital one's goods rows are converted apart), goods rows for the rest that have
     * rows; null for a type whose rows are not converted.
     */
    public static Class getItemClazzByCode(Long code) {
        // Both air itineraries, codes 10 and 28, give FlightItems, and the digital train type,
        // code 29, gives AirEleAndTrainGoodsItems. Neither of these codes is in GOODS_ITEM_TYPES,
        // so without these checks they would get null.
        if (AIR_INVOICE.code.equals(code) || AIR_ELE_INVOICE.code.equals(code)) {
            return FlightItems.class;
        }
        if (TRAIN_ELE_INVOICE.code.equals(code)) {
            return AirEleAndTrainGoodsItems.class;
        }
        // For example, code 17 (TAX_PROOF) gives GoodsItems, and code 9 (TRAIN_INVOICE) gives
        // null.
        return contains(GOODS_ITEM_TYPES, code) ? GoodsItems.class : null;
    }

    /**
     * Takes the invoice cloud type string, not the code: "26" gives "81", and "6" gives null
     * because GENERAL_ELECTRON has no second-channel type.
     */
    public static String getLqInvoiceType(String awsType) {
        InputInvoiceTypeEnum type = getInvoiceType(awsType);
        return type == null ? null : type.lqType;
    }

    /**
     * Every non-null second-channel type in the table is distinct, so at most one entry matches;
     * "82" gives "27", and a null argument gives null.
     */
    public static String getAwsTypeByLqType(String lqType) {
        for (InputInvoiceTypeEnum type : values()) {
            if (type.lqType != null && type.lqType.equals(lqType)) {
                return type.getAwsType();
            }
        }
        return null;
    }

    /**
     * Compares second-channel types, not codes: "01", "08" and "81" belong to codes 4, 2 and 26.
     */
    public static boolean hasDomesticSaleCertNoByLqType(String lqType) {
        return Arrays.asList(DOMESTIC_SALE_CERT_LQ_TYPES).contains(lqType);
    }

    public static Long[] getVatTypes() {
        return codes(VAT_TYPES);
    }

    public static Long[] getVatDeductionTypes() {
        return codes(VAT_DEDUCTION_TYPES);
    }

    public static Long[] getDeductionTypes() {
        return codes(DEDUCTION_TYPES);
    }

    public static Long[] getDeductionAllTypes() {
        return codes(DEDUCTION_ALL_TYPES);
    }

    public static Long[] getTransportTypes() {
        return codes(TRANSPORT_TYPES);
    }

    /**
     * Uses the same set as isEleInvoice and needReplaceAmountType, so its codes are exactly the
     * ones those checks accept.
     */
    public static Long[] getEleInvoice() {
        return codes(ELE_TYPES);
    }

    /** 红字发票可按负数金额识别的类型 */
    public static Long[] getRedInvoiceType() {
        // Uses the same set as getVatTypes, so both return the same codes in the same order.
        return codes(VAT_TYPES);
    }

    public static boolean isVatType(Long code) {
        return contains(VAT_TYPES, code);
    }

    /**
     * Tests the set that adds customs payment (21) and withholding (47) to the VAT deduction
     * types, not the narrower VAT_DEDUCTION_TYPES.
     */
    public static boolean canDeduction(Long code) {
        return contains(DEDUCTION_TYPES, code);
    }

    /**
     * Includes non-VAT tickets such as train (9) and boat (20), along with codes 1 and 27.
     */
    public static boolean canTransportDeduction(Long code) {
        return contains(TRANSPORT_TYPES, code);
    }

    public static boolean isEleInvoice(Long code) {
        return contains(ELE_TYPES, code);
    }

    /**
     * Uses the same set as isEleInvoice, so the two answers always agree.
     */
    public static boolean needReplaceAmountType(Long code) {
        return contains(ELE_TYPES, code);
    }

    /**
     * Wider than isEleInvoice: it also covers the older electronic VAT types and GENERAL_ELECTRON,
     * so code 1 gives true here but false there.
     */
    public static boolean isElectricInvoice(Long code) {
        return contains(ELECTRIC_TYPES, code);
    }

    public static boolean isExistEtaxInvoiceNo(Long code) {
        return contains(ETAX_INVOICE_NO_TYPES, code);
    }

    public static boolean isOrdinaryInvoice(Long code) {
        return contains(ORDINARY_TYPES, code);
    }

    /** 需查验的类型：增值税发票与财政票据 */
    public static boolean needCheck(Long code) {
        // FINANCIAL_INVOICE (25) is the only non-VAT type that needs a check: 25 gives true, and
        // 18 (OTHER_INVOICE) gives false.
        return contains(VAT_TYPES, code) || FINANCIAL_INVOICE.code.equals(code);
    }

    /** 可与单据匹配明细的类型 */
    public static boolean isBillMatchType(Long code) {
        // Uses the same set as isVatType.
        return contains(VAT_TYPES, code);
    }

    public static boolean canSmallScaleSpecialType(Long code) {
        return contains(SMALL_SCALE_SPECIAL_TYPES, code);
    }

    public static boolean canSelfproducedAgric(Long code) {
        return contains(SELFPRODUCED_AGRIC_TYPES, code);
    }

    /**
     * Takes the type string: "21" maps to customs payment and is allowed, while an unknown string
     * maps to 0 and is refused.
     */
    public static boolean allowDrawbackType(String awsType) {
        return contains(DRAWBACK_TYPES, getInvoiceTypeByAwsType(awsType));
    }
}
