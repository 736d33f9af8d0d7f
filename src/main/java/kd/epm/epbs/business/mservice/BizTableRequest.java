/*
 * A query request naming one table, with an optional link and route that are read and written
 * through plain accessors. It is built from JSON through the annotated constructor.
 */
package kd.epm.epbs.business.mservice;

import com.alibaba.fastjson.annotation.JSONCreator;
import com.alibaba.fastjson.annotation.JSONField;

/**
 * Query request on a table of a data source: the table, the configured link (none = the route's
 * own data source) and the route.
 */
public class BizTableRequest extends BizDataModelRequest {

    private static final long serialVersionUID = 1L;

    private String table;
    private String link;
    private String dbRout;

    /**
     * fastjson builds the request through this constructor, passing it the JSON "table" property.
     * Link and dbRout stay null until their setters run.
     */
    @JSONCreator
    public BizTableRequest(@JSONField(name = "table") String table) {
        super();
        this.table = table;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getDbRout() {
        return dbRout;
    }

    public void setDbRout(String dbRout) {
        this.dbRout = dbRout;
    }
}
