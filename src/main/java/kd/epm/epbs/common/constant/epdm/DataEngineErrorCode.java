/*
 * The codes are strings, not ints, so compare them with equals. The private constructor blocks
 * instances. Match on the constant itself rather than on its name, because the two texts differ.
 */
package kd.epm.epbs.common.constant.epdm;

/**
 * Error codes of the data engine and the model data services; each is a numeric string.
 */
public final class DataEngineErrorCode {

    public static final String CUD_1001 = "11001";
    public static final String DBQ_1002 = "12002";
    public static final String DBQ_1003 = "12003";
    public static final String DEL_1000 = "13000";
    public static final String DEL_1001 = "13001";
    public static final String DS_1004 = "14004";
    public static final String FUNC_1000 = "15000";
    public static final String INPUT_1000 = "16000";
    public static final String ODS_1000 = "17000";
    public static final String RDS_1000 = "18000";
    public static final String SAVE_1000 = "19000";
    public static final String UPSERT_1000 = "20000";
    public static final String UPSERT_1001 = "20001";
    public static final String UPSERT_1002 = "20002";
    public static final String UPSERT_1003 = "20003";

    private DataEngineErrorCode() {
    }
}
