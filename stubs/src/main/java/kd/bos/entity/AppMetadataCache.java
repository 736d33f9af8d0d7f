// Stand-in for the host's app metadata cache: apps of the seeded entity bos_devportal_bizapp (id, number).
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AppMetadataCache {

    /** The app of this number; an app not seeded gets its number as id. */
    public static AppInfo getAppInfo(String appNumber) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id,number",
                new QFilter("number", "=", appNumber).toArray());
        return new AppInfo(row == null ? appNumber : row.getString("id"), appNumber);
    }

    public static class AppInfo {
        private final String id;
        private final String number;

        AppInfo(String id, String number) {
            this.id = id;
            this.number = number;
        }

        public String getId() {
            return id;
        }

        public String getAppId() {
            return id;
        }

        public String getNumber() {
            return number;
        }
    }
}
