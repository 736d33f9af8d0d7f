/*
 * Each constant pairs with one config field of FlowNodeSerialize, such as Join with join.
 */
package kd.epm.epbs.common.integratedmode;

/**
 * Kind of a node in the integrated-mode flow designer.
 */
public enum FlowNodeTypeEnum {
    Table, Filter, Join, FieldSelect, Group, Calc, WriteTarget
}
