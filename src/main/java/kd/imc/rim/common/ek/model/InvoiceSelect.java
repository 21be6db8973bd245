package kd.imc.rim.common.ek.model;

import java.util.List;

/**
 * What a selection notice tells an extension: the serial numbers of the invoices and whether they
 * were selected ("1") or unselected ("0").
 */
public class InvoiceSelect {

    private List<String> serialList;
    private String status;

    public List<String> getSerialList() {
        return serialList;
    }

    public void setSerialList(List<String> serialList) {
        this.serialList = serialList;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
