/*
 * Runs the cube function queryTransactionTraceInfo over an OLAP connection and turns its JSON
 * answer into an OlapTraceResult of TransactionTraceInfo rows. Any failure, from opening the
 * connection to parsing the answer, ends up as the result's error text rather than an exception.
 */
package kd.epm.epbs.business.log.olap;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.epbs.common.util.OlapManagerHelper;

/**
 * Reads the cube's transaction trace: which transactions wrote a cell since a time.
 */
public class OlapOpLogHelper {

    /**
     * The function name sent to the cube server in the FunctionCommandInfo.
     */
    public static final String FUNC_TRANSACTION_TRACE = "queryTransactionTraceInfo";

    private OlapOpLogHelper() {
    }

    /**
     * Asks the cube for the transactions that wrote the cell the members name, at or after startTime
     * ("yyyy-MM-dd HH:mm:ss"), newest first, at most top of them. ext is passed on to the server as is. A
     * server that fails (e.g. one too old to know the function) gives a result holding its error text.
     */
    public static OlapTraceResult queryTransactionTraceInfo(long modelId, String cube, Map<String, String> dimMap,
                                                            String startTime, int top, String ext) {
        OlapTraceResult result = new OlapTraceResult();
        // Every parameter goes as a string: the member map as one JSON object, e.g.
        // {"Entity":"E01"}, and top as its decimal text.
        PropertyBag params = new PropertyBag();
        params.set("members", JSON.toJSONString(dimMap));
        params.set("startTime", startTime);
        params.set("top", String.valueOf(top));
        params.set("ext", ext);
        // Try-with-resources closes the connection whether the call succeeds or throws.
        try (OlapConnection conn = OlapManagerHelper.getOlapConnection(cube, modelId)) {
            conn.Open();
            PropertyBag out = new OlapCommand(conn, new FunctionCommandInfo(FUNC_TRANSACTION_TRACE, params))
                    .executeFunction();
            // A missing or null "result" leaves rows null, which the loop guard treats as no rows,
            // so the result has an empty list and no error.
            JSONArray rows = JSON.parseArray(out.get("result"));
            for (int i = 0; rows != null && i < rows.size(); i++) {
                JSONObject row = rows.getJSONObject(i);
                TransactionTraceInfo info = new TransactionTraceInfo();
                // fastjson's getLongValue gives 0 when traceId is absent.
                info.setTraceId(row.getLongValue("traceId"));
                info.setTime(row.getString("time"));
                result.getInfoList().add(info);
            }
        } catch (Exception e) {
            // Rows already added before the failure stay in the list.
            result.setError(e.getMessage());
        }
        return result;
    }
}
