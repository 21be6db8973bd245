/*
 * Stores files in the platform attachment file service and builds the per-tenant, per-day folder
 * path that callers can pass as the upload path.
 */
package kd.imc.rim.common.utils;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;

/**
 * 文件上传到文件服务
 */
public class FileUploadUtils {

    /**
     * 上传文件，返回文件服务中的路径
     */
    public static String upload(String path, String fileName, InputStream inputStream) {
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName, path, inputStream));
    }

    /**
     * 发票文件的目录：/租户/rim/类别/yyyyMMdd/
     */
    public static String getInvoiceDir(String type) {
        // With no request context or an empty tenant id the folder falls back to "default", so
        // tenant "t1" and type "pdf" give "/t1/rim/pdf/<yyyyMMdd>/" for today's date.
        String tenantNo = TenantUtils.getTenantNo();
        return "/" + (StringUtils.isEmpty(tenantNo) ? "default" : tenantNo) + "/rim/" + type + "/"
                + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "/";
    }
}
