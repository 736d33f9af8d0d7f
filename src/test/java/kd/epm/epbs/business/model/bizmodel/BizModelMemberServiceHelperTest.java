package kd.epm.epbs.business.model.bizmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.business.MiscRun;

/** F5: the member that makes a cell dynamically calculated, and the cell's data type. */
class BizModelMemberServiceHelperTest {

    private static final String CLS = BizModelMemberServiceHelper.class.getName();

    @Test
    void dynamicCalcMemberAndDataType() throws Exception {
        JSONObject dim = MiscRun.run("model/seed.json", "f5/dyncalc.json", "call", CLS, "isDynamicCalcMember")
                .getJSONObject("result");
        assertEquals("Entity", dim.getJSONObject("dimension").getString("number"));
        assertEquals("E0", dim.getJSONObject("member").getString("number"));
        assertEquals("RATIO", MiscRun.run("model/seed.json", "f5/datatype.json", "call", CLS, "getMemberDataType")
                .getJSONObject("result").getString("memberDataTypeEnum"));
    }
}
