// Stands in for the platform's DynamicObjectCollection: the rows of an entry, or the rows of a query.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.EntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final EntityType type;

    public DynamicObjectCollection(EntityType type) {
        this.type = type;
    }

    /** Adds a new row of the entry, numbered after the last one. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        row.set("seq", size());
        return row;
    }
}
