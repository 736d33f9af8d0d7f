/*
 * Runs EpicParamEnumHelper.getValue and KsqlExportUtil through MiscRun with an inline seed. The
 * seed creates table t_epbs_x with three rows and one epbs_paramsetting entity, and each input is
 * a JSON array of call arguments.
 */
package kd.epm.epbs.business.paramsetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.business.MiscRun;

/** Parameter values and the KSQL export of table rows. */
class KsqlExportUtilTest {

    /**
     * In the seed SQL, backticks quote strings and a doubled backtick stands for one quote inside,
     * so row 2's name contains a quote. Row 3's name is null.
     */
    static final String SEED = "{'sql': ['create table t_epbs_x (fid bigint, fname varchar(20))',"
            + " 'insert into t_epbs_x values (1, `a`), (2, `b``c`), (3, null)'],"
            + " 'entities': {'epbs_paramsetting': [{'model': 0, 'number': 'EPIC_PARAMS', 'value': '{\\'agenturl\\': \\'http://h:1\\'}'}]}}";
    static final String KSQL = "kd.epm.epbs.business.paramsetting.KsqlExportUtil";

    @Test
    void paramsAndKsql() {
        // getValue reads the named key from the JSON text stored in the parameter entity's value;
        // a missing key yields null.
        assertEquals("http://h:1", MiscRun.run(SEED, "['EPIC_PARAMS', 'agenturl']", "call",
                "kd.epm.epbs.business.paramsetting.EpicParamEnumHelper", "getValue").getString("result"));
        assertEquals(null, MiscRun.run(SEED, "['EPIC_PARAMS', 'other']", "call",
                "kd.epm.epbs.business.paramsetting.EpicParamEnumHelper", "getValue").getString("result"));

        String sql = MiscRun.run(SEED, "['t_epbs_x', 'fid,fname', 'fid > 1']", "call", KSQL, "getKsql").getString("result");
        // The export upper-cases table and column names, doubles single quotes, writes NULL and
        // joins statements with newlines. The condition fid > 1 keeps rows 2 and 3.
        assertEquals("INSERT INTO T_EPBS_X (FID,FNAME) VALUES (2,'b''c');\nINSERT INTO T_EPBS_X (FID,FNAME) VALUES (3,NULL);", sql);
        String all = MiscRun.run(SEED, "['t_epbs_x', '*', null]", "call", KSQL, "getKsql").getString("result");
        // A null condition exports all three rows, one statement per line.
        assertEquals(3, all.split("\n").length);
        assertTrue(MiscRun.run(SEED, "['t_epbs_x', '*', 'fid = 1']", "call", KSQL, "exportKsql").getString("result")
                .startsWith("tempfile/download.do?id="));
        JSONObject none = MiscRun.run(SEED, "['t_epbs_x', '*', 'fid > 9']", "call", KSQL, "exportKsql");
        // When no row matches, exportKsql reports an error instead of a download path.
        assertEquals("导出失败,请检查数据", none.getJSONObject("error").getString("message"));
    }
}
