/*
 * Static helper over the OLAP client that keeps cube metadata in step with business models, reads
 * and writes cube data, and clears data. Schema changes (cubes, measures, dimensions, members,
 * partitions, aggregation shield rules) are built as MetadataCommandInfo and sent through
 * executeCommand or executeUpdateMetadata, and each call opens and closes its own connection.
 * Reads turn an SQLBuilder plus optional QFilters into a SelectCommandInfo, which feeds an
 * MDResultSetReader or MDResultSet. Along the way, NOT IN filters become ExcludeMember functions,
 * LIKE filters become Like/NotLike functions, and multi-value filters can become VirtualMembers,
 * with optional server-side pagination. Writes go through saveData and saveCore: scale rounding,
 * audit and trace tagging, source-measure injection, then a writer. Newer client features are
 * reached by reflection, so a client library without them either falls back or refuses the
 * operation.
 */
package kd.epm.epbs.business.olap;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.cache.ThreadCache;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.olap.backup.DirectFile;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.common.MembersKey;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.olap.dataSources.AggShieldRuleBlackListMetadataItem;
import kd.bos.olap.dataSources.BatchCommandInfo;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.Level;
import kd.bos.olap.dataSources.MemberMetadataItem;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.MetadataItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.RecoveryCommandInfo;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.olap.metadata.OlapDataTypes;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.tracer.MemSpanTrace;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.datatrace.DataTraceHelper;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;
import kd.epm.epbs.business.log.audit.OlapAuditServiceHelper;
import kd.epm.epbs.business.log.trace.BaseOlapOpTarget;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.helper.BizModelQueryServiceHelper;
import kd.epm.epbs.business.olap.bean.CellSetResultSet;
import kd.epm.epbs.business.olap.bean.IMDResultSet;
import kd.epm.epbs.business.olap.bean.MDDXResultSetReader;
import kd.epm.epbs.business.olap.bean.MDResultSet;
import kd.epm.epbs.business.olap.bean.MDResultSetReader;
import kd.epm.epbs.business.olap.bean.PaginatedMDResultSetReader;
import kd.epm.epbs.business.olap.exception.MDQueryException;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.ds.DataConnectCacheUtil;
import kd.epm.epbs.common.ds.DatasourceModel;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.enums.MemberDataTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelStorageTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.enums.model.MemberStorageTypeEnum;
import kd.epm.epbs.common.enums.model.ProcessPreMemberEnum;
import kd.epm.epbs.common.error.CommonErrorCode;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.bean.metric.RelationMetricDim;
import kd.epm.epbs.common.model.bean.metric.RelationMetricMember;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.ArrayUtils;
import kd.epm.epbs.common.util.BatchProcessHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.OlapConnectionBuilderWrapper;
import kd.epm.epbs.common.util.OlapManagerHelper;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.ReflectUtils;
import kd.epm.epbs.common.util.ThrowableHelper;
import kd.epm.epbs.common.util.Tuple;

import org.apache.commons.lang.math.NumberUtils;

/**
 * 多维数据服务
 */
public class OlapServiceHelper {
    /**
     * 扩展动态计算字段标记
     */
    public static final String IS_UPGRADE_DYNA_COMPUTING = "is_dynamic";
    /**
     * Key in SaveCommandInfo extProperties. saveData writes the event type code under it as a
     * decimal string, and checkIsSetSource reads it back to decide whether to add a fixed source
     * measure and which code to give it.
     */
    private static final String EVENT_CODE_KEY = "_eventCode";
    /** source_injected extProperty key for idempotency marker */
    public static final String SOURCE_INJECTED_KEY = "_srcInjected";
    private static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(true, OlapServiceHelper.class);

    /**
     * Row count at or above which a query whose SQLBuilder carries a PaginationContext is split
     * into pages. For example, top 8,000,000 is fetched as pages of AUTO_PAGINATION_PAGE_SIZE
     * rows, while top 6,999,999 goes out as one request with that top, unless the context itself
     * enables manual paging.
     */
    private static final int AUTO_PAGINATION_THRESHOLD = 7_000_000;
    /**
     * Rows per request once auto-pagination applies. It replaces the builder's top on the first
     * request and is passed to PaginatedMDResultSetReader for the later pages.
     */
    private static final int AUTO_PAGINATION_PAGE_SIZE = 10_000;
    /**
     * Fully qualified enum name resolved with Class.forName in setSdkCleanupPolicy. If the client
     * library lacks it, the cleanup policy is skipped with a warning and the query still runs.
     */
    private static final String SDK_CLEANUP_POLICY_CLASS = "kd.bos.olap.dataSources.PaginationCleanupPolicy";
    /**
     * Lowest server version, as a dotted string, that isSdkPaginationSupported accepts through
     * OlapVersionHelper.isServerVersionAtLeast.
     */
    private static final String PAGINATION_MIN_SERVER_VERSION = "X10.16.0";

