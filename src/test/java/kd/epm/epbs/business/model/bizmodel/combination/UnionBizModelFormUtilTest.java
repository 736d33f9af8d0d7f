/*
 * Opens the union business-model form through MiscRun and checks the form shown. Its custom
 * parameters carry the field list and the model bean serialized as strings. The test then calls
 * getUnionBizModelFieldList directly on model 1 and business model 7. Fields that match the source
 * model give an empty result, and a field list lacking the control dimension is refused with a
 * KDBizException.
 */
package kd.epm.epbs.business.model.bizmodel.combination;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.business.MiscRun;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/** The union business-model form opened with its fields matched to the source model; the control dimension required. */
class UnionBizModelFormUtilTest {

    @Test
    @SuppressWarnings("unchecked")
    void opensFormWithFields() throws Exception {
        JSONObject out = MiscRun.run("f9/seed.json", "f9/add.json", "call", UnionBizModelFormUtil.class.getName(), "openUnionBizModelForm");
        // The show-form request is the first record of the first view.
        JSONObject params = out.getJSONArray("views").getJSONObject(0).getJSONArray("record").getJSONObject(0)
                .getJSONObject("showForm").getJSONObject("customParams");
        assertEquals("epbs_datamodel_edit", out.getJSONArray("views").getJSONObject(0).getJSONArray("record").getJSONObject(0).getJSONObject("showForm").getString("formId"));
        // Both parameters are deserialized back into objects.
        List<UnionBizModelField> fields = (List<UnionBizModelField>) ObjectSerialUtil.deSerializedBytes(params.getString("unionBizModelFieldList"));
        // Region has no matching business-model field, so its info is null; Amount is matched.
        assertEquals("Region:true,Amount:false", fields.stream()
                .map(f -> f.getNumber() + ":" + (f.getBizModelFieldInfo() == null)).collect(Collectors.joining(",")));
        // After the open, the deserialized bean is marked as an extended model.
        assertTrue(((UnionModelBean) ObjectSerialUtil.deSerializedBytes(params.getString("unionModelBean"))).isExtModel());

        UnionModelBean bean = new UnionModelBean();
        // With ENTITY and FMONEY both present every field matches, so the returned list is empty
        // and the bean is left non-extended.
        assertTrue(UnionBizModelFormUtil.getUnionBizModelFieldList(bean, EpbsModelCacheHelper.get(1L), 7L,
                Arrays.asList(new UnionBizModelField(500L, "ENTITY", null), new UnionBizModelField(0L, "FMONEY", null))).isEmpty());
        assertFalse(bean.isExtModel());
        // AMOUNT alone lacks the control dimension Entity, so the call throws and the message
        // names the missing field code.
        KDBizException e = assertThrows(KDBizException.class, () -> UnionBizModelFormUtil.getUnionBizModelFieldList(bean,
                EpbsModelCacheHelper.get(1L), 7L, Arrays.asList(new UnionBizModelField(500L, "AMOUNT", null))));
        assertEquals("组合模型必须包含业务模型的管控维度，缺少编码为“Entity”的字段", e.getMessage());
    }
}
