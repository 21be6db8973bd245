/*
 * Builds Apache HttpClient instances with per-client timeouts, a redirect policy and an optional
 * proxy, and works out which proxy the JVM would use for a URL. getProxy returns a "host:port"
 * string in the form getConnection accepts. getProxy relies on replaceUrl to turn a raw address
 * into a parseable URI.
 */
package kd.imc.rim.common.utils;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.InetSocketAddress;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * HTTP连接工具：按代理、超时建立连接，生成GET请求。
 */
public class HttpUtil {

    /**
     * Milliseconds; the two-argument getConnection applies it to connect, pool wait and socket
     * read alike.
     */
    private static final int DEFAULT_TIMEOUT = 60000;

    /**
     * @param proxy 代理，形如 host:port，为空时直连
     * @param redirect 是否自动跟随重定向；为false时调用方自行处理302
     */
    public static CloseableHttpClient getConnection(String proxy, boolean redirect) {
        return getConnection(proxy, redirect, DEFAULT_TIMEOUT, DEFAULT_TIMEOUT);
    }

    public static CloseableHttpClient getConnection(String proxy, boolean redirect, int connectionTimeout,
            int readTimeout) {
        // The connection timeout also bounds the wait for a pooled connection, while readTimeout
        // bounds each socket read.
        RequestConfig.Builder config = RequestConfig.custom().setConnectTimeout(connectionTimeout)
                .setConnectionRequestTimeout(connectionTimeout).setSocketTimeout(readTimeout)
                .setRedirectsEnabled(redirect);
        // A null or blank proxy leaves the config without a proxy, so the client connects
        // directly.
        if (proxy != null && !proxy.trim().isEmpty()) {
            config.setProxy(HttpHost.create(proxy.trim()));
        }
        return HttpClients.custom().setDefaultRequestConfig(config.build()).build();
    }

    public static HttpGet getHttpGet(String url) {
        return new HttpGet(url);
    }

    /**
     * 取访问该地址所用的代理(JVM的http.proxyHost、https.proxyHost、http.nonProxyHosts设置)，无代理时返回defaultProxy
     */
    public static String getProxy(String url, String defaultProxy) {
        try {
            // The URL is encoded first because URI.create rejects spaces and similar characters;
            // the selector can also list DIRECT or SOCKS entries, which the loop skips.
            List<Proxy> proxies = ProxySelector.getDefault().select(URI.create(replaceUrl(url)));
            for (Proxy proxy : proxies) {
                if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
                    InetSocketAddress address = (InetSocketAddress) proxy.address();
                    return address.getHostString() + ':' + address.getPort();
                }
            }
        } catch (RuntimeException e) {
            // 地址无法解析时不走代理
        }
        // Reached when no HTTP proxy is listed or the address could not be parsed, including a
        // null url, since both failures are caught above.
        return defaultProxy;
    }

    /**
     * 将地址中URL不允许出现的字符(空格、|、"等)编码
     */
    public static String replaceUrl(String url) {
        if (url == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(url.length());
        for (char c : url.trim().toCharArray()) {
            if (c == ' ' || c == '|' || c == '"' || c == '<' || c == '>' || c == '{' || c == '}' || c == '^'
                    || c == '`' || c == '\\') {
                // Each listed character becomes a percent sign and two uppercase hex digits, so "a
                // b|c" turns into "a%20b%7Cc"; the URL is trimmed first and every other character,
                // including an existing '%', passes through unchanged.
                sb.append('%').append(String.format("%02X", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
