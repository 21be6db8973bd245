/*
 * Base class for handlers of downloaded invoice records. Each subclass implements dealSingle for
 * one record and uses the shared helpers for three jobs. They resolve the organisation from a tax
 * number and read and cache that organisation's download check setting. They also insert or update
 * the download ledger row keyed by tenant and serial number. The helpers keep no instance state;
 * cacheConfig writes shared cache entries.
 */
package kd.imc.rim.common.invoice.download;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 下载发票处理基类：子类处理一条下载记录（dealSingle），这里放各类下载共用的组织、查验配置和下载台账
 */
public abstract class InvoiceDealService {

    private static final Log LOGGER = LogFactory.getLog(InvoiceDealService.class);

    /**
     * 下载查验配置的缓存键前缀，后接组织id
     */
    protected static final String DOWN_CHECK_CONFIG_KEY = "down_check_config_key";

    /**
     * 处理一条下载记录
     */
    public abstract void dealSingle(RequestContext requestContext, DynamicObject data);

    /**
     * 税号配置的组织，没有时返回0
     */
    protected Long getOrgIdByTaxNo(String taxNo) {
        // A blank tax number skips the lookup; 0 is the no-organisation value that callers test
        // with orgId > 0.
        if (StringUtils.isBlank(taxNo)) {
            return 0L;
        }
        // The lookup uses the tax number only, with no organisation number.
        Long orgId = TenantUtils.getOrgByNumberOrTaxNo(null, taxNo);
        return orgId == null ? 0L : orgId;
    }

    /**
     * 取组织（未传时取税号配置的组织）的下载查验配置 down_invoice_check，有值时缓存
     *
     * @return 左：组织id，右：组织的查验配置，未配置时为空
     */
    protected Pair<Long, String> cacheConfig(String taxNo, Long orgId) {
        // A missing or non-positive orgId is replaced by the tax number's organisation, which is 0
        // when none is configured, so orgId is never null below.
        if (orgId == null || orgId <= 0) {
            orgId = getOrgIdByTaxNo(taxNo);
        }
        String isCheck = null;
        if (orgId > 0) {
            // Only enabled rim_deduct_config rows visible to the organisation as base data are
            // read, newest modification first.
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataProFilter("rim_deduct_config", orgId, "id");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            DynamicObjectCollection configs = QueryServiceHelper.query("rim_deduct_config", "id,down_invoice_check",
                    new QFilter[]{orgFilter, enableFilter}, "modifytime desc");
            // The first row with a non-empty setting wins, so the most recently modified enabled
            // configuration decides.
            for (DynamicObject config : configs) {
                if (StringUtils.isNotEmpty(config.getString("down_invoice_check"))) {
                    isCheck = config.getString("down_invoice_check");
                    break;
                }
            }
            // An empty setting is not cached, so the next call queries again.
            if (StringUtils.isNotEmpty(isCheck)) {
                // The minute count comes from getPageSizeFromConfig, called with 15 and the key,
                // and is multiplied by 60, so 15 becomes 900 in the cache put.
                int minutes = InvoiceDownloadConstant.getPageSizeFromConfig(15, "check_config_mins");
                CacheHelper.put(DOWN_CHECK_CONFIG_KEY + orgId, isCheck, minutes * 60);
            }
        }
        return Pair.of(orgId, isCheck);
    }

    /**
     * 下载台账(rim_down_account)：按下载记录流水号记下其同步结果
     *
     * @param syncStatus      同步状态 1：已同步
     * @param serialNo        下载记录流水号
     * @param fpySerialNo     入库发票流水号
     * @param inout           进销项标识
     * @param invoiceType     下载记录的发票类型
     * @param mainInvoiceType 入库发票的发票类型，大于0时优先
     */
    protected void updateDownAccount(String syncStatus, String serialNo, String fpySerialNo, String inout,
            Long invoiceType, Long mainInvoiceType) {
        // Without a serial number there is no key to match, so nothing is written.
        if (StringUtils.isEmpty(serialNo)) {
            return;
        }
        String tenantNo = TenantUtils.getTenantNo();
        // The existing ledger row is looked up by tenant and serial number, so repeated calls
        // update one row instead of adding new ones.
        DynamicObject account = BusinessDataServiceHelper.loadSingle("rim_down_account",
                "id,tenant_no,serial_no,fpy_serial_no,inout,invoice_type,sync_status,createtime,modifytime",
                new QFilter[]{new QFilter("tenant_no", "=", tenantNo), new QFilter("serial_no", "=", serialNo)});
        if (account == null) {
            // createtime is set only on a new row; later calls change only modifytime.
            account = BusinessDataServiceHelper.newDynamicObject("rim_down_account");
            account.set("tenant_no", tenantNo);
            account.set("serial_no", serialNo);
            account.set("createtime", new Date());
        }
        account.set("fpy_serial_no", fpySerialNo);
        account.set("inout", inout);
        // A mainInvoiceType of 0 or null keeps the record's invoiceType, while a positive value
        // replaces it.
        account.set("invoice_type", mainInvoiceType != null && mainInvoiceType > 0 ? mainInvoiceType : invoiceType);
        account.set("sync_status", syncStatus);
        account.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{account});
        LOGGER.info("下载台账更新:{},{},{}", serialNo, fpySerialNo, syncStatus);
    }
}
