// Stand-in for the platform's page close callback: the plug-in and action told when a page closes.
package kd.bos.form;

public class CloseCallBack {

    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.actionId = actionId;
    }

    public String getActionId() {
        return actionId;
    }
}
