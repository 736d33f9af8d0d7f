/*
 * Runs the integrated mode on the jobs/e seed. Most calls go through MiscRun, which loads the
 * seed, runs one class and method with an input file, and returns the result with the views and
 * entities. The tests cover designer events recorded through DesignerHelper, previews, conversion
 * into engine jobs and their output, the designer run that writes the model table, scheme
 * utilities with deploy versions, export/import, and variable config. Direct calls after a MiscRun
 * call work on the seed that call loaded.
 */
package kd.epm.epbs.business.integratedmode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.business.MiscRun;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.integratedmode.EPDM_UNDM_TASK;
import kd.epm.epbs.common.integratedmode.UiData;
import kd.epm.epbs.common.util.JSONUtils;
import kd.sdk.epm.epbs.f7.member.MemberRange;

import org.junit.jupiter.api.Test;

/** The integrated mode on the seed in jobs/e: sales and region tables, the relational business model RM1,
 *  combo model 8000000000 (a flow of table, filter, join, field select, group with average and calc) and its
 *  storage scheme with the variable v_ent = E1, E2. */
class IntegratedModeJobsTest {

    private static final String SEED = "e/seed.json";
    /**
     * The combo model id is larger than int range, so it is held as a long.
     */
    private static final long COMBO = 8000000000L;

    private static JSONObject call(String cls, String method, String input) throws Exception {
        // Prefixes the package so callers name only the class.
        return MiscRun.run(SEED, input, "call", "kd.epm.epbs.business.integratedmode." + cls, method);
    }

    private static JSONArray rows(JSONObject run) {
        // Preview rows sit under result.data.item2.
        return run.getJSONObject("result").getJSONObject("data").getJSONArray("item2");
    }

    @Test
    void designerEvents() throws Exception {
        // Initializing the designer records the basic info, table fields and a DATA_INIT event on
        // the first view.
        JSONObject run = MiscRun.run(SEED, "e/e1-init.json", "call", DesignerHelper.class.getName(), "initialize");
        String told = run.getJSONArray("views").getJSONObject(0).getJSONArray("record").toJSONString();
        assertTrue(told.contains("编码：CMB1 名称：Combo") && told.contains("Region[fid]fid") && told.contains("vue:DATA_INIT"), told);

        host.View view = new host.View(new FormShowParameter());
        // Puts the combo id on the view's show parameter, where the helper methods read the model
        // they work on.
        view.getFormShowParameter().setCustomParam("datamodel", COMBO);
        DesignerHelper helper = new DesignerHelper();
        // "data" is itself a JSON string, hence the double escaping. It describes table 71,
        // t_region.
        helper.queryTableInfo(view, JSON.parseObject("{\"primaryKey\": \"k1\", \"data\": \"{\\\"id\\\": \\\"71\\\", "
                + "\\\"number\\\": \\\"t_region\\\", \\\"name\\\": \\\"Region\\\", \\\"type\\\": \\\"DataModel.Table\\\"}\"}"));
        // The variables come back as an event recorded under the request key, "vue:req1".
        helper.updateVariables(view, String.valueOf(COMBO), "req1");
        // Sends the whole flow and node 6, which is serialized separately as a JSON string.
        helper.calcFields(view, JSON.parseObject("{\"data\": {\"data\": " + JSON.toJSONString(flow()) + ", \"node\": "
                + JSON.toJSONString(JSONUtils.toString(JSONUtils.parse(flow(), UiData.class).getFlowNodes().get(6))) + "}}"));
        helper.storageScheme(view);
        helper.f7Click(view, JSON.parseObject("{\"data\": {\"dimNumber\": \"Entity\", \"modelId\": \"1\", \"bizModelId\": \"31\"}}"));
        MemberRange picked = new MemberRange();
        picked.setMemberNumber("E11");
        // The pick goes in a mutable list containing one MemberRange, E11.
        helper.f7ClickCallback(view, new ArrayList<>(Collections.singletonList(picked)));
        String text = JSON.toJSONString(view.getRecord());
        // Table info for table 71 includes its field fmanager.
        assertTrue(text.contains("\"vue:EVENT_QUERY_TABLE_INFO\"") && text.contains("71--fmanager"), text);
        assertTrue(text.contains("\"vue:req1\"") && text.contains("v_ent"), text);
        // The calc fields yield famountsum, and the storage scheme step uses
        // epdm_dm_storage_scheme.
        assertTrue(text.contains("famountsum") && text.contains("epdm_dm_storage_scheme"), text);
        // the member picker on field Entity (41) of BM1, the model being an EMR one, and the pick sent to the front end
        assertTrue(text.contains("emr_memberf7") && text.contains("\"dimensionId\":11,") && text.contains("\"fieldId\":41")
                && text.contains("\"vue:EVENT_F7\":\"E11\""), text);
        // item1 of the basic info tuple is the model number.
        assertEquals("CMB1", helper.getBasicInfo(COMBO).item1);

        // Saves the flow with its name changed, so the stored UiData must read "Combo 2".
        helper.save(view, JSON.parseObject("{\"data\": " + JSON.toJSONString(flow().replace("\"Combo\"", "\"Combo 2\"")) + "}"));
        assertEquals("Combo 2", IntegratedModeUtils.getUiData(COMBO).getName());
    }

