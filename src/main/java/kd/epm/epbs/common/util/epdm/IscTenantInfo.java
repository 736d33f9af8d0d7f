/*
 * An immutable, serializable pair of a server URL and an account id, built by DatabaselinkHelper
 * from a database link row and only read afterwards.
 */
package kd.epm.epbs.common.util.epdm;

import java.io.Serializable;

/** The tenant a database link reaches: its server address and account (data center). */
public class IscTenantInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String url;
    private final String accountId;

    public IscTenantInfo(String url, String accountId) {
        this.url = url;
        this.accountId = accountId;
    }

    public String getUrl() {
        return url;
    }

    public String getAccountId() {
        return accountId;
    }
}
