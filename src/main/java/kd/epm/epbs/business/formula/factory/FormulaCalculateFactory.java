/*
 * Creates a new formula model or calculation handler by formula name, using the classes registered
 * in FormulaRegister. Each call returns a fresh instance, and reflection failures are rethrown as
 * KDBizException with the class name and cause.
 */
package kd.epm.epbs.business.formula.factory;

import kd.bos.cache.ThreadCache;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.formula.calculate.ICalculateHandle;
import kd.epm.epbs.business.formula.register.FormulaRegister;
import kd.epm.epbs.business.rules.support.formulas.IFormula;

public class FormulaCalculateFactory {

    public static <T extends IFormula> T getFormulaModel(String formulaName) {
        // The class looked up for a name is kept in ThreadCache under that name, so later lookups
        // on the same thread skip the registry.
        Class<? extends IFormula> clazz = (Class<? extends IFormula>) ThreadCache.get(formulaName,()-> FormulaRegister.getFormulaModelClazz(formulaName));
        try {
            T t = (T) clazz.newInstance();
            // The model is stamped with the name it was requested under.
            t.setFormulaName(formulaName);
            return t;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new KDBizException(String.format("new instance class %s fail,cause:%s", clazz.getName(), e.getMessage()));
        }
    }

    public static <T extends ICalculateHandle<?>> T getCalculateHandle(String formulaName) {
        // Unlike models, handler classes are looked up in the registry on every call.
        Class<? extends ICalculateHandle<?>> clazz = FormulaRegister.getCalculateClazz(formulaName);
        try {
            return (T) clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new KDBizException(String.format("new instance class %s fail,cause:%s", clazz.getName(), e.getMessage()));
        }
    }
}
