// Stands in for the platform's filter value: one value that a filter row compares with.
package kd.bos.entity.filter;

public class FilterValue {

    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
