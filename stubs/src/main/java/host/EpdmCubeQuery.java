// Stand-in for the data-model app's remote "CubeQuery" service that an OLAP input calls: the cells of a cube by dimensions and measures.
package host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.business.olap.SQLBuilder;
import kd.epm.epbs.business.olap.bean.MDResultSet;

public class EpdmCubeQuery {

    /** params: {"cube", "modelId", "dims": [...], "measures": [...]}. */
    public MDResultSet query(String params) {
        JSONObject p = JSON.parseObject(params);
        SQLBuilder sql = new SQLBuilder(p.getString("cube"));
        sql.setModelId(p.getLongValue("modelId"));
        sql.addSelectField(p.getJSONArray("dims").toArray(new String[0]));
        sql.addMeasures(p.getJSONArray("measures").toArray(new String[0]));
        // Reads the cells in this process through OlapServiceHelper rather than calling the
        // data-model app remotely.
        return OlapServiceHelper.queryData(sql);
    }
}
