package kd.imc.rim.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.InvoiceCloudServer;

/**
 * What the host does before it calls the services: a request context for a tenant, a user and an org
 * with its tax number, and the invoice-cloud stand-in on a free port of 127.0.0.1 with the setting
 * pointed at it. Every test class calls {@link #init()}; the first call starts the stand-in.
 */
public final class TestEnv {

    public static final String TENANT = "test_tenant";
    public static final String TAX_NO = "91110000MA00000001";
    public static final long USER_ID = 100L;

    private static InvoiceCloudServer cloud;
    private static long orgId;

    private TestEnv() {
    }

    public static synchronized InvoiceCloudServer init() {
        if (cloud == null) {
            RequestContext rc = new RequestContext();
            rc.setTenantId(TENANT);
            rc.setAccountId("test_account");
            rc.setUserId(String.valueOf(USER_ID));
            RequestContext.copyAndSet(rc);
            orgId = saveOrg("test_org", "测试公司", TAX_NO);
            try {
                cloud = InvoiceCloudServer.start(Paths.get("src/test/resources/cloud.json"), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            setConfig("rim_config", "aws_fpy_url", cloud.getUrl());
        }
        RequestContext rc = RequestContext.get() == null ? new RequestContext() : RequestContext.get();
        rc.setTenantId(TENANT);
        rc.setUserId(String.valueOf(USER_ID));
        rc.setOrgId(orgId);
        RequestContext.copyAndSet(rc);
        return cloud;
    }

    public static long orgId() {
        return orgId;
    }

    /** Saves an org with its tax number and gives back its id. */
    public static long saveOrg(String number, String name, String taxNo) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", number);
        org.set("name", name);
        org.set("tax_no", taxNo);
        SaveServiceHelper.save(new DynamicObject[] {org});
        return org.getLong("id");
    }

    /** The taxpayer record of a tax number on a deduction channel, and its enabled default input account. */
    public static DynamicObject saveTaxpayer(String taxNo, String name, String dkType, String account) {
        DynamicObject base = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_baseinfo");
        base.set("number", taxNo);
        base.set("name", name);
        base.set("dk_type", dkType);
        SaveServiceHelper.save(new DynamicObject[] {base});
        saveAccount(base, account, "1");
        return base;
    }

    /** The taxpayer's default input account, enabled ("1") or not. */
    public static void saveAccount(DynamicObject base, String account, String enable) {
        DynamicObject acc = BusinessDataServiceHelper.newDynamicObject("bdm_einvoice_account");
        acc.set("taxno", base.getString("number"));
        acc.set("cityname", "北京");
        acc.set("epinfo", base);
        DynamicObject row = acc.getDynamicObjectCollection("entryentity").addNew();
        row.set("account", account);
        row.set("isdefault", "1");
        row.set("isenable", enable);
        row.set("accounttype", "3");
        row.set("defaultbusiness", "3");
        SaveServiceHelper.save(new DynamicObject[] {acc});
    }

    /** Sets a setting of the given type (rim_config, rim_deduction, ...) in rim_config. */
    public static void setConfig(String type, String key, String value) {
        setConfig("rim_config", type, key, value);
    }

    /** Sets a setting in the given settings entity (rim_config or imc_config). */
    public static void setConfig(String entity, String type, String key, String value) {
        QFilter filter = new QFilter("config_type", "=", type).and("config_key", "=", key);
        DynamicObject config = BusinessDataServiceHelper.loadSingle(entity, "config_type,config_key,config_value",
                filter.toArray());
        if (config == null) {
            config = BusinessDataServiceHelper.newDynamicObject(entity);
            config.set("config_type", type);
            config.set("config_key", key);
        }
        config.set("config_value", value);
        SaveServiceHelper.save(new DynamicObject[] {config});
    }

    public static Path resource(String name) {
        return Paths.get("src/test/resources", name);
    }
}
