/*
 * Resolves tenant, organisation, tax number, taxpayer and user facts, with one query each against
 * bos_org, bdm_enterprise_baseinfo and bos_user. getTaxOrgId uses getTaxNoByOrgId, and its
 * two-argument form may go through getOrgByNumberOrTaxNo instead. getCompanyNameAndTaxNoByOrgId
 * passes its result to getCompanyNameAndTaxNoByTaxOrgId, and isSmallScaleTaxpayer reads
 * getTaxInfo. Missing input or missing rows give "", 0, null or an empty map, depending on the
 * method.
 */
package kd.imc.rim.common.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 租户、组织、税号与用户信息。
 * 组织取自bos_org(number、name、tax_no)，纳税人信息取自bdm_enterprise_baseinfo(number为税号、name、
 * taxpayer_type、dk_type、down_dk_type、recorded_dk_type)，用户取自bos_user(number)。
 */
public class TenantUtils {

    private static final String ORG = "bos_org";

    private static final String TAXPAYER = "bdm_enterprise_baseinfo";

    private static final String USER = "bos_user";

    /**
     * 小规模纳税人的纳税人类型
     */
    public static final String SMALL_SCALE_TAXPAYER = "2";

    public static String getTenantNo() {
        RequestContext context = RequestContext.get();
        // No request context gives null, and FileUploadUtils then uses "default" as the folder.
        return context == null ? null : context.getTenantId();
    }

    /**
     * 组织的税号，找不到为空串
     */
    public static String getTaxNoByOrgId(Long orgId) {
        // Null, zero and negative ids return "" without querying.
        if (orgId == null || orgId <= 0) {
            return "";
        }
        DynamicObject org = QueryServiceHelper.queryOne(ORG, "tax_no", new QFilter("id", "=", orgId).toArray());
        return org == null ? "" : StringUtils.trimToEmpty(org.getString("tax_no"));
    }

    /**
     * 组织所属的税务组织：组织有税号时为其自身，否则为0
     */
    public static Long getTaxOrgId(Long orgId) {
        // An organisation without a tax number maps to 0, which getCompanyNameAndTaxNoByTaxOrgId
        // treats as not found.
        return StringUtils.isEmpty(getTaxNoByOrgId(orgId)) ? 0L : orgId;
    }

    /**
     * 有税号时取该税号的税务组织，否则取组织所属的税务组织
     */
    public static Long getTaxOrgId(Long orgId, String taxNo) {
        if (StringUtils.isNotBlank(taxNo)) {
            // A non-blank tax number takes priority and orgId is ignored; when no organisation has
            // that tax number the result is 0, even if orgId has a tax number of its own.
            return getOrgByNumberOrTaxNo(null, taxNo);
        }
        return getTaxOrgId(orgId);
    }

    public static Map<String, String> getCompanyNameAndTaxNoByOrgId(Long orgId) {
        // Combines the two lookups, so an organisation without a tax number yields an empty map.
        return getCompanyNameAndTaxNoByTaxOrgId(getTaxOrgId(orgId));
    }

    /**
     * 税务组织的名称(name)与税号(taxNo)，找不到为空Map
     */
    public static Map<String, String> getCompanyNameAndTaxNoByTaxOrgId(Long taxOrgId) {
        Map<String, String> result = new HashMap<>(2);
        if (taxOrgId == null || taxOrgId <= 0) {
            return result;
        }
        DynamicObject org = QueryServiceHelper.queryOne(ORG, "name,tax_no", new QFilter("id", "=", taxOrgId).toArray());
        // A row with an empty tax_no is treated like a missing row, so the map holds either both
        // keys or none.
        if (org != null && StringUtils.isNotEmpty(org.getString("tax_no"))) {
            result.put("name", org.getString("name"));
            result.put("taxNo", org.getString("tax_no"));
        }
        return result;
    }

