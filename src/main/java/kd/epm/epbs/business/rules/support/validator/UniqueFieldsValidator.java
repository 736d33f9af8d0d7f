/*
 * Builds one key per row by joining the model's unique-field values with "|" in field order, then
 * compares keys three ways. First it checks within the batch while collecting values. Next it
 * checks against stored rows fetched with one IN filter per unique field, ANDed together, after
 * removing the keys of the rows the replaced filter selects. Each row is checked for dynamically
 * calculated members before its key is looked up, and checking stops at the first failing row. An
 * empty batch, or a model with no unique fields, passes at once.
 */
package kd.epm.epbs.business.rules.support.validator;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.relation.model.RdQueryComInfo;
import kd.epm.epbs.business.relation.model.RdRow;
import kd.epm.epbs.business.rules.enums.FieldConditionEnum;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.util.CollectionUtils;

/**
 * Rejects the batch when a unique-field combination repeats within it or matches existing data (but
 * for the stored rows the batch rewrites, when given), or when a row's combination contains
 * dynamically calculated members. The failing row's message goes to ThreadCache under
 * "Validator.Error".
 */
public class UniqueFieldsValidator implements Validator {

    private final List<Row> rows;
    private final long modelId;
    private final BizModelBean bizModelBean;
    private final EPDMFilter replaced;

    public UniqueFieldsValidator(List<Row> rows, long modelId, BizModelBean bizModelBean) {
        this(rows, modelId, bizModelBean, null);
    }

    /**
     * @param replaced selects the stored rows the batch rewrites (rows it updates or replaces by key);
     *                 their combinations are free for the batch. Null when it rewrites none.
     */
    public UniqueFieldsValidator(List<Row> rows, long modelId, BizModelBean bizModelBean, EPDMFilter replaced) {
        this.rows = rows;
        this.modelId = modelId;
        this.bizModelBean = bizModelBean;
        this.replaced = replaced;
    }

    @Override
    public boolean validate() {
        if (CollectionUtils.isEmpty(rows)) {
            return true;
        }
        List<BizModelFieldBean> uniqueFieldBeans = RuleUtil.getUniqueFieldBeans(bizModelBean);
        if (CollectionUtils.isEmpty(uniqueFieldBeans)) {
            return true;
        }
        // 准备使用唯一字段进行查询，收集每个唯一字段的值
        Map<String, List<Object>> col2Val = new LinkedHashMap<>();
        for (BizModelFieldBean uniqueFieldBean : uniqueFieldBeans) {
            String number = uniqueFieldBean.getNumber();
            col2Val.putIfAbsent(number, new ArrayList<>());
        }
        // 准备判断 本次插入的数据的唯一字段是否冲突,如果一开始就冲突了，就可以快速失败。
        Set<String> duplicateUnique = new HashSet<>(16);
        for (Row row : rows) {
            StringJoiner joiner = new StringJoiner("|");
            col2Val.forEach((k, v) -> {
                Object originalValue = row.get(k);
                v.add(originalValue);
                joiner.add(String.valueOf(originalValue));
            });
            // Two batch rows with a=1 and b=2 both produce "1|2", so the second row fails here
            // before any query runs.
            if (!duplicateUnique.add(joiner.toString())) {
                ThreadCache.put("Validator.Error", String.format(ResManager.loadKDString("“%s”违反唯一性字段条件，当前关系模型已经存在相同数据。", "UniqueFieldsValidator_2", "epm-epbs-business", new Object[0]), row.toString()));
                return false;
            }
        }

        RdQueryComInfo rdQueryComInfo = new RdQueryComInfo(modelId, bizModelBean.getId());
        // 按唯一字段的值查询已存在的数据
        EPDMFilter epdmFilter = null;
        // The first field starts the filter and later fields are ANDed onto it. This can fetch
        // stored rows that match no batch combination; for example, stored (1,3) matches batch
        // rows (1,2) and (2,3). Such rows are harmless, since only exact keys are compared later.
        int i = 0;
        for (Map.Entry<String, List<Object>> entry : col2Val.entrySet()) {
            if (i++ == 0) {
                epdmFilter = new EPDMFilter(entry.getKey(), FieldConditionEnum.IN.getCondition(), entry.getValue());
                continue;
            }
            epdmFilter.and(new EPDMFilter(entry.getKey(), FieldConditionEnum.IN.getCondition(), entry.getValue()));
        }
        rdQueryComInfo.setSelects(new ArrayList<>(col2Val.keySet()));
        rdQueryComInfo.setCustomFilter(epdmFilter);
        List<RdRow> existRows = RuleUtil.getAllRdRows(rdQueryComInfo);
        // 已存在数据的唯一字段组合
        Set<String> uniqueValues = new HashSet<>();
        existRows.forEach(existRow -> {
            StringJoiner joiner = new StringJoiner("|");
            // Stored keys use the same "|" joining and field order as batch keys, so the two
            // compare as text; for example, the number 1 and the string "1" give the same key.
            col2Val.forEach((k, v) -> joiner.add(existRow.getOriginalValue(k).toString()));
            uniqueValues.add(joiner.toString());
        });
        // The query object is reused with only its filter swapped, so replaced rows are read with
        // the same selected fields. Removing their keys lets a batch row keep a combination held
        // only by a row being rewritten.
        if (replaced != null) {
            rdQueryComInfo.setCustomFilter(replaced);
            RuleUtil.getAllRdRows(rdQueryComInfo).forEach(replacedRow -> {
                StringJoiner joiner = new StringJoiner("|");
                col2Val.forEach((k, v) -> joiner.add(String.valueOf(replacedRow.getOriginalValue(k))));
                uniqueValues.remove(joiner.toString());
            });
        }
        // 下面是每一条数据 都要走的唯一字段联合判断
        return rows.stream().allMatch(row -> checkValue(row, new ArrayList<>(col2Val.keySet()), uniqueValues));
    }

