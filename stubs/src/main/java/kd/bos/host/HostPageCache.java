// Stand-in host (not platform API): the page cache of an open page, a map.
package kd.bos.host;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public class HostPageCache implements IPageCache {
    private final Map<String, String> values = new LinkedHashMap<>();

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void put(Map<String, String> map) {
        values.putAll(map);
    }

    public void remove(String key) {
        values.remove(key);
    }
}
