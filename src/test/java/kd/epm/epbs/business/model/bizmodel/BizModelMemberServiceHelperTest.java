/*
 * Checks, through MiscRun, which member makes a cell dynamically calculated and the data type of a
 * member. It then reads the member cache of model 1's Entity dimension after those runs. Ranges
 * are resolved from members in view 101, and a member in view 102 is checked as a shared copy that
 * refers to an original.
 */
package kd.epm.epbs.business.model.bizmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.business.MiscRun;
import kd.epm.epbs.business.rules.enums.MemberRangeEnum;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;

/** The member that makes a cell dynamically calculated, the cell's data type, and member lookups by view, number and range on the seed. */
class BizModelMemberServiceHelperTest {

    private static final String CLS = BizModelMemberServiceHelper.class.getName();

    @Test
    void dynamicCalcMemberAndDataType() throws Exception {
        // The result names both the dimension and the member that make the cell calculated.
        JSONObject dim = MiscRun.run("model/seed.json", "f5/dyncalc.json", "call", CLS, "isDynamicCalcMember")
                .getJSONObject("result");
        assertEquals("Entity", dim.getJSONObject("dimension").getString("number"));
        assertEquals("E0", dim.getJSONObject("member").getString("number"));
        assertEquals("RATIO", MiscRun.run("model/seed.json", "f5/datatype.json", "call", CLS, "getMemberDataType")
                .getJSONObject("result").getString("memberDataTypeEnum"));

        // the seed stays in the stand-in host after the run: members by view, number and range
        EpbsMemberCache cache = EpbsMemberCacheHelper.get(1L, "Entity");
        // C gives E1's two children.
        assertEquals("[E11, E12]", numbers(MemberRangeEnum.C.memberList(cache.getMember(101L, "E1"))));
        // D gives every member below E0, across levels.
        assertEquals("[E1, E11, E12, E2]", numbers(MemberRangeEnum.D.memberList(cache.getMember(101L, "E0"))));
        // B gives only the leaves below E0.
        assertEquals("[E11, E12, E2]", numbers(MemberRangeEnum.B.memberList(cache.getMember(101L, "E0"))));
        // H gives E1 together with everything below it.
        assertEquals("[E1, E11, E12]", numbers(MemberRangeEnum.H.memberList(cache.getMember(101L, "E1"))));
        MemberBean shared = cache.getMember(102L, "E1");
        // In view 102, E1 has its own id and refers back to member 1002.
        assertEquals(1102L, shared.getId().longValue());
        assertEquals(1002L, shared.getRefMemberId());
    }

    /**
     * Renders members as a list of their numbers for comparison.
     */
    private static String numbers(List<MemberBean> members) {
        return members.stream().map(MemberBean::getNumber).collect(Collectors.toList()).toString();
    }
}
