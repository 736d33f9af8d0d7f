/*
 * Lists the member operations an import can perform; adding is the only one defined.
 */
package kd.epm.epbs.business.model.view.context;

/**
 * What an import does with the members it reads.
 */
public enum MemberOperEnum {
    ADD
}
