/*
 * Checks dimension-to-value pairs for one business model, one pair at a time in order, stopping at
 * the first failure. Each name must be a field of the model. Enum fields must hold a known enum
 * value, fields with members must hold a member number, and decimal or date fields must parse. A
 * missing field or unknown value stores a message in ThreadCache under "Validator.Error" and
 * returns false, which getErrMsg then reads back. A format error throws a RuleException instead.
 * The model id serves only to look up enum caches.
 */
package kd.epm.epbs.business.rules.support.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.EnumValueBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsEnumCache;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

public class DimensionValidator implements Validator {

    private final List<Pair<String, Object>> pairs;
    private final long modelId;
    private final BizModelBean bizModelBean;

    /**
     * Takes the pairs in the caller's order; pairs repeating a name are each validated on their
     * own.
     */
    public DimensionValidator(List<Pair<String, Object>> pairs, long modelId, BizModelBean bizModelBean) {
        this.pairs = pairs;
        this.modelId = modelId;
        this.bizModelBean = bizModelBean;
    }


    /**
     * Builds pairs in the map's iteration order and takes the model id from the business model's
     * own model cache, so the bean must carry one.
     */
    public DimensionValidator(Map<String, Object> dim2Member, BizModelBean bizModelBean) {
        this.pairs = new ArrayList<>();
        dim2Member.forEach((k,v) -> pairs.add(Pair.onePair(k,v)));
        this.bizModelBean = bizModelBean;
        this.modelId = bizModelBean.getModelCache().getModel().getId();
    }



    @Override
    public boolean validate() {
        for (Pair<String, Object> pair : pairs) {
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(pair.p1);
            if (bizModelDim == null) {
                ThreadCache.put("Validator.Error", String.format(ResManager.loadKDString("%1$s“%2$s”没有字段“%3$s”。", "DimensionValidator_8", "epm-epbs-business", new Object[0]), bizModelBean.getBizModelTypeMultiLangEnumBridge().loadKDString(), bizModelBean.getNumber(), pair.p1));
                return false;
            }
            // value is the string form of the pair's value, so a null value becomes "null". For an
            // optional field, a blank, null or "null" value passes with no further checks; for
            // example, ("dept", null) passes when dept is not required.
            Boolean mustInput = bizModelDim.getMustInput();
            String value = String.valueOf(pair.p2);
            if (!mustInput && (StringUtils.isBlank(value) || "null".equalsIgnoreCase(value))) {
                continue;
            }
            // Enum fields compare the string form against the keys of the enum's value map. On a
            // match they skip the member and format checks.
            if (bizModelDim.getDataType() == BizModelErDataTypeEnum.ENUMTP) {
                EpbsEnumCache epbsEnumCache = EpbsEnumCacheHelper.get(modelId, bizModelDim.getEnumId());
                Map<String, EnumValueBean> nameMap = epbsEnumCache.getEnum().getEnumValueBeanMap();
                if (!nameMap.containsKey(value)) {
                    ThreadCache.put("Validator.Error", String.format(ResManager.loadKDString("%1$s“%2$s”字段“%3$s”不包含成员“%4$s”。", "DimensionValidator_7", "epm-epbs-business", new Object[0]),
                            bizModelBean.getBizModelTypeMultiLangEnumBridge().loadKDString(),
                            bizModelBean.getNumber(),
                            pair.p1, pair.p2));
                    return false;
                }
                continue;
            }
            List<MemberBean> members = bizModelDim.getMembers();
            // When the field has members, the raw value must equal one of their numbers; with no
            // members this check is skipped.
            if (CollectionUtils.isNotEmpty(members)) {
                if (members.stream().map(BaseBean::getNumber).noneMatch(bean -> bean.equals(pair.p2))) {
                    ThreadCache.put("Validator.Error", String.format(ResManager.loadKDString("%1$s“%2$s”字段“%3$s”不包含成员“%4$s”。", "DimensionValidator_7", "epm-epbs-business", new Object[0]),
                            bizModelBean.getBizModelTypeMultiLangEnumBridge().loadKDString(),
                            bizModelBean.getNumber(),
                            pair.p1, pair.p2));
                    return false;
                }
            }
            BizModelErDataTypeEnum dataType = bizModelDim.getDataType();
            // The decimal and date checks only try to parse, and the parsed result is discarded.
            // Any exception becomes a RuleException naming the field and value rather than a false
            // result.
            try {
                if (dataType.isDecimal()) {
                    new BigDecimal(value);
                }
                if (dataType.isDate()) {
                    RuleUtil.parseDate(value);
                }
            } catch (Exception e) {
                throw new RuleException(ResManager.loadKDString("%1$s“%2$s”字段“%3$s”的值“%4$s”格式错误，请检查规则内容",
                        "DimensionValidator_9", "epm-epbs-business",
                        bizModelBean.getBizModelTypeMultiLangEnumBridge().loadKDString(),
                        bizModelBean.getNumber(),
                        pair.p1, pair.p2));
            }
        }
        return true;
    }

    /**
     * Returns the message last stored under "Validator.Error" on this thread, or an empty string
     * if none was stored.
     */
    public String getErrMsg() {
        return (String) ThreadCache.get("Validator.Error", () -> "");
    }
}
