/*
 * Checks DimensionValidator against relation model BM2. A row of known fields and members
 * validates. An unknown field, or a member the field lacks, makes validate return false and leaves
 * a message naming the model and field, and also the member when that is the cause. A malformed
 * number or date throws RuleException instead of returning false. Every check builds its own
 * validator, so no error message carries over from one check to the next.
 */
package kd.epm.epbs.business.rules.support.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.epm.epbs.business.MiscRun;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.function.ScopeInfo;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/** Field/value rows checked against the seeded relation model BM2 before a write. */
class DimensionValidatorTest {

    /**
     * Pairs up alternating field and value arguments in an insertion-ordered map. An odd count
     * throws ArrayIndexOutOfBoundsException on the last key. A repeated key keeps its first
     * position but takes its last value.
     */
    private static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @Test
    void rows() throws Exception {
        // parseDimStr runs on the seeded data before the model is read from the cache, so BM2's
        // fields and members are in place for every check below.
        MiscRun.run("rules/seed.json", "rules/g2-parse.json", "call", ScopeInfo.class.getName(), "parseDimStr");
        BizModelBean bm = EpbsModelCacheHelper.get(1L).getBizModelById(32L);
        // Every kind of field passes at once: members of Entity and Account, a decimal with a dot
        // separator, free text, and a date in ISO form.
        assertTrue(new DimensionValidator(row("Entity", "E1", "Account", "A1", "Amt", "12.5", "Note", "n", "Day", "2024-01-31"), bm).validate());

        DimensionValidator unknown = new DimensionValidator(row("Entity", "E1", "Foo", "x"), bm);
        assertFalse(unknown.validate());
        assertEquals("关系模型“BM2”没有字段“Foo”。", unknown.getErrMsg());
        DimensionValidator member = new DimensionValidator(row("Account", "A9"), bm);
        assertFalse(member.validate());
        assertEquals("关系模型“BM2”字段“Account”不包含成员“A9”。", member.getErrMsg());

        // A comma separator and an impossible month and day are format errors, and format errors
        // throw. An unknown field or member only returns false.
        assertThrows(RuleException.class, () -> new DimensionValidator(row("Amt", "12,5"), bm).validate());
        assertThrows(RuleException.class, () -> new DimensionValidator(row("Day", "2024-13-45"), bm).validate());
    }
}
