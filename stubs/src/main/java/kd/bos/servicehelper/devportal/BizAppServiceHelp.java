// Stand-in for the host's app service: the app id a form belongs to, from the seeded entity bos_formmeta.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {

    public static String getAppIdByFormNum(String formNumber) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_formmeta", "bizappid",
                new QFilter("number", "=", formNumber).toArray());
        return row == null ? null : row.getString("bizappid");
    }
}
