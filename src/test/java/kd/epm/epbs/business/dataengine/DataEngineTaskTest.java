package kd.epm.epbs.business.dataengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.EntityStore;
import host.Runs;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** C3 and C4: the scheduled storage-scheme tasks, their retried attempts and monitor rows, and the schedule check. */
class DataEngineTaskTest {

    /** At 10:20 only T11 ("5/15") is due; both its attempts fail, so it is disabled; the old monitor row goes. */
    @Test
    void runsDueTaskWithRetriesAndMonitorRows() throws Exception {
        JSONObject out = Runs.run("--data", "c3/seed.json", "--dump", "task", DataEngineTask.class.getName());
        JSONObject entities = out.getJSONObject("entities");
        JSONArray monitors = entities.getJSONArray("epdm_undm_tkmonitor");
        assertEquals(2, monitors.size());
        int notices = 0;
        for (int i = 0; i < monitors.size(); i++) {
            JSONObject m = monitors.getJSONObject(i);
            assertEquals(11L, m.getLongValue("task_id"));
            assertEquals("0", m.getString("runstatus"));
            assertTrue(m.getString("content").endsWith("任务执行失败"), m.getString("content"));
            notices += m.getString("err").contains("已经自动禁用") ? 1 : 0;
        }
        assertEquals(1, notices);
        Map<Long, String> dep = new TreeMap<>();
        JSONArray tasks = entities.getJSONArray("epdm_undm_task");
        for (int i = 0; i < tasks.size(); i++) {
            dep.put(tasks.getJSONObject(i).getLong("id"), tasks.getJSONObject(i).getString("depstatus")
                    + tasks.getJSONObject(i).getString("runstatus"));
        }
        assertEquals("{11=00, 12=30, 13=30}", dep.toString());
    }

    private static boolean due(String month, String week, String day, String hour, String minute) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("epdm_undm_task");
        task.set("month", month);
        task.set("week", week);
        task.set("day", day);
        task.set("hour", hour);
        task.set("minute", minute);
        return DataEngineTaskHelper.needRun(task, "05", "4", "01", "10", "20");
    }

    @Test
    void needRunMatchesStarListsAndSteps() {
        assertTrue(due("*", "?", "*", "*", "*"));
        assertTrue(due("05", "4", "01", "10", "20"));
        assertFalse(due("5", "?", "*", "*", "*"));
        assertTrue(due("*", "?", "*", "09, 10", "*"));
        assertFalse(due("*", "?", "*", "09,11", "*"));
        assertTrue(due("*", "?", "*", "*", "5/15"));
        assertTrue(due("*", "?", "*", "*", "*/10"));
        assertFalse(due("*", "?", "*", "*", "15/15"));
        assertFalse(due("*", "?", "*", "*", "30/5"));
        assertFalse(due(null, "?", "*", "*", "*"));
    }

    @Test
    void keepsFreshMonitorsAndAppendsProgress() {
        EntityStore.get().clear();
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("epdm_undm_task");
        task.set("id", 5L);
        task.set("runstatus", "0");
        DynamicObject old = BusinessDataServiceHelper.newDynamicObject("epdm_undm_tkmonitor");
        old.set("id", 6L);
        old.set("createtime", new Date(System.currentTimeMillis() - 101L * 24 * 3600 * 1000));
        DynamicObject fresh = BusinessDataServiceHelper.newDynamicObject("epdm_undm_tkmonitor");
        fresh.set("id", 7L);
        fresh.set("content", "start");
        fresh.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{task, old, fresh});
        DataEngineTaskHelper.delMonitor();
        DataEngineTaskHelper.updateStatus(5L, "1", 7L, "1", "", "step", new BigDecimal("0.5"));
        DynamicObject m = QueryServiceHelper.queryOne("epdm_undm_tkmonitor", "id,content,percent,runstatus", null);
        assertEquals("7/start\r\nstep/0.5/1", m.getLong("id") + "/" + m.getString("content") + "/"
                + m.getBigDecimal("percent").stripTrailingZeros().toPlainString() + "/" + m.getString("runstatus"));
        assertEquals("1", QueryServiceHelper.queryOne("epdm_undm_task", "runstatus", null).getString("runstatus"));
    }
}
