// Stand-in for the host report platform's class of this name.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class LocaleString {
    private final Map<String, String> items = new HashMap<>();

    public LocaleString() {
    }

    public LocaleString(String value) {
        setItem(Lang.get().name(), value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString value = new LocaleString();
        value.items.putAll(map);
        return value;
    }

    public void setItem(String lang, String value) {
        items.put(lang, value);
    }

    public String getLocaleValue() {
        String value = items.get(Lang.get().name());
        return value != null ? value : items.get("GLang");
    }
}