    public static void createCubeSchemes(BizModelBean bizModel, long modelId) {
        String cube = bizModel.getCube();
        // Fails with KDBizException before any command is built when the business model has no
        // cube name.
        checkCubeCatalogIsNotNull(cube);
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.create);
        cmd.setMetadataType(MetadataTypes.Cube);
        cmd.setName(cube);
        // Caption combines the model name, its number and the tenant id, for example
        // "Sales(S01,t1)" for name Sales, number S01 and tenant t1.
        cmd.getProperties().set("caption", bizModel.getNameString() + "(" + bizModel.getNumber() + "," + RequestContext.get().getTenantId() + ")");
        // Marks the cube with the same "is_dynamic" key that IS_UPGRADE_DYNA_COMPUTING holds,
        // written here as a literal.
        cmd.getProperties().set("is_dynamic", "true");
        String modelShowNumber = EpbsModelCacheHelper.get(modelId).getModel().getShowNumber();
        // The long model id and the show number join as text, so id 100 with show number "M1"
        // gives database "100M1". The model must be present in EpbsModelCacheHelper, or getModel()
        // is reached on whatever the cache returns.
        cmd.getProperties().set("database", modelId + modelShowNumber);
        OlapServiceHelper.executeCommand(cmd, cube, modelId);
    }

    public static void createAggShieldRuleBlackList(long modelId, String cube, String ruleName, List<String> dimList) {
        MetadataCommandInfo createAggShieldRuleCmd = new MetadataCommandInfo();
        createAggShieldRuleCmd.setMetadataType(MetadataTypes.AggShieldRule);
        createAggShieldRuleCmd.setAction(CommandTypes.create);
        // The rule belongs to the cube, not to a dimension, so the owner unique name is the bare
        // cube name.
        createAggShieldRuleCmd.setOwnerUniqueName(cube);
        List<MetadataItem> items = createAggShieldRuleCmd.getItems();
        AggShieldRuleBlackListMetadataItem ruleItem = new AggShieldRuleBlackListMetadataItem(ruleName);
        ruleItem.setDimensionList(dimList);
        items.add(ruleItem);
        try {
            // An existing rule with the same name switches the action from create to repair, so
            // calling again with a new dimension list updates the rule in place.
            if (existAggShieldRule(cube, modelId, ruleName)) {
                createAggShieldRuleCmd.setAction(CommandTypes.repair);
            }
            executeCommand(createAggShieldRuleCmd, cube, modelId);
        }catch (KDBizException e) {
            // 创建规则失败时改为修复
            createAggShieldRuleCmd.setAction(CommandTypes.repair);
            // Second attempt after any KDBizException from the first; it is always a repair, and
            // if it fails too, executeCommand's KDBizException leaves this method.
            executeCommand(createAggShieldRuleCmd, cube, modelId);
        }
    }

    public static boolean existAggShieldRule(String cube, long modelId, String ruleName) {
        OlapConnection conn = getOlapConnection(cube, modelId);
        // Server function returning all aggregation shield rules of the cube as a JSON array under
        // "result"; each element is a map whose "name" is compared with ruleName.
        FunctionCommandInfo info = new FunctionCommandInfo("getAggShieldRules");
        try {
            conn.Open();
            OlapCommand cmd = new OlapCommand(conn, info);
            PropertyBag propertyBag = cmd.executeFunction();
            String result = propertyBag.get("result");
            Map<String, Object>[] rules = JSONUtils.cast(result, Map[].class);
            for (Map<String, Object> map : rules) {
                Object n = map.get("name");
                // ruleName.equals puts a null ruleName into a NullPointerException rather than a
                // false result.
                if (ruleName.equals(n)) {
                    return true;
                }
            }
        } catch (IOException e) {
            // 结果解析失败视为不存在
        } finally {
            // Runs on every path, including the early return true inside the loop, so the
            // connection opened above is always closed here.
            conn.Close();
        }
        return false;
    }

    public static void createMeasureSchemes(String cubeCatalog, long modelId, OlapDataTypes olapDataType, String measureField, String aggShieldRule) {
        // Thin entry that fixes the action to create. The alter variant below shares all other
        // steps.
        modifyMeasureSchemes(cubeCatalog, modelId, olapDataType, measureField, aggShieldRule, CommandTypes.create);
    }

    public static void modifyMeasureSchemes(String cubeCatalog, long modelId, OlapDataTypes olapDataType, String measureField, String aggShieldRule) {
        // Same steps as createMeasureSchemes with the alter action, so an existing measure's data
        // type or shield rule can be changed.
        modifyMeasureSchemes(cubeCatalog, modelId, olapDataType, measureField, aggShieldRule, CommandTypes.alter);
    }

    protected static void modifyMeasureSchemes(String cubeCatalog, long modelId, OlapDataTypes olapDataType, String measureField, String aggShieldRule, CommandTypes commandType) {
        checkCubeCatalogIsNotNull(cubeCatalog);
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(commandType);
        cmd.setMetadataType(MetadataTypes.Measure);
        cmd.setOwnerUniqueName(cubeCatalog);
        cmd.setName(measureField);
        // A null data type leaves the command's data type unset, so an alter with null only
        // touches the shield rule and name.
        if (olapDataType != null) {
            cmd.setDataType(olapDataType);
        }
        if (aggShieldRule != null) {
            try {
                Class<?> clazz = cmd.getClass();
                // getDeclaredMethod only finds methods declared on the runtime class itself, not
                // inherited ones. When the loaded client has no setMeasureAggShieldRule, the user
                // is told to upgrade the client jar instead of the rule being silently dropped.
                clazz.getDeclaredMethod("setMeasureAggShieldRule", String.class).invoke(cmd, aggShieldRule);
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                // 客户端版本不支持该方法
                throw new KDBizException(String.format(ResManager.loadKDString("请升级多维数据库客户端（%s）。", "OlapServiceHelper_15", "epm-epbs-business", new Object[0]), "bos-olap-client.jar"));
            }
        }
        executeCommand(cmd, cubeCatalog, modelId);
    }

    public static void dropCubeSchemes(String cubeCatalog, long modelId) {
        checkCubeCatalogIsNotNull(cubeCatalog);
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        // Dropping the cube removes its whole scheme. restoreCubeFromFile relies on this when
        // overwriteExists is set.
        cmd.setAction(CommandTypes.drop);
        cmd.setMetadataType(MetadataTypes.Cube);
        cmd.setName(cubeCatalog);
        executeCommand(cmd, cubeCatalog, modelId);
    }

    public static void clearCubeData(String cubeCatalog, long modelId) {
        MetadataCommandInfo meta = new MetadataCommandInfo();
        meta.setAction(CommandTypes.repair);
        meta.setMetadataType(MetadataTypes.Cube);
        meta.setName(cubeCatalog);
        // ClearAll "true" on a repair of the cube is the request this method sends to clear data.
        // Unlike the other schema helpers, it does not check the cube name for emptiness first.
        meta.getProperties().set("ClearAll", "true");
        // Tags the command with a trace id before execution, so the clear shows up in OLAP trace
        // logs.
        OlapServiceHelper.setTraceId(meta, false);
        executeCommand(meta, cubeCatalog, modelId);
    }

    /**
     * 获取模型下的维度列表
     *
     * @param modelId
     * @param cube    cube方案编码
     * @return
     */
    public static String[] getDimensionOrMeasures(long modelId, String cube) {
        OlapConnection olapConnection = getOlapConnection(cube, modelId);
        // An empty path asks for the children of the cube root; the "children" value is one
        // newline-separated string of names.
        PropertyBag dimensionLists = getMetadataNames(olapConnection, "", true);
        return splitLineSeparator(dimensionLists.get("children"));
    }

    /**
     * 获取指定cube的指标列表
     */
    public static Set<String> getCubeMeasures(long modelId, String cube) {
        try {
            OlapConnection olapConnection = getOlapConnection(cube, modelId);
            // Server function returning the cube's measures as a JSON list of maps; only each
            // map's "name" is kept.
            FunctionCommandInfo functionCommandInfo = new FunctionCommandInfo("getCubeMeasures");
            OlapCommand cmd = new OlapCommand(olapConnection, functionCommandInfo);
            Set<String> measures = new HashSet<>(16);
            String result = cmd.executeFunction().get("measures");
            List<LinkedHashMap> list = JSONUtils.cast(result, ArrayList.class);
            // Duplicated names collapse because the result is a HashSet.
            list.forEach(l -> measures.add((String)l.get("name")));
            return measures;
        } catch (IOException e) {
            // A JSON parse failure yields an empty set instead of an exception, so callers cannot
            // tell "no measures" from "unreadable answer".
            return new HashSet<>(16);
        }
    }

    /**
     * 获取维度下成员列表
     *
     * @param modelId
     * @return
     */
    public static String[] getMembers(long modelId, String cube, String dimName) {
        OlapConnection olapConnection = getOlapConnection(cube, modelId);
        // The dimension number is used as the metadata path, so the children returned are that
        // dimension's member names.
        PropertyBag memberLists = getMetadataNames(olapConnection, dimName, true);
        return splitLineSeparator(memberLists.get("children"));

    }

    protected static String[] splitLineSeparator(String str) {
        // Splits on the platform line separator when it occurs, else on "\n". For example,
        // "a\r\nb" on a CRLF platform and "a\nb" anywhere both give [a, b]. An empty string gives
        // one empty element, because String.split keeps a lone empty token.
        if (str.contains(System.lineSeparator())) {
            return str.split(System.lineSeparator());
        } else {
            return str.split("\n");
        }
    }

    private static PropertyBag getMetadataNames(OlapConnection con, String path, boolean children) {
        PropertyBag propertyBag = new PropertyBag();
        // Both flags go to the server as strings. Callers read "children" when children is true
        // and "exist" when it is false.
        propertyBag.set("path", path);
        propertyBag.set("children", String.valueOf(children));
        FunctionCommandInfo functionCommandInfo = new FunctionCommandInfo("getMetadataNames", propertyBag);
        OlapCommand cmd = new OlapCommand(con, functionCommandInfo);
        return cmd.executeFunction();
    }

    public static void dropMeasureSchemes(String measureField, String cubeCatalog, long modelId) {
        checkCubeCatalogIsNotNull(cubeCatalog);
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.drop);
        cmd.setMetadataType(MetadataTypes.Measure);
        cmd.setName(measureField);
        // Measures are owned by the cube, so the owner is the cube name; members use
        // "cube.dimension" instead.
        cmd.setOwnerUniqueName(cubeCatalog);
        executeCommand(cmd, cubeCatalog, modelId);
    }

    public static void dropDimensionSchemes(String dimNumber, String cubeCatalog, long modelId) {
        checkCubeCatalogIsNotNull(cubeCatalog);
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.drop);
        cmd.setMetadataType(MetadataTypes.Dimension);
        cmd.setName(dimNumber);
        // Dropping a dimension is addressed by dimension number under the cube owner, in the same
        // shape as the measure drop above.
        cmd.setOwnerUniqueName(cubeCatalog);
        executeCommand(cmd, cubeCatalog, modelId);
    }

    protected static void checkCubeCatalogIsNotNull(String cubeCatalog) {
        // Shared by the create, alter and drop helpers; StringUtils.isEmpty rejects both null and
        // "".
        if (StringUtils.isEmpty(cubeCatalog)) {
            throw new KDBizException(ResManager.loadKDString("创建cube方案时，提供的模型编码不能为空。","OlapServiceHelper_1", "epm-epbs-business", new Object[0]));
        }
    }

    public static void dropDimensionMember(String cubeName, String dimNum, String memNum, long modelId) {
        // Only acts when isExistCube returns true. Because isExistCube reports false on any lookup
        // error, a failing lookup also skips the drop silently.
        if (isExistCube(cubeName, modelId))
            batchDropDimensionMembersForce(cubeName, dimNum, Lists.newArrayList(memNum), modelId);
    }

    /**
     * 只在cube存在的情况下删除维度成员
     *
     * @param cubeCatalog
     * @param dimNum
     * @param members
     */
    public static void batchDropDimensionMembers(String cubeCatalog, String dimNum, Collection<String> members, long modelId) {
        // Same guard as dropDimensionMember for many members. Use the Force variant when the cube
        // is known to exist and the extra lookup is not wanted.
        if (isExistCube(cubeCatalog, modelId))
            batchDropDimensionMembersForce(cubeCatalog, dimNum, members, modelId);
    }

    /**
     * 直接删除维度成员
     *
     * @param cubeName
     * @param dimNum
     * @param members
     */
    public static void batchDropDimensionMembersForce(String cubeName, String dimNum, Collection<String> members, long modelId) {
        // A null or empty collection returns before any server call.
        if (CollectionUtils.isEmpty(members))
            return;
        checkCubeCatalogIsNotNull(cubeName);
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.drop);
        cmd.setMetadataType(MetadataTypes.Member);
        // Members are addressed under "cube.dimension", for example "C1.Account".
        cmd.setOwnerUniqueName(cubeName + "." + dimNum);
        cmd.getProperties().set("allowDropMemberWhenRowReferenced", "true");
        // Asks the server which of the requested members it lacks, so the drop lists only members
        // the dimension really has. Building the set also merges duplicate names for that lookup.
        Set<String> notExistMemberSet = batCheckMemberIsExistOlap(dimNum, new HashSet<>(members), cubeName, modelId);
        for (String name : members) {
            if (!notExistMemberSet.contains(name)) {
                MemberMetadataItem memberItem = new MemberMetadataItem();
                memberItem.setName(name);
                cmd.getItems().add(memberItem);
            }
        }
        // When every requested member is already absent, no command is sent at all.
        if (!cmd.getItems().isEmpty())
            executeCommand(cmd, cubeName, modelId);
    }

    protected static void executeCommand(MetadataCommandInfo cmd, String cubeCatalog, long modelId) {
        OlapConnection conn = null;
        try {
            // Opens a fresh connection per call, so callers that batch (batchCreateMembers) pay
            // one connection per batch.
            conn = getOlapConnection(cubeCatalog, modelId);
            conn.Open();
            OlapCommand olapCommand = new OlapCommand(conn, cmd);
            olapCommand.executeNonQuery();
        } catch (Exception e) {
            logger.error(e);
            // Any failure, including connection errors, is logged and rethrown as KDBizException
            // carrying only the cause's message.
            throw new KDBizException(String.format(ResManager.loadKDString("olap 操作失败，%s", "OlapServiceHelper_2", "epm-epbs-business", new Object[0]), e.getMessage()));
        } finally {
            if (conn != null) {
                conn.Close();
            }
        }
    }

    public static void executeCommandInfo(long modelId, String cubeNumber, CommandInfo cmd) {
        // try-with-resources closes the connection on both success and failure; the catch below
        // runs after that close.
        try (OlapConnection conn = getOlapConnection(cubeNumber, modelId)) {
            conn.Open();
            OlapCommand olapCommand = new OlapCommand(conn, cmd);
            // The trace id is attached after the OlapCommand wraps cmd but before execution, so
            // the same CommandInfo instance carries it to the server.
            setTraceId(cmd, false);
            olapCommand.executeNonQuery();
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(String.format(ResManager.loadKDString("olap 操作失败，%s。", "OlapServiceHelper_2", "epm-epbs-business", new Object[0]), e.getMessage()));
        }
    }

    public static void batchCreateMembers(long modelId, BizModelBean bizModel, IBizModelDim bizModelDimBean) {
        Set<String> members = new HashSet<>(16);
        // Normal dimensions create every member from the bean and then sync storage types, shield
        // rules and aggregation factors. The EXDEND type only needs the "NULL" member that
        // createDimensionSchemes declares as its default. Other types do nothing.
        if (bizModelDimBean.getMdDimType() == MDDimTypeEnum.NORMAL) {
            List<MemberBean> memberBeans = bizModelDimBean.getMembersNoCache();
            members = memberBeans.stream().map(BaseBean::getNumber).collect(Collectors.toSet());
            batchCreateMembers(modelId, bizModel.getCube(), bizModelDimBean.getNumber(), members);
            // Runs after the members exist, because the alter and repair commands address members
            // by name.
            synchronizationAggFactor(bizModel, bizModelDimBean, memberBeans, modelId);
        } else if (bizModelDimBean.getMdDimType() == MDDimTypeEnum.EXDEND) {
            // A single placeholder member, matching the default member name and the allow-null
            // setting given to this dimension type.
            members.add("NULL");
            batchCreateMembers(modelId, bizModel.getCube(), bizModelDimBean.getNumber(), members);
        }
    }

    public static void batchCreateMembers(long modelId, String cubeName, String dimNumber, Set<String> members) {
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.create);
        cmd.setOwnerUniqueName(cubeName + "." + dimNumber);
        cmd.setMetadataType(MetadataTypes.Member);
        // Only names the server reports as missing are created, so repeated calls do not try to
        // create existing members.
        Set<String> notExistsMember = batCheckMemberIsExistOlap(dimNumber, members, cubeName, modelId);
        if (!notExistsMember.isEmpty()) {
            List<MemberMetadataItem> metadataItems = new ArrayList<>(notExistsMember.size());
            notExistsMember.forEach(mem -> {
                MemberMetadataItem metadataItem = new MemberMetadataItem();
                metadataItem.setName(mem);
                metadataItems.add(metadataItem);
            });
            // Sends at most 5000 members per command by reusing one cmd and clearing its items
            // after each send. For example, 12,000 missing members go out as 5000, 5000 and 2000.
            // The order follows the HashSet, not the input.
            BatchProcessHelper.batchConsume(new ArrayList<>(metadataItems), 5000, batchMetadataItems -> {
                cmd.getItems().addAll(batchMetadataItems);
                executeCommand(cmd, cubeName, modelId);
                cmd.getItems().clear();
            });
        }
    }

    public static void synchronizationAggFactor(BizModelBean bizModel, IBizModelDim bizModelDim, List<MemberBean> memberBeans, long modelId) {
        // 更改成员存储类型
        batchAlterMemberStorageType(bizModel, modelId, bizModelDim, memberBeans);
        // Maps each member number to the factor items of its direct children. parentChildMap
        // tracks which children were already added per parent.
        Map<String, List<AggFactorMetadataItem>> map = new HashMap<>(16);
        Map<String, Set<String>> parentChildMap = new HashMap<>(16);
        // Parents are only linked when they are themselves in memberBeans, so a member whose
        // parent lies outside this list gets no entry under that parent.
        Set<String> memberNumberSet = memberBeans.stream().map(BaseBean::getNumber).collect(Collectors.toSet());
        memberBeans.forEach(t -> {
            //这里为了设置的时候不拆成两批执行，初始化的时候将所有数据新增进去
            map.computeIfAbsent(t.getNumber(), k -> new ArrayList<>(10));
            if (t.getParent() != null) {
                String parentNumber = t.getParent().getNumber();
                if (memberNumberSet.contains(parentNumber)) {
                    Set<String> childNumberSet = parentChildMap.computeIfAbsent(parentNumber, k -> new HashSet<>(16));
                    // Set.add returns false for a repeated child, so a member listed twice under
                    // one parent adds a single factor.
                    if (childNumberSet.add(t.getNumber())) {
                        List<AggFactorMetadataItem> list = map.computeIfAbsent(parentNumber, k -> new ArrayList<>(10));
                        // The child's aggoprt text is parsed as an int, and non-numeric text
                        // throws NumberFormatException. For example, P with children A (aggoprt
                        // "1") and B (aggoprt "-1") yields {P:[A/1, B/-1], A:[], B:[]}.
                        list.add(OlapUtils.createAggFactorMetadataItem(t.getNumber(), Integer.parseInt(t.getAggoprt())));
                    }
                }
            }
        });
        // The whole map, including members with empty factor lists, goes through
        // batchRepairAggFactor in chunks of 5000.
        batchRepairAggFactor(bizModel.getCube(), modelId, bizModelDim.getNumber(), map);
    }

    public static void createDimensionSchemes(BizModelBean bizModel, IBizModelDim bizModelDimBean, EpbsModelCache modelCache) {
        String cubeCatalog = bizModel.getCube();
        checkCubeCatalogIsNotNull(cubeCatalog);
        Long modelId = modelCache.getModel().getId();
        String dimNumber = bizModelDimBean.getNumber();
        // An existing dimension ends the method without changes. isExistDimension answers false on
        // lookup errors, so in that case creation is attempted and may then fail in
        // executeCommand.
        boolean existDimension = isExistDimension(cubeCatalog, modelId, dimNumber);
        if (existDimension) {
            return;
        }
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.create);
        cmd.setOwnerUniqueName(cubeCatalog);
        cmd.setMetadataType(MetadataTypes.Dimension);
        cmd.setName(dimNumber);
        MDDimTypeEnum mdDimType = bizModelDimBean.getMdDimType();
        // This dimension type accepts simple members that are case sensitive and created
        // automatically, with "NULL" as the default and nulls allowed.
        if (mdDimType == MDDimTypeEnum.EXDEND) {
            try {
                Class<?> clazz = cmd.getClass();
                // The three setters are reached by reflection; a client without any one of them
                // makes the whole creation fail with the upgrade message.
                clazz.getDeclaredMethod("setSupportSimpleMember", boolean.class).invoke(cmd, true);
                clazz.getDeclaredMethod("setSimpleMemberCaseSensitive", boolean.class).invoke(cmd, true);
                clazz.getDeclaredMethod("setAutoCreateSimpleMember", boolean.class).invoke(cmd, true);
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                // 客户端版本不支持简单成员设置
                throw new KDBizException(String.format(ResManager.loadKDString("请升级多维数据库客户端（%s）。", "OlapServiceHelper_15", "epm-epbs-business", new Object[0]), "bos-olap-client.jar"));
            }
            // Must match the "NULL" member that batchCreateMembers creates for this dimension
            // type.
            cmd.setDefaultMemberName("NULL");
            cmd.setAllowNull(true);
            cmd.getProperties().set("alias", dimNumber);
        } else if (mdDimType == MDDimTypeEnum.NORMAL) {
            // Relation metric dimensions use their own number as both the default member name and
            // the alias.
            if (bizModelDimBean instanceof RelationMetricDim) {
                cmd.setDefaultMemberName(dimNumber);
                cmd.getProperties().set("alias", dimNumber);
            } else {
                // For other normal dimensions the default member comes from the bean. The alias is
                // the business dimension number on extended multi-dimensional models, and
                // otherwise the short number of the cached DimensionBean.
                DimensionBean dimension = modelCache.getDimensionById(bizModelDimBean.getDimensionId());
                cmd.setDefaultMemberName(bizModelDimBean.getDefaultMember().getNumber());
                if (bizModel.isExtMultiModel()) {
                    cmd.getProperties().set("alias", bizModelDimBean.getNumber());
                } else {
                    cmd.getProperties().set("alias", dimension.getShortNumber());
                }
            }
            cmd.setAllowNull(false);
        } else {
            // Any other dimension type, including null, is rejected before a command is sent.
            throw new KDBizException(ResManager.loadKDString("不支持的维度类型。", "OlapServiceHelper_14", "epm-epbs-business", new Object[0]));
        }
        executeCommand(cmd, cubeCatalog, modelId);
    }

    public static void addPartitions(BizModelBean bizModel) {
        // Keeps only Year and Period dimensions, in collection order. For example, dims [Entity,
        // FY(Year), P(Period)] give partitions ["FY", "P"]. With neither present, an empty array
        // is still sent.
        String[] partitions = bizModel.getBizModelDimCollection().stream().filter(o -> {
            DimTypeEnum dimType = o.getDimType();
            return dimType == DimTypeEnum.Year || dimType == DimTypeEnum.Period;
        }).map(IBaseBizModelDim::getNumber).toArray(String[]::new);
        MetadataCommandInfo commandInfo = new MetadataCommandInfo();
        commandInfo.setMetadataType(MetadataTypes.Partition);
        commandInfo.setAction(CommandTypes.repair);
        commandInfo.setOwnerUniqueName(bizModel.getCube());
        // The partition list is sent with a repair action on the cube, so it applies whether or
        // not partitions already exist.
        commandInfo.addPartitions(partitions);
        OlapServiceHelper.executeCommand(commandInfo, bizModel.getCube(), bizModel.getModelCache().getModel().getId());
    }

    public static Tuple<Integer, Integer, Integer> getOlapServerVersion(long modelId, String cube) {
        try {
            OlapConnection conn = getOlapConnection(cube, modelId);
            FunctionCommandInfo command = new FunctionCommandInfo("getServerInfo");
            OlapCommand cmd = new OlapCommand(conn, command);
            PropertyBag bag = cmd.executeFunction();
            // The server's "version" value is JSON with majorVersion, minorVersion and stringValue
            // keys.
            Map<String, String> map = JSONUtils.cast(bag.get("version"), Map.class);
            String major = String.valueOf(map.get("majorVersion")), minor = String.valueOf(map.get("minorVersion"));
            // The third component comes from the third dot-separated part of stringValue:
            // "10.16.3" gives 3, while "10.16" or a non-numeric part leaves it at 0.
            String[] thirds = map.get("stringValue").split("\\.");
            int majorVersion = StringUtils.isNotEmpty(major) ? Integer.parseInt(major) : 0,
                    minorVersion = StringUtils.isNotEmpty(minor) ? Integer.parseInt(minor) : 0,
                    thirdVersion = 0;
            if (thirds.length >= 3 && NumberUtils.isNumber(thirds[2]))
                thirdVersion = Integer.parseInt(thirds[2]);
            return Tuple.create(majorVersion, minorVersion, thirdVersion);
        } catch (Exception e) {
            // Any failure, including a missing key (String.valueOf(null) is "null", which parseInt
            // rejects), yields (0,0,0) instead of an exception.
            logger.error("getOlapServerVersion fail." + ThrowableHelper.toString(e));
            return Tuple.create(0, 0, 0);
        }
    }

    public static int compareVersion(long modelId, String cube, String version) {
        Tuple<Integer, Integer, Integer> versions = getOlapServerVersion(modelId, cube);
        // Missing or empty parts of the given version count as 0, and a non-numeric part throws
        // NumberFormatException out of this method.
        String[] split = version.split("\\.");
        Function<Integer, Integer> versionPart = t -> {
            if (split.length > t) {
                return StringUtils.isNotEmpty(split[t]) ? Integer.parseInt(split[t]) : 0;
            }
            return 0;
        };
        // Compares part by part: -1 when the given version is higher than the server's, 0 when
        // equal, 1 when the server is higher. With server (10,16,0), "10.17" gives -1, "10.16"
        // gives 0 and "10.15.9" gives 1.
        int majorVersion = versionPart.apply(0), minorVersion = versionPart.apply(1), thirdVersion = versionPart.apply(2);
        // If the server version could not be read it is (0,0,0), so any given version with a
        // positive part returns -1.
        if (majorVersion > versions.p1)
            return -1;
        else if (majorVersion == versions.p1) {
            if (minorVersion > versions.p2)
                return -1;
            else if (minorVersion == versions.p2) {
                if (thirdVersion > versions.p3)
                    return -1;
                else if (thirdVersion == versions.p3)
                    return 0;
            }
        }
        // Reached when the server's first differing part is greater than the given one.
        return 1;
    }

    protected static void executeUpdateMetadata(MetadataCommandInfo cmd, String cube, long modelId) {
        OlapConnection conn = null;
        try {
            conn = getOlapConnection(cube, modelId);
            conn.Open();
            OlapCommand olapCommand = new OlapCommand(conn, cmd);
            // Uses updateMetadata rather than executeNonQuery. The member alter batches (storage
            // type, shield rule, aggregation factors) go through this path, while create and drop
            // go through executeCommand.
            olapCommand.updateMetadata();
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(String.format(ResManager.loadKDString("olap 更新元数据失败，%s", "OlapServiceHelper_3", "epm-epbs-business", new Object[0]), e.getMessage()));
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    public static void batchRepairAggFactor(String cubeNum, long modelId, String dimNum, Map<String, List<AggFactorMetadataItem>> map) {
        // A null or empty map sends nothing.
        if (map == null || map.isEmpty()) {
            return;
        }
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.alter);
        cmd.setMetadataType(MetadataTypes.Member);
        cmd.setOwnerUniqueName(cubeNum + "." + dimNum);
        List<MetadataItem> items = cmd.getItems();
        for (Map.Entry<String, List<AggFactorMetadataItem>> entry : map.entrySet()) {
            String memNum = entry.getKey();
            List<AggFactorMetadataItem> agg = entry.getValue();
            MemberMetadataItem memItem = new MemberMetadataItem();
            memItem.setName(memNum);
            memItem.setFactors(agg);
            items.add(memItem);
            // items grows by one per entry and is cleared after each send, so a send happens at
            // every 5000th entry. For example, 12,001 entries go out as 5000, 5000 and 2001.
            if (items.size() % 5000 == 0) {
                executeUpdateMetadata(cmd, cubeNum, modelId);
                items.clear();
            }
        }
        // Flushes the remainder smaller than 5000 after the loop.
        if (!items.isEmpty()) {
            executeUpdateMetadata(cmd, cubeNum, modelId);
        }
    }

    /**
     * 批量更改成员存储类型和聚合屏蔽规则，这里更新的是传入的所有成员
     * 1 维度或成员为存储类型时采用存储方式，否则采用动态计算
     * 2 多维非扩展模型且维度在减维优先列表中、成员数据类型非动态计算时，屏蔽规则取维度编码
     * 3 扩展多维模型的关联指标维度中非动态计算指标，屏蔽规则取维度编码
     * 4 合并体系下过程维度中 CRPT 的叶子成员，屏蔽规则取维度编码
     * 5 其余成员屏蔽规则取 all
     *
     * @param bizModel
     * @param modelId
     * @param bizModelDim
     * @param memberBeans
     */
    public static void batchAlterMemberStorageType(BizModelBean bizModel, long modelId, IBizModelDim bizModelDim, List<MemberBean> memberBeans) {
        String cubeNum = bizModel.getCube();
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.alter);
        cmd.setMetadataType(MetadataTypes.Member);
        cmd.setOwnerUniqueName(cubeNum + "." + bizModelDim.getNumber());
        List<MetadataItem> items = cmd.getItems();
        // Deduplicates by member number; only the first bean with a given number is sent.
        Set<String> numberSet = new HashSet<>(memberBeans.size());
        List<String> dimPriorityList = bizModel.getDimPriorityList();
        BizModelStorageTypeEnum dimStorageType = bizModelDim.getBizModelStorageType();
        // The priority list holds dimension ids as strings, so the id is converted with
        // String.valueOf before the lookup. This case only applies to multi-dimensional,
        // non-extended models.
        boolean multiAndInDimPriority = bizModel.isMultiAndNotExtModel() &&
                dimPriorityList != null && dimPriorityList.contains(String.valueOf(bizModelDim.getDimensionId()));
        // When true, every member of this dimension is cast to RelationMetricMember in the second
        // shield-rule branch below.
        boolean isRelationModelUseMultiCubeAndMetric = bizModel.isExtMultiModel() && bizModelDim instanceof RelationMetricDim;
        Set<MemberBean> processMemberSet = null;
        // Only in consolidation domains and only for the Process dimension are the leaf
        // descendants of the CRPT member collected; without a CRPT member the set stays null and
        // that case never matches.
        if (bizModel.getDomainBean().isConsolidation() && bizModelDim.getDimType() == DimTypeEnum.Process) {
            MemberBean member = bizModelDim.getMember(ProcessPreMemberEnum.CRPT.getNumber());
            if (member != null) {
                processMemberSet = new HashSet<>(member.getAllChildrenOnlyLeaf());
            }
        }
        for (MemberBean memberBean : memberBeans) {
            String memNum = memberBean.getNumber();
            // Skips repeated numbers, so a duplicate bean neither overrides the first nor counts
            // toward the batch size.
            if (numberSet.add(memNum)) {
                MemberMetadataItem memItem = new MemberMetadataItem();
                String aggShieldRule = "all";
                // Stored storage is chosen when either the whole dimension or this member is
                // stored. An empty storageType string is what this code sends for stored members.
                if (BizModelStorageTypeEnum.STORED == dimStorageType || MemberStorageTypeEnum.STORED.getValue().equals(memberBean.getStorageType())) {
                    // 维度或成员为存储类型时采用存储方式
                    memItem.getProperties().set("storageType", "");
                } else {
                    // 其余采用动态计算
                    memItem.getProperties().set("storageType", MemberStorageTypes.DynamicCalc.getCode());
                }
                // The three cases all set the shield rule to the dimension number, and the first
                // match wins. The cast in the second case is only reached when the first case
                // fails. Members matching none keep "all".
                if (multiAndInDimPriority && !MemberDataTypeEnum.isDyCalc(memberBean.getDataType())) {
                    // 减维优先列表中的非动态计算成员
                    aggShieldRule = bizModelDim.getNumber();
                } else if (isRelationModelUseMultiCubeAndMetric && !((RelationMetricMember)memberBean).isDynamicCalcMetric()) {
                    // 关联指标中的非动态计算指标
                    aggShieldRule = bizModelDim.getNumber();
                } else if (processMemberSet != null && processMemberSet.contains(memberBean)) {
                    aggShieldRule = bizModelDim.getNumber();
                }
                memItem.setMemberAggShieldRule(aggShieldRule);
                memItem.setName(memNum);
                items.add(memItem);
                // Flushes every 100,000 distinct members, a larger batch than the 5000 used for
                // factors.
                if (items.size() % 100000 == 0) {
                    executeUpdateMetadata(cmd, cubeNum, modelId);
                    items.clear();
                }
            }
        }
        if (!items.isEmpty()) {
            executeUpdateMetadata(cmd, cubeNum, modelId);
        }
    }

    public static OlapConnection getOlapConnection(BizModelBean bizModelBean) {
        // The connection comes from the business model bean itself, not from the cube and model-id
        // lookup below.
        return bizModelBean.getOlapConnection();
    }

    @Deprecated
    public static OlapConnection getOlapConnection(String cubeNum, long modelId) {
        // Resolves the connection from cube number and model id via OlapManagerHelper.
        return OlapManagerHelper.getOlapConnection(cubeNum, modelId);
    }

    public static Set<String> getNotExistMembers(String dimensionNum, String cube, long modelId, Set<String> memberNums){
        OlapConnection connect = getOlapConnection(cube, modelId);
        try{
            PropertyBag propertyBag = new PropertyBag();
            propertyBag.set("dimension", dimensionNum);
            // Member numbers are sent as one JSON array and the server answers with a JSON array
            // of the numbers it lacks, parsed here into a Set.
            propertyBag.set("members", kd.epm.epbs.common.util.JSONUtils.toJson(memberNums));
            FunctionCommandInfo functionCommandInfo = new FunctionCommandInfo("getNotExistMembers", propertyBag);
            OlapCommand cmd = new OlapCommand(connect, functionCommandInfo);
            PropertyBag resultBag = cmd.executeFunction();
            String result = resultBag.get("result");
            // The connection is closed in the finally block right after this parse.
            return kd.epm.epbs.common.util.JSONUtils.parse(result, Set.class);
        }finally{
            if (connect != null) {
                connect.close();
            }
        }
    }

    public static Set<String> batCheckMemberIsExistOlap(String dimensionNum, Set<String> memberNums, String cube, long modelId) {
        // A null or empty input returns a new empty set without a server call, so callers can test
        // contains on the result without a null check.
        if (memberNums != null && !memberNums.isEmpty()){
            return getNotExistMembers(dimensionNum, cube, modelId, memberNums);
        }
        return Sets.newHashSet();
    }

    public static PropertyBag isExistMetadataNames(OlapConnection con, String path, boolean children) {
        PropertyBag propertyBag = new PropertyBag();
        propertyBag.set("path", path);
        propertyBag.set("children", String.valueOf(children));
        // Same request as getMetadataNames, made public; callers pass children=false and read the
        // "exist" flag.
        FunctionCommandInfo functionCommandInfo = new FunctionCommandInfo("getMetadataNames", propertyBag);
        OlapCommand cmd = new OlapCommand(con, functionCommandInfo);
        return cmd.executeFunction();
    }

    public static boolean isExistCube(String cube, long modelId) {
        try {
            DatasourceModel dataSourceCache = DataConnectCacheUtil.getDataSourceCache(cube, modelId);
            OlapConnectionBuilderWrapper wrapper = new OlapConnectionBuilderWrapper(cube);
            wrapper.setModelId(modelId);
            // Uses a connection built from the cached datasource through getEmptyOlapConnection
            // rather than getOlapConnection, then asks whether the path named by the cube exists.
            OlapConnection emptyOlapConnection = wrapper.getEmptyOlapConnection(dataSourceCache);
            // Only the exact text "true" (ignoring case) counts as existing; a null or other value
            // gives false.
            return Boolean.parseBoolean(getMetadataNames(emptyOlapConnection, cube, false).get("exist"));
        } catch (Exception e) {
            logger.error("OlapServiceHelper_isExistCube check faield:" + e.getMessage(), e);
            // Any error, including a missing datasource, reports the cube as absent, so the
            // guarded drop helpers skip their work silently.
            return false;
        }
    }

    public static boolean isDirectExistCube(BizModelBean bizModelBean) {
        try {
            OlapConnection connect = bizModelBean.getOlapConnection();
            // An empty path with children=false asks whether the bean's own cube exists; errors
            // are logged and reported as false.
            PropertyBag propertyBag = isExistMetadataNames(connect, "", false);
            return "true".equals(propertyBag.get("exist"));
        } catch (Exception e) {
            logger.error("OlapServiceHelper_isDirectExistCube check faield:" + e.getMessage(), e);
            return false;
        }
    }

    public static boolean isExistDimension(String cube, long modelId, String dimensionNum) {
        try {
            OlapConnection connect = getOlapConnection(cube, modelId);
            // The dimension number is the path; only the exact string "true" in "exist" counts as
            // present.
            PropertyBag propertyBag = isExistMetadataNames(connect, dimensionNum, false);
            return "true".equals(propertyBag.get("exist"));
        } catch (Exception e) {
            logger.error("OlapServiceHelper_isExistDimension check faield:" + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 提供业务数据模型、维度、成员、指标，如果判定这些元素下面有数据，就返回true，否则返回false.
     * 只要有一个有数据，则表示有数据.
     *
     * @param cubeNum
     * @param memberNum
     * @param dimensionNum
     * @param modelId
     * @return
     */
    @Deprecated
    public static boolean hasOlapData(String cubeNum, List<String> memberNum, String dimensionNum, long modelId) {
        // queryData answers per member, and an empty or null map means no data.
        Map<String, Boolean> queryData = queryData(cubeNum, memberNum, dimensionNum, modelId);
        if (queryData == null || queryData.isEmpty()){
            return false;
        }
        // True when any member maps to true; members missing from the map count as false.
        return memberNum.stream().anyMatch(m -> queryData.getOrDefault(m, false));
    }

    /**
     * 查询方案上维度下特定成员相关数据
     *
     * @param cubeNum      cube方案
     * @param memberNum    参考值成员
     * @param dimensionNum 需要统计的维度编码
     * @param modelId      模型id
     * @return
     */
    public static Map<String, Boolean> queryData(String cubeNum, List<String> memberNum, String dimensionNum, long modelId) {
        // With no cube or no such dimension, an empty map is returned and nothing else is checked.
        if (isExistCube(cubeNum, modelId) && isExistDimension(cubeNum, modelId, dimensionNum)) {
            Set<String> notExistMembers = batCheckMemberIsExistOlap(dimensionNum, Sets.newHashSet(memberNum), cubeNum, modelId);
            if (!CollectionUtils.isEmpty(notExistMembers)){
                // Removes members the dimension lacks from the caller's list in place, so the list
                // must be modifiable and the caller sees it shortened.
                memberNum.removeAll(notExistMembers);
            }
            if (memberNum.isEmpty()){
                return Maps.newHashMap();
            }
            Set members = Sets.newHashSet(memberNum);
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
            BizModelBean bizModel = modelCache.getBizModelByCube(cubeNum);
            // Enabled metric field numbers become the measures; judgeExistMDDataByMember only uses
            // them when the model is MDDX.
            List<String> measureDims = bizModel.getMetricFields().stream().filter(e -> e.getEnable()).map(e -> e.getNumber()).collect(Collectors.toList());
            // Passes the trimmed member set and the model's MDDX flag through to
            // judgeExistMDDataByMember.
            return judgeExistMDDataByMember(cubeNum, dimensionNum, members, modelId, measureDims, bizModel.isMddx());
        }
        // Also the result when the cube or dimension is missing, matching the empty map returned
        // above when no member survives.
        return new HashMap<>(16);
    }

    /**
     * 查询业务模型是否存在有效数据
     *
     * @param bizmodelId 业务模型
     * @param modelId    模型id
     * @return
     */
    @Deprecated
    public static boolean judgeExistMDData(long bizmodelId, long modelId) {
        return BizModelQueryServiceHelper.hasData(new BizDataModelRequest(modelId, bizmodelId));
    }

    /**
     * 直接判定给定的成员下面是否有数据，只要有一个有数据，则表示有数据。
     *
     * @param cubeCatalog
     * @param dimNum
     * @param members
     * @return
     */
    public static Map<String, Boolean> judgeExistMDDataByMember(String cubeCatalog, String dimNum, Set<String> members, long modelId, List<String> measureDims, boolean isMddx) {
        Map<String, Boolean> result = new HashMap<>(members.size());
        if (members.isEmpty()) {
            return result;
        }
        SQLBuilder sql = new SQLBuilder(cubeCatalog);
        sql.addSelectField(dimNum);
        sql.setMddx(isMddx);
        if (isMddx) {
            sql.addMeasures(measureDims.toArray(new String[]{}));
        } else {
            sql.addMeasures(DimConstant.MEASURE_KEY);
        }
        // Nulls and dynamically calculated results are excluded, so only stored, non-null cells
        // make a member count as having data.
        sql.setIncludeNull(false);
        sql.setExcludeDynaData(true);
        sql.addFilter(dimNum, members.toArray(new String[]{}));
        // Reads at most one million rows; members whose rows lie beyond that are not reported.
        int top = 1000000;
        sql.setTop(top);
        try (IMDResultSet rs = queryDataReader(sql, cubeCatalog, modelId)) {
            int exeCount = 0;
            // Stops at the end of the rows; members is not shrunk inside the loop, so the second
            // condition only matters when it starts empty.
            while (rs.next() && !members.isEmpty()) {
                String member = rs.getRow().getString(dimNum);
                // Only members that appear in a row are put in the map, always as true; members
                // without rows get no key at all.
                if (members.contains(member)) {
                    result.put(member, true);
                }
                exeCount++;
            }
            // Rows came back but none carried a requested member value, which is reported as a
            // reference error.
            if (exeCount > 0 && result.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("存在成员被多维数据引用。","OlapServiceHelper_11", "epm-epbs-business", new Object[0]));
            }
        }
        return result;
    }

    public static MDResultSetReader queryDataReader(SQLBuilder sql, String cubeCatalog, long modelId) {
        // Same query with no QFilters, so no ExcludeMember or LIKE handling takes place.
        return queryDataReader(sql, cubeCatalog, modelId, null);
    }

    public static MDResultSetReader queryDataReader(SQLBuilder sql, String cubeCatalog, long modelId, List<QFilter> filters) {
        try {
            return queryDataReader(sql, cubeCatalog, getOlapConnection(cubeCatalog, modelId), filters);
        } catch (MDQueryException ex){
            // MDQueryException from the core method passes through unchanged; any other exception,
            // including connection lookup failures, is wrapped once below.
            throw ex;
        } catch (Exception e) {
            logger.error(e);
            throw new MDQueryException(String.format(ResManager.loadKDString("olap 查询失败：%s", "OlapServiceHelper_4", "epm-epbs-business", new Object[0]), e.getMessage()));
        }
    }

    public static MDResultSetReader queryDataReader(SQLBuilder sql, String cubeCatalog, OlapConnection conn) {
        return queryDataReader(sql, cubeCatalog, conn, null);
    }

    public static MDResultSetReader queryDataReader(SQLBuilder sql, String cubeCatalog, OlapConnection conn, List<QFilter> filters) {
        // Validates the builder before any command is built.
        sql.checkSelf();
        SelectCommandInfo queryInfo = new SelectCommandInfo();
        queryInfo.addDims(sql.getSelectField());
        queryInfo.addMeasures(sql.getMeasures());
        queryInfo.setExcludeDynamicCalcResult(sql.isExcludeDynaData());
        queryInfo.setExcludeNull(!sql.isIncludeNull());
        queryInfo.setDynamicCalcVersion(sql.getDynamicCalcVersion());
        sql.getFilters().forEach(p -> queryInfo.addFilter(p.p1, p.p2));
        // Non-ArrayList lists are copied so entries can be removed later. An ArrayList passed in
        // is used as is, so the caller's list loses LIKE filters that get registered natively.
        if (filters != null && !(filters instanceof ArrayList)) {
            filters = new ArrayList<>(filters);
        }
        // NOT IN filters become engine-side exclusions only when no OR nest exists anywhere, since
        // an exclusion under an OR would apply to the whole query instead of one branch.
        if (filters != null && isSafeForExcludeMember(filters)) {
            List<QFilter> notInFilters = collectNotInFilters(filters);
            for (QFilter notIn : notInFilters) {
                String dimName = notIn.getProperty();
                // toStringArray gives null for values that are not a collection, string or date,
                // and such filters are skipped like empty ones.
                String[] excludeValues = toStringArray(notIn.getValue());
                if (excludeValues == null || excludeValues.length == 0) {
                    continue;
                }
                // The boolean result is not checked, and the NOT IN QFilter stays in filters
                // whether or not registration succeeded.
                tryAddExcludeMember(queryInfo, dimName, excludeValues);
            }
        }
        // 特殊处理：支持"生成端行级权限"时，在行级过滤条件中出现 like 过滤
        if (filters != null) {
            // measureFields is null on this path, so a LIKE on any property may be pushed to the
            // engine.
            processNativeLikeFilters(queryInfo, filters, null);
        }
        // Zero or negative top leaves the command without a row limit.
        if (sql.getTop() > 0) {
            queryInfo.setTop(sql.getTop());
        }
        // Pagination support: controlled by the SQLBuilder pagination context
        PaginationContext paginationCtx = sql.getPaginationContext();
        // Auto-pagination takes precedence over manual paging through the else-if below. With a
        // context present, top 8,000,000 is paged automatically even when the context's own paging
        // is enabled.
        boolean useAutoPagination = (paginationCtx != null && sql.getTop() >= AUTO_PAGINATION_THRESHOLD);
        boolean useManualPagination = (paginationCtx != null && paginationCtx.isPaginationEnabled());
        // Auto-pagination: override top with the page size when top >= threshold
        if (useAutoPagination) {
            // The first request asks for one page from offset 0 with no session id; later pages
            // come from PaginatedMDResultSetReader.
            queryInfo.setTop(AUTO_PAGINATION_PAGE_SIZE);
            OlapServiceHelper.setPaginationOffset(queryInfo, 0, null);
        } else if (useManualPagination) {
            OlapServiceHelper.applyPaginationParams(queryInfo, paginationCtx, sql);
        }

        OlapDataReader cs = null;
        try {
            conn.Open();
            OlapCommand cmd = new OlapCommand(conn, queryInfo);
            cs = cmd.executeReader(StringMetadataBuilder.INSTANCE);
            MDResultSetReader rs;
            if (useAutoPagination) {
                // The session id returned with the first page is handed to the paginated reader,
                // which fetches the following pages over the same connection.
                String initialSessionId = OlapServiceHelper.extractSessionIdFromReader(cs);
                PaginatedMDResultSetReader prs = new PaginatedMDResultSetReader(sql, queryInfo, conn, AUTO_PAGINATION_PAGE_SIZE);
                prs.setInitialSessionId(initialSessionId);
                rs = prs;
                logger.info(new StringBuilder().append("[").append(initialSessionId).append("]Auto-pagination enabled: top=").append(sql.getTop())
                        .append(", pageSize=").append(AUTO_PAGINATION_PAGE_SIZE).toString());
            } else {
                if (useManualPagination) {
                    // Writes the server's session id back into the context, so the caller can pass
                    // it with the next page request.
                    OlapServiceHelper.extractSessionId(cs, paginationCtx);
                    logger.info("[" + paginationCtx.getSessionId() + "]Manual-pagination enabled: top=" + sql.getTop() + ", offset=" + paginationCtx.getOffset() + ", pageSize=" + paginationCtx.getPageSize());
                }
                rs = getMDResultSetReader(sql);
            }
            // This method does not close conn or cs; both stay referenced by the CellSetResultSet
            // that the returned reader is populated from.
            CellSetResultSet set = new CellSetResultSet(sql.getCubecatalog(), cs, queryInfo, conn);
            set.setIncludeNull(sql.isIncludeNull());
            set.setRowLazyFilter(sql.getRowLazyFiler());
            set.setLazyFilters(sql.getLazyFilter());
            // The trace span and audit scope only cover tagging and close before populate runs.
            try (MemSpanTrace span = MemSpanTrace.create("olap", "query");
                 TraceSpan ts = Tracer.create("olap", "query");
                 Auditable audit = Audit.audit("olap_cost", "query", queryInfo)) {
                if (Tracer.isTracing() && TraceConfig.isTypeEnable("olap")) {
                    ts.addTag("sql", queryInfo.toString());
                }
                ts.addTag("route", sql.getCubecatalog());
            }
            // Rows reach the caller through populate; for auto-pagination, further pages are
            // requested by the paginated reader itself.
            rs.populate(set);
            return rs;
        } catch (Exception e) {
            // Failures after the command is built are logged and rethrown as MDQueryException with
            // the cause's message.
            logger.error(e);
            throw new MDQueryException(String.format(ResManager.loadKDString("olap 查询失败：%s", "OlapServiceHelper_4", "epm-epbs-business", new Object[0]), e.getMessage()));
        }
    }

    public static MDResultSetReader queryDataReaderWidthVirtualDim(SQLBuilder sql, Set<String> group, OlapConnection conn) {
        if (CollectionUtils.isEmpty(group)) {
            // With no group, the plain reader handles the query; that overload does not read its
            // cubeCatalog argument and uses sql.getCubecatalog() instead.
            return queryDataReader(sql, null, conn);
        }
        return queryDataReaderWidthVirtualDim(sql, group, conn, null, null);
    }

    public static MDResultSetReader queryDataReaderWidthVirtualDim(SQLBuilder sql, Set<String> group, OlapConnection conn, List<QFilter> filters) {
        return queryDataReaderWidthVirtualDim(sql, group, conn, filters, null);
    }

    public static MDResultSetReader queryDataReaderWidthVirtualDim(SQLBuilder sql, Set<String> group, OlapConnection conn, List<QFilter> filters, Set<String> measureFields) {
        return queryDataReaderWidthVirtualDim(sql, group, conn, filters, measureFields, false);
    }

    public static MDResultSetReader queryDataReaderWidthVirtualDim(SQLBuilder sql, Set<String> group, OlapConnection conn, List<QFilter> filters, Set<String> measureFields, boolean useAllMember) {
        if (CollectionUtils.isEmpty(group)) {
            // An empty or null group falls back to queryDataReader with the same filters, skipping
            // the VirtualMember and exclusion-with-measure logic below.
            return queryDataReader(sql, null, conn, filters);
        }
        sql.checkSelf();
        SelectCommandInfo queryInfo = new SelectCommandInfo();
        queryInfo.addDims(sql.getSelectField());
        queryInfo.addMeasures(sql.getMeasures());
        queryInfo.setExcludeDynamicCalcResult(sql.isExcludeDynaData());
        queryInfo.setExcludeNull(!sql.isIncludeNull());
        queryInfo.setDynamicCalcVersion(sql.getDynamicCalcVersion());
        for (Pair<String, String[]> p : sql.getFilters()) {
            // A filter becomes a VirtualMember only when its dimension is not in group, it has
            // more than one value, and its first value is not "ALL". Grouped dimensions,
            // empty and single-value filters and ALL filters go to addFilter unchanged.
            if (!group.contains(p.p1) && Objects.requireNonNull(p.p2).length > 1 && !"ALL".equals(p.p2[0])) {
                // 指标字段不转换为 VirtualMember
                if (sql.isMddx() && (measureFields == null || !measureFields.contains(p.p1))) {
                    // The virtual member name is derived from the dimension, for example
                    // "vm_Entity" for dimension Entity.
                    String vmName = "vm_" + p.p1;
                    if (ReflectUtils.isClazz("kd.bos.olap.dataSources.VirtualMember")) {
                        try {
                            // Creates the VirtualMember by reflection and appends every filter
                            // value. For example, Entity in [E1, E2, E3] becomes vm_Entity with
                            // those three parameters.
                            Object vm = ReflectUtils.invokeStaticMethod("kd.bos.olap.dataSources.VirtualMember", "create", vmName);
                            for (String member : p.p2) {
                                ReflectUtils.invokeMethod(vm, "appendParam", member);
                            }
                            // 获取 CustomFunction 类并注册
                            try {
                                Class<?> cfClass = ReflectUtils.getClazz("kd.bos.olap.dataSources.CustomFunction");
                                // The SDK exposes addCustomFunction only through reflection. When
                                // it is missing, the members are filtered plainly and the filters
                                // keep their values.
                                queryInfo.getClass().getMethod("addCustomFunction", String.class, cfClass).invoke(queryInfo, p.p1, vm);
                                // After registration, every QFilter on this dimension, nested ones
                                // included, is rewritten in place to point at the virtual member
                                // name. The sql filter itself is not passed to addFilter on this
                                // path.
                                replaceFilterWithVirtualMember(filters, p.p1, vmName);
                            } catch (Exception addEx) {
                                // 不支持 addCustomFunction 时使用普通过滤条件
                                logger.debug("addCustomFunction not available, fallback to normal filter: " + addEx.getMessage());
                                // When the custom function cannot be registered, the values are
                                // sent as a plain filter and the QFilters keep their original
                                // values.
                                queryInfo.addFilter(p.p1, p.p2);
                            }
                        } catch (Exception e) {
                            // 反射调用失败，降级为普通过滤条件
                            logger.warn("VirtualMember reflection failed, fallback to normal filter: " + e.getMessage());
                            queryInfo.addFilter(p.p1, p.p2);
                        }
                    } else {
                        queryInfo.addFilter(p.p1, p.p2);
                    }
                } else {
                    queryInfo.addFilter(p.p1, p.p2);
                }
            } else {
                queryInfo.addFilter(p.p1, p.p2);
            }
        }
        // Same copy rule as in queryDataReader: a caller's ArrayList is modified in place by the
        // LIKE handling below.
        if (filters != null && !(filters instanceof ArrayList)) {
            filters = new ArrayList<>(filters);
        }
        if (filters != null && isSafeForExcludeMember(filters)) {
            List<QFilter> notInFilters = collectNotInFilters(filters);
            for (QFilter notIn : notInFilters) {
                String dimName = notIn.getProperty();
                // 指标字段不使用 ExcludeMember
                if (measureFields != null && measureFields.contains(dimName)) {
                    // Exclusions are never registered on measure fields, so NOT IN on a measure
                    // stays only in the QFilters.
                    continue;
                }
                String[] excludeValues = toStringArray(notIn.getValue());
                if (excludeValues == null || excludeValues.length == 0) {
                    continue;
                }
                // useAllMember chooses AllMember over AllStoredMember as the base the exclusion is
                // taken from.
                OlapServiceHelper.tryAddExcludeMember(queryInfo, dimName, excludeValues, useAllMember);
            }
        }
        // 特殊处理：支持"生成端行级权限"时，在行级过滤条件中出现 like 过滤
        if (filters != null) {
            // Measure fields are passed on so LIKE filters on them stay unregistered.
            processNativeLikeFilters(queryInfo, filters, measureFields);
        }
        if (sql.getTop() > 0) {
            queryInfo.setTop(sql.getTop());
        }
        // Pagination support: controlled by the SQLBuilder pagination context
        PaginationContext paginationCtx = sql.getPaginationContext();
        // Same precedence as queryDataReader: auto-pagination wins whenever a context exists and
        // top reaches the threshold.
        boolean useAutoPagination = (paginationCtx != null && sql.getTop() >= AUTO_PAGINATION_THRESHOLD);
        boolean useManualPagination = (paginationCtx != null && paginationCtx.isPaginationEnabled());
        // Auto-pagination: override top with the page size when top >= threshold
        if (useAutoPagination) {
            queryInfo.setTop(AUTO_PAGINATION_PAGE_SIZE);
            OlapServiceHelper.setPaginationOffset(queryInfo, 0, null);
        } else if (useManualPagination) {
            OlapServiceHelper.applyPaginationParams(queryInfo, paginationCtx, sql);
        }

        try {
            conn.Open();
            OlapCommand cmd = new OlapCommand(conn, queryInfo);
            // Unlike queryDataReader, the reader is held in a local, so the catch block has no
            // handle to it.
            OlapDataReader cs = cmd.executeReader(StringMetadataBuilder.INSTANCE);
            MDResultSetReader rs;
            if (useAutoPagination) {
                // The first page's session id seeds the paginated reader, as in queryDataReader.
                String initialSessionId = OlapServiceHelper.extractSessionIdFromReader(cs);
                PaginatedMDResultSetReader prs = new PaginatedMDResultSetReader(sql, queryInfo, conn, AUTO_PAGINATION_PAGE_SIZE);
                prs.setInitialSessionId(initialSessionId);
                rs = prs;
                // Unlike the other reader path, this log line carries no session id.
                logger.info(new StringBuilder().append("Auto-pagination enabled: top=").append(sql.getTop()).append(", pageSize=").append(AUTO_PAGINATION_PAGE_SIZE).toString());
            } else {
                if (useManualPagination) {
                    // Manual paging only records the session id into the context here; no log line
                    // is written on this path.
                    OlapServiceHelper.extractSessionId(cs, paginationCtx);
                }
                rs = getMDResultSetReader(sql);
            }
            CellSetResultSet set = new CellSetResultSet(sql.getCubecatalog(), cs, queryInfo, conn);
            set.setIncludeNull(sql.isIncludeNull());
            set.setRowLazyFilter(sql.getRowLazyFiler());
            set.setLazyFilters(sql.getLazyFilter());
            try (MemSpanTrace span = MemSpanTrace.create("olap", "query");
                 TraceSpan ts = Tracer.create("olap", "query");
                 Auditable audit = Audit.audit("olap_cost", "query", queryInfo)) {
                if (Tracer.isTracing() && TraceConfig.isTypeEnable("olap")) {
                    ts.addTag("sql", queryInfo.toString());
                }
                ts.addTag("route", sql.getCubecatalog());
            }
            // Reached only after the tracing scopes close; failures from here on are wrapped as
            // MDQueryException.
            rs.populate(set);
            return rs;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new MDQueryException(String.format(ResManager.loadKDString("olap 查询失败：%s", "OlapServiceHelper_4", "epm-epbs-business", new Object[0]), e.getMessage()));
        }
    }

    static boolean isNotInFilter(List<QFilter> filters, String dimName) {
        // A null or empty list has no NOT IN filter.
        if (filters == null || filters.isEmpty()) {
            return false;
        }
        // Looks only at top-level filters, not nested ones, and matches the operator text "not in"
        // exactly.
        for (QFilter filter : filters) {
            if (filter.getProperty().equals(dimName) && "not in".equals(filter.getCP())) {
                return true;
            }
        }
        return false;
    }

    static List<QFilter> collectNotInFilters(List<QFilter> filters) {
        // A null input returns the empty list rather than null.
        List<QFilter> result = new ArrayList<>(8);
        if (filters == null) {
            return result;
        }
        for (QFilter filter : filters) {
            // Depth-first per top-level filter, so a parent NOT IN is listed before NOT IN filters
            // nested under it.
            collectNotInFiltersRecursive(filter, result);
        }
        return result;
    }

    private static void collectNotInFiltersRecursive(QFilter filter, List<QFilter> result) {
        // A filter is collected on its own operator; its nests are still searched, so both a
        // parent and its children can be collected.
        if ("not in".equals(filter.getCP())) {
            result.add(filter);
        }
        // getNests(false) is called with false at every point in this helper that walks nested
        // filters.
        List<QFilter.QFilterNest> nests = filter.getNests(false);
        if (nests != null) {
            for (QFilter.QFilterNest nest : nests) {
                collectNotInFiltersRecursive(nest.getFilter(), result);
            }
        }
    }

    static boolean isSafeForExcludeMember(List<QFilter> filters) {
        // With nothing to inspect, exclusions are allowed.
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        // One OR anywhere in any filter makes the whole list ineligible, even for NOT IN filters
        // outside that filter.
        for (QFilter filter : filters) {
            if (hasOrNest(filter)) {
                return false;
            }
        }
        return true;
    }

    private static boolean hasOrNest(QFilter filter) {
        // A filter without nests has no OR.
        List<QFilter.QFilterNest> nests = filter.getNests(false);
        if (nests == null || nests.isEmpty()) {
            return false;
        }
        for (QFilter.QFilterNest nest : nests) {
            // For example, a.and(b).or(c) has an OR nest and returns true, while a.and(b).and(c)
            // only returns true if b or c contain an OR themselves.
            if (!nest.isAnd()) {
                return true;
            }
            if (hasOrNest(nest.getFilter())) {
                return true;
            }
        }
        return false;
    }

    static boolean tryAddExcludeMember(SelectCommandInfo queryInfo, String dimName, String[] excludeValues) {
        // Defaults to preferring AllStoredMember as the base.
        return tryAddExcludeMember(queryInfo, dimName, excludeValues, false);
    }

    static boolean tryAddExcludeMember(SelectCommandInfo queryInfo, String dimName, String[] excludeValues, boolean useAllMember) {
        String excludeMemberClass = "kd.bos.olap.dataSources.ExcludeMember";
        String allMemberClass = "kd.bos.olap.dataSources.AllMember";
        String allStoredMemberClass = "kd.bos.olap.dataSources.AllStoredMember";
        // Without the ExcludeMember class, nothing is registered and false tells the caller that
        // no exclusion was added.
        if (!ReflectUtils.isClazz(excludeMemberClass)) {
            return false;
        }
        try {
            // The exclusion gets two parameters in order: the base member set, then the values to
            // remove from it.
            Object excludeMember = ReflectUtils.invokeStaticMethod(excludeMemberClass, "create");
            Object baseMember;
            // AllMember is used when requested or when AllStoredMember is absent; if AllMember is
            // absent too, false is returned.
            if (useAllMember || !ReflectUtils.isClazz(allStoredMemberClass)) {
                // 指定 useAllMember 或 AllStoredMember 不可用时，使用 AllMember
                if (ReflectUtils.isClazz(allMemberClass)) {
                    baseMember = ReflectUtils.invokeStaticMethod(allMemberClass, "create");
                } else {
                    logger.warn("AllMember class not found for dim " + dimName + ", tryAddExcludeMember returns false");
                    return false;
                }
            } else {
                // 优先使用 AllStoredMember，创建失败时降级为 AllMember
                try {
                    // AllStoredMember is tried first; a failure to create it falls back to
                    // AllMember when that class exists, else false.
                    baseMember = ReflectUtils.invokeStaticMethod(allStoredMemberClass, "create");
                } catch (Exception e) {
                    logger.warn("AllStoredMember.create() failed, fallback to AllMember: " + e.getMessage());
                    if (ReflectUtils.isClazz(allMemberClass)) {
                        baseMember = ReflectUtils.invokeStaticMethod(allMemberClass, "create");
                    } else {
                        return false;
                    }
                }
            }
            // The base member must be appended before the excluded values, matching the parameter
            // order described above.
            ReflectUtils.invokeMethod(excludeMember, "appendParam", baseMember);
            ReflectUtils.invokeMethod(excludeMember, "appendParam", excludeValues);
            Class<?> cfClass = ReflectUtils.getClazz("kd.bos.olap.dataSources.CustomFunction");
            // Registered under the dimension name, as the VirtualMember and Like functions are.
            queryInfo.getClass().getMethod("addCustomFunction", String.class, cfClass).invoke(queryInfo, dimName, excludeMember);
            // True means the exclusion is on the command; any reflection failure below returns
            // false with a warning instead.
            return true;
        } catch (Exception e) {
            logger.warn("ExcludeMember reflection failed for dim " + dimName + ": " + e.getMessage());
            return false;
        }
    }

    static String[] toStringArray(Object value) {
        // A null value yields null, which callers treat the same as an empty list.
        if (value == null) {
            return null;
        }
        // Each element is turned into text by convertToString. An empty collection gives an empty
        // array, which callers also skip.
        if (value instanceof Collection) {
            Collection<?> col = (Collection<?>) value;
            return col.stream().map(OlapServiceHelper::convertToString).toArray(String[]::new);
        }
        // String/Date 值
        if (value instanceof String) {
            // A single string becomes a one-element array.
            return new String[]{(String) value};
        }

        if (value instanceof Date) {
            return new String[]{convertToString(value)};
        }

        // Numbers, arrays and other types give null, so callers skip the filter.
        return null;
    }

    protected static String convertToString(Object obj) {
        if (obj instanceof Date) {
            // SimpleDateFormat is not thread-safe, so one instance is cached per thread. The
            // pattern separates hour, minute and second with hyphens.
            SimpleDateFormat dateFormat = (SimpleDateFormat) ThreadCache.get("formatDateToUTC-convertToString",
                    () -> new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss"));
            Date date = (Date) obj;
            try {
                return dateFormat.format(date);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
        // Non-dates, and dates whose formatting threw, fall back to toString.
        return obj.toString();
    }

    private static void replaceFilterWithVirtualMember(List<QFilter> filters, String dimName, String vmName) {
        if (filters == null) {
            return;
        }
        for (QFilter filter : filters) {
            replaceFilterValue(filter, dimName, vmName);
        }
    }

    private static void replaceFilterValue(QFilter filter, String dimName, String vmName) {
        // Only filters on the given dimension are rewritten; the walk continues into nests either
        // way.
        if (dimName.equals(filter.getProperty())) {
            String cp = filter.getCP();
            // List operators get a one-element list so they stay valid "in"/"not in" filters; any
            // other operator gets the plain name.
            if ("in".equals(cp) || "not in".equals(cp)) {
                filter.__setValue(Collections.singletonList(vmName));
            } else {
                filter.__setValue(vmName);
            }
        }
        // Recurses into every nest, so nested filters on the dimension are rewritten too.
        List<QFilter.QFilterNest> nests = filter.getNests(false);
        if (nests != null && !nests.isEmpty()) {
            for (QFilter.QFilterNest nest : nests) {
                replaceFilterValue(nest.getFilter(), dimName, vmName);
            }
        }
    }

    private static MDResultSetReader getMDResultSetReader(SQLBuilder sql) {
        // MDDX builders get an MDDXResultSetReader; all others get the plain MDResultSetReader.
        return sql.isMddx() ? new MDDXResultSetReader() : new MDResultSetReader();
    }

    /**
     * 应用分页参数到SelectCommandInfo
     * <p>
     * 仅当 paginationContext 已启用时生效。设置 offset、sessionId、top 到 SelectCommandInfo。
     * sessionCleanupPolicy 仅在 paginationContext.sessionCleanupPolicy 非 "KEEP" 时设置。
     *
     * @param queryInfo         查询命令信息对象
     * @param paginationContext 分页上下文
     * @param sql               SQLBuilder（用于校验：有指标、无排序）
     */
    private static void applyPaginationParams(SelectCommandInfo queryInfo, PaginationContext paginationContext, SQLBuilder sql) {
        if (paginationContext == null || !paginationContext.isPaginationEnabled()) {
            return;
        }
        // Guard 1: Measures required
        if (!sql.hasMeasures()) {
            throw new MDQueryException(ResManager.loadKDString("分页查询必须指定度量字段", "OlapServiceHelper_19", "epm-epbs-business", new Object[0]));
        }
        // Guard 2: No ORDER BY (reflection — forward compatible)
        try {
            // A non-empty order-by list on the command rejects paging; a missing getOrderBy,
            // reported by ReflectUtils as KDBizException, only logs a warning.
            Object orderBy = ReflectUtils.invokeMethod(queryInfo, "getOrderBy");
            if (orderBy instanceof List && !((List<?>) orderBy).isEmpty()) {
                throw new MDQueryException(ResManager.loadKDString("分页查询不支持排序", "OlapServiceHelper_18", "epm-epbs-business", new Object[0]));
            }
        } catch (MDQueryException e) {
            // Rethrows the order-by rejection unchanged, so it is not taken for a missing
            // getOrderBy method.
            throw e; // re-throw Guard 2 validation error
        } catch (KDBizException e) {
            // getOrderBy() not available — skip orderBy check (forward compatibility)
            logger.warn("Failed to check orderBy via reflection, skipping orderBy validation: " + e.getMessage());
        }

        // Set offset (required for pagination)
        try {
            // Without setOffset, the method returns here, so no session id, cleanup policy or page
            // size is applied and the query runs with its original top.
            ReflectUtils.invokeMethod(queryInfo, "setOffset", paginationContext.getOffset());
        } catch (KDBizException e) {
            // SDK version does not support setOffset — skip pagination
            logger.warn("Failed to set pagination offset via reflection, skipping pagination: " + e.getMessage());
            // This early return is the one point where an enabled context ends up with a plain,
            // unpaged query.
            return;
        }

        // Set sessionId (optional: follow-up pages use sessionId; first page has none)
        if (paginationContext.getSessionId() != null) {
            try {
                // A failing setSessionId is only logged; the offset set above stays in place.
                ReflectUtils.invokeMethod(queryInfo, "setSessionId", paginationContext.getSessionId());
            } catch (KDBizException e) {
                logger.warn("Failed to set sessionId via reflection, skipping: " + e.getMessage());
            }
        }

        // Set sessionCleanupPolicy (optional: non-default policies require SDK support)
        if (!"KEEP".equals(paginationContext.getSessionCleanupPolicy())) {
            // Any policy other than "KEEP" is forwarded. A name that is not a constant of the
            // client enum is logged and ignored.
            setSdkCleanupPolicy(queryInfo, paginationContext.getSessionCleanupPolicy());
        }

        // Apply page size when it is set
        if (paginationContext.getPageSize() > 0) {
            // A positive page size overrides the builder's top. For example, top 1000 with page
            // size 200 asks for 200 rows per request.
            queryInfo.setTop(paginationContext.getPageSize());
        }
    }

    /**
     * 从SelectCommandInfo的executeReader()结果中提取SessionId
     * <p>
     * 仅当 paginationContext 已启用时，从OlapDataReader中提取SessionId。
     *
     * @param reader            OlapDataReader实例
     * @param paginationContext 分页上下文
     */
    private static void extractSessionId(OlapDataReader reader, PaginationContext paginationContext) {
        if (paginationContext == null || !paginationContext.isPaginationEnabled()) {
            return;
        }
        try {
            // Only a String session id is stored; any other value leaves the context's session id
            // as it was.
            Object sessionId = ReflectUtils.invokeMethod(reader, "getSessionId");
            if (sessionId instanceof String) {
                paginationContext.setSessionId((String) sessionId);
            }
        } catch (KDBizException e) {
            // getSessionId() not available — sessionId remains unchanged (forward compatibility)
            logger.warn("Failed to extract sessionId via reflection, sessionId unchanged: " + e.getMessage());
        }
    }

    /**
     * 通过反射设置SelectCommandInfo的分页offset和sessionId
     * <p>
     * 使用反射以兼容不包含 setOffset/setSessionId 方法的 SDK 版本，
     * 方法不存在时记录警告并继续。
     *
     * @param queryInfo 查询信息
     * @param offset    下一页起始偏移量
     * @param sessionId 会话ID（首次查询为null）
     */
    public static void setPaginationOffset(SelectCommandInfo queryInfo, long offset, String sessionId) {
        try {
            // The primitive offset is boxed to Long for the reflective call; failure only logs, so
            // the query runs without an offset.
            ReflectUtils.invokeMethod(queryInfo, "setOffset", offset);
        } catch (KDBizException e) {
            // SDK 字段不存在，降级为普通查询（不带 offset）— 向前兼容
            logger.warn("Failed to set pagination offset: " + e.getMessage());
        }
        // A null session id is not sent, which marks the request as a first page.
        if (sessionId != null) {
            try {
                ReflectUtils.invokeMethod(queryInfo, "setSessionId", sessionId);
            } catch (KDBizException e) {
                logger.warn("Failed to set sessionId: " + e.getMessage());
            }
        }
    }

    /**
     * 设置分页查询的 offset 和清理策略 ALWAYS_CLEANUP
     *
     * @param queryInfo 查询信息
     * @param offset    下一页起始偏移量
     * @param sessionId 会话ID（首次查询为null）
     */
    public static void setPaginationCleanup(SelectCommandInfo queryInfo, long offset, String sessionId) {
        setPaginationOffset(queryInfo, offset, sessionId);
        // Applies the offset and session id first, then the ALWAYS_CLEANUP policy, each step
        // failing independently with a warning.
        setSdkCleanupPolicy(queryInfo, "ALWAYS_CLEANUP");
    }

    /**
     * 设置分页查询的 offset 和清理策略 CLEANUP_IF_EMPTY
     *
     * @param queryInfo 查询信息
     * @param offset    下一页起始偏移量
     * @param sessionId 会话ID（首次查询为null）
     */
    public static void setPaginationOffsetWithCleanupIfEmpty(SelectCommandInfo queryInfo, long offset, String sessionId) {
        setPaginationOffset(queryInfo, offset, sessionId);
        // Same steps as setPaginationCleanup with the CLEANUP_IF_EMPTY policy name.
        setSdkCleanupPolicy(queryInfo, "CLEANUP_IF_EMPTY");
    }

    /**
     * 通过反射设置 SDK 会话清理策略
     *
     * <p>SDK 不支持 sessionCleanupPolicy 配置时记录警告并忽略</p>
     *
     * @param queryInfo  查询信息
     * @param policyName SDK 策略枚举名：ALWAYS_CLEANUP / CLEANUP_IF_EMPTY
     */
    private static void setSdkCleanupPolicy(SelectCommandInfo queryInfo, String policyName) {
        try {
            // Resolves the enum class by name at run time, so this code compiles and runs against
            // clients without it.
            Class<?> sdkEnumClass = Class.forName(SDK_CLEANUP_POLICY_CLASS);
            // Enum.valueOf needs the exact constant name; an unknown name throws
            // IllegalArgumentException, which the catch turns into a warning.
            Object sdkEnumValue = Enum.valueOf((Class<? extends Enum>) sdkEnumClass, policyName);
            queryInfo.getClass().getMethod("setSessionCleanupPolicy", sdkEnumClass).invoke(queryInfo, sdkEnumValue);
        } catch (Exception e) {
            logger.warn("Failed to set sessionCleanupPolicy '" + policyName
                    + "' via reflection: " + e.getMessage());
        }
    }

    /**
     * 从executeReader()结果提取SessionId（通过反射，保持低版本向前兼容）
     *
     * @param reader OlapDataReader实例
     * @return SessionId字符串，不可用时返回null
     */
    public static String extractSessionIdFromReader(OlapDataReader reader) {
        try {
            // Returns null when the reader has no getSessionId or returns a non-String value.
            Object sessionId = ReflectUtils.invokeMethod(reader, "getSessionId");
            return (sessionId instanceof String) ? (String) sessionId : null;
        } catch (KDBizException e) {
            // getSessionId() not available — pagination not supported by this SDK version
            logger.warn("Failed to extract sessionId from reader: " + e.getMessage());
            return null;
        }
    }

    /**
     * 检查 SDK 与多维服务端是否支持分页查询
     *
     * <p>两步检查：
     * <ol>
     *   <li>本地 SDK 检查 — SelectCommandInfo 是否存在 setOffset 方法</li>
     *   <li>服务端版本检查 — 不低于 X10.16.0</li>
     * </ol>
     * 仅在两个条件均满足时返回 true。
     *
     * @param cubeNum  多维立方体编码
     * @param modelId  模型 ID
     * @return 均满足时返回 true，否则 false
     */
    public static boolean isSdkPaginationSupported(String cubeNum, Long modelId) {
        // Step 1: SDK 是否提供 setOffset
        try {
            // getMethod with Long.class only matches a setOffset(Long) signature; a client
            // exposing only setOffset(long) counts as unsupported.
            SelectCommandInfo.class.getMethod("setOffset", Long.class);
        } catch (NoSuchMethodException e) {
            return false;
        }
        // Step 2: 多维服务端最低版本检查
        try {
            // Any error during the server version check, including connection failures, reports
            // paging as unsupported.
            return OlapVersionHelper.isServerVersionAtLeast(cubeNum, modelId, PAGINATION_MIN_SERVER_VERSION);
        } catch (Exception e) {
            logger.error("isSdkPaginationSupported: failed to check server version, cubeNum=" + cubeNum
                    + ", modelId=" + modelId, e);
            return false;
        }
    }

    /**
     * 仅检查 SelectCommandInfo 是否具有 setOffset 方法
     *
     * @deprecated 使用含 cubeNum + modelId 参数的版本以额外检查多维服务端版本
     */
    @Deprecated
    public static boolean isSdkPaginationSupported(SelectCommandInfo queryInfo) {
        try {
            // Only the client-side check; the server version is not consulted.
            queryInfo.getClass().getMethod("setOffset", Long.class);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    public static List<Map<String, Object>> queryData(SelectCommandInfo queryInfo, OlapConnection conn) {
        List<Map<String, Object>> list = new ArrayList<>(10);
        OlapCommand cmd = new OlapCommand(conn, queryInfo);
        // The connection is neither opened nor closed here, so the caller must supply an open
        // connection and close it afterwards.
        OlapDataReader olapDataReader = cmd.ExecuteReader();
        int fieldCount = olapDataReader.getFieldCount();
        // One value array is reused for every row, and each row's map is built from it before the
        // next read.
        Object[] values = new Object[fieldCount];
        while (olapDataReader.next()) {
            olapDataReader.getValues(values);
            int i = 0;
            Map<String, Object> map = new HashMap<>(fieldCount);
            // Values are laid out measures first, then dimensions. For example, measures [m] and
            // dims [A, B] map values[0] to m, values[1] to A and values[2] to B.
            for (String measure : queryInfo.getMeasures()) {
                map.put(measure, values[i++]);
            }
            for (String dimension : queryInfo.getDimensions()) {
                map.put(dimension, values[i++]);
            }
            list.add(map);
        }
        // The reader is closed only when the loop completes; an exception while reading leaves it
        // open.
        olapDataReader.close();
        return list;
    }

    public static Map<String, Object> queryData(SelectCommandInfo queryInfo, String cubeCatalog, Long modelId) {
        try (MemSpanTrace span = MemSpanTrace.create("olap", "query");
             TraceSpan ts = Tracer.create("olap", "query");
             Auditable audit = Audit.audit("olap_cost", "query", queryInfo)) {
            if (Tracer.isTracing() && TraceConfig.isTypeEnable("olap")) {
                ts.addTag("sql", queryInfo.toString());
            }
            ts.addTag("route", cubeCatalog);
            // Trace and audit scopes wrap the whole query, so their timing covers connection,
            // reading and map conversion.
            Map<String, Object> result = queryDataCore(queryInfo, cubeCatalog, modelId);
            // The count tag records the number of map entries returned.
            ts.addTag("count", String.valueOf(result.size()));
            return result;
        }
    }

    private static Map<String, Object> queryDataCore(SelectCommandInfo queryInfo, String cubeCatalog, Long modelId) {
        SQLBuilder sql = new SQLBuilder(cubeCatalog);
        sql.addSelectField(queryInfo.getDimensions().toArray(new String[0]));
        if (queryInfo.getFilter() != null) {
            // Each command filter is copied to the builder as a dimension name with its value
            // list.
            queryInfo.getFilter().forEach(f -> sql.addFilter(f.getName(), f.getValues().toArray(new String[0])));
        }
        sql.setModelId(modelId);
        sql.addMeasures(queryInfo.getMeasures().toArray(new String[0]));
        sql.setTop(queryInfo.getTop());
        sql.setExcludeDynaData(queryInfo.getExcludeDynamicCalcResult());
        sql.setIncludeDynamicMemberWhenNullFilter(queryInfo.getIncludeDynamicMemberWhenNullFilter());
        // Goes through the single-measure path, so only the first measure of queryInfo is queried;
        // a cancelled builder yields null.
        MDResultSet rs = queryData(sql);
        // A null result set becomes an empty map; otherwise asMap is given "|" and the dimension
        // list to build the map.
        return rs == null ? new HashMap<>(16) : rs.asMap("|", queryInfo.getDimensions());
    }

    /**
     * 查询数据得到结果集
     */
    public static MDResultSet queryData(SQLBuilder sql) {
        return queryData(sql, false);
    }

    public static MDResultSet queryData(SQLBuilder sql, boolean multiMeasure) {
        // A cancelled builder returns null without touching the server, so callers must handle
        // null.
        if (sql.isCancel()) {
            return null;
        }
        sql.checkSelf();
        SelectCommandInfo queryInfo = new SelectCommandInfo();
        queryInfo.addDims(sql.getSelectField());
        queryInfo.setExcludeNullOrDefault(sql.isExcludeNullOrDefault());
        if (multiMeasure) {
            queryInfo.addMeasures(sql.getMeasures());
        } else {
            // Without multiMeasure, only the first measure is queried, and populate is used
            // instead of populates below.
            queryInfo.addMeasures(new String[]{sql.getMeasures()[0]});
        }
        queryInfo.setExcludeDynamicCalcResult(sql.isExcludeDynaData());
        queryInfo.setIncludeDynamicMemberWhenNullFilter(sql.getIncludeDynamicMemberWhenNullFilter());
        //开启LazyFilter时，设置IncludeDynamicMemberWhenNullFilter为true
        if (!sql.getLazyFilter().isEmpty()) {
            queryInfo.setIncludeDynamicMemberWhenNullFilter(true);
        }
        sql.getFilters().forEach(p -> queryInfo.addFilter(p.p1, p.p2));
        if (sql.getTop() > 0) {
            queryInfo.setTop(sql.getTop());
        }
        OlapConnection conn = null;
        OlapDataReader cs = null;
        try {
            MDResultSet rs = new MDResultSet();
            try (TraceSpan ts = Tracer.create("olap", "query")) {
                conn = getOlapConnection(sql.getCubecatalog(), sql.getModelId());
                conn.Open();
                OlapCommand cmd = new OlapCommand(conn, queryInfo);
                cs = cmd.ExecuteReader();
                CellSetResultSet set = new CellSetResultSet(sql.getCubecatalog(), cs, queryInfo, conn);
                set.setIncludeNull(sql.isIncludeNull());
                set.setLazyFilters(sql.getLazyFilter());
                set.getDataChecker().setCheckPar_Son(sql.isCheckPar_Son());
                // excludeNullData overrides includeNull, so nulls are dropped even when the
                // builder asked to include them.
                if (sql.isExcludeNullData()) {
                    set.setIncludeNull(false);
                }
                if (Tracer.isTracing() && TraceConfig.isTypeEnable("olap")) {
                    ts.addTag("sql", queryInfo.toString());
                }
                ts.addTag("route", sql.getCubecatalog());
                if (multiMeasure) {
                    rs.populates(set);
                } else {
                    rs.populate(set);
                }
                ts.addTag("count", String.valueOf(rs.getCount()));
            }
            return rs;
        } catch (Throwable e) {
            // Throwable is caught, so Errors as well as exceptions reach the caller as
            // KDBizException with the cause's message.
            logger.error(e);
            throw new KDBizException(String.format(ResManager.loadKDString("olap 查询失败：%s", "OlapServiceHelper_4", "epm-epbs-business", new Object[0]), e.getMessage()));
        } finally {
            // The reader is closed before the connection, and both are closed on success and on
            // failure.
            if (cs != null) {
                cs.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * 根据数据库编码修改cube方案的数据源字段
     * cubeNumber
     * database
     */
    public static void alterCubeDatabase(OlapConnection olapConn, String cubeNumber, String database) {
        MetadataCommandInfo commandInfo = new MetadataCommandInfo();
        commandInfo.setMetadataType(MetadataTypes.Cube);
        commandInfo.setName(cubeNumber);
        // Cube alters address the cube by setting both its name and its owner to the cube number.
        commandInfo.setOwnerUniqueName(cubeNumber);
        commandInfo.setAction(CommandTypes.alter);
        commandInfo.getProperties().set("database", database);
        OlapCommand command = new OlapCommand(olapConn, commandInfo);
        // Runs on the caller's connection without opening or closing it, so the caller controls
        // the connection state.
        command.executeNonQuery();
    }

    public static long selectDatasource() {
        // Queries epbs_datasource with no filter and takes the first row; with no ordering, which
        // row comes first is up to the query.
        DynamicObjectCollection dataSources = QueryServiceHelper.query("epbs_datasource",
                "id", new QFilter[]{});
        if (!dataSources.isEmpty()){
            // Returns 0 when the table has no rows.
            return dataSources.get(0).getLong("id");
        }
        return 0;
    }

    @Deprecated
    public static void backupCube(String cubeName, long modelId, File targetFile, String modelCatalog) throws IOException {
    }

    /**
     * 使用cube文件还原cube
     *
     * @param targetCubeName  目标cube名
     * @param dataFile        cube文件
     * @param overwriteExists 目标cube存在是否覆盖
     */
    public static void restoreCubeFromFile(String targetCubeName, long modelId, File dataFile, boolean overwriteExists) {
        // A missing file fails before any connection is made, and the message includes the path.
        if(!dataFile.exists()) {
            throw new KDBizException(String.format(ResManager.loadKDString("指定文件：%s 不存在。", "OlapServiceHelper_6", "epm-epbs-business", new Object[0]), dataFile.getPath()));
        } else {
            RecoveryCommandInfo commandInfo = new RecoveryCommandInfo(targetCubeName, new DirectFile(dataFile.getAbsolutePath()));
            OlapConnection conn = null;
            try {
                conn = OlapServiceHelper.getOlapConnection(targetCubeName, modelId);
                conn.Open();
                // dropCubeSchemes opens its own connection while conn is already open. With
                // overwriteExists false, recovery runs against an existing cube as it is.
                if(overwriteExists && OlapServiceHelper.isExistCube(targetCubeName, modelId)) {
                    OlapServiceHelper.dropCubeSchemes(targetCubeName, modelId);
                }

                OlapCommand cmd = new OlapCommand(conn, commandInfo);
                // Recovery reads the file through DirectFile with its absolute path; any failure
                // is logged with cube and file and rethrown with a system error code.
                cmd.executeRecovery();
            } catch (Exception e) {
                String errMsg = String.format(ResManager.loadKDString("还原CUBE: %1$s 从文件 %2$s 失败: %3$s。", "OlapServiceHelper_7", "epm-epbs-business", new Object[0]), new Object[]{targetCubeName, dataFile, e.getMessage()});
                logger.error(errMsg, e);
                throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(errMsg), new Object[0]);
            } finally {
                if(conn != null) {
                    conn.Close();
                }

            }
        }
    }

    public static void dataMonitor(Object info, CellSet cellSets, boolean isNeedMonitorDataStatus) {
    }

    public static VerifyResult saveData(String cubeNumber, long modelId, SaveCommandInfo info, CellSet cellSets, boolean isNeedMonitorDataStatus, boolean isNeedHandleCurrency, TraceInfoParam traceInfoParam) {
        VerifyResult vr = null;
        // Rounding runs before the event code is written and before saveCore, so an empty cell set
        // still goes through it.
        handleOlapScale(info, cellSets, isNeedHandleCurrency);
        // The event code is stored as decimal text, for example code 3 as "3", creating the
        // extProperties map when it is absent.
        if (traceInfoParam != null && traceInfoParam.getEventType() != null) {
            if (info.getExtProperties() == null) {
                info.setExtProperties(new HashMap<>());
            }
            info.getExtProperties().put(EVENT_CODE_KEY, String.valueOf(traceInfoParam.getEventType().getCode()));
        }
        try {
            // saveCore attaches a trace id to info when it writes, and that id is read back below.
            vr = OlapServiceHelper.saveCore(cubeNumber, modelId, info, cellSets);

            // 保存数据状态信息
            OlapServiceHelper.dataMonitor(info, cellSets, isNeedMonitorDataStatus);

            // The trace id generated during the save is copied into traceInfoParam; a data trace
            // log is written only for event types that ask for one.
            if (traceInfoParam != null && info.getExtProperties() != null && info.getExtProperties().get(OlapTraceServiceHelper.TraceId) != null) {
                traceInfoParam.setOlapTraceId((String) info.getExtProperties().get(OlapTraceServiceHelper.TraceId));
                if (traceInfoParam.getEventType() != null && traceInfoParam.getEventType().isNeedLogTrace()) {
                    DataTraceHelper.logDataTrace(Collections.singletonList(traceInfoParam));
                }
            }

            return vr;
        } catch (Exception e) {
            // Collects the fixed dimensions, then every cell's coordinates into one map, so later
            // cells overwrite earlier ones per dimension. The log shows the fixed dimensions plus
            // the last cell's coordinates.
            Map<String, String> cellDim = new HashMap<>(16);
            try {
                for (FixedDimension fixedDimension : info.getFixedDimensions()) {
                    cellDim.put(fixedDimension.getName(), fixedDimension.getValue());
                }
                List<String> dims = info.getDimensions();
                for (String measure : info.getMeasures()) {
                    for (Iterator<kotlin.Pair<MembersKey, Object>> it = cellSets.getMetricEntries(measure); it.hasNext(); ) {
                        kotlin.Pair<MembersKey, Object> entry = it.next();
                        MembersKey key = entry.getFirst();
                        for (int i = 0; i < dims.size(); i++) {
                            // Coordinates are matched to dimension names by position in
                            // info.getDimensions().
                            cellDim.put(dims.get(i), key.get(i).toString());
                        }
                    }
                }
            } catch (Exception ex) {
                logger.error(ex);
            } finally {
                // Logged in finally, so the partial map is written even if collecting it failed.
                logger.info("saveData Error: \n" + cellDim);
            }
            logger.error(e);
            throw new KDBizException(String.format(ResManager.loadKDString("olap保存失败，%s", "OlapServiceImpl_1", "epm-epbs-business", new Object[0]), e.getMessage()));
        }
    }

    private static VerifyResult saveCore(String cubeNumber, long modelId, SaveCommandInfo info, CellSet cellSets) {
        logger.info(String.format("Debug Info - saveCore:%s", cubeNumber));
        VerifyResult vr = null;

        // An empty cell set returns null, not a VerifyResult, and opens no connection.
        if (cellSets.getCount() <= 0) {
            return vr;
        }

        // Checks and flow control run before the count is tested again, so nothing is written when
        // the set has become empty.
        OlapServiceHelper.handleCellSetAndCheck(info, cellSets);
        vr = OlapServiceHelper.verifyDataFlowControl(info, cellSets);
        // Returns the flow-control result without writing when no cells remain.
        if (cellSets.getCount() <= 0) {
            return vr;
        }

        OlapDataWriter writer = null;
        // Audit information is attached to info before the command is built, so it travels with
        // the write.
        OlapServiceHelper.enhanceOlapCommandWithAudit(cubeNumber, modelId, info);
        OlapConnection conn = OlapServiceHelper.getOlapConnection(cubeNumber, modelId);
        try {
            conn.Open();
            logger.info(String.format("Debug Info - saveCore:%s", conn.getConnectionString()));
            // 注入source度量逻辑(失败时降级,不影响数据保存)
            try {
                // Source-measure injection failures are logged and the save continues without the
                // extra measure.
                OlapServiceHelper.checkIsSetSource(info, conn, cellSets);
            } catch (Exception e) {
                logger.error("Failed to inject source measure, data save is not affected", e);
            }
            OlapCommand cmd = new OlapCommand(conn, info);
            // The trace id is set on info after the command wraps it and before the writer is
            // created; saveData reads it afterwards.
            OlapServiceHelper.setTraceId(info, false);
            writer = cmd.CreateWriter();
            try (MemSpanTrace span = MemSpanTrace.create("olap", "save");
                 TraceSpan ts = Tracer.create("olap", "save");
                 Auditable audit = Audit.audit("olap_cost", "save", info)) {
                logger.info(String.format("Debug Info - saveCore:%s", "TraceSpan"));
                if (Tracer.isTracing() && TraceConfig.isTypeEnable("olap")) {
                    ts.addTag("sql", info.toString());
                }
                ts.addTag("route", cubeNumber);
                ts.addTag("count", String.valueOf(cellSets.getCount()));
                // Writes every cell through the writer inside the trace and audit scopes, which
                // record the cube and cell count.
                cellSets.Save(writer);
                logger.info(String.format("Debug Info - saveCore:%s", "writer"));
            }
        } finally {
            // The connection is closed before the writer, on both success and failure.
            if (conn != null) {
                conn.close();
            }
            if (writer != null) {
                writer.close();
            }
        }
        return vr;
    }

    /**
     * 按 {@code _eventCode} 向保存命令注入 source 度量
     * <ul>
     *   <li>非 SaveCommandInfo、无 extProperties、已有 {@code _srcInjected}=1 标记或未设置 {@code _eventCode} 时不注入</li>
     *   <li>eventCode 为 0 或 7 时不注入</li>
     *   <li>其他 eventCode: 对每个非 source 度量, 若其 source 度量名属于 Cube 字段且 CellSet 中该度量有数据,
     *       调用 addFixedMeasure(source 度量名, eventCode)</li>
     * </ul>
     *
     * @param info       保存命令信息
     * @param conn       OLAP 连接
     * @param cellSets   存放度量值的单元格集合
     */
    public static void checkIsSetSource(CommandInfo info, OlapConnection conn, CellSet cellSets) {
        // Only save commands can carry a fixed source measure.
        if (!(info instanceof SaveCommandInfo)) {
            return;
        }
        SaveCommandInfo saveInfo = (SaveCommandInfo) info;
        if (saveInfo.getExtProperties() == null) {
            return;
        }
        // 幂等: source_injected 标记已存在, 跳过注入
        if ("1".equals(saveInfo.getExtProperties().get(SOURCE_INJECTED_KEY))) {
            return;
        }
        Object eventCodeObj = saveInfo.getExtProperties().get(EVENT_CODE_KEY);
        // 未设置 _eventCode 时不注入
        if (eventCodeObj == null) {
            return;
        }
        // A non-numeric event code throws NumberFormatException; when called from saveCore it is
        // caught and logged there.
        int code = Integer.parseInt(eventCodeObj.toString());
        // eventCode 为 0 或 7 时不注入
        if (code == EventTypeEnum.U0.getCode() || code == EventTypeEnum.D7.getCode()) {
            return;
        }
        // With no measures there is nothing to derive source measures from.
        List<String> measures = saveInfo.getMeasures();
        if (measures == null || measures.isEmpty()) {
            return;
        }
        // 查询 Cube 字段列表
        Set<String> cubeFields = getCubeFields(conn);
        // When the cube reports no fields, no source measure can be confirmed, so nothing is
        // injected.
        if (cubeFields == null || cubeFields.isEmpty()) {
            return;
        }
        // 对 measures 中属于 Cube 字段的度量, 注入对应的 sourceMeasure
        for (String measure : measures) {
            // Measures that are themselves source measures are skipped, so a source measure never
            // gets its own source.
            if (measure == null || FacTabFieldDefEnum.isSourceMeasure(measure)) {
                continue;
            }
            // 取对应的 source 度量名
            String srcMeasure = FacTabFieldDefEnum.getSourceMeasureName(measure);
            // 仅对属于 Cube 字段的 sourceMeasure 注入
            if (!cubeFields.contains(srcMeasure)) {
                // A source measure not present in the cube is skipped, so the write never names an
                // unknown field.
                continue;
            }
            // 检查 CellSet 中是否有数据
            Iterator<kotlin.Pair<MembersKey, Object>> it = cellSets.getMetricEntries(measure);
            // Only measures with at least one cell trigger injection. For example, event code 3
            // and measure m1 with cells, whose source name s1 is a cube field, add the fixed
            // measure s1 with value 3.
            if (it != null && it.hasNext()) {
                // One fixed measure is added per qualifying measure, carrying the numeric event
                // code as its value.
                saveInfo.addFixedMeasure(srcMeasure, code);
            }
        }
    }

    /**
     * 查询 Cube 下的字段列表
     *
     * @param conn OLAP 连接
     * @return Cube 字段名集合
     */
    private static Set<String> getCubeFields(OlapConnection conn) {
        // 获取 Cube 下的维度和度量名
        PropertyBag bag = getMetadataNames(conn, "", true);
        // The cube root's children cover dimension and measure names alike, split the same way as
        // in the other metadata reads.
        String children = bag.get("children");
        String[] fields = splitLineSeparator(children);
        return new HashSet<>(Arrays.asList(fields));
    }

    public static void setTraceId(CommandInfo commandInfo, boolean setOpInfo) {
        // Only the command is passed on; the setOpInfo argument has no effect on this call.
        OlapTraceServiceHelper.setTraceLog(commandInfo);
    }

    public static VerifyResult verifyDataFlowControl(SaveCommandInfo info, CellSet cellSets) {
        // Returns a fresh VerifyResult built without reading info or cellSets; saveCore returns it
        // to saveData.
        return new VerifyResult();
    }

    public static void handleOlapScale(SaveCommandInfo info, CellSet cellSets, boolean isNeedHandleCurrency) {
        // Always delegates to the default 15-digit rounding; isNeedHandleCurrency has no effect on
        // that step.
        OlapServiceHelper.handleDefaultOlapScale(info, cellSets);
    }

    public static void handleCellSetAndCheck(SaveCommandInfo info, CellSet cellSets) {
    }

    // 增强Audit 处理
    public static void enhanceOlapCommandWithAudit(String cubeNumber, long modelId, CommandInfo commandInfo) {
        // Without an operation context the form id is an empty string.
        OperationContext operationContext = OperationContext.get();
        String formId = Objects.nonNull(operationContext) ? operationContext.getFormId() : "";
        // Sets the trace operation target from the form id before the audit data is attached.
        OlapTraceServiceHelper.setTraceOpInfo(null, new BaseOlapOpTarget(formId));
        List<CommandInfo> commandInfolist = Lists.newArrayList(commandInfo);
        // The single command is wrapped in a list because the audit helper works on lists of
        // commands.
        OlapAuditServiceHelper.enhanceCommandWithAudit(modelId, cubeNumber, commandInfolist);
    }

    protected static void handleDefaultOlapScale(SaveCommandInfo info, CellSet cellSets) {
        for (String measure : info.getMeasures()) {
            for (Iterator<kotlin.Pair<MembersKey, Object>> it = cellSets.getMetricEntries(measure); it.hasNext(); ) {
                kotlin.Pair<MembersKey, Object> entry = it.next();
                MembersKey key = entry.getFirst();
                Object value = entry.getSecond();
                if (value instanceof BigDecimal) {
                    BigDecimal bigDecimal = (BigDecimal) value;
                    // Only BigDecimal values with more than 15 decimal places change; other values
                    // and types are left alone.
                    if (bigDecimal.scale() > 15) {
                        // HALF_UP to 15 places: 0.1234567890123456789 becomes 0.123456789012346.
                        value = bigDecimal.setScale(15, RoundingMode.HALF_UP);
                        // The rounded value is written back at the same coordinates and measure
                        // through the cell set.
                        cellSets.set(OlapServiceHelper.getCoordinates(key), measure, value);
                    }
                }
            }
        }
    }

    public static String[] getCoordinates(MembersKey key) {
        int count = key.getCount();
        String[] coordinates = new String[count];
        for (int i = 0; i < count; i++) {
            // Coordinates follow key order, which is the command's dimension order.
            coordinates[i] = key.getKey(i);
        }
        return coordinates;
    }

    public static Map<String, List<String>> queryExistMembers(CalculateSQLBuilder calculateSQLBuilder) {
        OlapConnection olapConnection = getOlapConnection(calculateSQLBuilder.getCubecatalog(), calculateSQLBuilder.getModelId());
        List<String> dimensions = calculateSQLBuilder.getDimensions();
        // One entry per requested dimension, listing the member names the server reports under
        // that dimension.
        Map<String, List<String>> map = new HashMap<>(8);
        for (String dimension : dimensions) {
            PropertyBag propertyBag = new PropertyBag();
            propertyBag.set("path", dimension);
            propertyBag.set("children", "true");
            FunctionCommandInfo functionCommandInfo = new FunctionCommandInfo("getMetadataNames", propertyBag);
            OlapCommand olapCommand = new OlapCommand(olapConnection, functionCommandInfo);
            PropertyBag resultBag = olapCommand.executeFunction();
            String children = resultBag.get("children");
            List<String> members;
            // Same separator rule as splitLineSeparator: platform separator when present, else
            // "\n".
            if (children.contains(System.lineSeparator())) {
                members = Arrays.asList(children.split(System.lineSeparator()));
            } else {
                members = Arrays.asList(children.split("\n"));
            }
            // computeIfAbsent with addAll means a dimension listed twice gets its members appended
            // twice.
            map.computeIfAbsent(dimension, k -> new ArrayList<>()).addAll(members);
        }
        return map;
    }

    public static void saveData(CalculateSQLBuilder calculateSQLBuilder) {
        String[] expressions = calculateSQLBuilder.getComputeExpressions();
        // No expressions is reported with the NO_THROW_ERROR code rather than being silently
        // ignored.
        if (ArrayUtils.isEmpty(expressions)) {
            throw new KDBizException(new ErrorCode(CommonErrorCode.NO_THROW_ERROR.getErrorCode(), String.format(ResManager.loadKDString("没有需要保存的表达式内容。","OlapServiceHelper_16", "epm-epbs-business", new Object[0]))));
        }
        BatchCommandInfo batchCommandInfo = new BatchCommandInfo();
        for (String expression : expressions) {
            ComputingCommandInfo commandInfo = new ComputingCommandInfo();
            commandInfo.setMainMeaName(FacTabFieldDefEnum.FIELD_MONEY.getField());
            FelLambdaExpressionItem item = new FelLambdaExpressionItem();
            // Splits at the first "=" only, so "A.x=B.y+1" gives left "A.x" and right "B.y+1", and
            // "a==b" gives "a" and "=b".
            String[] split = expression.split("=", 2);
            // A missing "=" or a blank side raises IllegalArgumentException before anything is
            // sent.
            if (split.length < 2 || kd.epm.epbs.common.util.StringUtils.isBlank(split[0]) || kd.epm.epbs.common.util.StringUtils.isBlank(split[1])) {
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("表达式内容不符合要求，必须是“左等式=右等式”形式，请检查参数%s。", "OlapServiceHelper_10", "epm-epbs-business", new Object[0]), expression));
            }
            String left = split[0];
            String right = split[1];
            item.setExpressLeft(left);
            item.setExpression(right);
            commandInfo.getExpressionItems().add(item);
            // Each expression gets its own Level, added to the batch in array order.
            Level level = new Level();
            level.addCommand(commandInfo);
            batchCommandInfo.addLevel(level);
        }
        // executeCommandInfo calls setTraceId on the same batch again before executing.
        OlapServiceHelper.setTraceId(batchCommandInfo, false);
        executeCommandInfo(calculateSQLBuilder.getModelId(), calculateSQLBuilder.getCubecatalog(), batchCommandInfo);
        // After execution, the batch's trace id is stored against the builder's data-trace id.
        if (batchCommandInfo.getExtProperties() != null) {
            DataTraceHelper.saveDataTraceLog(Collections.singletonList(MapInitHelper.ofMap("olaptraceid", batchCommandInfo.getExtProperties().get(OlapTraceServiceHelper.TraceId), "id", LongUtil.toLong(calculateSQLBuilder.getDataTraceId()))));
        }
    }

    public static void executeMddxCommandInfo(long modelId, String cubeNumber, CommandInfo cmd) {
        try (OlapConnection conn = getOlapConnection(cubeNumber, modelId)) {
            conn.Open();
            OlapServiceHelper.setTraceId(cmd, false);
            OlapCommand olapCommand = new OlapCommand(conn, cmd);
            // Runs through executeCompute instead of executeNonQuery; errors are wrapped as in
            // executeCommandInfo.
            olapCommand.executeCompute();
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(String.format(ResManager.loadKDString("olap 操作失败，%s。", "OlapServiceHelper_2", "epm-epbs-business", new Object[0]), e.getMessage()));
        }
    }

    public static void deleteData(CalculateSQLBuilder calculateSQLBuilder, Set<String> measures, boolean isMultiAndNotExtModel) {
        // Refuses to clear without any dimension filter, so a call can never wipe the whole cube
        // by omission.
        if (CollectionUtils.isEmpty(calculateSQLBuilder.getFilters())) {
            throw new KDBizException(new ErrorCode(CommonErrorCode.MISSED_FILTER.getErrorCode(), ResManager.loadKDString("没有设置清除数据的维度条件。","OlapServiceHelper_17", "epm-epbs-business", new Object[0])));
        }
        BatchCommandInfo batchCommandInfo = new BatchCommandInfo();
        if (isMultiAndNotExtModel) {
            // Picks the filter with the fewest values, skipping empty ones; ties keep the first.
            // For example, Entity[E1,E2,E3], Year[Y1] and Period[] select Year.
            Pair<String, String[]> minPair = null;
            for (Pair<String, String[]> f : calculateSQLBuilder.getFilters()) {
                // Empty-valued filters cannot be the split dimension; they may still be added as
                // filters below.
                if (f.p2.length == 0) {
                    continue;
                } else if (null != minPair) {
                    if (minPair.p2.length > f.p2.length) {
                        minPair = f;
                    }
                } else {
                    minPair = f;
                }
            }
            if (null == minPair) {
                throw new KDBizException(new ErrorCode(CommonErrorCode.MISSED_FILTER.getErrorCode(), ResManager.loadKDString("没有设置清除数据的维度条件。","OlapServiceHelper_17", "epm-epbs-business", new Object[0])));
            }
            // More than one filter, counting empty ones, means the other filters are copied onto
            // every command.
            boolean hasFilter = (calculateSQLBuilder.getFilters() != null && calculateSQLBuilder.getFilters().size() > 1);
            // One computing command per value of the chosen dimension. For example, Year[Y1,Y2]
            // yields "Year.Y1 = null" and "Year.Y2 = null", each with the remaining filters.
            for (String number : minPair.p2) {
                ComputingCommandInfo commandInfo = new ComputingCommandInfo();
                if (hasFilter) {
                    for (Pair<String, String[]> f : calculateSQLBuilder.getFilters()) {
                        // Every filter sharing the chosen dimension's name is left out, not only
                        // the chosen one.
                        if (minPair.p1.equals(f.p1)) {
                            continue;
                        } else {
                            commandInfo.addFilter(f.p1, f.p2);
                        }
                    }
                }
                commandInfo.setMainMeaName(FacTabFieldDefEnum.FIELD_MONEY.getField());
                commandInfo.setMainDimName(minPair.p1);
                FelLambdaExpressionItem item = new FelLambdaExpressionItem();
                // The left side addresses one member of the chosen dimension as
                // "dimension.member", and assigning null clears it.
                item.setExpressLeft(minPair.p1 + "." + number);
                item.setExpression("null");
                commandInfo.getExpressionItems().add(item);
                Level level = new Level();
                level.addCommand(commandInfo);
                batchCommandInfo.addLevel(level);
            }
        } else {
            for (String metric : measures) {
                ComputingCommandInfo commandInfo = new ComputingCommandInfo();
                for (Pair<String, String[]> f : calculateSQLBuilder.getFilters()) {
                    commandInfo.addFilter(f.p1, f.p2);
                }
                // Metrics containing "@" additionally name the money field as the main measure;
                // others rely on the expression alone.
                if (metric.contains("@")) {
                    commandInfo.setMainMeaName(FacTabFieldDefEnum.FIELD_MONEY.getField());
                }
                FelLambdaExpressionItem item = new FelLambdaExpressionItem();
                // Other models clear per metric: each metric gets its own command with all filters
                // and the expression "metric = null".
                item.setExpressLeft(metric);
                item.setExpression("null");
                commandInfo.getExpressionItems().add(item);
                Level level = new Level();
                level.addCommand(commandInfo);
                batchCommandInfo.addLevel(level);
            }
        }
        OlapServiceHelper.setTraceId(batchCommandInfo, false);
        executeCommandInfo(calculateSQLBuilder.getModelId(), calculateSQLBuilder.getCubecatalog(), batchCommandInfo);
        if (batchCommandInfo.getExtProperties() != null) {
            DataTraceHelper.saveDataTraceLog(Collections.singletonList(MapInitHelper.
                    ofMap("olaptraceid", batchCommandInfo.getExtProperties().get(OlapTraceServiceHelper.TraceId),
                            "id", LongUtil.toLong(calculateSQLBuilder.getDataTraceId()))));
        }
    }

    /**
     * 清空数据（支持生成端行级权限 Like 条件）
     *
     * @param calculateSQLBuilder  普通维度过滤条件
     * @param measures             需清除的指标集合
     * @param isMultiAndNotExtModel 是否发布多维且非扩展模型
     * @param nativeLikeFilters    Like 行级过滤条件，为空时行为与三参数版本一致
     */
    public static void deleteData(CalculateSQLBuilder calculateSQLBuilder, Set<String> measures,
        boolean isMultiAndNotExtModel, List<QFilter> nativeLikeFilters) {

        // Either dimension filters or LIKE filters suffice; only having neither is refused.
        if (CollectionUtils.isEmpty(calculateSQLBuilder.getFilters()) && CollectionUtils.isEmpty(nativeLikeFilters)) {
            throw new KDBizException(new ErrorCode(CommonErrorCode.MISSED_FILTER.getErrorCode(), ResManager.loadKDString("没有设置清除数据的维度条件。",
                "OlapServiceHelper_17", "epm-epbs-business", new Object[0])));
        }
        BatchCommandInfo batchCommandInfo = new BatchCommandInfo();

        if (isMultiAndNotExtModel) {
            // 多维数据方案类型为Multi的清除数据请求处理逻辑
            Pair<String, String[]> minPair = null;
            // Same fewest-values choice as the three-argument version, tolerating a null or empty
            // filter list.
            if (CollectionUtils.isNotEmpty(calculateSQLBuilder.getFilters())) {
                for (Pair<String, String[]> f : calculateSQLBuilder.getFilters()) {
                    if (f.p2.length == 0) {
                        continue;
                    } else if (null != minPair) {
                        if (minPair.p2.length > f.p2.length) {
                            minPair = f;
                        }
                    } else {
                        minPair = f;
                    }
                }
            }

            // With only empty-valued dimension filters and no LIKE filters, there is still nothing
            // to bound the clear, so it is refused.
            if (null == minPair && CollectionUtils.isEmpty(nativeLikeFilters)) {
                throw new KDBizException(new ErrorCode(CommonErrorCode.MISSED_FILTER.getErrorCode(),
                    ResManager.loadKDString("没有设置清除数据的维度条件。", "OlapServiceHelper_17", "epm-epbs-business", new Object[0])));
            }

            // With a split dimension, each command gets the other filters plus every LIKE group,
            // before the clearing expression.
            if (null != minPair) {
                boolean hasFilter = (calculateSQLBuilder.getFilters() != null && calculateSQLBuilder.getFilters().size() > 1);
                for (String number : minPair.p2) {
                    ComputingCommandInfo commandInfo = new ComputingCommandInfo();
                    if (hasFilter) {
                        for (Pair<String, String[]> f : calculateSQLBuilder.getFilters()) {
                            if (minPair.p1.equals(f.p1)) {
                                continue;
                            } else {
                                commandInfo.addFilter(f.p1, f.p2);
                            }
                        }
                    }
                    // 注册 Like 行级过滤条件
                    registerNativeLikeToCommand(commandInfo, nativeLikeFilters);

                    // Main measure and dimension are set after the LIKE registration, in the same
                    // order as the three-argument version.
                    commandInfo.setMainMeaName(FacTabFieldDefEnum.FIELD_MONEY.getField());
                    commandInfo.setMainDimName(minPair.p1);
                    FelLambdaExpressionItem item = new FelLambdaExpressionItem();
                    item.setExpressLeft(minPair.p1 + "." + number);
                    item.setExpression("null");
                    commandInfo.getExpressionItems().add(item);

                    Level level = new Level();
                    level.addCommand(commandInfo);
                    batchCommandInfo.addLevel(level);
                }
            } else {
                // 没有精确过滤维度，但有 Like 过滤，使用默认计算
                ComputingCommandInfo commandInfo = new ComputingCommandInfo();
                // Without a split dimension, one command carries only the LIKE functions; a LIKE
                // group that fails to register aborts before this command is added.
                registerNativeLikeToCommand(commandInfo, nativeLikeFilters);
                commandInfo.setMainMeaName(FacTabFieldDefEnum.FIELD_MONEY.getField());
                FelLambdaExpressionItem item = new FelLambdaExpressionItem();
                // This command has no left side and no main dimension, only the money field as
                // main measure and the expression null.
                item.setExpression("null");
                commandInfo.getExpressionItems().add(item);
                Level level = new Level();
                level.addCommand(commandInfo);
                batchCommandInfo.addLevel(level);
            }
        } else {
            // 其余模型按指标逐个清除
            for (String metric : measures) {
                ComputingCommandInfo commandInfo = new ComputingCommandInfo();
                // Dimension filters are optional here because LIKE filters alone may bound the
                // clear.
                if (CollectionUtils.isNotEmpty(calculateSQLBuilder.getFilters())) {
                    for (Pair<String, String[]> f : calculateSQLBuilder.getFilters()) {
                        commandInfo.addFilter(f.p1, f.p2);
                    }
                }
                // 注册 Like 行级过滤条件
                registerNativeLikeToCommand(commandInfo, nativeLikeFilters);

                // As in the three-argument version, "@" in the metric adds the money field as main
                // measure.
                if (metric.contains("@")) {
                    commandInfo.setMainMeaName(FacTabFieldDefEnum.FIELD_MONEY.getField());
                }
                FelLambdaExpressionItem item = new FelLambdaExpressionItem();
                item.setExpressLeft(metric);
                item.setExpression("null");
                commandInfo.getExpressionItems().add(item);
                Level level = new Level();
                level.addCommand(commandInfo);
                batchCommandInfo.addLevel(level);
            }
        }
        OlapServiceHelper.setTraceId(batchCommandInfo, false);
        executeCommandInfo(calculateSQLBuilder.getModelId(), calculateSQLBuilder.getCubecatalog(), batchCommandInfo);
        if (batchCommandInfo.getExtProperties() != null) {
            DataTraceHelper.saveDataTraceLog(Collections.singletonList(MapInitHelper.
                ofMap("olaptraceid", batchCommandInfo.getExtProperties().get(OlapTraceServiceHelper.TraceId),
                    "id", LongUtil.toLong(calculateSQLBuilder.getDataTraceId()))));
        }
    }

    /**
     * 注册原生 Like/NotLike 行级过滤条件到 ComputingCommandInfo（用于清空数据场景）
     *
     * <p>通过反射调用 SDK Like/NotLike API。SDK 不支持或某个维度注册失败时，
     * 拒绝清除，以免清除范围超出所设条件。</p>
     *
     * @param commandInfo      计算命令信息对象
     * @param nativeLikeFilters Like 行级过滤条件列表
     */
    private static void registerNativeLikeToCommand(
        ComputingCommandInfo commandInfo, List<QFilter> nativeLikeFilters) {
        // No LIKE filters leaves the command unchanged. An SDK without Like cannot bound the
        // delete by them, so the delete is refused rather than run wider than asked.
        if (CollectionUtils.isEmpty(nativeLikeFilters)) {
            return;
        }
        if (!ReflectUtils.isClazz("kd.bos.olap.dataSources.Like")) {
            throw new KDBizException(new ErrorCode(CommonErrorCode.MISSED_FILTER.getErrorCode(), ResManager.loadKDString("多维数据库客户端不支持模糊条件，无法按模糊条件清除数据。",
                "OlapServiceHelper_20", "epm-epbs-business", new Object[0])));
        }
        // 按 (维度名 + 过滤类型) 分组，like 和 not_like 模式分开，避免语义混淆
        Map<String, List<QFilter>> dimLikeGroups = new LinkedHashMap<>();
        for (QFilter filter : nativeLikeFilters) {
            String cp = filter.getCP();
            // Only like, not like and ilike are grouped; other operators in this list are ignored
            // here.
            if (!isLikeOperator(cp)) {
                continue;
            }
            Object value = filter.getValue();
            if (value == null) {
                continue;
            }
            String dimName = filter.getProperty();
            // 按维度名 + Like/NotLike 模式分组，分别注册
            boolean isNotLike = "not like".equals(cp);
            // Groups by dimension and mode, for example Name like "%a%" and Name like "b%" under
            // "Name|like", and Name not like "c%" under "Name|not_like". ilike falls under like,
            // and the LinkedHashMap keeps first-seen order.
            String groupKey = dimName + "|" + (isNotLike ? "not_like" : "like");
            dimLikeGroups.computeIfAbsent(groupKey, k -> new ArrayList<>()).add(filter);
        }
        // 为每组维度创建 Like/NotLike 实例并注册
        for (Map.Entry<String, List<QFilter>> entry : dimLikeGroups.entrySet()) {
            String groupKey = entry.getKey();
            List<QFilter> groupFilters = entry.getValue();
            // 从 groupKey 提取维度名和模式
            String dimName = groupKey.substring(0, groupKey.lastIndexOf('|'));
            boolean isNotLike = groupKey.endsWith("|not_like");
            String className = isNotLike
                ? "kd.bos.olap.dataSources.NotLike"
                : "kd.bos.olap.dataSources.Like";
            if (!ReflectUtils.isClazz(className)) {
                // An SDK without NotLike cannot bound the delete by a not_like group either, so
                // the delete is refused as it is without Like.
                throw new KDBizException(new ErrorCode(CommonErrorCode.MISSED_FILTER.getErrorCode(), ResManager.loadKDString("多维数据库客户端不支持模糊条件，无法按模糊条件清除数据。",
                    "OlapServiceHelper_20", "epm-epbs-business", new Object[0])));
            }
            try {
                Object likeInstance = ReflectUtils.invokeStaticMethod(className, "create");
                boolean hasAppendedParam = false;
                for (QFilter filter : groupFilters) {
                    // The filter value is turned into text with String.valueOf before wildcard
                    // parsing.
                    String pattern = String.valueOf(filter.getValue());
                    // 从通配符模式中提取关键字和匹配模式
                    LikeParseResult parseResult = parseLikePattern(pattern);
                    // A null LikeParam makes the whole delete fail through the catch below,
                    // instead of clearing wider than asked.
                    Object likeParam = createLikeParam(parseResult.keyword, parseResult.matchMode);
                    // likeParam == null 表示 SDK 版本不支持 LikeParam，无法按该条件清除
                    if (likeParam == null) {
                        throw new IllegalStateException("LikeParam unavailable for pattern " + pattern);
                    }
                    ReflectUtils.invokeMethod(likeInstance, "appendParam", likeParam);
                    hasAppendedParam = true;
                }
                // 没有成功注册任何参数，跳过该维度
                if (!hasAppendedParam) {
                    continue;
                }
                // Registers the group under the dimension name on the computing command, as the
                // query path does on the select command.
                Class<?> cfClass = ReflectUtils
                        .getClazz("kd.bos.olap.dataSources.CustomFunction");
                commandInfo.getClass()
                    .getMethod("addCustomFunction", String.class, cfClass)
                    .invoke(commandInfo, dimName, likeInstance);
            } catch (Exception e) {
                // A group that fails to register would leave the delete unbounded by it, so the
                // delete is refused.
                logger.warn("Native Like/NotLike registration failed for dim [" + dimName
                    + "] in deleteData: " + e.getMessage());
                throw new KDBizException(e, new ErrorCode(CommonErrorCode.MISSED_FILTER.getErrorCode(), ResManager.loadKDString("多维数据库客户端不支持模糊条件，无法按模糊条件清除数据。",
                    "OlapServiceHelper_20", "epm-epbs-business", new Object[0])));
            }
        }
    }

    /**
     * 判断操作符是否为 Like 类操作（like、not like、ilike）
     */
    protected static boolean isLikeOperator(String cp) {
        // Exact, case-sensitive operator text; ilike is treated as a plain like for grouping.
        return "like".equals(cp) || "not like".equals(cp) || "ilike".equals(cp);
    }

    /**
     * 处理 Like/NotLike 过滤条件，注册到 SDK 的 LIKE 引擎（取数场景）
     *
     * <p>遍历 Like/NotLike 过滤条件，根据操作符选择对应的 SDK API（Like 或 NotLike）进行注册，
     * 注册成功的条件从 filters 中移除。SDK 不支持或注册失败时保留原条件（内存过滤）。</p>
     *
     * @param queryInfo         查询信息对象
     * @param filters           查询过滤器列表
     * @param measureFields     指标字段集合（排除指标维度）
     */
    private static void processNativeLikeFilters(
        SelectCommandInfo queryInfo, List<QFilter> filters,
        Set<String> measureFields) {
        // Without the Like class, every LIKE filter stays in filters untouched.
        if (!ReflectUtils.isClazz("kd.bos.olap.dataSources.Like")) {
            // SDK 版本不支持 Like API 则保持现状
            return;
        }
        // 按 (维度名 + 过滤类型) 分组，like 和 not_like 模式分开，避免语义混淆
        Map<String, List<QFilter>> dimLikeGroups = new LinkedHashMap<>();
        Iterator<QFilter> iterator = filters.iterator();
        while (iterator.hasNext()) {
            QFilter filter = iterator.next();
            String cp = filter.getCP();
            // A LIKE that carries nests is not registered itself; only its nested filters are
            // searched, provided they contain no OR.
            if (!isLikeOperator(cp) || CollectionUtils.isNotEmpty(filter.getNests(false))) {
                // 非 Like 操作符或带嵌套条件，递归检查嵌套条件
                processNestedLikeFilters(queryInfo, filter, measureFields);
                continue;
            }
            String dimName = filter.getProperty();
            // LIKE on a measure field is left in filters.
            if (measureFields != null && measureFields.contains(dimName)) {
                // 指标字段上的 Like 条件不注册到引擎
                continue;
            }
            Object value = filter.getValue();
            if (value == null) {
                continue;
            }
            // 按维度名 + Like/NotLike 模式分组，分别注册
            boolean isNotLike = "not like".equals(cp);
            // Same grouping rule as registerNativeLikeToCommand: dimension plus like or not_like.
            String groupKey = dimName + "|" + (isNotLike ? "not_like" : "like");
            dimLikeGroups.computeIfAbsent(groupKey, k -> new ArrayList<>()).add(filter);
        }
        // 为每组维度创建 Like/NotLike 实例并注册
        for (Map.Entry<String, List<QFilter>> entry : dimLikeGroups.entrySet()) {
            String groupKey = entry.getKey();
            List<QFilter> groupFilters = entry.getValue();
            // 从 groupKey 提取维度名和模式
            String dimName = groupKey.substring(0, groupKey.lastIndexOf('|'));
            boolean isNotLike = groupKey.endsWith("|not_like");
            String className = isNotLike
                ? "kd.bos.olap.dataSources.NotLike"
                : "kd.bos.olap.dataSources.Like";
            // A missing NotLike class skips only the not_like groups, leaving those filters in the
            // list.
            if (!ReflectUtils.isClazz(className)) {
                continue;
            }
            try {
                Object likeInstance = ReflectUtils.invokeStaticMethod(className, "create");
                boolean hasAppendedParam = false;
                for (QFilter filter : groupFilters) {
                    String pattern = String.valueOf(filter.getValue());
                    // 从通配符模式中提取关键字和匹配模式
                    LikeParseResult parseResult = parseLikePattern(pattern);
                    // Patterns whose LikeParam cannot be built are skipped here, unlike the delete
                    // path, which refuses.
                    Object likeParam = createLikeParam(parseResult.keyword, parseResult.matchMode);
                    // likeParam == null 表示 SDK 版本不支持 LikeParam，跳过不报错
                    if (likeParam == null) {
                        // The rest of the group is still appended and registered.
                        continue;
                    }
                    ReflectUtils.invokeMethod(likeInstance, "appendParam", likeParam);
                    hasAppendedParam = true;
                }
                // 没有成功注册任何参数，跳过不报错
                if (!hasAppendedParam) {
                    continue;
                }
                // 注册到引擎
                Class<?> cfClass = ReflectUtils
                        .getClazz("kd.bos.olap.dataSources.CustomFunction");
                // After registration, the whole group is removed from filters. When reached
                // through processNestedLikeFilters, that list is a copy, so nested filters stay
                // inside their parent QFilter.
                queryInfo.getClass()
                    .getMethod("addCustomFunction", String.class, cfClass)
                    .invoke(queryInfo, dimName, likeInstance);
                // 移除已成功注册的 Like 过滤条件，避免双重过滤（引擎 + 内存）
                filters.removeAll(groupFilters);
            } catch (Exception e) {
                // SDK API 不可用或注册失败，保持内存过滤
                logger.warn("Native Like/NotLike registration failed for dim ["
                    + dimName + "], will use memory filter: " + e.getMessage());
            }
        }
    }

    /**
     * 递归处理嵌套过滤条件中的 Like/NotLike
     *
     * @param queryInfo         查询信息对象
     * @param filter           QFilter 过滤器
     * @param measureFields     指标字段集合（排除指标维度）
     */
    private static void processNestedLikeFilters(SelectCommandInfo queryInfo,
                                                 QFilter filter, Set<String> measureFields) {
        List<QFilter.QFilterNest> nests = filter.getNests(false);
        // A LIKE under an OR bounds only its branch, so it cannot filter the whole query.
        if (CollectionUtils.isEmpty(nests) || hasOrNest(filter)) {
            return;
        }
        // 将 QFilterNest 列表转为 QFilter 列表
        List<QFilter> subFilters = new ArrayList<>(nests.size());
        // Copies the nested filters into a new list, so removals made by the recursive call do not
        // change the parent QFilter.
        for (QFilter.QFilterNest nest : nests) {
            subFilters.add(nest.getFilter());
        }
        // Recurses with the same measure fields, so deeper AND-only nests are handled too.
        processNativeLikeFilters(queryInfo, subFilters, measureFields);
    }

    /**
     * 通过反射创建 LikeParam 实例
     *
     * <p>若 SDK 版本不支持 LikeParam/LikeMatchMode 或创建失败，返回 null，
     * 调用方应跳过该条件。</p>
     *
     * @param keyword       匹配关键字（已去除通配符）
     * @param matchModeName 匹配模式名称（与 LikeMatchMode 枚举名一致）
     * @return LikeParam 实例，或 null
     */
    private static Object createLikeParam(String keyword, String matchModeName) {
        try {
            String matchModeClass = "kd.bos.olap.dataSources.LikeMatchMode";
            String likeParamClass = "kd.bos.olap.dataSources.LikeParam";
            // Either class missing returns null, which callers treat as "no LikeParam".
            if (!ReflectUtils.isClazz(matchModeClass) || !ReflectUtils.isClazz(likeParamClass)) {
                return null;
            }
            Class<?> modeClass = Class.forName(matchModeClass);
            @SuppressWarnings({"unchecked", "rawtypes"})
            Object matchMode = Enum.valueOf((Class<? extends Enum>) modeClass, matchModeName);
            Class<?> paramClass = Class.forName(likeParamClass);
            // Uses the (String, LikeMatchMode) constructor; any reflection failure is logged and
            // returns null.
            return paramClass.getConstructor(String.class, modeClass)
                .newInstance(keyword, matchMode);
        } catch (Exception e) {
            logger.warn("Failed to create LikeParam: " + e.getMessage());
            return null;
        }
    }

    /**
     * 从通配符模式中提取关键字和匹配模式
     *
     * @param pattern 通配符模式（如 %abc%、%abc、abc%、abc）
     * @return 解析结果（关键字 + 匹配模式名称）
     */
    static LikeParseResult parseLikePattern(String pattern) {
        // Only a leading and a trailing "%" are interpreted; inner "%" and "_" stay literal.
        // "%abc%" gives abc with CONTAINS, and "%%" gives an empty keyword with CONTAINS.
        if (pattern.startsWith("%") && pattern.endsWith("%") && pattern.length() > 1) {
            return new LikeParseResult(pattern.substring(1, pattern.length() - 1), "CONTAINS");
        } else if (pattern.startsWith("%")) {
            // A lone "%" lands here because of the length check above, giving an empty keyword
            // with SUFFIX; "%abc" gives abc.
            return new LikeParseResult(pattern.substring(1), "SUFFIX");
        } else if (pattern.endsWith("%")) {
            // "abc%" gives abc with PREFIX.
            return new LikeParseResult(pattern.substring(0, pattern.length() - 1), "PREFIX");
        } else {
            // No surrounding "%" means an exact match on the whole pattern.
            return new LikeParseResult(pattern, "EXACT");
        }
    }

    /**
     * Like 参数解析结果
     */
    static class LikeParseResult {
        /**
         * Keyword with the outer "%" removed, paired with the match mode name that createLikeParam
         * passes to Enum.valueOf.
         */
        final String keyword;
        final String matchMode;

        LikeParseResult(String keyword, String matchMode) {
            this.keyword = keyword;
            this.matchMode = matchMode;
        }
    }
}
