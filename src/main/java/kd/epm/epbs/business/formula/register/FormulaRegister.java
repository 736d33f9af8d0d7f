/*
 * Keeps one formula registry per account id, mapping lower-case function names to formula model
 * classes and to calculation handler classes. A registry is built on first use:
 * RuleFunction-annotated classes in the rule-support package fill both the general and the
 * rule-support maps, CalculateHandle-annotated handlers are scanned, the built-in
 * spreadsheet-style functions are added, and then every IFormulaRegister found by ServiceLoader
 * may add more. Model registration keeps the first class stored under a name, so scanned classes
 * take precedence over built-ins, and built-ins take precedence over extensions. Lookups of
 * unknown names throw KDBizException.
 */
package kd.epm.epbs.business.formula.register;

import java.util.Locale;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.formula.calculate.ICalculateHandle;
import kd.epm.epbs.business.formula.calculate.annotation.CalculateHandle;
import kd.epm.epbs.business.formula.calculate.excelformula.ABSCalculate;
import kd.epm.epbs.business.formula.calculate.excelformula.ANDCalculate;
import kd.epm.epbs.business.formula.calculate.excelformula.CONCATCalculate;
import kd.epm.epbs.business.formula.calculate.excelformula.LEFTCalculate;
import kd.epm.epbs.business.formula.calculate.excelformula.MAXCalculate;
import kd.epm.epbs.business.formula.calculate.excelformula.MINCalculate;
import kd.epm.epbs.business.formula.calculate.excelformula.NUMBERVALUECalculate;
import kd.epm.epbs.business.formula.calculate.excelformula.RIGHTCalculate;
import kd.epm.epbs.business.formula.calculate.excelformula.AreaRefCalculate;
import kd.epm.epbs.business.formula.calculate.excelformula.IFCalculate;
import kd.epm.epbs.business.formula.calculate.excelformula.IFERRORCalculate;
import kd.epm.epbs.business.formula.calculate.excelformula.MIDCalculate;
import kd.epm.epbs.business.formula.calculate.excelformula.MonthCalculate;
import kd.epm.epbs.business.formula.calculate.excelformula.ORCalculate;
import kd.epm.epbs.business.formula.calculate.excelformula.ROUNDCalculate;
import kd.epm.epbs.business.formula.calculate.excelformula.ReferenceCalculate;
import kd.epm.epbs.business.formula.calculate.excelformula.SumCalculate;
import kd.epm.epbs.business.formula.calculate.excelformula.SumIfCalculate;
import kd.epm.epbs.business.formula.calculate.excelformula.YearCalculate;
import kd.epm.epbs.business.formula.model.excelformula.AreaRefFormula;
import kd.epm.epbs.business.formula.model.excelformula.CONCATFormula;
import kd.epm.epbs.business.formula.model.excelformula.LEFTFormula;
import kd.epm.epbs.business.formula.model.excelformula.MAXFormula;
import kd.epm.epbs.business.formula.model.excelformula.MINFormula;
import kd.epm.epbs.business.formula.model.excelformula.NUMBERVALUEFormula;
import kd.epm.epbs.business.formula.model.excelformula.RIGHTFormula;
import kd.epm.epbs.business.formula.model.excelformula.IFERRORFormula;
import kd.epm.epbs.business.formula.model.excelformula.MonthFormula;
import kd.epm.epbs.business.formula.model.excelformula.ReferenceFormula;
import kd.epm.epbs.business.formula.model.excelformula.SumFormula;
import kd.epm.epbs.business.formula.model.excelformula.SumIfFormula;
import kd.epm.epbs.business.formula.model.excelformula.YearFormula;
import kd.epm.epbs.business.rules.annotation.RuleFunction;
import kd.epm.epbs.business.rules.support.formulas.ABSFormula;
import kd.epm.epbs.business.rules.support.formulas.ANDFormula;
import kd.epm.epbs.business.rules.support.formulas.IFFormula;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.business.formula.model.excelformula.MIDFormula;
import kd.epm.epbs.business.rules.support.formulas.ORFormula;
import kd.epm.epbs.business.rules.support.formulas.ROUNDFormula;
import kd.epm.epbs.common.error.CommonErrorCode;
import kd.epm.epbs.common.util.PackageScanner;

public class FormulaRegister {

