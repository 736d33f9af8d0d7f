/*
 * Builds sample data-engine job graphs and prints each one as JSON; every public method is
 * self-contained and the class holds no fields, so nothing is shared between methods. A method
 * starts from TaskBuilder.build with a job type and gets input, transfer and output node builders
 * from that task builder's nodeBuilderFactory. It turns row metadata, SQL text or parameter maps,
 * and expression entities into node entities with those builders. Chained examples register each
 * node and call link right after it. Join-style examples add every node first and then connect
 * pairs of node numbers. Each method prints toJson, and one also submits the graph with a result
 * callback and environment values.
 */
package kd.epm.epbs.business.dataengine.schedule.helper.builder.examples;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.algox.JobSession;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.computing.OutputCallback;
import kd.epm.epbs.business.dataengine.enums.computing.JoinFuncTypeEnum;
import kd.epm.epbs.business.dataengine.enums.computing.JoinSelectTypeEnum;
import kd.epm.epbs.business.dataengine.enums.schedule.InputTypeEnum;
import kd.epm.epbs.business.dataengine.enums.schedule.JobTypeEnum;
import kd.epm.epbs.business.dataengine.enums.schedule.OutputTypeEnum;
import kd.epm.epbs.business.dataengine.enums.schedule.TransferTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.entity.FuncParamEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.InputSourceDbParamEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.InputSourceEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.InputSourceParamEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.JdbcInputSourceEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.OutputEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.ParamEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.QFilterEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.TransferEntityV2;
import kd.epm.epbs.business.dataengine.schedule.entity.transfer.FilterNormalExpressEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.transfer.FlatMapDbStreamExpressEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.transfer.FlatMapMDDStreamExpressEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.transfer.GenericExpressEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.transfer.JoinExpressEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.transfer.MapEmptyExpressEntity;
import kd.epm.epbs.business.dataengine.schedule.helper.builder.InputEntityBuilder;
import kd.epm.epbs.business.dataengine.schedule.helper.builder.OutputEntityBuilder;
import kd.epm.epbs.business.dataengine.schedule.helper.builder.TaskBuilder;
import kd.epm.epbs.business.dataengine.schedule.helper.builder.TransferEntityBuilder;
import kd.epm.epbs.common.enums.DBTypeEnum;

/**
 * 数据引擎 DAG 配置示例生成器
 */
public class DataEngineExampleGenerator {

    // ==================== Input 节点示例 ====================

    /**
     * 示例1：数据库输入节点 → Map 透传 → 数据集输出
     */
    public void exampleDbInputToDataSet() {
        // A fresh task builder per method keeps each printed graph independent of the others. The
        // LINKED job type is used for this single input, single output chain; the join examples
        // further down switch to JOIN.
        TaskBuilder builder = TaskBuilder.build(JobTypeEnum.LINKED);
        
        // 获取各类节点构建器
        InputEntityBuilder inputBuilder = builder.nodeBuilderFactory(TaskBuilder.INPUT);
        // Each factory result takes the builder type of the variable it is assigned to. If the
        // mapping behind these arguments changed, the unchecked cast would fail at run time.
        TransferEntityBuilder transferBuilder = builder.nodeBuilderFactory(TaskBuilder.TRANSFER);
        // All three node builders come from the same task builder. Each is reused for several
        // nodes in later methods, with type called before every build so the node kind is chosen
        // anew each time rather than carried over from the previous call.
        OutputEntityBuilder outputBuilder = builder.nodeBuilderFactory(TaskBuilder.OUTPUT);
        
        // 1. 添加数据库输入节点
        RowMeta rowMeta = new RowMeta(new Field[]{
            new Field("fid", "fid", DataType.LongType, false),
            new Field("fnumber", "fnumber", DataType.StringType, false),
            new Field("fname", "fname", DataType.StringType, false),
            new Field("famount", "famount", DataType.DoubleType, false)
        });
        
        // Two LongType values, 1001 and 1002, listed in the same order as the two ? placeholders
        // in the WHERE clause of the query below. The array passed to the parameter entity keeps
        // that order.
        ParamEntity param1 = new ParamEntity(DataType.LongType, 1001L);
        ParamEntity param2 = new ParamEntity(DataType.LongType, 1002L);
        // The SQL keeps the literal $SELECT_FIELDS token in place of a column list. The columns
        // this input declares come from rowMeta, which is passed to build, and name four columns:
        // fid, fnumber, fname and famount.
        InputSourceDbParamEntity dbParam = new InputSourceDbParamEntity(
            "SELECT $SELECT_FIELDS FROM t_demo_table WHERE fid IN (?, ?)", 
            new ParamEntity[]{param1, param2}
        );
        
        // The final link names the transfer the output reads: link(from) adds a parent to the node
        // added last, which here is the output.
        builder.addInput(
            inputBuilder.type(InputTypeEnum.DB).build("dbInput01", dbParam, rowMeta)
        )
        .addTransfer(transferBuilder.type(TransferTypeEnum.MAP).build("map01", new MapEmptyExpressEntity()))
        .link()  // input → transfer(数据传递)
        .addOutput(outputBuilder.type(OutputTypeEnum.DATASET).build("out01", null, rowMeta))
        .link("map01");  // transfer → output
        
        // toJson runs only after the final link call, so the serialized graph holds all three
        // nodes and both edges added above.
        String json = builder.toJson();
        System.out.println("DB Input DAG JSON: " + json);
    }

    /**
     * 示例2：ORM对象输入节点 → Map 透传 → 数据集输出
     */
    public void exampleOrmInputToDataSet() {
        // Same input, pass-through map and dataset output chain as the database example. Here the
        // input reads an ORM entity described by a parameter map instead of a SQL string with
        // positional parameters.
        TaskBuilder builder = TaskBuilder.build(JobTypeEnum.LINKED);
        
        InputEntityBuilder inputBuilder = builder.nodeBuilderFactory(TaskBuilder.INPUT);
        TransferEntityBuilder transferBuilder = builder.nodeBuilderFactory(TaskBuilder.TRANSFER);
        OutputEntityBuilder outputBuilder = builder.nodeBuilderFactory(TaskBuilder.OUTPUT);
        
        RowMeta rowMeta = new RowMeta(new Field[]{
            new Field("fid", "fid", DataType.LongType, false),
            new Field("fnumber", "fnumber", DataType.StringType, false),
            new Field("fname", "fname", DataType.StringType, false)
        });
        
        // 构建 ORM 对象输入参数
        List<QFilterEntity> filters = new ArrayList<>(4);
        // One filter condition: field status, operator equals, value A typed as a string. It is
        // wrapped in a list so that more conditions can sit beside it under the filters key.
        QFilterEntity filter = new QFilterEntity("status", "equals", "A", DataType.StringType);
        filters.add(filter);
        
        // The keys entityName, selectFields and filters are handed to the ORM-typed buildParam,
        // which returns the input's parameter entity. The selected field list names the same three
        // columns that rowMeta declares.
        Map<String, Object> ormParams = new HashMap<>(4);
        ormParams.put("entityName", "epdm_demo_entity");
        ormParams.put("selectFields", "fid,fnumber,fname");
        ormParams.put("filters", filters);
        
        // type is set to ORM before buildParam here and again before build below. The one input
        // builder is reused for both calls, so the kind is chosen explicitly each time.
        InputSourceParamEntity ormParam = inputBuilder.type(InputTypeEnum.ORM).buildParam(ormParams);
        
        builder.addInput(
            inputBuilder.type(InputTypeEnum.ORM).build("ormInput01", ormParam, rowMeta)
        )
        .addTransfer(transferBuilder.type(TransferTypeEnum.MAP).build("map01", new MapEmptyExpressEntity()))
        .link()
        .addOutput(outputBuilder.type(OutputTypeEnum.DATASET).build("out01", null, rowMeta))
        .link("map01");
        
        String json = builder.toJson();
        System.out.println("ORM Input DAG JSON: " + json);
    }

