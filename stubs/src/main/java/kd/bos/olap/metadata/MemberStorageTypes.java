// Stand-in for the host's OLAP member storage types.
package kd.bos.olap.metadata;

public enum MemberStorageTypes {
    DynamicCalc("DynamicCalc");

    private final String code;

    MemberStorageTypes(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
