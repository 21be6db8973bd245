/*
 * Links file conversion results to invoice serial numbers through a cache keyed by file hash.
 * getResultAndUpdateSerial must run first: it stores the hash and serial number on the instance,
 * then tags any cached result with the serial number. start then uses those stored values to
 * record a pending request for that hash.
 */
package kd.imc.rim.common.invoice.recognitionnew.task;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.utils.CacheHelper;

/**
 * 文件转版结果：按文件哈希缓存转版得到的文件信息，发票保存时取用并关联到发票流水号；还没有结果时记下转版请求。
 */
public class SnapshotService {

    private static final String RESULT_KEY = "rim_snapshot_result:";

    private static final String REQUEST_KEY = "rim_snapshot_request:";

    /**
     * 24 * 60 * 60 = 86400, passed as the expiry on every put to both keys.
     */
    private static final int TIMEOUT = 24 * 60 * 60;

    private String fileHash;

    private String serialNo;

    /**
     * 取该文件已有的转版结果（没有时为空对象），并把结果关联到流水号
     */
    public JSONObject getResultAndUpdateSerial(String fileHash, String serialNo) {
        // The arguments are stored before any checks, so a later start() uses them even when this
        // call returns an empty result.
        this.fileHash = fileHash;
        this.serialNo = serialNo;
        if (StringUtils.isEmpty(fileHash)) {
            return new JSONObject();
        }
        // An empty hash or a missing cache entry both yield a new empty JSONObject, never null.
        String result = CacheHelper.get(RESULT_KEY + fileHash);
        if (StringUtils.isEmpty(result)) {
            return new JSONObject();
        }
        JSONObject fileResult = JSONObject.parseObject(result);
        // The result is written back with serialNo added, so whoever reads the cache later sees
        // which invoice the converted file belongs to.
        fileResult.put("serialNo", serialNo);
        CacheHelper.put(RESULT_KEY + fileHash, fileResult.toJSONString(), TIMEOUT);
        return fileResult;
    }

    /**
     * 记下转版请求：转版完成后按文件哈希找到要关联的流水号
     */
    public void start(String source) {
        // Returns when no hash was set. This includes start() called before
        // getResultAndUpdateSerial. The request replaces any earlier one for the same hash.
        if (StringUtils.isEmpty(fileHash)) {
            return;
        }
        JSONObject request = new JSONObject();
        request.put("serialNo", serialNo);
        request.put("source", source);
        request.put("time", System.currentTimeMillis());
        CacheHelper.put(REQUEST_KEY + fileHash, request.toJSONString(), TIMEOUT);
    }
}
