// Stand-in for the host's operation log service: each log is kept as a row of the entity bos_operationlog.
package kd.bos.servicehelper.log;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LogServiceHelper {

    public static void addLog(AppLogInfo info) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_operationlog");
        row.set("bizappid", info.getBizAppID());
        row.set("bizobjid", info.getBizObjID());
        row.set("opname", info.getOpName());
        row.set("opdescription", info.getOpDescription());
        row.set("user", RequestContext.get().getCurrUserId());
        row.set("optime", info.getOpTime() == null ? TimeServiceHelper.now() : info.getOpTime());
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
