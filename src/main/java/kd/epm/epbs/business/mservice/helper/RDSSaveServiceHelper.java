/*
 * Writes rows of a business data model into the model's own database table. save hands rows to a
 * relation save service, while delete, insert and update resolve the model, its data source, table
 * and lowercase column list, then build a SQL condition or per-row value maps for CUDWrapper.
 * saveFull replaces rows: it deletes the records matching their key columns or a computed system
 * key, then reinserts the rows that carry data, inside one new transaction. upsert and upsertFull
 * cut rows into pages of 2000 and give each page, with a WHERE clause on its key values, to a JOIN
 * job run on a DAG forest; upsertFull first merges rows that share dimension values and groups
 * them by metric names. Null values are replaced by type defaults before writing.
 */
package kd.epm.epbs.business.mservice.helper;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.computing.outputs.OutputDataSetPrintCallback;
import kd.epm.epbs.business.dataengine.enums.schedule.JobTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.JobWrapper;
import kd.epm.epbs.business.dataengine.schedule.JobWrapperFactory;
import kd.epm.epbs.business.dataengine.schedule.bean.MDDQueryJobConfig;
import kd.epm.epbs.business.dataengine.schedule.dag.DAGForest;
import kd.epm.epbs.business.mservice.BizDataModelCUDRequest;
import kd.epm.epbs.business.mservice.BizDataModelRequestKeys;
import kd.epm.epbs.business.mservice.bean.store.ArrayKey;
import kd.epm.epbs.business.relation.RdServiceFactory;
import kd.epm.epbs.business.relation.model.RdResultSave;
import kd.epm.epbs.business.relation.model.RdSaveComInfo;
import kd.epm.epbs.common.constant.epdm.DataEngineErrorCode;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.CUDWrapper;
import kd.epm.epbs.common.database.DbMetaDataUtils;
import kd.epm.epbs.common.database.DbQueryUtils;
import kd.epm.epbs.common.database.EpbsDBException;
import kd.epm.epbs.common.database.EpdmWhere;
import kd.epm.epbs.common.database.ModelUtils;
import kd.epm.epbs.common.database.PageIterator;
import kd.epm.epbs.common.database.QFilterUtil;
import kd.epm.epbs.common.enums.DbFieldDateTypeEnum;
import kd.epm.epbs.common.enums.ErTableColEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.relation.RelationModelBeanProvider;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epbs.common.util.UserUtils;
import kd.epm.epbs.common.util.epdm.DataSetRowUtil;
import kd.epm.epbs.common.util.epdm.EtlUtil;

/**
 * All members are static and only the logger and a constant are held; each of delete, insert,
 * update, upsert and upsertFull resolves the model, data source and table anew on every call.
 */
public class RDSSaveServiceHelper {
    private static final Log log = LogFactory.getLog(RDSSaveServiceHelper.class);

    /**
     * A single space, written by setDefDimValue into null fields of ordinal 1; setDefValue uses
     * the same space for null string fields.
     */
    public static final String DEF_DIM_VALUE = " ";

    /**
     * Builds the relation save info from the request and lets the save service chosen by
     * request.isRule() write all rows in one call. The count returned is the number of input rows,
     * not a count reported by the service. A failed result raises SAVE_1000 inside the try, so the
     * catch wraps it once more; any other exception is wrapped with its cause.
     */
    public static int save(BizDataModelCUDRequest request) {
        try {
            RdSaveComInfo rdSaveComInfo = MDDSaveServiceHelper.getSimpleRdSaveComInfo(request);
            RdResultSave resultSave = RdServiceFactory.getSaveService(rdSaveComInfo, request.isRule())
                    .saveDataMult(rdSaveComInfo);
            if (!resultSave.isOk()) {
                throw new EpbsDBException(DataEngineErrorCode.SAVE_1000, resultSave.getMessage());
            }
            return request.getRows().size();
        } catch (Exception e) {
            throw new EpbsDBException(DataEngineErrorCode.SAVE_1000, e.getMessage(), e);
        }
    }

    /**
     * Deletes the records matching the request filters together with an IN filter on the key
     * column of the given rows, as buildCondition builds it. Rows or filters must be present; when
     * neither yields a condition, nothing is deleted and 0 is returned rather than running a
     * delete without a WHERE.
     */
    public static int delete(BizDataModelCUDRequest request) throws SQLException {
        if (CollectionUtils.isEmpty(request.getRows()) && CollectionUtils.isEmpty(request.getFilters())) {
            throw new EpbsDBException(DataEngineErrorCode.SAVE_1000, "Empty Rows&Filters Error.");
        }
        // getDataModel clears this flag when the model comes from its fallback form, which
        // switches how getTable derives the table name.
        AtomicBoolean isEPMModel = new AtomicBoolean(true);
        DynamicObject modelObject = getDataModel(request, isEPMModel);
        AbsDataSource ds = getAbsDataSource(modelObject);
        String table = getTable(ds, modelObject, isEPMModel.get());

        // Columns come back lowercased so that the lowercased field names used later match them.
        List<String> cols = getColumns(ds, table);
        EpdmWhere where = buildCondition(request, cols);
        if (null == where) {
            return 0;
        }
        CUDWrapper cudWrapper = CUDWrapper.factory(ds);
        return cudWrapper.delete(ds, table, where);
    }

    /**
     * Inserts each request row as one record. buildInsertParams maps row fields to columns, fills
     * null defaults and system columns, and appends to fields the column descriptors that
     * CUDWrapper.create receives. Returns 0 without touching the database when no value maps come
     * back.
     */
    public static int insert(BizDataModelCUDRequest request) throws SQLException {
        if (CollectionUtils.isEmpty(request.getRows())) {
            throw new EpbsDBException(DataEngineErrorCode.SAVE_1000, "Empty Rows Error.");
        }
        AtomicBoolean isEPMModel = new AtomicBoolean(true);
        DynamicObject modelObject = getDataModel(request, isEPMModel);
        AbsDataSource ds = getAbsDataSource(modelObject);
        String table = getTable(ds, modelObject, isEPMModel.get());
        // Starts empty but typed like the model preset form, so addFieldDy can append entries with
        // field and datatype properties.
        DynamicObjectCollection fields = new DynamicObjectCollection(
                BusinessDataServiceHelper.newDynamicObject(EpdmDmPresetEnum.getFormId()).getDynamicObjectType(), null);
        List<Map<String, Object>> listValues = buildInsertParams(request, getColumns(ds, table), fields, false);
        if (listValues.isEmpty()) {
            return 0;
        }
        CUDWrapper cudWrapper = CUDWrapper.factory(ds);
        return cudWrapper.create(ds, table, fields, listValues);
    }

