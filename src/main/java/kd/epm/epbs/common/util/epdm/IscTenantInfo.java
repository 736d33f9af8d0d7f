package kd.epm.epbs.common.util.epdm;

import java.io.Serializable;

/** The tenant a database link reaches: its server address, account (data center) and user. */
public class IscTenantInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String url;
    private final String accountId;
    private final String user;

    public IscTenantInfo(String url, String accountId, String user) {
        this.url = url;
        this.accountId = accountId;
        this.user = user;
    }

    public String getUrl() {
        return url;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getUser() {
        return user;
    }
}
