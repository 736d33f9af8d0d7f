/*
 * Writes, deletes and clears business-model data in an OLAP cube. saveBizDataModel checks the
 * model and splits rows into groups by the measure fields they carry. It turns each row into cube
 * coordinates plus measure values, sums or merges them per cell in increment mode, fills a CellSet
 * and sends it through RdServiceFactory.olapSave. delete reads matching cells back, re-checks them
 * against the filters and saves nulls over them; deleteFast sends a filter-based delete straight
 * to OlapServiceHelper, and truncate issues a cube repair that clears everything. When the cube
 * holds source measures, saves can stamp them with the trace event code and deletes clear them
 * with their measures.
 */
package kd.epm.epbs.business.mservice.helper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.aspectservice.model.OlapSaveParameter;
import kd.epm.epbs.business.mservice.BizDataModelCUDRequest;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.bean.MDDQueryParam;
import kd.epm.epbs.business.mservice.bean.store.ArrayKey;
import kd.epm.epbs.business.olap.CalculateSQLBuilder;
import kd.epm.epbs.business.olap.FacTabFieldDefEnum;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.business.olap.SQLBuilder;
import kd.epm.epbs.business.olap.bean.MDResultSetReader;
import kd.epm.epbs.business.relation.RdServiceFactory;
import kd.epm.epbs.business.relation.model.RdResultSetMetaData;
import kd.epm.epbs.business.relation.model.RdRow;
import kd.epm.epbs.business.relation.model.RdSaveComInfo;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.constant.epdm.DataEngineErrorCode;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.EpbsDBException;
import kd.epm.epbs.common.database.QFilterUtil;
import kd.epm.epbs.common.database.RowMetaPlus;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.NumberUtil;
import kd.epm.epbs.common.util.OlapDateUtils;
import kd.epm.epbs.common.util.epdm.DataSetRowUtil;

public class MDDSaveServiceHelper {
    private static final Log log = LogFactory.getLog(MDDSaveServiceHelper.class);
    /**
     * Pattern used by convertValue to render date filter values for deleteFast; dashes separate
     * the time fields.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH-mm-ss";

    /**
     * 文本度量冲突标记：同一单元格出现两个不同的非 null 值时标记为冲突，写入 cellSet 时置 null
     */
    private static final Object TEXT_CONFLICT = new Object();

    // Save
    public static int saveBizDataModel(BizDataModelCUDRequest request){
        // Entry point for saves, and merge delegates here. A null model or a disabled model throws
        // SAVE_1000, and a null or empty row list returns 0 without touching the cube. The result
        // is the sum of the counts returned by the three-argument overload, whose counting rule
        // depends on the model type.
        BizModelBean bizModel = Optional.ofNullable(request.getBizModel())
                .orElseThrow(() -> new EpbsDBException(DataEngineErrorCode.SAVE_1000, "BizModel cannot be null"));

        //判断模型是否是停用状态
        if (!bizModel.isEnable()){
            throw new EpbsDBException(DataEngineErrorCode.SAVE_1000, "Model is disabled, data mutation is not allowed.");
        }

        if (null == request.getRows() || request.getRows().isEmpty()){
            return 0;
        }

        // 如果没有统一RowMeta，按行中存在的度量字段分组后分别保存
        if (!request.isUnifiedRowMeta() && bizModel.isMddx()) {
            // 度量维
            Map<String, Integer> measureIdxMap = new HashMap<>(8);
            // size ends as the number of enabled measure dimensions and only presizes each row's
            // key list.
            int size = 0;
            for (Map.Entry<String, IBizModelDim> entry : bizModel.getBizModelDimMap().entrySet()) {
                BizModelFieldBean fieldBean = (BizModelFieldBean) entry.getValue();
                if (fieldBean.getEnable()
                        && fieldBean.getMdDimType() == MDDimTypeEnum.MEASURE) {
                    measureIdxMap.put(entry.getKey(), size++);
                }
            }

            // Rows are grouped by the measure fields their own RowMeta holds, because each save
            // call builds one CellSet with a fixed measure list. Example: with measures Amt and
            // Qty, a row carrying only Amt and a row carrying both fall into two groups and are
            // saved by two separate calls.
            Map<ArrayKey/*度量维字段拼接*/, List<Row>> rowsMap = new HashMap<>(32);
            for (Row row : request.getRows()) {
                List<String> list = new ArrayList<>(size);

                AbstractRow abstractRow = (AbstractRow) row;
                // The key list follows measureIdxMap's iteration order, which does not change
                // between rows, so two rows with the same measure fields produce equal lists.
                for (Map.Entry<String, Integer> entry : measureIdxMap.entrySet()) {
                    int k = abstractRow.getRowMeta()
                            .getFieldIndex(entry.getKey(), false);
                    if (k >= 0) {
                        list.add(entry.getKey());
                    }

                }

                ArrayKey rowKey = ArrayKey.from(list);
                if (!rowsMap.containsKey(rowKey)) {
                    rowsMap.put(rowKey, new ArrayList<>(32));
                }

                rowsMap.get(rowKey)
                        .add(row);
            }


            int count = 0;
            // A group whose rows carry no measure field gets an empty list, which the overload
            // treats as every enabled measure of the model.
            for (Map.Entry<ArrayKey, List<Row>> entry : rowsMap.entrySet()) {
                count += saveBizDataModel(request, entry.getValue(), Arrays.asList(entry.getKey()
                        .getData()));
            }
            return count;

        } else if (bizModel.isMddx()){
            // With a unified RowMeta, the first row's fields decide the measure list for every
            // row. A measure missing from a later row is then skipped by the field-index check in
            // the overload.
            List<String> measureDims = getMeasureDimsFromFirstRow(request, bizModel);

            return saveBizDataModel(request, request.getRows(), measureDims);
        }

        // Non-MDD models pass null, so the overload takes all enabled measures.
        return saveBizDataModel(request, request.getRows(), null);
    }

    /**
     * 从第一行数据中获取对应的度量维
     */
    private static List<String> getMeasureDimsFromFirstRow(BizDataModelCUDRequest request, BizModelBean bizModel) {
        // Keeps, in model-map order, only the enabled measure dimensions that the first row's
        // RowMeta contains. The caller has already returned on an empty row list, so get(0)
        // exists.
        List<String> measureDims = new ArrayList<>(8);
        // 取第一行的 RowMeta
        AbstractRow row = (AbstractRow) request.getRows()
                .get(0);
        RowMeta meta = row.getRowMeta();
        for (Map.Entry<String, IBizModelDim> entry : bizModel.getBizModelDimMap()
                .entrySet()) {
            BizModelFieldBean fieldBean = (BizModelFieldBean) entry.getValue();
            if (fieldBean.getEnable()
                    && fieldBean.getMdDimType() == MDDimTypeEnum.MEASURE) {
                if (meta.getFieldIndex(entry.getKey(), false) >= 0) {
                    measureDims.add(entry.getKey());
                }
            }
        }
        return measureDims;
    }

