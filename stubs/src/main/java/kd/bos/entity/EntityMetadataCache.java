/*
 * Stand-in for the platform's entity metadata cache (kd.bos.entity.EntityMetadataCache).
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.entity.property.ComboItem;
import kd.bos.entity.property.ComboProp;

/**
 * The type of an entity, read once from the classpath resource {@code metadata/<entity>.json} when there is one
 * (an entity without it is a type with its name and no described properties). The resource describes the combo
 * fields, each value with its display name, in order:
 * <pre>{"fields": {"handle_status": {"0": "Not handled", "1": "Handled"}}}</pre>
 * Each such field is a {@link ComboProp}: {@code getDataEntityType(entity).getProperty(field)}.
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entity) {
        return TYPES.computeIfAbsent(entity, EntityMetadataCache::read);
    }

    private static MainEntityType read(String entity) {
        MainEntityType type = new MainEntityType(entity);
        String resource = "metadata/" + entity + ".json";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = EntityMetadataCache.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream(resource)) {
            if (in == null) {
                return type;
            }
            JSONObject meta = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            JSONObject fields = meta == null ? null : meta.getJSONObject("fields");
            if (fields != null) {
                for (String field : fields.keySet()) {
                    JSONObject items = fields.getJSONObject(field);
                    List<ComboItem> comboItems = new ArrayList<>();
                    if (items != null) {
                        for (Map.Entry<String, Object> item : items.entrySet()) {
                            comboItems.add(new ComboItem(item.getKey(), String.valueOf(item.getValue())));
                        }
                    }
                    type.describe(new ComboProp(field, comboItems));
                }
            }
            return type;
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + resource, e);
        }
    }
}
