/*
 * Before every test, seed resets OlapServer and loads cube BM01 (Entity x Account, measure FMONEY,
 * three cells) from JSON. Each test then drives OlapServiceHelper with a SQLBuilder or
 * CalculateSQLBuilder. It checks either the rows read back or, through OlapServer.dump, the cells
 * left in the cube.
 */
package kd.epm.epbs.business.olap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.olap.server.OlapServer;
import kd.epm.epbs.business.olap.bean.MDResultSet;
import kd.epm.epbs.business.olap.bean.MDResultSetReader;

/** OlapServiceHelper and MDResultSet on edge cases: a filter of no members, dates in money measures, a delete by like filters only. */
class OlapEdgeCasesTest {

    @BeforeEach
    void seed() {
        OlapServer.reset();
        // Feature.OrderedField keeps the JSON keys in written order. The E1/A1 cell holds its
        // FMONEY as an OADate-form string rather than a number.
        OlapServer.load(JSON.parseObject("{name:'BM01',dimensions:{Entity:['E1','E2'],Account:['A1','A2']},"
                + "measures:['FMONEY'],cells:[{Entity:'E1',Account:'A1',FMONEY:'/OADate(45292)/'},"
                + "{Entity:'E2',Account:'A1',FMONEY:7},{Entity:'E2',Account:'A2',FMONEY:8}]}", Feature.OrderedField));
    }

    @Test
    void zeroMemberFilterGivesNoRows() {
        SQLBuilder sql = new SQLBuilder("BM01");
        sql.addSelectField("Entity");
        // A filter on Account with no members at all must give an empty result rather than act as
        // no filter.
        sql.addFilter("Account");
        MDResultSetReader reader = OlapServiceHelper.queryDataReaderWidthVirtualDim(sql, Collections.singleton("Entity"),
                OlapServiceHelper.getOlapConnection("BM01", 1L));
        assertFalse(reader.next());
    }

    @Test
    void moneyDatesOfMeasuresNamedByTheCubeAreConverted() {
        SQLBuilder sql = new SQLBuilder("BM01");
        sql.setModelId(1L);
        sql.addSelectField("Entity");
        // The measures are the ones the cube itself reports. With these and the true flag,
        // queryData turns E1's OADate-form FMONEY into the date-time text asserted below.
        sql.addMeasures(OlapServiceHelper.getCubeMeasures(1L, "BM01").toArray(new String[0]));
        sql.addFilter("Entity", "E1");
        MDResultSet rs = OlapServiceHelper.queryData(sql, true);
        rs.next();
        assertEquals("2024-01-01T00:00:00", rs.getOriginalValue("FMONEY"));
    }

    @Test
    void likeOnlyDeleteWithoutEngineLikeIsRefused() {
        CalculateSQLBuilder delete = new CalculateSQLBuilder("BM01");
        delete.setModelId(1L);
        List<QFilter> likes = Collections.singletonList(new QFilter("Entity", "like", "E1%"));
        // The only filter is a like filter and the flag argument is true, so deleteData must throw
        // KDBizException instead of removing cells.
        assertThrows(KDBizException.class, () -> OlapServiceHelper.deleteData(delete, Collections.singleton("FMONEY"), true, likes));
        // All three cells are still present, so the refusal happened before anything was deleted.
        assertEquals(3, ((List<Map<String, Object>>) OlapServer.dump().get(0).get("cells")).size());
    }
}