    /**
     * Builds and sends one CellSet for rows that share a measure layout. Coordinates are laid out
     * as normal dimensions, then extended dimensions, then the Metric slot for non-MDD models with
     * measures; each row fills a String array in that same order. The returned count differs by
     * mode: MDD counts rows, the multi-measure model counts rows that hold the MEASURE_KEY field,
     * and the other non-MDD form counts one per measure per row, whether or not the row holds that
     * field.
     */
    public static int saveBizDataModel(BizDataModelCUDRequest request, List<Row> rows,
                                       List<String> measureDims) {
        if (null == rows || rows.isEmpty()) {
            return 0;
        }
        BizModelBean bizModel = request.getBizModel();

        SaveCommandInfo info = new SaveCommandInfo();
        info.setDisallowDynamicData(request.isDisallowDynamicData());

        // 处理维度和度量字段
        List<String> normalDims = new ArrayList<>(16);
        List<String> exdDims = new ArrayList<>(16);
        Set<String> textMeasures = new HashSet<>(4);
        boolean isAllMeasure = false;
        // A null or empty measure list means every enabled measure of the model is written; the
        // loop below collects them.
        if (null == measureDims || measureDims.isEmpty()) {
            measureDims = new ArrayList<>(16);
            isAllMeasure = true;
        }

        for (Map.Entry<String, IBizModelDim> entry : bizModel.getBizModelDimMap()
                .entrySet()) {
            BizModelFieldBean fieldBean = (BizModelFieldBean) entry.getValue();
            if (fieldBean.getEnable()) {
                if (fieldBean.getMdDimType() == MDDimTypeEnum.NORMAL) {
                    normalDims.add(entry.getKey());

                } else if (fieldBean.getMdDimType() == MDDimTypeEnum.EXDEND) {
                    exdDims.add(entry.getKey());

                } else if (fieldBean.getMdDimType() == MDDimTypeEnum.MEASURE) {
                    if (isAllMeasure) {
                        measureDims.add(entry.getKey());
                    }
                    // Measures whose data type is not digital are text measures. In increment mode
                    // they are merged by mergeTextValue instead of being summed.
                    if(!fieldBean.getDataType().isDigital()){
                        textMeasures.add(entry.getKey());
                    }
                }
            }
        }

        boolean isMddx = bizModel.isMddx();

        List<String> crossDimensions = new ArrayList<>(normalDims);
        if(!exdDims.isEmpty()){
            crossDimensions.addAll(exdDims);
        }

        // Only non-MDD models address measures through a Metric coordinate; MDD models keep each
        // measure as its own CellSet column.
        if (!measureDims.isEmpty() && !isMddx) {
            crossDimensions.add("Metric");
        }

        info.addDimensions(crossDimensions.toArray(new String[0]));
        info.setIncrement(request.isIncrement());

        // 度量→源度量映射（仅 MDD 且有 trace 事件类型时生效）
        // 仅检查 Cube schema 中是否存在源度量
        Map<String, String> measureToSrc = Collections.emptyMap();
        int srcCode = 0;
        boolean injectSource = false;
        // Source injection applies only to MDD models with a trace event type whose code is
        // neither 0 nor 7, and only to measures whose source measure exists in the cube. Measures
        // that are themselves source measures are never mapped. If the cube lookup fails,
        // getCubeSourceMeasures returns an empty set and injection stays off. Example: measures
        // [Amt] with Amt's source name present in the cube give measureToSrc {Amt -> that source},
        // and srcCode becomes the event code.
        if (isMddx && request.getTraceInfo() != null && request.getTraceInfo().getEventType() != null) {
            int code = request.getTraceInfo().getEventType().getCode();
            if (code != 0 && code != 7 && !measureDims.isEmpty()) {
                Set<String> cubeSrcMeasures = getCubeSourceMeasures(request.getModelId(), request.getCube());
                if (!cubeSrcMeasures.isEmpty()) {
                    Map<String, String> tmp = new LinkedHashMap<>(measureDims.size());
                    for (String m : measureDims) {
                        if (m != null && !FacTabFieldDefEnum.isSourceMeasure(m)) {
                            String src = FacTabFieldDefEnum.getSourceMeasureName(m);
                            if (cubeSrcMeasures.contains(src)) {
                                tmp.put(m, src);
                            }
                        }
                    }
                    if (!tmp.isEmpty()) {
                        measureToSrc = tmp;
                        srcCode = code;
                        injectSource = true;
                    }
                }
            }
        }

        // 构建 CellSet：注入源度量时追加对应的源度量
        List<String> effectiveMeasureDims = measureDims;
        // The CellSet gets one extra column for each distinct source measure not already listed,
        // so that source cells can be set on it. Example: the list [Amt, Qty], with only Amt
        // mapped, becomes [Amt, Qty, Amt's source].
        if (injectSource) {
            effectiveMeasureDims = new ArrayList<>(measureDims.size() + measureToSrc.size());
            effectiveMeasureDims.addAll(measureDims);
            for (String src : measureToSrc.values()) {
                if (!effectiveMeasureDims.contains(src)) effectiveMeasureDims.add(src);
            }
        }
        CellSet cellSets = buildCellSet(info, crossDimensions, effectiveMeasureDims, isMddx);

        // 增量模式：使用 map 聚合同一单元格的增量值
        boolean isIncrementMode = request.isIncrement();
        // Both accumulators exist only in increment mode; otherwise they stay null and are never
        // touched. Keys come from buildIncrementKey, so several rows that hit the same cell merge
        // before anything reaches the CellSet.
        Map<String, BigDecimal> incrementAccumulator = isIncrementMode ? new HashMap<>() : null;
        // 文本度量增量累积器：key -> value（同 key 非 null 优先保留原值；同 key 两个不同的非 null 值时用 CONFLICT 标记，写入 cellSet 时置 null）
        Map<String, Object> textAccumulator = isIncrementMode ? new HashMap<>() : null;

        // 开始处理数据
        int count = 0;
        for (Row row : rows) {
            AbstractRow abstractRow = (AbstractRow) row;
            RowMeta meta = abstractRow.getRowMeta();

            // Filled position by position in crossDimensions order. idx tracks the next free slot
            // and, after the dimension loops, points at the Metric slot for non-MDD models.
            String[] crossDims = new String[crossDimensions.size()];
            int idx = 0;

            // 处理普通维度
            for (String normalDim : normalDims) {
                int fieldIndex = meta.getFieldIndex(normalDim, false);
                // A missing normal-dimension field is only logged, along with the row's field
                // names. Processing then continues to the value lookup and the null check.
                if (fieldIndex < 0) {
                    log.error("RowMeta缺少普通维字段, modelId={}, bizModelId={}, 缺失字段={}, RowMeta字段列表={}",
                            request.getModelId(), bizModel.getId(), normalDim, Arrays.toString(meta.getFieldNames()));
                }
                String value = row.getString(normalDim);
                // Every normal dimension needs a member. A null value aborts the whole save with
                // SAVE_1000 before anything has been sent to the cube.
                if (value == null) {
                    throw new EpbsDBException(DataEngineErrorCode.SAVE_1000,
                            "Normal dimension [" + normalDim + "] value cannot be null.");
                }
                crossDims[idx++] = value;
            }

            // 处理扩展维
            for (String exdDim : exdDims) {
                int fieldIndex = meta.getFieldIndex(exdDim, false);

                // An extended dimension absent from the row is written as the literal member NULL,
                // the same text handleExtDimMember returns for null or empty values.
                if (fieldIndex >= 0) {
                    crossDims[idx++] = handleExtDimMember(row, exdDim);
                } else {
                    crossDims[idx++] = "NULL";
                }
            }

            // 处理度量字段
            if (isMddx) {
                // MDD 模式
                for (String measure : measureDims) {
                    // MDD path: each measure present in the row becomes one cell at crossDims in
                    // that measure's column. Measures absent from the row leave their cells unset.
                    int k = meta.getFieldIndex(measure, false);
                    if (k >= 0) {
                        Object original = row.get(k);
                        Object value = handleMeasureValue(original);

                        if (isIncrementMode) {
                            // 增量模式：聚合到 map。文本度量走 textAccumulator（支持 String），数值度量走 incrementAccumulator（BigDecimal 叠加）
                            String key = buildIncrementKey(crossDims, measure);
                            if (textMeasures.contains(measure)) {
                                mergeTextValue(textAccumulator, key, value);
                            } else {
                                // Numeric values are summed per cell by adding
                                // NumberUtil.toBigDecimal results. Example: 2 and 3.5 arriving for
                                // the same cell end as 5.5.
                                incrementAccumulator.merge(key,
                                        NumberUtil.toBigDecimal(value),
                                        BigDecimal::add);
                            }
                        } else {
                            // 覆盖模式：直接写入 cellSet
                            cellSets.set(crossDims, measure, value);
                            // 同步写入源度量值：有度量值则为 srcCode，无度量值（null）则为 null
                            if (injectSource) {
                                String src = measureToSrc.get(measure);
                                if (src != null) {
                                    // Example: a value of 10 with srcCode 3 writes 3 into the
                                    // source column. A null value writes null, so a cleared
                                    // measure also clears its source.
                                    Object srcVal = (value == null) ? null : srcCode;
                                    cellSets.set(crossDims, src, srcVal);
                                }
                            }
                        }
                    }
                }
                // Each MDD row is counted once, even when none of its measure fields is found, and
                // skips the non-MDD handling below.
                count++;
                continue;
            }

            // 非 MDD 模式
            if (bizModel.isMultiAndNotExtModel()) {
                // 多度量模式
                if (!measureDims.isEmpty()) {
                    // The row's Metric field names the measure and goes into the slot after the
                    // dimensions; the value itself is read from the single MEASURE_KEY field.
                    crossDims[idx++] = row.getString("Metric");
                }
                int k = meta.getFieldIndex(DimConstant.MEASURE_KEY, false);
                if (k >= 0) {
                    Object original = row.get(DimConstant.MEASURE_KEY);
                    Object value = handleMeasureValue(original);

                    if (isIncrementMode) {
                        // 增量模式：以 crossDims 中最后一个已填的维度值作为度量名，判断是否为文本度量
                        String measureName = idx > 0 ? crossDims[idx - 1] : null;
                        if (measureName != null && textMeasures.contains(measureName)) {
                            String key = buildIncrementKey(crossDims, null);
                            mergeTextValue(textAccumulator, key, value);
                        } else {
                            String key = buildIncrementKey(crossDims, null);
                            incrementAccumulator.merge(key,
                                    NumberUtil.toBigDecimal(value),
                                    BigDecimal::add);
                        }
                    } else {
                        cellSets.set(crossDims, value);
                    }
                    // In this mode only rows that carry MEASURE_KEY are counted.
                    count++;
                }
            } else {
                // 非多度量模式
                boolean isFirstMeasure = true;
                // Each measure is written into the Metric slot in turn, giving one cell per
                // measure for the same row coordinates.
                for (String measure : measureDims) {
                    // From the second measure on, the array is copied before the slot changes. An
                    // array already passed to cellSets.set is therefore not overwritten by the
                    // next measure name.
                    if (!isFirstMeasure) {
                        String[] copyCrossDims = new String[crossDims.length];
                        System.arraycopy(crossDims, 0, copyCrossDims, 0, copyCrossDims.length);
                        crossDims = copyCrossDims;
                    }
                    isFirstMeasure = false;
                    crossDims[idx] = measure;

                    int k = meta.getFieldIndex(measure, false);
                    if (k >= 0) {
                        Object original = row.get(measure);
                        Object value = handleMeasureValue(original);

                        if (isIncrementMode) {
                            if (textMeasures.contains(measure)) {
                                String key = buildIncrementKey(crossDims, null);
                                mergeTextValue(textAccumulator, key, value);
                            } else {
                                String key = buildIncrementKey(crossDims, null);
                                incrementAccumulator.merge(key,
                                        NumberUtil.toBigDecimal(value),
                                        BigDecimal::add);
                            }
                        } else {
                            cellSets.set(crossDims, value);
                        }
                    }
                    // Counting happens per measure, including measures absent from the row.
                    count++;
                }
            }
        }

        // 增量模式：将 map 中的聚合数据写入 cellSet（含文本度量）
        if (isIncrementMode) {
            // Accumulated numeric and text cells are written only after all rows are read, so each
            // cell receives its final sum or merged text once.
            if (!incrementAccumulator.isEmpty()) {
                writeAccumulatedDataToCellSet(cellSets, incrementAccumulator, crossDimensions, isMddx,
                        bizModel.isMultiAndNotExtModel(), measureToSrc, srcCode, injectSource);
            }
            if (!textAccumulator.isEmpty()) {
                writeTextAccumulatedDataToCellSet(cellSets, textAccumulator, crossDimensions, isMddx,
                        measureToSrc, srcCode, injectSource);
            }
        }

        // 若注入了源度量，在扩展属性中打上标记
        if (injectSource) {
            // The _srcInjected marker goes into the command's extended properties, and the map is
            // created when the command has none.
            if (info.getExtProperties() == null) {
                info.setExtProperties(new java.util.HashMap<>(2));
            }
            info.getExtProperties().put("_srcInjected", "1");
        }

        // Only the olapSave call is timed, and the log reports that cost together with the
        // returned count.
        long saveStart = System.currentTimeMillis();
        RdServiceFactory.olapSave(OlapSaveParameter.of(request.getCube(), request.getModelId(),
                info, cellSets, request.isMonitorDataStatus(), request.isHandleCurrency(), request.getTraceInfo()));
        long saveEnd = System.currentTimeMillis();
        log.info(String.format("MDDSaveServiceHelper.saveBizDataModel olapSave cost %dms, modelId=%d, cube=%s, rowCount=%d",
                saveEnd - saveStart, request.getModelId(), request.getCube(), count));

        return count;
    }

