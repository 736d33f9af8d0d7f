// Stand-in for the host's multi-language string: a map from language to text, zh_CN being the default.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    public static final String ZH_CN = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public String getLocaleValue() {
        // Always zh_CN here; the platform reads the current language's text.
        return get(ZH_CN);
    }

    public void setLocaleValue(String value) {
        put(ZH_CN, value);
    }

    public String getLocaleValue_zh_CN() {
        return get(ZH_CN);
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
