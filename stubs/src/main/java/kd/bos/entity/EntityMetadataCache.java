// Stands in for the platform's entity metadata cache: it loads each entity from a classpath resource.
//
// Format of metadata/<entity>.json (one file an entity; the name of the file is the entity's name):
//   {
//     "fields":  { "<field>": "<type>", ... },
//     "entries": { "<entry>": { "<field>": "<type>", ... }, ... }
//   }
// <type> is string, long, integer, decimal, boolean or date; any other word names the entity that
// the field refers to (a reference, e.g. "org": "bos_org"), which holds that entity's DynamicObject
// or is set by its id. Every entity and entry row has an implicit "id" (long); entry rows also an
// implicit "seq" (integer, 1 up). Either part may be left out.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName, EntityMetadataCache::loadType);
    }

    private static MainEntityType loadType(String entityName) {
        String resource = "metadata/" + entityName + ".json";
        JSONObject json;
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalArgumentException("实体" + entityName + "的元数据不存在：" + resource);
            }
            json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("读取元数据失败：" + resource, e);
        }
        MainEntityType type = new MainEntityType(entityName);
        addFields(type, json.getJSONObject("fields"));
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String entryName : entries.keySet()) {
                addFields(type.addEntry(entryName), entries.getJSONObject(entryName));
            }
        }
        return type;
    }

    private static void addFields(EntityType type, JSONObject fields) {
        if (fields != null) {
            for (Map.Entry<String, Object> field : fields.entrySet()) {
                type.addField(field.getKey(), String.valueOf(field.getValue()));
            }
        }
    }
}