    /**
     * 构建增量模式的聚合 key
     */
    private static String buildIncrementKey(String[] crossDims, String measure) {
        // Appends each coordinate followed by '|', writing the text null for null members, then
        // appends the measure when one is given. Example: [A, B] with measure Amt gives A|B|Amt,
        // and with no measure gives A|B|. A null member therefore comes back as the string null
        // when the key is split.
        StringBuilder key = new StringBuilder();
        for (String dim : crossDims) {
            key.append(dim != null ? dim : "null").append("|");
        }
        if (measure != null) {
            key.append(measure);
        }
        return key.toString();
    }

    /**
     * 将增量聚合数据写入 cellSet
     */
    private static void writeAccumulatedDataToCellSet(CellSet cellSets,
                                                       Map<String, BigDecimal> accumulator,
                                                       List<String> crossDimensions,
                                                       boolean isMddx,
                                                       boolean isMultiAndNotExtModel,
                                                       Map<String, String> measureToSrc,
                                                       int srcCode,
                                                       boolean injectSource) {
        // Turns each summed key back into coordinates and writes its BigDecimal, plus the source
        // code for mapped MDD measures. Splitting with limit -1 keeps the trailing empty part, so
        // the last part is the measure name in MDD keys and empty in non-MDD keys; the copy takes
        // every part but the last. Example: A|B|Amt gives coordinates [A, B] and measure Amt,
        // while A|B|M1| gives [A, B, M1].
        for (Map.Entry<String, BigDecimal> entry : accumulator.entrySet()) {
            String key = entry.getKey();
            BigDecimal value = entry.getValue();

            // 解析 key，重建 crossDims
            String[] parts = key.split("\\|", -1);
            String[] crossDims = new String[crossDimensions.size()];
            System.arraycopy(parts, 0, crossDims, 0, Math.min(parts.length - 1, crossDims.length));

            if (isMddx) {
                // MDD 模式：最后一部分是度量维
                String measure = parts[parts.length - 1];
                cellSets.set(crossDims, measure, value);
                // 同步写入源度量值（与覆盖路径逻辑一致：value=null 时源度量值为 null）
                if (injectSource && measureToSrc != null) {
                    String src = measureToSrc.get(measure);
                    if (src != null) {
                        Object srcVal = (value == null) ? null : srcCode;
                        cellSets.set(crossDims, src, srcVal);
                    }
                }
            } else if (isMultiAndNotExtModel) {
                // 多度量非 MDD 模式：直接写入
                cellSets.set(crossDims, value);
            } else {
                // 非多度量模式：直接写入
                cellSets.set(crossDims, value);
            }
        }
    }

