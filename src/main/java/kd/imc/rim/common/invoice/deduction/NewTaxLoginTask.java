/*
 * Checks login, one after another, for a list of tax numbers that share one digital-account login,
 * using a single NewEtaxDeductService built for the organisation. Each account JSON is changed in
 * place with check_result "1" or "0", and with check_msg on failure, so the caller reads the
 * results from its own list. For example, three accounts where one login throws and one needs the
 * login page return 1.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;

/**
 * 用同一个数电账号（账号+城市）依次登录一组税号，登录结果写回每个税号的信息（check_result、check_msg），
 * 返回登录成功的税号数
 */
public class NewTaxLoginTask implements Callable<Integer> {

    private static Log LOGGER = LogFactory.getLog(NewTaxLoginTask.class);

    private final List<JSONObject> accounts;
    private final Long orgId;
    private final RequestContext requestContext;

    public NewTaxLoginTask(List<JSONObject> accounts, Long orgId, RequestContext requestContext) {
        this.accounts = accounts;
        this.orgId = orgId;
        this.requestContext = requestContext;
    }

    @Override
    public Integer call() {
        RequestContext.copyAndSet(requestContext);
        // One service instance serves the whole list and is created only after the request context
        // is in place.
        NewEtaxDeductService deductService = new NewEtaxDeductService(orgId);
        int successNum = 0;
        for (JSONObject account : accounts) {
            JSONObject param = new JSONObject();
            param.put("taxNo", account.getString("taxNo"));
            param.put("account", account.getString("account"));
            param.put("city", account.getString("city"));
            JSONObject result;
            try {
                result = deductService.login(param);
            } catch (Exception e) {
                // An exception becomes a FAIL result carrying its message, so one broken account
                // does not stop the loop and its message ends up in check_msg.
                LOGGER.error("税号登录检测失败:" + account.getString("taxNo"), e);
                result = ResultContant.createJSONObject(ErrorType.FAIL.getCode(), e.getMessage());
            }
            if (!ResultContant.isSuccess(result)) {
                account.put("check_result", "0");
                // A null result has no description, so the generic FAIL name is stored instead.
                account.put("check_msg", result == null ? ErrorType.FAIL.getName() : result.getString("description"));
            } else if (deductService.needOpenLoginPage(result.getJSONObject("data"))) {
                // 需要在登录页完成认证的视为未登录
                account.put("check_result", "0");
                account.put("check_msg", ErrorType.NEED_LOGIN.getName());
            } else {
                // Only this branch adds to the returned total.
                account.put("check_result", "1");
                successNum++;
            }
        }
        return successNum;
    }
}
