/*
 * Collects the pieces of a data-engine job as entities and plain maps. Each build method appends
 * what it makes to its list and returns it where the caller still has to fill it in; the lists are
 * handed out live by the getters. buildUpsert wires a whole job in one call: a ROW input, a
 * DB_STREAM input kept as a map, a LEFT join transfer with UPSERT selection on the key columns,
 * and a DATA_MODEL output. getInput assembles the sources in the shape the runner reads.
 */
package kd.epm.epbs.business.dataengine.schedule.bean;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.epm.epbs.business.dataengine.enums.schedule.InputTypeEnum;
import kd.epm.epbs.business.dataengine.enums.schedule.OutputTypeEnum;

import kd.epm.epbs.business.dataengine.enums.schedule.TransferTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.entity.InputSourceEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.MddStreamInputSourceEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.OutputEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.ParamEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.RowInputSourceEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.RowMetaEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.TransferEntityV2;
import kd.epm.epbs.common.database.EpdmWhere;

/**
 * A data-engine job being built: its input sources and transfers, in the order they are built.
 */
public class MDDQueryJobConfig {

    private final List<InputSourceEntity> sources = new ArrayList<>(4);
    private final List<TransferEntityV2> transfers = new ArrayList<>(4);
    private final List<OutputEntity> outputs = new ArrayList<>(1);
    /**
     * Stored-row inputs written as plain maps, not entities; getInput places them after the entity
     * sources.
     */
    private final List<Map<String, Object>> storedSources = new ArrayList<>(1);

    /**
     * A cube stream input. params is kept by reference, so entries the caller puts later ("cfg") still
     * reach the job.
     */
    public MddStreamInputSourceEntity buildInputSource(Map<String, Object> params) {
        MddStreamInputSourceEntity entity = new MddStreamInputSourceEntity();
        // The source is added to sources before it is returned, so setters the caller applies to
        // the returned entity still take effect in the job.
        entity.setParams(params);
        sources.add(entity);
        return entity;
    }

    /** A transfer reading the node named parent; express may be null and set later. */
    public TransferEntityV2 buildTransfer(TransferTypeEnum type, String func, Map<String, Object> express, String parent,
                                          RowMetaEntity[] rowMeta) {
        TransferEntityV2 transfer = new TransferEntityV2();
        transfer.setType(type);
        transfer.setFunc(func);
        transfer.setExpress(express);
        // The single parent is wrapped in a mutable set; a null parent gives a set holding null.
        transfer.setParent(new HashSet<>(Collections.singletonList(parent)));
        transfer.setRowMeta(rowMeta);
        transfers.add(transfer);
        return transfer;
    }

