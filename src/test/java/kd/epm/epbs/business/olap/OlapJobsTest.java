/*
 * Exercises OlapServiceHelper, OlapVersionHelper and OlapCustomServiceHelper against cube BM01,
 * which seed reloads from CUBE before every test so each test starts from the same three cells.
 * Writes and deletes are checked through cell, which scans the first cube's cells in
 * OlapServer.dump. Reads are checked through MDResultSet.asMap or an MDResultSetReader. Model id 1
 * is passed throughout. The tests cover data checks by member, cell writes, compute expressions,
 * schema changes, metadata and version lookups, ad-hoc reads and parent aggregation.
 */
package kd.epm.epbs.business.olap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.metadata.OlapDataTypes;
import kd.bos.olap.server.OlapServer;
import kd.epm.epbs.business.olap.bean.MDResultSet;
import kd.epm.epbs.business.olap.bean.MDResultSetReader;
import kd.epm.epbs.business.olap.exception.MDQueryException;
import kd.epm.epbs.common.util.Tuple;

/** The cube services on a seeded cube BM01 (Entity x Account x Year; FMONEY, FNOTE). */
class OlapJobsTest {

    /**
     * Only E1 and E2 hold data, which leaves E0 free for aggregation and E3 free for writes. The
     * config entries are what getConfigItemByName reads, and only E2/A1 has an FNOTE.
     */
    static final String CUBE = "{name:'BM01',dimensions:{Entity:['E0','E1','E2','E3'],Account:['A1','A2'],Year:['FY2024']},"
            + "measures:['FMONEY','FNOTE'],config:[{name:'pagesize',value:'500'},{name:'timeout',value:'60'}],cells:["
            + "{Entity:'E1',Account:'A1',Year:'FY2024',FMONEY:100},{Entity:'E1',Account:'A2',Year:'FY2024',FMONEY:50},"
            + "{Entity:'E2',Account:'A1',Year:'FY2024',FMONEY:30,FNOTE:'checked'}]}";

    @BeforeEach
    void seed() {
        OlapServer.reset();
        OlapServer.load(JSON.parseObject(CUBE, Feature.OrderedField));
    }

    /**
     * Returns the measure from the first cell matching entity and account; Year is not compared
     * because the cube has one year. Null means there is no such cell or no value for that
     * measure. For example, cell("E2", "A1", "FNOTE") gives checked on the loaded cube.
     */
    static Object cell(String entity, String account, String measure) {
        for (Map<String, Object> c : (List<Map<String, Object>>) OlapServer.dump().get(0).get("cells")) {
            if (entity.equals(c.get("Entity")) && account.equals(c.get("Account"))) {
                return c.get(measure);
            }
        }
        return null;
    }

    @Test
    void membersReferencedByCubeData() {
        // Only members occurring in cube data come back. E1 has cells, E3 has none and E9 is not a
        // member, so the map holds E1 alone.
        Map<String, Boolean> used = OlapServiceHelper.judgeExistMDDataByMember("BM01", "Entity",
                new HashSet<>(Arrays.asList("E1", "E3", "E9")), 1L, null, false);
        assertEquals(Collections.singletonMap("E1", true), used);
        // An empty member set yields an empty map rather than null.
        assertTrue(OlapServiceHelper.judgeExistMDDataByMember("BM01", "Entity", new HashSet<>(), 1L, null, false).isEmpty());
    }

    @Test
    void writeCellsWithTrace() {
        SaveCommandInfo info = new SaveCommandInfo();
        info.addDimensions("Entity", "Account", "Year");
        info.setMeasures("FMONEY", "FNOTE");
        CellSet cells = new CellSet(new String[]{"Entity", "Account", "Year"}, new String[]{"FMONEY", "FNOTE"});
        // This value has 19 decimal places and is stored with 15, so 0.1234567890123456789 becomes
        // 0.123456789012346 as asserted below.
        cells.set(new String[]{"E3", "A1", "FY2024"}, "FMONEY", new BigDecimal("0.1234567890123456789"));
        // Writing null to the existing E1/A2 FMONEY clears it, so the later lookup returns null.
        cells.set(new String[]{"E1", "A2", "FY2024"}, "FMONEY", null);
        cells.set(new String[]{"E3", "A1", "FY2024"}, "FNOTE", "new");
        // A non-empty cell set gives a non-null result.
        assertNotNull(OlapServiceHelper.saveData("BM01", 1L, info, cells, false, false, null));
        assertEquals(new BigDecimal("0.123456789012346"), cell("E3", "A1", "FMONEY"));
        assertEquals("new", cell("E3", "A1", "FNOTE"));
        assertNull(cell("E1", "A2", "FMONEY"));
        // saveData records a traceId in the command info's extended properties.
        assertNotNull(info.getExtProperties().get("traceId"));
        // an empty cell set writes nothing and gives no verify result
        assertNull(OlapServiceHelper.saveData("BM01", 1L, info, new CellSet(new String[]{"Entity"}, new String[]{"FMONEY"}),
                false, false, null));
    }