    /**
     * Maps each lower-case name to its model class for all formulas, whether scanned, built in or
     * added by extensions.
     */
    private final Map<String, Class<? extends IFormula>> registers = new ConcurrentHashMap<>();
    /**
     * Maps each lower-case name to its handler class; getCalculateClazz reads it.
     */
    private final Map<String, Class<? extends ICalculateHandle<?>>> handles = new ConcurrentHashMap<>();

    /**
     * Holds only the RuleFunction-annotated classes from the rule-support package;
     * getRuleSupportFormulaModelClazz reads it.
     */
    private final Map<String, Class<? extends IFormula>> ruleRegisters = new ConcurrentHashMap<>();


    /**
     * Holds one registry per account id from CacheKeyUtil, created lazily by getInstance and kept
     * for the life of the class.
     */
    private final static Map<String, FormulaRegister> instances = new ConcurrentHashMap<>();


    /**
     * Private, so registries come only from getInstance; the whole scan and registration run here.
     */
    private FormulaRegister(){
        initRegister();
    }

    private void initRegister() {

        Set<Class<? extends IFormula>> classes =
                PackageScanner.scanPackageByAnnotation("kd.epm.epbs.business.rules.support.formulas", RuleFunction.class, getClass().getClassLoader());

        // Each class is stored in both maps under its annotation value, and an earlier class with
        // the same lower-case name is kept.
        for (Class<? extends IFormula> clazz : classes) {
            innerRegister(clazz.getAnnotation(RuleFunction.class).value(), clazz);
            registerRuleSupportFormula(clazz.getAnnotation(RuleFunction.class).value(), clazz);
        }


        //查找计算处理类
        Set<Class<? extends ICalculateHandle<?>>> handlesClass =
                PackageScanner.scanPackageByAnnotation("kd.epm.epbs.business.formula.calculate", CalculateHandle.class, getClass().getClassLoader());

        for (Class<? extends ICalculateHandle<?>> aClass : handlesClass) {
            // This put overwrites, unlike registerCalculateHandle, so if two scanned handlers
            // share a name, the one scanned last remains; here the name is also trimmed.
            handles.put(aClass.getAnnotation(CalculateHandle.class).value().trim().toLowerCase(), aClass);
        }

        // Runs after scanning, so a scanned model class or handler with the same name as a
        // built-in keeps its place.
        registerCommonFormulas();

        // Extensions run last and can only add names that are still free, because every
        // registration method keeps existing entries.
        ServiceLoader<IFormulaRegister> loader = ServiceLoader.load(
                IFormulaRegister.class, getClass().getClassLoader());
        for (IFormulaRegister r : loader) {
            r.register(this);
        }
    }

    /**
     * Calling this again changes nothing, since existing names are kept; mixed-case names such as
     * AreaRef are stored as arearef.
     */
    public void registerCommonFormulas(){
        // if
        registerFormula("IF", IFCalculate.class, IFFormula.class);
        // or
        registerFormula("OR", ORCalculate.class, ORFormula.class);
        // and
        registerFormula("AND", ANDCalculate.class, ANDFormula.class);
        // abs
        registerFormula("ABS", ABSCalculate.class, ABSFormula.class);
        // round
        registerFormula("ROUND", ROUNDCalculate.class, ROUNDFormula.class);
        // 单元格引用
        registerFormula("CELLREF", ReferenceCalculate.class, ReferenceFormula.class);
        // 区域引用
        registerFormula("AreaRef", AreaRefCalculate.class, AreaRefFormula.class);
        // sum
        registerFormula("SUM", SumCalculate.class, SumFormula.class);
        // sumif
        registerFormula("SUMIF", SumIfCalculate.class, SumIfFormula.class);
        // month
        registerFormula("MONTH", MonthCalculate.class, MonthFormula.class);
        // year
        registerFormula("YEAR", YearCalculate.class, YearFormula.class);
        // mid
        registerFormula("MID", MIDCalculate.class, MIDFormula.class);

        registerFormula("IFERROR", IFERRORCalculate.class, IFERRORFormula.class);

        registerFormula("MAX", MAXCalculate.class, MAXFormula.class);
        registerFormula("MIN", MINCalculate.class, MINFormula.class);
        registerFormula("LEFT", LEFTCalculate.class, LEFTFormula.class);
        registerFormula("RIGHT", RIGHTCalculate.class, RIGHTFormula.class);
        registerFormula("CONCAT", CONCATCalculate.class, CONCATFormula.class);
        registerFormula("NUMBERVALUE", NUMBERVALUECalculate.class, NUMBERVALUEFormula.class);
    }