    @Test
    void previewOfBusinessModelAndTable() throws Exception {
        // Business model preview of e2-struct: one row per entity.
        JSONArray rows = rows(call("UnionModelConvertService", "query", "e/e2-struct.json"));
        assertEquals("[{\"Entity\":\"E1\",\"Account\":\"A1\",\"Amount\":100.000000},{\"Entity\":\"E2\",\"Account\":\"A1\",\"Amount\":30.000000}]",
                rows.toJSONString());
        // The plain table preview returns all three rows.
        assertEquals(3, rows(call("UnionModelConvertService", "query", "e/e2-table.json")).size());
        // a node without conditions still applies the caller's filter
        for (String[] in : new String[][] {{"e2-struct", "Entity"}, {"e2-table", "fentity"}}) {
            // Each pair is an input file and the field name the caller filters on.
            JSONArray args = JSON.parseArray(new String(Files.readAllBytes(Paths.get("src/test/resources/jobs/e/" + in[0] + ".json")), "UTF-8"));
            // Node 0's table filters are emptied.
            args.getJSONObject(0).getJSONArray("flowNodes").getJSONObject(0).getJSONObject("table").put("filters", new JSONArray());
            // The caller's filter replaces the second argument, in the form {"new": [field, "=",
            // "E1"]}.
            args.set(1, JSON.parseObject("{\"new\": [\"" + in[1] + "\", \"=\", \"E1\"]}"));
            assertEquals(2, rows(call("UnionModelConvertService", "query", args.toJSONString())).size(), in[0]);
        }
        // a CM model's node reads the cube named by the model's number (M001, business model BM1)
        JSONObject cm = MiscRun.run("e/cm-seed.json", "e/e2-cm.json", "call", "kd.epm.epbs.business.integratedmode.UnionModelConvertService", "query");
        assertEquals("E1 A1 100;E2 A1 30;", rows(cm).stream().map(o -> (JSONObject) o)
                .map(r -> r.getString("Entity") + " " + r.getString("Account") + " " + r.getString("FMONEY") + ";").collect(Collectors.joining()), cm.toJSONString());
    }

    @Test
    void convertAndRunInTheEngine() throws Exception {
        JSONObject job = call("IntegratedModeConverter", "convert", "e/e3-convert.json").getJSONObject("result");
        // v_ent's two values E1 and E2 give an in-list with two placeholders.
        assertEquals("fentity in(?,?)", job.getJSONObject("input").getJSONArray("sources").getJSONObject(0)
                .getJSONObject("params").getString("condition"));
        // Transfer numbers follow node order 1 to 8. The group node adds an extra JG6_DIV transfer
        // for the average.
        assertEquals("[\"JT1_FLATMAP\",\"JT2_FLATMAP\",\"JF3\",\"JJ4\",\"JS5\",\"JG6\",\"JG6_DIV\",\"JC7\",\"JW8\"]",
                JSON.toJSONString(job.getJSONArray("transfers").stream().map(t -> ((JSONObject) t).getString("number")).toArray()));
        // E1 and E2 over 10: N 100 + 30 (ann), S 50 (bob)
        JSONArray rows = rows(call("UnionModelConvertService", "query", "e/e3-run.json"));
        // ann has 100 + 30 = 130, avg 65 = 130/2 and dbl 260 = 2 × 130. bob has 50, 50 and 100.
        // src is "flow" for both.
        assertEquals("ann 130 65 260 flow, bob 50 50 100 flow", line(rows.getJSONObject(0)) + ", " + line(rows.getJSONObject(1)));
    }