    /**
     * 示例3：JDBC外部数据源输入节点 → Map 透传 → 数据集输出
     */
    public void exampleJdbcInputToDataSet() {
        // JDBC variant of the same three-node chain. The external connection settings and the
        // query travel inside the parameter map rather than as a SQL string entity.
        TaskBuilder builder = TaskBuilder.build(JobTypeEnum.LINKED);
        
        InputEntityBuilder inputBuilder = builder.nodeBuilderFactory(TaskBuilder.INPUT);
        TransferEntityBuilder transferBuilder = builder.nodeBuilderFactory(TaskBuilder.TRANSFER);
        OutputEntityBuilder outputBuilder = builder.nodeBuilderFactory(TaskBuilder.OUTPUT);
        
        RowMeta rowMeta = new RowMeta(new Field[]{
            new Field("id", "id", DataType.LongType, false),
            new Field("name", "name", DataType.StringType, false),
            new Field("value", "value", DataType.DoubleType, false)
        });
        
        // 构建 JDBC 输入参数
        JdbcInputSourceEntity.Config jdbcConfig = new JdbcInputSourceEntity.Config(
            DBTypeEnum.MYSQL,
            "192.168.1.100",
            3306,
            "demo_db",
            "demo_user",
            "demo_pass"
        );
        
        // The connection config, the SQL text with one ? and its parameter list go into the map
        // under config, sql and params. The JDBC-typed buildParam takes that map.
        Map<String, Object> jdbcParams = new HashMap<>(4);
        jdbcParams.put("config", jdbcConfig);
        jdbcParams.put("sql", "SELECT id, name, value FROM external_table WHERE id > ?");
        List<ParamEntity> sqlParams = new ArrayList<>(4);
        // The single LongType value 0 pairs with the one placeholder. As written, the query
        // therefore asks for rows with id > 0, so a row with id 0 is left out.
        sqlParams.add(new ParamEntity(DataType.LongType, 0L));
        jdbcParams.put("params", sqlParams);
        
        // The returned parameter entity is passed to build on the next statement, again after
        // selecting JDBC as the input kind on the shared builder.
        InputSourceParamEntity jdbcParam = inputBuilder.type(InputTypeEnum.JDBC).buildParam(jdbcParams);
        
        builder.addInput(
            inputBuilder.type(InputTypeEnum.JDBC).build("jdbcInput01", jdbcParam, rowMeta)
        )
        .addTransfer(transferBuilder.type(TransferTypeEnum.MAP).build("map01", new MapEmptyExpressEntity()))
        .link()
        .addOutput(outputBuilder.type(OutputTypeEnum.DATASET).build("out01", null, rowMeta))
        .link("map01");
        
        String json = builder.toJson();
        System.out.println("JDBC Input DAG JSON: " + json);
    }

    // ==================== Transfer 节点示例 ====================

    /**
     * 示例4：Map 数据透传节点
     */
    public void exampleMapEmptyPassThrough() {
        // Smallest chain in the class: one database input, one map transfer holding an empty
        // expression so rows pass through unchanged, and one dataset output.
        TaskBuilder builder = TaskBuilder.build(JobTypeEnum.LINKED);
        
        InputEntityBuilder inputBuilder = builder.nodeBuilderFactory(TaskBuilder.INPUT);
        TransferEntityBuilder transferBuilder = builder.nodeBuilderFactory(TaskBuilder.TRANSFER);
        OutputEntityBuilder outputBuilder = builder.nodeBuilderFactory(TaskBuilder.OUTPUT);
        
        RowMeta rowMeta = new RowMeta(new Field[]{
            new Field("fid", "fid", DataType.LongType, false),
            new Field("fname", "fname", DataType.StringType, false)
        });
        
        // Input
        InputSourceDbParamEntity dbParam = new InputSourceDbParamEntity(
            "SELECT $SELECT_FIELDS FROM t_demo_table WHERE 1=1", 
            new ParamEntity[0]
        );
        
        // Map 透传
        MapEmptyExpressEntity mapEmpty = new MapEmptyExpressEntity();
        
        // The empty parameter array matches a query with no placeholders; WHERE 1=1 holds for
        // every row, so no rows are excluded. The bare link joins mapEmpty01 to input01, and the
        // output names mapEmpty01 as its parent by number.
        builder.addInput(inputBuilder.type(InputTypeEnum.DB).build("input01", dbParam, rowMeta))
        .addTransfer(transferBuilder.type(TransferTypeEnum.MAP).build("mapEmpty01", mapEmpty))
        .link()
        .addOutput(outputBuilder.type(OutputTypeEnum.DATASET).build("out01", null, rowMeta))
        .link("mapEmpty01");
        
        // The JSON is built inline in the print call; nothing else reads it.
        System.out.println("MAP EMPTY DAG JSON: " + builder.toJson());
    }

