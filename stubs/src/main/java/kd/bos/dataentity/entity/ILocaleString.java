// Stand-in for the host's multi-language string interface: a map from language to text.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {

    String getLocaleValue();

    void setLocaleValue(String value);

    String getLocaleValue_zh_CN();
}
