/*
 * Resolves formulas of the V kind, where the first parameter names a business model and the rest
 * give dimension members, conditions, group fields or a return field. initFormula numbers each
 * model's dimensions and completes every formula with default members: the org on the main
 * dimension, the common dimensions, the org's currency and a process chosen by whether the org is
 * a leaf. execCalculate sorts parameters into dimension order and merges formulas into one query
 * per multi-dimensional model and one per relation or extension key. It runs all queries on a
 * shared pool writing into one concurrent map, then lets each formula fill back its value from
 * that map.
 */
package kd.epm.epbs.business.formula.calculate;

import com.google.common.collect.LinkedHashMultimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.formula.calculate.annotation.CalculateHandle;
import kd.epm.epbs.business.formula.model.CalCommonDim;
import kd.epm.epbs.business.formula.model.Formula;
import kd.epm.epbs.business.formula.param.ParamItem;
import kd.epm.epbs.business.model.bizmodel.BizModelMemberServiceHelper;
import kd.epm.epbs.business.model.bizmodel.MemberDataType;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.mservice.helper.BizModelQueryServiceHelper;
import kd.epm.epbs.business.rules.enums.FieldConditionEnum;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.business.rules.support.formulas.VFormula;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.ProcessPreMemberEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.thread.ThreadPoolService;
import kd.epm.epbs.common.thread.define.EpbsThreadPoolDefEnum;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/**
 * Marked as the handler for value V; the formulas it receives are VFormula instances.
 */
@CalculateHandle(value = "V")
public class VCalculate extends AbstractCalculate<VFormula> {

    protected Map<String, String> dimNumMap = new HashMap<>(16);
    /**
     * Model number with quotes stripped, mapped to each dimension number and its 1-based position
     * in the model's dimension collection; written by initDimOrderMap and read by
     * sortFormulaParamList.
     */
    private Map<String, Map<String, Integer>> dimOrderMap = new HashMap<>(16);
    protected List<String> userDefinedDim = new ArrayList<>(10);

    public VCalculate() {
    }

    @Override
    protected void initFormula() {
        // initDimOrderMap reads only the first parameter of each original formula, while
        // handleDefaultParamVal appends default members to the same parameter lists.
        initDimOrderMap();//提前取维度
        handleDefaultParamVal();
    }

    /**
     * For each original formula, collects the dimensions already given as dim.member pairs so
     * fillDefaultParamItem appends only the missing ones; parameters that do not split into
     * exactly two parts are not counted.
     */
    private void handleDefaultParamVal() {

        for (Formula f : originalFormulas) {
            Map<String, String> dim2member = new HashMap<>();
            // Empty parameters are removed even from formulas that already carry an exception,
            // which are then skipped.
            f.getParamList().removeIf(p -> StringUtils.isEmpty(p.toString()));
            if (f.hasException()) {
                continue;
            }

            for (ParamItem item : f.getParamList()) {
                String[] splitArr = RuleUtil.splitStr(item.toString());
                if (splitArr.length == 2) {
                    dim2member.put(splitArr[0], splitArr[1]);
                }
            }

            fillDefaultParamItem(dim2member.keySet(), f);
        }
    }

