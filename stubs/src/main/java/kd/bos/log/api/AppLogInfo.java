// Stand-in for the host's application operation log record: app, form, operation name, description and time.
package kd.bos.log.api;

import java.io.Serializable;
import java.util.Date;

public class AppLogInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String bizAppID;
    private String bizObjID;
    private String opName;
    private String opDescription;
    private Date opTime;

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public String getBizObjID() {
        return bizObjID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public String getOpDescription() {
        return opDescription;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    public Date getOpTime() {
        return opTime;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }
}
