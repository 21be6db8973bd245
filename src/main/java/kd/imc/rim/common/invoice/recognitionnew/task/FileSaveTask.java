/*
 * Takes an invoice json and records its files against one serial number. For each of the ofd, pdf,
 * xml, snapshot and image entries, an http link is downloaded into the file service and the
 * resulting path stored, while any other non-empty value is stored as it is. The record is created
 * if missing, then enriched with file type, name, hash and image metadata, and saved. It returns
 * false, and saves nothing, when no file path was obtained. It can run on another thread through
 * Callable or be called directly, as FileHandleService does.
 */
package kd.imc.rim.common.invoice.recognitionnew.task;

import java.util.Date;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 保存发票文件：把发票json中的版式文件、xml、快照、图片下载到文件服务，记入该流水号的发票文件（rim_invoice_file）。
 */
public class FileSaveTask implements Callable<Boolean> {

    /** json键、文件记录字段、存储文件名后缀 */
    private static final String[][] FILES = {{"ofdUrl", "ofd_url", "_ofd"}, {"pdfUrl", "pdf_url", "_pdf"},
            {"xmlUrl", "xml_url", "_xml"}, {"snapshotUrl", "snapshot_url", "_snap"}, {"imageUrl", "image_url", "_image"}};

    /**
     * The context of the thread that created the task, reinstated in call() so tenant lookup and
     * data access work on pool threads.
     */
    private final RequestContext requestContext;

    private final String serialNo;

    private final JSONObject invoiceJson;

    public FileSaveTask(RequestContext requestContext, String serialNo, JSONObject invoiceJson) {
        this.requestContext = requestContext;
        this.serialNo = serialNo;
        this.invoiceJson = invoiceJson;
    }

    @Override
    public Boolean call() {
        // The context is copied only when the current thread does not already hold this exact
        // context, so a direct call on the creating thread leaves it untouched.
        if (RequestContext.get() != requestContext) {
            RequestContext.copyAndSet(requestContext);
        }
        String tenantNo = TenantUtils.getTenantNo();
        // The existing record is found by serial number alone. When there is none, a new one is
        // started with tenant, serial number and creation time.
        DynamicObject fileObj = BusinessDataServiceHelper.loadSingle("rim_invoice_file",
                new QFilter[]{new QFilter("serial_no", "=", serialNo)});
        // Fields are set on the new object only here. It is saved only if at least one file path
        // is found below.
        if (fileObj == null) {
            fileObj = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file");
            fileObj.set("tenant_no", tenantNo);
            fileObj.set("serial_no", serialNo);
            fileObj.set("create_time", new Date());
        }
        boolean saved = false;
        // Each entry is json key, record field and name suffix. For serial S1, an http pdfUrl is
        // stored under the file name S1_pdf, and the returned path goes into pdf_url.
        for (String[] file : FILES) {
            String url = invoiceJson.getString(file[0]);
            if (StringUtils.isEmpty(url)) {
                continue;
            }
            // 远程文件转存到文件服务，已在文件服务中的路径直接记录
            String path = url.startsWith("http") ? FileUtils.downLoadAndUpload(url, serialNo + file[2]) : url;
            // An empty path from the download leaves the field as it was, so an earlier stored
            // path is not erased.
            if (StringUtils.isNotEmpty(path)) {
                fileObj.set(file[1], path);
                saved = true;
            }
        }
        // Returning false here means even a newly created record is never written.
        if (!saved) {
            return Boolean.FALSE;
        }
        // A record without its own image falls back to the snapshot path, which may itself be
        // empty.
        if (StringUtils.isEmpty(fileObj.getString("image_url"))) {
            fileObj.set("image_url", fileObj.getString("snapshot_url"));
        }
        // The type is recomputed from every path on the record, including ones stored by earlier
        // runs.
        setFileType(fileObj);
        if (StringUtils.isNotEmpty(invoiceJson.getString("fileName"))) {
            fileObj.set("original_filename", invoiceJson.getString("fileName"));
        }
        if (StringUtils.isNotEmpty(invoiceJson.getString("fileHash"))) {
            fileObj.set("file_hash", invoiceJson.getString("fileHash"));
        }
        if (StringUtils.isNotEmpty(invoiceJson.getString("originalState"))) {
            fileObj.set("original_state", invoiceJson.getString("originalState"));
        }
        // Unlike the three fields above, rotation, region and pixel are always overwritten, even
        // with null when the json lacks them.
        fileObj.set("rotation_angle", invoiceJson.getBigDecimal("rotationAngle"));
        fileObj.set("region", invoiceJson.getString("region"));
        fileObj.set("pixel", invoiceJson.getString("pixel"));
        fileObj.set("update_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{fileObj});
        return Boolean.TRUE;
    }

    /**
     * 按已有文件定原文件类型：ofd 为 4，pdf 为 1，xml 为 9，否则为图片 2
     */
    public static void setFileType(DynamicObject fileObj) {
        // The first non-empty path decides the type, in the order ofd, pdf, xml. A record with
        // only an image or snapshot gets 2.
        if (StringUtils.isNotEmpty(fileObj.getString("ofd_url"))) {
            fileObj.set("original_type", "4");
        } else if (StringUtils.isNotEmpty(fileObj.getString("pdf_url"))) {
            fileObj.set("original_type", "1");
        } else if (StringUtils.isNotEmpty(fileObj.getString("xml_url"))) {
            fileObj.set("original_type", "9");
        } else {
            fileObj.set("original_type", "2");
        }
    }

    /**
     * 给定类型时设为该类型；未给定时只在原文件类型为空时按已有文件补上
     */
    public static void setFileType(DynamicObject fileObj, String fileType) {
        // An explicit type always wins. With none given, an existing original_type is kept. For
        // example, with "1" already stored and an ofd path present, the type stays "1".
        if (StringUtils.isNotEmpty(fileType)) {
            fileObj.set("original_type", fileType);
        } else if (StringUtils.isEmpty(fileObj.getString("original_type"))) {
            setFileType(fileObj);
        }
    }
}