    private boolean checkValue(Row row, List<String> uniqueFields, Set<String> uniqueValues) {
        // The dynamic-calculation check runs before the uniqueness check and receives every field
        // of the row as a string, not just the unique fields.
        boolean valid = RuleUtil.checkDynamicCalculate(modelId, bizModelBean.getId(), getRowMap(row));
        if (!valid) {
            ThreadCache.put("Validator.Error", ResManager.loadKDString("当前组合存在动态计算的成员，无法新增或者修改数据。", "UniqueFieldsValidator_1", "epm-epbs-business", new Object[0]));
            return false;
        }
        if (violateUnique(row, uniqueFields, uniqueValues)) {
            ThreadCache.put("Validator.Error", String.format(ResManager.loadKDString("“%s”违反唯一性字段条件，当前关系模型已经存在相同数据。", "UniqueFieldsValidator_2", "epm-epbs-business", new Object[0]), row.toString()));
            return false;
        }
        return true;
    }

    /**
     * Only AbstractRow instances expose their metadata here; other Row types give an empty map.
     * Values are paired with field names by position, and a null value becomes "null".
     */
    private Map<String, String> getRowMap(Row row) {
        Map<String, String> map = Maps.newHashMap();
        if (row instanceof AbstractRow) {
            AbstractRow abstractRow = (AbstractRow) row;
            Field[] fields = abstractRow.getRowMeta().getFields();
            for (int i = 0; i < fields.length; i++) {
                map.put(fields[i].getName(), String.valueOf((abstractRow).values()[i]));
            }
        }
        return map;
    }

    /**
     * Joins the row's values exactly as the batch keys were built, so a row violates uniqueness
     * only when every unique field matches a stored key as text.
     */
    private boolean violateUnique(Row row, List<String> uniqueFields, Set<String> uniqueValues) {
        StringJoiner joiner = new StringJoiner("|");
        uniqueFields.forEach(f -> joiner.add(String.valueOf(row.get(f))));
        return uniqueValues.contains(joiner.toString());
    }


}