    /**
     * 税号对应的企业名称：先取纳税人信息，再取组织
     */
    public static String getCompanyNameByTaxNo(String taxNo) {
        if (StringUtils.isBlank(taxNo)) {
            return "";
        }
        // The taxpayer record is used only when its name is non-empty; otherwise the organisation
        // with that tax number supplies the name, and "" is returned when there is none.
        DynamicObject taxpayer = QueryServiceHelper.queryOne(TAXPAYER, "name", new QFilter("number", "=", taxNo).toArray());
        if (taxpayer != null && StringUtils.isNotEmpty(taxpayer.getString("name"))) {
            return taxpayer.getString("name");
        }
        DynamicObject org = QueryServiceHelper.queryOne(ORG, "name", new QFilter("tax_no", "=", taxNo).toArray());
        return org == null ? "" : org.getString("name");
    }

    /**
     * 按组织编码、再按税号找组织，找不到为0
     */
    public static Long getOrgByNumberOrTaxNo(String orgNumber, String taxNo) {
        DynamicObject org = null;
        if (StringUtils.isNotBlank(orgNumber)) {
            // The number is trimmed, and a match by number skips the tax-number search.
            org = QueryServiceHelper.queryOne(ORG, "id", new QFilter("number", "=", orgNumber.trim()).toArray());
        }
        if (org == null && StringUtils.isNotBlank(taxNo)) {
            // Several organisations can share a tax number; rows come sorted by id and the first
            // one is taken.
            DynamicObjectCollection orgs = QueryServiceHelper.query(ORG, "id", new QFilter("tax_no", "=", taxNo.trim()).toArray(), "id");
            org = orgs.isEmpty() ? null : orgs.get(0);
        }
        return org == null ? 0L : org.getLong("id");
    }

    /**
     * 按组织名称找组织，找不到为0
     */
    public static Long getOrgByOrgName(Set<String> orgNames) {
        if (orgNames == null || orgNames.isEmpty()) {
            return 0L;
        }
        // Any of the names may match, and when several organisations match, queryOne returns just
        // one of them; a set such as the one StringUtils.convertBrackets builds lets both bracket
        // styles match.
        DynamicObject org = QueryServiceHelper.queryOne(ORG, "id", new QFilter("name", "in", orgNames).toArray());
        return org == null ? 0L : org.getLong("id");
    }

    /**
     * 用户id或用户编码对应的用户id，找不到为0
     */
    public static Long getUserId(String user) {
        if (StringUtils.isBlank(user)) {
            return 0L;
        }
        QFilter filter = new QFilter("number", "=", user.trim());
        // A numeric string is matched against both number and id, so "1001" finds a user numbered
        // "1001" or the user with id 1001.
        if (StringUtils.isNumeric(user.trim())) {
            filter = filter.or(new QFilter("id", "=", Long.parseLong(user.trim())));
        }
        DynamicObject userObject = QueryServiceHelper.queryOne(USER, "id", filter.toArray());
        return userObject == null ? 0L : userObject.getLong("id");
    }

    /**
     * 纳税人的抵扣通道配置(dkType、downDkType、recordedDkType)，未维护时为null
     */
    public static Map<String, String> getTaxInfo(String taxNo) {
        if (StringUtils.isBlank(taxNo)) {
            return null;
        }
        // The map carries six entries: the tax number as given, the name, the taxpayer type and
        // the three deduction settings.
        DynamicObject taxpayer = QueryServiceHelper.queryOne(TAXPAYER, "name,taxpayer_type,dk_type,down_dk_type,recorded_dk_type",
                new QFilter("number", "=", taxNo).toArray());
        if (taxpayer == null) {
            return null;
        }
        Map<String, String> info = new HashMap<>(8);
        info.put("taxNo", taxNo);
        info.put("name", taxpayer.getString("name"));
        info.put("taxpayerType", taxpayer.getString("taxpayer_type"));
        info.put("dkType", taxpayer.getString("dk_type"));
        info.put("downDkType", taxpayer.getString("down_dk_type"));
        info.put("recordedDkType", taxpayer.getString("recorded_dk_type"));
        return info;
    }

    public static boolean isSmallScaleTaxpayer(String taxNo) {
        Map<String, String> info = getTaxInfo(taxNo);
        // A blank tax number or a missing taxpayer row yields false, as does any taxpayer type
        // other than "2".
        return info != null && SMALL_SCALE_TAXPAYER.equals(info.get("taxpayerType"));
    }
}
