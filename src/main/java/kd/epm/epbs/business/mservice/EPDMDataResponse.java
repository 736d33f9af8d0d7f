/*
 * A generic serializable response holding a status code, a message, typed data, an optional pager
 * and an untyped where value. The constructor sets only code and message, so data, pager and where
 * are null until their setters run. Success is decided by the code alone.
 */
package kd.epm.epbs.business.mservice;

import java.io.Serializable;

/**
 * Response of the data services: a code (200 = OK), a message, the data, and the page it is.
 */
public class EPDMDataResponse<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private int code;
    private String message;
    private T data;
    private Pager pager;
    /**
     * Where is held as a plain Object, so its shape is up to whoever sets it.
     */
    private Object where;

    /**
     * The data, pager and where fields are not set here and stay null until their setters are
     * called.
     */
    public EPDMDataResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    /**
     * Only exactly 200 counts as success, so a code such as 201 or 0 is reported as a failure.
     */
    public boolean isSuccess() {
        return code == 200;
    }

    public Pager getPager() {
        return pager;
    }

    public void setPager(Pager pager) {
        this.pager = pager;
    }

    public Object getWhere() {
        return where;
    }

    public void setWhere(Object where) {
        this.where = where;
    }

    /**
     * The page of a result and the total row count, when known.
     */
    public static class Pager implements Serializable, Cloneable {

        private static final long serialVersionUID = 1L;

        /**
         * All three counts default to 0 until they are set.
         */
        private int total;
        private int currPage;
        private int pageSize;

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }

        public int getCurrPage() {
            return currPage;
        }

        public void setCurrPage(int currPage) {
            this.currPage = currPage;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        /**
         * The three ints are copied into a new Pager instead of calling super.clone(), so no
         * CloneNotSupportedException has to be handled. Changing the copy leaves the original
         * untouched.
         */
        @Override
        public Pager clone() {
            Pager p = new Pager();
            p.total = total;
            p.currPage = currPage;
            p.pageSize = pageSize;
            return p;
        }

        @Override
        public String toString() {
            // For example, page 2 of size 50 with 120 rows in total prints
            // "{currPage:2,pageSize:50,total:120}".
            return "{currPage:" + currPage + ",pageSize:" + pageSize + ",total:" + total + "}";
        }
    }
}
