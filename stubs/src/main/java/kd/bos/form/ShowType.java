// Stand-in for the platform's page show types.
package kd.bos.form;

public enum ShowType {
    Modal
}
