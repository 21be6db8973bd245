/*
 * Builds result JSON objects that hold errcode and description, plus data when a data overload is
 * used, and tests them for success. The success builders take their code and message from
 * ErrorType.SUCCESS. isSuccess looks only at errcode, so a null result or any other code counts as
 * failure.
 */
package kd.imc.rim.common.constant;

import com.alibaba.fastjson.JSONObject;

/**
 * Builds and reads the result objects that services hand back: "errcode" (ErrorType.SUCCESS's code
 * on success), "description" and, when there is any, "data".
 */
public class ResultContant {

    private static final String ERRCODE = "errcode";
    private static final String DESCRIPTION = "description";
    private static final String DATA = "data";

    public static JSONObject createJSONObject(String errcode, String description) {
        JSONObject result = new JSONObject();
        result.put(ERRCODE, errcode);
        result.put(DESCRIPTION, description);
        return result;
    }

    public static JSONObject createJSONObject(String errcode, String description, Object data) {
        JSONObject result = createJSONObject(errcode, description);
        result.put(DATA, data);
        return result;
    }

    public static JSONObject createJSONObject(ErrorType errorType) {
        return createJSONObject(errorType.getCode(), errorType.getName());
    }

    public static JSONObject createSuccessJSONObject() {
        return createJSONObject(ErrorType.SUCCESS);
    }

    public static JSONObject createSuccessJSONObject(Object data) {
        return createJSONObject(ErrorType.SUCCESS.getCode(), ErrorType.SUCCESS.getName(), data);
    }

    public static boolean isSuccess(JSONObject result) {
        // getString turns a non-string errcode into text, so an integer 0 becomes "0" and does not
        // match "0000".
        return result != null && ErrorType.SUCCESS.getCode().equals(result.getString(ERRCODE));
    }
}
