package host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** Runs host.Main as the command line does, on files under src/test/resources/jobs, and reads its JSON. */
public final class Runs {

    private Runs() {
    }

    public static JSONObject run(String... args) throws Exception {
        for (int i = 0; i < args.length; i++) {
            if (args[i].endsWith(".json")) {
                args[i] = "src/test/resources/jobs/" + args[i];
            }
        }
        return JSON.parseObject(Main.run(args));
    }
}
