package kd.imc.rim.common.invoice.checknew.model;

/**
 * The result of checking an invoice: the error code ("0000" when the check succeeded) and the
 * checked invoice.
 */
public class CheckResult {

    private String errcode;
    private Object data;

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
