/*
 * Exercises BizModelQueryServiceHelper and BizModelSaveServiceHelper on the d seed: a cube model
 * BM1 on C1, an MDDX model on C2, a date-dimension model, and a relational model on t_rm1. Some
 * calls go through MiscRun with input files; others are built in Java and run against the state
 * that an earlier MiscRun query loaded. Results are checked as rendered text. rowsText, cells and
 * the rows builders turn data sets, OLAP dumps and entity/account/amount triples into those forms.
 * Paging depends on sessions: later pages must name the session the first page answered with.
 */
package kd.epm.epbs.business.mservice.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.business.MiscRun;
import kd.epm.epbs.business.mservice.BizCubeRequest;
import kd.epm.epbs.business.mservice.BizDataModelCUDRequest;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.mservice.BizTableRequest;
import kd.bos.orm.query.QFilter;

/** Queries and saves on the seeded cube model BM1 (cube C1) and the relational model RM1 (table t_rm1) of jobs/d/seed.json. */
class BizModelDataJobsTest {

    static final String CLS = BizModelQueryServiceHelper.class.getName();

    /**
     * Every query runs with the d seed and returns only the call's result object.
     */
    static JSONObject query(String input) throws Exception {
        return MiscRun.run("d/seed.json", input, "call", CLS, "query").getJSONObject("result");
    }

    @Test
    void queryPagedThenClose() throws Exception {
        // page1 asks for two rows; the pager total still counts all three matching rows.
        JSONObject p1 = query("d/page1.json");
        assertEquals("[[\"E1\",\"A1\",100],[\"E1\",\"A2\",50]]", p1.getJSONObject("data").getString("rows"));
        assertEquals(3, p1.getJSONObject("pager").getIntValue("total"));
        // page2 returns the remaining third row.
        JSONObject p2 = query("d/page2.json");
        assertEquals("[[\"E2\",\"A1\",30]]", p2.getJSONObject("data").getString("rows"));
        BizModelQueryServiceHelper.close("s1");
        // A request without selects is answered with code 12002 and a message rather than an
        // exception.
        JSONObject bad = query("d/noselects.json");
        assertEquals(12002, bad.getIntValue("code"));
        assertEquals("请设置查询字段列表。", bad.getString("message"));
    }

    @Test
    void pagedOnTheServerKeepsItsTotal() throws Exception {
        // Paged on the server: two rows of five, total 5.
        JSONObject p1 = query("d/mddx-page1.json");
        assertEquals("[[\"E1\",\"A1\",100],[\"E1\",\"A2\",50]] 5", p1.getJSONObject("data").getString("rows") + " "
                + p1.getJSONObject("pager").getIntValue("total"));
        // the next pages name the session the first answered with (e.g. not the caller's own, which would
        // start a new server session on page 2 and lose the total)
        for (int page = 2; page <= 3; page++) {
            // Pages 2 and 3 are read from their files and sent as Java requests, so only the
            // session differs from the file contents.
            BizDataModelRequest next = com.alibaba.fastjson.JSON.parseArray(new String(java.nio.file.Files.readAllBytes(
                    java.nio.file.Paths.get("src/test/resources/jobs/d/mddx-page" + page + ".json")), "UTF-8")).getObject(0, BizDataModelRequest.class);
            next.setSession(p1.getString("session"));
            BizDataModelResponse r = BizModelQueryServiceHelper.query(next);
            // With page size 2 over five rows, page 2 holds rows 3 and 4 and page 3 the fifth; the
            // total stays 5 on every page.
            assertEquals(page == 2 ? "[E2, A1, 30][E2, A2, 20] 5" : "[E11, A1, 7] 5",
                    rowsText((BizResultDataSet) r.getData()) + " " + r.getPager().getTotal());
        }
    }

