/*
 * Builds the AlgoX join step for a DAG transfer node. It resolves the join kind from the node's
 * function name, builds a JoinExpress that includes the environment variables, and looks up the
 * left and right input datasets by the node numbers in that expression. It then applies every
 * on-condition and shapes the output either through one of four join functions chosen by select
 * type, or by selecting the target fields with aliases. Non-inner joins get an extra filter step
 * afterwards.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.join;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JoinDataSetX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.computing.funcs.FunctionFactory;
import kd.epm.epbs.business.dataengine.computing.funcs.filter.EmptyRowFilterFunction;
import kd.epm.epbs.business.dataengine.computing.funcs.filter.FilterExpress;
import kd.epm.epbs.business.dataengine.enums.computing.JoinFuncTypeEnum;
import kd.epm.epbs.business.dataengine.enums.computing.JoinSelectTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.dag.TransferNode;

public class JoinFunctionFactory extends FunctionFactory {


    /**
     * Throws KDBizException when the expression does not name two nodes, when either node is
     * absent from dataSetXMap, or when the on-conditions fail validation; joinList is filled only
     * after all checks pass.
     */
    public static DataSetX factory(TransferNode transfer, String jobName,
                                   Map<String, DataSetX> dataSetXMap,
                                   Set<String> joinList,
                                   FuncEnv[] envs) {
        String func = transfer.getFunc();
        JoinFuncTypeEnum funcType = JoinFuncTypeEnum.getBy(func);
        // 结合环境变量构建JOIN表达式
        JoinExpress express = buildJoinExpress(transfer.getExpress(), envs);

        // The numbers map must have exactly two entries; the code reads them by the keys "left"
        // and "right".
        if (express.getNumbers() == null || express.getNumbers().size() != 2) {
            throw new KDBizException(ResManager.loadKDString("请指定JOIN两边的节点编码。", "JoinFunctionFactory_4",
                    "epm-epml-business", new Object[0]));
        }

        DataSetX leftSetX = dataSetXMap.get(express.getNumbers().get("left"));
        if (null == leftSetX) {
            throw new KDBizException(String.format(ResManager.loadKDString("JOIN参数指定的编码：%s不存在对应的计算节点。",
                    "JoinFunctionFactory_1", "epm-epml-business", new Object[0]),
                    express.getNumbers().get("left")));
        }

        DataSetX rightSetX = dataSetXMap.get(express.getNumbers().get("right"));
        if (null == rightSetX) {
            throw new KDBizException(String.format(ResManager.loadKDString("JOIN参数指定的编码：%s不存在对应的计算节点。",
                    "JoinFunctionFactory_1", "epm-epml-business", new Object[0]),
                    express.getNumbers().get("right")));
        }

        // Checks the on-conditions before the join is built, so bad parameters fail before any
        // dataset is created.
        validityParams(express.getOn());

        // 加入到集合
        joinList.addAll(express.getNumbers().values());

        JoinDataSetX joinDataSetX = null;
        // INNER, LEFT and RIGHT map to their own join calls; any other join type becomes a full
        // join.
        switch (funcType) {
            case INNER:
                joinDataSetX = leftSetX.join(rightSetX);
                break;
            case LEFT:
                joinDataSetX = leftSetX.leftJoin(rightSetX);
                break;
            case RIGHT:
                joinDataSetX = leftSetX.rightJoin(rightSetX);
                break;
            default:
                joinDataSetX = leftSetX.fullJoin(rightSetX);
                break;
        }

        if (null != joinDataSetX) {
            // Every left/right pair is applied in list order, although validation only inspected
            // the first one.
            for (Map<String, String> onRow : express.getOn()) {
                joinDataSetX.on(onRow.get("left"), onRow.get("right"));
            }

            // The four custom join functions each receive both input layouts, the expression, the
            // node's target layout, the job name and the join type.
            JoinSelectTypeEnum selectType = JoinSelectTypeEnum.getBy(express.getSelectType());
            DataSetX result = null;
            switch (selectType) {
                case BIZ:
                    result = joinDataSetX.withFunc(
                            new BusinessJoinFunction(leftSetX.getRowMeta(), rightSetX.getRowMeta(), express,
                                    transfer.getRowMeta(), jobName, joinDataSetX.getJoinType()));
                    break;
                case PLUS:
                    result = joinDataSetX.withFunc(
                            new PlusJoinFunction(leftSetX.getRowMeta(), rightSetX.getRowMeta(), express,
                                    transfer.getRowMeta(), jobName, joinDataSetX.getJoinType()));
                    break;
                case MERGE:
                    result = joinDataSetX.withFunc(
                            new MergeJoinFunction(leftSetX.getRowMeta(), rightSetX.getRowMeta(), express,
                                    transfer.getRowMeta(), jobName, joinDataSetX.getJoinType()));
                    break;
                case UPSERT:
                    result = joinDataSetX.withFunc(
                            new UpsertJoinFunction(leftSetX.getRowMeta(), rightSetX.getRowMeta(), express,
                                transfer.getRowMeta(), jobName, joinDataSetX.getJoinType()));
                    break;
                // Any other select type selects the node's fields directly, e.g. name "amount"
                // with alias "amt" becomes "amount AS amt".
                default:
                    // 全选，字段名与别名不同时加上别名
                    RowMeta rowMeta = transfer.getRowMeta();
                    int fieldCount = rowMeta.getFieldCount();
                    String[] fields = new String[fieldCount];
                    for (int i = 0; i < fieldCount; i++) {
                        String fieldName = rowMeta.getField(i).getName();
                        String fieldAlias = rowMeta.getField(i).getAlias();
                        if (fieldName.equals(fieldAlias)) {
                            fields[i] = fieldName;
                        } else {
                            fields[i] = fieldName + " AS " + fieldAlias;
                        }
                    }
                    result = joinDataSetX.select(fields);
                    break;
            }

            // 非内连接时过滤掉空行
            if (funcType != JoinFuncTypeEnum.INNER && null != result) {
                result = result.filter(
                    new EmptyRowFilterFunction(result.getRowMeta(), new FilterExpress(), jobName));
            }

            return result;
        }

        return joinDataSetX;
    }

    /**
     * Throws when the list is null or empty, or when the first entry has an empty "left" or
     * "right" key; later entries are not checked.
     */
    public static void validityParams(List<Map<String, String>> params) {

        if (null == params || params.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("JOIN必须指定两个链接参数。", "JoinFunctionFactory_2",
                    "epm-epml-business", new Object[0]));
        }

        if (StringUtils.isEmpty(params.get(0).get("left"))
                || StringUtils.isEmpty(params.get(0).get("right"))) {
            throw new KDBizException(ResManager.loadKDString("JOIN链接参数的key值不能为空。", "JoinFunctionFactory_3",
                    "epm-epml-business", new Object[0]));
        }

    }


}
