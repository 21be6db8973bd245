package kd.imc.rim.common.constant;

import kd.imc.rim.common.model.MultiLangEnumBridge;

/**
 * How an invoice was collected: its collect_type code, and the name it leaves as the invoice's
 * resource.
 */
public enum CollectTypeEnum {

    PC_UPLOAD("1", new MultiLangEnumBridge("PC端上传", "CollectTypeEnum_0", "imc-rim-common")),
    PC_SHUIPAN("2", new MultiLangEnumBridge("税局取票", "CollectTypeEnum_1", "imc-rim-common")),
    TAX_EXCEL_IMPORT("3", new MultiLangEnumBridge("税局Excel导入", "CollectTypeEnum_2", "imc-rim-common")),
    ;

    private String code;
    private MultiLangEnumBridge bridge;

    CollectTypeEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