    /**
     * 文本度量聚合合并策略：非 null 优先保留原值；两个非 null 值不同时标记为冲突（写入 cellSet 时转 null）
     */
    private static void mergeTextValue(Map<String, Object> textAccumulator, String key, Object value) {
        // Merges one text value per cell. Example for one key: a then null keeps a; null then a
        // gives a; a then b marks TEXT_CONFLICT, which is later written as null and stays
        // conflicted even if a arrives again. Objects.equals compares values, so repeats of a keep
        // a.
        if (!textAccumulator.containsKey(key)) {
            textAccumulator.put(key, value);
            return;
        }
        Object existing = textAccumulator.get(key);
        if (existing == TEXT_CONFLICT) {
            return; // 已冲突，始终转 null
        }
        if (existing == null) {
            // 已存 null 时，来自非 null 值则覆盖（null 与非 null 不算冲突）
            if (value != null) {
                textAccumulator.put(key, value);
            }
        } else {
            // existing 为非 null
            if (value != null && !Objects.equals(existing, value)) {
                textAccumulator.put(key, TEXT_CONFLICT);
            }
            // value == null：保留 existing（非 null 优先）
        }
    }

    /**
     * 将文本度量增量聚合数据写入 cellSet，冲突标记在写入前置 null
     */
    private static void writeTextAccumulatedDataToCellSet(CellSet cellSets,
                                                           Map<String, Object> textAccumulator,
                                                           List<String> crossDimensions,
                                                           boolean isMddx,
                                                           Map<String, String> measureToSrc,
                                                           int srcCode,
                                                           boolean injectSource) {
        // Writes the merged text values, matching TEXT_CONFLICT by identity and replacing it with
        // null. Keys split the same way as numeric keys, and a null or conflicted MDD value also
        // nulls the mapped source measure.
        for (Map.Entry<String, Object> entry : textAccumulator.entrySet()) {
            String key = entry.getKey();
            Object value = (entry.getValue() == TEXT_CONFLICT) ? null : entry.getValue();

            String[] parts = key.split("\\|", -1);
            String[] crossDims = new String[crossDimensions.size()];
            System.arraycopy(parts, 0, crossDims, 0, Math.min(parts.length - 1, crossDims.length));

            if (isMddx) {
                String measure = parts[parts.length - 1];
                cellSets.set(crossDims, measure, value);
                if (injectSource && measureToSrc != null) {
                    String src = measureToSrc.get(measure);
                    if (src != null) {
                        Object srcVal = (value == null) ? null : srcCode;
                        cellSets.set(crossDims, src, srcVal);
                    }
                }
            } else {
                cellSets.set(crossDims, value);
            }
        }
    }

