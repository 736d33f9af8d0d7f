/*
 * Loads model 1 from the f7 seed, then creates the consolidation for view group 103 and checks
 * what it adds. It adds a FromEntity dimension and a Route dimension, views alongside the entity
 * view group, and member trees holding the entity members. tree() renders each member row as
 * longnumber, dseq and leaf flag, ordered by level and then dseq.
 */
package kd.epm.epbs.business.model.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.epm.epbs.business.MiscRun;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/** A consolidated entity view group gets its From dimension and the Route dimension, views and members. */
class ConsolidationServiceHelperTest {

    @Test
    void createsCompanionDimensions() throws Exception {
        MiscRun.run("f7/seed.json", "f7/model.json", "call", EpbsModelCacheHelper.class.getName(), "get");
        ConsolidationServiceHelper.createConsolidation(EpbsModelCacheHelper.get(1L), 103L);

        // In dseq order, the existing Entity dimension comes first, followed by the two created
        // ones.
        assertEquals("Entity:组织,FromEntity:来源组织,Route:Route", QueryServiceHelper.query("epbs_dimension", "number,name", null, "dseq")
                .stream().map(d -> d.getString("number") + ":" + d.getLocaleString("name").getLocaleValue()).collect(Collectors.joining(",")));
        // These are the views for entity dimension 11 after creation.
        assertEquals("G1,FromG1,EG1,EntityG1", QueryServiceHelper.query("epbs_struct_view", "number",
                new QFilter("entitydimension", "=", 11L).toArray()).stream().map(v -> v.getString("number")).collect(Collectors.joining(",")));
        // Each new tree has a non-leaf root named after its dimension, with E0, E1 and E2 under it
        // as leaves numbered 1 to 3.
        assertEquals("FromEntity:1:false,FromEntity!E0:1:true,FromEntity!E1:2:true,FromEntity!E2:3:true", tree("epbs_frommembertree"));
        assertEquals("Route:1:false,Route!E0:1:true,Route!E1:2:true,Route!E2:3:true", tree("epbs_routemembertree"));
    }

    private static String tree(String entity) {
        return QueryServiceHelper.query(entity, "longnumber,dseq,isleaf", null, "level,dseq").stream()
                .map((DynamicObject m) -> m.getString("longnumber") + ":" + m.getInt("dseq") + ":" + m.getBoolean("isleaf"))
                .collect(Collectors.joining(","));
    }
}