    /**
     * Updates with the same value maps as insert, except that creation time, creator, id and
     * system key are left out. Without filters each map is matched through request.getPkName();
     * with filters every map is written against one shared WHERE built from the filters plus an IN
     * on the rows' key values.
     */
    public static int update(BizDataModelCUDRequest request) throws SQLException {
        if (CollectionUtils.isEmpty(request.getRows()) && CollectionUtils.isEmpty(request.getFilters())) {
            throw new EpbsDBException(DataEngineErrorCode.SAVE_1000, "Empty Rows&Filters Error.");
        }
        AtomicBoolean isEPMModel = new AtomicBoolean(true);
        DynamicObject modelObject = getDataModel(request, isEPMModel);
        AbsDataSource ds = getAbsDataSource(modelObject);
        String table = getTable(ds, modelObject, isEPMModel.get());
        List<String> cols = getColumns(ds, table);
        DynamicObjectCollection fields = new DynamicObjectCollection(
                BusinessDataServiceHelper.newDynamicObject(EpdmDmPresetEnum.getFormId()).getDynamicObjectType(), null);
        List<Map<String, Object>> listValues = buildInsertParams(request, cols, fields, true);
        if (listValues.isEmpty()) {
            return 0;
        }
        CUDWrapper cudWrapper = CUDWrapper.factory(ds);
        if (CollectionUtils.isEmpty(request.getFilters())) {
            return cudWrapper.updateBatchByPk(request.getPkName(), ds, table, fields, listValues);
        }
        // buildCondition adds the key IN filter from the rows to the caller's filters, so records
        // must satisfy both.
        EpdmWhere where = buildCondition(request, cols);
        if (null == where) {
            return 0;
        }
        int count = 0;
        // Counts from each call are summed, so a record matched by several row maps is counted
        // once per map.
        for (Map<String, Object> row : listValues) {
            count += cudWrapper.update(ds, table, fields, row, where);
        }
        return count;
    }