    /** Relational rows joined to their entity members as a data-engine job, paged; a job without steps refused; a job submitted to copy rows. */
    @Test
    void unionJobs() throws Exception {
        // The union query joins the relational rows to their entity members' names and pages them.
        JSONObject p1 = MiscRun.run("d/seed.json", "d4/page1.json", "call", CLS, "queryUnion").getJSONObject("result");
        assertEquals("[[\"E1\",\"North\",\"A1\",100.000000],[\"E1\",\"North\",\"A2\",50.000000]]", p1.getJSONObject("data").getString("rows"));
        JSONObject p2 = MiscRun.run("d/seed.json", "d4/page2.json", "call", CLS, "queryUnion").getJSONObject("result");
        assertEquals("[[\"E2\",\"South\",\"A1\",30.000000]]", p2.getJSONObject("data").getString("rows"));
        // A job without transfer steps returns its failure message instead of throwing.
        JSONObject bad = MiscRun.run("d/seed.json", "d4/notransfer.json", "call", CLS, "queryUnion").getJSONObject("result");
        assertEquals("创建转换流程失败：转换算子列表为空。", bad.getString("message"));
        // submitJob copies the three rows into t_rm1 under entity E9, so the readback, ordered by
        // entity and account, shows the three originals followed by the three copies.
        assertEquals(200, MiscRun.run("d/seed.json", "d4/submit.json", "call", CLS, "submitJob").getJSONObject("result").getIntValue("code"));
        StringBuilder rows = new StringBuilder();
        for (Object[] row : host.Database.query("select fentity, faccount, famount from t_rm1 order by fentity, faccount", null).rows) {
            rows.append(row[0]).append('/').append(row[1]).append('/').append(((java.math.BigDecimal) row[2]).intValue()).append(' ');
        }
        assertEquals("E1/A1/100 E1/A2/50 E2/A1/30 E9/A1/100 E9/A1/30 E9/A2/50 ", rows.toString());
    }

    @Test
    void hasDataOfBusinessModels() throws Exception {
        assertTrue(MiscRun.run("d/seed.json", "d/hasdata.json", "call", CLS, "hasData").getBooleanValue("result"));
        assertTrue(MiscRun.run("d/seed.json", "d/hasdata-rel.json", "call", CLS, "hasData").getBooleanValue("result"));
        // With a filter on E11, BM1 (31) finds no data, even when a null measure is allowed.
        BizDataModelRequest none = new BizDataModelRequest(1L, 31L);
        none.getFilters().add(new QFilter("Entity", "=", "E11"));
        assertFalse(BizModelQueryServiceHelper.hasDataAllowNullMeasure(none));
        // the cube request of a business model (its business model id is kept, not left 0, which finds no data)
        assertTrue(BizModelQueryServiceHelper.hasData(new BizCubeRequest(1L, 31L)));
    }

    @Test
    void batches() throws Exception {
        JSONObject batch = MiscRun.run("d/seed.json", "d2/batch.json", "call", CLS, "queryBatch").getJSONObject("result");
        StringBuilder sb = new StringBuilder();
        // The batch result is a map keyed by request name; the TreeSet sorts the keys so the text
        // comes out in a fixed order.
        for (String key : new java.util.TreeSet<>(batch.keySet())) {
            JSONObject r = batch.getJSONObject(key);
            sb.append(key).append(' ').append(r.getIntValue("code")).append(' ')
                    .append(r.getJSONObject("data") == null ? "-" : r.getJSONObject("data").getString("rows")).append(';');
        }
        // the two requests of one session ran once; the cancelled one is left out; the one without selects refused
        assertEquals("north 200 [[\"E1\",\"A1\",100],[\"E1\",\"A2\",50]];"
                + "north2 200 [[\"E1\",\"A1\",100],[\"E1\",\"A2\",50]];noselect 12002 -;sales 200 [[\"E1\",150.000000],[\"E2\",30.000000]];", sb.toString());
        // The same batch input sent to queryMapDataSet returns one segment per key; the refused
        // request has no segment.
        JSONObject segments = MiscRun.run("d/seed.json", "d2/batch.json", "call", CLS, "queryMapDataSet")
                .getJSONObject("result").getJSONObject("data").getJSONObject("segments");
        StringBuilder segs = new StringBuilder();
        for (String key : new java.util.TreeSet<>(segments.keySet())) {
            segs.append(key).append(' ').append(segments.getJSONObject(key).getString("rows")).append(';');
        }
        assertEquals("north [[\"E1\",\"A1\",100],[\"E1\",\"A2\",50]];north2 [[\"E1\",\"A1\",100],[\"E1\",\"A2\",50]];"
                + "sales [[\"E1\",150.000000],[\"E2\",30.000000]];", segs.toString());
    }

