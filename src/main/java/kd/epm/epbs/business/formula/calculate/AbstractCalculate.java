/*
 * Base for the handles that compute one function's formulas. initEvn stores the context and the
 * formula list and lets the subclass prepare. calculate then replaces each nested function
 * parameter with its computed value, calls the subclass's execCalculate, and writes every
 * formula's value into the calculate service's result map. Results are looked up in the context's
 * nested data provider, and getRefValue falls back to the external provider for cell references.
 * initEvn must run before calculate, since both use the stored context and list.
 */
package kd.epm.epbs.business.formula.calculate;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.formula.calculate.ctx.ICalContext;
import kd.epm.epbs.business.formula.param.ParamItem;
import kd.epm.epbs.business.formula.param.ParamList;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.business.rules.support.formulas.INestDataProvider;
import kd.epm.epbs.common.formula.expr.Functional;

/**
 * Base of the calculate handles: fills nested results into the parameters, lets the subclass
 * compute, then publishes each formula's value under its key.
 */
public abstract class AbstractCalculate<T extends IFormula> implements ICalculateHandle<T> {

    protected static final Log log = LogFactory.getLog(AbstractCalculate.class);

    protected ICalContext _ctx;

    protected List<T> originalFormulas;

    @Override
    public void initEvn(ICalContext context, List<T> formulas) {
        // Both fields are set before initFormula, so the subclass can read them there.
        this._ctx = context;
        this.originalFormulas = formulas;
        initFormula();
    }

    protected abstract void initFormula();

    protected abstract void execCalculate(List<T> formulas);

    /**
     * A parameter that is a function, cell or area with a computed result takes that result; a
     * failed one also gets the error message. Parameters the formula handles itself are left as
     * they are.
     */
    @Override
    public void calculate() {
        INestDataProvider provider = _ctx.getNestDataProvider();
        for (T f : originalFormulas) {
            ParamList params = f.getParamList();
            // A formula without parameters has a null list and is skipped.
            for (int i = 0; params != null && i < params.size(); i++) {
                ParamItem p = params.get(i);
                if (!(p.getParam() instanceof Functional) || f.hasHandleParamItemBySelf(p, i)) {
                    continue;
                }
                String uuid = ((Functional) p.getParam()).getUUID();
                // A parameter whose nested result is not yet in the provider keeps its unresolved
                // form.
                if (uuid == null || !provider.containsKey(uuid)) {
                    continue;
                }
                Object v = provider.get(uuid);
                if (v instanceof Exception) {
                    p.setErrorMsg(((Exception) v).getMessage());
                }
                // A failed nested result is still fixed into the parameter, as the exception
                // object itself, after its message is set.
                p.fixParam(v);
            }
        }
        execCalculate(originalFormulas);
        Map<String, Object> result = _ctx.getCalculateService().getResultMap();
        for (T f : originalFormulas) {
            result.put(f.getKey(), f.getValue());
            // a formula keyed by its data (V) is still read from the expression by its UUID
            if (f.getUUID() != null) {
                result.put(f.getUUID(), f.getValue());
            }
        }
    }

    /**
     * The value of the cell named by the item: a computed result (a formula cell gives its value),
     * else the external provider's, else null.
     */
    protected Object getRefValue(String name, ParamItem item) {
        String cell = item.toString();
        INestDataProvider provider = _ctx.getNestDataProvider();
        // The nested provider is asked first, so a value computed in this run takes precedence
        // over an external value for the same cell name.
        if (provider != null && provider.containsKey(cell)) {
            return provider.get(cell);
        }
        IExternalDataProvider external = _ctx.getExternalDataProvider();
        if (external != null && external.containsKey(cell)) {
            return external.get(cell);
        }
        return null;
    }

    protected FelCalculateEngine getFelEngine() {
        return _ctx.getCalculateService().getCalculateEngine();
    }
}
