// Stand-in for the platform's page view: records the pages it was asked to show.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

public class IFormView {

    private final List<FormShowParameter> shownForms = new ArrayList<>();

    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }
}
