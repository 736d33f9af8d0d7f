// Stand-ins for the member picker services ("MemberF7Service") of the apps that own the pickers (eb, emr, bcm):
// each names its picker form and hands the request back as the form's parameters.
package host;

import java.util.LinkedHashMap;
import java.util.Map;

public class MemberF7Services {

    private final String app;

    MemberF7Services(String app) {
        this.app = app;
    }

    public Map<String, Object> openSingleF7(Map<String, Object> params) {
        return open(params, app + "_memberf7");
    }

    public Map<String, Object> openMultiF7(Map<String, Object> params) {
        return open(params, app + "_multimemberf7");
    }

    private Map<String, Object> open(Map<String, Object> params, String formId) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("formId", formId);
        r.put("caption", app + " members");
        r.put("customParams", new LinkedHashMap<>(params));
        r.put("paramKey", "srcApp");
        r.put("paramValue", app);
        return r;
    }

    public static class Eb extends MemberF7Services {
        public Eb() {
            super("eb");
        }
    }

    public static class Emr extends MemberF7Services {
        public Emr() {
            super("emr");
        }
    }

    public static class Bcm extends MemberF7Services {
        public Bcm() {
            super("bcm");
        }
    }
}
