/*
 * Pairs each error code with a message looked up in the imc-rim-common resource. ResultContant
 * builds results from these constants, and SUCCESS's code is the only one it treats as success.
 */
package kd.imc.rim.common.constant;

import kd.imc.rim.common.model.MultiLangEnumBridge;

/**
 * Error codes and their messages, as they are carried in the "errcode" and "description" of a
 * result (see ResultContant).
 */
public enum ErrorType {

    /**
     * 0000 is the success code that ResultContant.isSuccess compares against.
     */
    SUCCESS("0000", new MultiLangEnumBridge("成功", "ErrorType_0", "imc-rim-common")),
    PARAM_NULL("0001", new MultiLangEnumBridge("参数为空", "ErrorType_1", "imc-rim-common")),
    TAX_NO_NULL("0002", new MultiLangEnumBridge("税号为空", "ErrorType_2", "imc-rim-common")),
    REPEAT_SAVE_INVOICE("0003", new MultiLangEnumBridge("发票正在保存中，请勿重复保存", "ErrorType_3", "imc-rim-common")),
    STATISTICS_STATUS_LOCKED("0004", new MultiLangEnumBridge("统计表已生成或已确认，不允许操作", "ErrorType_4", "imc-rim-common")),
    DUPLICATE_TASK("0005", new MultiLangEnumBridge("重复的任务请求", "ErrorType_5", "imc-rim-common")),
    LQ_NONSUPPORT("0006", new MultiLangEnumBridge("乐企通道不支持该操作", "ErrorType_6", "imc-rim-common")),
    DKDJ_NONSUPPORT("0007", new MultiLangEnumBridge("当前通道不支持代扣代缴完税凭证", "ErrorType_7", "imc-rim-common")),
    AGRIC_HANDLE_NONSUPPORT("0008", new MultiLangEnumBridge("当前通道不支持农产品加计处理", "ErrorType_8", "imc-rim-common")),
    AGRIC_DOWN_NONSUPPORT("0009", new MultiLangEnumBridge("当前通道不支持农产品发票下载", "ErrorType_9", "imc-rim-common")),
    /**
     * Resource keys follow the entry's position, not its code, so code 0012 uses ErrorType_10;
     * renumbering entries would shift the translations.
     */
    DOWN_HEAD_NOT_SUPPORT("0012", new MultiLangEnumBridge("当前通道不支持发票表头下载", "ErrorType_10", "imc-rim-common")),
    ETAX_HANDLING_1("1307", new MultiLangEnumBridge("税局处理中，请稍后查询", "ErrorType_11", "imc-rim-common")),
    /**
     * The electronic tax bureau login states use five-digit codes, unlike the four-digit codes
     * above.
     */
    NEED_LOGIN("91301", new MultiLangEnumBridge("需要登录电子税局", "ErrorType_12", "imc-rim-common")),
    ALL_E_CLIENT_SHUTDOWN("91302", new MultiLangEnumBridge("电子税局客户端未启动", "ErrorType_13", "imc-rim-common")),
    ALL_E_TOKEN_FAIL("91303", new MultiLangEnumBridge("电子税局登录已失效", "ErrorType_14", "imc-rim-common")),
    FAIL("9999", new MultiLangEnumBridge("失败", "ErrorType_15", "imc-rim-common")),
    ;

    private String code;
    private MultiLangEnumBridge bridge;

    ErrorType(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        // The message is loaded through the bridge on every call; the enum keeps no cached text.
        return bridge.loadKDString();
    }
}