    /**
     * Replaces rows: stored records whose key values match the request rows are deleted, then rows
     * that carry data are reinserted, both in one new transaction. Models without unique-check
     * dimensions go straight to save. Rows holding only a key and no dimension values are used
     * only for deletion. The return value is the number of reinserted rows plus delete-only rows,
     * not a database count.
     */
    public static int saveFull(BizDataModelCUDRequest request) {
        try {
            validityRequest(request);
            // The model's preset field records supply the unique fields from which the system key
            // is computed; a model without any is rejected.
            QFilter filter = new QFilter(EpdmDmPresetEnum.mainmodel.s(), "=", request.getDataModelId());
            DynamicObjectCollection fields = QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(),
                    EpdmDmPresetEnum.get().selectFields(), new QFilter[] { filter });

            if (null == fields || fields.isEmpty()) {
                throw new EpbsDBException(DataEngineErrorCode.SAVE_1000, "Empty Fields Error.");
            }

            if (RelationModelBeanProvider.getUniqueCheckNums(request.getBizModel()).isEmpty()) {
                // 如果不存在唯一性维度直接走普通save
                return save(request);
            }

            // Without an explicit key name the computed system key column is used, so rows are
            // matched by their unique field values.
            if (StringUtils.isEmpty(request.getPkName())) {
                request.setPkName("f_sys_primary");
            }
            Set<String> unique = EtlUtil.getPkFields(fields);
            int uniqueSize = unique.size();
            // Maps each key column name to the values to delete by; each entry becomes one IN
            // filter, OR-ed with the others below.
            Map<String, List<Object>> indexInMap = new HashMap<>();
            List<Row> onlyDelList = new ArrayList<>(32);
            List<Row> otherList = new ArrayList<>(32);
            for (Row r : request.getRows()) {
                AbstractRow row = (AbstractRow) r;
                RowMeta meta = row.getRowMeta();
                // A row carrying one of the PK_KEYS columns has its value collected before the
                // delete-only check, so delete-only rows are still deleted. Example: rows whose
                // key column k holds 10 and 11 give indexInMap {k: [10, 11]}.
                int pkIdx = getPkIndex(meta);
                if (pkIdx >= 0) {
                    String k = meta.getFieldName(pkIdx).toLowerCase(Locale.ROOT);
                    if (!indexInMap.containsKey(k)) {
                        indexInMap.put(k, new ArrayList<>(32));
                    }
                    indexInMap.get(k).add(r.get(pkIdx));
                }
                // 如果只有主键、无其他值，只执行删除，不执行插入
                if (onlyPkId(request.getBizModel(), row, meta, pkIdx)) {
                    onlyDelList.add(r);
                    continue;
                }
                // 空值填充默认值
                Object[] values = row.values();
                setDefDimValue(r, meta, values);

                otherList.add(r);
                // For the key names id or fid no system key is computed, so such rows are deleted
                // only through a PK_KEYS column they carry.
                if (!"id".equalsIgnoreCase(request.getPkName()) && !"fid".equalsIgnoreCase(request.getPkName())) {
                    if (!indexInMap.containsKey(request.getPkName())) {
                        indexInMap.put(request.getPkName(), new ArrayList<>(32));
                    }
                    Map<String, Object> rowMap = new HashMap<>(meta.getFieldCount());
                    int keyCount = 0;
                    // Each row field is matched to a unique field with an f prefix first and as
                    // named second, so the map keys are lowercase column names, the same keys
                    // buildInsertParams passes to getSysPrimaryKey when it fills f_sys_primary on
                    // insert.
                    for (int i = 0; i < meta.getFieldCount(); i++) {
                        String fField = "f" + meta.getFieldName(i).toLowerCase(Locale.ROOT);
                        if (unique.contains(fField)) {
                            rowMap.put(fField, r.get(i));
                            keyCount++;
                        } else {
                            String field = meta.getFieldName(i).toLowerCase(Locale.ROOT);
                            if (unique.contains(field)) {
                                rowMap.put(field, r.get(i));
                                keyCount++;
                            }
                        }
                    }
                    // Every unique field must be present in the row; for example a row with two of
                    // three unique fields fails here, with its values printed in the message.
                    if (keyCount < uniqueSize) {
                        throw new EpbsDBException(DataEngineErrorCode.SAVE_1000,
                                String.format(
                                        ResManager.loadKDString("数据集“%s”唯一性校验字段缺失。",
                                                "RDSSaveServiceHelper_6", "epm-epbs-business", new Object[] {}),
                                        JSON.toJSONString(row.values())));
                    }
                    if (!rowMap.isEmpty()) {
                        indexInMap.get(request.getPkName()).add(EtlUtil.getSysPrimaryKey(unique, rowMap));
                    }
                }
            }
            // From here the request holds only the rows to reinsert; this changes the caller's
            // request object.
            request.setRows(otherList);
            // 通过FID删除
            // 通过主键删除
            if (indexInMap.isEmpty()) {
                return insert(request);
            }
            QFilter qFilter = null;
            // Example: {k: [10, 11], f_sys_primary: [s1, s2]} becomes k in (10, 11) OR
            // f_sys_primary in (s1, s2); the order follows HashMap iteration.
            for (Entry<String, List<Object>> entry : indexInMap.entrySet()) {
                if (null == qFilter) {
                    qFilter = new QFilter(entry.getKey(), "in", entry.getValue());
                } else {
                    qFilter.or(new QFilter(entry.getKey(), "in", entry.getValue()));
                }
            }
            // Rows are never set on this request, so delete's buildCondition adds no extra key IN
            // filter and uses only the OR filter.
            BizDataModelCUDRequest deleteRequest = new BizDataModelCUDRequest(request.getModelId(),
                    request.getBizModelId());
            deleteRequest.setFilters(Collections.singletonList(qFilter));
            deleteRequest.setDataModelId(request.getDataModelId());
            // Delete and insert run inside TXUtils.requiresNew; a SQLException from either becomes
            // an unchecked SAVE_1000 so it can leave the lambda. Insert is skipped when every row
            // was delete-only, because insert rejects an empty row list.
            TXUtils.requiresNew(tx -> {
                try {
                    delete(deleteRequest);
                    if (!request.getRows().isEmpty()) {
                        insert(request);
                    }
                } catch (SQLException e1) {
                    throw new EpbsDBException(DataEngineErrorCode.SAVE_1000, e1.getMessage(), e1);
                }
            });
            return otherList.size() + onlyDelList.size();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            if (e instanceof EpbsDBException)
                throw (EpbsDBException) e;
            throw new EpbsDBException(DataEngineErrorCode.SAVE_1000, e.getMessage(), e);
        }
    }

    /**
     * Tells whether a row carries a key value but no dimension values: true only when a key index
     * exists and every other field is null, is not a model dimension, or is a MEASURE dimension.
     * Example: {key 5, entity null, amount 100} with amount a MEASURE gives true; a non-null
     * entity gives false. Without a key index the result is false.
     */
    public static boolean onlyPkId(BizModelBean bizModelBean, Row row, RowMeta meta, int pkIdx) {
        boolean flag;
        if (pkIdx >= 0) {
            flag = true;
            for (int i = 0; i < meta.getFieldCount(); i++) {
                if (i != pkIdx) {
                    IBizModelDim bizModelDim = bizModelBean.getBizModelDim(meta.getFieldName(i));
                    if (null != bizModelDim && bizModelDim.getMdDimType() != MDDimTypeEnum.MEASURE &&
                            (null != row.get(i) || "NULL".equals(row.get(i)))) {
                        flag = false;
                        break;
                    }
                }
            }

        } else {
            flag = false;
        }
        return flag;
    }

    /**
     * Upserts after reshaping the rows: R2C merges rows with equal dimension values,
     * buildGroupMapRow splits them by metric names, and each group is written in pages of 2000.
     * The dimension columns collected into dims are the match keys in doUpsert instead of the
     * isunique preset flags. Returns the number of merged rows sent, which can be smaller than the
     * input count.
     */
    public static int upsertFull(BizDataModelCUDRequest request) {
        try {
            validityRequest(request);
            AtomicBoolean isEPMModel = new AtomicBoolean(true);
            DynamicObject modelObject = getDataModel(request, isEPMModel);
            AbsDataSource ds = getAbsDataSource(modelObject);
            String table = getTable(ds, modelObject, isEPMModel.get());
            List<String> cols = getColumns(ds, table);
            Map<String, DynamicObject> fieldMap = getFieldMap(request);
            // 获取所有的参与集市的维度
            BizModelBean bizModel = request.getBizModel();
            if (null == bizModel) {
                throw new EpbsDBException(DataEngineErrorCode.SAVE_1000, "Empty BizModel Error.");
            }
            // Filled during grouping with the f-prefixed lowercase names of every dimension field
            // met in the rows.
            Set<String> dims = new HashSet<>(64);

            Map<String, List<Row>> groupMapRow = buildGroupMapRow(request, dims);
            int count = 0;
            for (Entry<String, List<Row>> entry : groupMapRow.entrySet()) {
                // Pages are cut within each group, so a page never mixes metric layouts; doUpsert
                // takes the layout of a page's first row for all of its rows.
                PageIterator<Row> iterator = new PageIterator<>(entry.getValue(), 2000);
                while (iterator.hasNext()) {
                    count += doUpsert(iterator.next(), fieldMap, request, table, ds, cols, dims);
                }
            }
            return count;
        } catch (Exception e) {
            // ex always throws, so no failure reaches the return below.
            ex(e);
        }
        return 0;
    }

    /**
     * Upserts the rows as given, in pages of 2000, matching stored records on the fields whose
     * preset isunique flag is set. Returns the number of rows sent.
     */
    public static int upsert(BizDataModelCUDRequest request) {
        try {
            validityRequest(request);
            AtomicBoolean isEPMModel = new AtomicBoolean(true);
            DynamicObject modelObject = getDataModel(request, isEPMModel);
            AbsDataSource ds = getAbsDataSource(modelObject);
            String table = getTable(ds, modelObject, isEPMModel.get());
            List<String> cols = getColumns(ds, table);
            Map<String, DynamicObject> fieldMap = getFieldMap(request);

            int count = 0;
            PageIterator<Row> iterator = new PageIterator<>(request.getRows(), 2000);
            while (iterator.hasNext()) {
                count += doUpsert(iterator.next(), fieldMap, request, table, ds, cols, null);
            }
            return count;
        } catch (Exception e) {
            ex(e);
        }
        return 0;
    }

    /**
     * Indexes the model's preset field records by their field name, which doUpsert looks up with
     * an f prefix first and plain second. A model with no preset fields is rejected with
     * UPSERT_1003.
     */
    private static Map<String, DynamicObject> getFieldMap(BizDataModelCUDRequest request) {
        QFilter filter = new QFilter(EpdmDmPresetEnum.mainmodel.s(), "=", request.getDataModelId());

        DynamicObjectCollection objects = QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(),
                EpdmDmPresetEnum.get().selectFields(), new QFilter[] { filter });
        if (null != objects && !objects.isEmpty()) {
            Map<String, DynamicObject> fieldMap = new HashMap<>(objects.size());

            objects.forEach(dy -> {
                fieldMap.put(dy.getString(EpdmDmPresetEnum.field.s()), dy);
            });
            return fieldMap;
        }
        throw new EpbsDBException(DataEngineErrorCode.UPSERT_1003,
                ResManager.loadKDString("模型字段信息不存在。", "RDSSaveServiceHelper_3", "epm-epbs-business", new Object[] {}));
    }

    /**
     * Writes one page through a JOIN job: each row field is matched to a preset field, rows are
     * rebuilt on one RowMeta, the distinct values of key fields are collected, and these become
     * the WHERE clause the job is configured with. Key fields are the names in keys when given,
     * otherwise fields whose preset isunique flag is set. Returns the page size; no count from the
     * job is read.
     */
    private static int doUpsert(List<Row> rowList, Map<String, DynamicObject> fieldMap,
            BizDataModelCUDRequest request, String table, AbsDataSource ds, List<String> cols, Set<String> keys) {
        Map<String, Set<Object>> keyMembers = new HashMap<>(16);
        RowMeta rowMeta = null;
        Field[] fields = null;
        List<Row> rows = new ArrayList<>(16);
        boolean hasKeys = null != keys && !keys.isEmpty();
        Map<String, DataType> typeMapping = new HashMap<>(16);
        for (Row row : rowList) {
            AbstractRow absRow = (AbstractRow) row;
            RowMeta meta = absRow.getRowMeta();
            // The Field array and RowMeta come from the first row only; later rows are rebuilt on
            // that same RowMeta, so they must share its field order and types.
            if (null == rowMeta) {
                fields = new Field[meta.getFieldCount()];
            }
            for (int i = 0; i < meta.getFieldCount(); i++) {
                String name = meta.getFieldName(i).toLowerCase(Locale.ROOT);
                DynamicObject field;
                // The f-prefixed preset field wins over the plain name, and the chosen name
                // becomes the column name in the RowMeta, type map and filters. Example: a field
                // entity with a preset fentity is written as fentity; a field matching neither
                // raises UPSERT_1003.
                String fName = "f" + name;
                if (fieldMap.containsKey(fName)) {
                    field = fieldMap.get(fName);
                    name = fName;
                } else {
                    field = fieldMap.get(name);
                }
                if (null == field) {
                    throw new EpbsDBException(DataEngineErrorCode.UPSERT_1003,
                            String.format(
                                    ResManager.loadKDString("UPSERT数据集中“%s”不是有效的字段。",
                                            "RDSSaveServiceHelper_4", "epm-epbs-business", new Object[] {}),
                                    name));
                }
                if (null == rowMeta) {
                    fields[i] = new Field(name, meta.getDataType(i));
                }
                // The type map is passed with every key filter to QFilterUtil.toString when the
                // clause is rendered.
                typeMapping.put(name, meta.getDataType(i));
                // With explicit keys, a key column collects its values and skips the isunique
                // check; other columns still become keys through their preset flag.
                if (hasKeys && keys.contains(name)) {// 指标数据集
                    if (!keyMembers.containsKey(name)) {
                        keyMembers.put(name, new HashSet<>(8));
                    }
                    keyMembers.get(name).add(row.get(i));
                    continue;
                }
                if (D.x(field.getString(EpdmDmPresetEnum.isunique.s()))) {
                    if (!keyMembers.containsKey(name)) {
                        keyMembers.put(name, new HashSet<>(8));
                    }
                    keyMembers.get(name).add(row.get(i));
                }
            }
            if (null == rowMeta) {
                rowMeta = new RowMeta(fields);
            }
            // Each row is re-created on the shared RowMeta, so its column names carry the f prefix
            // chosen above.
            rows.add(DataSetRowUtil.createRow(rowMeta, absRow.values()));
        }
        // A page without any key column has nothing to match records on, so it is rejected with
        // UPSERT_1003.
        if (keyMembers.isEmpty()) {
            throw new EpbsDBException(DataEngineErrorCode.UPSERT_1003,
                    ResManager.loadKDString("UPSERT数据集中不存在主键字段。", "RDSSaveServiceHelper_5", "epm-epbs-business",
                            new Object[] {}));
        }
        List<QFilter> filters = new ArrayList<>(8);
        // One IN filter per key column, holding the distinct values of this page; their order
        // follows HashMap iteration.
        keyMembers.forEach((k, v) -> filters.add(new QFilter(k, "in", v)));
        List<Object> params = new ArrayList<Object>(8);

        StringBuilder condition = new StringBuilder();
        int size = filters.size();
        // With several filters the first is wrapped in parentheses and the rest joined with AND,
        // so keys a and b give WHERE (<a filter>) AND <b filter>; params collects the values in
        // the same order.
        for (QFilter f : filters) {
            if (condition.length() == 0) {
                if (size > 1) {
                    condition.append("WHERE (").append(QFilterUtil.toString(true, f, params, typeMapping))
                            .append(")");
                } else {
                    condition.append("WHERE ").append(QFilterUtil.toString(true, f, params, typeMapping));
                }
            } else {
                condition.append(" AND ").append(QFilterUtil.toString(true, f, params, typeMapping));
            }
        }
        EpdmWhere where = new EpdmWhere(condition.toString(), params.toArray(new Object[0]));

        MDDQueryJobConfig jobConfig = new MDDQueryJobConfig();
        // taskNumber and sourcetype stay unknown when the request has no task parameter or no
        // trace id.
        String taskNumber = "unknown";
        if (null != request.getCustomParam() && request.getCustomParam().containsKey(BizDataModelRequestKeys.KEY_TASK)) {
            taskNumber = request.getCustomParam().get(BizDataModelRequestKeys.KEY_TASK).toString();
        }
        String sourcetype = "unknown";
        if (null != request.getTraceInfo() && request.getTraceInfo().getId() != null) {
            sourcetype = request.getTraceInfo().getId().toString();
        }
        // The job config carries the table, the WHERE clause, the data route key, the page layout,
        // the key column names, the system key name and the table columns.
        jobConfig.buildUpsert(taskNumber, request.getDataModelId(), sourcetype, table, where,
                ds.dbRoute().getRouteKey(), rowMeta, keyMembers.keySet(), ds.getSYS_PK_NAME(), cols);

        long t = System.currentTimeMillis();
        // The config reaches the job as JSON with a millisecond date format, and the rebuilt rows
        // are fed in as the FuncEnv row input.
        String json = JSON.toJSONStringWithDateFormat(jobConfig, "yyyy-MM-dd HH:mm:ss.SSS");
        JobWrapper jobWrapper = JobWrapperFactory.factory(JobTypeEnum.JOIN);
        DAGForest dagForest = new DAGForest();
        jobWrapper.treePlanting(dagForest, json, new FuncEnv(FuncEnv.ROW_INPUT_KEY, rows, DataType.AnyType));
        // The top of the DAG forest that treePlanting filled is submitted; the callback's output
        // is not read here.
        jobWrapper.submit(dagForest.getTop(), new OutputDataSetPrintCallback(false, null));
        log.info("==================AlgoX use time [" + (System.currentTimeMillis() - t) + "]====================");
        return rows.size();
    }

    /**
     * Returns the index of the first name in EPDMConstant.PK_KEYS found in the row layout, or -1
     * when none is present or the list is empty.
     */
    private static int getPkIndex(RowMeta rowMeta) {
        int idx = -1;
        for (String pk : EPDMConstant.PK_KEYS) {
            idx = rowMeta.getFieldIndex(pk, false);
            if (idx >= 0) {
                break;
            }
        }
        return idx;
    }

    /**
     * Finds the data model record, preferring the biz model's data model id over the request's. It
     * first queries the EpdmDatamodelEnum form, whose record carries a table column; when that
     * finds nothing it queries epdm_dm and clears isEPMModel so getTable derives the table through
     * ModelUtils. A model missing from both raises SAVE_1000.
     */
    private static DynamicObject getDataModel(BizDataModelCUDRequest request, AtomicBoolean isEPMModel) {
        Long dataModelId = request.getDataModelId();
        if (null != request.getBizModel()) {
            dataModelId = request.getBizModel().getDataModelId();
        }
        QFilter qFilter = new QFilter("id", "=", dataModelId);
        DynamicObject modelObject = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), "id,number,table,type",
                new QFilter[] { qFilter });
        if (null == modelObject) {
            modelObject = QueryServiceHelper.queryOne("epdm_dm", "id,number,type", new QFilter[] { qFilter });
            isEPMModel.set(false);
        }
        if (modelObject == null) {
            throw new EpbsDBException(DataEngineErrorCode.SAVE_1000, String.format(ResManager.loadKDString(
                    "不存在ID为%1$s的数据模型。", "BizModelQueryServiceHelper_3", "epm-epbs-business", new Object[] {}), dataModelId));
        }
        return modelObject;
    }

    /**
     * Resolves the data source from the database link configured for the model id and the current
     * DB route; a null source raises SAVE_1000 naming the link's name and number.
     */
    private static AbsDataSource getAbsDataSource(DynamicObject modelObject) {
        String linkNumber = EPDMConstant.getDatabaseLink(modelObject.getLong("id"));
        String dbRoute = EPDMConstant.getDBRoute().getRouteKey();
        DynamicObject cfg = EPDMConstant.getLink(linkNumber, true, true);

        AbsDataSource ds = DbQueryUtils.getDataSource(cfg, dbRoute);
        if (null == ds) {
            throw new EpbsDBException(DataEngineErrorCode.SAVE_1000,
                    String.format(
                            ResManager.loadKDString("数据源“%1$s”（%2$s），获取数据链接失败。",
                                    "BizModelQueryServiceHelper_4", "epm-epbs-business", new Object[] {}),
                            cfg.get("name"), cfg.get("number")));
        }
        return ds;
    }

    /**
     * Takes the table name from the model record for EPM models and from ModelUtils otherwise,
     * normalizes it with DbQueryUtils.lowTable, and requires it to exist in the data source or
     * raises SAVE_1000.
     */
    private static String getTable(AbsDataSource ds, DynamicObject modelObject, boolean isEPMModel)
            throws SQLException {
        String table;
        if (isEPMModel) {
            table = EpdmDatamodelEnum.table.getString(modelObject);
        } else {
            table = ModelUtils.getTableFormModel(modelObject, ds);
        }
        table = DbQueryUtils.lowTable(table);

        if (!ds.tableExists(table, null)) {
            throw new EpbsDBException(DataEngineErrorCode.SAVE_1000,
                    String.format(ResManager.loadKDString("“%s”表/视图在当前连接配置中不存在。",
                            "BizModelQueryServiceHelper_5", "epm-epbs-business", new Object[] {}), table));
        }
        return table;
    }

    /**
     * Builds the WHERE clause for delete and update from the request filters, after appending one
     * IN filter on the key column of the given rows. It changes request.getFilters(), creating the
     * list when null, so a second call on the same request would add the key filter again. Returns
     * null when no filter results, which callers treat as nothing to do.
     */
    private static EpdmWhere buildCondition(BizDataModelCUDRequest request, List<String> cols) {
        if (null == request.getFilters()) {
            request.setFilters(new ArrayList<>(4));
        }
        Map<String, DataType> typeMapping = null;
        if (CollectionUtils.isNotEmpty(request.getRows())) {
            int pkIdx = -1;
            Field pkField = null;
            List<Object> inValues = new ArrayList<>(8);
            typeMapping = new HashMap<>(8);
            for (Row row : request.getRows()) {
                // The key index is looked up until some row has one; from then on that index is
                // used for every later row, and earlier rows without a key add no values. Example:
                // a key column k found in the first row gives k in (the k values of all rows).
                if (-1 == pkIdx) {
                    // Rows must be PersistedArrayRow here, while saveFull, doUpsert and R2C cast
                    // them only to AbstractRow.
                    PersistedArrayRow persistedArrayRow = (PersistedArrayRow) row;
                    RowMeta rowMeta = persistedArrayRow.getRowMeta();
                    pkIdx = getPkIndex(rowMeta);
                    if (pkIdx >= 0) {
                        typeMapping.put(rowMeta.getFieldName(pkIdx), rowMeta.getFieldDataType(pkIdx));
                        pkField = rowMeta.getField(pkIdx);
                    }
                }
                if (pkIdx >= 0) {
                    inValues.add(row.get(pkIdx));
                }
            }
            if (null != pkField) {
                // 添加筛选过滤
                request.getFilters().add(new QFilter(pkField.getName(), "in", inValues));
            }
        }
        if (CollectionUtils.isEmpty(request.getFilters())) {
            return null;
        }
        StringBuilder condition = new StringBuilder();
        List<Object> linkedParams = new LinkedList<>();
        // The table columns and type map are passed to toDbQFilters before rendering; typeMapping
        // stays null when the request has no rows.
        QFilterUtil.toDbQFilters(request.getFilters(), cols, typeMapping);
        // The first filter is written plain and each later one wrapped as AND (...), giving WHERE
        // <f1> AND (<f2>); parameters collect in filter order.
        for (QFilter filter : request.getFilters()) {
            String cc = QFilterUtil.toString(true, filter, linkedParams, typeMapping);
            if (condition.length() == 0) {
                condition.append(" WHERE ").append(cc);
            } else {
                condition.append(" AND (").append(cc).append(")");
            }
        }
        // params stays null when no filter produced parameters.
        Object[] params = null;
        if (!linkedParams.isEmpty()) {
            params = new Object[linkedParams.size()];
            int i = 0;
            for (Object o : linkedParams) {
                params[i++] = o;
            }
        }
        return new EpdmWhere(condition.toString(), params);
    }

    /**
     * Turns each request row into a column-to-value map for CUDWrapper and appends a
     * field/datatype entry to fields for each column the first time it is written, deduplicated
     * through fieldSet. Row fields match table columns by name or with an f prefix; a field
     * matching neither raises SAVE_1000. Inserts also get creation time, creator, id and system
     * key; both inserts and updates get modify time, modifier and source type, each only where the
     * table has that column.
     */
    private static List<Map<String, Object>> buildInsertParams(BizDataModelCUDRequest request, List<String> cols,
            DynamicObjectCollection fields, boolean isUpdate) {
        List<Map<String, Object>> listValues = new ArrayList<>(8);
        Long userId = UserUtils.getUserId();
        Set<String> fieldSet = new HashSet<>(32);
        for (DynamicObject dy : fields) {
            fieldSet.add(dy.getString("field"));
        }
        // An inserted row gets the system key saveFull deletes by, where the table has it.
        Set<String> unique = isUpdate || !QFilterUtil.contains(cols, "f_sys_primary") ? Collections.<String>emptySet()
                : EtlUtil.getPkFields(QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(), EpdmDmPresetEnum.get().selectFields(),
                        new QFilter[] {new QFilter(EpdmDmPresetEnum.mainmodel.s(), "=", request.getDataModelId())}));
        // One id is reserved per row and sorted ascending, so rows needing a generated id receive
        // them in row order, smallest first; ids are left unused when rows carry their own.
        long[] longs = ID.genLongIds(request.getRows().size());
        Arrays.sort(longs);
        int idIndex = 0;
        for (Row row : request.getRows()) {
            PersistedArrayRow persistedArrayRow = (PersistedArrayRow) row;
            RowMeta rowMeta = persistedArrayRow.getRowMeta();
            int size = rowMeta.getFieldCount();
            Map<String, Object> values = new HashMap<>(8);
            for (int i = 0; i < size; i++) {
                boolean colExists = false;
                String col = rowMeta.getFieldName(i);
                DataType dataType = rowMeta.getDataType(i);
                // Example: a field amount with a column amount is stored as amount; a field entity
                // with only fentity in the table is stored as fentity.
                if (QFilterUtil.contains(cols, col)) {
                    col = col.toLowerCase(Locale.ROOT);
                    setDefValue(values, col, dataType, persistedArrayRow.get(i));
                    colExists = true;
                    if (fieldSet.add(col)) {
                        addFieldDy(fields, col, dataType.getName());
                    }
                } else {
                    col = ("f" + col).toLowerCase(Locale.ROOT);
                    if (QFilterUtil.contains(cols, col)) {
                        setDefValue(values, col, dataType, persistedArrayRow.get(i));
                        colExists = true;
                        if (fieldSet.add(col)) {
                            addFieldDy(fields, col, dataType.getName());
                        }
                    }
                }
                if (!colExists) {
                    throw new EpbsDBException(DataEngineErrorCode.SAVE_1000,
                            String.format("Field %1$s does not exist.", rowMeta.getFieldName(i)));
                }
            }
            // values is empty only for a row without fields, and such a row is skipped.
            if (!values.isEmpty()) {
                if (!isUpdate) {
                    setSysValue(values, ErTableColEnum.CREATETIME.getCode(), new Date(), "datetime", cols, fieldSet,
                            fields);
                    setSysValue(values, ErTableColEnum.CREATOR.getCode(), userId, "long", cols, fieldSet, fields);
                    String col = ErTableColEnum.ID.getCode();
                    if (QFilterUtil.contains(cols, col)) {
                        Object id = values.get(col);
                        // A missing id or one below 1 is replaced with the next reserved id; a
                        // positive id from the row is kept.
                        if (id == null || D.l(id) < 1) {
                            id = longs[idIndex++];
                        }
                        assignValue(values, col, id, "long", fieldSet, fields);
                    }
                    if (!unique.isEmpty()) {
                        assignValue(values, "f_sys_primary", EtlUtil.getSysPrimaryKey(unique, values), "string", fieldSet, fields);
                    }
                }
                setSysValue(values, ErTableColEnum.MODIFYTIME.getCode(), new Date(), "datetime", cols, fieldSet, fields);
                setSysValue(values, ErTableColEnum.MODIFIER.getCode(), userId, "long", cols, fieldSet, fields);
                String col = ErTableColEnum.SOURCETYPE.getCode();
                // Source type is the trace id, written only when a trace id exists and the table
                // has the column.
                if (null != request.getTraceInfo() && null != request.getTraceInfo().getId()) {
                    if (QFilterUtil.contains(cols, col)) {
                        assignValue(values, col, request.getTraceInfo().getId(), "string", fieldSet, fields);
                    }
                }
                listValues.add(values);
            }
        }
        return listValues;
    }

    /**
     * Assigns a system column only when the table has it, so tables without audit columns are
     * written without them.
     */
    private static void setSysValue(Map<String, Object> values, String col, Object value, String type,
            List<String> cols, Set<String> fieldSet,
            DynamicObjectCollection fields) {
        if (QFilterUtil.contains(cols, col)) {
            assignValue(values, col, value, type, fieldSet, fields);
        }
    }

    /**
     * Sets or overwrites the value and registers the column descriptor only the first time the
     * column is seen.
     */
    private static void assignValue(Map<String, Object> values, String col, Object value, String type,
            Set<String> fieldSet, DynamicObjectCollection fields) {
        values.put(col, value);
        if (fieldSet.add(col)) {
            addFieldDy(fields, col, type);
        }
    }

    /**
     * Appends a descriptor entry holding the column name and a type name, either a literal such as
     * long, string or datetime or a DataType name.
     */
    private static void addFieldDy(DynamicObjectCollection fields, String col, String type) {
        DynamicObject fieldDy = fields.addNew();
        fieldDy.set("field", col);
        fieldDy.set("datatype", type);
    }

    /**
     * Replaces a null by a default for its type: a single space for strings and zero for
     * BigDecimal, long, integer and double. Other types, and any non-null value, are stored
     * unchanged. Example: a null LongType value becomes 0L, a null DateType value stays null.
     */
    private static void setDefValue(Map<String, Object> values, String col, DataType dataType, Object val) {
        if (DataType.StringType.equals(dataType) && null == val) {
            values.put(col, " ");
        } else if (DataType.BigDecimalType.equals(dataType) && null == val) {
            values.put(col, BigDecimal.ZERO);
        } else if (DataType.LongType.equals(dataType) && null == val) {
            values.put(col, 0L);
        } else if (DataType.IntegerType.equals(dataType) && null == val) {
            values.put(col, 0);
        } else if (DataType.DoubleType.equals(dataType) && null == val) {
            values.put(col, Double.valueOf("0.0"));
        } else {
            values.put(col, val);
        }
    }

    /**
     * Rejects a request without rows with UPSERT_1001 and one whose data model id is null or below
     * 1 with UPSERT_1002.
     */
    private static void validityRequest(BizDataModelCUDRequest request) {
        if (null == request.getRows() || request.getRows().isEmpty()) {
            throw new EpbsDBException(DataEngineErrorCode.UPSERT_1001,
                    ResManager.loadKDString("更新数据集不能为空。", "RDSSaveServiceHelper_1", "epm-epbs-business",
                            new Object[] {}));
        }
        if (null == request.getDataModelId() || request.getDataModelId() < 1) {
            throw new EpbsDBException(DataEngineErrorCode.UPSERT_1002,
                    ResManager.loadKDString("EPDM数据模型ID不能为空。", "RDSSaveServiceHelper_2", "epm-epbs-business",
                            new Object[] {}));
        }
    }

    /**
     * For each null field, writes a default chosen by the data type ordinal into values: ordinals
     * 5 and 200 get BigDecimal 0.0, 3 gets 0L, 1 gets DEF_DIM_VALUE, 2 gets 0 and 4 gets 0.0;
     * other ordinals stay null. Nulls are read from row but only values is written, which callers
     * take from the row's values().
     */
    private static void setDefDimValue(Row row, RowMeta meta, Object[] values) {
        for (int i = 0; i < meta.getFieldCount(); i++) {
            Object o = row.get(i);
            if (null == o) {
                DataType dataType = meta.getDataType(i);
                // 按数据类型序号填充默认值
                switch (dataType.ordinal) {
                    case 5:
                    case 200:
                        values[i] = new BigDecimal("0.0");
                        break;
                    case 3:
                        values[i] = 0L;
                        break;
                    case 1:
                        values[i] = DEF_DIM_VALUE;
                        break;
                    case 2:
                        values[i] = 0;
                        break;
                    case 4:
                        values[i] = Double.parseDouble("0.0");
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reads the table's column names and lowercases them with Locale.ROOT, the form every column
     * comparison in this class uses.
     */
    private static List<String> getColumns(AbsDataSource ds, String table) {
        List<String> columnList = DbMetaDataUtils.columnList(ds, table);
        List<String> columns = new ArrayList<>(columnList.size());
        columnList.forEach(column -> columns.add(column.toLowerCase(Locale.ROOT)));
        return columns;
    }

    /**
     * Logs, then rethrows an EpbsDBException unchanged or turns any other exception into
     * UPSERT_1000 with its message; it never returns normally.
     */
    public static void ex(Exception e) {
        log.error(e.getMessage(), e);
        if (e instanceof EpbsDBException) {
            throw (EpbsDBException) e;
        }
        throw new EpbsDBException(DataEngineErrorCode.UPSERT_1000, e.getMessage());
    }

    /**
     * Turns the merged entries from R2C into rows and groups them by their metric names. Dimension
     * values are split from their dim:value strings and parsed to the dimension's database type,
     * metric values are kept as they are, and each row lists dimensions first, then metrics.
     * Example: an entry with metrics amt and qty gets the group key amt,qty, in map order.
     */
    protected static Map<String, List<Row>> buildGroupMapRow(BizDataModelCUDRequest request, Set<String> dims) {
        Map<ArrayKey, Map<String, Object>> r2cMap = R2C(request, dims);
        Map<String, List<Row>> groupMapRow = new HashMap<>(32);
        Map<String, IBizModelDim> bizModelDimMap = request.getBizModel().getBizModelDimMap();
        for (Entry<ArrayKey, Map<String, Object>> entry : r2cMap.entrySet()) {
            StringBuilder rowKeyBuild = new StringBuilder();
            List<Field> fields = new ArrayList<>(32);
            List<Object> values = new ArrayList<>(32);
            for (String dimVal : entry.getKey().getData()) {
                // The split is at the first colon, so a dimension name must not contain one, while
                // a value may, as a time like 12:30:00 does.
                int pos = dimVal.indexOf(":");
                String dim = dimVal.substring(0, pos);
                String val = dimVal.substring(pos + 1);
                // The names were taken from bizModelDimMap keys in metricMap, so this lookup finds
                // each of them.
                IBizModelDim bizModelDim = bizModelDimMap.get(dim);
                values.add(addFieldAndReturnValue(fields, bizModelDim.getDataType().getDbFieldDateTypeEnum(), dim, val, true));
            }
            entry.getValue().forEach((dim, v) -> {
                IBizModelDim bizModelDim = bizModelDimMap.get(dim);
                rowKeyBuild.append(dim).append(",");
                values.add(addFieldAndReturnValue(fields, bizModelDim.getDataType().getDbFieldDateTypeEnum(), dim, v, false));
            });
            RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));
            String rowKey = rowKeyBuild.toString();
            if (!groupMapRow.containsKey(rowKey)) {
                groupMapRow.put(rowKey, new ArrayList<>(128));
            }
            Row row = DataSetRowUtil.createRow(rowMeta, values.toArray(new Object[0]));
            groupMapRow.get(rowKey).add(row);
        }
        return groupMapRow;
    }

    /**
     * Merges rows that share all dimension values: each row's nulls are defaulted, its fields
     * split into a dim:value list and a metric map, and rows whose lists give equal ArrayKeys
     * share one metric map. Example: (entity A, period P1, amt 5) and (entity A, period P1, qty 2)
     * merge into one entry with amt 5 and qty 2; a second amt for the same key overwrites the
     * first.
     */
    protected static Map<ArrayKey, Map<String, Object>> R2C(BizDataModelCUDRequest request, Set<String> dims) {
        Map<String, IBizModelDim> bizModelDimMap = request.getBizModel().getBizModelDimMap();
        Map<ArrayKey, Map<String, Object>> r2cMap = new HashMap<>(32);
        for (Row row : request.getRows()) {
            AbstractRow absRow = (AbstractRow) row;
            RowMeta meta = absRow.getRowMeta();
            // 维度字段空值填充默认值

            Object[] values = absRow.values();
            // The defaults land in values, which metricMap reads, so for the ordinals
            // setDefDimValue covers a null dimension is keyed by its default rather than by NULL.
            setDefDimValue(row, meta, values);

            List<String> dimList = new ArrayList<>(32);
            Map<String, Object> metricMap = metricMap(bizModelDimMap, meta, values, dims, dimList);

            ArrayKey rowKey = ArrayKey.from(dimList);
            if (!r2cMap.containsKey(rowKey)) {
                r2cMap.put(rowKey, new HashMap<>(32));
            }
            r2cMap.get(rowKey).putAll(metricMap);
        }
        return r2cMap;
    }

    /**
     * Walks the model's dimensions and reads each one present in the row: metrics go into the
     * returned map, other dimensions go into dims with an f prefix and into dimList as dim:value.
     * Row fields not in the model are ignored. R2C passes the same map for every row, so rows with
     * equal values build their dimList in the same order.
     */
    protected static Map<String, Object> metricMap(Map<String, IBizModelDim> bizModelDimMap, RowMeta meta,
            Object[] values, Set<String> dims, List<String> dimList) {
        Map<String, Object> metricMap = new HashMap<>(32);
        for (Entry<String, IBizModelDim> entry : bizModelDimMap.entrySet()) {
            int fieldIndex = meta.getFieldIndex(entry.getKey(), false);
            if (fieldIndex == -1) {
                continue;
            }
            if (entry.getValue().isMetric()) { // 度量
                metricMap.put(entry.getKey(), values[fieldIndex]);
                continue;
            }
            dims.add("f" + meta.getFieldName(fieldIndex).toLowerCase(Locale.ROOT));
            // 维值
            addDimValues(dimList, entry.getKey(), values[fieldIndex]);
        }
        return metricMap;
    }

    /**
     * Encodes one dimension value as dim:value: null becomes dim:NULL, dates use yyyy-MM-dd
     * HH:mm:ss.SSS, BigDecimal its plain string, other values toString. Example: BigDecimal 1E+2
     * for amt gives amt:100. A null and the string NULL give the same entry.
     */
    protected static void addDimValues(List<String> dimList, String dim, Object value) {
        if (null == value) {
            dimList.add(new StringBuilder().append(dim).append(":").append("NULL").toString());
        } else if (value instanceof Date) {
            Date date = (Date) value;
            dimList.add(dim + ":" + D.format(date, "yyyy-MM-dd HH:mm:ss.SSS"));
        } else if (value instanceof BigDecimal) {
            BigDecimal decimal = (BigDecimal) value;
            dimList.add(dim + ":" + decimal.toPlainString());
        } else {
            dimList.add(dim + ":" + value);
        }
    }

    /**
     * Appends a Field typed from the dimension's database type and returns the value to store.
     * With iconv set, a String value is parsed into that type (BigDecimal, long, int, or a date in
     * the millisecond pattern) and any non-String value yields null; without it the value is
     * returned as is. Example: LONG with "42" and iconv gives 42L.
     */
    protected static Object addFieldAndReturnValue(List<Field> fields, DbFieldDateTypeEnum dbFieldDateTypeEnum, String dim, Object value, boolean iconv) {
        String val = null;
        if (value instanceof String) {
            val = value.toString();
        }
        switch (dbFieldDateTypeEnum) {
            case DECIMAL:
            case BIGDECIMAL:
                fields.add(new Field(dim, DataType.BigDecimalType));
                if (iconv) {
                    if (null == val) {
                        return null;
                    }
                    return new BigDecimal(val);
                }
                return value;
            case LONG:
                fields.add(new Field(dim, DataType.LongType));
                if (iconv) {
                    if (null == val) {
                        return null;
                    }
                    return Long.parseLong(val);
                }
                return value;
            case INTEGER:
                fields.add(new Field(dim, DataType.IntegerType));
                if (iconv) {
                    if (null == val) {
                        return null;
                    }
                    return Integer.parseInt(val);
                }
                return value;
            case DATETIME:
                fields.add(new Field(dim, DataType.DateType));
                if (iconv) {
                    if (null == val) {
                        return null;
                    }
                    return D.toDate(val, "yyyy-MM-dd HH:mm:ss.SSS");
                }
                return value;
            default:
                fields.add(new Field(dim, DataType.StringType));
                if (iconv) {
                    return val;
                }
                return value;
        }
    }
}
