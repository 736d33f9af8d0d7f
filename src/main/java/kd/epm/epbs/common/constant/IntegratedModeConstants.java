/*
 * Groups three enums in a class that cannot be instantiated. The constant names themselves are the
 * text exchanged with the page, so renaming a constant changes the messages.
 */
package kd.epm.epbs.common.constant;

/**
 * Message names exchanged with the integrated-mode designer page, and the keys of the calculated-field
 * form's parameters.
 */
public class IntegratedModeConstants {

    private IntegratedModeConstants() {
    }

    /** Requests of the page, answered under the same name. */
    public enum RequestType {
        EVENT_TREE_INIT, EVENT_QUERY_TABLE_INFO, EVENT_CALC_FIELD, EVENT_F7
    }

    /** Messages the back end sends unasked. */
    public enum ResponseType {
        DATA_INIT
    }

    /** Parameter keys of the calculated-field (analysis function) form. */
    public enum EpdmAnalysisFuncEnum {
        modelid, field, script, returntype, fieldname;

        /**
         * The constants are lower case, so name() already equals the parameter key: modelid.s()
         * gives "modelid".
         */
        public String s() {
            return name();
        }
    }
}
