/*
 * Exercises edge cases of the integrated-mode converter, import and designer code, mostly by
 * running jobs on the e/seed.json data through MiscRun and reading the JSON result or the saved
 * records. Some tests call MiscRun only for its seeding and then work through the service helpers
 * directly. Others call static converter methods with filter rows built by the filter helper, then
 * check the SQL text, the extracted parameters or the row metadata that come back.
 */
package kd.epm.epbs.business.integratedmode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.business.MiscRun;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.integratedmode.SolutionFilterProps;
import kd.epm.epbs.common.integratedmode.UiData;

import org.junit.jupiter.api.Test;

/** Edge cases of the integrated mode: an imported combo, MDDX and variable filters, bigint values, pickers, tables without filters. */
class IntegratedModeEdgeCasesTest {

    /**
     * Builds one filter row as the converter reads it. The value is kept exactly as given, so a
     * test can pass text the converter must parse, such as "5000000000" for a bigint field.
     */
    private static SolutionFilterProps filter(String field, String condition, Object value, String type) {
        SolutionFilterProps p = new SolutionFilterProps();
        p.setFieldNumber(field);
        p.setCondition(condition);
        p.setValue(value);
        p.setDataType(type);
        return p;
    }

    @Test
    void importedComboKeepsNothingOfTheSource() throws Exception {
        String pkg = MiscRun.run("e/seed.json", "e/e9-export.json", "call", ComboModelExportImportService.class.getName(), "exportComboModel").getString("result");
        // The exported package is imported under the new number CMB2. The checks then show that
        // both the UI data and the stored scheme carry the new id, the number and the table name
        // t_epdm_CMB2 instead of the exported model's.
        long id = ComboModelExportImportService.importComboModel(pkg, "CMB2", "Copy", "5");
        assertEquals("t_epdm_CMB2", IntegratedModeUtils.getUiData(id).getTableName());
        // The storage scheme is looked up by the id as text. Its JSON content is parsed back into
        // UiData so that id, number and table name can be compared in one string.
        UiData content = JSON.parseObject(IntegratedModeUtils.getStorageScheme(String.valueOf(id)).getContent(), UiData.class);
        assertEquals(id + " CMB2 t_epdm_CMB2", content.getId() + " " + content.getNumber() + " " + content.getTableName());
    }

    @Test
    void mddxExtModelReadsItsFlatMapAndKeepsInFilters() throws Exception {
        // The first run uses the job file unchanged: the output's parent is the flat map, and the
        // cfg filters come back as a JSON string.
        JSONObject job = MiscRun.run("e/seed.json", "e/mddx.json", "call", IntegratedModeConverter.class.getName(), "convert").getJSONObject("result");
        assertEquals("JT1_FLATMAP", job.getJSONArray("outputs").getJSONObject(0).getString("parent"));
        assertEquals("{\"Entity\":[\"E1\",\"E2\"]}", job.getJSONObject("input").getJSONArray("sources").getJSONObject(0)
                .getJSONObject("params").getJSONObject("cfg").getString("filters"));
        // "not in" and "<>" read the field's leaf members less the given ones: Entity E11, E12, E2; Account A1, A2, A3
        JSONArray args = JSON.parseArray(new String(Files.readAllBytes(Paths.get("src/test/resources/jobs/e/mddx.json")), "UTF-8"));
        // The same job file is read again and the first flow node's table filters are edited in
        // place, so the second run differs only in these filters.
        JSONArray filters = args.getJSONObject(0).getJSONArray("flowNodes").getJSONObject(0).getJSONObject("table").getJSONArray("filters");
        // Values are separated by a newline. "not in" E11 and E2 removes them from the leaf
        // members E11, E12, E2, which leaves E12.
        filters.getJSONObject(0).fluentPut("condition", "not in").put("value", "E11\nE2");
        // "<>" A1 on the leaves A1, A2, A3 leaves A2 and A3, which the assertion below expects.
        filters.add(filter("Account", "<>", "A1", "varchar"));
        // The edited array is passed as JSON text instead of a file path. This time the cfg
        // filters are read as an object, one array per field.
        JSONObject read = MiscRun.run("e/seed.json", args.toJSONString(), "call", IntegratedModeConverter.class.getName(), "convert").getJSONObject("result")
                .getJSONObject("input").getJSONArray("sources").getJSONObject(0).getJSONObject("params").getJSONObject("cfg").getJSONObject("filters");
        assertEquals("[\"E12\"] [\"A2\",\"A3\"]", read.getString("Entity") + " " + read.getString("Account"));
    }

