// Stands in for the platform's database: every entity's saved objects held in memory, by id, with the
// queries that the service helpers run on them. Writes inside an open TX are undone on its rollback.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Unlike the platform's database, nothing saved here outlives the process or is visible to another
 * process. Each entity's table starts from its classpath seed rows the first time any method
 * touches that entity.
 */
public class EntityStore {

    private static final EntityStore STORE = new EntityStore();

    private final Map<String, Map<Long, DynamicObject>> entities = new HashMap<>();

    public static EntityStore get() {
        return STORE;
    }

    private Map<Long, DynamicObject> table(String entityName) {
        Map<Long, DynamicObject> table = entities.get(entityName);
        if (table == null) {
            table = new LinkedHashMap<>();
            entities.put(entityName, table);
            for (DynamicObject row : seed(entityName)) {
                giveIds(row);
                table.put((Long) row.getPkValue(), row);
            }
        }
        return table;
    }

    /** The rows that ship in the classpath resource data/<entity>.json (an array of field values). */
    private static List<DynamicObject> seed(String entityName) {
        List<DynamicObject> rows = new ArrayList<>();
        try (java.io.InputStream in = EntityStore.class.getClassLoader()
                .getResourceAsStream("data/" + entityName + ".json")) {
            if (in != null) {
                MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
                com.alibaba.fastjson.JSONArray values = com.alibaba.fastjson.JSON.parseArray(
                        new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
                for (int i = 0; i < values.size(); i++) {
                    rows.add(fill(new DynamicObject(type), values.getJSONObject(i)));
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("读取预置数据失败：" + entityName, e);
        }
        return rows;
    }

    private static DynamicObject fill(DynamicObject object, com.alibaba.fastjson.JSONObject values) {
        for (String name : values.keySet()) {
            Object value = values.get(name);
            if (value instanceof com.alibaba.fastjson.JSONArray) {
                DynamicObjectCollection entry = object.getDynamicObjectCollection(name);
                for (Object row : (com.alibaba.fastjson.JSONArray) value) {
                    fill(entry.addNew(), (com.alibaba.fastjson.JSONObject) row);
                }
            } else {
                object.set(name, value);
            }
        }
        return object;
    }

    /** Inserts or updates the object by its id, giving it (and its new entry rows) ids first. */
    public synchronized void save(DynamicObject object) {
        giveIds(object);
        String entityName = object.getDataEntityType().getName();
        put(entityName, (Long) object.getPkValue(), copy(object));
    }

    private void giveIds(DynamicObject object) {
        EntityType type = object.getDataEntityType();
        if (((Number) object.getRaw("id")).longValue() == 0L) {
            object.putRaw("id", ORM.create().genLongId(type.getName()));
        }
        for (EntityType.Field field : type.fields()) {
            if (field.isEntry()) {
                int seq = 0;
                for (DynamicObject row : (DynamicObjectCollection) object.getRaw(field.getName())) {
                    row.putRaw("seq", ++seq);
                    giveIds(row);
                }
            }
        }
    }

    private void put(String entityName, Long id, DynamicObject snapshot) {
        Map<Long, DynamicObject> table = table(entityName);
        DynamicObject previous = snapshot == null ? table.remove(id) : table.put(id, snapshot);
        TX.onRollback(() -> {
            synchronized (this) {
                if (previous == null) {
                    table.remove(id);
                } else {
                    table.put(id, previous);
                }
            }
        });
    }

    /** The saved object as a new copy, or null. */
    public synchronized DynamicObject find(String entityName, Object id) {
        DynamicObject snapshot = table(entityName).get(toId(id));
        return snapshot == null ? null : copy(snapshot);
    }

    /** What a reference holds: the saved object, or one that knows only its id. */
    public DynamicObject reference(String entityName, Object id) {
        DynamicObject found = find(entityName, id);
        if (found == null) {
            found = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
            found.putRaw("id", toId(id));
        }
        return found;
    }

    public synchronized int delete(String entityName, Object[] ids) {
        int count = 0;
        for (Object id : ids) {
            if (table(entityName).containsKey(toId(id))) {
                put(entityName, toId(id), null);
                count++;
            }
        }
        return count;
    }

    /** Deletes entry rows by their ids from whichever saved objects hold them. */
    public synchronized int deleteEntryRows(EntityType entryType, Object[] ids) {
        Set<Long> idSet = new LinkedHashSet<>();
        for (Object id : ids) {
            idSet.add(toId(id));
        }
        String entityName = entryType.getParent().getName();
        int count = 0;
        for (DynamicObject snapshot : new ArrayList<>(table(entityName).values())) {
            DynamicObject changed = copy(snapshot);
            DynamicObjectCollection rows = (DynamicObjectCollection) changed.getRaw(entryType.getName());
            int before = rows.size();
            rows.removeIf(row -> idSet.contains(toId(row.getRaw("id"))));
            if (rows.size() < before) {
                count += before - rows.size();
                put(entityName, toId(changed.getPkValue()), changed);
            }
        }
        return count;
    }

    /** The ids of the saved objects that meet the filters, in order. */
    public synchronized List<Object> ids(String entityName, QFilter[] filters, String orderBy, int top) {
        Set<Object> ids = new LinkedHashSet<>();
        for (Map<String, DynamicObject> row : select(entityName, List.of(), filters, orderBy)) {
            ids.add(row.get(entityName).getPkValue());
        }
        List<Object> list = new ArrayList<>(ids);
        return top > 0 && list.size() > top ? list.subList(0, top) : list;
    }

    /**
     * Flat rows of the selected fields ("path" or "path as alias", comma separated); a path may pass
     * into an entry ("entry.field") or through a reference ("org.id", "org.name"). Rows that name an
     * entry come once for each of its rows.
     */
    public synchronized DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
                                                      String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        Map<String, String> aliases = new LinkedHashMap<>();
        EntityType rowType = new EntityType(entityName, null);
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("(?i)\\s+as\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            String alias = parts.length > 1 ? parts[1].trim() : parts[0];
            aliases.put(alias, parts[0]);
            EntityType.Field field = field(type, parts[0]);
            rowType.addField(alias, field.getRefEntity() != null ? EntityType.LONG : field.getType());
        }
        Set<String> selected = new LinkedHashSet<>(List.of(entityName));
        aliases.values().forEach(path -> selected.add(path.split("\\.")[0]));
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        Set<List<Object>> seen = new LinkedHashSet<>();
        for (Map<String, DynamicObject> context : select(entityName, aliases.values(), filters, orderBy)) {
            DynamicObject row = new DynamicObject(rowType);
            List<Object> key = new ArrayList<>();
            for (Map.Entry<String, String> alias : aliases.entrySet()) {
                Object value = resolve(type, context, alias.getValue());
                row.putRaw(alias.getKey(), value);
                key.add(value);
            }
            for (Map.Entry<String, DynamicObject> joined : context.entrySet()) {
                if (selected.contains(joined.getKey())) {
                    key.add(joined.getValue() == null ? null : joined.getValue().getPkValue());
                }
            }
            if (seen.add(key) && (top <= 0 || rows.size() < top)) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** The joined rows (entity and the rows of each entry that is named) that meet the filters, sorted. */
    private List<Map<String, DynamicObject>> select(String entityName, Iterable<String> paths, QFilter[] filters,
                                                    String orderBy) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<String> named = new ArrayList<>();
        paths.forEach(named::add);
        List<QFilter> filterList = new ArrayList<>();
        if (filters != null) {
            Arrays.stream(filters).filter(f -> f != null).forEach(filterList::add);
        }
        filterList.forEach(f -> f.collectProperties(named));
        List<String[]> order = new ArrayList<>();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                order.add(parts);
                named.add(parts[0]);
            }
        }
        Set<String> entries = new LinkedHashSet<>();
        for (String path : named) {
            EntityType.Field first = type.getField(path.split("\\.")[0]);
            if (first.isEntry()) {
                entries.add(first.getName());
            }
            field(type, path);
        }
        List<Map<String, DynamicObject>> contexts = new ArrayList<>();
        for (DynamicObject snapshot : table(entityName).values()) {
            Map<String, DynamicObject> context = new LinkedHashMap<>();
            context.put(entityName, snapshot);
            join(type, context, new ArrayList<>(entries), 0, filterList, contexts);
        }
        for (int i = order.size() - 1; i >= 0; i--) {
            String path = order.get(i)[0];
            Comparator<Map<String, DynamicObject>> comparator = Comparator.comparing(
                    c -> resolve(type, c, path), Comparator.nullsFirst(QFilter::compare));
            boolean desc = order.get(i).length > 1 && "desc".equalsIgnoreCase(order.get(i)[1]);
            contexts.sort(desc ? comparator.reversed() : comparator);
        }
        return contexts;
    }

    private void join(MainEntityType type, Map<String, DynamicObject> context, List<String> entries, int index,
                      List<QFilter> filters, List<Map<String, DynamicObject>> out) {
        if (index == entries.size()) {
            if (filters.stream().allMatch(f -> f.test(path -> resolve(type, context, path)))) {
                out.add(new LinkedHashMap<>(context));
            }
            return;
        }
        String entry = entries.get(index);
        DynamicObjectCollection rows = (DynamicObjectCollection) context.get(type.getName()).getRaw(entry);
        for (DynamicObject row : rows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : rows) {
            context.put(entry, row);
            join(type, context, entries, index + 1, filters, out);
        }
        context.remove(entry);
    }

    /** The field that a path ends on; a name the entities don't declare throws. */
    private EntityType.Field field(MainEntityType type, String path) {
        EntityType current = type;
        EntityType.Field field = null;
        for (String part : path.split("\\.")) {
            if (field != null) {
                current = field.isEntry() ? field.getEntryType() : EntityMetadataCache.getDataEntityType(field.getRefEntity());
            }
            field = current.getField(part);
        }
        return field;
    }

    /** The stored value at a path for one joined row; a reference as its id, a missing one as null. */
    private Object resolve(MainEntityType type, Map<String, DynamicObject> context, String path) {
        String[] parts = path.split("\\.");
        DynamicObject current = context.get(type.getName());
        for (int i = 0; i < parts.length; i++) {
            EntityType.Field field = current.getDataEntityType().getField(parts[i]);
            if (field.isEntry()) {
                current = context.get(parts[i]);
            } else if (i == parts.length - 1) {
                return current.getRaw(parts[i]);
            } else {
                Object id = current.getRaw(parts[i]);
                current = id == null ? null : table(field.getRefEntity()).get(toId(id));
                if (current == null && id != null && parts.length == i + 2 && "id".equals(parts[i + 1])) {
                    return id;
                }
            }
            if (current == null) {
                return null;
            }
        }
        return null;
    }

    private static Long toId(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        return id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString().trim());
    }

    /** A deep copy that holds each reference as its id. */
    private static DynamicObject copy(DynamicObject source) {
        EntityType type = source.getDataEntityType();
        DynamicObject copy = new DynamicObject(type);
        for (EntityType.Field field : type.fields()) {
            if (field.isEntry()) {
                DynamicObjectCollection rows = (DynamicObjectCollection) copy.getRaw(field.getName());
                for (DynamicObject row : (DynamicObjectCollection) source.getRaw(field.getName())) {
                    rows.add(copy(row));
                }
            } else {
                copy.putRaw(field.getName(), source.getRaw(field.getName()));
            }
        }
        return copy;
    }
}
