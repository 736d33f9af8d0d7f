/*
 * Holds one datasource's address and login as fixed fields. Its id is set after construction and
 * stays null for the fallback that points at the platform's own server.
 */
package kd.epm.epbs.common.ds;

import java.io.Serializable;

/**
 * Where the OLAP server of a datasource is and how to log in; a null address means the
 * platform's own server.
 */
public class DatasourceModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String dataConnect;
    private final String username;
    /**
     * Holds the password as it is kept in the datasource row; it is not decrypted here.
     */
    private final String password;
    /**
     * This field is not final because the cache sets it from the datasource row's id after the
     * model is built.
     */
    private Long id;

    public DatasourceModel(String dataConnect, String username, String password) {
        this.dataConnect = dataConnect;
        this.username = username;
        this.password = password;
    }

    public String getDataConnect() {
        return dataConnect;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
