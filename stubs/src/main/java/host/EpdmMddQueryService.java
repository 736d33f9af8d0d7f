// Stand-in for the data-model app's remote "MDDQueryService" that an MDD_STREAM input reads: a session over a cube's cells, read in pages.
package host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.MDDStreamData;
import kd.epm.epbs.business.mservice.bean.MDDQueryParam;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.business.olap.SQLBuilder;
import kd.epm.epbs.business.olap.bean.MDResultSet;

public class EpdmMddQueryService {

    private final Map<Long, List<Map<String, Object>>> sessions = new HashMap<>();
    private long lastSession;

    public Long connect(String catalog, Long modelId, MDDQueryParam cfg) {
        SQLBuilder sql = new SQLBuilder(catalog);
        sql.setModelId(modelId);
        sql.addSelectField(cfg.getDims().toArray(new String[0]));
        sql.addMeasures(cfg.getMeasures().toArray(new String[0]));
        cfg.getFilters().forEach((dim, members) -> sql.addFilter(dim, members.toArray(new String[0])));
        MDResultSet rs = OlapServiceHelper.queryData(sql);
        List<Map<String, Object>> rows = new ArrayList<>();
        while (rs.next()) {
            Map<String, Object> row = new HashMap<>();
            cfg.getDims().forEach(d -> row.put(d, rs.getString(d)));
            cfg.getMeasures().forEach(m -> row.put(m, rs.getBigDecimal(m)));
            rows.add(row);
        }
        sessions.put(++lastSession, rows);
        return lastSession;
    }

    public EPDMDataResponse<MDDStreamData> queryStream(Long session, int batchSize) {
        List<Map<String, Object>> rows = sessions.get(session);
        MDDStreamData data = new MDDStreamData();
        data.setRows(new ArrayList<>(rows.subList(0, Math.min(batchSize, rows.size()))));
        rows.subList(0, data.getRows().size()).clear();
        data.setHasNext(!rows.isEmpty());
        EPDMDataResponse<MDDStreamData> response = new EPDMDataResponse<>(200, "OK");
        response.setData(data);
        return response;
    }

    public void close(Long session) {
        sessions.remove(session);
    }
}
