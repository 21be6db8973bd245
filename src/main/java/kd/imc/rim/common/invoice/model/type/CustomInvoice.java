/*
 * Adds two unannotated String fields to GeneralInvoice, the declaration number and subject; every
 * annotated field comes from the parent.
 */
package kd.imc.rim.common.invoice.model.type;

/**
 * 海关缴款书：识别结果转换成的发票实体，另含缴款书号码与科目。未标注的字段按同名键取值。
 */
public class CustomInvoice extends GeneralInvoice {

    private String customDeclarationNo;
    private String subject;

    public String getCustomDeclarationNo() {
        return customDeclarationNo;
    }

    public void setCustomDeclarationNo(String customDeclarationNo) {
        this.customDeclarationNo = customDeclarationNo;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
}
