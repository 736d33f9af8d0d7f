package kd.epm.epbs.business.rules.support.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.epm.epbs.business.MiscRun;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.cache.ThreadCache;
import kd.epm.epbs.business.rules.function.ScopeInfo;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/** G5: rows of the relation model BM2 (unique on Entity, Account) checked against each other and the stored rows. */
class UniqueFieldsValidatorTest {

    private static final RowMeta META = new RowMeta(new Field[]{
            new Field("Entity", DataType.StringType), new Field("Account", DataType.StringType), new Field("Amt", DataType.BigDecimalType)});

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
        assertFalse(new UniqueFieldsValidator(rows("E2", "A2", 1, "E1", "A1", 2), 1L, bm).validate());
        assertTrue(String.valueOf(ThreadCache.get("Validator.Error")).contains("违反唯一性字段条件"));
        ThreadCache.remove("Validator.Error");
        assertFalse(new UniqueFieldsValidator(rows("E3", "A3", 1, "E3", "A3", 2), 1L, bm).validate());
        // a dynamically calculated member (E0 is stored as "2") is refused
        assertFalse(new UniqueFieldsValidator(rows("E0", "A3", 1), 1L, bm).validate());
        assertEquals("当前组合存在动态计算的成员，无法新增或者修改数据。", ThreadCache.get("Validator.Error"));
    }
}
