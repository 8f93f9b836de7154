// Stand-in for the host report platform's class of this name.
package kd.bos.dataentity.entity;

import java.util.List;
import java.util.Map;

public class DynamicObject {
    private final Map<String, Object> values;

    public DynamicObject(Map<String, Object> values) {
        this.values = values;
    }

    /**
     * A name the map lacks gives null here, unlike the platform, which throws for a property its
     * type does not define; map and list values are wrapped anew on each call.
     */
    @SuppressWarnings("unchecked")
    public Object get(String name) {
        Object value = values.get(name);
        if (value instanceof Map) {
            return new DynamicObject((Map<String, Object>) value);
        }
        if (value instanceof List) {
            DynamicObjectCollection collection = new DynamicObjectCollection();
            for (Object item : (List<?>) value) {
                collection.add(new DynamicObject((Map<String, Object>) item));
            }
            return collection;
        }
        return value;
    }

    public Object getPkValue() {
        return get("id");
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value == null ? 0L : ((Number) value).longValue();
    }

    public int getInt(String name) {
        Object value = get(name);
        return value == null ? 0 : ((Number) value).intValue();
    }

    public boolean getBoolean(String name) {
        return Boolean.parseBoolean(String.valueOf(get(name)));
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }
}