    /**
     * Appends a member for the main dimension and for every common dimension not already in
     * dimKeys, then rewrites the Currency and Process parameters in place.
     */
    public void fillDefaultParamItem(Set<String> dimKeys, Formula f) {
        String mainDim = (String) _ctx.getProperty("mainDim");
        if (!dimKeys.contains(mainDim)) {
            // The main dimension defaults to the context org, so a formula without it is read for
            // the org being calculated.
            f.getParamList().add(new ParamItem(mainDim + "." + _ctx.getOrg()));
        }

        for (CalCommonDim commonDim : _ctx.getCalCommonDims()) {
            if (!dimKeys.contains(commonDim.getDimNum())) {
                f.getParamList().add(new ParamItem(commonDim.getDimNum() + "." + commonDim.getMember().getNumber()));
            }
        }

        String cur = "";
        String pro = "";
        // The org's member bean from the main dimension cache supplies both the default currency
        // and the leaf flag used below.
        EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(_ctx.getModelId().longValue(), mainDim);
        MemberBean orgMemBean = epbsMemberCache.getMember(_ctx.getOrgId());
        // Each parameter is scanned, so if several Currency or Process parameters match, the last
        // one decides cur and pro.
        for (ParamItem paramItem : f.getParamList()) {
            //组织的默认币种
            if (paramItem.toString().contains(".") &&
                    paramItem.toString().split("\\.")[0].equals(DimTypeEnum.Currency.name()) &&
                    paramItem.toString().split("\\.")[1].equals("DC")) {
                // A Currency member of DC means the org's default currency; for example
                // Currency.DC becomes Currency plus the org's currency number.
                cur = orgMemBean.getDefCurrencyBean().getNumber();
            }

            //预置流程成员按组织是否末级取实际流程
            if (paramItem.toString().contains(".") && paramItem.toString().split("\\.")[0].equals(DimTypeEnum.Process.name())) {

                // A Process parameter always sets pro, so even a plain member is removed and
                // re-added at the end of the list below.
                pro = paramItem.toString().split("\\.")[1];
                if (!DimTypeEnum.Process.name().equals(pro)) {
                    // valueOf needs the member to be a constant name of ProcessPreMemberEnum; any
                    // other member makes it throw IllegalArgumentException.
                    ProcessPreMemberEnum processPreMemberEnum = ProcessPreMemberEnum.valueOf(pro);
                    switch (processPreMemberEnum) {
                        case ERPT:
                            // Leaf orgs map ERPT to RPT and other orgs to CRPT; the two cases
                            // below follow the same leaf rule with their own pairs.
                            pro = orgMemBean.isLeaf() ? ProcessPreMemberEnum.RPT.getNumber() : ProcessPreMemberEnum.CRPT.getNumber();
                            break;
                        case EIRPT:
                            pro = orgMemBean.isLeaf() ? ProcessPreMemberEnum.IRPT.getNumber() : ProcessPreMemberEnum.CC.getNumber();
                            break;
                        case ERADJ:
                            pro = orgMemBean.isLeaf() ? ProcessPreMemberEnum.RADJ.getNumber() : ProcessPreMemberEnum.CADJ.getNumber();
                            break;
                        // Other preset members keep their own number.
                        default:
                            break;
                    }
                }
            }
        }

        // Every Currency parameter is dropped and a single one appended, so the list ends up with
        // exactly one Currency entry at its end until the params are sorted.
        if (!cur.isEmpty()) {
            f.getParamList().removeIf(paramItem -> paramItem.toString().contains(".") &&
                    paramItem.toString().split("\\.")[0].equals(DimTypeEnum.Currency.name()));
            f.getParamList().add(new ParamItem(DimTypeEnum.Currency.name() + "." + cur));
        }

        // Same replacement for Process: all Process entries are dropped and one resolved entry is
        // appended.
        if (!pro.isEmpty()) {
            f.getParamList().removeIf(paramItem -> paramItem.toString().contains(".") &&
                    paramItem.toString().split("\\.")[0].equals(DimTypeEnum.Process.name()));
            f.getParamList().add(new ParamItem(DimTypeEnum.Process.name() + "." + pro));
        }
    }

