/*
 * Runs whole jobs through MiscRun, which is given a seed file (or null) and a job path or inline
 * [job, envs] JSON and calls JobRun.run. The returned result object is keyed by output number.
 * Each output is compared as the JSON text of its sorted rows, with decimals in plain form. One
 * test also reads the t_rm1 table directly after jobs have written to it.
 */
package kd.epm.epbs.business.dataengine.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Database;
import kd.epm.epbs.business.MiscRun;

/** Jobs run from JSON through host.Main (JobRun): map steps, joins and reduces, inputs and outputs. */
class JobRunTest {

    static JSONObject run(String seed, String job) throws Exception {
        return MiscRun.run(seed, job, "call", JobRun.class.getName(), "run");
    }

    /**
     * EMPTY (a long into a decimal column), MAPPING, CONCAT, LEN, DIV, COLASMD, RULECOLASMD, SCRIPT, MAPCACHE, RULEMAPCACHE (an ENV
     * on-condition), CONFIG_RULE_TARGET, BIZ, BALANCE, CHECK_BALANCE, CHECK_CONVERT.
     */
    @Test
    void mapSteps() throws Exception {
        JSONObject result = run("c2/seed.json", "c2/maps.json").getJSONObject("result");
        // The arithmetic columns trace as: 100.5 / 4 = 25.125, -30 / 3 = -10, and null for 12 / 0,
        // so a zero divisor gives null instead of failing. Also 100.5 - 4 = 96.5, and 100.5 * 2 +
        // 4 = 205.
        assertEquals("[[\"A1\",\"D1\",\"100.5\",\"4\",\"2024-05\",\"C2\",\"D1-A1\",5,\"25.125\",\"205\",\"96.5\",\"206\",\"Sales\",\"Service\"],"
                + "[\"A2\",\"D2\",\"-30\",\"3\",\"2024-05\",\"C2\",\"D2-A2\",5,\"-10\",\"-57\",\"-33\",\"-55\",\"Service\",\"Service\"],"
                + "[\"A3\",\"D1\",\"12\",\"0\",\"2024-05\",\"C2\",\"D1-A3\",5,null,\"24\",\"12\",\"29\",\"Sales\",\"Service\"]]",
                result.getString("out"));
        assertEquals("[[\"A1\",\"100.5\",\"V1\"],[\"A2\",\"-30\",\"V1\"],[\"A3\",\"12\",\"V1\"]]", result.getString("target"));
        assertEquals("[[\"A1\",\"DX\",\"100.5\",\"4\",\"D1-A1\",\"96.5\",true,false],"
                + "[\"A2\",\"DX\",\"-30\",\"3\",\"D2-A2\",\"-33\",true,false],"
                + "[\"A3\",\"DX\",\"12\",\"0\",\"D1-A3\",\"12\",true,false]]", result.getString("checks"));
    }

    /** A MAPPING ENV param reads the variable its value names, not the one its output column names. */
    @Test
    void mappingEnvParamReadsTheNamedVariable() throws Exception {
        // The MAPPING param fills column fperiod from the ENV variable its value names, period,
        // which the envs object supplies as 2024-05.
        JSONObject r = run(null, "[{'input': {'sources': [{'number': 'a', 'type': 'ROW', 'params': {}, 'rowMeta': [{'name': 'fnumber', 'type': 'StringType'}]}]},"
                + " 'transfers': [{'number': 'mp', 'type': 'MAP', 'func': 'MAPPING', 'parent': ['a'], 'rowMeta': [{'name': 'fnumber', 'type': 'StringType'},"
                + " {'name': 'fperiod', 'type': 'StringType'}], 'express': {'params': [{'field': 'fperiod', 'value': 'period', 'ref': 'ENV', 'type': 'StringType'}]}}],"
                + " 'outputs': [{'number': 'mp', 'parent': 'mp', 'type': 'DATASET'}]}, {'rows': [['A1']], 'period': '2024-05'}]").getJSONObject("result");
        assertEquals("[[\"A1\",\"2024-05\"]]", r.getString("mp"));
    }

