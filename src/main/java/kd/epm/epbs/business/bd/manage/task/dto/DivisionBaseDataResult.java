/*
 * Filled in by the export and import services and returned to the task. total is set before the
 * first batch, and on import saved grows with each batch.
 */
package kd.epm.epbs.business.bd.manage.task.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * What an export or import did: the rows it went through, the rows it saved (import), the URL of the written
 * workbook (export), and the rows it refused.
 */
public class DivisionBaseDataResult {

    private int total;
    private int saved;
    private String url;
    /**
     * Created empty and final, so getErrors never returns null and the import adds refused rows to
     * it directly.
     */
    private final List<String> errors = new ArrayList<>();

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getSaved() {
        return saved;
    }

    public void setSaved(int saved) {
        this.saved = saved;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<String> getErrors() {
        return errors;
    }
}