    /**
     * An upsert job: the rows handed over in the environment (ROW input "rows", layout rowMeta) are left-joined
     * on the key columns to the stored rows the where selects (DB_STREAM input "stored"); a row with a stored
     * match takes the stored primary key and is updated, one without is inserted (DATA_MODEL output to table).
     */
    public void buildUpsert(String task, Long dataModelId, String sourcetype, String table, EpdmWhere where,
                            String routeKey, RowMeta rowMeta, Set<String> keys, String pkName, List<String> cols) {
        RowInputSourceEntity rowsInput = new RowInputSourceEntity();
        // Numbered "rows", the name the join below uses for its left side; its layout is the
        // caller's rowMeta without the pk or the marker.
        rowsInput.setNumber("rows");
        rowsInput.setType(InputTypeEnum.ROW);
        rowsInput.setParams(new HashMap<>(0));
        rowsInput.setRowMeta(rowMetaEntities(rowMeta, null));
        sources.add(rowsInput);

        List<ParamEntity> whereParams = new ArrayList<>(8);
        // where must not be null, though its parameter array may be; each parameter's type comes
        // from its Java class, e.g. 5L gives LongType.
        for (Object v : where.getParams() == null ? new Object[0] : where.getParams()) {
            whereParams.add(new ParamEntity(typeOf(v), v));
        }
        Map<String, Object> storedParams = new LinkedHashMap<>(8);
        storedParams.put("route", routeKey);
        storedParams.put("table", table);
        // The stored side selects only the primary key and the key columns, e.g. pk id with keys
        // org and period gives "id,org,period" in the set's iteration order.
        storedParams.put("selects", pkName + "," + String.join(",", keys));
        // The where's SQL and its typed parameters become the stored query's condition and params.
        storedParams.put("condition", where.getSql());
        storedParams.put("params", whereParams);
        Map<String, Object> stored = new LinkedHashMap<>(4);
        stored.put("number", "stored");
        stored.put("type", InputTypeEnum.DB_STREAM.name());
        stored.put("params", storedParams);
        storedSources.add(stored);

        List<Map<String, String>> on = new ArrayList<>(keys.size());
        // Each key joins to the column of the same name on both sides; e.g. keys org and period
        // give the pairs org=org and period=period.
        for (String key : keys) {
            Map<String, String> pair = new HashMap<>(2);
            pair.put("left", key);
            pair.put("right", key);
            on.add(pair);
        }
        // These are the two nodes JobWrapper builds before calling the join factory for a JOIN.
        Map<String, String> numbers = new HashMap<>(2);
        numbers.put("left", "rows");
        numbers.put("right", "stored");
        Map<String, Object> express = new HashMap<>(8);
        // UPSERT combines both sides in the join function, and pk names the column the stored
        // primary key fills.
        express.put("selectType", "UPSERT");
        express.put("pk", pkName);
        express.put("on", on);
        express.put("numbers", numbers);
        // The joined layout is the input layout plus the pk (when absent) and F_SYS_PKV; the
        // transfer and the output are given the same array, so they declare the same fields.
        RowMetaEntity[] joined = rowMetaEntities(rowMeta, pkName);
        TransferEntityV2 upsert = new TransferEntityV2();
        upsert.setNumber("upsert");
        upsert.setType(TransferTypeEnum.JOIN);
        // LEFT keeps every handed-over row whether or not a stored row matches, so rows without a
        // match still reach the output.
        upsert.setFunc("LEFT");
        upsert.setExpress(express);
        // An empty parent set, as a JOIN takes its inputs from express.numbers instead of a
        // parent.
        upsert.setParent(new HashSet<>(0));
        upsert.setRowMeta(joined);
        transfers.add(upsert);

        // The output reads the "upsert" transfer; table and route are set both on the entity and
        // in its params, next to the model id, task, source type and columns.
        OutputEntity output = new OutputEntity(OutputTypeEnum.DATA_MODEL, "out", joined);
        output.setParent("upsert");
        output.setTable(table);
        output.setRoute(routeKey);
        output.getParams().put("table", table);
        output.getParams().put("route", routeKey);
        output.getParams().put("dataModelId", dataModelId);
        output.getParams().put("task", task);
        output.getParams().put("sourcetype", sourcetype);
        output.getParams().put("columns", cols);
        outputs.add(output);
    }

    /** The layout as entities; with a pk name, the pk (when missing) and the F_SYS_PKV marker are added. */
    private static RowMetaEntity[] rowMetaEntities(RowMeta rowMeta, String pkName) {
        // Capacity leaves room for the pk and the marker field.
        List<RowMetaEntity> list = new ArrayList<>(rowMeta.getFieldCount() + 2);
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            list.add(new RowMetaEntity(rowMeta.getFieldName(i), rowMeta.getFieldAlias(i), rowMeta.getDataType(i)));
        }
        if (pkName != null) {
            // The pk is added as a Long field only when getFieldIndex finds no field of that name.
            if (rowMeta.getFieldIndex(pkName, false) < 0) {
                list.add(new RowMetaEntity(pkName, DataType.LongType));
            }
            // F_SYS_PKV is added whenever a pk name is given.
            list.add(new RowMetaEntity("F_SYS_PKV", DataType.StringType));
        }
        return list.toArray(new RowMetaEntity[0]);
    }

    /**
     * Long, Integer, BigDecimal, Date (and its subclasses, as TimestampType) and String are
     * recognised; anything else, null and Double included, is AnyType.
     */
    private static DataType typeOf(Object v) {
        if (v instanceof Long) {
            return DataType.LongType;
        }
        if (v instanceof Integer) {
            return DataType.IntegerType;
        }
        if (v instanceof BigDecimal) {
            return DataType.BigDecimalType;
        }
        if (v instanceof Date) {
            return DataType.TimestampType;
        }
        return v instanceof String ? DataType.StringType : DataType.AnyType;
    }

    /** The job's inputs as the job runner reads them ("input": {"sources": [...]}). */
    public Map<String, Object> getInput() {
        // Entity sources come first, then the stored maps, so the list mixes entities and maps;
        // e.g. after buildUpsert it holds the ROW entity "rows" and the map "stored".
        List<Object> all = new ArrayList<Object>(sources);
        all.addAll(storedSources);
        Map<String, Object> input = new HashMap<>(2);
        input.put("sources", all);
        return input;
    }

    /**
     * These getters return the live lists, not copies, so changes a caller makes change the job.
     */
    public List<OutputEntity> getOutputs() {
        return outputs;
    }

    public List<InputSourceEntity> getSources() {
        return sources;
    }

    public List<TransferEntityV2> getTransfers() {
        return transfers;
    }
}
