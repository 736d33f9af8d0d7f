/*
 * Enables or disables the business models of one model and persists the result. The QFilter and
 * id-array overloads load business model beans and their data rows. They pass these to the core
 * batchEnable, which runs the enable or disable logic per row and collects failure messages keyed
 * by business model id. Afterwards, in a new transaction, it switches on the relation-model
 * entries of the enabled models and saves every row. Enabling goes through executeBizModelEnable,
 * which validates fields, prepares EDAH default members, initialises ER and OLAP structures and
 * finally generates the UI form.
 */
package kd.epm.epbs.business.model.bizmodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.bizmodel.er.BizModelErInitHelper;
import kd.epm.epbs.business.model.bizmodel.er.ModelErResponse;
import kd.epm.epbs.business.model.bizmodel.fah.FahService;
import kd.epm.epbs.common.enums.model.BizModelSourceEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFactory;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.OlapDataTypesConstant;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.TXUtils;

import org.apache.commons.collections.CollectionUtils;

public class BizModelService implements Serializable {

    /**
     * The model that all handled business models belong to; setModelId lets one instance be reused
     * for another model.
     */
    private long modelId;


    public BizModelService(long modelId) {
        this.modelId = modelId;
    }


    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    protected long getModelId() {
        return this.modelId;
    }

    protected String getRefRelationModelEntityFormId() {
        // Uses the same build-time cache accessor as the OLAP initialisation in
        // executeBizModelEnable.
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.getCacheClearThreadOnlyForBuildModel(modelId);
        return epbsModelCache.getMetaDataEntity("epbs_relationmodelentity");
    }

    /**
     * 启用停用
     *
     * @return 失败（模型id,失败原因）
     */
    public final Map<Long, String> batchEnable(boolean isEnable, QFilter qFilter) {
        // Beans and rows come from the same filter, and the core overload looks up each row's bean
        // by id, so both must cover the same business models.
        BizModelFactory bizModelFactory = BizModelServiceHelper.createBizModelFactory(modelId, qFilter);

        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        Map<Long, BizModelBean> bizModelBeanMap = bizModelFactory.loadAndInit(modelCache);
        DynamicObject[] bizModelRows = bizModelFactory.queryBizModelDys(modelCache);

        return batchEnable(isEnable, bizModelBeanMap, bizModelRows);
    }


    /**
     * 生成ui表单
     */
    protected void genMetaDataFormId(long id) {
        // Runs as the last enabling step, only after ER and OLAP initialisation have succeeded.
        new BizModelMetadataOp(getModelId(), id).gen();
    }

    /**
     * 处理模型启用
     */
    @Deprecated
    protected void executeBizModelEnable(long id) {
    }

    /**
     * 处理模型启用
     */
    protected void executeBizModelEnable(BizModelContext context) {
        long id = context.getBizModelId();
        BizModelBean bizModel = context.getBizModelBean();
        BizModelSourceEnum modelSource = bizModel.getModelSource();
        Collection<IBizModelDim> bizModelDimCollection = bizModel.getBizModelDimCollection();

        // Both checks throw before anything is created, so a model without fields, or an mddx
        // model without measure fields, fails early.
        if (CollectionUtils.isEmpty(bizModelDimCollection)) {
            throw new KDBizException(ResManager.loadKDString("启用失败，模型字段为空。", "BizModelService_2", "epm-epbs-business", new Object[0]));
        }
        if (bizModel.isMddx() && bizModel.getMetricFields().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("启用失败，不存在度量字段。", "BizModelService_3", "epm-epbs-business", new Object[0]));
        }

        // Missing default members are created only for EDAH-sourced models, and only on dimensions
        // that have a dimension bean and come from the domain.
        if (modelSource == BizModelSourceEnum.EDAH) {
            for (IBizModelDim bizModelDim : bizModelDimCollection) {
                DimensionBean dimensionBean = bizModelDim.getDimensionBean();
                if (dimensionBean != null && bizModelDim.isFromDomain()) {
                    MemberBean member = bizModelDim.getMember(dimensionBean.getDefaultMemberNumber());
                    if (member == null) {
                        createNoneMember(bizModelDim);
                        // createNoneMember may add a member, so thread-cached member lists for
                        // this business model, this dimension and each of its views are dropped.
                        // Later reads in the same thread then reload them.
                        ThreadCache.remove("getMemberMap&" + bizModel.getId() + bizModelDim.getNumber());
                        ThreadCache.remove("members_getDimMember&" + bizModelDim.getNumber());
                        for (Long viewId : bizModelDim.getViewIds()) {
                            ThreadCache.remove("getMembers" + viewId);
                        }
                    }
                }
            }
        }

        ModelErResponse modelErResponse = BizModelErInitHelper.initErBase(context);
        if (modelErResponse.getErrorMsg() != null) {
            // The ER error message is a format string whose placeholder is filled with the
            // offending numbers.
            throw new KDBizException(String.format(modelErResponse.getErrorMsg().loadKDString(), modelErResponse.getErrorNumbers()));
        }


        // 业务模型OLAP多维库初始化
        EpbsModelCache modelCache = EpbsModelCacheHelper.getCacheClearThreadOnlyForBuildModel(context.getModelId());
        BizModelInitHelper.initBizModelOLAPBase(context, modelCache);
        // The model cache is invalidated after OLAP initialisation so that later reads see the
        // newly built structures.
        EpbsModelCacheHelper.invalidateModelKeyById(context.getModelId());

