// Stand-in for the sign-in check of the tax-account application, reached through
// DispatchServiceHelper.invokeBizService("imc", "bdm", "AllEInvoiceInputHelper", "checkLogin", param).
// It signs in an account configured for the tax number (bdm_einvoice_account: taxno, with that
// account in an entry of entryentity, as AllEleAuthUtil reads them) and refuses any other.
package standin.bdm;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AllEInvoiceInputHelper {

    /** param holds taxNo and account; the reply is the JSON text of errcode, description and data. */
    public String checkLogin(Map<String, Object> param) {
        Object taxNo = param.get("taxNo");
        Object account = param.get("account");
        JSONObject reply = new JSONObject();
        boolean configured = taxNo != null && account != null && QueryServiceHelper.exists("bdm_einvoice_account",
                new QFilter[] {new QFilter("taxno", "=", taxNo), new QFilter("entryentity.account", "=", account)});
        if (!configured) {
            reply.put("errcode", "0204");
            reply.put("description", "账号[" + account + "]不是税号[" + taxNo + "]配置的账号，登录失败");
            return reply.toJSONString();
        }
        JSONObject data = new JSONObject();
        data.put("taxNo", taxNo);
        data.put("account", account);
        data.put("loginType", "1");
        reply.put("errcode", "0000");
        reply.put("description", "登录成功");
        reply.put("data", data);
        return reply.toJSONString();
    }
}
