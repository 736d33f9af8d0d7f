/*
 * Resolves a data model's table from its number, trimmed and lower-cased. The "t_" form is used
 * only when the plain name is missing and the prefixed one exists. Example: " Sales " gives
 * "t_sales" if only t_sales exists, otherwise "sales".
 */
package kd.epm.epbs.common.database;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Table names of data models.
 */
public final class ModelUtils {

    private ModelUtils() {
    }

    /**
     * The table of a data model that keeps no table name: the table named like its number, or
     * that number with the "t_" prefix when only that one exists.
     */
    public static String getTableFormModel(DynamicObject modelObject, AbsDataSource ds) {
        String number = DbQueryUtils.lowTable(modelObject.getString("number"));
        if (null != number && !ds.tableExists(number, null) && ds.tableExists("t_" + number, null)) {
            return "t_" + number;
        }
        return number;
    }
}
