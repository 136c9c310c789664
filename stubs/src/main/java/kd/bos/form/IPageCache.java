// Stand-in for the Kingdee Cosmic platform (kd.bos): the page's string cache, in memory, members this app calls only.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);
}
