/*
 * Maps data-model resource kinds to the dotted numbers stored as their type, each being
 * "DataModel." followed by the kind.
 */
package kd.epm.epbs.common.enums.epdm;

/**
 * Kinds of data-model resources (epdm_datamodel.type).
 */
public enum ResourceTypeEnum {
    DataTable("DataModel.Table"),
    DataStruct("DataModel.Struct"),
    DataComb("DataModel.Comb"),
    DataView("DataModel.View"),
    DataEntity("DataModel.Entity");

    private final String number;

    ResourceTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
