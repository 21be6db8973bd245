package kd.imc.rim.common.constant;

/**
 * States of a tax period's deduction statistics table.
 */
public enum StatisticsStatusEnum {

    /** 未生成 */
    UN_CREATE("0"),
    /** 已预生成 */
    PRE_CREATED("1"),
    /** 已生成待确认 */
    CREATED_CONFIRM("2"),
    /** 已确认 */
    CONFIRMED("3"),
    ;

    private String code;

    StatisticsStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