    /** A batch with a query paged on the OLAP server, which answers under the server's session (the batch looks its rows up
     *  under the session the query ran on, not that one, or they come back empty). */
    @Test
    void batchPagedOnTheServer() throws Exception {
        // fastjson accepts the single-quoted keys; isSdkPaginationSupported makes BM 33 page on
        // the server.
        String batch = "[{'paged': {'modelId': 1, 'bizModelId': 33, 'session': 'bp', 'pager': {'currPage': 1, 'pageSize': 2},"
                + " 'customParam': {'isSdkPaginationSupported': true}, 'weakCache': false, 'selects': [{'name': 'Entity',"
                + " 'alias': 'Entity'}, {'name': 'Account', 'alias': 'Account'}, {'name': 'Amount', 'alias': 'Amount'}]}}, null]";
        String rows = "[[\"E1\",\"A1\",100],[\"E1\",\"A2\",50]]";
        assertEquals(rows, MiscRun.run("d/seed.json", batch, "call", CLS, "queryBatch").getJSONObject("result")
                .getJSONObject("paged").getJSONObject("data").getString("rows"));
        // Both batch entry points must return the same first page.
        assertEquals(rows, MiscRun.run("d/seed.json", batch, "call", CLS, "queryMapDataSet").getJSONObject("result")
                .getJSONObject("data").getJSONObject("segments").getJSONObject("paged").getString("rows"));
    }

    /** A delete on the cube model BM3 with a date dimension: the cells of one day deleted, the other day's kept. */
    @Test
    void deleteByDate() throws Exception {
        JSONObject before = query("d/daily.json");
        // Two cells on two days exist before the delete; the dates are read back as the cube's
        // member names.
        assertEquals("[[\"E1\",\"2024-05-01T00-00-00\",5],[\"E1\",\"2024-06-01T00-00-00\",6]]", before.getJSONObject("data").getString("rows"));
        BizDataModelCUDRequest delete = new BizDataModelCUDRequest(1L, 34L,
                new java.util.ArrayList<>(java.util.Arrays.asList(new QFilter("BizDate", "=", "2024-05-01"))));
        assertTrue(BizModelSaveServiceHelper.delete(delete).isSuccess());
        BizDataModelRequest after = com.alibaba.fastjson.JSON.parseArray(new String(java.nio.file.Files.readAllBytes(
                java.nio.file.Paths.get("src/test/resources/jobs/d/daily.json")), "UTF-8")).getObject(0, BizDataModelRequest.class);
        // A different session from the first read, so the second read runs as a new query.
        after.setSession("daily2");
        // the delete writes the date filter as the cube members read (T00-00-00), not as 2024-05-01T00:00:00, which names none
        assertEquals("[E1, 2024-06-01T00-00-00, 6]", rowsText((BizResultDataSet) BizModelQueryServiceHelper.query(after).getData()));
    }

    /** On the MDDX model BM2 (cube C2): a CONFIG_RULE_TARGET_DATASET output clears its scope E2 by a fast delete of the
     *  model's measures, then writes (e.g. not a delete of FMONEY, which C2 lacks, leaving E2/A2 20 beside the new row). */
    @Test
    void fastDeleteOnMddx() throws Exception {
        JSONObject r = MiscRun.run("d/seed.json", "d/crt-mddx.json", "call", "kd.epm.epbs.business.dataengine.schedule.JobRun", "run");
        StringBuilder cells = new StringBuilder();
        for (Object cube : r.getJSONArray("cubes")) {
            // Only cube C2's cells from the job's dump are collected, each as its values list
            // followed by ";".
            if ("C2".equals(((JSONObject) cube).getString("name"))) {
                ((JSONObject) cube).getJSONArray("cells").forEach(c -> cells.append(((JSONObject) c).values()).append(';'));
            }
        }
        // E2/A2 20 is gone and E2/A1 now holds the job's 77; the E1 and E11 cells outside the
        // scope stay.
        assertEquals("[E1, A1, 100];[E1, A2, 50];[E11, A1, 7];[E2, A1, 77];", cells.toString());
    }

