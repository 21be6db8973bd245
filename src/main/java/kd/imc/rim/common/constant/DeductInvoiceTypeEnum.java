/*
 * Maps deduction statistics type codes to display names and to lists of input invoice type codes.
 * Each constant pairs a string code with a MultiLangEnumBridge that supplies its localized name.
 * The static lookups compare a caller-supplied code against these constants, and
 * getActualInvoiceTypes expands one statistics code into the InputInvoiceTypeEnum codes that
 * belong to it.
 */
package kd.imc.rim.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.imc.rim.common.model.MultiLangEnumBridge;

public enum DeductInvoiceTypeEnum {

    /**
     * Codes are distinct across all twelve constants, so a code lookup matches at most one
     * constant; the constants are not in numeric order, since AGRICULTURE_SPECIAL "24" comes last.
     */
    SPECIAL_ELECTRON("2", new MultiLangEnumBridge("电子专用发票", "DeductInvoiceTypeEnum_0", "imc-rim-common")),
    SPECIAL_PAPER("4", new MultiLangEnumBridge("增值税专用发票", "DeductInvoiceTypeEnum_1", "imc-rim-common")),
    MOTOR_INVOICE("12", new MultiLangEnumBridge("机动车统一销售发票", "DeductInvoiceTypeEnum_2", "imc-rim-common")),
    TOLL_ELECTRON("15", new MultiLangEnumBridge("通行费电子发票", "DeductInvoiceTypeEnum_3", "imc-rim-common")),
    CUSTOM_INVOICE("21", new MultiLangEnumBridge("海关缴款书", "DeductInvoiceTypeEnum_4", "imc-rim-common")),
    ELECTRON_AIR("28", new MultiLangEnumBridge("航空运输电子客票行程单", "DeductInvoiceTypeEnum_5", "imc-rim-common")),
    ELECTRON_TRAIN("29", new MultiLangEnumBridge("数电发票（铁路电子客票）", "DeductInvoiceTypeEnum_6", "imc-rim-common")),
    PURCHASE_INVOICE("41", new MultiLangEnumBridge("收购发票", "DeductInvoiceTypeEnum_7", "imc-rim-common")),
    AGRICULTURE_INVOICE("42", new MultiLangEnumBridge("免税自产农产品普通发票", "DeductInvoiceTypeEnum_8", "imc-rim-common")),
    OTHER_ORDINARY("44", new MultiLangEnumBridge("其他普通发票", "DeductInvoiceTypeEnum_9", "imc-rim-common")),
    WITHHOLD_INVOICE("47", new MultiLangEnumBridge("增值税代扣代缴完税凭证", "DeductInvoiceTypeEnum_10", "imc-rim-common")),
    AGRICULTURE_SPECIAL("24", new MultiLangEnumBridge("3%农产品增值税专用发票", "DeductInvoiceTypeEnum_11", "imc-rim-common")),
    ;

    private String code;
    private MultiLangEnumBridge bridge;

    DeductInvoiceTypeEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        // The name is fetched from the bridge on every call; nothing is cached in the enum.
        return bridge.loadKDString();
    }

    /**
     * Scans values() in order and returns the name of the constant whose code equals type, so "21"
     * gives CUSTOM_INVOICE's name. A null or unknown type matches nothing and yields "", never
     * null.
     */
    public static String getNameByType(String type) {
        for (DeductInvoiceTypeEnum value : DeductInvoiceTypeEnum.values()) {
            if (value.getCode().equals(type)) {
                return value.getName();
            }
        }
        return "";
    }

    /**
     * Null input, "2" (SPECIAL_ELECTRON, which has no branch) and any unknown code all return
     * null, so callers must null-check. The returned lists come from Arrays.asList or
     * Collections.singletonList, so callers cannot add to them.
     */
    public static List<Long> getActualInvoiceTypes(String statisticsType) {
        if (statisticsType == null) {
            return null;
        } else if (SPECIAL_PAPER.getCode().equals(statisticsType)) {
            return Arrays.asList(InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(), InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode(), InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode());
        } else if (MOTOR_INVOICE.getCode().equals(statisticsType)) {
            return Arrays.asList(InputInvoiceTypeEnum.MOTOR_INVOICE.getCode(), InputInvoiceTypeEnum.MOTOR_ELE_INVOICE.getCode());
        } else if (TOLL_ELECTRON.getCode().equals(statisticsType)) {
            return Arrays.asList(InputInvoiceTypeEnum.TOLL_ELECTRON.getCode(), InputInvoiceTypeEnum.TOLL_ELE_INVOICE.getCode());
        } else if (CUSTOM_INVOICE.getCode().equals(statisticsType)) {
            return Collections.singletonList(InputInvoiceTypeEnum.HGJKS.getCode());
        } else if (ELECTRON_AIR.getCode().equals(statisticsType)) {
            return Collections.singletonList(InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode());
        } else if (ELECTRON_TRAIN.getCode().equals(statisticsType)) {
            return Collections.singletonList(InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode());
        } else if (WITHHOLD_INVOICE.getCode().equals(statisticsType)) {
            return Collections.singletonList(InputInvoiceTypeEnum.WITHHOLDING.getCode());
        } else if (AGRICULTURE_SPECIAL.getCode().equals(statisticsType)) {
            // Same three codes as the SPECIAL_PAPER branch, so "24" and "4" select the same actual
            // invoice types.
            return Arrays.asList(
                    InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(),
                    InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode(),
                    InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode()
            );
        } else {
            // The three ordinary statistics codes "41", "42" and "44" share one list of ordinary
            // paper and electronic types.
            if (PURCHASE_INVOICE.getCode().equals(statisticsType) || AGRICULTURE_INVOICE.getCode().equals(statisticsType) || OTHER_ORDINARY.getCode().equals(statisticsType)) {
                return Arrays.asList(
                        InputInvoiceTypeEnum.ORDINARY_PAPER.getCode(),
                        InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode(),
                        InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode()
                );
            } else {
                return null;
            }
        }
    }

    /**
     * The constant's code is the receiver of equals, so a null argument gives false instead of
     * throwing.
     */
    public static boolean isCustomsInvoice(String statisticsType) {
        return CUSTOM_INVOICE.getCode().equals(statisticsType);
    }

    public static boolean isWithholdingInvoice(String statisticsType) {
        return WITHHOLD_INVOICE.getCode().equals(statisticsType);
    }
}
