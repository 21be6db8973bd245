/*
 * Builds full URLs by putting the configured server address in front of a relative path.
 * getServerUrl reads the setting on every call and ends it with one slash, or gives "" so the
 * result stays relative.
 */
package kd.imc.rim.common.utils.itextpdf;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 文件服务的访问地址。服务地址取配置rim_config.server_url，未配置时为相对地址。
 */
public class UrlServiceUtils {

    /**
     * 文件服务中文件的下载地址
     */
    public static String getDownloadUrl(String path) {
        // The whole path is URL-encoded as UTF-8, so any slashes in it are sent as %2F inside the
        // query value.
        return getServerUrl() + "attachment/download.do?path=" + URLEncoder.encode(path, StandardCharsets.UTF_8);
    }

    /**
     * 本地临时文件(如tempfile/download.do?...)的完整地址
     */
    public static String getLoaclIconFullUrl(String path) {
        // A null path, or one that is already absolute (starting with http), is returned
        // unchanged.
        if (path == null || path.startsWith("http")) {
            return path;
        }
        return getServerUrl() + path.replaceFirst("^/+", "");
    }

    private static String getServerUrl() {
        String serverUrl = RimConfigUtils.getConfig("server_url");
        if (StringUtils.isBlank(serverUrl)) {
            return "";
        }
        serverUrl = serverUrl.trim();
        return serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
    }
}