    /**
     * 示例5：Filter 条件过滤（普通比较）
     */
    public void exampleFilterNormal() {
        // Chain of four nodes: database input, pass-through map, filter, dataset output. It shows
        // a condition with a bound parameter.
        TaskBuilder builder = TaskBuilder.build(JobTypeEnum.LINKED);
        
        InputEntityBuilder inputBuilder = builder.nodeBuilderFactory(TaskBuilder.INPUT);
        TransferEntityBuilder transferBuilder = builder.nodeBuilderFactory(TaskBuilder.TRANSFER);
        OutputEntityBuilder outputBuilder = builder.nodeBuilderFactory(TaskBuilder.OUTPUT);
        
        RowMeta rowMeta = new RowMeta(new Field[]{
            new Field("fid", "fid", DataType.LongType, false),
            new Field("fname", "fname", DataType.StringType, false),
            new Field("famount", "famount", DataType.DoubleType, false)
        });
        
        // Input
        InputSourceDbParamEntity dbParam = new InputSourceDbParamEntity(
            "SELECT $SELECT_FIELDS FROM t_demo_table WHERE 1=1", 
            new ParamEntity[0]
        );
        
        // Filter 条件：famount > 1000
        FilterNormalExpressEntity filterExpress = new FilterNormalExpressEntity();
        // The ? in the condition is bound from the params list set next. With the bound value
        // 1000.0, a row whose famount is 1500 passes, and a row of exactly 1000 is dropped because
        // the comparison is strict.
        filterExpress.setCondition("famount > ?");
        List<ParamEntity> filterParams = new ArrayList<>(4);
        filterParams.add(new ParamEntity(DataType.DoubleType, 1000.0));
        filterExpress.setParams(filterParams);
        
        // Produces input01 → map01 → filter01 → out01. Each bare link ties the transfer just added
        // to the node added before it. out01 is tied to filter01 through the number passed to
        // link.
        builder.addInput(inputBuilder.type(InputTypeEnum.DB).build("input01", dbParam, rowMeta))
        .addTransfer(transferBuilder.type(TransferTypeEnum.MAP).build("map01", new MapEmptyExpressEntity()))
        .link()
        .addTransfer(transferBuilder.type(TransferTypeEnum.FILTER).build("filter01", filterExpress))
        .link()
        .addOutput(outputBuilder.type(OutputTypeEnum.DATASET).build("out01", null, rowMeta))
        .link("filter01");
        
        System.out.println("FILTER NORMAL DAG JSON: " + builder.toJson());
    }

    /**
     * 示例6：Reduce 聚合计算（SUM 按 fdept、fyear 分组）
     */
    public void exampleReduceSum() {
        // Reduce example: rows of department, year and amount are summed per department and year
        // pair.
        TaskBuilder builder = TaskBuilder.build(JobTypeEnum.LINKED);
        
        InputEntityBuilder inputBuilder = builder.nodeBuilderFactory(TaskBuilder.INPUT);
        TransferEntityBuilder transferBuilder = builder.nodeBuilderFactory(TaskBuilder.TRANSFER);
        OutputEntityBuilder outputBuilder = builder.nodeBuilderFactory(TaskBuilder.OUTPUT);
        
        RowMeta rowMeta = new RowMeta(new Field[]{
            new Field("fdept", "fdept", DataType.StringType, false),
            new Field("fyear", "fyear", DataType.StringType, false),
            new Field("famount", "famount", DataType.DoubleType, false)
        });
        
        // Input
        InputSourceDbParamEntity dbParam = new InputSourceDbParamEntity(
            "SELECT $SELECT_FIELDS FROM t_budget_data WHERE 1=1", 
            new ParamEntity[0]
        );
        
        // Reduce 规则：SUM 按 fdept, fyear 分组
        Map<String, Object> reduceExpress = new HashMap<>(4);
        // groupby lists the key columns, so rows are grouped on the pair (fdept, fyear). Under
        // SUM, rows (A, 2024, 10) and (A, 2024, 5) reduce to a single row (A, 2024, 15).
        reduceExpress.put("groupby", Arrays.asList("fdept", "fyear"));
        // The function parameter takes the value type, the field famount and the marker ROWX.
        // setField then assigns famount to the field again.
        FuncParamEntity sumParam = new FuncParamEntity(DataType.DoubleType, "famount", "ROWX");
        sumParam.setField("famount");
        // params is a one-element list, so the SUM function is applied to the famount column only.
        reduceExpress.put("params", Collections.singletonList(sumParam));
        // The generic entity pairs the REDUCE transfer kind with the function name SUM and the map
        // built above. The builder is given REDUCE again when the node is built, so both places
        // name the same kind.
        GenericExpressEntity reduceEntity = new GenericExpressEntity(
            TransferTypeEnum.REDUCE, "SUM", reduceExpress
        );
        
        // The output reuses the input rowMeta. Its three columns match what the reduce keeps: the
        // two group keys and the summed amount.
        builder.addInput(inputBuilder.type(InputTypeEnum.DB).build("input01", dbParam, rowMeta))
        .addTransfer(transferBuilder.type(TransferTypeEnum.MAP).build("map01", new MapEmptyExpressEntity()))
        .link()
        .addTransfer(transferBuilder.type(TransferTypeEnum.REDUCE).build("reduce01", reduceEntity))
        .link()
        .addOutput(outputBuilder.type(OutputTypeEnum.DATASET).build("out01", null, rowMeta))
        .link("reduce01");
        
        // Printed graph: input01 → map01 → reduce01 → out01.
        System.out.println("REDUCE SUM DAG JSON: " + builder.toJson());
    }

    /**
     * 示例7：Script 脚本转换（计算 ftax = famount * 0.13）
     */
    public void exampleScriptTransform() {
        // Script example: a derived tax column is computed from the amount column of each invoice
        // row.
        TaskBuilder builder = TaskBuilder.build(JobTypeEnum.LINKED);
        
        InputEntityBuilder inputBuilder = builder.nodeBuilderFactory(TaskBuilder.INPUT);
        TransferEntityBuilder transferBuilder = builder.nodeBuilderFactory(TaskBuilder.TRANSFER);
        OutputEntityBuilder outputBuilder = builder.nodeBuilderFactory(TaskBuilder.OUTPUT);
        
        RowMeta rowMeta = new RowMeta(new Field[]{
            new Field("fid", "fid", DataType.LongType, false),
            new Field("famount", "famount", DataType.DoubleType, false),
            new Field("ftax", "ftax", DataType.DoubleType, false)
        });
        
        // Input
        InputSourceDbParamEntity dbParam = new InputSourceDbParamEntity(
            "SELECT $SELECT_FIELDS FROM t_invoice WHERE 1=1", 
            new ParamEntity[0]
        );
        
        // Script：计算税额
        Map<String, Object> scriptExpress = new HashMap<>(4);
        // Each script map defines one derived column with name, alias and expression. Here ftax =
        // famount * 0.13, so a row with famount 200.0 yields ftax 26.0.
        Map<String, Object> taxScript = new HashMap<>(4);
        taxScript.put("name", "ftax");
        taxScript.put("alias", "ftax");
        taxScript.put("express", "famount * 0.13");
        // scripts takes a list of such maps. This one has a single entry, so only one column is
        // derived.
        scriptExpress.put("scripts", Collections.singletonList(taxScript));
        // The SCRIPT entity is typed as MAP, which is why it is built with the MAP transfer kind
        // below rather than a separate script kind.
        GenericExpressEntity scriptEntity = new GenericExpressEntity(
            TransferTypeEnum.MAP, "SCRIPT", scriptExpress
        );
        
        // Unlike the other transfer builds in this class, this one also receives rowMeta, the
        // three-column layout that includes ftax. Only one transfer sits between input and output,
        // so the output links to script01.
        builder.addInput(inputBuilder.type(InputTypeEnum.DB).build("input01", dbParam, rowMeta))
        .addTransfer(transferBuilder.type(TransferTypeEnum.MAP).build("script01", scriptEntity, rowMeta))
        .link()
        .addOutput(outputBuilder.type(OutputTypeEnum.DATASET).build("out01", null, rowMeta))
        .link("script01");
        
        System.out.println("SCRIPT Transform DAG JSON: " + builder.toJson());
    }

