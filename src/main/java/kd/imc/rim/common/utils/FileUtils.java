/*
 * Static file helpers for an invoice module: detecting file types and converting them to numeric
 * type codes, downloading remote files over HTTP, storing the downloads, and reading attachment
 * bytes. The downloading methods share one pattern: a non-http input is returned unchanged, the
 * Content-Disposition header and then the Content-Type choose the extension, and a 302 Location is
 * followed. downLoadAndUpload caches its results in the rim_download_file entity, keyed by the MD5
 * of the URL. queryFilePath and queryFilePathAndType answer repeat requests from that entity, and
 * saveFilePath writes the record after a successful upload. Smaller helpers copy Excel sheets by
 * value, pick the preferred attachment from invoice JSON, and build download links.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.sql.ResultSet;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 文件操作工具类
 *
 */
public class FileUtils {

    private static Log logger = LogFactory.getLog(FileUtils.class);

    // 文件类型
    public static final String FILE_TYPE_PDF = "pdf";
    /**
     * FILE_TYPE_PDF, FILE_TYPE_OFD and FILE_TYPE_XML are the lowercase names convertFileType
     * returns; FILE_TYPE_JPG is its answer for every other input.
     */
    public static final String FILE_TYPE_OFD = "ofd";
    public static final String FILE_TYPE_JPG = "jpg";
    public static final String FILE_TYPE_XML = "xml";

    private static final String USER_DIR = "user.dir";
    private static final String FILE_TEMP = "fileTemp";
    /**
     * Working directory plus fileTemp, ending with a separator so a file name can be appended
     * directly; for example, a working directory of /app gives /app/fileTemp/ on Unix.
     */
    public static final String BASE_UPLOAD_ABS_PATH;

    static {
        BASE_UPLOAD_ABS_PATH = System.getProperty(USER_DIR) + File.separator + FILE_TEMP + File.separator;
    }

    /**
     * 是否为图片格式
     * 
     * @param fileType
     * @return
     */
    public static boolean isImage(String fileType) {
        // Comparisons ignore case, so "JPG" and "Jpeg" count as images; null gives false because
        // equalsIgnoreCase(null) is false, and gif is not in the list.
        if ("png".equalsIgnoreCase(fileType) || "bmp".equalsIgnoreCase(fileType)
                || "jpg".equalsIgnoreCase(fileType) || "jpeg".equalsIgnoreCase(fileType)
                || "webp".equalsIgnoreCase(fileType)) {
            return true;
        }
        return false;
    }

    /**
     * ofd是支持预览的
     */
    public static boolean isAllowPreviewFileType(String fileType) {
        // Accepts both extensions and numeric type codes. The codes listed are the ones
        // getFileTypeByExtension produces for images ("2"), pdf ("1"), ofd ("4"), word ("5"),
        // excel ("6"), pptx ("7") and txt ("8"); "9", which that method returns for xml, is not
        // accepted here.
        return isImage(fileType) || "pdf".equalsIgnoreCase(fileType) || "ofd".equalsIgnoreCase(fileType) ||
                "txt".equalsIgnoreCase(fileType) || "pptx".equalsIgnoreCase(fileType) || "ppt".equalsIgnoreCase(fileType)
                || "doc".equalsIgnoreCase(fileType) || "docx".equalsIgnoreCase(fileType) || "xls".equalsIgnoreCase(fileType)
                || "xlsx".equalsIgnoreCase(fileType) || "2".equalsIgnoreCase(fileType)
                || "1".equalsIgnoreCase(fileType) || "4".equalsIgnoreCase(fileType) || "7".equalsIgnoreCase(fileType)
                || "6".equalsIgnoreCase(fileType) || "8".equalsIgnoreCase(fileType) || "5".equalsIgnoreCase(fileType);
    }

    /**
     * 是否允许预览
     *
     * @return
     */
    public static boolean ablePreView(String fileExtension) {
        // Blank input returns false before any platform call is made.
        if (org.apache.commons.lang.StringUtils.isBlank(fileExtension)) {
            return false;
        } else {
            try {
                // Looks up a Map overload of AttachmentServiceHelper.ablePreView by reflection, so
                // this code runs whether or not the platform offers that overload; the map carries
                // the extension under "type" and a fixed "size" of "100".
                Method mapMethod = AttachmentServiceHelper.class.getMethod("ablePreView", Map.class);
                Map<String, Object> map = new HashMap<>(2);
                map.put("type", fileExtension);
                map.put("size", "100");
                return (Boolean)mapMethod.invoke(null, map);
            } catch (NoSuchMethodException e) {
                // When the Map overload is absent, the single-String overload answers; any other
                // failure in the reflective call is logged and falls through to false.
                return AttachmentServiceHelper.ablePreView(fileExtension);
            } catch (Exception e) {

                logger.error("判断平台是否支持预览失败，后缀：{}，错误：{}", fileExtension, e.getMessage(), e);
            }
        }
        return false;
    }

    /**
     * 获取SHA256文件标记
     *
     * @return
     */
    public static String getSHA256(InputStream file) {
        try {
            // Reads in 8 KB blocks so large files are hashed without being held in memory;
            // Hex.encodeHex yields 64 lowercase hex characters for the 32-byte digest.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int length;
            while ((length = file.read(buffer)) != -1) {
                digest.update(buffer, 0, length);
            }

            byte[] hash = digest.digest();
            char[] data = Hex.encodeHex(hash);
            return new String(data);
        } catch (Exception e) {
            // Any failure, including a null stream, yields null instead of an exception.
            return null;
        } finally {
            // The stream is closed here on every path, so callers cannot read it again afterwards.
            try {
                if (file != null) {
                    file.close();
                }
            } catch (IOException e) {}
        }
    }

    /**
     * 下载远程文件并上传超有云，返回超有云文件地址
     * 
     * @param fileUrl 远程文件地址
     */
    public static String downLoadAndUpload(String fileUrl) {
        // Passes a null name, so the stored name comes from the URL or the response; the proxy is
        // used and a plain path string is returned.
        return downLoadAndUpload(fileUrl, null);
    }

    /**
     * @return 下载远程文件InputStream
     */
    public static InputStream getInputStreamByGet(String url) throws ClientProtocolException, IOException {
        // Both the connect and read timeouts are 60000 ms.
        return getInputStreamByGet(url, 60000, 60000);
    }

    private static InputStream getInputStreamByGet(String url, int connectionTimeout, int readTimeout)
            throws ClientProtocolException, IOException {
        // HttpUtil chooses the proxy for this particular URL.
        String proxy = HttpUtil.getProxy(url, null);
        CloseableHttpClient httpclient = HttpUtil.getConnection(proxy, false, connectionTimeout, readTimeout);
        HttpGet httpGet = HttpUtil.getHttpGet(HttpUtil.replaceUrl(url));
        CloseableHttpResponse response = httpclient.execute(httpGet);
        // The response is not closed here and the returned content stream belongs to it, so the
        // caller owns the stream and must close it.
        return response.getEntity().getContent();
    }

