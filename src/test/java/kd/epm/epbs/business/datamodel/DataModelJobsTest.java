/*
 * Runs the data-model helpers and the app-cube open API against the d16 seed through MiscRun, and
 * checks what they return. run unwraps the "result" field of every run. cube turns an API answer
 * into a single string, either the cube number or the error message, so that successes and
 * refusals are compared the same way. link reads a database-link row, which is passed to the
 * helper's linked-tenant calls directly rather than through MiscRun.
 */
package kd.epm.epbs.business.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.business.MiscRun;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The cube of a model (open API, here and on a linked tenant) and data-model lookups, on jobs/d16/seed.json. */
class DataModelJobsTest {

    /**
     * With a null method, MiscRun is called with only the kind and class, as the "api" runs need.
     * Otherwise the method is passed too. The input is a file name under d16, so "emr.json" is
     * read as "d16/emr.json".
     */
    static Object run(String kind, String cls, String method, String input) throws Exception {
        return (method == null ? MiscRun.run("d16/seed.json", "d16/" + input, kind, cls)
                : MiscRun.run("d16/seed.json", "d16/" + input, kind, cls, method)).get("result");
    }

    static String cube(String input) throws Exception {
        JSONObject r = (JSONObject) run("api", AppCubeExecuteOpenApiService.class.getName(), null, input);
        // A false status returns the message instead of reading data, so a model that does not
        // exist (NOPE) gives its error text rather than a null data object.
        return r.getBooleanValue("status") ? r.getJSONObject("data").getString("cube") : r.getString("message");
    }

    static DynamicObject link(long id) {
        // Only the id field of the epdm_databaselink row is selected. The row is handed as-is to
        // the linked-tenant lookups below.
        return QueryServiceHelper.queryOne("epdm_databaselink", "id", new QFilter("id", "=", id).toArray());
    }

    @Test
    void appCube() throws Exception {
        assertEquals("C1", cube("emr.json"));
        assertEquals("CUBEDS01100", cube("bgmd.json"));
        assertEquals("M002", cube("epbs.json"));
        assertEquals("体系不存在：NOPE。", cube("nomodel.json"));
        // Through link 9, the same model, dataset and account that gave CUBEDS01100 locally give
        // CUBEDS01101.
        CustomApiResult<Object> linked = DataModelHelper.getAppCubeByOpenApi("bgmd", "ACT", "DS01", link(9));
        assertEquals("CUBEDS01101", ((JSONObject) linked.getData()).getString("cube"));
        // Link 8 answers with a false status for the same arguments.
        CustomApiResult<Object> wrongAccount = DataModelHelper.getAppCubeByOpenApi("bgmd", "ACT", "DS01", link(8));
        assertFalse(wrongAccount.getStatus());
        // The emr lookup through link 9 gives null.
        assertNull(DataModelHelper.getAppCube("emr", link(9), null));
    }

    @Test
    void dataModelLookups() throws Exception {
        String cls = DataModelHelper.class.getName();
        // Data models 61 and 63 share main id 501. In the reverse map below, 501 maps back to 61
        // only.
        assertEquals("{\"61\":501,\"62\":502,\"63\":501}", run("call", cls, "getDataModelMainIdMap", "mainids.json").toString());
        assertEquals("{\"501\":61,\"502\":62}", run("call", cls, "getDataModelResMainIdMap", "resmainids.json").toString());
        JSONObject pair = (JSONObject) run("call", cls, "getBizModelInfo", "bizinfo.json");
        assertEquals(31, pair.getIntValue("p2"));
        // An input shorter than the one above gives null rather than a pair.
        assertNull(run("call", cls, "getBizModelInfo", "bizinfo-short.json"));
        StringBuilder params = new StringBuilder();
        // Each row is a JSON object with dotted keys such as "params.param_number". Rows are
        // appended in the order returned, each followed by a space, hence the trailing blank in
        // the expected text.
        for (Object row : (Iterable<?>) run("call", cls, "getParamsByTaskIds", "tasks.json")) {
            params.append(((JSONObject) row).getString("params.param_number")).append('=')
                    .append(((JSONObject) row).getString("params.param_value")).append(' ');
        }
        assertEquals("year=2024 org=E1 ", params.toString());
    }
}
