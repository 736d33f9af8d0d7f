/*
 * Loads model 1 from the f8 seed, then asks whether dimensions 11, 12 and 13 may be deleted. The
 * helper reports the first reference it finds, naming either the business model or the
 * authorization setting.
 */
package kd.epm.epbs.business.model.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.epm.epbs.business.MiscRun;

/** A dimension used by a business model or an authorization setting may not be deleted; the message names the user. */
class DimDeleteRefHelperTest {

    @Test
    void reportsFirstReference() throws Exception {
        MiscRun.run("f8/seed.json", "f8/model.json", "call", "kd.epm.epbs.common.model.cache.EpbsModelCacheHelper", "exists");
        // The message names the dimension, then the referencing business model's number and name.
        assertEquals("维度“Entity 主体”被“业务模型”引用，BM1 预算表。", DimDeleteRefHelper.getInstance(11, 1).hasRef().getMsg());
        assertEquals("维度“科目”被授权设置引用。", DimDeleteRefHelper.getInstance(12, 1).hasRef().getMsg());
        // Dimension 13 has no references, so deletion is allowed.
        assertFalse(DimDeleteRefHelper.getInstance(13, 1).hasRef().isHasRef());
    }
}
