/*
 * The start. The services are hosted code that the platform calls; this example does the host's part
 * for one short run, and no more: a request context for a tenant, a user and an org with its tax
 * number, the tax account configured for that tax number, the invoice-cloud stand-in on 127.0.0.1
 * with a small data file and the setting pointed at it; then it saves one invoice and runs one
 * deduction call (log in, then query the period's invoices), prints what came back and exits.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;

public class Example {

    private static final String TAX_NO = "91110000MA00000001";

    public static void main(String[] args) throws Exception {
        RequestContext rc = new RequestContext();
        rc.setTenantId("example_tenant");
        rc.setAccountId("example_account");
        rc.setUserId("1");
        RequestContext.copyAndSet(rc);
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", "example_org");
        org.set("name", "示例购方有限公司");
        org.set("tax_no", TAX_NO);
        save(org);
        RequestContext.get().setOrgId(org.getLong("id"));

        DynamicObject account = BusinessDataServiceHelper.newDynamicObject("bdm_einvoice_account");
        account.set("taxno", TAX_NO);
        DynamicObject accountRow = account.getDynamicObjectCollection("entryentity").addNew();
        accountRow.set("account", "13800000000");
        accountRow.set("isenable", "1");
        accountRow.set("isdefault", "1");
        accountRow.set("defaultbusiness", "3");
        accountRow.set("accounttype", "3");
        save(account);

        InvoiceCloudServer cloud = InvoiceCloudServer.start(null, 0);
        try {
            cloud.load(JSON.parse(new String(Example.class.getResourceAsStream("/standin/invoices.json").readAllBytes(),
                    "UTF-8")), null);
            DynamicObject config = BusinessDataServiceHelper.loadSingle("rim_config", "config_value",
                    new kd.bos.orm.query.QFilter("config_key", "=", "aws_fpy_url").toArray());
            config.set("config_value", cloud.getUrl());
            save(config);

            JSONObject invoice = new JSONObject();
            invoice.put("invoiceType", "4");
            invoice.put("invoiceCode", "1100231130");
            invoice.put("invoiceNo", "00000009");
            invoice.put("invoiceDate", "2024-03-06");
            invoice.put("invoiceAmount", "100.00");
            invoice.put("totalTaxAmount", "13.00");
            invoice.put("totalAmount", "113.00");
            invoice.put("buyerTaxNo", TAX_NO);
            invoice.put("buyerName", "示例购方有限公司");
            invoice.put("salerTaxNo", "91110000MA00000002");
            invoice.put("salerName", "北京销方一有限公司");
            invoice.put("checkStatus", "1");
            InvoiceSaveResult saved = InvoiceSaveService.newInstance("4").save(invoice);
            System.out.println("saved invoice, serial number: " + (saved == null ? null : saved.getSerialNo()));

            DeductService deduct = DeductServiceFactory.newInstanceForDeduct(DeductionConstant.TAX_SUPPLIER_NEW,
                    RequestContext.get().getOrgId());
            System.out.println("login: " + deduct.login(TAX_NO));
            JSONObject query = new JSONObject();
            query.put("taxNo", TAX_NO);
            query.put("searchOpt", new JSONObject());
            System.out.println("invoices of the period: " + deduct.queryInvoices(query));
        } finally {
            cloud.stop();
        }
        System.exit(0);
    }

    private static void save(DynamicObject object) {
        SaveServiceHelper.save(new DynamicObject[] {object});
    }
}
