package kd.imc.rim.common.constant;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * Results of checking an invoice at the tax service: the check states that count as checked, and
 * the descriptions of the check result codes.
 */
public class CheckContant {

    /** 查验成功的查验状态(check_status) */
    private static final String[] SUCCESS_STATUS = {"1", "4"};

    private static final Map<String, String[]> CHECK_RESULT_DESC = new HashMap<>();

    static {
        CHECK_RESULT_DESC.put("0000", new String[]{"查验成功", "CheckContant_0"});
        CHECK_RESULT_DESC.put("0002", new String[]{"查无此票", "CheckContant_1"});
        CHECK_RESULT_DESC.put("0006", new String[]{"发票信息不一致", "CheckContant_2"});
        CHECK_RESULT_DESC.put("9999", new String[]{"查验失败", "CheckContant_3"});
    }

    public static String[] getSuccessStatus() {
        return SUCCESS_STATUS.clone();
    }

    /**
     * The description of a check result code, or an empty string for a code without one.
     */
    public static String getCheckResultDesc(String errcode) {
        String[] desc = errcode == null ? null : CHECK_RESULT_DESC.get(errcode);
        return desc == null ? "" : ResManager.loadKDString(desc[0], desc[1], "imc-rim-common");
    }
}
