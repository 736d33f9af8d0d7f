/*
 * Runs NewDataModelF7Utils.openF7 through MiscRun on the model seed with the f18 input, then
 * inspects the first showForm recorded on the first view. The checks cover the picker form id,
 * modal mode, the callback, and the picker parameter. That parameter is carried as JSON text
 * beside its class name.
 */
package kd.epm.epbs.business.importscheme.f7;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.business.MiscRun;

/** The business-model picker is shown modal with its parameter and the caller's callback. */
class NewDataModelF7UtilsTest {

    @Test
    void showsPickerWithParameter() throws Exception {
        // The path views[0].record[0].showForm is the first form the run asked a view to show.
        JSONObject shown = MiscRun.run("model/seed.json", "f18/input.json", "call", NewDataModelF7Utils.class.getName(), "openF7").getJSONArray("views").getJSONObject(0).getJSONArray("record").getJSONObject(0)
                .getJSONObject("showForm");
        assertEquals("epbs_dm_listf7", shown.getString("formId"));
        assertEquals("Modal", shown.getString("showType"));
        assertEquals("kd.epm.epbs.formplugin.ImportSchemePlugin#datamodel", shown.getString("closeCallBack"));
        JSONObject params = shown.getJSONObject("customParams");
        // The class name travels next to the JSON so the receiver can rebuild the parameter
        // object.
        assertEquals(DataModelF7Parameter.class.getName(), params.getString("Datamodel_F7_Param_ClassName"));
        JSONObject param = JSON.parseObject(params.getString("Datamodel_F7_Param"));
        // datamodelId 31 must come through from the run's input, and multiSelect stays false.
        assertEquals(31L, param.getLongValue("datamodelId"));
        assertEquals(false, param.getBooleanValue("multiSelect"));
    }
}
