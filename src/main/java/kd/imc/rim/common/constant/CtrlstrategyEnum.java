package kd.imc.rim.common.constant;

/**
 * Control strategies of a base-data record (its ctrlstrategy), in the order a configuration is
 * preferred: the org's own first, then one assigned to it, then one shared by all.
 */
public enum CtrlstrategyEnum {

    /** 私有 */
    PRIVATE("1"),
    /** 分配 */
    ASSIGN("2"),
    /** 全局共享 */
    GLOBAL_SHARE("3"),
    ;

    private String code;

    CtrlstrategyEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