    // ==================== Join 节点示例 ====================

    /**
     * 示例8：LeftJoin 合并（MERGE），fnumber 匹配
     */
    public void exampleLeftJoinMerge() {
        // Two sources feed one join, so the builder is made with JOIN. Nodes are built into
        // variables first and wired afterwards by explicit number pairs instead of chained link
        // calls.
        TaskBuilder builder = TaskBuilder.build(JobTypeEnum.JOIN);
        
        InputEntityBuilder inputBuilder = builder.nodeBuilderFactory(TaskBuilder.INPUT);
        TransferEntityBuilder transferBuilder = builder.nodeBuilderFactory(TaskBuilder.TRANSFER);
        OutputEntityBuilder outputBuilder = builder.nodeBuilderFactory(TaskBuilder.OUTPUT);
        
        // 左输入：实际数据
        RowMeta leftRowMeta = new RowMeta(new Field[]{
            new Field("fid", "fid", DataType.LongType, false),
            new Field("fnumber", "fnumber", DataType.StringType, false),
            new Field("famount", "famount", DataType.DoubleType, false)
        });
        
        // 右输入：预算数据
        RowMeta rightRowMeta = new RowMeta(new Field[]{
            new Field("fid", "fid", DataType.LongType, false),
            new Field("fnumber", "fnumber", DataType.StringType, false),
            new Field("fdept", "fdept", DataType.StringType, false),
            new Field("fbudget", "fbudget", DataType.DoubleType, false)
        });
        
        // 添加左输入
        InputSourceDbParamEntity leftDbParam = new InputSourceDbParamEntity(
            "SELECT $SELECT_FIELDS FROM t_actual_data WHERE 1=1", 
            new ParamEntity[0]
        );
        // Input entities are kept in variables because their numbers are needed later for
        // link(from, to).
        InputSourceEntity leftInput = inputBuilder.type(InputTypeEnum.DB)
            .build("leftInput", leftDbParam, leftRowMeta);
        
        // 添加右输入
        InputSourceDbParamEntity rightDbParam = new InputSourceDbParamEntity(
            "SELECT $SELECT_FIELDS FROM t_budget_data WHERE 1=1", 
            new ParamEntity[0]
        );
        // Budget-side input with its own four-column layout; fid and fnumber share names with the
        // left side.
        InputSourceEntity rightInput = inputBuilder.type(InputTypeEnum.DB)
            .build("rightInput", rightDbParam, rightRowMeta);
        
        // 左数据透传
        TransferEntityV2 leftMap = transferBuilder.type(TransferTypeEnum.MAP).build("leftMap01", new MapEmptyExpressEntity());
        
        // 右数据透传
        TransferEntityV2 rightMap = transferBuilder.type(TransferTypeEnum.MAP).build("rightMap01", new MapEmptyExpressEntity());
        
        // Join 表达式
        JoinExpressEntity joinExpress = new JoinExpressEntity();
        // LEFT join with MERGE selection. The join's two parents and their order are given by the
        // numbers list set further down.
        joinExpress.setFuncType(JoinFuncTypeEnum.LEFT);  // 左连接
        joinExpress.setSelectType(JoinSelectTypeEnum.MERGE);  // 合并
        List<JoinExpressEntity.OnEntity> onList = new ArrayList<>(4);
        // One on-pair matches left fnumber to right fnumber. The on value is a list, so a key over
        // several columns would take more pairs.
        onList.add(new JoinExpressEntity.OnEntity("fnumber", "fnumber"));
        joinExpress.setOn(onList);
        // numbers names the join's two parent transfers by number, leftMap first. The numbers are
        // read from the built entities so they match the nodes linked into join01 below.
        joinExpress.setNumbers(Arrays.asList(leftMap.getNumber(), rightMap.getNumber()));
        
        TransferEntityV2 joinTransfer = transferBuilder.type(TransferTypeEnum.JOIN).build("join01", joinExpress);
        
        // 输出
        RowMeta outputRowMeta = new RowMeta(new Field[]{
            new Field("fnumber", "fnumber", DataType.StringType, false),
            new Field("famount", "famount", DataType.DoubleType, false),
            new Field("fdept", "fdept", DataType.StringType, false),
            new Field("fbudget", "fbudget", DataType.DoubleType, false)
        });
        // The output layout drops fid. It keeps fnumber and famount from the left layout and fdept
        // and fbudget from the right one.
        OutputEntity output = outputBuilder.type(OutputTypeEnum.DATASET).build("out01", null, outputRowMeta);
        
        // 组装主图
        builder.addInput(leftInput)
            .addInput(rightInput)
            .addTransfer(leftMap)
            .addTransfer(rightMap)
            .addTransfer(joinTransfer)
            .addOutput(output);
        
        // 手动添加链接关系
        builder.link(leftInput.getNumber(), leftMap.getNumber());
        builder.link(rightInput.getNumber(), rightMap.getNumber());
        // join01 receives two incoming edges, one from each map. These match the two numbers set
        // on the join expression.
        builder.link(leftMap.getNumber(), joinTransfer.getNumber());
        builder.link(rightMap.getNumber(), joinTransfer.getNumber());
        // The join's only outgoing edge goes to out01, the graph's single sink.
        builder.link(joinTransfer.getNumber(), output.getNumber());
        
        // Serialized only after all five edges exist, so the JSON holds the whole two-branch
        // graph.
        String json = builder.toJson();
        System.out.println("LEFT JOIN MERGE DAG JSON: " + json);
    }

