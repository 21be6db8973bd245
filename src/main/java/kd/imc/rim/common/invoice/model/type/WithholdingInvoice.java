/*
 * Holds a withholding tax certificate after conversion from a recognition result, adding the
 * voucher number and the withholding agent's name and ID number to the GeneralInvoice fields
 * through plain getters and setters.
 */
package kd.imc.rim.common.invoice.model.type;

/**
 * 代扣代缴完税凭证：识别结果转换成的发票实体，另含凭证号与扣缴义务人。未标注的字段按同名键取值。
 */
public class WithholdingInvoice extends GeneralInvoice {

    /**
     * None of the three fields is annotated, so each is read from the key of the same name.
     */
    private String voucherNo;
    private String withholdingAgentName;
    private String withholdingAgentIDNum;

    public String getVoucherNo() {
        return voucherNo;
    }

    public void setVoucherNo(String voucherNo) {
        this.voucherNo = voucherNo;
    }

    public String getWithholdingAgentName() {
        return withholdingAgentName;
    }

    public void setWithholdingAgentName(String withholdingAgentName) {
        this.withholdingAgentName = withholdingAgentName;
    }

    public String getWithholdingAgentIDNum() {
        return withholdingAgentIDNum;
    }

    public void setWithholdingAgentIDNum(String withholdingAgentIDNum) {
        this.withholdingAgentIDNum = withholdingAgentIDNum;
    }
}