    private void registerRuleSupportFormula(String formulaName, Class<? extends IFormula> modelClazz ){
        if (ruleRegisters.containsKey(toLowerCase(formulaName))){
            return;
        }
        ruleRegisters.put(toLowerCase(formulaName), modelClazz);
    }

    private void innerRegister(String formulaName, Class<? extends IFormula> modelClazz ){
        if (registers.containsKey(toLowerCase(formulaName))){
            return;
        }
        registers.put(toLowerCase(formulaName), modelClazz);
    }

    /**
     * computeIfAbsent builds each account's registry once, and the construction, including the
     * full package scan, runs inside this call.
     */
    private static FormulaRegister getInstance(){
        return instances.computeIfAbsent(CacheKeyUtil.getAcctId(), k -> new FormulaRegister());
    }

    /**
     * On a miss, check throws KDBizException with FORMULA_NOT_REGISTER_ERROR, and no entries are
     * ever removed, so this method never returns null; a null name fails with NullPointerException
     * in toLowerCase.
     */
    public static Class<? extends IFormula> getFormulaModelClazz(String formulaName){

        Class<? extends IFormula> formulaClazz = getInstance().registers.get(toLowerCase(formulaName));
        if (formulaClazz != null){
            return formulaClazz;
        }

        check(formulaName);

        return getInstance().registers.get(toLowerCase(formulaName));
    }

    /**
     * Works like getFormulaModelClazz but reads only the rule-support map, so built-in or
     * extension formulas are not found here.
     */
    public static Class<? extends IFormula> getRuleSupportFormulaModelClazz(String formulaName){

        Class<? extends IFormula> formulaClazz = getInstance().ruleRegisters.get(toLowerCase(formulaName));
        if (formulaClazz != null){
            return formulaClazz;
        }

        checkRuleFormula(formulaName);

        return getInstance().ruleRegisters.get(toLowerCase(formulaName));
    }


    private static void check(String formulaName){
        if (!existFormula(formulaName)) {
            throw new KDBizException(CommonErrorCode.FORMULA_NOT_REGISTER_ERROR.create(formulaName));
        }
    }

    /**
     * Case-insensitive test that never throws for a non-null name; for example, sum, Sum and SUM
     * all find the SUM entry.
     */
    public static boolean existFormula(String formulaName){
        return getInstance().registers.containsKey(toLowerCase(formulaName));
    }

    private static void checkRuleFormula(String formulaName){
        if (!existRuleFormula(formulaName)) {
            throw new KDBizException(CommonErrorCode.FORMULA_NOT_REGISTER_ERROR.create(formulaName));
        }
    }

    public static boolean existRuleFormula(String formulaName){
        return getInstance().ruleRegisters.containsKey(toLowerCase(formulaName));
    }


    /**
     * Locale.ENGLISH makes case folding independent of the default locale, so IF always becomes if
     * and never gets a dotless i.
     */
    private static String toLowerCase(String s){
        return s.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Unlike the model lookups, this one reports a missing handler with a plain formatted message
     * instead of an error code.
     */
    public static Class<? extends ICalculateHandle<?>> getCalculateClazz(String formulaName){
        Class<? extends ICalculateHandle<?>> handle = getInstance().handles.get(toLowerCase(formulaName));
        if (handle == null){
            throw new KDBizException(String.format("missing calculate %s handle", formulaName));
        }
        return handle;
    }

    /**
     * Adds only a model class, so getCalculateClazz throws for this name unless a handler is
     * registered separately.
     */
    public void registerFormula(String formulaName, Class<? extends IFormula> modelClazz){
        innerRegister(formulaName, modelClazz);
    }

    /**
     * putIfAbsent keeps an existing handler, so an extension cannot replace a scanned or built-in
     * handler.
     */
    public void registerCalculateHandle(String formulaName, Class<? extends ICalculateHandle<?>> handleClazz){
        handles.putIfAbsent(toLowerCase(formulaName), handleClazz);
    }

    /**
     * The model and the handler are stored independently, so one can be added while the other map
     * already holds the name.
     */
    public void registerFormula(String formulaName, Class<? extends ICalculateHandle<?>> handleClazz, Class<? extends IFormula> modelClazz){
        innerRegister(formulaName, modelClazz);
        registerCalculateHandle(formulaName, handleClazz);
    }
}