    /**
     * Sorts params, merges formulas into shared queries, runs them in parallel and fills results
     * back into the formulas.
     */
    @Override
    public void execCalculate(List<VFormula> formulas) {
        if (formulas.isEmpty()) {
            return;
        }
        // Sorting makes the insertion order of dimensions, and therefore the group-by order and
        // result keys built later, follow the model's dimension order.
        sortFormulaParamList(formulas);
        // Model number mapped to dimension and the distinct members asked for across all formulas
        // of that model, giving one grouped query per model.
        Map<String, LinkedHashMultimap<String, String>> olapMap = new HashMap<>(16);//分维
        // Key of model, conditions and group fields mapped to the return fields of every formula
        // sharing that key.
        Map<String, List<String>> relaMap = new HashMap<>(16);//非分维
        List<VFormula> resultFormula = new ArrayList<>();
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(_ctx.getModelId());

        formulas.iterator().forEachRemaining(e -> {
            // Formulas with an exception message get no query and are not filled back.
            if (StringUtils.isEmpty(e.getExceptionMsg())) {//无异常情况下
                String dataModel = e.getParamList().get(0).toString();
                BizModelBean bizModel = modelCache.getBizModelByNum(dataModel);
                if (bizModel.isMultiAndNotExtModel()) {//分维度取数
                    // getOrDefault does not insert, so the i == 0 step below is what registers a
                    // new multimap in olapMap.
                    LinkedHashMultimap<String, String> dim2MembMap = olapMap.getOrDefault(dataModel, LinkedHashMultimap.create());
                    for (int i = 0; i < e.getParamList().size(); i++) {
                        if (i == 0) {
                            olapMap.put(dataModel, dim2MembMap);
                        } else {
                            // LinkedHashMultimap drops duplicate pairs and keeps insertion order;
                            // two formulas with Account.A1 and Account.A2 give Account mapped to
                            // A1 and A2.
                            String[] arrays = RuleUtil.splitStr(e.getParamList().get(i).toString());
                            if (arrays.length == 2) {
                                dim2MembMap.put(arrays[0], arrays[1]);
                            }
                        }
                    }
                } else if (bizModel.isRelationModel() || bizModel.isExtMultiModel()) {//关联模型 扩展模型
                    StringJoiner groupJoiner = new StringJoiner(",");
                    StringJoiner conditionKey = new StringJoiner(",");
                    String field = "";
                    // Parameters with @ are group fields (name before the @), parameters with a
                    // dot are conditions, and any other parameter is the return field, the last
                    // one winning.
                    for (int i = 1; i < e.getParamList().size(); i++) {
                        String paramStr = e.getParamList().get(i).toString();
                        if (paramStr.contains("@")) {//分组字段
                            groupJoiner.add(paramStr.split("@")[0]);//关联模型、扩展模型取字段名
                        } else if (paramStr.contains(".")) {
                            conditionKey.add(paramStr);
                        } else {
                            field = paramStr;//返回字段
                        }
                    }
                    // For example model Sales, condition Org.O1 and group Region give
                    // Sales|Org.O1|Region; formulas with equal keys share one query and each adds
                    // its field.
                    String key = bizModel.getNumber() + "|" + conditionKey + "|" + groupJoiner;
                    relaMap.computeIfAbsent(key, k -> new ArrayList<>(10));
                    relaMap.get(key).add(field);
                }
                // Formulas on models of any other kind are still filled back, though no query
                // writes values for them.
                resultFormula.add(e);
            }
        });

        //批量执行
        Map<String, Object> result = new ConcurrentHashMap<>(16);
        List<Runnable> batchTasks = new ArrayList<>(16);
        for (Map.Entry<String, LinkedHashMultimap<String, String>> entry : olapMap.entrySet()) {
            batchTasks.add(() -> taskOlapContent(entry, modelCache, result));
        }
        for (Map.Entry<String, List<String>> entry : relaMap.entrySet()) {
            batchTasks.add(() -> taskRelationOrExtContent(entry, modelCache, result));
        }
        // Fill-back reads result right after this call, so it depends on the call waiting for
        // every task.
        ThreadPoolService.getInstance(EpbsThreadPoolDefEnum.EPBS_COMMON).batchExecute4Await(batchTasks);
        //回代
        resultFormula.forEach(f -> f.fillBack(result));
    }


