// Stands in for the platform's DynamicObject: the values of one entity (or entry row), checked against
// the entity's declared fields.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.orm.EntityStore;

/**
 * Keeps one value per declared field in a map, starting each field at its type's default and each
 * entry field at an empty row collection. get follows dotted paths through references, and turns a
 * stored id into the referenced object through EntityStore, keeping the result. set converts a
 * value to the field's type, stores a reference as an object or id, and replaces an entry's rows
 * with the given ones. A name of the form "<reference>_id" reads or sets the referenced id, and
 * the typed getters pass values through convert.
 */
public class DynamicObject {

    private final EntityType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(IDataEntityType type) {
        this.type = (EntityType) type;
        for (EntityType.Field field : this.type.fields()) {
            values.put(field.getName(), field.isEntry()
                    ? new DynamicObjectCollection(field.getEntryType()) : defaultValue(field.getType()));
        }
    }

    public EntityType getDataEntityType() {
        return type;
    }

    public EntityType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /** The value of a declared property, or of a path through a reference ("org.name"). */
    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0 && type.findField(name) == null) {
            DynamicObject referenced = (DynamicObject) get(name.substring(0, dot));
            return referenced == null ? null : referenced.get(name.substring(dot + 1));
        }
        if (refIdField(name) != null) {
            Object id = getRaw(refIdField(name));
            return id == null ? 0L : id;
        }
        EntityType.Field field = type.getField(name);
        Object value = values.get(name);
        if (value != null && !(value instanceof DynamicObject) && field.getRefEntity() != null) {
            value = EntityStore.get().reference(field.getRefEntity(), value);
            values.put(name, value);
        }
        return value;
    }

    public void set(String name, Object value) {
        if (refIdField(name) != null) {
            values.put(refIdField(name), refValue(value));
            return;
        }
        EntityType.Field field = type.getField(name);
        if (field.isEntry()) {
            DynamicObjectCollection rows = (DynamicObjectCollection) values.get(name);
            if (value != rows) {
                rows.clear();
                if (value != null) {
                    rows.addAll((DynamicObjectCollection) value);
                }
            }
            return;
        }
        values.put(name, field.getRefEntity() != null ? refValue(value) : convert(field.getType(), value));
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null || value instanceof String ? (String) value : String.valueOf(value);
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal value = (BigDecimal) convert(EntityType.DECIMAL, get(name));
        return value == null ? BigDecimal.ZERO : value;
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(convert(EntityType.BOOLEAN, get(name)));
    }

    public Date getDate(String name) {
        return (Date) convert(EntityType.DATE, get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** The stored value as it is, a reference as the referenced id (used by the store and queries). */
    public Object getRaw(String name) {
        Object value = values.get(name);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /** Sets a value that is already of the field's type (used by the store and queries). */
    public void putRaw(String name, Object value) {
        values.put(name, value);
    }

    /** The reference named by "<reference>_id", which reads or sets the referenced id. */
    private String refIdField(String name) {
        if (!name.endsWith("_id") || type.findField(name) != null) {
            return null;
        }
        EntityType.Field ref = type.findField(name.substring(0, name.length() - 3));
        return ref != null && ref.getRefEntity() != null ? ref.getName() : null;
    }

    private static Object refValue(Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        long id = toLong(value);
        return id == 0L ? null : id;
    }

    static Object defaultValue(String type) {
        switch (type) {
            case EntityType.STRING: return "";
            case EntityType.LONG: return 0L;
            case EntityType.INTEGER: return 0;
            case EntityType.DECIMAL: return BigDecimal.ZERO;
            case EntityType.BOOLEAN: return Boolean.FALSE;
            default: return null;
        }
    }

    private static long toLong(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || "".equals(value)) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : new BigDecimal(value.toString().trim()).longValue();
    }

    /** A value converted to a field type: text to numbers and dates, numbers to text, and so on. */
    public static Object convert(String type, Object value) {
        if (value == null) {
            return defaultValue(type);
        }
        switch (type) {
            case EntityType.STRING:
                return value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value)
                        : value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
            case EntityType.LONG:
                return toLong(value);
            case EntityType.INTEGER:
                return (int) toLong(value);
            case EntityType.DECIMAL:
                if (value instanceof BigDecimal) {
                    return value;
                }
                String text = value.toString().trim();
                return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
            case EntityType.BOOLEAN:
                return value instanceof Boolean ? value : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
            case EntityType.DATE:
                return toDate(value);
            default:
                return value;
        }
    }

    private static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyyMMddHHmmss", "yyyyMMdd"}) {
            if (text.length() == pattern.length()) {
                try {
                    SimpleDateFormat format = new SimpleDateFormat(pattern);
                    format.setLenient(false);
                    return format.parse(text);
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
        }
        throw new IllegalArgumentException("无法转换为日期：" + text);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
