/*
 * Runs jobs produced by the example generator and by TaskBuilder instead of hand-written JSON.
 * Generator examples run through MiscRun on the c1 seed, and the job JSON they print is captured
 * from standard output. That JSON is then planted and run, either by a LINKED JobWrapper or
 * through JobRun. The last test builds a job in code: a ROW input, a MAPPING map filling fcode
 * from fnumber and fperiod from an environment variable, and a dataset output. It is submitted
 * with the rows and the variable as FuncEnv values.
 */
package kd.epm.epbs.business.dataengine.schedule.helper.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.epm.epbs.business.MiscRun;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.JobSession;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.enums.schedule.InputTypeEnum;
import kd.epm.epbs.business.dataengine.enums.schedule.JobTypeEnum;
import kd.epm.epbs.business.dataengine.enums.schedule.OutputTypeEnum;
import kd.epm.epbs.business.dataengine.enums.schedule.TransferTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.JobRun;
import kd.epm.epbs.business.dataengine.schedule.JobWrapper;
import kd.epm.epbs.business.dataengine.schedule.JobWrapperFactory;
import kd.epm.epbs.business.dataengine.schedule.dag.DAGForest;
import kd.epm.epbs.business.dataengine.schedule.entity.FuncParamEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.RowInputSourceEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.transfer.GenericExpressEntity;
import kd.epm.epbs.business.dataengine.schedule.helper.builder.examples.DataEngineExampleGenerator;
import kd.epm.epbs.common.util.epdm.DataSetRowUtil;

/** Jobs built with TaskBuilder: the generator's DB, SUM, script and left-join examples run end to end, and a ROW job
 *  with a MAPPING map. */
class TaskBuilderTest {

    /**
     * Reads the named output's dataset and returns each row's first two columns as first/second,
     * sorted; the output is cast to DataSetOutput.
     */
    private static List<String> rows(JobSession session, Map<String, kd.bos.algo.Output> outputs, String number) {
        List<String> rows = new ArrayList<>();
        try (DataSet ds = session.readDataSet(((DataSetOutput) outputs.get(number)).getId())) {
            for (Row row : ds) {
                rows.add(row.get(0) + "/" + row.get(1));
            }
        }
        rows.sort(null);
        return rows;
    }

    /** The job JSON that a generator example prints, the example run on the c1 seed from host.Main. */
    private static String printedJob(String example) throws Exception {
        // System.out is swapped for a buffer while the example runs and restored in finally, so a
        // failing example still leaves the console as it was.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            MiscRun.run("c1/seed.json", null, "call", DataEngineExampleGenerator.class.getName(), example);
        } finally {
            System.setOut(out);
        }
        // Keeps only the first printed line and cuts everything before its first opening brace, so
        // the job must be printed first, on one line.
        return printed.toString(StandardCharsets.UTF_8.name()).split("\n")[0].replaceFirst("^[^{]*", "");
    }

    @Test
    void runsTheGeneratorsDbExample() throws Exception {
        String json = printedJob("exampleDbInputToDataSet");
        // A LINKED wrapper is used here, where JobRun always uses JOIN.
        JobWrapper wrapper = JobWrapperFactory.factory(JobTypeEnum.LINKED);
        DAGForest forest = new DAGForest();
        wrapper.treePlanting(forest, json);
        List<String> result = new ArrayList<>();
        // The callback fills a list declared outside it, so the assertion can read the rows after
        // submit returns.
        wrapper.submit(forest.getTop(), (session, outputs) -> result.addAll(rows(session, outputs, "out01")));
        assertEquals("[1001/N1, 1002/N2]", result.toString());
    }

    @Test
    void runsTheGeneratorsSumScriptAndLeftJoinExamples() throws Exception {
        Map<String, String> expected = new LinkedHashMap<>();
        // SUM per fdept and fyear (D1 2025 holds 3 and 4); ftax = famount * 0.13; the left join on fnumber
        expected.put("exampleReduceSum", "[[D1, 2025, 7.0], [D2, 2025, 5.0]]");
        // ftax traces as 1000 * 0.13 = 130 and 200 * 0.13 = 26.
        expected.put("exampleScriptTransform", "[[1, 1000.0, 130.0], [2, 200.0, 26.0]]");
        // N9 has no match on the right, so both joined columns are null.
        expected.put("exampleLeftJoinMerge", "[[N1, 100.0, D1, 10.0], [N9, 50.0, null, null]]");
        for (Map.Entry<String, String> e : expected.entrySet()) {
            List<String> rows = new ArrayList<>();
            // JobRun gets no envs here; each row is a value list whose toString is compared after
            // sorting.
            JobRun.run(JSON.parseObject(printedJob(e.getKey())), null).get("out01").forEach(r -> rows.add(r.toString()));
            rows.sort(null);
            assertEquals(e.getValue(), rows.toString(), e.getKey());
        }
    }

    @Test
    void runsRowInputWithMapping() {
        // The input's LongType famount is not mapped, so outMeta lists only fcode and fperiod.
        RowMeta meta = new RowMeta(new Field[]{new Field("fnumber", DataType.StringType), new Field("famount", DataType.LongType)});
        RowMeta outMeta = new RowMeta(new Field[]{new Field("fcode", DataType.StringType), new Field("fperiod", DataType.StringType)});
        TaskBuilder builder = TaskBuilder.build(JobTypeEnum.LINKED);
        RowInputSourceEntity input = new RowInputSourceEntity();
        input.setNumber("rows");
        input.setRowMeta(builder.<InputEntityBuilder>nodeBuilderFactory(TaskBuilder.INPUT).buildRowMetaEntity(meta));
        // The ROWX param reads input column fnumber, the ENV param reads the variable fperiod, and
        // setField names the output column each one fills.
        FuncParamEntity code = new FuncParamEntity(DataType.StringType, "fnumber", "ROWX");
        code.setField("fcode");
        FuncParamEntity period = new FuncParamEntity(DataType.StringType, "fperiod", "ENV");
        period.setField("fperiod");
        Map<String, Object> express = new HashMap<>();
        express.put("params", Arrays.asList(code, period));
        TransferEntityBuilder transfers = builder.nodeBuilderFactory(TaskBuilder.TRANSFER);
        OutputEntityBuilder outputs = builder.nodeBuilderFactory(TaskBuilder.OUTPUT);
        // The chain adds the input, the map m1 and the output, and the output is tied to m1 by
        // number through link("m1", "out").
        builder.addInput(input)
                .addTransfer(transfers.type(TransferTypeEnum.MAP).build("m1", new GenericExpressEntity(TransferTypeEnum.MAP, "MAPPING", express), outMeta))
                .link()
                .addOutput(outputs.type(OutputTypeEnum.DATASET).build("out", null))
                .link("m1", "out");
        // Each row is built on the input meta, with values in its column order.
        List<Row> rows = Arrays.asList(DataSetRowUtil.createRow(meta, new Object[]{"A", 1L}),
                DataSetRowUtil.createRow(meta, new Object[]{"B", 2L}));
        List<String> result = new ArrayList<>();
        // The rows go under ROW_INPUT_KEY and fperiod is passed as M01, so each output row pairs
        // its fnumber with M01.
        builder.submit((session, outs) -> result.addAll(rows(session, outs, "out")),
                new FuncEnv(FuncEnv.ROW_INPUT_KEY, rows, DataType.AnyType), new FuncEnv("fperiod", "M01", DataType.StringType));
        assertEquals("[A/M01, B/M01]", result.toString());
    }
}
