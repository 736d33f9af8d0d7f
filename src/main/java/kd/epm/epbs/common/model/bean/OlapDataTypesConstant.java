/*
 * Gives the ubyte OLAP measure type a named constant in this module.
 */
package kd.epm.epbs.common.model.bean;

import kd.bos.olap.metadata.OlapDataTypes;

/** OLAP measure types the module needs by name: ubyte keeps the source code of each value. */
public class OlapDataTypesConstant {

    public static final OlapDataTypes ubyteEnum = OlapDataTypes.ubyte;
}