    /** Join types with select types, UPSERT, EMPTY and condition filters, flat maps (a long into a decimal column), SUM and R2C reduces; ROW, DB (a UNION with parameters), RANDOM_STREAM inputs. */
    @Test
    void joinsFiltersReduces() throws Exception {
        JSONObject r = run("c2/seed.json", "c2/joins.json").getJSONObject("result");
        // The four joins keep different key sets: inner gives A1 and A2, left gives A1 to A3,
        // right gives A1, A2 and A4, and full gives all four.
        assertEquals("[[\"A1\",\"120\"],[\"A2\",\"55\"]]", r.getString("ji"));
        assertEquals("[[\"A1\",\"100\"],[\"A2\",\"50\"],[\"A3\",\"30\"]]", r.getString("jl"));
        assertEquals("[[\"A1\",\"20\"],[\"A2\",\"5\"],[\"A4\",\"10\"]]", r.getString("jr"));
        assertEquals("[[\"A1\",\"20\"],[\"A2\",\"5\"],[\"A3\",\"30\"],[\"A4\",\"10\"]]", r.getString("jf"));
        // A3 has no match on the right, so its joined column is null and its last column is Y
        // where matched rows have N.
        assertEquals("[[\"A1\",\"100\",1,\"N\"],[\"A2\",\"50\",2,\"N\"],[\"A3\",\"30\",null,\"Y\"]]", r.getString("ju"));
        assertEquals("[[\"A1\",\"100\"],[\"A2\",\"50\"]]", r.getString("fc"));
        assertEquals("[[\"D3\",\"15\"]]", r.getString("rs"));
        // In the R2C reduce, E2 has no second value, so its second column is null.
        assertEquals("[[\"E1\",\"10\",\"20\"],[\"E2\",\"5\",null]]", r.getString("rc"));
        assertEquals("[[\"A1\",\"20\"],[\"A2\",\"5\"],[\"A4\",\"10\"]]", r.getString("un"));
        assertEquals("[[\"A1\",\"1\"],[\"A2\",\"2\"],[\"A4\",\"3\"]]", r.getString("fb"));
    }

    /** ORM, JDBC (the H2 URL), MODEL, DB_STREAM, OLAP and MDD_STREAM (paged, flat-mapped, R2C) inputs on the seeded cube; DATA_MODEL, RULE_DATASET (an upsert on the keys) and CONFIG_RULE_TARGET_DATASET outputs. */
    @Test
    void inputsAndOutputs() throws Exception {
        // The model seed provides the cube and the t_rm1 table that rm1 reads.
        JSONObject r = run("c2/model-seed.json", "c2/io.json").getJSONObject("result");
        assertEquals("[[\"Account\",\"Account\"],[\"Entity\",\"Entity\"]]", r.getString("orm"));
        assertEquals("[[\"E1\",\"A1\",\"100\"],[\"E1\",\"A2\",\"50\"]]", r.getString("jdbc"));
        assertEquals("[[\"E2\",\"A1\",\"30\"]]", r.getString("model"));
        assertEquals("[[\"E1\",\"A2\",\"50\"],[\"E2\",\"A1\",\"30\"]]", r.getString("stream"));
        assertEquals("[[\"E1\",\"A1\",\"100\"],[\"E1\",\"A2\",\"50\"],[\"E2\",\"A1\",\"30\"]]", r.getString("olap"));
        assertEquals("[[\"E1\",\"A1\",\"100\"],[\"E1\",\"A2\",\"50\"]]", r.getString("mdd"));
        // rm1 lists t_rm1 sorted by entity and account, so the expected text does not depend on
        // insert order.
        assertEquals("E1/A1/100 E1/A2/50 E2/A1/77 E3/A3/5 E9/A1/100 E9/A2/50 ", rm1());
        // CONFIG_RULE_TARGET_DATASET without a rule: the scope E1 with the execute parameter Account = A2 cleared, then upserted
        run("c2/model-seed.json", "c2/crt.json");
        // Compared with the line above, E1/A2 and both E9 rows are gone, while E1/A1, E2/A1 and
        // E3/A3 are unchanged.
        assertEquals("E1/A1/100 E2/A1/77 E3/A3/5 ", rm1());
    }

    /** DB_STREAM selects written with blanks after the commas keep every column. */
    @Test
    void dbStreamSelectsWithBlanksKeepEveryColumn() throws Exception {
        // The selects text has a blank after each comma. All three rowMeta columns must still come
        // through, for the rows with famount < 60.
        JSONObject r = run("c2/model-seed.json", "[{'input': {'sources': [{'number': 'ds', 'type': 'DB_STREAM', 'params': {'route': 'epm.dw', 'table': 't_rm1',"
                + " 'condition': 'famount < 60', 'selects': 'fentity, faccount, famount', 'batchSize': 100}}]}, 'transfers': [{'number': 'dsf', 'type': 'FLATMAP',"
                + " 'func': 'DB_STREAM', 'parent': ['ds'], 'rowMeta': [{'name': 'fentity', 'type': 'StringType'}, {'name': 'faccount', 'type': 'StringType'},"
                + " {'name': 'famount', 'type': 'BigDecimalType'}]}], 'outputs': [{'number': 'stream', 'parent': 'dsf', 'type': 'DATASET'}]}, {}]").getJSONObject("result");
        assertEquals("[[\"E1\",\"A2\",\"50\"],[\"E2\",\"A1\",\"30\"]]", r.getString("stream"));
    }

    /**
     * Reads t_rm1 straight from the database and writes each row as entity/account/amount plus a
     * trailing space, with amounts in plain form.
     */
    private static String rm1() {
        StringBuilder rows = new StringBuilder();
        for (Object[] row : Database.query("select fentity, faccount, famount from t_rm1 order by fentity, faccount", null).rows) {
            rows.append(row[0]).append('/').append(row[1]).append('/').append(((BigDecimal) row[2]).stripTrailingZeros().toPlainString()).append(' ');
        }
        return rows.toString();
    }
}