    /**
     * 示例9：LeftJoin 增量保存（UPSERT），fid 匹配
     */
    public void exampleLeftJoinUpsert() {
        // Same two-input join shape as the MERGE example, but the joined rows are upserted by key
        // and written to a database output.
        TaskBuilder builder = TaskBuilder.build(JobTypeEnum.JOIN);
        
        InputEntityBuilder inputBuilder = builder.nodeBuilderFactory(TaskBuilder.INPUT);
        TransferEntityBuilder transferBuilder = builder.nodeBuilderFactory(TaskBuilder.TRANSFER);
        OutputEntityBuilder outputBuilder = builder.nodeBuilderFactory(TaskBuilder.OUTPUT);
        
        // 左输入
        RowMeta leftRowMeta = new RowMeta(new Field[]{
            new Field("fid", "fid", DataType.LongType, false),
            new Field("fname", "fname", DataType.StringType, false),
            new Field("famount", "famount", DataType.DoubleType, false)
        });
        
        // 右输入
        RowMeta rightRowMeta = new RowMeta(new Field[]{
            new Field("fid", "fid", DataType.LongType, false),
            new Field("frate", "frate", DataType.DoubleType, false)
        });
        
        // 添加左输入
        InputSourceDbParamEntity leftParam = new InputSourceDbParamEntity(
            "SELECT $SELECT_FIELDS FROM t_order WHERE 1=1", 
            new ParamEntity[0]
        );
        InputSourceEntity leftInput = inputBuilder.type(InputTypeEnum.DB)
            .build("leftInput", leftParam, leftRowMeta);
        
        // 添加右输入
        InputSourceDbParamEntity rightParam = new InputSourceDbParamEntity(
            "SELECT $SELECT_FIELDS FROM t_exchange_rate WHERE 1=1", 
            new ParamEntity[0]
        );
        InputSourceEntity rightInput = inputBuilder.type(InputTypeEnum.DB)
            .build("rightInput", rightParam, rightRowMeta);
        
        // 左数据透传
        TransferEntityV2 leftMap = transferBuilder.type(TransferTypeEnum.MAP).build("leftMap", new MapEmptyExpressEntity());
        
        // 右数据透传
        TransferEntityV2 rightMap = transferBuilder.type(TransferTypeEnum.MAP).build("rightMap", new MapEmptyExpressEntity());
        
        // Join 表达式（UPSERT 模式）
        JoinExpressEntity joinExpress = new JoinExpressEntity();
        joinExpress.setFuncType(JoinFuncTypeEnum.LEFT);
        // UPSERT is set together with a primary key. setPk names fid on the next line, which is
        // also the column used in the on-pair below.
        joinExpress.setSelectType(JoinSelectTypeEnum.UPSERT);  // 增量保存
        joinExpress.setPk("fid");  // UPSERT 主键
        List<JoinExpressEntity.OnEntity> onList = new ArrayList<>(4);
        onList.add(new JoinExpressEntity.OnEntity("fid", "fid"));
        joinExpress.setOn(onList);
        joinExpress.setNumbers(Arrays.asList(leftMap.getNumber(), rightMap.getNumber()));
        
        TransferEntityV2 joinTransfer = transferBuilder.type(TransferTypeEnum.JOIN).build("join01", joinExpress);
        
        // 输出到数据库
        Map<String, Object> dbOutputParams = new HashMap<>(4);
        dbOutputParams.put("table", "t_order_result");
        // The database output gets a map naming table t_order_result and reuses leftRowMeta. Its
        // declared columns are therefore fid, fname and famount, without frate from the right
        // side.
        OutputEntity output = outputBuilder.type(OutputTypeEnum.DB).build("out01", dbOutputParams, leftRowMeta);
        
        // 组装主图
        builder.addInput(leftInput)
            .addInput(rightInput)
            .addTransfer(leftMap)
            .addTransfer(rightMap)
            .addTransfer(joinTransfer)
            .addOutput(output);
        
        // 手动添加链接关系
        builder.link(leftInput.getNumber(), leftMap.getNumber());
        builder.link(rightInput.getNumber(), rightMap.getNumber());
        builder.link(leftMap.getNumber(), joinTransfer.getNumber());
        builder.link(rightMap.getNumber(), joinTransfer.getNumber());
        // The edges give input → map on each side, both maps → join01, then join01 → out01.
        builder.link(joinTransfer.getNumber(), output.getNumber());
        
        System.out.println("LEFT JOIN UPSERT DAG JSON: " + builder.toJson());
    }

    // ==================== FlatMap 节点示例 ====================

    /**
     * 示例10：数据库流查询 → FlatMap → 过滤 → 输出
     */
    public void exampleDbStreamFlatMap() {
        // Database stream input followed by a flatmap expansion and a filter, chained with link
        // calls.
        TaskBuilder builder = TaskBuilder.build(JobTypeEnum.LINKED);
        
        InputEntityBuilder inputBuilder = builder.nodeBuilderFactory(TaskBuilder.INPUT);
        TransferEntityBuilder transferBuilder = builder.nodeBuilderFactory(TaskBuilder.TRANSFER);
        OutputEntityBuilder outputBuilder = builder.nodeBuilderFactory(TaskBuilder.OUTPUT);
        
        RowMeta rowMeta = new RowMeta(new Field[]{
            new Field("fid", "fid", DataType.LongType, false),
            new Field("fnumber", "fnumber", DataType.StringType, false),
            new Field("famount", "famount", DataType.DoubleType, false)
        });
        
        // DB Stream Input
        Map<String, Object> dbStreamParams = new HashMap<>(4);
        // The stream input is described in parts: selects, table, and a condition with two ?
        // placeholders. The placeholders are filled in order by the year 2024 and the period 01,
        // both passed as strings.
        dbStreamParams.put("selects", "fid,fnumber,famount");
        dbStreamParams.put("table", "t_voucher_detail");
        dbStreamParams.put("condition", "fyear = ? AND fperiod = ?");
        List<ParamEntity> condParams = new ArrayList<>(4);
        condParams.add(new ParamEntity(DataType.StringType, "2024"));
        condParams.add(new ParamEntity(DataType.StringType, "01"));
        dbStreamParams.put("params", condParams);
        
        // The parameter map is converted by the DB_STREAM-typed buildParam into the entity that
        // the input build receives.
        InputSourceParamEntity dbStreamParam = inputBuilder.type(InputTypeEnum.DB_STREAM).buildParam(dbStreamParams);
        // The route is set on the returned parameter entity before that entity is passed to build
        // on the next statement.
        dbStreamParam.setRoute("epm_biz_route");
        
        InputSourceEntity dbStreamInput = inputBuilder.type(InputTypeEnum.DB_STREAM)
            .build("dbStreamInput01", dbStreamParam, rowMeta);
        
        // FlatMap 表达式
        FlatMapDbStreamExpressEntity flatMapExpress = new FlatMapDbStreamExpressEntity();
        
        // 后续 Filter 过滤
        FilterNormalExpressEntity filterExpress = new FilterNormalExpressEntity();
        // 500.0 is a strict lower bound: a row with famount 500 is dropped and one with 500.01 is
        // kept. The chain below is input → flatmap01 → filter01 → out01.
        filterExpress.setCondition("famount > ?");
        List<ParamEntity> filterParams = new ArrayList<>(4);
        filterParams.add(new ParamEntity(DataType.DoubleType, 500.0));
        filterExpress.setParams(filterParams);
        
        // 组装图
        builder.addInput(dbStreamInput)
            .addTransfer(transferBuilder.type(TransferTypeEnum.FLATMAP).build("flatmap01", flatMapExpress))
            .link()
            .addTransfer(transferBuilder.type(TransferTypeEnum.FILTER).build("filter01", filterExpress))
            .link()
            .addOutput(outputBuilder.type(OutputTypeEnum.DATASET).build("out01", null, rowMeta))
            .link("filter01");
        
        System.out.println("DB_STREAM FLATMAP DAG JSON: " + builder.toJson());
    }

