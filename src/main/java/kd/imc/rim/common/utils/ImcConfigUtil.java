/*
 * Reads platform-wide invoice-cloud settings from imc_config through the shared
 * RimConfigUtils.getValue lookup, keyed by type and key.
 */
package kd.imc.rim.common.utils;

/**
 * 发票云公共参数配置(实体imc_config：配置类型config_type、配置项config_key、配置值config_value)
 */
public class ImcConfigUtil {

    public static final String ENTITY = "imc_config";

    /**
     * 配置值，未配置时为null
     */
    public static String getValue(String type, String key) {
        return RimConfigUtils.getValue(ENTITY, type, key);
    }
}
