/*
 * Exercises UniqueFieldsValidator on rows of BM2 built from a fixed three-column meta. It covers
 * clashes within one batch, clashes with stored rows, dynamically calculated members and an empty
 * unique value. The savesRefused test then checks that the rule-run and model-save services refuse
 * the same cases end to end. Failure text is read from ThreadCache under Validator.Error, and the
 * test removes that entry between checks. Table t_bm2 is read back as JSON to show which writes
 * reached the database.
 */
package kd.epm.epbs.business.rules.support.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Database;
import kd.epm.epbs.business.MiscRun;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.cache.ThreadCache;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.mservice.helper.BizModelSaveServiceHelper;
import kd.epm.epbs.business.rules.function.ScopeInfo;
import kd.epm.epbs.business.rules.webapi.RuleExecuteServiceHelper;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/** Rows of the relation model BM2 (unique on Entity, Account) checked against each other and the stored rows. */
class UniqueFieldsValidatorTest {

    /**
     * One meta is shared by every test row: Entity and Account as strings and Amt as BigDecimal,
     * in that column order, which rows() relies on.
     */
    private static final RowMeta META = new RowMeta(new Field[]{
            new Field("Entity", DataType.StringType), new Field("Account", DataType.StringType), new Field("Amt", DataType.BigDecimalType)});

    /**
     * Takes the arguments three at a time as Entity, Account and Amt. A count that is not a
     * multiple of three throws ArrayIndexOutOfBoundsException.
     */
    private static List<Row> rows(Object... entityAccountAmt) {
        List<Row> rows = new ArrayList<>();
        for (int i = 0; i < entityAccountAmt.length; i += 3) {
            rows.add(new PersistedArrayRow(META, new Object[]{entityAccountAmt[i], entityAccountAmt[i + 1], entityAccountAmt[i + 2]}));
        }
        return rows;
    }

    @Test
    void uniqueRows() throws Exception {
        MiscRun.run("rules/seed.json", "rules/g2-parse.json", "call", ScopeInfo.class.getName(), "parseDimStr");
        BizModelBean bm = EpbsModelCacheHelper.get(1L).getBizModelById(32L);
        // (E1,A1) is stored; (E2,A2) is a cross combination of stored values but not stored itself
        assertTrue(new UniqueFieldsValidator(rows("E2", "A2", 1, "E3", "A1", 2), 1L, bm).validate());
        // Only the second row clashes, because E1/A1 is already stored. That one stored clash
        // fails the whole batch even though the first row is new.
        assertFalse(new UniqueFieldsValidator(rows("E2", "A2", 1, "E1", "A1", 2), 1L, bm).validate());
        assertTrue(String.valueOf(ThreadCache.get("Validator.Error")).contains("违反唯一性字段条件"));
        // Removed so the message left by this failing check is not what later reads of
        // Validator.Error find.
        ThreadCache.remove("Validator.Error");
        // Neither row is stored, yet the batch fails because both carry the same E3/A3 pair.
        // Uniqueness is checked within the batch as well as against the table.
        assertFalse(new UniqueFieldsValidator(rows("E3", "A3", 1, "E3", "A3", 2), 1L, bm).validate());
        // a dynamically calculated member (E0 is stored as "2") is refused
        assertFalse(new UniqueFieldsValidator(rows("E0", "A3", 1), 1L, bm).validate());
        // Unlike the uniqueness message, which is only checked for a fragment, this refusal has
        // fixed text with no row values in it, so it can be compared whole.
        assertEquals("当前组合存在动态计算的成员，无法新增或者修改数据。", ThreadCache.get("Validator.Error"));
        // a stored row without an Account, rewritten in place (an empty unique value does not throw)
        Database.execute("insert into t_bm2 values (5,'E3',null,1,'e',null)", new Object[0]);
        // The filter on Entity = E3 names the rows being rewritten, so the new E3 row is checked
        // as a replacement for them. Its null Account must pass without throwing.
        assertTrue(new UniqueFieldsValidator(rows("E3", null, 2), 1L, bm, new EPDMFilter("Entity", "=", "E3")).validate());
    }

    private static String stored() {
        // Returns all of t_bm2 as JSON arrays in fid order, so one comparison covers every row.
        // famt comes back at its column scale, as 100.000000 shows.
        return JSON.toJSONString(Database.query("select fid, fentity, faccount, famt from t_bm2 order by fid", null).rows);
    }

    /** The relational saves (RdServiceFactory) refuse what the validators refuse. */
    @Test
    void savesRefused() throws Exception {
        // rule R5 writes Amt of E0 (dynamically calculated) / A1: refused, row 4 keeps 1; R6 on E1 / A2 (stored, so no conflict) writes 75
        String result = MiscRun.run("rules/seed.json", "rules/g5-runs.json", "call", RuleExecuteServiceHelper.class.getName(), "executeBizRules").getString("result");
        // The result holds one object with a single entry, keyed 75, carrying the dynamic-member
        // message. The rule whose write went through adds no entry.
        assertEquals("[{\"75\":\"当前组合存在动态计算的成员，无法新增或者修改数据。\"}]", result);
        // Comparing the whole table also proves that neither rule added a row.
        assertEquals("[[1,\"E1\",\"A1\",100.000000],[2,\"E1\",\"A2\",75.000000],[3,\"E2\",\"A1\",30.000000],[4,\"E0\",\"A1\",1.000000]]", stored());
        // a new row of the stored combination E1 / A1 (not written beside it)
        String message = MiscRun.run("rules/seed.json", "rules/g5-save.json", "call", BizModelSaveServiceHelper.class.getName(), "save")
                .getJSONObject("result").getString("message");
        // The refusal message lists every value of the refused row in field order, not only the
        // two unique fields.
        assertEquals("“[E1, A1, 7, x, 2024-01-31]”违反唯一性字段条件，当前关系模型已经存在相同数据。", message);
        // Still four rows, so the refused save inserted nothing.
        assertEquals(4, Database.query("select fid from t_bm2", null).rows.size());
    }
}