    // Delete
    public static int delete(BizDataModelCUDRequest request) {
        // Deletes by reading back the cells that match the request filters, re-checking each row
        // against those filters, and saving a CellSet in which those cells are null. Returns the
        // number of matched rows. Any failure is logged: EpbsDBException passes through, and other
        // exceptions become DEL_1000 with the same message.
        try {
            //查询对应的数据
            BizDataModelRequest queryRequest = new BizDataModelRequest(request.getModelId(), request.getBizModelId());
            queryRequest.buildSelectFieldByBlacklist(null);
            queryRequest.setFilters(request.getFilters());

            MDDQueryParam param = MDDQueryServiceHelper.buildConfig(queryRequest, null, queryRequest.getBizModel());
            OlapConnection conn = MDDQueryServiceHelper.getOlapConnection(queryRequest.getBizModel().getCube(), request.getModelId());

            HashSet<String> groupSet;
            // A null group from the query config becomes an empty set.
            if (null != param.getGroup()) {
                groupSet = new HashSet<>(param.getGroup());
            } else {
                groupSet = new HashSet<>(1);
            }
            SQLBuilder sql = BizModelQueryServiceHelper.buildSql(queryRequest.getBizModel().getCube(),
                    queryRequest.getTop(), queryRequest.getBizModel().isMultiAndNotExtModel(), param);
            // Numbers of dimensions flagged as metrics are handed to the reader together with the
            // filters.
            Set<String> measureFields = new HashSet<>();
            for (Object obj : queryRequest.getBizModel().getBizModelDimCollection()) {
                IBizModelDim dim = (IBizModelDim) obj;
                if (Boolean.TRUE.equals(dim.isMetric())) {
                    measureFields.add(dim.getNumber());
                }

            }
            MDResultSetReader mdResultSetReader = OlapServiceHelper.queryDataReaderWidthVirtualDim(sql, groupSet, conn, request.getFilters(),
                    measureFields);

            RowMeta srcRowMeta = queryRequest.buildSrcRowMeta(false);
            RowMetaPlus srcRowMetaPlus = RowMetaPlus.form(srcRowMeta);

            boolean isMddx = queryRequest.getBizModel().isMddx();
            List<String> measureDims = getMeasureDims(queryRequest.getBizModel());
            // When specific measures are requested, the model's measure list is narrowed to them
            // while keeping model order. Example: Measures.Amt and Qty match model measures Amt
            // and Qty, and a name the model lacks is dropped.
            if (CollectionUtils.isNotEmpty(request.getDelMeasures())) {
                // 按纯度量名（去掉 Measures. 前缀）交集筛选要删除的度量
                Set<String> delPureNames = new HashSet<>(request.getDelMeasures().size());
                for (String m : request.getDelMeasures()) {
                    delPureNames.add(m.startsWith("Measures.") ? m.substring("Measures.".length()) : m);
                }
                measureDims = measureDims.stream().filter(delPureNames::contains).collect(Collectors.toList());
            }

            // Cross dimensions are the source-meta fields minus the non-coordinate keys: in MDD
            // the measures, Metric and MEASURE_KEY; otherwise only MEASURE_KEY, so Metric stays a
            // coordinate.
            Set<String> noDimKeys = getNoDimKeys(measureDims, isMddx);
            List<String> crossDimensions = new ArrayList<>(srcRowMeta.getFieldCount());
            for (Field f : srcRowMeta.getFields()) {
                if (!noDimKeys.contains(f.getName())) {
                    crossDimensions.add(f.getName());
                }
            }
            SaveCommandInfo info = new SaveCommandInfo();
            info.addDimensions(crossDimensions.toArray(new String[0]));
            int dimSize = crossDimensions.size();

            // 源度量处理：
            // MDD 路径：把 cube 中存在的对应源度量加入 srcMeasureDims，同步清空源度量值
            // 非 MDD 路径：cube 存在 MeasureKey 对应的源度量时，同时清空 MeasureKey 和该源度量
            Set<String> existingSrcMeasures = getCubeSourceMeasures(request.getModelId(), request.getCube());
            boolean hasSrcMeasure;
            String srcMeasureName;
            List<String> srcMeasureDims;
            CellSet cellSets;
            // MDD: the CellSet holds the selected measures plus their source measures that exist
            // in the cube. Non-MDD: it holds MEASURE_KEY, plus MEASURE_KEY's source measure when
            // the cube has it; otherwise buildCellSet gives the single MEASURE_KEY column.
            if (isMddx) {
                hasSrcMeasure = false;
                srcMeasureName = null;
                // 找出 cube 内存在的源度量
                srcMeasureDims = new ArrayList<>(measureDims.size());
                for (String measure : measureDims) {
                    String src = FacTabFieldDefEnum.getSourceMeasureName(measure);
                    if (existingSrcMeasures.contains(src)) {
                        srcMeasureDims.add(src);
                    }
                }
                List<String> allMeasures = new ArrayList<>(measureDims.size() + srcMeasureDims.size());
                allMeasures.addAll(measureDims);
                allMeasures.addAll(srcMeasureDims);
                String[] measures = allMeasures.toArray(new String[0]);
                info.setMeasures(measures);
                cellSets = new CellSet(crossDimensions.toArray(new String[0]), measures);
            } else {
                srcMeasureDims = Collections.emptyList();
                srcMeasureName = FacTabFieldDefEnum.getSourceMeasureName(DimConstant.MEASURE_KEY);
                hasSrcMeasure = existingSrcMeasures.contains(srcMeasureName);
                if (hasSrcMeasure) {
                    info.setMeasures(new String[]{DimConstant.MEASURE_KEY, srcMeasureName});
                    cellSets = new CellSet(crossDimensions.toArray(new String[0]), new String[]{DimConstant.MEASURE_KEY, srcMeasureName});
                } else {
                    cellSets = buildCellSet(info, crossDimensions, measureDims, isMddx);
                }
            }

            int count = 0;
            boolean emptyFilter = CollectionUtils.isEmpty(queryRequest.getFilters());
            while (true) {
                kd.epm.epbs.business.olap.bean.Row row = mdResultSetReader.nextAndReturn();
                if (null == row) {
                    break;
                }

                // values mirrors the source meta for filtering, with the text NULL for columns the
                // reader lacks. crossDims takes only the coordinate fields, in the same order as
                // crossDimensions.
                Object[] values = new Object[srcRowMeta.getFieldCount()];
                String[] crossDims = new String[dimSize];

                int k = 0;
                for (int i = 0; i < srcRowMeta.getFieldCount(); i++) {
                    if (!noDimKeys.contains(srcRowMeta.getFieldName(i))) {
                        crossDims[k++] = row.getString(srcRowMeta.getFieldName(i));
                    }

                    int colIndex = row.getColIndex(srcRowMeta.getFieldName(i));
                    if (colIndex >= 0) {
                        values[i] = row.getValue(colIndex);
                    } else {
                        values[i] = "NULL";
                    }
                }

                // 再次按过滤条件过滤
                if (DataSetRowUtil.filter(values, queryRequest.getFilters(), srcRowMetaPlus, emptyFilter)) {
                    // Only rows passing this second filter are counted and cleared; the reader's
                    // result alone does not decide.
                    ++count;

                    // Clearing writes null. MDD clears each selected measure and its source. A
                    // non-MDD cube that has the source clears MEASURE_KEY and that source;
                    // otherwise the single default column is cleared.
                    if (isMddx) {
                        measureDims.forEach(measure -> cellSets.set(crossDims, measure, null));
                        // 同步清空源度量值
                        srcMeasureDims.forEach(src -> cellSets.set(crossDims, src, null));
                    } else if (hasSrcMeasure) {
                        // 同时清空 MeasureKey 和对应源度量的单元格
                        cellSets.set(crossDims, DimConstant.MEASURE_KEY, null);
                        cellSets.set(crossDims, srcMeasureName, null);
                    } else {
                        cellSets.set(crossDims, null);
                    }

                }
            }
            // The CellSet is saved even when no row matched, and the call is timed for the log.
            long deleteStart = System.currentTimeMillis();
            OlapServiceHelper.saveData(request.getCube(), request.getModelId(), info, cellSets,
                    request.isMonitorDataStatus(), request.isHandleCurrency(), request.getTraceInfo());
            log.info(String.format("MDDSaveServiceHelper.delete saveData cost %dms, modelId=%d, cube=%s, rowCount=%d",
                    System.currentTimeMillis() - deleteStart, request.getModelId(), request.getCube(), count));
            return count;

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            if (e instanceof EpbsDBException) {
                throw (EpbsDBException) e;
            } else {
                throw new EpbsDBException(DataEngineErrorCode.DEL_1000, e.getMessage());
            }
        }
    }

