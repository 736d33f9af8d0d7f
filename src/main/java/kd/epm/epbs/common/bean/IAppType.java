/*
 * Read-only: implementers expose the id and the number but offer no way to change them.
 */
package kd.epm.epbs.common.bean;

/**
 * An app as permission code sees it: its platform id (may be empty) and its number.
 */
public interface IAppType {

    String getId();

    String getAppNum();
}
