package kd.epm.epbs.common.enums.model;

/** Preset members of the consolidation Process dimension, by number. */
public enum ProcessPreMemberEnum {
    RPT, IRPT, RADJ, CRPT, CADJ, CC;

    public String getNumber() {
        return name();
    }
}
