/*
 * A thin singleton over remote calls. invoke dispatches the named method of FahBizModelService in
 * the "fi" cloud's "fah" app, passing arguments by position, and the results are not used.
 */
package kd.epm.epbs.business.model.bizmodel.fah;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epbs.common.enums.model.BizModelSourceEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;

/**
 * Keeps the accounting hub (FAH) informed of the business models built from it (source EDAH): an
 * enabled model is registered there, and its ledger account status follows enabling and disabling.
 */
public class FahService {

    private static final FahService INSTANCE = new FahService();

    public static FahService getInstance() {
        return INSTANCE;
    }

    private static Object invoke(String method, Object... params) {
        return DispatchServiceHelper.invokeBizService("fi", "fah", "FahBizModelService", method, params);
    }

    /** Registers an EDAH business model with its table; other models are not the hub's. */
    public void enableBizModelToFah(BizModelBean bizModel) {
        // Models from any other source return before any remote call is made.
        if (bizModel.getModelSource() != BizModelSourceEnum.EDAH) {
            return;
        }
        invoke("enableBizModel", bizModel.getId(), bizModel.getNumber(), bizModel.getCube());
    }

    /**
     * Sends the model id and the flag for every model it is given, with no source check.
     */
    public void updateVlaAccountStatus(BizModelBean bizModel, boolean enable) {
        invoke("updateVlaAccountStatus", bizModel.getId(), enable);
    }
}
