// Stands in for the platform's data entity type: an entity's name and its declared properties.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

    String getName();

    DataEntityPropertyCollection getProperties();
}
