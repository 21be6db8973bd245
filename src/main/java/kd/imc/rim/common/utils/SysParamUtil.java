/*
 * Reads per-organisation parameters, falling back to the shared org-0 row, and interprets them
 * either as on/off switches or as comma-separated multi-choice values. getParamValue does the
 * lookup for both.
 */
package kd.imc.rim.common.utils;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织的系统参数(实体rim_sys_param：组织org、参数param_key、参数值param_value)。
 * 组织未设置时取org为0的公共参数。
 */
public class SysParamUtil {

    public static final String ENTITY = "rim_sys_param";

    /**
     * 开关参数是否开启(参数值为1或true)
     */
    public static boolean getSysParamByOrgId(Long orgId, String key) {
        String value = getParamValue(orgId, key);
        // "1", "true" and "TRUE" count as on; null, "0" or "yes" count as off.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    /**
     * 多选参数(逗号分隔)是否含有该值
     */
    public static boolean isHitValue(Long orgId, String key, String value) {
        String paramValue = getParamValue(orgId, key);
        if (StringUtils.isBlank(paramValue) || value == null) {
            return false;
        }
        // Items are trimmed before comparing, so "a, b" hits "b", but the compared value itself is
        // not trimmed.
        return Arrays.stream(paramValue.split(",")).map(String::trim).anyMatch(value::equals);
    }

    static String getParamValue(Long orgId, String key) {
        // A null org id is queried as org 0 directly, which skips the fallback.
        long org = orgId == null ? 0L : orgId;
        DynamicObject param = QueryServiceHelper.queryOne(ENTITY, "param_value",
                new QFilter("param_key", "=", key).and("org", "=", org).toArray());
        // Only a missing row triggers the fallback; a row for the org with an empty value is
        // returned as it is.
        if (param == null && org != 0L) {
            param = QueryServiceHelper.queryOne(ENTITY, "param_value",
                    new QFilter("param_key", "=", key).and("org", "=", 0L).toArray());
        }
        return param == null ? null : param.getString("param_value");
    }
}
