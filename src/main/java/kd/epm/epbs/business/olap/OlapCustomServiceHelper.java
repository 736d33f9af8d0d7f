/*
 * Calls named custom functions on the OLAP connection for a cube and model, and reads the cube's
 * configuration items as JSON through one such function.
 */
package kd.epm.epbs.business.olap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Optional;

import kd.bos.dataentity.Consumer;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;

public class OlapCustomServiceHelper {


    /**
     * 返回配置项列表
     *
     * @param modelId
     * @param cubeNumber
     * @return
     */
    public static JSONArray getConfigItems(Long modelId, String cubeNumber) {
        PropertyBag response = getFunction(modelId, cubeNumber, "getConfigItems", null);
        String result = response.get("result");
        // The function's reply carries the items as JSON text under "result", which is parsed into
        // an array.
        return JSONArray.parseArray(result);
    }

    public static JSONObject getConfigItemByName(Long modelId, String cubeNumber, String itemName) {
        JSONArray jsonArray = getConfigItems(modelId, cubeNumber);
        Optional<JSONObject> first = jsonArray.stream()
                .filter((e) -> (e instanceof JSONObject && itemName.equals(((JSONObject) e).getString("name"))))
                .map((e) -> ((JSONObject) e)).findFirst();
        // With no match an empty object is returned, not null.
        return first.orElseGet(JSONObject::new);
    }


    /**
     * 执行自定义function
     *
     * @param modelId
     * @param cubeNumber
     * @param functionName
     * @param consumer
     * @return
     */
    public static PropertyBag getFunction(Long modelId, String cubeNumber, String functionName, Consumer<PropertyBag> consumer) {
        OlapConnection olapConn = OlapServiceHelper.getOlapConnection(cubeNumber, modelId);
        PropertyBag propertyBag = new PropertyBag();
        // The consumer fills the parameter bag before the command is built; with no consumer the
        // function is sent an empty bag.
        if (consumer != null) {
            consumer.accept(propertyBag);
        }
        FunctionCommandInfo command = new FunctionCommandInfo(functionName, propertyBag);
        OlapCommand olapCommand = new OlapCommand(olapConn, command);
        return olapCommand.executeFunction();
    }
}
