/*
 * Builds one job from a JSON string written with single quotes, seeds two tables in the host
 * database, and runs the job through a JOIN-type JobWrapper. It then compares the sorted rows of
 * the out dataset. It also checks that a DB input whose SQL is empty is rejected with a
 * KDBizException.
 */
package kd.epm.epbs.business.dataengine.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.Database;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.dataengine.enums.schedule.JobTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.dag.DAGForest;

/** Jobs run from JSON: DB inputs with parameters, map, filter, left join (MERGE), aggregate reduce, dataset output. */
class JobWrapperTest {

    /**
     * Data path: a reads actual rows with famount above the parameter 0, the EMPTY map passes them
     * on, and the filter drops fdept X. The LEFT join with MERGE then adds fbudget from b by
     * fnumber. The reduce groups by fdept, summing famount and fbudget and counting fnumber into
     * fcount.
     */
    static final String JOB = "{'input':{'sources':["
            + "{'number':'a','type':'DB','params':{'sql':'select $SELECT_FIELDS from t_c2_actual where famount > ?',"
            + "'params':[{'type':'BigDecimalType','value':0}]},'rowMeta':[{'name':'fnumber','type':'StringType'},"
            + "{'name':'fdept','type':'StringType'},{'name':'famount','type':'BigDecimalType'}]},"
            + "{'number':'b','type':'DB','params':{'sql':'select $SELECT_FIELDS from t_c2_budget'},"
            + "'rowMeta':[{'name':'fnumber','type':'StringType'},{'name':'fbudget','type':'BigDecimalType'}]}]},"
            + "'transfers':[{'number':'ma','type':'MAP','func':'EMPTY','parent':['a']},"
            + "{'number':'fa','type':'FILTER','func':'normal','parent':['ma'],"
            + "'express':{'condition':'fdept <> ?','params':[{'type':'StringType','value':'X'}]}},"
            + "{'number':'j','type':'JOIN','func':'LEFT','express':{'numbers':{'left':'fa','right':'b'},"
            + "'on':[{'left':'fnumber','right':'fnumber'}],'selectType':'MERGE'},"
            + "'rowMeta':[{'name':'fnumber','type':'StringType'},{'name':'fdept','type':'StringType'},"
            + "{'name':'famount','type':'BigDecimalType'},{'name':'fbudget','type':'BigDecimalType'}]},"
            + "{'number':'r','type':'REDUCE','func':'DYAGGR','parent':['j'],'express':{'groupby':['fdept'],'params':["
            + "{'field':'famount','value':'famount','type':'BigDecimalType','ref':'ROWX','opt':'SUM'},"
            + "{'field':'fbudget','value':'fbudget','type':'BigDecimalType','ref':'ROWX','opt':'SUM'},"
            + "{'field':'fcount','value':'fnumber','type':'LongType','ref':'ROWX','opt':'COUNT'}]},"
            + "'rowMeta':[{'name':'fdept','type':'StringType'},{'name':'famount','type':'BigDecimalType'},"
            + "{'name':'fbudget','type':'BigDecimalType'},{'name':'fcount','type':'LongType'}]}],"
            + "'outputs':[{'number':'out','parent':'r','type':'DATASET'}]}";

    /**
     * Drops and recreates both tables so each run starts from the same rows. A5 has amount 0 and
     * fails the > 0 parameter; A4 is in dept X and is removed by the filter.
     */
    static void seed() {
        Database.execute("drop table if exists t_c2_actual", null);
        Database.execute("drop table if exists t_c2_budget", null);
        Database.execute("create table t_c2_actual(fnumber varchar(20), fdept varchar(20), famount decimal(18,2))", null);
        Database.execute("create table t_c2_budget(fnumber varchar(20), fbudget decimal(18,2))", null);
        Database.execute("insert into t_c2_actual values ('A1','D1',100),('A2','D1',50),('A3','D2',30),('A4','X',7),"
                + "('A5','D2',0)", null);
        Database.execute("insert into t_c2_budget values ('A1',120),('A2',40),('A3',25)", null);
    }

    /**
     * Every single quote in the JSON is turned into a double quote before planting, so an
     * apostrophe inside a value would be changed too.
     */
    static List<String> run(String json) {
        JobWrapper wrapper = JobWrapperFactory.factory(JobTypeEnum.JOIN);
        DAGForest forest = new DAGForest();
        wrapper.treePlanting(forest, json.replace('\'', '"'));
        List<String> rows = new ArrayList<>();
        wrapper.submit(forest.getTop(), (session, outputs) -> {
            // Only the output numbered out is read, cast to DataSetOutput.
            try (DataSet ds = session.readDataSet(((DataSetOutput) outputs.get("out")).getId())) {
                for (Row row : ds) {
                    List<String> values = new ArrayList<>();
                    for (int i = 0; i < ds.getRowMeta().getFieldCount(); i++) {
                        Object v = row.get(i);
                        // BigDecimal values lose trailing zeros, so 150.00 becomes 150; everything
                        // else goes through String.valueOf, so a null prints as null.
                        values.add(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString()
                                : String.valueOf(v));
                    }
                    rows.add(values.toString());
                }
            }
        });
        // Natural string order makes the comparison independent of the row order the engine
        // produces.
        rows.sort(null);
        return rows;
    }

    @Test
    void runsJoinFilterReduceJob() {
        seed();
        // D1 holds A1 (100, budget 120) and A2 (50, budget 40), giving 150, 160 and a count of 2.
        // D2 keeps only A3 (30, budget 25), because A5 fails famount > 0 and A4 is dept X.
        assertEquals("[[D1, 150, 160, 2], [D2, 30, 25, 1]]", run(JOB).toString());
        // Blanking the budget source's SQL must fail the run with a message that mentions SQL.
        String noSql = JOB.replace("'sql':'select $SELECT_FIELDS from t_c2_budget'", "'sql':''");
        KDBizException e = assertThrows(KDBizException.class, () -> run(noSql));
        assertTrue(e.getMessage().contains("SQL"), e.getMessage());
    }
}