    /** On the MDDX model BM2: a fast delete whose Entity list is empty deletes nothing (the empty list is not
     *  dropped, which would delete every A1 cell). */
    @Test
    void fastDeleteOfNoMember() throws Exception {
        // The query is run only to load the seed; its result is unused.
        query("d/page1.json");
        BizDataModelCUDRequest delete = new BizDataModelCUDRequest(1L, 33L, new java.util.ArrayList<>(java.util.Arrays.asList(
                new QFilter("Entity", "in", new java.util.ArrayList<>()), new QFilter("Account", "=", "A1"))));
        // An Entity "in" list that is empty matches nothing, so 0 cells are deleted and C2 keeps
        // all five.
        assertEquals(0, BizModelSaveServiceHelper.delete(delete).getData());
        assertEquals("[E1, A1, 100];[E1, A2, 50];[E2, A1, 30];[E2, A2, 20];[E11, A1, 7];", cells("C2"));
    }

    /** A relational saveFull from host.Main: the rows replace the stored ones of the same unique fields (uniquecheck 51, 52: Entity,
     *  Account) by the system key the insert fills, and --dump shows the table written through the module's data source
     *  (the unique check is read as the names the seed holds, not as ids, so the plain save does not leave E2/A1 twice; the
     *  table has f_sys_primary; the dump does not show "tables": {}). */
    @Test
    void saveFullReplacesByUniqueFields() throws Exception {
        // The dump's "tables" section holds the t_rm1 rows after the save.
        JSONObject r = MiscRun.run("d/seed.json", "d/savefull.json", "call", BizModelSaveServiceHelper.class.getName(), "saveFull");
        StringBuilder rows = new StringBuilder();
        for (Object o : r.getJSONObject("tables").getJSONArray("t_rm1")) {
            JSONObject row = (JSONObject) o;
            // A row with a system key gets "/key" added; amounts print as whole numbers.
            rows.append(row.getString("fentity")).append('/').append(row.getString("faccount")).append('/')
                    .append(row.getBigDecimal("famount").intValue()).append(row.getString("f_sys_primary") == null ? "" : "/key").append(' ');
        }
        // E2/A1 is replaced with amount 31 and E3/A2 is added; all four rows carry a key.
        assertEquals("E1/A1/100/key E1/A2/50/key E2/A1/31/key E3/A2/9/key ", rows.toString());
    }

    /**
     * Rows for business model 33 (cube C2), with no filter.
     */
    static BizDataModelCUDRequest forecast(Object... entityAccountAmount) {
        return rows(33L, null, entityAccountAmount);
    }

    /**
     * Finds the named cube in the OLAP dump and joins each cell's values in dump order, each
     * followed by ";"; findFirst().get() throws if no cube has that name.
     */
    static String cells(String cube) {
        StringBuilder sb = new StringBuilder();
        for (Object c : (java.util.List<?>) ((java.util.Map<?, ?>) kd.bos.olap.server.OlapServer.dump().stream()
                .filter(m -> cube.equals(((java.util.Map<?, ?>) m).get("name"))).findFirst().get()).get("cells")) {
            sb.append(((java.util.Map<?, ?>) c).values()).append(';');
        }
        return sb.toString();
    }

