package kd.imc.rim.common.constant;

/**
 * Special type marks of an invoice (special_type_mark, the JSON's "specialTypeMark").
 */
public enum SpecialTypeMarkEnum {

    /** 农产品 */
    AGRICULTURAL_PRODUCTS("02"),
    /** 通行费 */
    TOLL_FEE("06"),
    /** 农产品收购 */
    AGRICULTURAL_PRODUCTS_PURCHASE("08"),
    /** 自产农产品销售 */
    SELFPRODUCED_AGRICULTURAL_PRODUCTS_SALES("09"),
    /** 机动车 */
    MOTOR_VEHICLE("11"),
    /** 二手车 */
    USERED_CAR("12"),
    /** 航空运输电子客票 */
    AIR_ELETRIC("13"),
    /** 铁路电子客票 */
    TRAIN_ELETRIC("14"),
    ;

    private String code;

    SpecialTypeMarkEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
