/*
 * Runs as a background task that asks the cloud service, once for the whole list, which seller tax
 * numbers are blacklisted, and then upserts one rim_blacklist row per returned entry. The caller's
 * RequestContext is captured at construction and installed on the running thread before any work,
 * so platform calls act for the original context.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * 航信通道：向发票云查询销方税号是否在黑名单，结果按销方税号存入 rim_blacklist
 */
public class AisinoBlackListSyn implements Runnable {

    private static Log LOGGER = LogFactory.getLog(AisinoBlackListSyn.class);

    private final RequestContext requestContext;
    private final List<String> salerTaxList;

    public AisinoBlackListSyn(RequestContext requestContext, List<String> salerTaxList) {
        this.requestContext = requestContext;
        this.salerTaxList = salerTaxList;
    }

    @Override
    public void run() {
        // Installs the captured context on this thread before the empty check and before any
        // platform call.
        RequestContext.copyAndSet(requestContext);
        if (CollectionUtils.isEmpty(salerTaxList)) {
            return;
        }
        JSONObject body = new JSONObject();
        body.put("salerTaxNos", salerTaxList);
        Map<String, Object> params = new HashMap<>(2);
        // Each run sends a fresh request id.
        params.put("reqid", UUID.getReqid());
        // Posted for the context's org, together with that org's tax number from TenantUtils.
        JSONObject result = AwsFpyService.newInstance().postAppJsonByTenant("msg_aisino_blacklist_query",
                requestContext.getOrgId(), body, params, TenantUtils.getTaxNoByOrgId(requestContext.getOrgId()), true);
        // A failed query is logged with the tax numbers and the response, and no row is touched.
        if (!ResultContant.isSuccess(result)) {
            LOGGER.info("航信黑名单查询失败:{}-{}", salerTaxList, result);
            return;
        }
        JSONArray data = result.getJSONArray("data");
        if (CollectionUtils.isEmpty(data)) {
            return;
        }
        DynamicObject[] blacklist = new DynamicObject[data.size()];
        for (int i = 0; i < data.size(); i++) {
            JSONObject item = data.getJSONObject(i);
            String salerTaxNo = item.getString("taxNo");
            // One lookup per returned tax number: an existing row is loaded in full and
            // overwritten; otherwise a new row is created.
            DynamicObject exist = QueryServiceHelper.queryOne("rim_blacklist", "id",
                    new QFilter[] {new QFilter("saler_tax_no", "=", salerTaxNo)});
            DynamicObject black = exist == null ? BusinessDataServiceHelper.newDynamicObject("rim_blacklist")
                    : BusinessDataServiceHelper.loadSingle(exist.get("id"), "rim_blacklist");
            black.set("saler_tax_no", salerTaxNo);
            black.set("black_flag", item.getString("blackFlag"));
            black.set("description", item.getString("description"));
            // update_time records when this sync last wrote the row.
            black.set("update_time", new Date());
            blacklist[i] = black;
        }
        // New and updated rows are saved together in one call.
        SaveServiceHelper.save(blacklist);
    }
}