    /** Relational rows upserted by their unique fields; the MDDX cube model written by upsert, saveFull and merge. */
    @Test
    void upsertsReadBack() throws Exception {
        // The relational query only loads the seed here.
        query("d/relational.json");
        // The first upsert turns E2/A1 into 35 and adds E3/A2 9; upsertFull then sets E2/A1 to 36.
        assertTrue(BizModelSaveServiceHelper.upsert(rows(null, "E2", "A1", 35, "E3", "A2", 9)).isSuccess());
        assertTrue(BizModelSaveServiceHelper.upsertFull(rows(null, "E2", "A1", 36)).isSuccess());
        BizTableRequest all = table("t_rm1");
        all.getFilters().clear();
        all.setOrderBy("entity, account"); // an order field after ", " is not refused as unknown
        // The regex drops a ", " followed by six or more digits, i.e. the generated keys: "[E3,
        // 9.000000, 1234567]" becomes "[E3, 9.000000]", while 100.000000 and the short ids 1, 2, 3
        // stay.
        assertEquals("[E1, 100.000000, 1][E1, 50.000000, 2][E2, 36.000000, 3][E3, 9.000000]",
                rowsText((BizResultDataSet) BizModelQueryServiceHelper.query(all).getData()).replaceAll(", \\d{6,}", ""));
        // Two rows written to C2: E2/A1 is updated from 20 to 35 (wait, from the seed's 30) and
        // E12/A2 is new.
        assertEquals(2, BizModelSaveServiceHelper.upsert(forecast("E2", "A1", 35, "E12", "A2", 9)).getData());
        // saveFull then sets E1/A1 to 101, and merge sets E11/A1 to 8.
        assertTrue(BizModelSaveServiceHelper.saveFull(forecast("E1", "A1", 101)).isSuccess());
        assertTrue(BizModelSaveServiceHelper.merge(forecast("E11", "A1", 8)).isSuccess());
        assertEquals("[E1, A1, 101];[E1, A2, 50];[E2, A1, 35];[E2, A2, 20];[E11, A1, 8];[E12, A2, 9];", cells("C2"));
        // a relational model cannot merge
        assertEquals("关系模型暂时不支持数据合并。", BizModelSaveServiceHelper.merge(rows(null, "E1", "A1", 1)).getMessage());
    }

    /** A save on the MDD cube model BM1 (two measures): rows name their measure in Metric, the value in FMONEY (e.g. not Metric left null, which sends Qty to the default Amount). */
    @Test
    void mddSaveReadBack() throws Exception {
        query("d/page1.json");
        // A save on BM1 (31), whose cube C1 holds two measures.
        BizDataModelCUDRequest save = new BizDataModelCUDRequest(1L, 31L);
        kd.bos.algo.RowMeta meta = new kd.bos.algo.RowMeta(new kd.bos.algo.Field[]{new kd.bos.algo.Field("Entity", kd.bos.algo.DataType.StringType),
                new kd.bos.algo.Field("Account", kd.bos.algo.DataType.StringType), new kd.bos.algo.Field("Metric", kd.bos.algo.DataType.StringType),
                new kd.bos.algo.Field("FMONEY", kd.bos.algo.DataType.BigDecimalType)});
        // E1/A1 under Amount overwrites 100 with 110; E12/A3 under Qty creates a new cell.
        save.add(meta, new Object[]{"E1", "A1", "Amount", 110});
        save.add(meta, new Object[]{"E12", "A3", "Qty", 4});
        assertEquals(2, BizModelSaveServiceHelper.save(save).getData());
        assertEquals("[E1, A1, Amount, 110];[E1, A2, Amount, 50];[E2, A1, Amount, 30];[E12, A3, Qty, 4];", cells("C1"));
        BizDataModelRequest all = com.alibaba.fastjson.JSON.parseArray(new String(java.nio.file.Files.readAllBytes(
                java.nio.file.Paths.get("src/test/resources/jobs/d/page1.json")), "UTF-8")).getObject(0, BizDataModelRequest.class);
        all.setSession("bm1-all");
        // With the filters cleared and the page raised to 10, all four cells come back in one
        // page.
        all.setFilters(new java.util.ArrayList<>());
        all.getPager().setPageSize(10);
        assertEquals("[E1, A1, 110][E1, A2, 50][E2, A1, 30][E12, A3, 4]", rowsText((BizResultDataSet) BizModelQueryServiceHelper.query(all).getData()));
    }

