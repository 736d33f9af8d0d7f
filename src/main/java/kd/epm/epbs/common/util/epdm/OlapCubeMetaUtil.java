/*
 * Builds the row schema of an OLAP cube from two function calls on an open connection. One call
 * lists the measure names; the other lists metadata names as newline-separated text. Each listed
 * name is typed as a decimal measure or a text dimension, and dimensions are put first.
 */
package kd.epm.epbs.common.util.epdm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;

public class OlapCubeMetaUtil {

    private OlapCubeMetaUtil() {
    }

    /** The cube's columns: its dimensions as text, then its measures as decimals, in cube order. */
    public static RowMeta getCubeRowMeta(OlapConnection conn, String cubeCatalog) {
        Set<String> measures = new HashSet<>();
        // The "measures" reply is a JSON array of objects; only their "name" values are kept, for
        // the membership test below.
        for (Object m : JSON.parseArray(new OlapCommand(conn, new FunctionCommandInfo("getCubeMeasures"))
                .executeFunction().get("measures"))) {
            measures.add(((JSONObject) m).getString("name"));
        }
        PropertyBag path = new PropertyBag();
        path.set("path", "");
        path.set("children", "true");
        // The reply's "children" entry holds one name per line.
        String children = new OlapCommand(conn, new FunctionCommandInfo("getMetadataNames", path))
                .executeFunction().get("children");
        List<Field> dims = new ArrayList<>();
        List<Field> values = new ArrayList<>();
        // The split accepts both \n and \r\n endings. Empty names, such as one left by a trailing
        // newline, are dropped. For "Entity\r\nAccount\nAmount\n" with Amount a measure, the
        // result is Entity and Account as text, then Amount as a decimal.
        for (String name : children.split("\\r?\\n")) {
            if (measures.contains(name)) {
                values.add(new Field(name, DataType.BigDecimalType));
            } else if (!name.isEmpty()) {
                dims.add(new Field(name, DataType.StringType));
            }
        }
        // Appending keeps each group in its listed order while placing all measures after all
        // dimensions.
        dims.addAll(values);
        return new RowMeta(dims.toArray(new Field[0]));
    }
}
