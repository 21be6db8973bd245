// Stands in for the platform's entity type: an entity (or one of its entries) and its declared fields.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class EntityType implements IDataEntityType {

    /** Value types a field may have; any other type names the entity that a reference field points at. */
    public static final String STRING = "string", LONG = "long", INTEGER = "integer", DECIMAL = "decimal",
            BOOLEAN = "boolean", DATE = "date", ENTRY = "entry";

    /** One declared field: its value type, the referenced entity, or the entry's own type. */
    public static class Field implements IDataEntityProperty {
        private final String name;
        private final String type;
        private final EntityType entryType;

        Field(String name, String type, EntityType entryType) {
            this.name = name;
            this.type = type;
            this.entryType = entryType;
        }

        @Override
        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public EntityType getEntryType() {
            return entryType;
        }

        public boolean isEntry() {
            return entryType != null;
        }

        /** The referenced entity's name, or null when the field holds a plain value. */
        public String getRefEntity() {
            switch (type) {
                case STRING: case LONG: case INTEGER: case DECIMAL: case BOOLEAN: case DATE: case ENTRY:
                    return null;
                default:
                    return type;
            }
        }
    }

    private final String name;
    private final EntityType parent;
    private final Map<String, Field> fields = new LinkedHashMap<>();

    public EntityType(String name, EntityType parent) {
        this.name = name;
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }

    public EntityType getParent() {
        return parent;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(fields.values());
    }

    public Field addField(String fieldName, String type) {
        Field field = new Field(fieldName, type, null);
        fields.put(fieldName, field);
        return field;
    }

    public EntityType addEntry(String entryName) {
        EntityType entryType = new EntityType(entryName, this);
        entryType.addField("id", LONG);
        entryType.addField("seq", INTEGER);
        fields.put(entryName, new Field(entryName, ENTRY, entryType));
        return entryType;
    }

    /** The declared field, or null. */
    public Field findField(String fieldName) {
        return fields.get(fieldName);
    }

    /** The declared field; like the platform, a name the entity doesn't declare throws. */
    public Field getField(String fieldName) {
        Field field = fields.get(fieldName);
        if (field == null) {
            throw new IllegalArgumentException("实体" + name + "中不存在名为" + fieldName + "的属性");
        }
        return field;
    }

    public Iterable<Field> fields() {
        return fields.values();
    }
}
