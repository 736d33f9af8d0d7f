/*
 * Provides the trace operation log service as a single shared instance and changes only how trace
 * ids become unique ids; long ids are shortened through the OLAP trace utility.
 */
package kd.epm.epbs.business.log.bcm;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.epbs.business.log.trace.TraceOpLogService;
import kd.epm.epbs.business.rules.trace.OlapComTraceUtil;

public class BcmTraceOpLogService extends TraceOpLogService {
    public BcmTraceOpLogService(){
        super();
    }

    /**
     * The holder class is initialized on the first getInstance call, so the instance is created
     * lazily, once, under the JVM's class-initialization locking.
     */
    private static class InnerClass {
        private static BcmTraceOpLogService instance = new BcmTraceOpLogService();
    }
    public static TraceOpLogService getInstance() {
        return InnerClass.instance;
    }


    @Override
    public Long convertUniqueid( Long traceId){
        // A missing trace id maps to 0 rather than failing.
        if(null == traceId){
            return 0L;
        }
        String idStr = String.valueOf(traceId);
        // Ids longer than 8 characters, such as 123456789, go to subUniqueidFromOlap; shorter
        // ones, such as 12345678, come back unchanged.
        if(idStr.length()>8){
            return OlapComTraceUtil.subUniqueidFromOlap(idStr);
        }
        return Long.parseLong(idStr);
    }

    @Override
    public DynamicObjectCollection queryTraceOpLogByTraceid(String traceid) {
        return super.queryTraceOpLogByTraceid(traceid);
    }

}
