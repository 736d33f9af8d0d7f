/*
 * Runs BizModelQueryServiceHelper's query and queryUnion methods through MiscRun, which loads a
 * seed resource and an input resource, invokes the named static method and returns JSON. Each
 * assertion reads either the serialized rows or the pager total from that output's result object.
 */
package kd.epm.epbs.business.mservice.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.business.MiscRun;

/** Queries on the MDD cube model BM1 (measures Amount and Qty, members of the cube's Metric dimension) and the union query's pager. */
class BizModelQueryJobsTest {

    static final String CLS = BizModelQueryServiceHelper.class.getName();

    /**
     * Only the result member of the run output is returned, so callers chain straight into its
     * data or pager object.
     */
    static JSONObject run(String seed, String input, String method) throws Exception {
        return MiscRun.run(seed, input, "call", CLS, method).getJSONObject("result");
    }

    /** The cube is read with its Metric dimension: Amount's column does not stay null, FMONEY does not sum Amount and Qty, and a filter on Metric is kept. */
    @Test
    void measureOfMddModel() throws Exception {
        // Each row lists the entity, the account, then two value columns. For the amount input,
        // both value columns carry the same figure.
        assertEquals("[[\"E1\",\"A1\",100,100],[\"E1\",\"A2\",50,50],[\"E2\",\"A1\",30,30]]",
                run("d1/seed.json", "d1/amount.json", "query").getJSONObject("data").getString("rows"));
        assertEquals("[[\"E1\",\"A1\",null,3]]", run("d1/seed.json", "d1/qty.json", "query").getJSONObject("data").getString("rows"));
        // the parent E0 adds up E1 and E2 (the stand-in cube keeps the aggregation factors)
        assertEquals("[[\"E0\",\"A1\",130,130],[\"E0\",\"A2\",50,50]]",
                run("d1/seed.json", "d1/parent.json", "query").getJSONObject("data").getString("rows"));
    }

    /** The union query's pager total is the 3 rows of the job, not the page size (2). */
    @Test
    void unionTotal() throws Exception {
        assertEquals(3, run("d/seed.json", "d4/page1.json", "queryUnion").getJSONObject("pager").getIntValue("total"));
    }
}
