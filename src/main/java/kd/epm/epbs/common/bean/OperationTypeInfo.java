/*
 * Pairs an operation key with a multi-language name bridge, both final and set once. Because the
 * class is serializable, it can travel between services only if the bridge serializes too.
 */
package kd.epm.epbs.common.bean;

import java.io.Serializable;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * An operation as its log names it: the operation key and its display name.
 */
public class OperationTypeInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String opKey;
    private final MultiLangEnumBridge opName;

    public OperationTypeInfo(String opKey, MultiLangEnumBridge opName) {
        this.opKey = opKey;
        this.opName = opName;
    }

    public String getOpKey() {
        return opKey;
    }

    public MultiLangEnumBridge getOpName() {
        return opName;
    }
}
