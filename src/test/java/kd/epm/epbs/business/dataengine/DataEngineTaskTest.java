/*
 * Covers the storage-scheme data engine four ways. First comes a full scheduled run from the c3
 * seed, with retries and monitor rows. Next, scheme runs are started directly on the e seed with
 * whole, variable and merge storage. A table-driven check of the schedule matcher and a check of
 * monitor cleanup and progress appends follow. Tables are read back through host.Database, and
 * entities through the dump or the query helpers.
 */
package kd.epm.epbs.business.dataengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Database;
import host.EntityStore;
import kd.epm.epbs.business.MiscRun;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.epdm.EpdmUndmTaskActEnum;
import kd.epm.epbs.common.enums.epdm.StorageTypeEnum;

/** The scheduled storage-scheme tasks, their retried attempts and monitor rows, and the schedule check. */
class DataEngineTaskTest {

    /** At 10:20 only T11 ("5/15") is due; both its attempts fail, so it is disabled (noted on the last attempt); the old monitor row goes. */
    @Test
    void runsDueTaskWithRetriesAndMonitorRows() throws Exception {
        // No input file: the task runs on the seed's data and clock.
        JSONObject out = MiscRun.run("c3/seed.json", null, "task", DataEngineTask.class.getName());
        JSONObject entities = out.getJSONObject("entities");
        JSONArray monitors = entities.getJSONArray("epdm_undm_tkmonitor");
        // The two remaining monitor rows are the two attempts; the seeded old row has been
        // removed.
        assertEquals(2, monitors.size());
        int notices = 0;
        for (int i = 0; i < monitors.size(); i++) {
            JSONObject m = monitors.getJSONObject(i);
            assertEquals(11L, m.getLongValue("task_id"));
            // Each failed attempt leaves runstatus "0".
            assertEquals("0", m.getString("runstatus"));
            assertTrue(m.getString("content").endsWith("任务执行失败"), m.getString("content"));
            // Exactly one attempt may carry the auto-disable notice.
            notices += m.getString("err").contains("已经自动禁用") ? 1 : 0;
        }
        assertEquals(1, notices);
        // the newest monitor row, where the notice goes, is the last attempt's
        assertTrue(monitors.getJSONObject(1).getString("err").contains("已经自动禁用"));
        // TreeMap orders by id so the expected string is stable; each value is depstatus followed
        // by runstatus.
        Map<Long, String> dep = new TreeMap<>();
        JSONArray tasks = entities.getJSONArray("epdm_undm_task");
        for (int i = 0; i < tasks.size(); i++) {
            dep.put(tasks.getJSONObject(i).getLong("id"), tasks.getJSONObject(i).getString("depstatus")
                    + tasks.getJSONObject(i).getString("runstatus"));
        }
        // Task 11 reads "00"; tasks 12 and 13 read "30".
        assertEquals("{11=00, 12=30, 13=30}", dep.toString());
    }

    /**
     * On the combo seed: the combo model's scheme run whole (no business model: its table is cleared and written);
     * a scheme into the relational business model RM1 (a request) replaces the rows of v_ent = E1, E2. Merges
     * fail in both (no business model; not on a relational one) and keep the rows.
     */
    @Test
    void runsSchemeTasksWithAndWithoutRequest() throws Exception {
        // The first run goes through the host's "call" mode with combo.json's arguments.
        MiscRun.run("e/seed.json", "c3/combo.json", "call", DataEngineTaskHelper.class.getName(), "startTaskJob");
        // The expected rows use rows() format: values separated by spaces, rows ended by ", ".
        String combo = "ann 130 65 260, bob 50 50 100, ";
        assertEquals(combo, rows("select fmanager2, famountsum1, famountdiv1, fdouble from t_epdm_cmb1 order by 1"));
        DynamicObject m = QueryServiceHelper.queryOne("epdm_undm_tkmonitor", "runstatus,content", null);
        // The monitor log lists each stage separated by \r\n, with a final \n before the JSON.
        assertTrue(m.getString("content").startsWith("任务启动成功\r\n变量条件：\r\n清除历史数据完成\r\n构建查询任务完成\r\n任务执行完成\nJSON:"));
        // On success the monitor and the task both end with runstatus "2".
        assertEquals("2 2", m.getString("runstatus") + " " + QueryServiceHelper.queryOne("epdm_undm_task", "runstatus", null).getString("runstatus"));
        // An entity column is added so the merge has one, yet it still fails for lack of a
        // business model and the rows stay.
        Database.execute("alter table t_epdm_cmb1 add fentity varchar(50) default 'E1'", null);
        run("c3/combo.json", StorageTypeEnum.merge);
        assertEquals(combo, rows("select fmanager2, famountsum1, famountdiv1, fdouble from t_epdm_cmb1 order by 1"));
        // Variable storage replaces the RM1 rows of the listed entities E1 and E2.
        run("c3/rm1.json", StorageTypeEnum.variable);
        String rm1 = "E1 N 100, E1 S 50, E2 N 30, E2 S 5, ";
        assertEquals(rm1, rows("select fentity, faccount, famount from t_rm1 order by 1, 2"));
        // The merge on the relational model is refused and leaves the RM1 rows as they were.
        run("c3/rm1.json", StorageTypeEnum.merge);
        assertEquals(rm1, rows("select fentity, faccount, famount from t_rm1 order by 1, 2"));
        List<String> errs = new ArrayList<>();
        // Ordering by id gives the four runs in order; all four end with runstatus "2", and only
        // the two merges carry an error text.
        QueryServiceHelper.query("epdm_undm_tkmonitor", "runstatus,err", null, "id").forEach(r -> errs.add(r.getString("runstatus") + r.getString("err")));
        assertEquals("[2, 2业务模型不存在或者未启用。, 2, 2关系模型暂时不支持数据合并。]", errs.toString());
    }

