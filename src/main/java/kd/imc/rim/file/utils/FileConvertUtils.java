/*
 * Stores a PDF and a PNG of its first page through FileUploadUtils, and reports their URLs in a
 * FileConvertResult. convert uploads the original bytes first, then parses them with PDFBox,
 * renders page 0 and uploads the image. Both files use the same random base name, so the stored
 * names differ only by extension.
 */
package kd.imc.rim.file.utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.file.model.FileConvertResult;

/**
 * 版式文件转换：保存文件，并把PDF首页转为图片作为影像与快照
 */
public class FileConvertUtils {

    /**
     * Render resolution: an A4 page comes out about 827 by 1169 pixels.
     */
    private static final float IMAGE_DPI = 100;

    /**
     * @param fileType 文件类型，目前支持pdf
     */
    public static FileConvertResult convert(byte[] fileBytes, String fileType) {
        // Null bytes, or any type other than FILE_TYPE_PDF compared ignoring case, give null
        // rather than an empty result.
        if (fileBytes == null || !FileUtils.FILE_TYPE_PDF.equalsIgnoreCase(fileType)) {
            return null;
        }
        FileConvertResult result = new FileConvertResult();
        String name = UUID.randomUUIDZero();
        result.setPdfUrl(upload(name + ".pdf", new ByteArrayInputStream(fileBytes)));
        try (PDDocument document = Loader.loadPDF(fileBytes); ByteArrayOutputStream image = new ByteArrayOutputStream()) {
            BufferedImage page = new PDFRenderer(document).renderImageWithDPI(0, IMAGE_DPI);
            ImageIO.write(page, "png", image);
            String imageUrl = upload(name + ".png", new ByteArrayInputStream(image.toByteArray()));
            result.setImageUrl(imageUrl);
            // The one rendered image serves as both image and snapshot, so the two URLs are equal.
            result.setSnapshotUrl(imageUrl);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return result;
    }

    /**
     * The file name is used both at the end of the stored path and as the upload name.
     */
    private static String upload(String fileName, InputStream in) {
        return FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("invoice") + fileName, fileName, in);
    }
}