    /**
     * 示例11：MDD 流查询 → FlatMap → 过滤 → 输出
     */
    public void exampleMddStreamFlatMap() {
        // Multidimensional stream input, expanded by a flatmap and then filtered on a measure
        // column.
        TaskBuilder builder = TaskBuilder.build(JobTypeEnum.LINKED);
        
        InputEntityBuilder inputBuilder = builder.nodeBuilderFactory(TaskBuilder.INPUT);
        TransferEntityBuilder transferBuilder = builder.nodeBuilderFactory(TaskBuilder.TRANSFER);
        OutputEntityBuilder outputBuilder = builder.nodeBuilderFactory(TaskBuilder.OUTPUT);
        
        RowMeta rowMeta = new RowMeta(new Field[]{
            new Field("dim_dept", "dim_dept", DataType.StringType, false),
            new Field("dim_period", "dim_period", DataType.StringType, false),
            new Field("measure_amount", "measure_amount", DataType.DoubleType, false)
        });
        
        // MDD Stream Input
        Map<String, Object> mddParams = new HashMap<>(4);
        // modelId and bizModelId are passed as Long values. The filters map goes from a dimension
        // name to its allowed members, here three periods for dim_period.
        mddParams.put("modelId", 100001L);
        mddParams.put("bizModelId", 200001L);
        Map<String, List<String>> filters = new HashMap<>(4);
        filters.put("dim_period", Arrays.asList("202401", "202402", "202403"));
        mddParams.put("filters", filters);
        
        InputSourceParamEntity mddParam = inputBuilder.type(InputTypeEnum.MDD_STREAM).buildParam(mddParams);
        
        InputSourceEntity mddInput = inputBuilder.type(InputTypeEnum.MDD_STREAM)
            .build("mddStreamInput01", mddParam, rowMeta);
        
        // FlatMap 表达式
        FlatMapMDDStreamExpressEntity flatMapExpress = new FlatMapMDDStreamExpressEntity();
        
        // Filter 过滤
        FilterNormalExpressEntity filterExpress = new FilterNormalExpressEntity();
        // With the bound value 0.0 only positive measure_amount rows pass; zero and negative
        // values are dropped.
        filterExpress.setCondition("measure_amount > ?");
        List<ParamEntity> filterParams = new ArrayList<>(4);
        filterParams.add(new ParamEntity(DataType.DoubleType, 0.0));
        filterExpress.setParams(filterParams);
        
        // 组装图
        builder.addInput(mddInput)
            .addTransfer(transferBuilder.type(TransferTypeEnum.FLATMAP).build("flatmap01", flatMapExpress))
            .link()
            .addTransfer(transferBuilder.type(TransferTypeEnum.FILTER).build("filter01", filterExpress))
            .link()
            .addOutput(outputBuilder.type(OutputTypeEnum.DATASET).build("out01", null, rowMeta))
            .link("filter01");
        
        // Printed graph: mddStreamInput01 → flatmap01 → filter01 → out01.
        System.out.println("MDD_STREAM FLATMAP DAG JSON: " + builder.toJson());
    }

    // ==================== 拓扑与链接示例 ====================

    /**
     * 示例12：线性拓扑 DAG（LINKED 模式）
     * input → map → filter → reduce → output
     */
    public void exampleLinearDag() {
        // Linear chain of five nodes, each transfer attached by a bare link to the node added just
        // before it.
        TaskBuilder builder = TaskBuilder.build(JobTypeEnum.LINKED);
        InputEntityBuilder inputBuilder = builder.nodeBuilderFactory(TaskBuilder.INPUT);
        TransferEntityBuilder transferBuilder = builder.nodeBuilderFactory(TaskBuilder.TRANSFER);
        OutputEntityBuilder outputBuilder = builder.nodeBuilderFactory(TaskBuilder.OUTPUT);
        
        RowMeta rowMeta = new RowMeta(new Field[]{
            new Field("fdept", "fdept", DataType.StringType, false),
            new Field("famount", "famount", DataType.DoubleType, false)
        });
        
        // Input
        InputSourceDbParamEntity dbParam = new InputSourceDbParamEntity(
            "SELECT $SELECT_FIELDS FROM t_data WHERE 1=1", 
            new ParamEntity[0]
        );
        
        // Filter
        FilterNormalExpressEntity filterExpress = new FilterNormalExpressEntity();
        filterExpress.setCondition("famount > ?");
        // singletonList supplies one parameter for the single ?, so rows need famount above 100 to
        // reach the reduce.
        filterExpress.setParams(Collections.singletonList(new ParamEntity(DataType.DoubleType, 100.0)));
        
        // Reduce
        Map<String, Object> reduceExpress = new HashMap<>(4);
        // This reduce map sets only groupby, keyed on fdept, and, unlike the reduce example above,
        // no params list.
        reduceExpress.put("groupby", Collections.singletonList("fdept"));
        GenericExpressEntity reduceEntity = new GenericExpressEntity(TransferTypeEnum.REDUCE, "SUM", reduceExpress);
        
        // 线性链接
        builder.addInput(inputBuilder.type(InputTypeEnum.DB).build("input01", dbParam, rowMeta))
            .addTransfer(transferBuilder.type(TransferTypeEnum.MAP).build("map01", new MapEmptyExpressEntity()))
            .link()
            .addTransfer(transferBuilder.type(TransferTypeEnum.FILTER).build("filter01", filterExpress))
            .link()
            .addTransfer(transferBuilder.type(TransferTypeEnum.REDUCE).build("reduce01", reduceEntity))
            .link()
            .addOutput(outputBuilder.type(OutputTypeEnum.DATASET).build("out01", null, rowMeta))
            .link("reduce01");
        
        // Printed graph: input01 → map01 → filter01 → reduce01 → out01.
        System.out.println("Linear DAG JSON: " + builder.toJson());
    }

    /**
     * 示例13：从历史节点链接（link(String fromNode)）
     */
    public void exampleLinkFromDag() {
        // Shows an output attached to a node other than the one added just before it.
        TaskBuilder builder = TaskBuilder.build(JobTypeEnum.LINKED);
        InputEntityBuilder inputBuilder = builder.nodeBuilderFactory(TaskBuilder.INPUT);
        TransferEntityBuilder transferBuilder = builder.nodeBuilderFactory(TaskBuilder.TRANSFER);
        OutputEntityBuilder outputBuilder = builder.nodeBuilderFactory(TaskBuilder.OUTPUT);
        
        RowMeta rowMeta = new RowMeta(new Field[]{
            new Field("fid", "fid", DataType.LongType, false),
            new Field("fname", "fname", DataType.StringType, false)
        });
        
        // Input
        InputSourceDbParamEntity dbParam = new InputSourceDbParamEntity(
            "SELECT $SELECT_FIELDS FROM t_data WHERE 1=1", 
            new ParamEntity[0]
        );
        
        // Filter 过滤 null
        FilterNormalExpressEntity filterExpress = new FilterNormalExpressEntity();
        // A condition with no placeholder is paired with an empty parameter list.
        filterExpress.setCondition("fname IS NOT NULL");
        filterExpress.setParams(new ArrayList<>(4));
        
        // 构建图：input → map → filter → out01
        //                  ↓
        //                out02 (从 map 节点新链接)
        TransferEntityV2 mapNode = transferBuilder.type(TransferTypeEnum.MAP).build("map01", new MapEmptyExpressEntity());
        // The map node is built before the chain so that its number can be kept and used at the
        // end to attach out02 to map01.
        String mapNodeNumber = mapNode.getNumber();
        
        builder.addInput(inputBuilder.type(InputTypeEnum.DB).build("input01", dbParam, rowMeta))
            .addTransfer(mapNode)
            .link()
            .addTransfer(transferBuilder.type(TransferTypeEnum.FILTER).build("filter01", filterExpress))
            .link()
            .addOutput(outputBuilder.type(OutputTypeEnum.DATASET).build("out01", null, rowMeta))
            .link("filter01")
            // 从之前的 map 节点链接到新输出
            .addOutput(outputBuilder.type(OutputTypeEnum.DATASET).build("out02", null, rowMeta))
            .link(mapNodeNumber);
        
        // The graph now has two sinks: out01 under filter01 and out02 under map01.
        System.out.println("Link(from) DAG JSON: " + builder.toJson());
    }

