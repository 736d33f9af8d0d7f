/*
 * Lists the preset Process member numbers. getNumber gives the constant name itself, so RPT's
 * member number is "RPT".
 */
package kd.epm.epbs.common.enums.model;

/**
 * Preset members of the consolidation Process dimension, by number; ERPT, EIRPT and ERADJ stand for the
 * report, internal report and adjustment process that fits the organization (leaf or consolidated).
 */
public enum ProcessPreMemberEnum {
    RPT, IRPT, RADJ, CRPT, CADJ, CC, ERPT, EIRPT, ERADJ;

    public String getNumber() {
        return name();
    }
}
