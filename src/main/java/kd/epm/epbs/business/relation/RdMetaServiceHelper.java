/*
 * Checks a relational business model's table against one of its dimensions. syncDimStruct reads
 * the table's column names once. Then, for each field of the dimension whose first view belongs to
 * the group, it demands a matching column and throws KDBizException naming the model, table and
 * field when that column is missing. Nothing is created or altered here.
 */
package kd.epm.epbs.business.relation;

import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

/**
 * Table metadata of relational business models.
 */
public class RdMetaServiceHelper {

    private RdMetaServiceHelper() {
    }

    /**
     * A relational business model keeps a dimension's members as plain values in its own column, so
     * the structure to keep in step is that column: each field of the dimension whose views are in
     * the view group must have its column in the model's table. A missing column is refused.
     */
    public static void syncDimStruct(EpbsModelCache modelCache, BizModelBean bizModel, long dimId, long groupId) {
        String table = bizModel.getCube();
        // When there is no table name, or the table does not exist in the app's database route,
        // there is nothing to check and the call returns quietly.
        if (table == null || table.isEmpty() || !DB.exitsTable(modelCache.getAppDBRoute(), table)) {
            return;
        }
        List<String> columns = DB.getColumnNames(modelCache.getAppDBRoute(), table);
        for (IBizModelDim dim : bizModel.getBizModelDimCollection(dimId)) {
            List<Long> viewIds = dim.getViewIds();
            // Only the first view id decides the group, and a field with no views is skipped.
            if (viewIds.isEmpty() || modelCache.getViewById(viewIds.get(0)).getGroupId() != groupId) {
                continue;
            }
            String field = dim.getDbFieldName();
            // Column names are lowercased with Locale.ROOT before the compare, so a table column
            // FENTITY matches the field fentity whatever the default locale is.
            if (columns.stream().noneMatch(c -> c.toLowerCase(Locale.ROOT).equals(field))) {
                throw new KDBizException(String.format(ResManager.loadKDString("业务模型“%1$s”的库表“%2$s”缺少字段“%3$s”。",
                        "RdMetaServiceHelper_1", "epm-epbs-business"), bizModel.getNumber(), table, field));
            }
        }
    }
}
