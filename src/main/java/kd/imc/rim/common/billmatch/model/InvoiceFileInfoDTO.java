/*
 * Carries the file links and file details of one invoice, built either from a stored file record,
 * whose fields are in snake_case, or from invoice JSON, whose keys are in camelCase, and then read
 * through getters. After building, only the original state, the original type and the old-file
 * flag can change. The flag starts false and is only ever set to true.
 */
package kd.imc.rim.common.billmatch.model;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The files of one invoice (a rim_invoice_file or rim_invoice_file_his record), and whether they
 * are its old files.
 */
public class InvoiceFileInfoDTO {

    private String imageUrl;
    private String ofdUrl;
    private String pdfUrl;
    private String snapshotUrl;
    private String xmlUrl;
    private String originalType;
    private String originalFilename;
    private String fileHash;
    private String originalState;
    private BigDecimal rotationAngle;
    private String region;
    private String pixel;
    private boolean oldFile;

    /**
     * Copies each value as the record holds it, with no defaults or trimming. oldFile stays false,
     * so a caller that builds from old files must call setAsOldFile afterwards.
     */
    public static InvoiceFileInfoDTO fromDynamicObject(DynamicObject fileObj) {
        InvoiceFileInfoDTO dto = new InvoiceFileInfoDTO();
        dto.imageUrl = fileObj.getString("image_url");
        dto.ofdUrl = fileObj.getString("ofd_url");
        dto.pdfUrl = fileObj.getString("pdf_url");
        dto.snapshotUrl = fileObj.getString("snapshot_url");
        dto.xmlUrl = fileObj.getString("xml_url");
        dto.originalType = fileObj.getString("original_type");
        dto.originalFilename = fileObj.getString("original_filename");
        dto.fileHash = fileObj.getString("file_hash");
        dto.originalState = fileObj.getString("original_state");
        dto.rotationAngle = fileObj.getBigDecimal("rotation_angle");
        dto.region = fileObj.getString("region");
        dto.pixel = fileObj.getString("pixel");
        return dto;
    }

    /**
     * Reads the keys the invoice JSON carries its files under.
     */
    public static InvoiceFileInfoDTO fromJSONObject(JSONObject fileJson) {
        InvoiceFileInfoDTO dto = new InvoiceFileInfoDTO();
        dto.imageUrl = fileJson.getString("imageUrl");
        dto.ofdUrl = fileJson.getString("ofdUrl");
        dto.pdfUrl = fileJson.getString("pdfUrl");
        dto.snapshotUrl = fileJson.getString("snapshotUrl");
        dto.xmlUrl = fileJson.getString("xmlUrl");
        dto.originalType = fileJson.getString("originalType");
        // The file name is read from the key fileName, unlike the other keys, which follow the
        // field names.
        dto.originalFilename = fileJson.getString("fileName");
        dto.fileHash = fileJson.getString("fileHash");
        dto.originalState = fileJson.getString("originalState");
        // An absent rotationAngle key leaves the angle null.
        dto.rotationAngle = fileJson.getBigDecimal("rotationAngle");
        dto.region = fileJson.getString("region");
        dto.pixel = fileJson.getString("pixel");
        return dto;
    }

    /**
     * The flag can only be set, never cleared, so one instance cannot go back to describing
     * current files.
     */
    public void setAsOldFile() {
        this.oldFile = true;
    }

    public boolean isOldFile() {
        return oldFile;
    }

    /**
     * Replaces the value read at build time, whether it came from the record or the JSON.
     */
    public void setInvoiceOriginalState(String originalState) {
        this.originalState = originalState;
    }

    public void setOriginalType(String originalType) {
        this.originalType = originalType;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getOfdUrl() {
        return ofdUrl;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public String getSnapshotUrl() {
        return snapshotUrl;
    }

    public String getXmlUrl() {
        return xmlUrl;
    }

    public String getOriginalType() {
        return originalType;
    }

    public String getOriginalFilename() {
        return originalFilename;
    }

    public String getFileHash() {
        return fileHash;
    }

    public String getOriginalState() {
        return originalState;
    }

    public BigDecimal getRotationAngle() {
        return rotationAngle;
    }

    public String getRegion() {
        return region;
    }

    public String getPixel() {
        return pixel;
    }
}
