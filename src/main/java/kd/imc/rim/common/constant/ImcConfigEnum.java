package kd.imc.rim.common.constant;

import kd.imc.rim.common.utils.ImcConfigUtil;

/**
 * Settings of the invoice cloud's common configuration (imc_config), each with the value it takes
 * while it is not configured.
 */
public enum ImcConfigEnum {

    /** 有原始文件类型时是否按其覆盖当前文件类型：1-覆盖 */
    OVERWRITE_EXT_FILE_TYPE("rim_config", "overwrite_ext_file_type", "0"),
    /** 电子税局新平台通道与税局交互前是否校验数电账号近期使用的税号：1-校验 */
    TAX_NO_VERIFY_SWITCH("rim_deduction", "tax_no_verify_switch", "0"),
    /** 数电账号一小时内使用的不同税号数达到此值时拦截 */
    RPA_TAXNO_CHECK_THRESHOLD("rim_deduction", "rpa_taxno_check_threshold", "3"),
    ;

    private String configType;
    private String configKey;
    private String defaultValue;

    ImcConfigEnum(String configType, String configKey, String defaultValue) {
        this.configType = configType;
        this.configKey = configKey;
        this.defaultValue = defaultValue;
    }

    public String getConfigValue() {
        String value = ImcConfigUtil.getValue(configType, configKey);
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }
}
