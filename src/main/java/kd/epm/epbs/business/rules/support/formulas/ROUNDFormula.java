/*
 * Renders ROUND for the rule engine under the supplied name. A first parameter that is not already
 * a Formula is treated as expression text. DefaultRuleParser splits that text into a string plus
 * sub-formulas, and the converted form of each sub-formula is substituted back in. Later
 * parameters are kept, converted or double-quoted as in ABSFormula.
 */
package kd.epm.epbs.business.rules.support.formulas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.formula.model.Formula;
import kd.epm.epbs.business.formula.param.ParamItem;
import kd.epm.epbs.business.rules.annotation.RuleFunction;
import kd.epm.epbs.business.rules.support.parse.DefaultRuleParser;
import kd.epm.epbs.common.util.Pair;

/**
 * 四舍五入函数公式类
 */
@RuleFunction(ROUNDFormula.NAME)
public class ROUNDFormula extends NormalFormula {

    public static final String NAME = "ROUND";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String convertToRuleFormula(String formulaName) {

        List<String> list = new ArrayList<>();
        // With no parameters the loop is skipped and the result is formulaName().
        for (int i = 0; i < getParamList().size(); i++) {
            ParamItem paramItem = getParamList().get(i);
            Object p = paramItem.getParam();
            // The first parameter is handled apart from the rest: a Formula converts directly, and
            // anything else is parsed from its toString text.
            if (i == 0) {
                //如果是公式，则进行公式轉換。第一个特殊处理
                if (p instanceof Formula) {
                    list.add(((Formula) p).convertToRuleFormula());
                } else {


                    //然后单独处理第一个参数
                    Pair<String, List<IFormula>> formulaPair = DefaultRuleParser.getInstance().parse(p.toString());
                    //对所有子公式的转换集合
                    Map<String,String> uuid2Temp = new HashMap<>(formulaPair.p2.size());
                    //真实的子公式集合
                    Map<String,String> uuid2Formula = new HashMap<>(formulaPair.p2.size());

                    // Sub-formulas are numbered from 1 in parser order, as {{1}}, {{2}} and so on.
                    // The closing braces keep {{1}} from matching inside {{10}}.
                    int count = 1;
                    for (IFormula formula : formulaPair.p2) {

                        String uuid = formula.getUUID();

                        uuid2Temp.put(uuid,String.format("{{%s}}",count));

                        String convert = formula.convertToRuleFormula();
                        uuid2Formula.put(String.format("{{%s}}",count),convert);

                        count ++;
                    }

                    // UUIDs in the parsed text are swapped for placeholders first, and
                    // placeholders for converted text last, so the UUID search only runs over
                    // parser output and never over text a conversion produced. Example: 1+<uuid>
                    // with one sub-formula becomes 1+{{1}}, then 1+ followed by that sub-formula's
                    // rule text.
                    String formulaJs = formulaPair.p1;

                    //先将uuid替换为占位符，再将占位符替换为子公式
                    for (Map.Entry<String, String> entry : uuid2Temp.entrySet()) {
                        String k = entry.getKey();
                        String v = entry.getValue();
                        formulaJs = formulaJs.replace(k,v);
                    }
                    
                    for (Map.Entry<String, String> entry : uuid2Temp.entrySet()) {
                        formulaJs = formulaJs.replaceFirst(entry.getKey(),entry.getValue());
                    }


                    for (Map.Entry<String, String> entry : uuid2Formula.entrySet()) {
                        formulaJs = formulaJs.replace(entry.getKey(),entry.getValue());
                    }

                    list.add(formulaJs);
                }

            } else {
                // Later parameters are kept verbatim when notWrapperQuote accepts them, converted
                // when they are a Formula, and otherwise quoted, so a plain 2 becomes "2".
                if (notWrapperQuote(paramItem)) { //如果已经包装了引号则不再包装
                    list.add(p.toString());
                } else if (p instanceof Formula) {
                    //如果是公式，则进行公式轉換
                    list.add(((Formula) p).convertToRuleFormula());
                } else {
                    list.add("\"" + p + "\"");
                }
            }
        }

        // With parameters [expression, 2] this yields formulaName(<converted expression>,"2").
        return formulaName + "(" + String.join(",", list) + ")";
    }
}
