// Stand-in for the platform's page plug-in base class.
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

public abstract class AbstractFormPlugin {

    private final IFormView view = new IFormView();

    public IFormView getView() {
        return view;
    }
}