    /**
     * Deletes directly by dimension filters without reading data first. Each filter must name an
     * existing non-metric dimension, or SAVE_1000 is thrown. like, not like and ilike filters go
     * to deleteData as native filters, and the others are merged per dimension into the SQL
     * builder. Returns the number of measure names sent for deletion, not a row count.
     */
    public static int deleteFast(BizDataModelCUDRequest request) {
        BizModelBean bizModel = request.getBizModel();

        // 处理模糊查询
        QFilterUtil.mddLikeQFilters(request.getFilters(), bizModel, true);

        // 构建删除的条件
        CalculateSQLBuilder sqlBuilder = new CalculateSQLBuilder(bizModel.getCube());
        sqlBuilder.setModelId(request.getModelId());

        Map<String, IBizModelDim> bizModelDimMap = bizModel.getBizModelDimMap();
        List<QFilter> nativeLikeFilters = new ArrayList<>();
        boolean matchesNothing = false;
        // 构建维度过滤条件
        for (QFilter filter : request.getFilters()) {
            IBizModelDim bizModelDim = bizModelDimMap.get(filter.getProperty());
            if (bizModelDim == null || bizModelDim.isMetric()) {
                throw new EpbsDBException(DataEngineErrorCode.SAVE_1000, "The dimension set by the filter is invalid.");
            }
            String dimNumber = filter.getProperty();
            String cp = filter.getCP();
            if ("like".equals(cp) || "not like".equals(cp) || "ilike".equals(cp)) {
                nativeLikeFilters.add(filter);
                continue;
            }
            // Values are normalized through convertValue; for example, a Date filter value becomes
            // text in DATE_FORMAT and a null becomes NULL. Several filters on one dimension go
            // through mergeOrAddFilter.
            String[] values = toFilterValues(filter);
            // A filter whose value list is empty matches no member, so nothing is deleted.
            if (values.length > 0) {
                sqlBuilder.mergeOrAddFilter(dimNumber, new HashSet<>(Arrays.asList(values)));
            } else {
                matchesNothing = true;
            }
        }
        // This check runs only after every filter has been validated, so an invalid dimension
        // still throws even when another filter matches nothing.
        if (matchesNothing) {
            return 0;
        }

        // 删除度量时同步清空 Cube 中存在的源度量
        Set<String> existingSrcMeasures = getCubeSourceMeasures(request.getModelId(), bizModel.getCube());

        // 构建删除的度量
        Set<String> measures;
        // Requested measures keep their own naming, and in MDD each added source name uses the
        // same style. Example: Measures.Amt adds Measures.<Amt's source> and Amt adds the bare
        // source name, when the cube has that source. Names that are already source measures add
        // nothing.
        if (CollectionUtils.isNotEmpty(request.getDelMeasures())) {
            // 按传入的度量名下发删除
            measures = new HashSet<>(request.getDelMeasures());
            // MDD 模式：同步把对应的源度量名补入 measures
            if (bizModel.isMddx()) {
                Set<String> srcAdditions = new HashSet<>(measures.size());
                for (String m : measures) {
                    String pure = m.startsWith("Measures.") ? m.substring("Measures.".length()) : m;
                    if (FacTabFieldDefEnum.isSourceMeasure(pure)) {
                        continue;
                    }
                    String srcName = FacTabFieldDefEnum.getSourceMeasureName(pure);
                    if (existingSrcMeasures.contains(srcName)) {
                        srcAdditions.add(m.startsWith("Measures.") ? ("Measures." + srcName) : srcName);
                    }
                }
                measures.addAll(srcAdditions);
            }
        } else if (bizModel.isMddx()){
            // Without a request list, MDD deletes every enabled metric as Measures.name, plus its
            // source measure when the cube has one.
            measures = new HashSet<>(16);
            for (Map.Entry<String, IBizModelDim> e : bizModelDimMap.entrySet()) {
                if (e.getValue().getEnable() && e.getValue().isMetric()) {
                    measures.add("Measures." + e.getKey());
                    // MDD 模式：同步清空对应的源度量
                    String srcName = FacTabFieldDefEnum.getSourceMeasureName(e.getKey());
                    if (existingSrcMeasures.contains(srcName)) {
                        measures.add("Measures." + srcName);
                    }
                }
            }
        } else if (bizModel.isMultiAndNotExtModel()) {
            // Multi-measure non-MDD models keep their values in MEASURE_KEY alone.
            measures = new HashSet<>(2);
            measures.add(DimConstant.MEASURE_KEY);
        } else {
            // Other non-MDD models address each enabled metric as Metric@name, plus MEASURE_KEY's
            // source measure when the cube has it.
            measures = new HashSet<>(16);
            for (Map.Entry<String, IBizModelDim> e : bizModelDimMap.entrySet()) {
                if (e.getValue().getEnable() && e.getValue().isMetric()) {
                    measures.add("Metric@" + e.getKey());
                }
            }
            // 补充 MeasureKey 对应的源度量
            String srcName = FacTabFieldDefEnum.getSourceMeasureName(DimConstant.MEASURE_KEY);
            if (existingSrcMeasures.contains(srcName)) {
                measures.add("Measures." + srcName);
            }
        }
        long deleteFastStart = System.currentTimeMillis();
        // The boolean argument is true only for multi-measure models that are not MDD.
        OlapServiceHelper.deleteData(sqlBuilder, measures, bizModel.isMultiAndNotExtModel() && !bizModel.isMddx(), nativeLikeFilters);

        // 多度量模型（非 MDD）：再单独清一次 MeasureKey 对应的源度量，失败仅记录日志
        String mddSrcName = FacTabFieldDefEnum.getSourceMeasureName(DimConstant.MEASURE_KEY);
        // For multi-measure models whose cube has MEASURE_KEY's source, a second deleteData with
        // the same filters clears that source. A failure there is only logged, and the method
        // still returns normally.
        if (bizModel.isMultiAndNotExtModel() && existingSrcMeasures.contains(mddSrcName)) {
            try {
                Set<String> srcMeasures = Collections.singleton("Measures." + mddSrcName);
                OlapServiceHelper.deleteData(sqlBuilder, srcMeasures, false, nativeLikeFilters);
            } catch (Exception e) {
                log.warn("Clear source measure failed in MDD deleteFast, cube=" + bizModel.getCube(), e);
            }
        }
        log.info(String.format("MDDSaveServiceHelper.deleteFast deleteData cost %dms, modelId=%d, cube=%s",
                System.currentTimeMillis() - deleteFastStart, request.getModelId(), bizModel.getCube()));
        return measures.size();
    }

