/*
 * A scheduled job that first purges old monitor rows through DataEngineTaskHelper. It then formats
 * the current time into the same string parts that are stored on each task and queries the
 * candidate tasks. Each task that needRun accepts is passed to startTaskJob with its content,
 * variable config and storage type. The matching rule itself lives in needRun; this class only
 * supplies the strings.
 */
package kd.epm.epbs.business.dataengine;

import java.util.Calendar;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.epbs.common.enums.epdm.EpdmUndmTaskActEnum;
import kd.epm.epbs.common.enums.epdm.EpdmUndmTaskRunStatusEnum;
import kd.epm.epbs.common.enums.epdm.StorageTypeEnum;
import kd.epm.epbs.common.enums.form.dbe.EpdmUndmTaskEnum;

/**
 * The host's schedule of storage-scheme tasks, started every minute: monitor rows older than 100 days are
 * dropped, then each scheduled task that is waiting and not disabled runs when its schedule parts match the
 * current minute (month, day, hour and minute as stored, two digits; the week day 1 = Sunday to 7).
 */
public class DataEngineTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        DataEngineTaskHelper.delMonitor();
        Calendar now = Calendar.getInstance();
        // The instant comes from TimeServiceHelper.now(); Calendar.getInstance() then splits it
        // into fields in the JVM's default time zone.
        now.setTime(TimeServiceHelper.now());
        // Calendar months start at 0, hence the +1, and %02d zero-pads so that March becomes "03"
        // and compares as text with the stored month.
        String month = String.format("%02d", now.get(Calendar.MONTH) + 1);
        // The week day is not padded: DAY_OF_WEEK yields 1 to 7, so a Monday gives "2".
        String week = String.valueOf(now.get(Calendar.DAY_OF_WEEK));
        String day = String.format("%02d", now.get(Calendar.DAY_OF_MONTH));
        String hour = String.format("%02d", now.get(Calendar.HOUR_OF_DAY));
        String minute = String.format("%02d", now.get(Calendar.MINUTE));
        // Three conditions: scheduled tasks only, in the waiting run state, with a depstatus other
        // than "0".
        QFilter filter = new QFilter(EpdmUndmTaskEnum.act.s(), "=", EpdmUndmTaskActEnum.SCHEDULE.getValue());
        filter.and(EpdmUndmTaskEnum.runstatus.s(), "=", EpdmUndmTaskRunStatusEnum.WAITING.getCode());
        filter.and(EpdmUndmTaskEnum.depstatus.s(), "!=", "0");
        // Only the fields that needRun and startTaskJob read are selected, so any further field
        // read from task must be added to this list.
        for (DynamicObject task : QueryServiceHelper.query(EpdmUndmTaskEnum.getFormId(),
                "id,type,content,varcfg,month,week,day,hour,minute", new QFilter[]{filter})) {
            // Tasks are handled one after another in query order, with no try/catch. An exception
            // from needRun or startTaskJob ends the loop, and the later tasks are not started this
            // minute.
            if (DataEngineTaskHelper.needRun(task, month, week, day, hour, minute)) {
                DataEngineTaskHelper.startTaskJob(task.getLong(EpdmUndmTaskEnum.id.s()),
                        EpdmUndmTaskEnum.content.getString(task), EpdmUndmTaskEnum.varcfg.getString(task),
                        EpdmUndmTaskActEnum.SCHEDULE, StorageTypeEnum.getEnum(EpdmUndmTaskEnum.type.getString(task)));
            }
        }
    }
}
