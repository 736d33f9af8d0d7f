// Stand-in for the host's background task: the host calls execute; progress and custom data fed back are
// kept so that the runner can print them; stop() ends the task with "TASK_STOPED_BY_USER".
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    private final List<Map<String, Object>> progress = new ArrayList<>();
    private final Map<String, Object> customData = new LinkedHashMap<>();
    private volatile boolean stopRequested;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public void feedbackProgress(int percent) {
        feedbackProgress(percent, null, null);
    }

    public void feedbackProgress(int percent, String message, Map<String, Object> data) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("percent", percent);
        p.put("message", message);
        p.put("data", data);
        progress.add(p);
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        customData.putAll(data);
    }

    public boolean isStop() {
        return stopRequested;
    }

    public void stop() throws KDException {
        stopRequested = true;
        throw new KDException(new ErrorCode("TASK_STOPED_BY_USER", "task stopped by user"));
    }

    public List<Map<String, Object>> getProgress() {
        return progress;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }
}