    @Test
    void computeAndDeleteByCompute() {
        CalculateSQLBuilder calc = new CalculateSQLBuilder("BM01");
        calc.setModelId(1L);
        // The first expression sets A2 to A1 times 2 per entity, so E1/A2 goes from 50 to 200. The
        // second sets E3 to E1 divided by E2, so for A1 it is 100 / 30 = 3.3333…
        calc.setComputeExpressions("Account@A2 = Account@A1 * 2", "Entity@E3 = div(Entity@E1, Entity@E2, null)");
        OlapServiceHelper.saveData(calc);
        assertEquals(new BigDecimal("200"), cell("E1", "A2", "FMONEY"));
        // The quotient is truncated to four places and compared with compareTo, so the check does
        // not depend on how many places the division keeps.
        assertEquals(0, new BigDecimal("3.3333").compareTo(((BigDecimal) cell("E3", "A1", "FMONEY")).setScale(4, RoundingMode.DOWN)));
        CalculateSQLBuilder delete = new CalculateSQLBuilder("BM01");
        delete.setModelId(1L);
        delete.addFilter("Entity", "E1");
        // With only an Entity filter, FMONEY is removed from every E1 cell while E2/A1 keeps its
        // 30.
        OlapServiceHelper.deleteData(delete, Collections.singleton("FMONEY"), false);
        assertNull(cell("E1", "A1", "FMONEY"));
        assertEquals(new BigDecimal("30"), cell("E2", "A1", "FMONEY"));
        // An expression with no assignment is rejected with IllegalArgumentException when saved.
        calc.setComputeExpressions("Account@A2");
        assertThrows(IllegalArgumentException.class, () -> OlapServiceHelper.saveData(calc));
    }

    @Test
    void cubeSchema() {
        OlapServiceHelper.createMeasureSchemes("BM01", 1L, OlapDataTypes.integer, "FQTY", null);
        // E1 already exists, so the batch must accept the duplicate while adding E4.
        OlapServiceHelper.batchCreateMembers(1L, "BM01", "Entity", new HashSet<>(Arrays.asList("E4", "E1")));
        OlapServiceHelper.createAggShieldRuleBlackList(1L, "BM01", "noYear", Collections.singletonList("Year"));
        // Creating the same shield rule a second time must not throw; existAggShieldRule then
        // finds it.
        OlapServiceHelper.createAggShieldRuleBlackList(1L, "BM01", "noYear", Collections.singletonList("Year"));
        assertTrue(OlapServiceHelper.getCubeMeasures(1L, "BM01").contains("FQTY"));
        assertTrue(Arrays.asList(OlapServiceHelper.getMembers(1L, "BM01", "Entity")).contains("E4"));
        assertTrue(OlapServiceHelper.existAggShieldRule("BM01", 1L, "noYear"));
        // Dropping E1 also removes its cells, and E9, which is not a member, must be tolerated.
        OlapServiceHelper.batchDropDimensionMembers("BM01", "Entity", Arrays.asList("E1", "E9"), 1L);
        assertNull(cell("E1", "A1", "FMONEY"));
        OlapServiceHelper.dropMeasureSchemes("FNOTE", "BM01", 1L);
        // clearCubeData empties the cells but keeps the cube; only dropCubeSchemes makes
        // isExistCube false.
        OlapServiceHelper.clearCubeData("BM01", 1L);
        assertTrue(((List<?>) OlapServer.dump().get(0).get("cells")).isEmpty());
        OlapServiceHelper.dropCubeSchemes("BM01", 1L);
        assertFalse(OlapServiceHelper.isExistCube("BM01", 1L));
        // An empty cube name is refused with KDBizException.
        assertThrows(KDBizException.class, () -> OlapServiceHelper.dropCubeSchemes("", 1L));
    }