    /**
     * 示例14：一个节点多个输出（分支结构）
     */
    public void exampleFanOutDag() {
        // Fan-out: one filter node feeds three outputs of different kinds.
        TaskBuilder builder = TaskBuilder.build(JobTypeEnum.LINKED);
        InputEntityBuilder inputBuilder = builder.nodeBuilderFactory(TaskBuilder.INPUT);
        TransferEntityBuilder transferBuilder = builder.nodeBuilderFactory(TaskBuilder.TRANSFER);
        OutputEntityBuilder outputBuilder = builder.nodeBuilderFactory(TaskBuilder.OUTPUT);
        
        RowMeta rowMeta = new RowMeta(new Field[]{
            new Field("fid", "fid", DataType.LongType, false),
            new Field("fname", "fname", DataType.StringType, false),
            new Field("famount", "famount", DataType.DoubleType, false)
        });
        
        // Input
        InputSourceDbParamEntity dbParam = new InputSourceDbParamEntity(
            "SELECT $SELECT_FIELDS FROM t_data WHERE 1=1", 
            new ParamEntity[0]
        );
        
        // Filter 过滤
        FilterNormalExpressEntity filterExpress = new FilterNormalExpressEntity();
        filterExpress.setCondition("famount > ?");
        // Threshold 0.0 passes only rows with positive famount to all three outputs.
        filterExpress.setParams(Collections.singletonList(new ParamEntity(DataType.DoubleType, 0.0)));
        
        // 创建过滤节点引用（支持多个输出连到同一节点）
        TransferEntityV2 filterNode = transferBuilder.type(TransferTypeEnum.FILTER).build("filter01", filterExpress);
        // Keeping filterNumber lets each of the three outputs name filter01 as its parent, giving
        // that one node three outgoing edges.
        String filterNumber = filterNode.getNumber();
        
        // 一个 filter 输出到 3 个不同的目标
        builder.addInput(inputBuilder.type(InputTypeEnum.DB).build("input01", dbParam, rowMeta))
            .addTransfer(transferBuilder.type(TransferTypeEnum.MAP).build("map01", new MapEmptyExpressEntity()))
            .link()
            .addTransfer(filterNode)
            .link()
            // 输出 1：到 Dataset
            .addOutput(outputBuilder.type(OutputTypeEnum.DATASET).build("out01", null, rowMeta))
            .link(filterNumber)
            // 输出 2：到 DB
            .addOutput(outputBuilder.type(OutputTypeEnum.DB).build("out02", null, rowMeta))
            .link(filterNumber)
            // 输出 3：到 Mem
            .addOutput(outputBuilder.type(OutputTypeEnum.MEM).build("out03", null, rowMeta))
            .link(filterNumber);
        
        // Printed graph: input01 → map01 → filter01, then filter01 to out01, out02 and out03.
        System.out.println("Fan-out DAG JSON: " + builder.toJson());
    }

    /**
     * 示例15：复杂 DAG（多输入、多转换、多输出）
     */
    public void exampleComplexDag() {
        // Combines both wiring styles: a join of two inputs, a filter after the join, and three
        // outputs, all linked by explicit number pairs.
        TaskBuilder builder = TaskBuilder.build(JobTypeEnum.JOIN);
        InputEntityBuilder inputBuilder = builder.nodeBuilderFactory(TaskBuilder.INPUT);
        TransferEntityBuilder transferBuilder = builder.nodeBuilderFactory(TaskBuilder.TRANSFER);
        OutputEntityBuilder outputBuilder = builder.nodeBuilderFactory(TaskBuilder.OUTPUT);
        
        // 输入 A
        RowMeta leftMeta = new RowMeta(new Field[]{
            new Field("fid", "fid", DataType.LongType, false),
            new Field("famount", "famount", DataType.DoubleType, false)
        });
        InputSourceEntity inputA = inputBuilder.type(InputTypeEnum.DB).build("inputA",
            new InputSourceDbParamEntity("SELECT $SELECT_FIELDS FROM t_actual WHERE 1=1", new ParamEntity[0]),
            leftMeta);
        
        // 输入 B
        RowMeta rightMeta = new RowMeta(new Field[]{
            new Field("fid", "fid", DataType.LongType, false),
            new Field("fbudget", "fbudget", DataType.DoubleType, false)
        });
        InputSourceEntity inputB = inputBuilder.type(InputTypeEnum.DB).build("inputB",
            new InputSourceDbParamEntity("SELECT $SELECT_FIELDS FROM t_budget WHERE 1=1", new ParamEntity[0]),
            rightMeta);
        
        // 透传 A、B
        TransferEntityV2 mapA = transferBuilder.type(TransferTypeEnum.MAP).build("mapA", new MapEmptyExpressEntity());
        TransferEntityV2 mapB = transferBuilder.type(TransferTypeEnum.MAP).build("mapB", new MapEmptyExpressEntity());
        
        // Join
        JoinExpressEntity joinExpress = new JoinExpressEntity();
        joinExpress.setFuncType(JoinFuncTypeEnum.LEFT);
        joinExpress.setSelectType(JoinSelectTypeEnum.MERGE);
        joinExpress.setOn(Collections.singletonList(new JoinExpressEntity.OnEntity("fid", "fid")));
        // The join's parents are mapA then mapB, read from the built entities so they match the
        // edges added below.
        joinExpress.setNumbers(Arrays.asList(mapA.getNumber(), mapB.getNumber()));
        TransferEntityV2 joinNode = transferBuilder.type(TransferTypeEnum.JOIN).build("join01", joinExpress);
        
        // Filter
        FilterNormalExpressEntity filterExpress = new FilterNormalExpressEntity();
        filterExpress.setCondition("famount > ?");
        filterExpress.setParams(Collections.singletonList(new ParamEntity(DataType.DoubleType, 0.0)));
        TransferEntityV2 filterNode = transferBuilder.type(TransferTypeEnum.FILTER).build("filter01", filterExpress);
        
        // 输出到多个目标
        RowMeta outMeta = new RowMeta(new Field[]{
            new Field("fid", "fid", DataType.LongType, false),
            new Field("famount", "famount", DataType.DoubleType, false),
            new Field("fbudget", "fbudget", DataType.DoubleType, false)
        });
        // All three outputs share outMeta: fid and famount from input A and fbudget from input B.
        OutputEntity out1 = outputBuilder.type(OutputTypeEnum.DATASET).build("out01", null, outMeta);
        OutputEntity out2 = outputBuilder.type(OutputTypeEnum.DB).build("out02", null, outMeta);
        OutputEntity out3 = outputBuilder.type(OutputTypeEnum.MEM).build("out03", null, outMeta);
        
        // 组装图
        builder.addInput(inputA)
            .addInput(inputB)
            .addTransfer(mapA)
            .addTransfer(mapB)
            .addTransfer(joinNode)
            .addTransfer(filterNode)
            .addOutput(out1)
            .addOutput(out2)
            .addOutput(out3);
        
        // 手动链接所有边
        builder.link(inputA.getNumber(), mapA.getNumber());
        builder.link(inputB.getNumber(), mapB.getNumber());
        builder.link(mapA.getNumber(), joinNode.getNumber());
        builder.link(mapB.getNumber(), joinNode.getNumber());
        // Together these edges run inputA → mapA and inputB → mapB, both maps → join01, join01 →
        // filter01, then filter01 out to all three outputs. Every node added above appears in at
        // least one edge.
        builder.link(joinNode.getNumber(), filterNode.getNumber());
        builder.link(filterNode.getNumber(), out1.getNumber());
        builder.link(filterNode.getNumber(), out2.getNumber());
        builder.link(filterNode.getNumber(), out3.getNumber());
        
        System.out.println("Complex DAG JSON: " + builder.toJson());
    }

