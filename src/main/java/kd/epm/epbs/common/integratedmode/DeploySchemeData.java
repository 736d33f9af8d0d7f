/*
 * Mutable bean of string fields for the storage scheme in an export. It has the same act, type,
 * month to minute, content and varcfg fields as EPDM_UNDM_TASK. It lacks that class's number,
 * name, statuses, linked model and schedule string. Setters store values as given, with no checks.
 */
package kd.epm.epbs.common.integratedmode;

/**
 * The storage scheme carried in a combo-model export package.
 */
public class DeploySchemeData {
    private String act;
    private String type;
    /**
     * month, week, day, hour and minute are kept as separate strings, with no range or format
     * check here.
     */
    private String month;
    private String week;
    private String day;
    private String hour;
    private String minute;
    private String content;
    /**
     * Held as an opaque string; nothing here reads it.
     */
    private String varcfg;

    public String getAct() {
        return act;
    }

    public void setAct(String act) {
        this.act = act;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getWeek() {
        return week;
    }

    public void setWeek(String week) {
        this.week = week;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getHour() {
        return hour;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public String getMinute() {
        return minute;
    }

    public void setMinute(String minute) {
        this.minute = minute;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getVarcfg() {
        return varcfg;
    }

    public void setVarcfg(String varcfg) {
        this.varcfg = varcfg;
    }
}