    /**
     * Queries one relation or extension model for every return field that shares the given key and
     * stores each value under key|group values|field.
     */
    public void taskRelationOrExtContent(Map.Entry<String, List<String>> entry, EpbsModelCache modelCache, Map<String, Object> result) {
        // The limit of 3 keeps empty trailing parts: Sales|| splits into Sales, empty, empty,
        // where a plain split would drop them and break the index reads.
        String[] splits = entry.getKey().split("\\|", 3);
        String bizModel = splits[0];
        String conditionKey = splits[1];
        String groups = splits[2];
        BizModelBean bizModelBean = modelCache.getBizModelByNum(bizModel);
        BizDataModelRequest bizDataModelRequest = new BizDataModelRequest(modelCache.getModel().getId(), bizModelBean.getId());
        boolean needSum = !groups.isEmpty();
        List<String> metrics = entry.getValue().stream().distinct().collect(Collectors.toList());
        List<BizDataModelRequest.SelectField> selects = new ArrayList<>(10);

        // With group fields the query selects those fields plus SUM of each return field, grouped
        // by the group fields.
        if (needSum) {
            StringJoiner groupJoiner = new StringJoiner(",");
            for (String groupName : groups.split(",")) {
                BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField();
                selectField.setName(groupName);
                groupJoiner.add(groupName);
                selects.add(selectField);
            }
            selects.addAll(metrics.stream().distinct().map(fieldNumber -> {
                BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField();
                selectField.setName(fieldNumber);
                selectField.setFunc("SUM");
                return selectField;
            }).collect(Collectors.toList()));
            bizDataModelRequest.setGroup(groupJoiner.toString());
        } else {
            // Without group fields every field from a domain is selected plainly, together with
            // the return fields.
            for (BizModelFieldBean fieldBean : bizModelBean.getBizModelFieldMap().values()) {//填Select
                if (fieldBean.isFromDomain()) {
                    BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField();
                    selectField.setName(fieldBean.getNumber());
                    selects.add(selectField);
                }
            }
            selects.addAll(metrics.stream().distinct().map(fieldNumber -> {
                BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField();
                selectField.setName(fieldNumber);
                return selectField;
            }).collect(Collectors.toList()));
            if (StringUtils.isNotEmpty(modelCache.getModel().getNumber())) {
                bizDataModelRequest.buildSelectFieldByWhitelist(null);
            }
        }
        bizDataModelRequest.setSelects(selects);
        // The selected names are passed so that extension models do not get an ALL filter on
        // fields the query returns.
        bizDataModelRequest.setFilters(getQFilterByConditionKey(bizModelBean, conditionKey,
                selects.stream().map(BizDataModelRequest.SelectField::getName).collect(Collectors.toSet())));
        BizDataModelResponse bizDataModelResponse = BizModelQueryServiceHelper.query(bizDataModelRequest);
        try {
            // A failed response is thrown into the catch below, which only logs it, so no values
            // are written for this key.
            if (!bizDataModelResponse.isSuccess()) {
                throw new KDBizException(bizDataModelResponse.getMessage());
            }
            BizResultDataSet data = bizDataModelResponse.getData();
            while (data.hasNext()) {
                Row row = data.next();
                // Group values are joined by commas in group order; for key Sales|Org.O1|Region,
                // region East and field Amount the result key is Sales|Org.O1|Region|East|Amount.
                if (StringUtils.isNotEmpty(groups)) {
                    String[] groupField = groups.split(",");
                    StringJoiner sj = new StringJoiner(",");
                    for (String field : groupField) {
                        sj.add(row.get(field).toString());
                    }

                    for (String metric : metrics) {
                        String key = entry.getKey() + "|" + sj + "|" + metric;
                        Object value = row.get(metric) == null ? BigDecimal.ZERO : row.get(metric);
                        // BigDecimal values with the same key are added up and nulls count as
                        // zero; any other type is overwritten by the last row.
                        if (value instanceof BigDecimal) {//金额字段按key累加
                            BigDecimal orDefault = (BigDecimal) result.getOrDefault(key, BigDecimal.ZERO);
                            result.put(key, orDefault.add((BigDecimal) value));
                        } else {
                            result.put(key, value);
                        }
                    }
                } else {
                    for (String metric : metrics) {
                        Object value = row.get(metric) == null ? BigDecimal.ZERO : row.get(metric);
                        // With no group fields the middle segment is empty, so key Sales|Org.O1|
                        // and field Amount give Sales|Org.O1|||Amount, and the amounts of all rows
                        // add into it.
                        String key = entry.getKey() + "|" + "|" + metric;
                        if (value instanceof BigDecimal) {//金额字段按key累加
                            BigDecimal orDefault = (BigDecimal) result.getOrDefault(key, BigDecimal.ZERO);
                            result.put(key, orDefault.add((BigDecimal) value));
                        } else {
                            result.put(key, value);
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("query relation error", e);
        }
    }

    /**
     * Runs one grouped query per multi-dimensional model, grouping by every dimension used and
     * filtering each dimension to the members collected for it.
     */
    public void taskOlapContent(Map.Entry<String, LinkedHashMultimap<String, String>> entry, EpbsModelCache modelCache, Map<String, Object> result) {
        String bizModel = entry.getKey();
        BizModelBean bizModelBean = modelCache.getBizModelByNum(bizModel);

        BizDataModelRequest bizDataModelRequest = new BizDataModelRequest(modelCache.getModel().getId(), bizModelBean.getId());
        Set<String> groupBys = entry.getValue().keySet();

        // groupBys keeps insertion order from the multimap, so the group clause and the key below
        // follow the sorted parameter order.
        bizDataModelRequest.setGroup(String.join(",", groupBys));
        List<BizDataModelRequest.SelectField> selectFieldList = new ArrayList<>(groupBys.size());

        List<QFilter> qFilters = new ArrayList<>(groupBys.size());

        for (String groupBy : groupBys) {
            BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField();
            selectField.setName(groupBy);
            selectFieldList.add(selectField);
            Set<String> mems = entry.getValue().get(groupBy);
            qFilters.add(new QFilter(groupBy, "in", mems));
        }

        bizDataModelRequest.setSelects(selectFieldList);
        bizDataModelRequest.setFilters(qFilters);

        BizDataModelResponse response = BizModelQueryServiceHelper.query(bizDataModelRequest);
        // An unsuccessful response writes nothing and is not logged, so the formulas of this model
        // find no values.
        if (response.isSuccess()) {
            BizResultDataSet bizResultDataSet = response.getData();
            Set<String> groupByHash = new HashSet<>(groupBys);
            RowMeta rowMeta = bizResultDataSet.getRowMeta();
            BizModelMemberServiceHelper bizModelMemberServiceHelper = new BizModelMemberServiceHelper(modelCache.getModel().getId(), bizModel);
            boolean multiAndNotExtModel = bizModelBean.isMultiAndNotExtModel();
            while (bizResultDataSet.hasNext()) {
                Row row = bizResultDataSet.next();
                // Key is the model number followed by each group member in group order, e.g.
                // Sales|A1|East.
                StringJoiner stringJoiner = new StringJoiner("|");
                stringJoiner.add(bizModel);
                for (BizDataModelRequest.SelectField field : selectFieldList) {
                    if (groupByHash.contains(field.getName())) {//只填group by 的字段
                        stringJoiner.add(row.getString(field.getName()));
                    }
                }
                if (multiAndNotExtModel) {
                    // All string columns of the row are handed to the member helper to decide the
                    // data type of the measure.
                    Field[] fields = rowMeta.getFields();
                    Map<String, String> allDimMap = new HashMap<>();
                    for (Field field : fields) {
                        if (field.getDataType() == DataType.StringType) {
                            allDimMap.put(field.getName(), row.getString(field.getName()));
                        }
                    }
                    MemberDataType memberDataType = bizModelMemberServiceHelper.getMemberDataType(allDimMap);
                    switch (memberDataType.getMemberDataTypeEnum()) {
                        case DEFAULT:
                        case NUMBER:
                        case CURRENCY:
                            // Numeric types are summed into the key with null as zero; other types
                            // are overwritten by the latest row.
                            BigDecimal existing = (BigDecimal) result.getOrDefault(stringJoiner.toString(), BigDecimal.ZERO);
                            BigDecimal cur = row.getBigDecimal(DimConstant.MEASURE_KEY);
                            result.put(stringJoiner.toString(), existing.add(cur == null ? BigDecimal.ZERO : cur));
                            break;
                        default:
                            result.put(stringJoiner.toString(), row.get(DimConstant.MEASURE_KEY));
                    }
                } else {
                    result.put(stringJoiner.toString(), row.get(DimConstant.MEASURE_KEY));
                }
            }
        }
    }

    /**
     * Turns the comma-separated condition key into filters; conditions without a dot are ignored.
     */
    public List<QFilter> getQFilterByConditionKey(BizModelBean bizModelBean, String conditionKey, Set<String> selects) {
        List<QFilter> qf = new ArrayList<>(selects.size());
        Set<String> conditionKeys = new HashSet<>(16);
        if (StringUtils.isNotEmpty(conditionKey)) {
            String[] conditions = conditionKey.split(",");
            for (String condition : conditions) {
                int firstDot = condition.indexOf(".");
                if (firstDot >= 0) {
                    String field = condition.substring(0, firstDot);
                    String rest = condition.substring(firstDot + 1);

                    IBizModelDim bizModelDim = bizModelBean.getBizModelDim(field);
                    // On a field backed by a dimension the text after the first dot is the member,
                    // so Region.East becomes Region = East.
                    boolean hasDimension = bizModelDim != null && bizModelDim.getDimensionId() != 0;
                    if (hasDimension) {
                        // Dimension field: the whole rest after the first dot is the member
                        qf.add(new QFilter(field, "=", rest));
                        conditionKeys.add(field);
                    } else {
                        // Other fields may carry field.code.value; a known code decodes the value
                        // and uses in or =, while an unknown code or no second dot compares the
                        // field with the whole rest as text.
                        int secondDot = rest.indexOf(".");
                        if (secondDot >= 0) {
                            String code = rest.substring(0, secondDot);
                            String codeValue = rest.substring(secondDot + 1);
                            FieldConditionEnum conditionEnum = FieldConditionEnum.getEnumFromCodeOrNull(code.trim());
                            if (conditionEnum != null) {
                                Object value = transQueryValue(bizModelBean, field, code.trim(), codeValue.trim());
                                if (FieldConditionEnum.IN == conditionEnum) {
                                    qf.add(new QFilter(field, "in", value));
                                } else {
                                    qf.add(new QFilter(field, "=", value));
                                }
                                conditionKeys.add(field);
                            } else {
                                qf.add(new QFilter(field, "=", rest));
                                conditionKeys.add(field);
                            }
                        } else {
                            qf.add(new QFilter(field, "=", rest));
                            conditionKeys.add(field);
                        }
                    }
                }
            }
        }
        // On extension models every string, non-metric dimension that has no condition and is not
        // selected is pinned to ALL.
        if (bizModelBean.isExtMultiModel()) {
            for (Map.Entry<String, IBizModelDim> entry : bizModelBean.getBizModelDimMap().entrySet()) {
                if (!conditionKeys.contains(entry.getKey()) && !entry.getValue().isMetric() && entry.getValue().getDataType().isString()
                        && !selects.contains(entry.getKey())) {
                    qf.add(new QFilter(entry.getKey(), "=", "ALL"));
                }
            }
        }
        return qf;
    }


    /**
     * Deserializes val and formats it for the field; for the IN code the text is split on commas
     * and each part formatted into a list.
     */
    private Object transQueryValue(BizModelBean bizModelBean, String field, String condition, String val) {
        String str = ObjectSerialUtil.deSerializedBytes(val).toString();
        if (FieldConditionEnum.IN.getCode().equals(condition)) {
            List<Object> objects = new ArrayList<>(10);
            for (String o : str.split(",")) {
                objects.add(RuleUtil.formatValue(bizModelBean, field, o));
            }
            return objects;
        } else {
            return RuleUtil.formatValue(bizModelBean, field, str);
        }
    }

    /**
     * Fills dimOrderMap. Quotes are stripped from the model number so it matches the key used by
     * sortFormulaParamList.
     */
    private void initDimOrderMap() {
        // Dimensions are numbered from 1 in collection order, e.g. Entity, Account, Year give 1,
        // 2, 3; a model used by several formulas is numbered again with the same result.
        for (VFormula originalFormula : originalFormulas) {
            String bizModel = originalFormula.getParamList().get(0).getParam().toString().replaceAll("\"", "");
            EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(_ctx.getModelId());
            Map<String, Integer> dimSeq = new HashMap<>(10);
            // 按照业务模型的维度定义顺序排序
            BizModelBean bizModelBean = epbsModelCache.getBizModelByNum(bizModel);
            int seq = 1;
            for (IBizModelDim iBizModelDim : bizModelBean.getBizModelDimCollection()) {
                dimSeq.put(iBizModelDim.getNumber(), seq++);
            }
            dimOrderMap.put(bizModel, dimSeq);
        }
    }

    private void sortFormulaParamList(List<VFormula> formulas) {
        formulas.forEach(f -> {
            String dataModel = f.getParamList().get(0).getParam().toString().replaceAll("\"", "");
            Map<String, Integer> map = dimOrderMap.get(dataModel);
            if (map != null) {
                // Parameters are ordered by the dimension before their first dot, with unknown
                // names at 0; the sort is stable, so a model number that is not a dimension stays
                // first, e.g. Model, Year.Y1, Entity.E1 become Model, Entity.E1, Year.Y1.
                f.getParamList().sort(Comparator.comparing(p -> map.getOrDefault(p.toString().split("\\.")[0], 0)));
            }
        });
    }

}
