/*
 * Runs DataModelSaveService.saveDb on the d18 seed and reads the entity tables that MiscRun
 * returns after the save. The union model row with id 35 is checked for its number, union flag and
 * cube number. Its relation rows are then sorted by dseq and rendered as one string, so that kept,
 * skipped and added relations are all compared in a single assert.
 */
package kd.epm.epbs.business.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.business.MiscRun;

/** A union data model created on business domain 81 of model 1 (jobs/d18: the jobs/d seed plus the domain's
 *  relations and union model 35's stored ones), saved, read back. */
class DataModelSaveServiceTest {

    @Test
    void createUnionDataModel() throws Exception {
        JSONObject entities = MiscRun.run("d18/seed.json", "d18/save.json", "call", DataModelSaveService.class.getName(), "saveDb")
                .getJSONObject("entities");
        // Picks the bizmodel row with id 35. get() fails the test if the save left no such row.
        JSONObject saved = entities.getJSONArray("epbs_bizmodel").stream().map(o -> (JSONObject) o)
                .filter(r -> r.getLongValue("id") == 35L).findFirst().get();
        assertEquals("UM1 true c1_um1", saved.getString("number") + " " + saved.getString("isunion") + " " + saved.getString("cubenumber"));
        JSONArray rows = entities.getJSONArray("epbs_relationmodelentity");
        // Rows are compared in dseq order, not table order. The subtracting comparator is enough
        // for the small sequence numbers here.
        rows.sort((a, b) -> ((JSONObject) a).getIntValue("dseq") - ((JSONObject) b).getIntValue("dseq"));
        StringBuilder refs = new StringBuilder();
        for (Object o : rows) {
            JSONObject r = (JSONObject) o;
            // Relation rows of other models in the seed are left out.
            if (r.getLongValue("bizmodel") != 35L) {
                continue;
            }
            // Each row renders number, dseq, fieldsize, businessdomainid and the comma-joined
            // views of its dimmembers. A null dimmembers gives empty text, and null fields print
            // as "null", which is why Amount shows "2 null null ".
            refs.append(r.getString("number")).append(' ').append(r.getString("dseq")).append(' ')
                    .append(r.getString("fieldsize")).append(' ').append(r.getString("businessdomainid")).append(' ')
                    .append(r.getJSONArray("dimmembers") == null ? "" : r.getJSONArray("dimmembers").stream()
                            .map(v -> ((JSONObject) v).getString("view")).reduce((a, b) -> a + "," + b).orElse("")).append(';');
        }
        // the kept Entity relation is saved with the domain's views and the default size, the relation without a
        // dimension is passed over, Account is added after them
        assertEquals("Entity 1 100 81 101,102;Amount 2 null null ;Account 3 100 81 201;", refs.toString());
    }
}