    /**
     * 下载远程文件并上传临时目录，返回超有云文件地址
     * 
     * @param fileUrl 远程文件地址
     */
    public static String downLoadAndUploadTemp(String fileUrl, String fileName) {
        // Stays empty unless the body is saved, so a non-200 answer or an IOException makes the
        // method return "".
        String tempSavePath = "";
        // Only strings beginning with "http" are downloaded; anything else, null included, is
        // returned unchanged.
        if (org.apache.commons.lang.StringUtils.isEmpty(fileUrl) || fileUrl.indexOf("http") != 0) {
            return fileUrl;
        }
        AwsFpyService service = AwsFpyService.newInstance();
        // This method always goes through the service's proxy.
        HttpClient client = HttpUtil.getConnection(service.getProxy(), false);
        HttpGet get = HttpUtil.getHttpGet(HttpUtil.replaceUrl(fileUrl));
        CloseableHttpResponse response = null;
        try {
            long start = System.currentTimeMillis();
            response = (CloseableHttpResponse)client.execute(get);
            int statusCode = response.getStatusLine().getStatusCode();
            if (200 == statusCode) {
                // 获取文件后缀
                String fileType = getSuffixFromDisposition(response);
                if (org.apache.commons.lang.StringUtils.isEmpty(fileType)) {
                    fileType = getSuffixFromContentType(response);
                }
                HttpEntity entity = response.getEntity();

                // A missing name gets a random one with the detected extension, and a name without
                // a dot gets the extension appended: "inv" with pdf becomes "inv.pdf"; a name that
                // already has a dot is kept as given.
                if (org.apache.commons.lang.StringUtils.isEmpty(fileName)) {
                    fileName = UUID.randomUUIDZero() + '.' + fileType;
                } else if (fileName.indexOf('.') < 0) {
                    fileName = fileName + '.' + fileType;
                }
                
                // The body stream goes straight into the platform temp-file cache, and the URL it
                // returns is what this method hands back.
                tempSavePath = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, entity.getContent(), 5000);
                
            } else if (302 == statusCode) {
                // A redirect is followed by calling this method again with the Location value and
                // the same name; each further redirect adds another recursive call.
                Header header = response.getFirstHeader("location");
                String newUrl = header.getValue();
                logger.info("重定向:" + newUrl);
                return downLoadAndUploadTemp(newUrl, fileName);
            } else {
                logger.error(String.format("下载文件失败[%s]%s", statusCode, fileUrl));
            }
            logger.info(String.format("下载文件耗时[%s]%s", System.currentTimeMillis() - start, fileUrl));
        } catch (IOException e) {
            logger.error("下载文件失败" + fileUrl, e);
        } finally {
            // The response is closed first, then the request is aborted and its connection
            // released; errors during this cleanup are ignored so they cannot replace the result.
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                }
            }
            try {
                get.abort();
                get.releaseConnection();
            } catch (Exception e) {
            }
        }
        return tempSavePath;
    }

    /**
     * 下载远程文件并上传超有云，返回超有云文件地址
     *
     * @param fileUrl 远程文件地址
     * @param fileName 文件名，为空时，由后缀生成文件名
     */
    public static String downLoadAndUpload(String fileUrl, String fileName) {
        // needFileType is false, so the Object result is always the path string and the cast
        // holds.
        return (String)downLoadAndUpload(fileUrl, fileName, true, false);
    }

    /**
     * Same download through the proxy, but the result is the JSON form with file_url and
     * file_type.
     */
    public static JSONObject downLoadAndUploadWithFileType(String fileUrl, String fileName) {
        return (JSONObject)downLoadAndUpload(fileUrl, fileName, true, true);
    }

    /**
     * Lets the caller switch the proxy off while still getting a plain path back.
     */
    public static String downLoadAndUpload(String fileUrl, String fileName, boolean proxy) {
        return (String)downLoadAndUpload(fileUrl, fileName, proxy, false);
    }

    /**
     * 下载远程文件并上传超有云，返回超有云文件地址
     *
     * @param fileUrl 远程文件地址
     * @param fileName 文件名，为空时，由后缀生成文件名
     * @param proxy 是否走代理
     * @param needFileType true，返回JSONObject；false，返回超有云文件地址
     * @return Object
     */
    public static Object downLoadAndUpload(String fileUrl, String fileName, boolean proxy, boolean needFileType) {
        // Both stay empty on failure, so a failed download returns "" or a JSON with empty values.
        String tempSavePath = "";
        String urlFileType = "";
        // Non-http input is echoed back, wrapped as {"file_url": input} when the JSON form was
        // requested.
        if (org.apache.commons.lang.StringUtils.isEmpty(fileUrl) || fileUrl.indexOf("http") != 0) {
            if (needFileType) {
                JSONObject result = new JSONObject();
                result.put("file_url", fileUrl);
                return result;
            } else {
                return fileUrl;
            }
        }

        // The MD5 of the URL is the cache key in rim_download_file; a stored row with a non-empty
        // file_url is returned at once, with no HTTP call.
        String fileId = getFileId(fileUrl);
        if (needFileType) {
            JSONObject pathAndType = queryFilePathAndType(fileId);
            if (pathAndType != null) {
                return pathAndType;
            }
        } else {
            String path = queryFilePath(fileId);
            if (!org.apache.commons.lang.StringUtils.isEmpty(path)) {
                return path;
            }
        }

        HttpClient client = null;
        AwsFpyService service = AwsFpyService.newInstance();
        // With proxy false, the connection is built without a proxy.
        if (proxy) {
            client = HttpUtil.getConnection(service.getProxy(), false);
        } else {
            client = HttpUtil.getConnection(null, false);
        }
        HttpGet get = HttpUtil.getHttpGet(HttpUtil.replaceUrl(fileUrl));
        CloseableHttpResponse response1 = null;
        CloseableHttpResponse response302 = null;
        try {
            urlFileType = getFileType(fileUrl);
            if (!org.apache.commons.lang.StringUtils.isEmpty(urlFileType) && !"do".equals(urlFileType)) {
                fileName = UUID.randomUUIDZero() + '.' + urlFileType;
            }

            long start = System.currentTimeMillis();
            // 执行请求
            response1 = (CloseableHttpResponse)client.execute(get);
            int statusCode1 = response1.getStatusLine().getStatusCode();
            if (200 == statusCode1) {
                // dealResponse uploads the body and reports the type it detected; a non-empty
                // detected type replaces the one taken from the URL.
                Pair<String, String> pair = dealResponse(response1, fileName, fileUrl);
                tempSavePath = pair.getLeft();
                if (org.apache.commons.lang.StringUtils.isNotEmpty(pair.getRight())) {
                    urlFileType = pair.getRight();
                }
            } else if (302 == statusCode1) {
                // Only one redirect is followed; anything but 200 from the redirect target,
                // another 302 included, is logged as a failure. When no name was given, the
                // target's extension names the file.
                Header header = response1.getFirstHeader("location");
                String newUrl = header.getValue();
                logger.info("重定向:" + newUrl);
                if (org.apache.commons.lang.StringUtils.isEmpty(fileName)) {
                    urlFileType = getFileType(newUrl);
                    if (!org.apache.commons.lang.StringUtils.isEmpty(urlFileType)) {
                        fileName = UUID.randomUUIDZero() + '.' + urlFileType;
                    }
                }
                HttpGet newget = HttpUtil.getHttpGet(HttpUtil.replaceUrl(newUrl));
                response302 = (CloseableHttpResponse)client.execute(newget);
                int statusCode2 = response302.getStatusLine().getStatusCode();
                if (200 == statusCode2) {

                    Pair<String, String> pair = dealResponse(response302, fileName, newUrl);
                    tempSavePath = pair.getLeft();
                    if (org.apache.commons.lang.StringUtils.isNotEmpty(pair.getRight())) {
                        urlFileType = pair.getRight();
                    }
                } else {
                    logger.error("下载文件失败302[{}]{}", statusCode2, newUrl);
                }
            } else {
                logger.error("下载文件失败[{}]{}", statusCode1, fileUrl);
            }
            // The logged duration covers both the first request and any redirected one.
            logger.info("下载文件耗时[{}]{}", System.currentTimeMillis() - start, fileUrl);
        } catch (IOException e) {
            // IOExceptions are logged and not rethrown; the method then returns the empty result.
            logger.error("下载文件失败" + fileUrl, e);
        } finally {
            if (response1 != null) {
                try {
                    response1.close();
                } catch (IOException e) {
                }
            }
            if (response302 != null) {
                try {
                    response302.close();
                } catch (IOException e) {
                }
            }
            try {
                get.abort();
                get.releaseConnection();
            } catch (Exception e) {
            }
        }
        // Only a successful upload is recorded, so a failed URL is tried again on the next call
        // instead of being cached.
        if (!org.apache.commons.lang.StringUtils.isEmpty(tempSavePath)) {
            saveFilePath(fileUrl, tempSavePath, fileId, urlFileType);
        }
        // The JSON carries the stored path and the detected or URL-derived type, and either may be
        // empty.
        if (needFileType) {
            JSONObject result = new JSONObject();
            result.put("file_url", tempSavePath);
            result.put("file_type", urlFileType);
            return result;
        } else {
            return tempSavePath;
        }
    }

    /**
     * 下载远程文件，返回文件类型和文件byte
     * 
     * @param fileUrl 远程文件地址
     * @param fileName 文件名，为空时，由后缀生成文件名
     */
    public static Pair<String, byte[]> downLoadFileToByte(String fileUrl, String fileName) {
        // Uses the proxy by default.
        return downLoadFileToByte(fileUrl, fileName, true);
    }

    /**
     * 下载远程文件，返回文件类型和文件byte
     * 
     * @param fileUrl 远程文件地址
     * @param fileName 文件名，为空时，由后缀生成文件名
     * @param proxy 是否走代理
     */
    public static Pair<String, byte[]> downLoadFileToByte(String fileUrl, String fileName, boolean proxy) {
        logger.info("downLoadFileToByte,fileUrl:{}, fileName:{}", fileUrl, fileName);
        // Returns null only for non-http input; a failed HTTP download still returns a Pair whose
        // byte array is null.
        if (org.apache.commons.lang.StringUtils.isEmpty(fileUrl) || fileUrl.indexOf("http") != 0) {
            return null;
        }
        byte[] fileByte = null;
        String urlFileType = "";
        HttpClient client = null;
        AwsFpyService service = AwsFpyService.newInstance();
        if (proxy) {
            client = HttpUtil.getConnection(service.getProxy(), false);
        } else {
            client = HttpUtil.getConnection(null, false);
        }
        HttpGet get = HttpUtil.getHttpGet(HttpUtil.replaceUrl(fileUrl));
        CloseableHttpResponse response1 = null;
        CloseableHttpResponse response302 = null;
        try {
            // Names the file the same way downLoadAndUpload does, but here fileName only decides
            // whether the redirect target's extension is read.
            urlFileType = getFileType(fileUrl);
            if (!org.apache.commons.lang.StringUtils.isEmpty(urlFileType) && !"do".equals(urlFileType)) {
                fileName = UUID.randomUUIDZero() + '.' + urlFileType;
            }

            long start = System.currentTimeMillis();
            // 执行请求
            response1 = (CloseableHttpResponse)client.execute(get);
            int statusCode1 = response1.getStatusLine().getStatusCode();
            if (200 == statusCode1) {
                HttpEntity entity1 = response1.getEntity();
                // The whole body is read into memory.
                fileByte = getByte(entity1.getContent());
                // Content-Disposition is consulted only when the URL had no extension;
                // Content-Type is not used by this method.
                if (org.apache.commons.lang.StringUtils.isEmpty(urlFileType)) {
                    urlFileType = getSuffixFromDisposition(response1);
                }
            } else if (302 == statusCode1) {
                // A single redirect is followed; the target's extension is taken only while
                // fileName is still empty.
                Header header = response1.getFirstHeader("location");
                String newUrl = header.getValue();
                logger.info("重定向:" + newUrl);
                if (org.apache.commons.lang.StringUtils.isEmpty(fileName)) {
                    urlFileType = getFileType(newUrl);
                }
                HttpGet newget = HttpUtil.getHttpGet(HttpUtil.replaceUrl(newUrl));
                response302 = (CloseableHttpResponse)client.execute(newget);
                int statusCode2 = response302.getStatusLine().getStatusCode();
                if (200 == statusCode2) {

                    HttpEntity entity2 = response302.getEntity();
                    fileByte = getByte(entity2.getContent());
                    if (org.apache.commons.lang.StringUtils.isEmpty(urlFileType)) {
                        urlFileType = getSuffixFromDisposition(response302);
                    }
                } else {
                    // Failures log the whole response serialised as JSON along with the status.
                    logger.error("下载文件失败302[{}]{}:{}", statusCode2, newUrl, JSON.toJSONString(response302));
                }
            } else {
                logger.error("下载文件失败[{}]{}:{}", statusCode1, fileUrl, JSON.toJSONString(response1));
            }
            logger.info("下载文件耗时[{}]{}", System.currentTimeMillis() - start, fileUrl);
        } catch (IOException e) {
            logger.error("下载文件失败" + fileUrl, e);
        } finally {
            if (response1 != null) {
                try {
                    response1.close();
                } catch (IOException e) {
                }
            }
            if (response302 != null) {
                try {
                    response302.close();
                } catch (IOException e) {
                }
            }
            try {
                get.abort();
                get.releaseConnection();
            } catch (Exception e) {
            }
        }
        // The type may be "" or null, and the bytes are null when no 200 response arrived.
        return Pair.of(urlFileType, fileByte);
    }

    /**
     * 处理返回
     * 
     * @param response 返回
     * @param fileName 文件名
     * @param fileUrl URL
     * @return Pair(url,filetype)
     * @throws UnsupportedOperationException
     * @throws IOException
     */
    private static Pair<String, String> dealResponse(CloseableHttpResponse response, String fileName, String fileUrl)
            throws UnsupportedOperationException, IOException {
        // 获取文件后缀
        String fileType = getSuffixFromDisposition(response);
        // Content-Type is the fallback. Its "ofd" answer comes from an octet-stream type, so a
        // real extension in fileName overrides it: "a.pdf" with octet-stream yields pdf.
        if (org.apache.commons.lang.StringUtils.isEmpty(fileType)) {
            fileType = getSuffixFromContentType(response);
            if ("ofd".equals(fileType)) {
                String fileTypeFromName = getFileType(fileName);
                if (!org.apache.commons.lang.StringUtils.isEmpty(fileTypeFromName)) {
                    fileType = fileTypeFromName;
                }
            }
        }
        HttpEntity entity = response.getEntity();

        // With no detected type and no name containing a dot, nothing is available to name the
        // upload, so nothing is uploaded and the left value is null.
        if (org.apache.commons.lang.StringUtils.isEmpty(fileType)
                && (org.apache.commons.lang.StringUtils.isEmpty(fileName) || fileName.indexOf('.') < 0)) {
            logger.error("文件类型错误取消上传:" + fileUrl);
            return Pair.of(null, fileType);
        }
        // Same naming rule as downLoadAndUploadTemp: a random name with the type, or the type
        // appended to a dotless name.
        if (org.apache.commons.lang.StringUtils.isEmpty(fileName)) {
            fileName = UUID.randomUUIDZero() + '.' + fileType;
        } else if (fileName.indexOf('.') < 0) {
            fileName = fileName + '.' + fileType;
        }

        // The body is buffered fully, then uploaded under the chosen name into the invoice
        // directory from FileUploadUtils; the returned URL becomes the left value.
        byte[] fileByte = getByte(entity.getContent());
        try (ByteArrayInputStream bs = new ByteArrayInputStream(fileByte)) {
            String url = FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("invoice") + fileName, fileName, bs);

            return Pair.of(url, fileType);
        }
    }

    /**
     * 保存文件路径
     * 
     * @param remoteurl 远程地址
     * @param localurl 本地地址
     * @param fileId 文件唯一标识
     * @param urlFileType 文件类型
     */
    public static void saveFilePath(String remoteurl, String localurl, String fileId, String urlFileType) {
        try {
            // A missing remote or local address is logged and nothing is stored.
            if (org.apache.commons.lang.StringUtils.isEmpty(remoteurl)
                    || org.apache.commons.lang.StringUtils.isEmpty(localurl)) {
                logger.info("文件地址不完整{}", fileId);
                return;
            }
            DynamicObject downResult =
                    BusinessDataServiceHelper.newDynamicObject("rim_download_file");
            downResult.set("fileid", fileId);
            downResult.set("http_url", remoteurl);
            downResult.set("file_url", localurl);
            downResult.set("create_time", new Date());
            // The type is normalised through convertFileType, so anything other than pdf, ofd or
            // xml is stored as jpg.
            downResult.set("file_type", convertFileType(urlFileType));
            // Save errors are swallowed: the caller still gets its download, and only the cache
            // row is lost.
            SaveServiceHelper.save(new DynamicObject[] {downResult});
        } catch (Exception e) {
        }
    }

    public static String convertFileType(String fileType) {
        logger.info("下载文件类型{}", fileType);
        // Accepts the codes "1", "4" and "9" or the lowercase names. Matching is case-sensitive,
        // so "PDF" falls through to jpg, as do null and "".
        if ("1".equals(fileType) || FILE_TYPE_PDF.equals(fileType)) {
            return FILE_TYPE_PDF;
        } else if ("4".equals(fileType) || FILE_TYPE_OFD.equals(fileType)) {
            return FILE_TYPE_OFD;
        } else if ("9".equals(fileType) || FILE_TYPE_XML.equals(fileType)) {
            return FILE_TYPE_XML;
        } else {
            return FILE_TYPE_JPG;
        }
    }

    public static String convertFileTypeNum(String fileType) {
        // Case-insensitive reverse of convertFileType; every other input, null included, becomes
        // "2", which getExtensionByFileType turns back into jpg.
        if ("1".equals(fileType) || FILE_TYPE_PDF.equalsIgnoreCase(fileType)) {
            return "1";
        } else if ("4".equals(fileType) || FILE_TYPE_OFD.equalsIgnoreCase(fileType)) {
            return "4";
        } else if ("9".equals(fileType) || FILE_TYPE_XML.equalsIgnoreCase(fileType)) {
            return "9";
        } else {
            return "2";
        }
    }

    public static int getPriority(String fileType) {
        // Returns 1 for xml, 2 for ofd, 3 for pdf and 10 for anything else, accepting names in any
        // case or the codes "9", "4" and "1".
        if ("1".equals(fileType) || FILE_TYPE_PDF.equalsIgnoreCase(fileType)) {
            return 3;
        } else if ("4".equals(fileType) || FILE_TYPE_OFD.equalsIgnoreCase(fileType)) {
            return 2;
        } else if ("9".equals(fileType) || FILE_TYPE_XML.equalsIgnoreCase(fileType)) {
            return 1;
        } else {
            return 10;
        }
    }

    /**
     * 查询文件存储路径
     * 
     * @param fileId MD5
     * @return 文件路径
     */
    public static String queryFilePath(String fileId) {
        // Reads the row saveFilePath wrote for this MD5; an empty id, no row, or a row with an
        // empty file_url all give null.
        if (!org.apache.commons.lang.StringUtils.isEmpty(fileId)) {
            QFilter filter = new QFilter("fileid", "=", fileId);
            DynamicObject obj =
                    QueryServiceHelper.queryOne("rim_download_file",
                            "id,file_url", new QFilter[] {filter});
            if (obj != null && !org.apache.commons.lang.StringUtils.isEmpty(obj.getString(
                    "file_url"))) {
                logger.info("已存在路径fileId:{},{}", fileId, obj.getString("file_url"));
                return obj.getString("file_url");
            }
        }
        return null;
    }

    /**
     * 查询文件路径
     * 
     * @param fileId MD5
     * @return 文件本地路径和remote URL Pair（Local,Remote）
     */
    public static Pair<String, String> queryFileUrl(String fileId) {
        // Returns Pair(file_url, http_url); absence gives ("", "") instead of null, so callers
        // test for empty strings.
        if (!org.apache.commons.lang.StringUtils.isEmpty(fileId)) {
            QFilter filter = new QFilter("fileid", "=", fileId);
            DynamicObject obj =
                    QueryServiceHelper.queryOne("rim_download_file",
                            "id,file_url,http_url", new QFilter[] {filter});
            if (obj != null && !org.apache.commons.lang.StringUtils
                    .isEmpty(obj.getString("file_url"))) {
                return Pair.of(obj.getString("file_url"), obj.getString("http_url"));
            }
        }
        return Pair.of("", "");
    }

    /**
     * 查询文件存储路径
     * 
     * @param fileId MD5
     * @return 文件路径和文件格式
     */
    public static JSONObject queryFilePathAndType(String fileId) {
        // Same lookup, returned as JSON with file_url and the stored, normalised file_type; null
        // means no usable row, which downLoadAndUpload treats as a cache miss.
        if (!org.apache.commons.lang.StringUtils.isEmpty(fileId)) {
            JSONObject result = new JSONObject();
            QFilter filter = new QFilter("fileid", "=", fileId);
            DynamicObject obj =
                    QueryServiceHelper.queryOne("rim_download_file",
                            "id,file_url,file_type", new QFilter[] {filter});
            if (obj != null && !org.apache.commons.lang.StringUtils.isEmpty(obj.getString(
                    "file_url"))) {
                result.put("file_url", obj.getString("file_url"));
                result.put("file_type", obj.getString("file_type"));
                return result;
            }
        }
        return null;
    }

    /**
     * 从Response获取文件后缀
     * 
     * @param response HttpResponse
     * @return 文件后缀，为null时表示没有获取到文件类型
     */
    public static String getSuffixFromDisposition(CloseableHttpResponse response) {
        // Both header spellings are tried; every header is scanned, and the first with a
        // "filename" part holding a dotted name wins.
        Header[] headers = response.getHeaders("Content-Disposition");
        if (headers == null) {
            headers = response.getHeaders("content-disposition");
        }
        if (headers != null) {
            for (Header header : headers) {
                // 获取头域值
                String value = header.getValue().replace("\"", "");
                logger.info("getSuffixFromDisposition headervalue:{}", value);
                int nameIndex = value.indexOf("filename");
                // The name is read from 10 characters past the start of "filename", semicolons are
                // removed, and the text after the last dot is returned, so "attachment;
                // filename=inv.pdf" gives "pdf".
                if (nameIndex > 0 && value.length() > 10) {
                    String fileName = value.substring(nameIndex + 10, value.length());
                    fileName = fileName.replace(";", "");
                    if (fileName.lastIndexOf('.') > 0) {
                            return fileName.substring(fileName.lastIndexOf('.') + 1);

                    }
                }
            }
        }
        // null tells the callers to fall back to Content-Type.
        return null;
    }

    // 根据Content-Type获取
    private static String getSuffixFromContentType(CloseableHttpResponse response) {
        // The first header that matches decides. The checks run in order, so "image/png" gives png
        // and "image/gif" gives gif before the generic image rule maps other images to jpg. "pdf"
        // and "octet" must appear after index 0, as in "application/pdf" and
        // "application/octet-stream", and an octet-stream body is reported as ofd.
        Header[] headers = response.getHeaders("Content-Type");
        if (headers != null) {
            for (Header header : headers) {
                if (header.getValue().indexOf("pdf") > 0) {
                    return FILE_TYPE_PDF;
                } else if (header.getValue().indexOf("octet") > 0) {
                    return FILE_TYPE_OFD;
                } else if (header.getValue().indexOf("image/png") >= 0) {
                    return "png";
                } else if (header.getValue().indexOf("image/gif") >= 0) {
                    return "gif";
                } else if (header.getValue().indexOf("image") >= 0) {
                    return "jpg";
                } else if (header.getValue().indexOf("html") >= 0) {
                    return "html";
                } else if (header.getValue().indexOf("xml") >= 0) {
                    return "xml";
                }
            }
        }
        return null;
    }

    /**
     * 复制输入流
     *
     * @param input
     * @return
     */
    public static ByteArrayOutputStream cloneInputStream(InputStream input) {
        // Buffers the entire input so its bytes can be reread via toByteArray; the input is read
        // to its end but left open, and an IOException gives null.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = input.read(buffer)) > -1) {
                baos.write(buffer, 0, len);
            }
            baos.flush();
            return baos;
        } catch (IOException e) {
            logger.error("获取开票人异常:" + e.getMessage(), e);
        }
        return null;
    }

    public static boolean isExcel(String fileName) {

        // Extensions are compared ignoring case, so "a.XLSX" matches.
        return checkFileType(fileName, "xls","xlsx");
    }

    public static boolean checkFileType(String fileName, String... types) {
        // A null name, null types or an empty type list give false.
        if (fileName == null || types == null || types.length < 1) {
            return false;
        }
        // May query the database: a name without an extension is treated as a file id and resolved
        // through getRealPath.
        String fileType = getFileTypeByPath(fileName);
        if (StringUtils.isEmpty(fileType)) {
            return false;
        }

        for (String str : types) {
            if (fileType.equalsIgnoreCase(str)) {
                return true;
            }
        }
        return false;
    }

    @SdkDeprecated
    public static String getFileType(String fileName, String fileUrl) {
        // The name's extension is tried first, then the URL's through getFileTypeByPath.
        String fileType = getFileType(fileName);
        if (org.apache.commons.lang.StringUtils.isEmpty(fileType)) {
            fileType = getFileTypeByPath(fileUrl);
        }
        return fileType;
    }

    /**
     * 获取文件后缀
     * 
     * @param fileName
     * @return
     */
    @SdkDeprecated
    public static String getFileType(String fileName) {
        // 处理链接的问题
        if (fileName != null && fileName.startsWith("http")) {
            int idx = fileName.indexOf("?");
            if (idx > 0) {
                fileName = fileName.substring(0, idx);
            }
            idx = fileName.lastIndexOf("/");
            if (idx > 7) {
                fileName = fileName.substring(idx, fileName.length());
            } else {
                return "";
            }
        }
        // FilenameUtils.getExtension returns the text after the last dot, "" when there is none,
        // and null for null.
        return FilenameUtils.getExtension(fileName);
    }

    /**
     * 获取文件后缀，对地址做了判断处理
     * 
     * @param fileName
     * @return
     */
    public static String getFileTypeByPath(String fileName) {
        // When the input has no extension, it is looked up as a file id and the extension of the
        // stored path is returned.
        String type = getFileType(fileName);
        if (org.apache.commons.lang.StringUtils.isEmpty(type)) {
            return getFileType(getRealPath(fileName));
        } else {
            return type;
        }
    }

    /**
     * 获取文件真实地址
     * 
     * @param path
     * @return 新路径
     */
    public static String getDecodeRealPath(String path) {
        if (org.apache.commons.lang.StringUtils.isEmpty(path)) {
            return path;
        }
        // A dotted path is returned as is, while a dotless one is treated as a file id and
        // resolved; empty input comes back unchanged.
        if (!path.contains(".")) {
            return getRealPath(path);
        } else {
            return path;
        }
    }

    /**
     * 获取文件真实地址
     *
     * @param fileId 文件ID
     * @return 文件路径
     */
    public static String getRealPath(String fileId) {
        // Empty ids and http URLs give "" without any query.
        if (org.apache.commons.lang.StringUtils.isEmpty(fileId)) {
            return "";
        }
        if (fileId.startsWith("http")) {
            return "";
        }
        // 优先从附件表
        if (MetadataUtil.exists("bos_svc_attachment")) {
            // The attachment entity is tried first when its metadata exists, matching the id
            // against number; errors here fall through to the mapping table.
            try {
                QFilter filter = new QFilter("number", "=", fileId);
                DynamicObject object = QueryServiceHelper.queryOne("bos_svc_attachment", "path", filter.toArray());
                if (object != null) {
                    return object.getString("path");
                }
            } catch (Exception e) {
            }
        }
        String path = "";
        try {
            // The id is bound as a parameter; the handler keeps overwriting, so with several rows
            // the last fpath wins, and with none the result is "".
            String sql = "select fpath from t_bas_filepathmapping where FFILEID = ? ";

            path = DB.query(DBRoute.base, sql, new String[] {fileId}, new ResultSetHandler<String>() {
                @Override
                public String handle(ResultSet rs) throws Exception {
                    String path = "";
                    while (rs.next()) {
                        path = rs.getString("fpath");
                    }
                    return path;
                }
            });
        } catch (Exception e) {
            // Lookup failures are logged at info level and "" is returned.
            logger.info("查询真实地址失败：" + e);
        }
        return path;
    }

    /**
     * 获取文件内容
     *
     * @param fileUrl url
     * @return Pair(后缀，内容)
     */
    public static Pair<String, byte[]> getFileContent(String fileUrl) {
        // Goes through the proxy by default.
        return getFileContent(fileUrl, Boolean.TRUE);
    }

    /**
     * 获取文件内容
     *
     * @param fileUrl url
     * @param proxy 是否代理
     * @return Pair(后缀，内容)
     */
    public static Pair<String, byte[]> getFileContent(String fileUrl, Boolean proxy) {
        // Empty input gives null.
        if (org.apache.commons.lang.StringUtils.isEmpty(fileUrl)) {
            return null;
        }
        // Non-http input is treated as an attachment file-service path; its type comes from its
        // own extension, or else from the real path stored for it.
        if (fileUrl.indexOf("http") != 0) {
            FileService service = FileServiceFactory.getAttachmentFileService();
            if (service.exists(fileUrl)) {
                String fileType = getFileType(fileUrl);
                if (org.apache.commons.lang.StringUtils.isEmpty(fileType)) {
                    String path = getRealPath(fileUrl);
                    fileType = getFileType(path);
                }
                // The stream is read completely and then closed by try-with-resources; a read
                // error is logged and gives null.
                try (InputStream in = service.getInputStream(fileUrl)) {
                    return Pair.of(fileType, getByte(in));
                } catch (IOException e) {
                    logger.error("读取文件失败" + fileUrl, e);
                    return null;
                }
            } else {
                logger.info("文件不存在:" + fileUrl);
                return null;
            }
        }
        AwsFpyService service = AwsFpyService.newInstance();
        // The proxy flag only decides whether the service proxy is passed to the connection.
        HttpClient client = HttpUtil.getConnection(proxy ? service.getProxy() : null, false);
        HttpGet get = HttpUtil.getHttpGet(HttpUtil.replaceUrl(fileUrl));
        CloseableHttpResponse response = null;
        CloseableHttpResponse response302 = null;
        try {

            long start = System.currentTimeMillis();
            // 执行请求
            response = (CloseableHttpResponse)client.execute(get);
            int statusCode = response.getStatusLine().getStatusCode();
            if (200 == statusCode) {
                // The bytes are read before the finally block closes the response.
                return getContentFromResonse(fileUrl, response);
            } else if (302 == statusCode) {
                // Only one redirect is followed; other status codes fall through to the timing log
                // and return null.
                Header header = response.getFirstHeader("location");
                String newUrl = header.getValue();
                logger.info("重定向:" + newUrl);
                HttpGet get302 = HttpUtil.getHttpGet(HttpUtil.replaceUrl(newUrl));
                response302 = (CloseableHttpResponse)client.execute(get302);
                int statusCode302 = response302.getStatusLine().getStatusCode();
                if (200 == statusCode302) {
                    return getContentFromResonse(fileUrl, response302);
                } else {
                    logger.error(String.format("下载文件失败302[%s]%s:%s", statusCode302, newUrl,
                            JSON.toJSONString(response302)));
                }
            }
            // Reached only when no content was returned.
            logger.info("下载文件耗时[{}]{},{}", System.currentTimeMillis() - start, statusCode, fileUrl);
        } catch (IOException e) {
            logger.error("下载文件失败" + fileUrl, e);
        } finally {
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                }
            }
            if (response302 != null) {
                try {
                    response302.close();
                } catch (IOException e) {
                }
            }
            try {
                get.abort();
                get.releaseConnection();
            } catch (Exception e) {
            }
        }
        // null is the result of every failed path.
        return null;
    }

    /**
     * 从响应中读取文件后缀和内容
     *
     * @param fileUrl 文件地址
     * @param response HttpResponse
     * @return Pair(后缀，内容)
     * @throws IOException
     */
    public static Pair<String, byte[]> getContentFromResonse(String fileUrl, CloseableHttpResponse response)
            throws IOException {
        // 获取文件后缀
        String fileType = getSuffixFromDisposition(response);
        // Content-Type is the fallback, and its octet-stream answer "ofd" is replaced by the URL's
        // extension when there is one, otherwise kept as ofd.
        if (org.apache.commons.lang.StringUtils.isEmpty(fileType)) {
            fileType = getSuffixFromContentType(response);
            if ("ofd".equals(fileType)) {
                fileType = getFileType(fileUrl);
                if (org.apache.commons.lang.StringUtils.isEmpty(fileType)) {
                    fileType = "ofd";
                }
            }
        }
        HttpEntity entity = response.getEntity();
        // The full body is held in memory; the entity stream is not closed here but by the caller
        // closing the response.
        return Pair.of(fileType, getByte(entity.getContent()));
    }

    /**
     * 获取附件
     * 
     * @param savePath 文件地址
     * @return byte[]
     */
    public static byte[] getAttachmentByte(String savePath) {
        // Defaults to two retries, 1000 ms apart.
        return getAttachmentByte(savePath, 2, 1000);
    }

    /**
     * 获取附件
     * 
     * @param savePath 文件路径
     * @param retryTimes 重试次数
     * @param intervalMillSecond 重试间隔时间
     * @return byte[]
     */
    public static byte[] getAttachmentByte(String savePath, int retryTimes, int intervalMillSecond) {

        int specialFileBytes = 55; // 读取到该长度时视为内容未就绪，按需重试读取

        // Retrying needs a non-empty path and the rim_recog_check filebyte config set to "1".
        boolean isRetryMode =
                !org.apache.commons.lang.StringUtils.isEmpty(savePath) && isMultiInstanceServer();
        // Negative counts and intervals are clamped to 0, so retryTimes of -3 means no retry.
        retryTimes = Math.max(retryTimes, 0);
        intervalMillSecond = Math.max(intervalMillSecond, 0);

        FileService service = FileServiceFactory.getAttachmentFileService();
        try (InputStream stream = service.getInputStream(savePath)) {
            // When the first stream reports the not-ready length and retry is off, or when every
            // retry still reports it, null is returned; any other length is read at once.
            if (stream.available() == specialFileBytes) {
                if (isRetryMode) {
                    for (int i = 0; i < retryTimes; i++) {
                        // Sleeps before each attempt, so with the defaults a file that stays at
                        // that length costs about two seconds before null.
                        Thread.sleep(intervalMillSecond);
                        try (InputStream retryStream = service.getInputStream(savePath)) {
                            if (retryStream.available() != specialFileBytes) {
                                return getByte(retryStream);
                            }
                        } catch (IOException retryEx) {
                            // A failed retry read is logged, and the loop goes on to the next
                            // attempt.
                            logger.warn("第{}次重试读取失败: {}", i + 1, retryEx.getMessage());
                        }
                    }
                }
            } else {
                return getByte(stream);
            }
        } catch (IOException e) {
            logger.error("IO 读取错误：", e);
        } catch (InterruptedException e) {
            // An interrupt ends the waiting and yields null.
            logger.error("线程中断：", e);
        }

        return null;
    }

    /**
     * 是否开启附件读取重试（配置 rim_recog_check.filebyte 为 1）
     * 
     * @return
     */
    private static boolean isMultiInstanceServer() {
        String configType = "rim_recog_check";
        String configKey = "filebyte";
        // Only the exact value "1" turns retry on; a missing or different value leaves it off.
        String fileByte = RimConfigUtils.getConfig(configType, configKey);
        return kd.bos.dataentity.utils.StringUtils.isNotEmpty(fileByte)
                && "1".equals(fileByte);

    }

    /**
     * 流转byte
     * 
     * @param inputStream
     * @return byte
     */
    public static byte[] getByte(InputStream inputStream) {
        // 进行缓存
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            // Reads to the end in 1 KB chunks; the input is not closed here, and an IOException
            // gives null.
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            return bos.toByteArray();
        } catch (IOException e) {
            logger.error("读取文件流失败", e);
            return null;
        }
    }

    /**
     * 文件流转化为base64字符串
     */
    public static String encodeBase64File(InputStream inputFile) throws Exception {
        // null input gives null. The stream is buffered whole and encoded as one unchunked Base64
        // string, stays open, and read errors propagate to the caller.
        if (inputFile == null) {
            return null;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n = 0;
        while (-1 != (n = inputFile.read(buffer))) {
            output.write(buffer, 0, n);
        }

        String retStr = Base64.encodeBase64String(output.toByteArray());
        return retStr;
    }

    /**
     * 超过指定长度的文件名截取，使用策略：最后一个.作为结尾符。以保留文件名后缀的基础上最大长度剩余的文件名为度截取文件名
     * 
     * @param fileName 文件名
     * @param maxLength 最大长度
     * @return 文件名（<= maxLength）
     */
    public static String truncateFileName(String fileName, int maxLength) {

        // Null or empty names and names within the limit come back unchanged.
        if (org.apache.commons.lang.StringUtils.isEmpty(fileName)) {
            return fileName;
        }

        if (fileName.length() <= maxLength) {
            return fileName;
        }

        // The last dot splits name and extension, and the dot stays with the extension:
        // "abcdefgh.pdf" with max 8 keeps ".pdf" (4), leaves 4 for the name, and gives "abcd.pdf".
        int dotIndex = fileName.lastIndexOf('.');
        String nameWithoutExtension;
        String extension = "";

        if (dotIndex != -1) {
            nameWithoutExtension = fileName.substring(0, dotIndex);
            extension = fileName.substring(dotIndex);
        } else {
            nameWithoutExtension = fileName;
        }


        int availableLength = maxLength - extension.length();

        // When the extension alone reaches the limit, for example "ab.pdf" with max 4, nothing of
        // the name fits and "" is returned.
        if (availableLength <= 0) {
            return "";
        }

        return nameWithoutExtension.substring(0,
                Math.min(availableLength, nameWithoutExtension.length())) + extension;
    }

    /**
     * 根据url获取文件唯一标识
     * 
     * @return
     */
    public static String getFileId(String url) {
        // The same URL always gives the same id, which is what makes the rim_download_file cache
        // lookup work.
        return MD5.md5Hex(url);
    }

    /**
     * 获取附件类型，优先级排序为.xml、.ofd、.pdf、图片
     *
     * @param invoiceJson 实体
     * @return 附件类型
     * 
     */
    public static String getFileType(JSONObject invoiceJson) {
        // Holds one priority per file, in file order, so priority index i matches invoiceFiles
        // index i.
        ArrayList<Integer> priority = new ArrayList<>();

        // 获取附件内容
        JSONArray invoiceFiles = invoiceJson.getJSONArray("invoiceFiles");
        // Missing invoiceFiles gives "".
        if (invoiceFiles == null) {
            // 未找到文件
            logger.info("找不到文件");
            return "";
        }

        // 根据附件类型确定优先级
        for (int i = 0; i < invoiceFiles.size(); i++) {

            JSONObject invoice = invoiceFiles.getJSONObject(i);
            String fileExtends = "";
            String originalExtends = invoice.getString("fileExtends");
            if (originalExtends == null) {
                // A null extension gets 6, above the cut-off used below, so such a file is never
                // chosen.
                priority.add(i, 6);
                continue;

            } else {

                // All image extensions are grouped under "img" so that they share one rank.
                if (isImage(originalExtends)) {
                    // 图片
                    fileExtends = "img";

                } else {
                    fileExtends = originalExtends.toLowerCase();
                }
                switch (fileExtends) {
                    case "xml":
                        // Adding at index i is an append, because i always equals the list's
                        // current size.
                        priority.add(i, 1);
                        break;
                    case "ofd":
                        priority.add(i, 2);
                        break;
                    case "pdf":
                        priority.add(i, 3);
                        break;
                    case "img":
                        priority.add(i, 4);
                        break;
                    default:
                        priority.add(i, 5);
                        break;
                }
            }
        }
        // 找到最小值的位置，相等时候取相等的最大值
        int minIndex = -1;
        // Starting at 5 with <= makes only priorities 1 to 5 candidates and gives ties to the
        // later file: [pdf, xml, xml] ranks [3, 1, 1] and picks index 2.
        int minValue = 5;
        for (int i = 0; i < priority.size(); i++) {
            if (priority.get(i) <= minValue) {
                minValue = priority.get(i);
                minIndex = i;
            }
        }
        if (minIndex != -1) {
            // A best rank of 5 means only unrecognised types, which gives null; no candidate at
            // all gives "".
            if (minValue == 5) {
                return null;
            }
            JSONObject finalInvoice = invoiceFiles.getJSONObject(minIndex);
            logger.info("获取的文件后缀：{}", finalInvoice.getString("fileExtends"));
            // The extension is returned in its original spelling, for example "PDF".
            return finalInvoice.getString("fileExtends");
        }
        // 未找到文件
        logger.info("找不到文件");
        return "";

    }

    public static String getFileTypeByExtension(String fileExtension) {

        // Empty input and image extensions both map to "2".
        if (org.apache.commons.lang.StringUtils.isEmpty(fileExtension)) {
            return "2";
        } else if (!isImage(fileExtension)) {

            fileExtension = fileExtension.toLowerCase();
            // Codes are accepted as well as extensions; unknown values come back lowercased, so
            // "ppt" stays "ppt" and "ZIP" becomes "zip".
            switch (fileExtension) {
                case "5":
                case "doc":
                case "docx":
                    return "5";
                case "6":
                case "xls":
                case "xlsx":
                    return "6";
                case "8":
                case "txt":
                    return "8";
                case "7":
                case "pptx":
                    return "7";
                case "4":
                case "ofd":
                    return "4";
                case "1":
                case "pdf":
                    return "1";
                case "9":
                case "xml":
                    return "9";
                default:
                    return fileExtension;
            }
        } else {
            return "2";
        }

    }

    /**
     * 获取文件后缀
     * 
     * @param fileType 文件类型
     * @return
     */
    public static String getExtensionByFileType(String fileType) {
        // The reverse mapping loses detail: "docx" goes to "5" and back to "doc", and "xlsx" to
        // "6" and back to "xls".
        if (org.apache.commons.lang.StringUtils.isEmpty(fileType)) {
            return "";
        } else {
            String extension = "";
            fileType = fileType.toLowerCase();
            switch (fileType) {
                case "2":
                    extension = "jpg";
                    break;
                case "5":
                    extension = "doc";
                    break;
                case "7":
                    extension = "pptx";
                    break;
                case "6":
                    extension = "xls";
                    break;
                case "4":
                    extension = "ofd";
                    break;
                case "1":
                    extension = "pdf";
                    break;
                case "8":
                    extension = "txt";
                    break;
                case "9":
                    extension = "xml";
                    break;
                default:
                    // Unknown codes are returned lowercased as their own extension.
                    extension = fileType;
            }
            return extension;
        }
    }
    
    
    /**
     * Copies only cell values into a new sheet of destWorkbook at the same row and column indexes;
     * styles, merged regions, formulas and row heights are not copied, and POI rejects a sheet
     * name that already exists in that workbook.
     */
    public static void copySheet(Sheet sourceSheet, Workbook destWorkbook, String newSheetName) {
        // 1. 创建工作表
        Sheet newSheet = destWorkbook.createSheet(newSheetName);

        // 2. 循环遍历原工作表中的所有行
        for (int i = 0; i <= sourceSheet.getLastRowNum(); i++) {
            // Missing rows and cells are skipped, which leaves gaps at the same indexes in the
            // copy.
            Row sourceRow = sourceSheet.getRow(i);

            // 如果当前行不存在，就跳过
            if (sourceRow == null) {
                continue;
            }

            // 在新工作表中创建相同索引的行
            Row newRow = newSheet.createRow(i);

            // 3. 循环遍历当前行中的所有单元格
            for (int j = 0; j < sourceRow.getLastCellNum(); j++) {
                // getLastCellNum is one past the last cell, so j < it covers every cell, and its
                // -1 for an empty row skips the loop.
                Cell sourceCell = sourceRow.getCell(j);

                // 如果当前单元格不存在，就跳过
                if (sourceCell == null) {
                    continue;
                }

                // 在新行中创建相同索引的单元格
                Cell newCell = newRow.createCell(j);

                // 4. 复制单元格的值（根据不同的方式处理）
                copyCellValueOnly(sourceCell, newCell);
            }
        }

        // 5. 复制列宽（按第一个存在的行）
        Row firstRow = sourceSheet.getRow(Math.max(sourceSheet.getFirstRowNum(), 0));
        // Widths are copied only for the columns present in the first row; Math.max keeps the row
        // index from going negative.
        for (int i = 0; firstRow != null && i < firstRow.getLastCellNum(); i++) {
            newSheet.setColumnWidth(i, sourceSheet.getColumnWidth(i));
        }
    }

    /**
     * 辅助方法：只复制单元格的值
     */
    private static void copyCellValueOnly(Cell sourceCell, Cell newCell) {
        // Values are copied by cell type; any formatting stays behind.
        switch (sourceCell.getCellType()) {
            case STRING:
                newCell.setCellValue(sourceCell.getStringCellValue());
                break;
            case NUMERIC:
                newCell.setCellValue(sourceCell.getNumericCellValue());
                break;
            case BOOLEAN:
                newCell.setCellValue(sourceCell.getBooleanCellValue());
                break;
            case FORMULA:
                // 如果是公式单元格，只复制它的结果值，先按数字取，失败再按字符串取
                try {
                    // getNumericCellValue throws IllegalStateException when the cached formula
                    // result is text, which switches to the string value.
                    newCell.setCellValue(sourceCell.getNumericCellValue());
                } catch (IllegalStateException e) {
                    newCell.setCellValue(sourceCell.getStringCellValue());
                }
                break;
            case BLANK:
                newCell.setBlank();
                break;
            default:
                // Error cells and any other types are left blank.
                newCell.setBlank();
                break;
        }
    }
    

    public static JSONObject getInvoiceFilesMaxUpdateTimeFile(JSONArray invoiceFiles) {

        // Stays empty when no file qualifies, so callers see no url or status keys.
        JSONObject selectedFile = new JSONObject();
        Date maxUpdateTime = null;

        // 预处理：过滤出 resource 为 1 的文件
        List<JSONObject> filteredFiles = new ArrayList<>();
        for (int i = 0; i < invoiceFiles.size(); i++) {
            JSONObject file = invoiceFiles.getJSONObject(i);
            // Only files whose resource is "1" are considered.
            if ("1".equals(file.getString("resource"))) {
                filteredFiles.add(file);
            }
        }

        // 在过滤后的文件中找更新时间最大的
        for (JSONObject file : filteredFiles) {
            String currentUpdateTimeStr = file.getString("updateTime");

            // 跳过更新时间无效的文件
            if (org.apache.commons.lang.StringUtils.isBlank(currentUpdateTimeStr)) {
                continue;
            }

            Date currentUpdateTime;
            try {
                // A blank updateTime or one not in "yyyy-MM-dd HH:mm:ss" skips the file.
                currentUpdateTime =
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(currentUpdateTimeStr);
            } catch (ParseException e) {
                // 日期格式错误，跳过该文件
                continue;
            }

            // 判断是否更新最大时间文件
            if (maxUpdateTime == null || currentUpdateTime.after(maxUpdateTime)) {
                // Only a strictly later time wins, so ties keep the earlier file. Each new leader
                // is downloaded and uploaded at once, so several downloads can happen before the
                // newest is known; the last put values remain.
                maxUpdateTime = currentUpdateTime;
                selectedFile.put("url", FileUtils.downLoadAndUpload(file.getString("url")));
                selectedFile.put("name", file.getString("fileName"));
                selectedFile.put("status", "success");
            }
        }

        return selectedFile;
    }

    /**
     * 获取一次性下载地址
     * 
     * @param path 文件地址
     * @param entityNum 单据标识
     * @param pkId 单据ID
     * @param permItem 权限标识
     * @return 一次性下载地址，获取失败时返回普通下载地址
     */
    public static String getOneDownloadUrl(String path, String entityNum, Object pkId, String permItem) {
        // Empty paths are returned unchanged.
        if (org.apache.commons.lang.StringUtils.isEmpty(path)) {
            return path;
        }
        try {

            Class<?> paramClass = null;
            // The two class names are tried in order and the first that loads is used; when
            // neither loads, the ordinary download URL is returned.
            String[] classNames = {"kd.bos.attachment.DisposableUrlParam","kd.bos.mservice.attachment.DisposableUrlParam"};

            for (String className : classNames) {
                try {
                    paramClass = Class.forName(className);
                    break;
                } catch (ClassNotFoundException e) {
                    // 继续尝试其他类名
                } 
            }

            if(paramClass == null) {
                return getDownloadUrl(path);
            }

            // 1. 使用反射创建 DisposableUrlParam 实例
            Object param = paramClass.getConstructor(
                String.class, 
                String.class, 
                Object.class, 
                String.class
            ).newInstance(path, entityNum, pkId, permItem);

            // 2. 特殊处理本地图标路径
            if (path.contains("tempfile/download.do")) {
                // A temp-file download path is replaced by its full URL through setPath before the
                // link is generated.
                String fullPath = UrlServiceUtils.getLoaclIconFullUrl(path);
                paramClass.getMethod("setPath", String.class).invoke(param, fullPath);
            }

            // 3. 动态调用 AttachmentServiceHelper.genCustomAttachUrl
            String newUrl = (String) AttachmentServiceHelper.class.getMethod(
                "genCustomAttachUrl", 
                paramClass
            ).invoke(null, param);

            // A blank generated URL falls back to the ordinary download URL.
            return org.apache.commons.lang.StringUtils.isNotBlank(newUrl) ? newUrl : getDownloadUrl(path);
        } catch (Throwable e) { 
            // Catching Throwable also covers linkage errors from the reflective calls; any failure
            // gives the ordinary download URL.
            logger.info("获取一次性下载地址失败:{}-{}",path,e.getMessage());
            return getDownloadUrl(path);
        }
    }

    public static String getDownloadUrl(String path) {
        // Empty paths and temp-file download URLs are returned unchanged; other paths are
        // converted by UrlServiceUtils.
        if (org.apache.commons.lang.StringUtils.isEmpty(path)) {
            return path;
        }
        if (path.contains("tempfile/download.do")) {
            return path;
        }
        return UrlServiceUtils.getDownloadUrl(path);
    }
}
