/*
 * With retryTime 2 the supplier runs at most three times. The last result is returned even if it
 * would still call for a retry.
 */
package kd.imc.rim.common.utils;

import java.util.Set;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSONObject;

/**
 * 请求失败重试：无返回或返回的错误码在重试错误码之中时，间隔sleepTime毫秒重试，最多重试retryTime次。
 */
public class RimRetryPostUtil {

    public static JSONObject retryPost(Supplier<JSONObject> post, Set<String> retryErrcodes, int retryTime,
            int sleepTime) {
        JSONObject result = post.get();
        for (int i = 0; i < retryTime && needRetry(result, retryErrcodes); i++) {
            try {
                // A negative sleep time is treated as zero, since Thread.sleep rejects negative
                // values.
                Thread.sleep(Math.max(sleepTime, 0));
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the latest result is returned at once, so the
                // caller can still see the interruption.
                Thread.currentThread().interrupt();
                return result;
            }
            result = post.get();
        }
        return result;
    }

    private static boolean needRetry(JSONObject result, Set<String> retryErrcodes) {
        // A null retryErrcodes means only a null result is retried.
        return result == null || retryErrcodes != null && retryErrcodes.contains(result.getString("errcode"));
    }
}
