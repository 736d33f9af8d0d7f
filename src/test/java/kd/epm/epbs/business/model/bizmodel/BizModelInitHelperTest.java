/*
 * Syncs a dimension's members into the cubes that use it through updateOLAPBase. It then builds
 * the cube of business model 33 from its fields and reads it back from OlapServer.dump(). The
 * second part reuses the model cache for model 1 that the MiscRun call left loaded.
 */
package kd.epm.epbs.business.model.bizmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.business.MiscRun;
import kd.bos.olap.server.OlapServer;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/** A business model's cube is created from its fields, and a dimension's members are synced to the cubes that use it. */
class BizModelInitHelperTest {

    @Test
    void syncsMembersAndCreatesCube() throws Exception {
        JSONObject out = MiscRun.run("f4/seed.json", "f4/update.json", "call", BizModelInitHelper.class.getName(), "updateOLAPBase");
        // After the sync, cube 0's Entity list holds all five members.
        assertEquals("[\"E0\",\"E1\",\"E2\",\"E11\",\"E12\"]",
                out.getJSONArray("cubes").getJSONObject(0).getJSONObject("dimensions").getJSONArray("Entity").toJSONString());

        EpbsModelCache modelCache = EpbsModelCacheHelper.get(1L);
        BizModelInitHelper.initBizModelOLAPBase(new BizModelContext(1L, modelCache.getBizModelById(33L), null), modelCache);
        // The new cube is the third in the dump, hence index 2.
        JSONObject c3 = JSON.parseArray(JSON.toJSONString(OlapServer.dump())).getJSONObject(2);
        assertEquals("C3", c3.getString("name"));
        // Each field's dimension becomes a cube dimension with its members, in the order shown.
        assertEquals("{\"Entity\":[\"E0\",\"E11\",\"E12\",\"E1\",\"E2\"],\"Account\":[\"A0\",\"A1\",\"A2\",\"A3\"]}", c3.getJSONObject("dimensions").toJSONString());
        // The amount field gives the FMONEY measure plus a companion FMONEY__src.
        assertEquals("[\"FMONEY\",\"FMONEY__src\"]", c3.getJSONArray("measures").toJSONString());
    }
}