    @Test
    void servicesAsTheTaskCallsThem() throws Exception {
        // buildConfig returns the job JSON in p1 and the model id in p2.
        JSONObject config = MiscRun.run(SEED, "e/e4-convert.json", "call", "kd.epm.epbs.business.dataengine.DataEngineTaskHelper", "buildConfig").getJSONObject("result");
        assertEquals(COMBO, config.getLongValue("p2"));
        JSONObject out = JSON.parseObject(config.getString("p1")).getJSONArray("outputs").getJSONObject(0);
        assertEquals("DATA_MODEL", out.getString("type"));
        // The output's row meta lists the written fields in this order.
        assertEquals("[\"fmanager2\",\"famountsum1\",\"famountdiv1\",\"fdouble\"]",
                JSON.toJSONString(out.getJSONArray("rowMeta").stream().map(t -> ((JSONObject) t).getString("name")).toArray()));
        // The environment entry for fentity carries the variable key and its values.
        JSONObject env = MiscRun.run(SEED, "e/e4-env.json", "call", "kd.bos.servicehelper.DispatchServiceHelper", "invokeBizService").getJSONObject("result").getJSONObject("data").getJSONObject("fentity");
        assertEquals("v_ent [\"E1\",\"E2\"]", env.getString("key") + " " + env.getString("value"));
    }

    @Test
    void runFromTheDesigner() throws Exception {
        JSONObject run = MiscRun.run(SEED, "e/e5-run.json", "call", DesignerHelper.class.getName(), "executeAndWait");
        StringBuilder b = new StringBuilder();
        for (Object r : run.getJSONArray("result")) {
            JSONArray row = (JSONArray) r;
            // Columns 1 to 4 are the manager and three amounts. stripTrailingZeros makes
            // 130.000000 print as 130.
            b.append(row.getString(1)).append(' ').append(row.getBigDecimal(2).stripTrailingZeros().toPlainString()).append(' ')
                    .append(row.getBigDecimal(3).stripTrailingZeros().toPlainString()).append(' ')
                    .append(row.getBigDecimal(4).stripTrailingZeros().toPlainString()).append(", ");
        }
        // the full-table run cleared the stale row "old" and wrote E1 and E2 over 10 by manager
        assertEquals("ann 130 65 260, bob 50 50 100, ", b.toString());
        // The run leaves a monitor row with status "2" and a completion message.
        JSONObject monitor = run.getJSONObject("entities").getJSONArray("epdm_undm_tkmonitor").getJSONObject(0);
        assertTrue("2".equals(monitor.getString("runstatus")) && monitor.getString("content").contains("任务执行完成"), monitor.toJSONString());
    }

    @Test
    void schemesConfigsAndDeployVersions() throws Exception {
        // The combo's scheme has depstatus "3".
        assertEquals("3", call("IntegratedModeUtils", "getStorageScheme", "e/e9-export.json").getJSONObject("result").getString("depstatus"));
        // v_y has no "enabled" flag, so only v_x is returned afterwards.
        IntegratedModeUtils.saveVariables(String.valueOf(COMBO), "[{\"number\": \"v_x\", \"enabled\": true}, {\"number\": \"v_y\"}]");
        assertEquals("v_x", IntegratedModeUtils.getVariables(String.valueOf(COMBO)).get(0).getNumber());
        assertEquals(1, IntegratedModeUtils.getVariables(String.valueOf(COMBO)).size());
        // Copies the combo's scheme for link model 5. The copy keeps the number CMB1, and minute
        // and linkmodelid both read 5.
        IntegratedModeUtils.copyByLinkModelId(COMBO, 5L);
        EPDM_UNDM_TASK copy = IntegratedModeUtils.getStorageScheme("5");
        assertEquals("CMB1 5 " + 5, copy.getNumber() + " " + copy.getMinute() + " " + copy.getLinkmodelid());

        UiData data = JSONUtils.parse(flow(), UiData.class);
        // With id and table name cleared, saving creates a new model and derives t_epdm_CMB3 from
        // the number.
        data.setId(null);
        data.setNumber("CMB3");
        data.setTableName(null);
        Long id = IntegratedModeUtils.saveOrUpdateByLinkedModeId(data, "5");
        assertEquals("t_epdm_CMB3", IntegratedModeUtils.getUiData(id).getTableName());
        assertTrue(IntegratedModeUtils.isCombo(id));
        // The seeded combo counts as deployed, and the new model does not until it is deployed
        // below.
        assertTrue(IntegratedModeUtils.isDeploy(COMBO));
        assertFalse(IntegratedModeUtils.isDeploy(id));
        assertTrue(IntegratedModeUtils.tableExists("t_sales") && !IntegratedModeUtils.tableExists("t_none"));
        // With true, keys carry the node prefix (JT1_famountsum) and values read like
        // "famount(sum)".
        Map<String, String> fields = IntegratedModeUtils.getFields(IntegratedModeUtils.getUiData(COMBO), true);
        assertEquals("famount(sum)", fields.get("JT1_famountsum"));
        // Copies the new model's config to id 6, which then reads number CMB3.
        IntegratedModeUtils.copyConfig(id, 6L);
        assertEquals("CMB3", IntegratedModeUtils.getUiData(6L).getNumber());

        // The first deploy gives version 1, "首次部署". Removing node 7's first target field and
        // deploying again gives version 2, "删除字段", on the same table.
        IntegratedModeDeployManageHelper.deploy(data);
        data.getFlowNodes().get(7).getWriteTarget().getTargetFields().remove(0);
        IntegratedModeDeployManageHelper.deploy(data);
        List<DynamicObject> versions = QueryServiceHelper.query(IntegratedModeDeployManageHelper.BASEDATA_ID,
                "version,description,table", new QFilter[] {new QFilter("linkedmodelid", "=", String.valueOf(id))}, "version");
        assertEquals("1 首次部署 t_epdm_CMB3, 2 删除字段 t_epdm_CMB3", versions.get(0).getInt("version") + " "
                + versions.get(0).getString("description") + " " + versions.get(0).getString("table") + ", "
                + versions.get(1).getInt("version") + " " + versions.get(1).getString("description") + " " + versions.get(1).getString("table"));
    }

