/*
 * Exercises ScopeInfo, whose scope, except, getQFilter and toString methods combine dimension
 * filters on seeded models. It also covers parseDimStr and getQFilter run from files, and
 * RelationScopeInfo, which builds a QFilter from field conditions. The helper builds a
 * one-dimension scope with an include flag; excluded scopes subtract their members.
 */
package kd.epm.epbs.business.rules.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.business.MiscRun;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.epm.epbs.business.rules.enums.FieldConditionEnum;

/** Scope algebra on a seeded cube model (BM1) and relation model (BM2). */
class ScopeInfoTest {

    /**
     * The class name that MiscRun.run is called with.
     */
    private static final String CLS = ScopeInfo.class.getName();

    /**
     * The member list is copied into an ArrayList so the scope holds a list of its own.
     */
    private static ScopeInfo scope(long bizModelId, boolean include, String dim, String... members) {
        ScopeInfo s = new ScopeInfo(1L, bizModelId, new ArrayList<>(Collections.singletonList(
                new DimensionFilterItem(dim, new ArrayList<>(Arrays.asList(members))))));
        s.setInclude(include);
        return s;
    }

    @Test
    void scopeAlgebra() throws Exception {
        // The dimension string in the input file parses into an Entity E1 and Account A2 object.
        JSONObject parsed = MiscRun.run("rules/seed.json", "rules/g2-parse.json", "call", CLS, "parseDimStr")
                .getJSONObject("result");
        assertEquals("{\"Entity\":\"E1\",\"Account\":\"A2\"}", parsed.getJSONObject("dim").toJSONString());
        // Each dimension becomes an IN list, and the lists are joined with AND.
        assertEquals("(Account IN ('A1') AND Entity IN ('E1','E2'))", MiscRun.run("rules/seed.json", "rules/g2-qfilter.json",
                "call", CLS, "getQFilter").getString("result"));

        // several scopes: their intersection (not their union)
        ScopeInfo both = new ScopeInfo(1L, 31L).scope(Arrays.asList(scope(31, true, "Entity", "E1", "E2"),
                scope(31, true, "Entity", "E2", "E3"), scope(31, false, "Entity", "E3")));
        // Worked through: {E1,E2} intersected with {E2,E3} gives {E2}, and the excluded scope of
        // E3 takes nothing more away, leaving E2.
        assertEquals("ScopeInfo{Entity:[E2]}", both.toString());

        // except from a dimension the scope lacks: the stored members less the excepted one
        ScopeInfo except = scope(31, true, "Entity", "E1").except(new Object[]{scope(31, true, "Account", "A2")});
        // The scope has no Account filter, so except begins from the Account members the model
        // holds, here A1, A2 and A3, and removes A2. The values are sorted because their stored
        // order is not fixed.
        assertEquals("[A1, A3]", except.getFilters().stream().filter(f -> f.getName().equals("Account"))
                .findFirst().get().getValues().stream().sorted().collect(java.util.stream.Collectors.toList()).toString());

        // arguments handed on as one array, as the rule library passes them (not wrapped again and refused)
        assertEquals("ScopeInfo{Entity:[E1]}", new ScopeInfo(1L, 31L, new ArrayList<>())
                .scope((Object) new Object[]{scope(31, true, "Entity", "E1")}).toString());

        // an unknown dimension is refused
        assertEquals("维度“Year”不存在。", org.junit.jupiter.api.Assertions.assertThrows(RuntimeException.class,
                () -> new ScopeInfo(1L, 31L, new ArrayList<>()).scope(scope(31, true, "Year", "2024"))).getMessage());

        // no filters, no restriction (getQFilter does not throw); a relation scope with excepts only
        assertNull(new ScopeInfo(1L, 31L, new ArrayList<>()).getQFilter());
        // A relation scope with all four lists empty.
        RelationScopeInfo rel = new RelationScopeInfo(1L, 32L, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        // A lone except of Amt > 5 is written as its negation.
        rel.except(new RelationDimensionFilterItem("Amt", FieldConditionEnum.MORETHAN, 5));
        assertEquals("Amt <= 5", rel.getQFilter().toString());
        // an except on a field the scope bounds by a range is kept, not taken as subtracted from it
        rel = new RelationScopeInfo(1L, 32L, new ArrayList<>(), new ArrayList<>(Collections.singletonList(
                new RelationDimensionFilterItem("Amt", FieldConditionEnum.MORETHAN, 5))), new ArrayList<>(), new ArrayList<>());
        // The range filter Amt > 5 stays, and the excepted value 7 is ANDed on as Amt != 7.
        assertEquals("(Amt > 5 AND Amt != 7)", rel.except(new RelationDimensionFilterItem("Amt", FieldConditionEnum.EQUAL, 7)).getQFilter().toString());
    }
}