    /**
     * Selects entity and amount under aliases, keeps amount > 40 and orders by amount descending;
     * on the seed, E1's 100 and 50 pass and E2's 30 does not.
     */
    static BizTableRequest table(String table) {
        BizTableRequest request = new BizTableRequest(table);
        request.getSelects().add(new BizDataModelRequest.SelectField("entity", "ent"));
        request.getSelects().add(new BizDataModelRequest.SelectField("amount", "amt"));
        request.getFilters().add(new QFilter("amount", ">", 40));
        request.setOrderBy("amount desc");
        return request;
    }

    @Test
    void relationalQueries() throws Exception {
        JSONObject grouped = query("d/relational.json");
        assertEquals("[[\"E1\",150.000000],[\"E2\",30.000000]]", grouped.getJSONObject("data").getString("rows"));
        BizDataModelResponse byTable = BizModelQueryServiceHelper.query(table("t_rm1"));
        BizResultDataSet rows = (BizResultDataSet) byTable.getData();
        assertEquals("[E1, 100.000000, 1][E1, 50.000000, 2]", rowsText(rows));
        // An unknown table gives a failed response, not an exception.
        BizDataModelResponse missing = BizModelQueryServiceHelper.query(table("t_none"));
        assertFalse(missing.isSuccess());
    }

    /**
     * Concatenates Arrays.toString of each row with no separator, e.g. "[E1, A1, 100][E1, A2,
     * 50]".
     */
    static String rowsText(BizResultDataSet rows) {
        StringBuilder sb = new StringBuilder();
        for (Object[] row : rows.getRows()) {
            sb.append(java.util.Arrays.toString(row));
        }
        return sb.toString();
    }

    /**
     * Defaults to business model 32, whose rows are stored in t_rm1, as the readbacks show.
     */
    static BizDataModelCUDRequest rows(QFilter filter, Object... entityAccountAmount) {
        return rows(32L, filter, entityAccountAmount);
    }

    /**
     * Reads the varargs as entity, account, amount triples, one map row each; a count that is not
     * a multiple of three runs past the array and throws ArrayIndexOutOfBoundsException.
     */
    static BizDataModelCUDRequest rows(long bizModelId, QFilter filter, Object... entityAccountAmount) {
        BizDataModelCUDRequest request = new BizDataModelCUDRequest(1L, bizModelId,
                filter == null ? new java.util.ArrayList<>() : new java.util.ArrayList<>(java.util.Arrays.asList(filter)));
        for (int i = 0; i < entityAccountAmount.length; i += 3) {
            java.util.Map<String, Object> row = new java.util.HashMap<>();
            row.put("Entity", entityAccountAmount[i]);
            row.put("Account", entityAccountAmount[i + 1]);
            row.put("Amount", entityAccountAmount[i + 2]);
            request.add(row);
        }
        return request;
    }

    @Test
    void insertDeleteReadBack() throws Exception {
        query("d/relational.json");
        // Two rows inserted, so the unfiltered table holds five.
        assertEquals(2, BizModelSaveServiceHelper.insert(rows(null, "E2", "A2", 7, "E3", "A1", 9)).getData());
        BizTableRequest all = table("t_rm1");
        all.getFilters().clear();
        assertEquals(5, ((BizResultDataSet) BizModelQueryServiceHelper.query(all).getData()).getRows().size());
        // Deleting E2 removes both the seed's E2/A1 and the inserted E2/A2.
        assertEquals(2, BizModelSaveServiceHelper.delete(rows(new QFilter("Entity", "=", "E2"))).getData());
        all.setSession(null);
        assertEquals("[E1, 100.000000, 1][E1, 50.000000, 2][E3, 9.000000]",
                rowsText((BizResultDataSet) BizModelQueryServiceHelper.query(all).getData()).replaceAll(", \\d{6,}", ""));
        // an update without the rows' primary key is refused and changes nothing
        assertFalse(BizModelSaveServiceHelper.update(rows(null, "E1", "A1", 222)).isSuccess());
        all.setSession(null);
        // Three rows remain, so the refused update changed nothing.
        assertEquals(3, ((BizResultDataSet) BizModelQueryServiceHelper.query(all).getData()).getRows().size());
    }
}
