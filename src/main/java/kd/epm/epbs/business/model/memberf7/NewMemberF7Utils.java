/*
 * Builds the member picker parameter object for a model and opens the matching dialog. The model's
 * source app number, read from the model cache, selects one of three SDK parameter classes. Any
 * other app raises a KDBizException, and a null model id falls back to a plain text-input
 * parameter. The overloads sit on top of the one-argument version: they resolve a dimension id
 * from a business model dimension, a field id or a field number, then set it. openF7 shows a
 * free-text input form when no dimension is known and otherwise delegates to the SDK picker.
 */
package kd.epm.epbs.business.model.memberf7;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.epbs.business.member.f7.TextMemberF7Parameter;
import kd.epm.epbs.common.cache.model.ModelCache;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.util.FormShowParameterUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.sdk.epm.cm.f7.BcmSdkMemberF7Parameter;
import kd.sdk.epm.eb.f7.EbSdkMemberF7Parameter;
import kd.sdk.epm.emr.model.f7.EmrSdkMemberF7Parameter;
import kd.sdk.epm.epbs.f7.member.SdkMemberF7Parameter;

import org.jetbrains.annotations.NotNull;

/**
 * @Description 新版成员F7打开工具类
 **/
public class NewMemberF7Utils {


    /**
     * A null model id returns a TextMemberF7Parameter with no model id set, which openF7 then
     * treats as text input.
     */
    public static SdkMemberF7Parameter createParmater(Long modelId) {
        if (IDUtils.isNull(modelId)) {
            return new TextMemberF7Parameter();
        }
        ModelCache modelCache = ModelCacheHelper.get(modelId);
        SdkMemberF7Parameter parameter;
        if (AppTypeEnum.isCMApp(modelCache.getModel().getSrcAppNum())) {
            parameter = new BcmSdkMemberF7Parameter();
        } else if (AppTypeEnum.isEbApp(modelCache.getModel().getSrcAppNum())) {
            parameter = new EbSdkMemberF7Parameter();
        } else if (AppTypeEnum.EMR.getAppNum().equals(modelCache.getModel().getSrcAppNum())) {
            parameter = new EmrSdkMemberF7Parameter();
        } else {
            throw new KDBizException("Not support app:" + modelCache.getModel().getSrcAppNum());
        }
        parameter.setModelId(modelId);
        return parameter;
    }

    /**
     * The dimension id is set on whatever the one-argument version returns, including the text
     * parameter.
     */
    public static SdkMemberF7Parameter createParmater(Long modelId, Long dimensionId) {
        SdkMemberF7Parameter parameter = createParmater(modelId);
        parameter.setDimensionId(dimensionId);
        return parameter;
    }

    /**
     * With a business model id, fieldId names a business model dimension whose dimension id is
     * used; without one, fieldId is taken as the dimension id itself.
     */
    public static SdkMemberF7Parameter createParmater(Long modelId, Long bizModelId, Long fieldId) {
        if (IDUtils.isNull(modelId)) {
            return createParmater(null);
        }
        ModelCache modelCache = ModelCacheHelper.get(modelId);
        if (IDUtils.isNotNull(bizModelId)) {
            return createParmater(modelId,
                    modelCache.getBizModelById(bizModelId).getBizModelDim(fieldId));
        } else {
            return createParmater(modelId, fieldId);
        }
    }

    /**
     * Works like the fieldId version, but without a business model the field number is looked up
     * as a dimension number in the model cache to get the dimension id.
     */
    public static SdkMemberF7Parameter createParameter(Long modelId, Long bizModelId, String fieldNumber) {
        if (IDUtils.isNull(modelId)) {
            return createParmater(null);
        }
        ModelCache modelCache = ModelCacheHelper.get(modelId);
        if (IDUtils.isNotNull(bizModelId)) {
            return createParmater(modelId,
                    modelCache.getBizModelById(bizModelId).getBizModelDim(fieldNumber));
        } else {
            return createParmater(modelId, modelCache.getDimension(fieldNumber).getId());
        }
    }

    /**
     * For the EMR app the parameter also records the business model id and the business model
     * dimension id as its field id. A null dimension there raises a KDBizException saying the
     * dimension does not exist and may have been deleted. Other apps use only the dimension id.
     */
    protected static SdkMemberF7Parameter createParmater(Long modelId, IBaseBizModelDim bizModelDim) {
        ModelCache modelCache = ModelCacheHelper.get(modelId);
        if (AppTypeEnum.EMR.getAppNum().equals(modelCache.getModel().getSrcAppNum())) {
            if (bizModelDim != null) {
                // The cast holds because the one-argument version returns EmrSdkMemberF7Parameter
                // for the EMR app.
                EmrSdkMemberF7Parameter parameter = (EmrSdkMemberF7Parameter) createParmater(modelId,
                        bizModelDim.getDimensionId());
                parameter.setBizModelId(bizModelDim.getBizModelId());
                parameter.setFieldId(bizModelDim.getId());
                return parameter;
            } else {
                throw new KDBizException(String.format(ResManager.loadKDString("维度不存在，可能已经被删除。", "NewMemberF7Utils_1", "epm-epbs-business", new Object[0])));
            }
        } else {
            return createParmater(modelId, bizModelDim.getDimensionId());
        }
    }

    public static void openF7(@NotNull IFormView view, @NotNull SdkMemberF7Parameter f7Param, @NotNull CloseCallBack closeCallBack) {
        // 文本输入框
        if (IDUtils.isNull(f7Param.getDimensionId()) || f7Param instanceof TextMemberF7Parameter) {
            FormShowParameter formShowParameter = FormShowParameterUtil.getFormShowParameter(view, "epbs_ext_dim_f7",
                    ShowType.Modal);
            formShowParameter.setCloseCallBack(closeCallBack);
            formShowParameter.setCaption(ResManager.loadKDString("成员输入", "NewMemberF7Utils_3", "epm-epbs-business", new Object[0]));
            view.showForm(formShowParameter);
        } else {
            kd.sdk.epm.epbs.f7.member.MemberF7Utils.openF7(view, f7Param, closeCallBack);
        }
    }

    /**
     * Delegates straight to the SDK, with no text-input fallback.
     */
    public static void openF8(@NotNull IFormView view, @NotNull SdkMemberF7Parameter f7Param, @NotNull CloseCallBack closeCallBack) {
        kd.sdk.epm.epbs.f7.member.MemberF7Utils.openF8(view, f7Param, closeCallBack);
    }
}
