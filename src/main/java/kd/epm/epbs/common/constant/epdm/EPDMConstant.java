/*
 * Shared data-model constants: the route to the epdm database, created once, and lookups of
 * configured database links.
 */
package kd.epm.epbs.common.constant.epdm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Constants and links of the data-model (EPDM) storage.
 */
public final class EPDMConstant {

    /** Primary-key columns of data-model rows, in lookup order. */
    public static final String[] PK_KEYS = {"id", "fid"};

    /** Entity of the configured database links. */
    public static final String DATABASE_LINK_FORM = "epdm_databaselink";

    private static final DBRoute DB_ROUTE = DBRoute.of("epdm");

    private EPDMConstant() {
    }

    public static DBRoute getDBRoute() {
        return DB_ROUTE;
    }

    /**
     * The database link number of a data model; the data models of this setup keep none, so they
     * use the default link ("").
     */
    public static String getDatabaseLink(long dataModelId) {
        // The id is never read, so every data model gets the same link number.
        return "";
    }

    /**
     * The configured link of that number, or null for the default link.
     */
    public static DynamicObject getLink(String number, boolean enable, boolean withPassword) {
        // A null or empty number returns before any query, so the default link never reaches the
        // database.
        if (null == number || number.isEmpty()) {
            return null;
        }
        // Matches on number alone and reads only id, number and name.
        return QueryServiceHelper.queryOne(DATABASE_LINK_FORM, "id,number,name",
                new QFilter[] {new QFilter("number", "=", number)});
    }
}