    @Test
    void yearVariableWithoutValueTakesNoPlaceholder() {
        // The variable v_year has no value in the empty map. The converter writes the always-true
        // "1 = 1" and extracts no parameter, so "1 = 1 0" is expected.
        java.util.List<SolutionFilterProps> f = Collections.singletonList(filter("fyear", "variable", "v_year", "varchar"));
        assertEquals("1 = 1 0", IntegratedModeConverter.convertFiltersToSql(f, new HashMap<>()) + " "
                + IntegratedModeConverter.extractFilterParams(f, new HashMap<>()).size());
    }

    @Test
    void emptyDimensionLeavesNoEmptySlot() {
        // Insertion order puts the empty key first. The expected names show it is dropped instead
        // of giving a blank column, and that the measure FMONEY follows the dimensions.
        Map<String, String> dims = new LinkedHashMap<>();
        dims.put("", "varchar");
        dims.put("Entity", "varchar");
        assertEquals("[Entity, FMONEY]", Arrays.toString(Arrays.stream(IntegratedModeConverter.olapFieldsToRowMeta(dims,
                Collections.singletonList(new Tuple<>("FMONEY", true)))).map(r -> r.getName()).toArray()));
    }

    @Test
    void bigintIsLong() {
        // A bigint value beyond int range must come out as a long parameter. findFirst with
        // orElse("") makes an empty parameter list fail the comparison instead of throwing.
        assertEquals("LongType 5000000000", IntegratedModeConverter.extractFilterParams(Collections.singletonList(
                filter("fid", "=", "5000000000", "bigint")), new HashMap<>()).stream()
                .map(p -> p.getType() + " " + p.getValue()).findFirst().orElse(""));
    }

    @Test
    void pickerOfANonEmrModelOpensOnTheFieldsDimension() throws Exception {
        MiscRun.run("e/seed.json", "e/e9-export.json", "call", IntegratedModeUtils.class.getName(), "isCombo");
        // Model 1 is given srcappnum "eb" and saved. Its cached copy is then invalidated so the
        // designer reads the changed model.
        DynamicObject model = BusinessDataServiceHelper.loadSingle(1L, "epbs_model");
        model.set("srcappnum", "eb");
        SaveServiceHelper.save(new DynamicObject[] {model});
        EpbsModelCacheHelper.invalidateModelKeyById(1L);
        host.View view = new host.View(new FormShowParameter());
        // The click data names field Entity of business model 31 in model 1. The view records what
        // the click would show, and that record is checked below.
        new DesignerHelper().f7Click(view, JSON.parseObject("{\"data\": {\"dimNumber\": \"Entity\", \"modelId\": \"1\", \"bizModelId\": \"31\"}}"));
        // field Entity is 41, its dimension 11 (Entity): the picker opens on the dimension, not on 41
        String text = JSON.toJSONString(view.getRecord());
        assertTrue(text.contains("eb_memberf7") && text.contains("\"dimensionNumber\":\"Entity\""), text);
    }

    @Test
    void tableWithoutFiltersIsReadWhole() throws Exception {
        MiscRun.run("e/seed.json", "e/e9-export.json", "call", IntegratedModeUtils.class.getName(), "isCombo");
        UiData data = JSON.parseArray(new String(Files.readAllBytes(Paths.get("src/test/resources/jobs/e/e3-run.json")), "UTF-8"))
                .getJSONObject(0).toJavaObject(UiData.class);
        // Only the second flow node, the region table, loses its filters; the other node keeps its
        // own.
        data.getFlowNodes().get(1).getTable().setFilters(new ArrayList<>());
        // the region table has no condition, and the engine takes its input (not refusing it: "请设置查询条件。")
        assertEquals(2, new UnionModelConvertService().query(data, null, 100, null).getData().item2.size());
    }

    @Test
    void unreadableVarcfgMeansNoVariables() throws Exception {
        // The job calls the dispatch service with a variable config that cannot be read. Only code
        // 200 is expected, and the whole result is the failure message.
        JSONObject r = MiscRun.run("e/seed.json", "e/e4-badvar.json", "call", "kd.bos.servicehelper.DispatchServiceHelper", "invokeBizService").getJSONObject("result");
        assertEquals(200, r.getIntValue("code"), r.toJSONString());
    }
}
