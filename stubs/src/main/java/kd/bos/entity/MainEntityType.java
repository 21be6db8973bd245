// Stands in for the platform's main entity type: an entity with its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name, null);
        addField("id", LONG);
    }

    /** This entity and each of its entries, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        for (Field field : fields()) {
            if (field.isEntry()) {
                all.put(field.getName(), field.getEntryType());
            }
        }
        return all;
    }
}
