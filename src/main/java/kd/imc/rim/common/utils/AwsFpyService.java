/*
 * Sends JSON requests to the invoice cloud over HTTP and returns the parsed JSON reply. Each
 * instance reads the base address from rim_config at creation. The public methods differ only in
 * the path they choose and, for the all-electronic call, in how they fill the body. The private
 * post method then adds the taxNo and orgId query parameters, posts, and parses the reply. Every
 * failure is logged and turned into null, so callers must handle a null result.
 */
package kd.imc.rim.common.utils;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.commons.lang.StringUtils;
import org.apache.http.util.EntityUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 发票云服务：以JSON经HTTP提交到发票云(其后为税局服务)。发票云地址取自参数配置rim_config下的aws_fpy_url。
 * 失败(连接失败、非200、返回非JSON)时返回null，由调用方给出各自的错误。
 */
public class AwsFpyService {

    private static final Log LOGGER = LogFactory.getLog(AwsFpyService.class);

    /** 发票云地址的配置项(配置类型rim_config) */
    public static final String URL_CONFIG_KEY = "aws_fpy_url";

    /**
     * Read once in newInstance. A change to the configuration takes effect only for instances
     * created afterwards.
     */
    private final String url;

    private AwsFpyService(String url) {
        this.url = url;
    }

    public static AwsFpyService newInstance() {
        return new AwsFpyService(RimConfigUtils.getConfig(URL_CONFIG_KEY));
    }

    /**
     * 税号配置的数电账号，没有时为空串
     */
    public String getAllEaccount(String taxNo) {
        return AllEleAuthUtil.getAllEaccount(taxNo);
    }

    /**
     * 访问发票云所用的代理，不走代理时为null
     */
    public String getProxy() {
        // With no base address there is nothing to proxy, so HttpUtil is not asked.
        return url == null ? null : HttpUtil.getProxy(url, null);
    }

    /**
     * 按消息类型提交到发票云，params作为请求参数
     */
    public JSONObject postAppJsonByTenant(String msgType, Long orgId, JSONObject body, Map<String, Object> params,
            String taxNo, boolean log) {
        return post("/msg/" + msgType, orgId, body, params, taxNo, log);
    }

    /**
     * 经发票云的新通道(乐企)提交，不需数电账号
     */
    public JSONObject postAppJsonByTenantNew(String msgType, Long orgId, JSONObject body, Map<String, Object> params,
            String taxNo, boolean log) {
        return post("/msg/new/" + msgType, orgId, body, params, taxNo, log);
    }

    /**
     * 数电接口：按body中的request_path提交，未指定账号时带上税号配置的数电账号
     */
    public JSONObject allEPostAppJson(Long orgId, String taxNo, JSONObject bodyJson) {
        // The caller's fields are copied into a new object, so adding account and taxNo does not
        // touch the caller's top-level keys.
        JSONObject body = new JSONObject();
        body.putAll(bodyJson);
        if (StringUtils.isEmpty(body.getString("account"))) {
            body.put("account", getAllEaccount(taxNo));
        }
        body.put("taxNo", taxNo);
        // The path comes from the body itself. If request_path is missing, post logs an error and
        // returns null. request_path is still sent as part of the body.
        return post(body.getString("request_path"), orgId, body, null, taxNo, true);
    }

    private JSONObject post(String path, Long orgId, JSONObject body, Map<String, Object> params, String taxNo,
            boolean log) {
        // Without both a base address and a path no request is attempted.
        if (StringUtils.isEmpty(url) || StringUtils.isEmpty(path)) {
            LOGGER.error("发票云地址或请求路径未配置:" + URL_CONFIG_KEY + "=" + url + ", path=" + path);
            return null;
        }
        // Insertion order keeps taxNo and orgId first in the query string. Entries in params with
        // the same names replace their values.
        Map<String, Object> query = new LinkedHashMap<>();
        query.put("taxNo", taxNo);
        query.put("orgId", orgId);
        if (params != null) {
            query.putAll(params);
        }
        // Trailing slashes are stripped so the path's leading slash does not double: a base ending
        // in "/" plus "/msg/x" gives a single slash. The first parameter gets '?' and later ones
        // '&'. Keys and values are URL-encoded, and null values are sent as empty.
        StringBuilder address = new StringBuilder(url.replaceAll("/+$", "")).append(path);
        query.forEach((key, value) -> address.append(address.indexOf("?") < 0 ? '?' : '&').append(encode(key))
                .append('=').append(encode(value == null ? "" : String.valueOf(value))));
        HttpPost post = new HttpPost(address.toString());
        post.setEntity(new StringEntity(JSON.toJSONString(body), ContentType.APPLICATION_JSON));
        // A new client is opened and closed for every call, together with the response.
        try (CloseableHttpClient client = HttpUtil.getConnection(getProxy(), false);
                CloseableHttpResponse response = client.execute(post)) {
            String text = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            if (log) {
                LOGGER.info("发票云请求:{} 返回:{}", address, text);
            }
            // The body is read and logged before the status check, so the reply text of failed
            // calls is visible in the log.
            if (response.getStatusLine().getStatusCode() != 200) {
                LOGGER.error("发票云请求失败[" + response.getStatusLine().getStatusCode() + "]" + address);
                return null;
            }
            return JSONObject.parseObject(text);
        } catch (IOException | RuntimeException e) {
            LOGGER.error("发票云请求异常:" + address, e);
            return null;
        }
    }

    private static String encode(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