        // 生成ui表单
        genMetaDataFormId(id);
    }

    /**
     * EDAH 模型取到的默认成员为空时调用
     */
    protected void createNoneMember(IBizModelDim bizModelDim) {

    }

    /**
     * 批量启停
     */
    public final Map<Long, String> batchEnable(boolean isEnable, Long... bizModels) {

        // Delegates through the QFilter overload, so failures are reported in the same map form.
        return batchEnable(isEnable, new QFilter("id", "in", bizModels));
    }


    public final Map<Long, String> batchEnable(boolean isEnable, Map<Long, BizModelBean> bizModelBeanMap, DynamicObject... bizModels) {

        Map<Long, String> result = new HashMap<>(16);
        List<Long> relationEnableIdList = new ArrayList<>(10);
        for (DynamicObject bizModelRow : bizModels) {
            long id = bizModelRow.getLong("id");
            // A zero id marks an unsaved row. This check throws outside the try below, which
            // aborts the whole batch instead of recording a failure.
            if (id == 0) {
                throw new KDBizException(ResManager.loadKDString("请先保存模型。", "BizModelService_1", "epm-epbs-business", new Object[0]));
            }

            BizModelBean bizModelBean = bizModelBeanMap.get(id);
            try {
                if (isEnable) {

                    BizModelContext ctx = new BizModelContext(modelId, bizModelBean, bizModelRow);

                    // The deprecated id hook runs before the context hook, so overrides of either
                    // one still execute, in that order.
                    executeBizModelEnable(bizModelBean.getId());
                    executeBizModelEnable(ctx);

                    // Added before the remaining steps; if those throw, the id is removed again
                    // through the failure map after the loop.
                    relationEnableIdList.add(id);

                    ctx.setEnableConfig(ctx.getBizModelBean().getBizModelFieldMap().values());

                    if (bizModelBean.isMddx()) {
                        // The issrcmeasure flag is written only when the row's entity type
                        // actually has that property.
                        if (OlapDataTypesConstant.ubyteEnum != null && bizModelRow.getDataEntityType().getProperties().containsKey("issrcmeasure")) {
                            bizModelRow.set("issrcmeasure", true);
                        }
                    }
                } else {

                    if (bizModelBean.getModelSource() == BizModelSourceEnum.EDAH) {
                        FahService.getInstance().updateVlaAccountStatus(bizModelBean, false);
                    }
                }
                // Reached only when every step above succeeded; a failed row keeps its previous
                // enable value.
                bizModelRow.set("enable", isEnable ? "1" : "0");
            } catch (KDBizException e) {
                // Only KDBizException becomes a failure message; any other exception propagates
                // and aborts the batch.
                if (isEnable) {
                    result.put(id, String.format(ResManager.loadKDString("模型“%1$s”启用失败：%2$s", "BizModelServiceHelper_10", "epm-epbs-business", new Object[]{}), bizModelRow.getString("name"), e.getMessage()));

                } else {
                    result.put(id, String.format(ResManager.loadKDString("模型“%1$s”禁用失败：%2$s", "BizModelServiceHelper_11", "epm-epbs-business", new Object[]{}), bizModelRow.getString("name"), e.getMessage()));

                }

                // For EDAH models the account status is set to the opposite of the requested
                // state. Errors in this step are swallowed so that the recorded failure message
                // stays the reported one.
                try {
                    if (bizModelBean.getModelSource() == BizModelSourceEnum.EDAH) {
                        FahService.getInstance().updateVlaAccountStatus(bizModelBean, !isEnable);
                    }
                } catch (Exception ignored) {
                }
            }
        }

        //批量启用字典所有维值
        relationEnableIdList.removeAll(result.keySet());

        // The relation updates and the row saves share one new transaction. When disabling, the id
        // list is empty because no enable step ran.
        TXUtils.requiresNew("batchEnable", (TXHandle txHandle) -> {

            // Only relation entries that are still disabled are loaded; each is enabled together
            // with every one of its dimension base data flags.
            DynamicObject[] relationDims = BusinessDataServiceHelper.load(getRefRelationModelEntityFormId(), "isenable,dimbasedatas.bdenableflag", new QFilter("bizmodel.id", "in", relationEnableIdList).and(new QFilter("isenable", "=", "0")).toArray());

            if (relationDims != null) {
                for (DynamicObject relationDim : relationDims) {
                    relationDim.set("isenable", true);
                    DynamicObjectCollection dimbasedatas = relationDim.getDynamicObjectCollection("dimbasedatas");
                    if (dimbasedatas != null) {
                        for (DynamicObject dimbasedata : dimbasedatas) {
                            dimbasedata.set("bdenableflag", true);
                        }
                    }
                }
                SaveServiceHelper.save(relationDims);
            }
            // Every row passed in is saved, failed ones included.
            SaveServiceHelper.save(bizModels);
        });
        // Invalidated once after saving so readers reload the updated models. The returned map is
        // empty when nothing failed.
        EpbsModelCacheHelper.invalidateModelKeyById(modelId);
        return result;
    }


}
