/*
 * Reports members whose numbers have data in the model's OLAP cubes. It groups the given members
 * by number. For each business model that has a cube and uses the dimension, it opens a connection
 * and selects the dimension, filtered on those numbers with null cells excluded. Each returned
 * number becomes one reference per member id that shares it, labelled with the business model.
 */
package kd.epm.epbs.business.model.memberref;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.util.StringUtils;

/**
 * A member is referenced by the cube of every business model of the dimension that holds cells of the member's
 * number. For a delete every member given is looked at; otherwise shared copies are skipped (their cells are
 * the source's).
 */
public class CubeDataRef implements IMemberRef {

    /**
     * Set before check. It is false by default, which makes check skip shared members.
     */
    private boolean forDelete;

    public void setForDelete(boolean forDelete) {
        this.forDelete = forDelete;
    }

    @Override
    public List<RefBean> check(EpbsModelCache modelCache, long dimensionId, List<MemberBean> members) {
        List<RefBean> refs = new ArrayList<>();
        DimensionBean dimension = modelCache.getDimensionById(dimensionId);
        Map<String, List<Long>> idsByNumber = new HashMap<>();
        for (MemberBean member : members) {
            if (forDelete || !member.isShare()) {
                // Ids are grouped by number because a cell carries only the number. For a delete
                // of member 10 and its shared copy 11, both numbered A, a row with A yields
                // references for both 10 and 11.
                idsByNumber.computeIfAbsent(member.getNumber(), k -> new ArrayList<>()).add(member.getId());
            }
        }
        // When every member is a skipped shared copy, no cube is queried.
        if (idsByNumber.isEmpty()) {
            return refs;
        }
        for (BizModelBean bizModel : modelCache.getBizModelCollection()) {
            // Business models with no cube, or whose dimensions don't include this one, can hold
            // no cell of it.
            if (StringUtils.isEmpty(bizModel.getCube()) || bizModel.getBizModelDimCollection(dimensionId).isEmpty()) {
                continue;
            }
            String msg = String.format(ResManager.loadKDString("业务模型“%s”的数据", "CubeDataRef_1", "epm-epbs-business"),
                    bizModel.getNumber() + " " + bizModel.getNameString());
            try (OlapConnection conn = bizModel.getOlapConnection()) {
                conn.Open();
                SelectCommandInfo query = new SelectCommandInfo();
                query.addDims(new String[]{dimension.getNumber()});
                query.addFilter(dimension.getNumber(), idsByNumber.keySet().toArray(new String[0]));
                query.setExcludeNull(true);
                try (OlapDataReader reader = new OlapCommand(conn, query).executeReader(StringMetadataBuilder.INSTANCE)) {
                    // One slot, because only the dimension column is selected; it is reused for
                    // every row.
                    Object[] row = new Object[1];
                    while (reader.next()) {
                        reader.getValues(row);
                        for (Long id : idsByNumber.getOrDefault(String.valueOf(row[0]), new ArrayList<>())) {
                            refs.add(new RefBean(id, msg));
                        }
                    }
                }
            }
        }
        return refs;
    }
}
