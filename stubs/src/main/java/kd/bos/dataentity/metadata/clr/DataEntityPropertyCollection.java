// Stands in for the platform's property collection: the declared properties of an entity, in order.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    public DataEntityPropertyCollection(Collection<? extends IDataEntityProperty> properties) {
        super(properties);
    }
}
