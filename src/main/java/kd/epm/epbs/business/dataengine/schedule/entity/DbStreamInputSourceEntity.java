/*
 * Describes a streamed database input source with its parameters. Nothing here sets number or
 * type, so both stay null until set.
 */
package kd.epm.epbs.business.dataengine.schedule.entity;

public class DbStreamInputSourceEntity extends InputSourceEntity {

    private static final long serialVersionUID = 1L;

    private DbStreamInputSourceEntityParam params;

    public DbStreamInputSourceEntityParam getParams() {
        return params;
    }

    public void setParams(DbStreamInputSourceEntityParam params) {
        this.params = params;
    }
}
