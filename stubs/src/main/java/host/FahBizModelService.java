// Stand-in for the accounting hub's remote business-model service: the models registered with it and their
// ledger account status are rows of fah_bizmodel.
package host;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FahBizModelService {

    private static DynamicObject row(Long bizModelId) {
        DynamicObject r = BusinessDataServiceHelper.loadSingle("fah_bizmodel", "*", new QFilter("bizmodel", "=", bizModelId).toArray());
        if (r == null) {
            r = BusinessDataServiceHelper.newDynamicObject("fah_bizmodel");
            r.set("bizmodel", bizModelId);
        }
        return r;
    }

    public void enableBizModel(Long bizModelId, String number, String table) {
        DynamicObject r = row(bizModelId);
        r.set("number", number);
        r.set("table", table);
        SaveServiceHelper.save(new DynamicObject[] {r});
    }

    public void updateVlaAccountStatus(Long bizModelId, Boolean enable) {
        DynamicObject r = row(bizModelId);
        r.set("accountenable", enable);
        SaveServiceHelper.save(new DynamicObject[] {r});
    }
}
