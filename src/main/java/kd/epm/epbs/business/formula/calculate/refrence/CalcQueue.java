/*
 * Holds one expression's formulas bucketed by calculation level and hands them out one level at a
 * time, highest level first. The constructor fills levelSort and points currentCalcLevel at its
 * largest key. Each getNextCalcFormulas call yields the bucket at that level and steps below it,
 * unless a reference formula's cells are not yet all calculated. setHasCalc then evaluates the
 * whole parsed expression into value, and setCycleRefrenceCalcException instead stamps the
 * remaining buckets and value with an exception.
 */
package kd.epm.epbs.business.formula.calculate.refrence;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import kd.epm.epbs.business.formula.calculate.ctx.ICalContext;
import kd.epm.epbs.business.formula.model.excelformula.IReference;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.business.rules.support.parse.ExpressStatus;
import kd.epm.epbs.common.util.ToStringHelper;

/**
 * excel 公式计算队列记录
 */
public class CalcQueue {

    /**
     * 是否已计算
     */
    private boolean hasCalc = false;

    private ExpressStatus es;

    private Object value = null;

    private int currentCalcLevel = -1;

    private ICalContext ctx;

    /**
     * 计算层级
     */
    public int getCurrentCalcLevel() {
        return currentCalcLevel;
    }

    // 按层级倒序排列，层级高的先计算
    private TreeMap<Integer, List<IFormula>> levelSort = new TreeMap<>((f1, f2) -> f2.intValue() - f1.intValue());

    public CalcQueue(ExpressStatus es, List<IFormula> formulas, ICalContext ctx) {
        this.es = es;
        this.ctx = ctx;
        formulas.forEach(f -> {
            List<IFormula> fn = levelSort.computeIfAbsent(f.getCalcLevel(), v -> {
                return new ArrayList<IFormula>(1);
            });
            fn.add(f);
        });
        // The comparator is descending, so firstKey is the largest level: levels {0, 2} start the
        // cursor at 2, and an empty list leaves -1.
        currentCalcLevel = levelSort.isEmpty() ? -1 : levelSort.firstKey().intValue();
    }

    public List<IFormula> getNextCalcFormulas() {
        if (currentCalcLevel == -1) {
            return null;
        }
        List<IFormula> formulas = null;
        // Levels with no bucket are skipped: with levels {0, 2}, after level 2 is served the
        // cursor passes the empty level 1 and lands on 0.
        while (currentCalcLevel != -1
                && (formulas = levelSort.get(currentCalcLevel)) == null) {
            currentCalcLevel--;
        }
        if(formulas != null){
            for(IFormula f : formulas){
                // Returning null here leaves currentCalcLevel unchanged, so a later call retries
                // this same level once the referenced cells are calculated.
                if(IReference.class.isAssignableFrom(f.getClass()) && !IReference.class.cast(f).hasCalcAllRefCell(ctx)){
                    return null;
                }
            }
            currentCalcLevel--;
        }
        return formulas;
    }

    public boolean isHasCalc() {
        return hasCalc;
    }

    public void setHasCalc(boolean hasCalc) {
        this.hasCalc = hasCalc;
        if (es != null) {
            // A parse exception becomes the value itself; otherwise the engine evaluates the
            // parsed expression, so ctx must be set.
            value = es.hasException() ?
                    es.getException() : ctx.getCalculateService().getCalculateEngine().calculate(es.getParseExpr());
        }
    }

    public Object getValue() {
        return value;
    }

    /**
     * 释放公式队列，公式计算出现循环引用情况下使用
     * 此方法为异常链接
     */
    public void setCycleRefrenceCalcException(Exception e) {
        List<IFormula> formulas = null;
        // Marks the bucket at the cursor and each next lower level that has a bucket, moving the
        // cursor down as it goes.
        while (currentCalcLevel != -1
                && (formulas = levelSort.get(currentCalcLevel)) != null) {
            formulas.forEach(f -> f.setException(e));
            currentCalcLevel--;
        }
        value = e;
    }

    public ExpressStatus getExpressStatus() {
        return es;
    }

    @Override
    public String toString() {
        return ToStringHelper.reflectionToString(es)
                + ToStringHelper.reflectionToString(value);
    }
}
