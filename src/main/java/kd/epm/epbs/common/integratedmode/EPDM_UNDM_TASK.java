/*
 * Mutable bean for one storage scheme row. Every field is set and read as given, and the only
 * logic is isRunAsVar, which reads type. The timing is held twice: as separate month, week, day,
 * hour and minute strings, and as the single schedule string. Nothing here keeps the two in step.
 * DeploySchemeData carries the same timing fields in an export package.
 */
package kd.epm.epbs.common.integratedmode;

import kd.epm.epbs.common.enums.epdm.StorageTypeEnum;

/**
 * A storage (materialization) scheme row of epdm_undm_task: how and when the model's flow is run into
 * its table. act "2" runs once, else on the schedule; type is the storage type ("2" = by variable).
 */
public class EPDM_UNDM_TASK {
    private String number;
    private String name;
    private String act;
    private String type;
    private String varcfg;
    /**
     * The run and deploy statuses are free strings; nothing in this class checks or changes them.
     */
    private String runstatus;
    private String depstatus;
    private String content;
    /**
     * Boxed Long, so it is null until set.
     */
    private Long linkmodelid;
    private String month;
    private String week;
    private String day;
    private String hour;
    private String minute;
    private String schedule;

    /** True when the scheme materializes by variable conditions. */
    public boolean isRunAsVar() {
        // equals is called on the enum's value, so a null type gives false instead of throwing.
        // The match is exact, so only the same string counts.
        return StorageTypeEnum.variable.getValue().equals(type);
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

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

    public String getVarcfg() {
        return varcfg;
    }

    public void setVarcfg(String varcfg) {
        this.varcfg = varcfg;
    }

    public String getRunstatus() {
        return runstatus;
    }

    public void setRunstatus(String runstatus) {
        this.runstatus = runstatus;
    }

    public String getDepstatus() {
        return depstatus;
    }

    public void setDepstatus(String depstatus) {
        this.depstatus = depstatus;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Long getLinkmodelid() {
        return linkmodelid;
    }

    public void setLinkmodelid(Long linkmodelid) {
        this.linkmodelid = linkmodelid;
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

    public String getSchedule() {
        return schedule;
    }

    public void setSchedule(String schedule) {
        this.schedule = schedule;
    }
}
