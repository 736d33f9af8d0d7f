/*
 * Represents a V data reference. Its result key is built from the parameters: the model name
 * first, then dimension-member pairs, conditions and an optional field name. fillBack reads the
 * calculated value under that key. The key and the model name are each computed on first use and
 * cached. splitDimAndMemb splits one parameter at the dimension-member separator.
 */
package kd.epm.epbs.business.rules.support.formulas;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.epm.epbs.business.formula.model.Formula;
import kd.epm.epbs.business.rules.annotation.RuleFunction;
import kd.epm.epbs.common.constant.SystemSeparator;

@RuleFunction(VFormula.NAME)
public class VFormula extends Formula {

    public static final String NAME = "V";

    /**
     * Once set, this cached key is returned even if the parameters change afterwards.
     */
    private String key;

    private String dataModel;

    @Override
    public void fillBack(Map<String, Object> result) {
        Object v = result.get(this.getKey());
        // After trimming, a half-width or full-width dash is stored as the integer 0, and any
        // other value, null included, is stored unchanged.
        if (v instanceof String && (v.toString().trim().equals("-") || v.toString().trim().equals("－"))) { //全角的和非全角的都判断
            v = 0;
        }
        this.setValue(v);
    }

    @Override
    public String getKey() {
        if (key != null) {
            return key;
        }
        //无字段参数时key为 模型名|成员名|成员名...，否则为 模型名|条件值,条件值|维度,维度|成员名,成员名|字段名
        //参数格式:模型名,维度@成员名,维度@成员名,条件值,条件值
        OptionalInt first = IntStream.range(1, this.getParamList().size()).filter(ind -> {
            // The field parameter is the first one from index 1 onwards whose text contains
            // neither . nor @. Any later parameter of that kind is left out of the key.
            return !this.getParamList().get(ind).toString().contains(".") && !this.getParamList().get(ind).toString().contains("@");
        }).findFirst(); //取字段参数

        String dataModel = this.getParamList().get(0).toString();
        // Without a field, the key is the model name followed by the member part of each
        // parameter, joined by |. splitDimAndMemb throws for any parameter lacking the separator.
        if (!first.isPresent()) {
            List<String> list = new ArrayList<>(10);
            list.add(dataModel);
            //取各参数的成员名
            list.addAll(IntStream.range(1, this.getParamList().size()).mapToObj(index -> splitDimAndMemb(this.getParamList().get(index).toString())[1]).collect(Collectors.toList()));
            key = Joiner.on("|").join(list);

        } else {
            StringJoiner groupJoiner = new StringJoiner(",");
            StringJoiner memJoiner = new StringJoiner(",");
            StringJoiner conditionKey = new StringJoiner(",");
            IntStream.range(1, this.getParamList().size()).forEach(ind -> {
                String paramStr = this.getParamList().get(ind).toString();
                // @ is tested before ., so a parameter containing both counts as a
                // dimension-member pair. Only the text between the first and second @ is kept as
                // the member.
                if (paramStr.contains("@")) {
                    String[] splits = paramStr.split("@");
                    groupJoiner.add(splits[0]);
                    memJoiner.add(splits[1]);
                } else if (paramStr.contains(".")) {
                    conditionKey.add(paramStr);
                }
            });
            String field = this.getParamList().get(first.getAsInt()).toString();
            // Example: M, Entity@E1, t.a=1, Amount gives M|t.a=1|Entity|E1|Amount. With no
            // condition that slot stays empty, as in M||Entity|E1|Amount.
            key = Joiner.on("|").join(Arrays.asList(dataModel, conditionKey, groupJoiner, memJoiner, field));
        }
        return key;

    }

    public String getDataModel() {
        // Taken from parameter 0 on the first call and cached afterwards.
        if (dataModel == null) {
            dataModel = this.getParamList().get(0).toString();
        }
        return dataModel;
    }

    @Override
    public String getName() {
        // Delegates to the static getVName, so the same name is available without an instance.
        return getVName();
    }

    public static String[] splitDimAndMemb(final String param) {

        String trimmed = param.trim();

        // Only the first separator splits the text, so d<sep>m<sep>x gives dimension d and member
        // m<sep>x. Without any separator, indexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException.
        final int first = trimmed.indexOf(SystemSeparator.DIM_MEMB_SEPARATOR);


        final String dim = trimmed.substring(0, first);
        final String member = trimmed.substring(first + 1);

        return new String[]{dim, member};
    }

    public static String getVName() {
        return NAME;
    }

}
