/*
 * Carries the URLs of the files stored by one conversion. FileConvertUtils fills the PDF, image
 * and snapshot URLs.
 */
package kd.imc.rim.file.model;

/**
 * The files a conversion produced, by their URLs.
 */
public class FileConvertResult {

    private String pdfUrl;
    private String ofdUrl;
    private String imageUrl;
    /**
     * FileConvertUtils sets this to the same URL as imageUrl.
     */
    private String snapshotUrl;

    public String getPdfUrl() {
        return pdfUrl;
    }

    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }

    public String getOfdUrl() {
        return ofdUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getSnapshotUrl() {
        return snapshotUrl;
    }

    public void setSnapshotUrl(String snapshotUrl) {
        this.snapshotUrl = snapshotUrl;
    }
}