    @Test
    void metadataAndServerInfo() {
        assertTrue(OlapServiceHelper.isExistCube("BM01", 1L));
        assertFalse(OlapServiceHelper.isExistCube("BM99", 1L));
        assertTrue(OlapServiceHelper.isExistDimension("BM01", 1L, "Account"));
        assertFalse(OlapServiceHelper.isExistDimension("BM01", 1L, "Currency"));
        // Members come back in the order the cube defines them.
        assertArrayEquals(new String[]{"A1", "A2"}, OlapServiceHelper.getMembers(1L, "BM01", "Account"));
        assertEquals(new HashSet<>(Arrays.asList("FMONEY", "FNOTE")), OlapServiceHelper.getCubeMeasures(1L, "BM01"));
        // Returns the subset of the given members that the dimension lacks.
        assertEquals(Collections.singleton("E9"), OlapServiceHelper.getNotExistMembers("Entity", "BM01", 1L,
                new HashSet<>(Arrays.asList("E1", "E9"))));
        // The server version comes back as a three-part tuple. compareVersion gives 1 because
        // 10.16.0 is above 10.15.9, and the two-part 10.16 counts as reached. Text that starts
        // with a letter does not count as reached.
        assertEquals(Tuple.create(10, 16, 0), OlapServiceHelper.getOlapServerVersion(1L, "BM01"));
        assertEquals(1, OlapServiceHelper.compareVersion(1L, "BM01", "10.15.9"));
        assertTrue(OlapVersionHelper.isServerVersionAtLeast("BM01", 1L, "10.16"));
        assertFalse(OlapVersionHelper.isServerVersionAtLeast("BM01", 1L, "X10.16.0"));
        // Config items are found by name in the cube's config list. An unknown name gives an empty
        // object, not null.
        assertEquals("60", OlapCustomServiceHelper.getConfigItemByName(1L, "BM01", "timeout").getString("value"));
        assertTrue(OlapCustomServiceHelper.getConfigItemByName(1L, "BM01", "nothing").isEmpty());
    }

    @Test
    void adHocReads() {
        SQLBuilder sql = new SQLBuilder("BM01");
        sql.setModelId(1L);
        sql.addSelectField("Entity", "Account");
        // ALL is read as the total over accounts, so E1|ALL is 100 + 50 = 150 and E2|ALL is just
        // 30.
        sql.addFilter("Account", "A1", "ALL");
        MDResultSet rs = OlapServiceHelper.queryData(sql);
        Map<String, Object> expected = new HashMap<>();
        expected.put("E1|A1", new BigDecimal("100"));
        expected.put("E1|ALL", new BigDecimal("150"));
        expected.put("E2|A1", new BigDecimal("30"));
        expected.put("E2|ALL", new BigDecimal("30"));
        // asMap keys join the selected members with | and map each key to its FMONEY value.
        assertEquals(expected, rs.asMap());
        // The reader is closed by try-with-resources, and its first row is E1/A1 with FMONEY 100.
        try (MDResultSetReader reader = OlapServiceHelper.queryDataReader(sql, "BM01", 1L)) {
            assertTrue(reader.next());
            assertEquals("E1", reader.getRow().getString("Entity"));
            assertEquals(new BigDecimal("100"), reader.getRow().getOriginalValue("FMONEY"));
        }
        // A builder with only the cube name set fails with MDQueryException.
        assertThrows(MDQueryException.class, () -> OlapServiceHelper.queryData(new SQLBuilder("BM01")));
    }

    /** A query on a parent: E0 adds up E1 and, negatively, E2 by the factors the module sends (the stand-in keeps the factors). */
    @Test
    void parentAddsUpItsChildren() {
        Map<String, List<kd.bos.olap.dataSources.AggFactorMetadataItem>> factors = new HashMap<>();
        // E0 = 1 × E1 + (-1) × E2, applied through batchRepairAggFactor on the Entity dimension.
        factors.put("E0", Arrays.asList(OlapUtils.createAggFactorMetadataItem("E1", 1), OlapUtils.createAggFactorMetadataItem("E2", -1)));
        OlapServiceHelper.batchRepairAggFactor("BM01", 1L, "Entity", factors);
        SQLBuilder sql = new SQLBuilder("BM01");
        sql.setModelId(1L);
        sql.addSelectField("Entity");
        sql.addFilter("Entity", "E0", "E1");
        Map<String, Object> expected = new HashMap<>();
        // Account is not selected, so values sum over accounts: E1 is 100 + 50 = 150 and E0 is 150
        // - 30 = 120.
        expected.put("E0", new BigDecimal("120"));
        expected.put("E1", new BigDecimal("150"));
        assertEquals(expected, OlapServiceHelper.queryData(sql).asMap());
    }
}