    /**
     * Turns a filter value into member strings. A Collection or an object array yields one string
     * per element; anything else, null included, yields a one-element array. An empty collection
     * therefore yields an empty array.
     */
    private static String[] toFilterValues(QFilter filter) {
        Object value = filter.getValue();
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream()
                    .map(MDDSaveServiceHelper::convertValue)
                    .toArray(String[]::new);
        }
        if (value != null && value.getClass().isArray()) {
            return Arrays.stream((Object[]) value)
                    .map(MDDSaveServiceHelper::convertValue)
                    .toArray(String[]::new);
        }
        return new String[]{convertValue(value)};
    }

    /**
     * Example: null gives NULL, and a Date is formatted with DATE_FORMAT. A string that D.toDate
     * turns into a non-null Date is reformatted the same way, and any other value keeps the text
     * from DataSetRowUtil.s.
     */
    private static String convertValue(Object v) {
        if (v == null) {
            return "NULL";
        }
        if (v instanceof Date) {
            return D.format((Date)v, DATE_FORMAT);
        }

        String s = DataSetRowUtil.s(v);
        Date date = D.toDate(s);
        if (date != null) {
            return D.format(date, DATE_FORMAT);
        }
        return s;
    }

    /**
     * Builds the relational save payload. Metadata comes from the request RowMeta field names, and
     * trace fields are copied when trace info exists. Each request row becomes an RdRow through
     * buildRow, with no fields to clear.
     */
    public static RdSaveComInfo getSimpleRdSaveComInfo(BizDataModelCUDRequest request) {
        RowMeta rowMeta = request.getRowMeta();
        RdResultSetMetaData rdResultSetMetaData = RdRow.buildMetaData(Arrays.asList(rowMeta.getFieldNames()));
        RdSaveComInfo rdSaveComInfo = new RdSaveComInfo(request.getModelId(), request.getBizModelId());
        if (request.getTraceInfo() != null) {
            rdSaveComInfo.setEventTypeEnum(request.getTraceInfo().getEventType());
            rdSaveComInfo.setSourceId(request.getTraceInfo().getSourceId());
            rdSaveComInfo.setOpName(request.getTraceInfo().getOpName());
            rdSaveComInfo.setOpDesc(request.getTraceInfo().getOpDesc());
            rdSaveComInfo.setUpdateFieldMap(request.getTraceInfo().getUpdateFieldMap());
        }

        List<RdRow> rdRows = new ArrayList<>();
        request.getRows().forEach(row -> {
            rdRows.add(buildRow(row, rowMeta, rdResultSetMetaData, null));
        });
        rdSaveComInfo.setRdRows(rdRows);
        return rdSaveComInfo;
    }

    /**
     * Copies each field into an RdRow in RowMeta order. Fields in delList become null, and date
     * fields go through OlapDateUtils.getDate, becoming null on a parse error. The first field
     * matched by isPkKey sets the row's id when its value is non-null. If every other value is
     * null or the text NULL, a key-only row from RdRow.buildRow is returned instead, with pkIndex
     * 0 when a key field was found and -1 otherwise.
     */
    public static RdRow buildRow(Row row, RowMeta rowMeta, RdResultSetMetaData rdResultSetMetaData, Set<String> delList) {
        RdRow rdRow = new RdRow(rdResultSetMetaData);
        boolean findPk = false;
        boolean isNull = true;
        int pkIndex = -1;
        Object pkValue = null;
        for (Field field : rowMeta.getFields()) {
            Object value;
            if (CollectionUtils.isNotEmpty(delList) && delList.contains(field.getName())) {
                value = null;
            } else {
                if (DataType.DateType.equals(field.getDataType())) {
                    try {
                        value = OlapDateUtils.getDate(row.get(field.getName()));
                    } catch (ParseException e) {
                        value = null;
                    }
                } else {
                    value = row.get(field.getName());
                }
            }
            rdRow.addValue(value);
            if (!findPk && isPkKey(field)) {
                pkIndex++;
                findPk = true;
                pkValue = value;
                if (null != pkValue) {
                    rdRow.setPkId(D.l(pkValue));
                }
            } else {
                if (isNull) {
                    isNull = null == value || "NULL".equals(value);
                }
            }
        }
        if (isNull) {
            return RdRow.buildRow(rdResultSetMetaData, D.l(pkValue), pkIndex);
        } else {
            return rdRow;
        }
    }

    /**
     * Clears the whole cube through a repair metadata command with ClearAll set to true; no
     * filters or measures are involved. Any failure is logged and rethrown as DEL_1001.
     */
    public static void truncate(BizDataModelCUDRequest request) {
        try {
            OlapConnection conn = MDDQueryServiceHelper.getOlapConnection(request.getBizModel().getCube(), request.getModelId());

            MetadataCommandInfo commandInfo = new MetadataCommandInfo();
            commandInfo.setName(request.getBizModel().getCube());
            commandInfo.setMetadataType(MetadataTypes.Cube);
            commandInfo.setAction(CommandTypes.repair);
            commandInfo.getProperties()
                    .set("ClearAll", "true");
            OlapCommand command = new OlapCommand(conn, commandInfo);
            long truncateStart = System.currentTimeMillis();
            command.updateMetadata();
            log.info(String.format("MDDSaveServiceHelper.truncate cost %dms, modelId=%d, cube=%s",
                    System.currentTimeMillis() - truncateStart, request.getModelId(), request.getBizModel().getCube()));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new EpbsDBException(DataEngineErrorCode.DEL_1001, e.getMessage());
        }
    }

    /**
     * Merge takes the same path as a save, so the increment flag and the row-grouping rules apply
     * unchanged.
     */
    public static int merge(BizDataModelCUDRequest request) {
        return saveBizDataModel(request);
    }

    /**
     * A field is a primary key when its name or alias equals any entry of EPDMConstant.PK_KEYS,
     * ignoring case.
     */
    private static boolean isPkKey(Field field) {
        for (String id : EPDMConstant.PK_KEYS) {
            if (field.getName().equalsIgnoreCase(id) || field.getAlias().equalsIgnoreCase(id)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reads the extended-dimension value by field name and normalizes it with the overload below.
     */
    public static String handleExtDimMember(Row row, String exdDim) {
        Object original = row.get(exdDim);

        return handleExtDimMember(original);
    }

    /**
     * Normalizes an extended-dimension member to text. Null or empty text becomes NULL, a Date
     * goes through OlapDateUtils.parseOlapDate, and a BigDecimal loses trailing zeros in plain
     * notation. Example: 1.500 gives 1.5 and 100.00 gives 100, so equal numbers map to one member.
     */
    public static String handleExtDimMember(Object original) {
        if (original == null) {
            return "NULL";
        }
        if (original instanceof java.util.Date) {
            return OlapDateUtils.parseOlapDate((java.util.Date) original);

        } else if (original instanceof BigDecimal) {
            return ((BigDecimal) original).stripTrailingZeros().toPlainString();

        } else {
            return StringUtils.isEmpty(original.toString()) ? "NULL" : original.toString();
        }
    }

    /**
     * Only dates are converted, into the same text form used for extended members; other values,
     * null included, pass through unchanged.
     */
    private static Object handleMeasureValue(Object original) {
        return (original instanceof java.util.Date) ? OlapDateUtils.parseOlapDate((java.util.Date) original) : original;
    }

    /**
     * Sets the command's measures and creates a CellSet with the same column list, so the two stay
     * aligned. Non-MDD uses the single MEASURE_KEY column, and MDD uses one column per given
     * measure. Coordinates follow the crossDimensions order.
     */
    public static CellSet buildCellSet(SaveCommandInfo info, List<String> crossDimensions, List<String> measureDims,
                                        boolean isMddx) {
        CellSet cellSets;
        if (!isMddx) {
            info.setMeasures(new String[]{DimConstant.MEASURE_KEY});
            cellSets = new CellSet(crossDimensions.toArray(new String[0]), new String[]{DimConstant.MEASURE_KEY});
        } else {
            String[] measures = measureDims.toArray(new String[0]);
            info.setMeasures(measures);
            cellSets = new CellSet(crossDimensions.toArray(new String[0]), measures);
        }
        return cellSets;
    }

    /**
     * 从 cube 的度量中取出所有源度量，获取失败时返回空集合
     */
    private static java.util.Set<String> getCubeSourceMeasures(long modelId, String cube) {
        // Filters the cube's measures down to source measures. Because any failure yields an empty
        // set, callers then skip source injection and source clearing instead of failing.
        try {
            java.util.Set<String> allMeasures = OlapServiceHelper.getCubeMeasures(modelId, cube);
            java.util.Set<String> srcMeasures = new java.util.HashSet<>(4);
            for (String m : allMeasures) {
                if (FacTabFieldDefEnum.isSourceMeasure(m)) {
                    srcMeasures.add(m);
                }
            }
            return srcMeasures;
        } catch (Exception e) {
            log.warn("getCubeSourceMeasures failed, cube=" + cube, e);
            return java.util.Collections.emptySet();
        }
    }

    /**
     * Returns the enabled measure dimensions in model-map order; delete uses it to choose the
     * cells to clear.
     */
    public static List<String> getMeasureDims(BizModelBean bizModel) {
        return bizModel.getBizModelDimMap().entrySet().stream()
                .filter(entry -> entry.getValue().getEnable() && entry.getValue().getMdDimType() == MDDimTypeEnum.MEASURE)
                .map(entry -> entry.getKey()).collect(Collectors.toList());
    }

    /**
     * Returns the field names that delete does not treat as coordinates: in MDD the measures plus
     * Metric and MEASURE_KEY, otherwise MEASURE_KEY alone. The non-MDD result is an immutable
     * singleton.
     */
    protected static Set<String> getNoDimKeys(List<String> measureDims, boolean isMddx) {
        Set<String> noDimKeys;
        if (isMddx) {
            noDimKeys = new HashSet<>(measureDims);
            noDimKeys.add("Metric");
            noDimKeys.add(DimConstant.MEASURE_KEY);
        } else {
            noDimKeys = Collections.singleton(DimConstant.MEASURE_KEY);
        }
        return noDimKeys;
    }
}