    private static void run(String args, StorageTypeEnum type) throws Exception {
        // The args file is a JSON array; only elements 1 and 2 are passed, with task id 95 and a
        // one-off run.
        JSONArray a = JSON.parseArray(new String(Files.readAllBytes(Paths.get("src/test/resources/jobs/" + args)), StandardCharsets.UTF_8));
        DataEngineTaskHelper.startTaskJob(95L, a.getString(1), a.getString(2), EpdmUndmTaskActEnum.ONCE, type);
    }

    private static String rows(String sql) {
        StringBuilder b = new StringBuilder();
        for (Object[] row : Database.query(sql, null).rows) {
            for (Object v : row) {
                // BigDecimals are stripped of trailing zeros, so 130.00 prints as 130. A row (ann,
                // 130.00, 65, 260) becomes "ann 130 65 260, ".
                b.append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v).append(' ');
            }
            // This drops the last space before the row separator.
            b.setLength(b.length() - 1);
            b.append(", ");
        }
        return b.toString();
    }

    /**
     * Builds an unsaved task holding only the schedule fields and asks whether it is due at month
     * "05", week "4", day "01", hour "10" and minute "20".
     */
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
        // "*" matches any value; "?" for week matches too.
        assertTrue(due("*", "?", "*", "*", "*"));
        assertTrue(due("05", "4", "01", "10", "20"));
        // "5" does not match "05": the fields are compared as text, not as numbers.
        assertFalse(due("5", "?", "*", "*", "*"));
        // A list matches if any entry matches; a space after the comma is tolerated. "09,11" has
        // no 10 and fails.
        assertTrue(due("*", "?", "*", "09, 10", "*"));
        assertFalse(due("*", "?", "*", "09,11", "*"));
        assertTrue(due("*", "?", "*", "*", "5/15"));
        assertTrue(due("*", "?", "*", "*", "*/10"));
        // 15/15 gives 15, 30 and 45, missing 20; 30/5 starts after 20.
        assertFalse(due("*", "?", "*", "*", "15/15"));
        assertFalse(due("*", "?", "*", "*", "30/5"));
        // A null field means never due.
        assertFalse(due(null, "?", "*", "*", "*"));
    }

    @Test
    void keepsFreshMonitorsAndAppendsProgress() {
        // The store is cleared so the single-row queries below see only these rows.
        EntityStore.get().clear();
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("epdm_undm_task");
        task.set("id", 5L);
        task.set("runstatus", "0");
        DynamicObject old = BusinessDataServiceHelper.newDynamicObject("epdm_undm_tkmonitor");
        old.set("id", 6L);
        // One monitor row is 101 days old and the other is fresh; delMonitor must remove only the
        // old one.
        old.set("createtime", new Date(System.currentTimeMillis() - 101L * 24 * 3600 * 1000));
        DynamicObject fresh = BusinessDataServiceHelper.newDynamicObject("epdm_undm_tkmonitor");
        fresh.set("id", 7L);
        fresh.set("content", "start");
        fresh.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{task, old, fresh});
        DataEngineTaskHelper.delMonitor();
        // Task 5's runstatus becomes "1". Monitor 7 gets "step" appended after \r\n, percent 0.5
        // and runstatus "1".
        DataEngineTaskHelper.updateStatus(5L, "1", 7L, "1", "", "step", new BigDecimal("0.5"));
        DynamicObject m = QueryServiceHelper.queryOne("epdm_undm_tkmonitor", "id,content,percent,runstatus", null);
        assertEquals("7/start\r\nstep/0.5/1", m.getLong("id") + "/" + m.getString("content") + "/"
                + m.getBigDecimal("percent").stripTrailingZeros().toPlainString() + "/" + m.getString("runstatus"));
        assertEquals("1", QueryServiceHelper.queryOne("epdm_undm_task", "runstatus", null).getString("runstatus"));
    }
}