    @Test
    void exportAndImportUnderANewNumber() throws Exception {
        String pkg = call("ComboModelExportImportService", "exportComboModel", "e/e9-export.json").getString("result");
        // Imports the exported package as CMB2, "Combo copy", for link model 5.
        long id = ComboModelExportImportService.importComboModel(pkg, "CMB2", "Combo copy", "5");
        UiData ui = IntegratedModeUtils.getUiData(id);
        // The new id and number replace the source's, and all 7 flow nodes are kept.
        assertEquals(id + " CMB2 Combo copy 7", ui.getId() + " " + ui.getNumber() + " " + ui.getName() + " " + ui.getFlowNodes().size());
        EPDM_UNDM_TASK task = IntegratedModeUtils.getStorageScheme(String.valueOf(id));
        // The imported scheme starts with depstatus 1, runstatus 0 and minute 5.
        assertEquals("CMB2 1 0 5", task.getNumber() + " " + task.getDepstatus() + " " + task.getRunstatus() + " " + task.getMinute());
    }

    @Test
    void variableConfigAndModelExt() throws Exception {
        // "1,11" parses into valid params, and setDependenceId gives the same text back. A lone
        // "1" is not valid.
        IntegratedModeVariableConfigHelper.DependenceParams p = IntegratedModeVariableConfigHelper.getDependenceParams("1,11");
        assertEquals("1,11 true", IntegratedModeVariableConfigHelper.setDependenceId(p) + " " + p.isValid());
        assertFalse(IntegratedModeVariableConfigHelper.getDependenceParams("1").isValid());
        // The class name mdModelExt is used as it stands. The ext of RM1 reads number DM_RM1, app
        // epbs, model 1 and business model 32.
        JSONObject ext = MiscRun.run(SEED, "e/e11-ext.json", "call", "kd.epm.epbs.business.integratedmode.mdModelExt", "queryDataModelBizExt").getJSONObject("result");
        assertEquals("DM_RM1 epbs 1 32", ext.getString("number") + " " + ext.getString("app") + " " + ext.get("modelId") + " " + ext.get("busModelId"));
    }

    static String flow() throws Exception {
        // Read fresh on each call, so changes made by one caller never reach another.
        return new String(Files.readAllBytes(Paths.get("src/test/resources/jobs/e/flow.json")), "UTF-8");
    }

    private static String line(JSONObject r) {
        // Formats a row as manager, total, avg, dbl and src, for example "ann 130 65 260 flow".
        StringBuilder b = new StringBuilder(r.getString("manager"));
        for (String k : new String[] {"total", "avg", "dbl"}) {
            b.append(' ').append(r.getBigDecimal(k).stripTrailingZeros().toPlainString());
        }
        return b.append(' ').append(r.getString("src")).toString();
    }
}
