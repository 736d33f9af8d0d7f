/*
 * A plain bean for one row of the epbs_olap_log_trace entity. TraceOpLogService copies each
 * property into the column of the same name and generates the row id at save. The row records who
 * ran an OLAP operation, when it ran, under which trace, and what was done to which target.
 */
package kd.epm.epbs.business.log.trace;

import java.io.Serializable;
import java.util.Date;

/**
 * One saved OLAP trace-op log row.
 */
public class TraceOpLog implements Serializable {

    private static final long serialVersionUID = 1L;

    private String username;
    /**
     * Primitive, so an unset user id is saved as 0, while an unset uniqueid stays null.
     */
    private long userid;
    /**
     * The trace id as text; queries go through uniqueid instead, which TraceOpLogService derives
     * from a numeric trace id.
     */
    private String traceid;
    private String opname;
    private String opdesc;
    private Date opdate;
    private String detail;
    /**
     * The column queryTraceOpLogByTraceid filters on; for example, trace id "42" finds the rows
     * whose uniqueid is 42.
     */
    private Long uniqueid;
    private String extinfo;
    /**
     * Plain text, unlike the typed operation and target values in OlapOpInfo.
     */
    private String optype;
    private String optarget;
    private String optargetnum;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public long getUserid() {
        return userid;
    }

    public void setUserid(long userid) {
        this.userid = userid;
    }

    public String getTraceid() {
        return traceid;
    }

    public void setTraceid(String traceid) {
        this.traceid = traceid;
    }

    public String getOpname() {
        return opname;
    }

    public void setOpname(String opname) {
        this.opname = opname;
    }

    public String getOpdesc() {
        return opdesc;
    }

    public void setOpdesc(String opdesc) {
        this.opdesc = opdesc;
    }

    public Date getOpdate() {
        return opdate;
    }

    public void setOpdate(Date opdate) {
        this.opdate = opdate;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public Long getUniqueid() {
        return uniqueid;
    }

    public void setUniqueid(Long uniqueid) {
        this.uniqueid = uniqueid;
    }

    public String getExtinfo() {
        return extinfo;
    }

    public void setExtinfo(String extinfo) {
        this.extinfo = extinfo;
    }

    public String getOptype() {
        return optype;
    }

    public void setOptype(String optype) {
        this.optype = optype;
    }

    public String getOptarget() {
        return optarget;
    }

    public void setOptarget(String optarget) {
        this.optarget = optarget;
    }

    public String getOptargetnum() {
        return optargetnum;
    }

    public void setOptargetnum(String optargetnum) {
        this.optargetnum = optargetnum;
    }
}
