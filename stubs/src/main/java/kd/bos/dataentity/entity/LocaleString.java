// Stand-in for the Kingdee Cosmic platform (kd.bos): a text in several languages (language code -> text), in memory, members this app calls only.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> {
    static final String ZH_CN = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    /** 当前语言（中文）的文本 */
    public String getLocaleValue() {
        return get(ZH_CN);
    }

    public String getLocaleValue_zh_CN() {
        return get(ZH_CN);
    }

    public void setLocaleValue(String value) {
        put(ZH_CN, value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
