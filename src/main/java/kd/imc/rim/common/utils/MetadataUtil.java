/*
 * Answers metadata questions about entities: existence by classpath resource, field names from the
 * platform entity cache, and combo labels from a per-entity JSON resource. Combo maps are parsed
 * on first use and kept per entity for the life of the class.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * 实体元数据：实体是否存在、字段列表、下拉项名称。
 * 下拉项取自元数据资源metadata/<实体>.json中的"combos"：{"字段": {"值": "名称"}}
 */
public class MetadataUtil {

    /**
     * Maps an entity name to its "combos" object; a missing resource or a missing "combos" key is
     * cached as an empty object, so it is not looked up again.
     */
    private static final Map<String, JSONObject> COMBOS = new ConcurrentHashMap<>();

    public static boolean exists(String entityName) {
        // Only the JSON resource is checked, so an entity without a metadata/<entity>.json file
        // counts as absent even if the platform knows it.
        return MetadataUtil.class.getClassLoader().getResource(resource(entityName)) != null;
    }

    /**
     * 实体的全部字段名，逗号分隔
     */
    public static String getFields(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName).getProperties().stream()
                .map(IDataEntityProperty::getName).collect(Collectors.joining(","));
    }

    /**
     * 下拉字段值对应的名称，未定义时为值本身
     */
    public static String getComboItemName(String entityName, String field, String value) {
        if (StringUtils.isEmpty(value)) {
            return "";
        }
        // A load failure raises UncheckedIOException and nothing is cached, so the next call tries
        // again; field "status" with value "1" and no entry for it returns "1".
        JSONObject items = COMBOS.computeIfAbsent(entityName, MetadataUtil::loadCombos).getJSONObject(field);
        String name = items == null ? null : items.getString(value);
        return name == null ? value : name;
    }

    private static JSONObject loadCombos(String entityName) {
        try (InputStream in = MetadataUtil.class.getClassLoader().getResourceAsStream(resource(entityName))) {
            if (in == null) {
                return new JSONObject();
            }
            // The whole resource is read as UTF-8 before parsing.
            JSONObject combos = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("combos");
            return combos == null ? new JSONObject() : combos;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String resource(String entityName) {
        return "metadata/" + entityName + ".json";
    }
}
