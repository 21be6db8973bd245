/*
 * Reads string settings from a config entity by type and key, with one query per call and no
 * caching. getValue is the shared query, used for rim_config here and for imc_config through
 * ImcConfigUtil.
 */
package kd.imc.rim.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 发票管理参数配置(实体rim_config：配置类型config_type、配置项config_key、配置值config_value)
 */
public class RimConfigUtils {

    public static final String ENTITY = "rim_config";

    public static final String DEFAULT_TYPE = "rim_config";

    /**
     * 默认配置类型rim_config下的配置值
     */
    public static String getConfig(String key) {
        return getConfig(DEFAULT_TYPE, key);
    }

    /**
     * 配置值，未配置时为null
     */
    public static String getConfig(String type, String key) {
        return getValue(ENTITY, type, key);
    }

    /**
     * 取正整数配置，未配置或不合法时取默认值
     */
    public static int getPageSizeFromConfig(int defaultValue, String type, String key) {
        String value = getConfig(type, key);
        // "50" or " 50 " yields 50, while "0", "-3" or "abc" all fall back to defaultValue.
        if (StringUtils.isNotBlank(value)) {
            try {
                int size = Integer.parseInt(value.trim());
                if (size > 0) {
                    return size;
                }
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    static String getValue(String entity, String type, String key) {
        // An empty type or key returns null without querying.
        if (StringUtils.isEmpty(type) || StringUtils.isEmpty(key)) {
            return null;
        }
        QFilter filter = new QFilter("config_type", "=", type).and("config_key", "=", key);
        // queryOne returns a single row, so if several rows share the same type and key only one
        // value is seen.
        DynamicObject config = QueryServiceHelper.queryOne(entity, "config_value", filter.toArray());
        return config == null ? null : config.getString("config_value");
    }
}
