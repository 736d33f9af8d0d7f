/*
 * Runs the SampleTask subclass of AbstractEpbsTask in task mode and checks the reported JobResult.
 * When executeJob returns, the report carries the job's own code and message. When executeJob
 * throws, it carries code 500 with the exception's message. The progress reports are checked to
 * reach 100 percent on success.
 */
package kd.epm.epbs.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.business.MiscRun;
import kd.bos.context.RequestContext;
import kd.epm.epbs.common.util.job.JobResult;

/** The task reports {"result": JobResult}: the job's own result, or "500" with the failure's message. */
class AbstractEpbsTaskTest {

    /** A task as a calling module hands one in. */
    public static class SampleTask extends AbstractEpbsTask {
        @Override
        protected JobResult executeJob(RequestContext requestContext, Map<String, Object> map) {
            // Only Boolean true fails the job; the string "true" or a missing flag lets it run.
            if (Boolean.TRUE.equals(map.get("fail"))) {
                throw new IllegalStateException("no model " + map.get("name"));
            }
            return new JobResult("200", "built " + map.get("name"));
        }
    }

    @Test
    void reportsResultOfJobOrItsFailure() throws Exception {
        JSONObject ok = MiscRun.run(null, "h17/input.json", "task", SampleTask.class.getName());
        assertEquals("built plan", ok.getJSONObject("result").getJSONObject("result").getString("message"));
        // The second progress report says 100 percent once the job has finished.
        assertEquals(100, ok.getJSONArray("progress").getJSONObject(1).getIntValue("percent"));
        JSONObject failed = MiscRun.run(null, "h17/fail.json", "task", SampleTask.class.getName()).getJSONObject("result").getJSONObject("result");
        assertEquals("500", failed.getString("code"));
        assertEquals("no model plan", failed.getString("message"));
    }
}