    // ==================== toJson() 和 submit() 完整示例 ====================

    /**
     * 示例16：toJson() 输出 DAG 配置并通过 submit() 提交
     */
    public void exampleToJsonAndSubmit() {
        // 1. 构建 DAG 配置
        TaskBuilder builder = TaskBuilder.build(JobTypeEnum.LINKED);
        InputEntityBuilder inputBuilder = builder.nodeBuilderFactory(TaskBuilder.INPUT);
        TransferEntityBuilder transferBuilder = builder.nodeBuilderFactory(TaskBuilder.TRANSFER);
        OutputEntityBuilder outputBuilder = builder.nodeBuilderFactory(TaskBuilder.OUTPUT);
        
        RowMeta rowMeta = new RowMeta(new Field[]{
            new Field("fid", "fid", DataType.LongType, false),
            new Field("fname", "fname", DataType.StringType, false)
        });
        
        // Input
        InputSourceDbParamEntity dbParam = new InputSourceDbParamEntity(
            "SELECT $SELECT_FIELDS FROM t_demo WHERE fid = ?",
            new ParamEntity[]{new ParamEntity(DataType.LongType, 1001L)}
        );
        
        // 组装
        builder.addInput(inputBuilder.type(InputTypeEnum.DB).build("input01", dbParam, rowMeta))
            .addTransfer(transferBuilder.type(TransferTypeEnum.MAP).build("map01", new MapEmptyExpressEntity()))
            .link()
            .addOutput(outputBuilder.type(OutputTypeEnum.DATASET).build("out01", null, rowMeta))
            .link("map01");
        
        // 2. 输出 JSON 配置
        String dagJson = builder.toJson();
        // The JSON is printed before submit, so it shows the configuration as it stands when
        // handed over.
        System.out.println("DAG JSON Configuration: " + dagJson);
        
        // 3. 通过 submit() 提交
        // 构建环境变量（参数）
        FuncEnv env1 = 
            new FuncEnv(
                "currentUserId", 10001L, DataType.LongType
            );
        // Like env1, this value pairs a name with a value and the DataType of that value; here the
        // period is passed as a String.
        FuncEnv env2 = 
            new FuncEnv(
                "currentPeriod", "202401", DataType.StringType
            );
        
        // 提交并指定输出处理回调
        builder.submit(
            new OutputCallback() {
                @Override
                public void access(JobSession session, Map<String, Output> outputs) {
                    // The callback receives the job session and a map from output key to its
                    // Output. The null check skips printing when no map is given.
                    if (outputs != null) {
                        outputs.forEach((number, output) -> {
                            // Each entry is printed with its key and the Output's string form; the
                            // session is not used.
                            System.out.println("Output node: " + number + ", result: " + output);
                        });
                    }
                }
            },
            env1,
            env2
        );
    }

    /**
     * 示例17：不同 JobTypeEnum 的选择和使用
     */
    public void exampleDifferentJobTypes() {
        // LINKED：链接型任务，适用于单数据源线性处理
        TaskBuilder linkedBuilder = TaskBuilder.build(JobTypeEnum.LINKED);
        // Only this builder is assigned to a variable; it is the one the rest of the method adds
        // nodes to.
        System.out.println("LINKED TaskBuilder created - 适用于单数据源线性处理");
        
        // JOIN：关联型任务，适用于多数据源 Join 操作
        TaskBuilder.build(JobTypeEnum.JOIN);
        System.out.println("JOIN TaskBuilder created - 适用于多数据源 Join 操作");
        
        // QUERY：查询型任务，适用于多分支查询处理
        TaskBuilder.build(JobTypeEnum.QUERY);
        System.out.println("QUERY TaskBuilder created - 适用于多分支查询处理");
        
        // 使用方式：链式添加 input → transfer → output
        InputEntityBuilder inputBuilder = linkedBuilder.nodeBuilderFactory(TaskBuilder.INPUT);
        TransferEntityBuilder transferBuilder = linkedBuilder.nodeBuilderFactory(TaskBuilder.TRANSFER);
        // The node builders come from linkedBuilder, so the nodes they build are added to that
        // builder.
        OutputEntityBuilder outputBuilder = linkedBuilder.nodeBuilderFactory(TaskBuilder.OUTPUT);
        
        // A one-column layout. The input SQL below names fid directly instead of the
        // $SELECT_FIELDS token used elsewhere in the class.
        RowMeta rowMeta = new RowMeta(new Field[]{
            new Field("fid", "fid", DataType.LongType, false)
        });
        
        // LINKED 风格
        linkedBuilder.addInput(inputBuilder.type(InputTypeEnum.DB).build("input01", 
                new InputSourceDbParamEntity("SELECT fid FROM t_demo WHERE 1=1", new ParamEntity[0]), rowMeta))
            .addTransfer(transferBuilder.type(TransferTypeEnum.MAP).build("map01", new MapEmptyExpressEntity()))
            .link()
            .addOutput(outputBuilder.type(OutputTypeEnum.DATASET).build("out01", null, rowMeta))
            .link("map01");
        
        // Serializes the three-node LINKED chain input01 → map01 → out01.
        String json = linkedBuilder.toJson();
        System.out.println("LINKED Job JSON: " + json);
    }
}
