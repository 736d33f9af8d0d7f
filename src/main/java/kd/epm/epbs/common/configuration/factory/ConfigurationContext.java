/*
 * Singleton reader of app configuration rows. Each loadProp call queries the entity again, with no
 * caching here. It matches appnum and the enum constant's name, which is the text stored in prop.
 */
package kd.epm.epbs.common.configuration.factory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;

/**
 * The configuration properties apps register (entity epbs_appconfig: appnum, prop, value).
 */
public class ConfigurationContext {

    public static final ConfigurationContext INSTANCE = new ConfigurationContext();
    public static final String ENTITY = "epbs_appconfig";

    private ConfigurationContext() {
    }

    /** The app's value of the property, or null when the app registers none. */
    public String loadProp(String appNum, AppConfigPropEnum prop) {
        QFilter filter = new QFilter("appnum", "=", appNum);
        filter.and("prop", "=", prop.name());
        // queryOne yields at most one row. If several rows share appnum and prop, which value is
        // returned is left to the query.
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "value", filter.toArray());
        return row == null ? null : row.getString("value");
    }
}
