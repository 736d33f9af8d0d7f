/*
 * Looks up one database link record by id, reading only its url and account columns, and wraps
 * them in an IscTenantInfo for callers that must reach that tenant.
 */
package kd.epm.epbs.common.util.epdm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;

/** Reads the configured database links (epdm_databaselink: url, account). */
public class DatabaselinkHelper {

    /**
     * Only static lookups, so no instances.
     */
    private DatabaselinkHelper() {
    }

    /** The tenant behind the link of that id; an unknown link throws. */
    public static IscTenantInfo getIscTenantInfo(long linkId) {
        // queryOne gives null when no row has that id, which the next check turns into a business
        // error naming the id.
        DynamicObject link = QueryServiceHelper.queryOne(EPDMConstant.DATABASE_LINK_FORM, "id,url,account",
                new QFilter("id", "=", linkId).toArray());
        if (link == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据库连接不存在：%s。",
                    "DatabaselinkHelper_1", "epm-epbs-business"), linkId));
        }
        // The link's account column becomes the tenant's accountId.
        return new IscTenantInfo(link.getString("url"), link.getString("account"));
    }
}
