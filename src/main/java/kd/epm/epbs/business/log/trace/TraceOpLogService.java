/*
 * Writes TraceOpLog beans to the epbs_olap_log_trace log entity through LogORM and reads them back
 * for one trace id. One shared instance serves all callers; the protected constructor still allows
 * subclasses.
 */
package kd.epm.epbs.business.log.trace;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.util.GlobalIdUtil;

/**
 * Saves OLAP trace-op logs to the log store and reads them back by trace id.
 */
public class TraceOpLogService {

    public static final String ENTITY = "epbs_olap_log_trace";
    /**
     * The columns read back by the query; they match the properties set in saveTraceOpLog, plus
     * id.
     */
    public static final String FIELDS = "id,uniqueid,username,userid,traceid,opname,opdesc,opdate,detail,extinfo,optype,optarget,optargetnum";

    private static final TraceOpLogService INSTANCE = new TraceOpLogService();

    protected TraceOpLogService() {
    }

    public static TraceOpLogService getInstance() {
        return INSTANCE;
    }

    public void saveTraceOpLog(List<TraceOpLog> logs) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(ENTITY);
        // All rows are built first so that every log goes to the store in a single insert call.
        List<DynamicObject> rows = new ArrayList<>(logs.size());
        for (TraceOpLog log : logs) {
            DynamicObject row = new DynamicObject(type);
            // Each row gets a fresh global id, because the bean has no id of its own.
            row.set("id", GlobalIdUtil.genGlobalLongId());
            row.set("uniqueid", log.getUniqueid());
            row.set("username", log.getUsername());
            row.set("userid", log.getUserid());
            row.set("traceid", log.getTraceid());
            row.set("opname", log.getOpname());
            row.set("opdesc", log.getOpdesc());
            row.set("opdate", log.getOpdate());
            row.set("detail", log.getDetail());
            row.set("extinfo", log.getExtinfo());
            row.set("optype", log.getOptype());
            row.set("optarget", log.getOptarget());
            row.set("optargetnum", log.getOptargetnum());
            rows.add(row);
        }
        LogORM.create().insert(rows);
    }

    /**
     * The logs of one OLAP trace id: the id is turned into the logs' unique id first, newest log first.
     */
    public DynamicObjectCollection queryTraceOpLogByTraceid(String traceid) {
        // The id is trimmed and parsed, so " 42 " becomes 42. Text that is not a whole number
        // throws NumberFormatException, and null throws NullPointerException.
        Long uniqueId = convertUniqueid(Long.valueOf(traceid.trim()));
        QFilter filter = new QFilter("uniqueid", "=", uniqueId);
        return LogORM.create().query(ENTITY, FIELDS, filter.toArray(), "opdate desc", Integer.MAX_VALUE, 0);
    }

    /**
     * The unique id the logs carry for an OLAP trace id; here they are the same.
     */
    public Long convertUniqueid(Long traceId) {
        // Public and not final, so a subclass can map trace ids differently; the shared instance
        // returns the id unchanged.
        return traceId;
    }
}
