/*
 * Request for create, update and delete on a business model's cube, adding the cube name to the
 * data model request fields. The cube constructor binds the request to the first business model in
 * the model's cached collection whose cube equals the given name.
 */
package kd.epm.epbs.business.mservice;

import java.util.ArrayList;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.common.constant.epdm.DataEngineErrorCode;
import kd.epm.epbs.common.database.EpbsDBException;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.UserUtils;

/**
 * CUD接口数据请求对象，接口入参
 */
public class BizCubeCUDRequest extends BizDataModelCUDRequest {

    private static final long serialVersionUID = 4085714416344814998L;
    protected String cube;

    /**
     * Fills the user id from the current user and starts with an empty row list.
     */
    public BizCubeCUDRequest() {
        this.userId = String.valueOf(UserUtils.getUserId());
        this.rows = new ArrayList<>(8);
    }

    public BizCubeCUDRequest(Long modelId, String cube) {
        super(modelId, 0L);

        if (!StringUtils.isEmpty(cube)) {
            this.bizModel = EpbsModelCacheHelper.get(this.getModelId()).getBizModelCollection().stream().filter(bean -> cube.equals(bean.getCube())).findFirst().orElse(null);
        }
        // An empty cube skips the lookup, so unless bizModel is already set the request is refused
        // with error CUD_1001, naming the model id and the cube.
        if (bizModel == null) {
            throw new EpbsDBException(DataEngineErrorCode.CUD_1001, String.format(ResManager.loadKDString("体系ID：%1$s中不存在Cube为：%2$s的业务模型。", "BizModelQueryServiceHelper_13", "epm-epbs-business"), modelId, cube));
        }

        this.cube = cube;
    }

    @Override
    public String getCube() {
        return cube;
    }

    public void setCube(String cube) {
        this.cube = cube;
    }
}
