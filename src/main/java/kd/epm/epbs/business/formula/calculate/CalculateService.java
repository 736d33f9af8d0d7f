/*
 * Evaluates a map of cell contents by parsing formula cells into CalcQueues. The calculate loop
 * repeatedly drains each queue's levels and hands each level's formulas to run, which groups them
 * by function name and passes each group to its calculate handle. Handles and the FEL engine read
 * and write the shared resultMap, directly or through the nested data provider registered on the
 * context, so other cells can see a cell's value once it is computed. A pass that advances no
 * queue marks every remaining one with a circular reference error.
 */
package kd.epm.epbs.business.formula.calculate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.formula.calculate.ctx.CalContext;
import kd.epm.epbs.business.formula.calculate.ctx.ICalContext;
import kd.epm.epbs.business.formula.calculate.refrence.CalcQueue;
import kd.epm.epbs.business.formula.express.ExpressParser;
import kd.epm.epbs.business.formula.factory.FormulaCalculateFactory;
import kd.epm.epbs.business.formula.model.value.NotExistValue;
import kd.epm.epbs.business.formula.model.value.Value;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.business.rules.support.formulas.INestDataProvider;
import kd.epm.epbs.business.rules.support.formulas.NestDataProvider;
import kd.epm.epbs.business.rules.support.parse.ExpressStatus;
import kd.epm.epbs.common.formula.EncoderService;
import kd.epm.epbs.common.util.Pair;

/**
 * Calculates the cells of a sheet: each formula is parsed, its nested formulas are queued by level
 * and run through the calculate handles, innermost first, and a cell that refers to another waits
 * until that cell is done. Cells that can never be done refer to each other in a cycle.
 */
public class CalculateService {

    private static final String RPT_IGNORE_ERROR = "rptignorerror";

    private final ICalContext ctx;
    private final INestDataProvider nest;
    /**
     * Holds plain cell values, the CalcQueue of each formula cell, and each computed formula's
     * value or exception under its key and its UUID.
     */
    private final Map<String, Object> resultMap = new HashMap<>();
    private final ExpressParser parser = new ExpressParser();
    private final EncoderService encoder = new EncoderService();

    public CalculateService() {
        this(new CalContext());
    }

    /**
     * Registers itself in the context as the "calculateService" property and as its nested data
     * provider.
     */
    public CalculateService(ICalContext ctx) {
        this.ctx = ctx;
        this.nest = new NestDataProvider(this);
        ctx.setProperty("calculateService", this);
        ctx.setNestDataProvider(nest);
    }

    /**
     * Cell names and formula UUIDs to their values; a formula cell maps to its CalcQueue.
     */
    public Map<String, Object> getResultMap() {
        return resultMap;
    }

    /**
     * An engine whose names read the results, then the external provider; unknown names are
     * NotExistValue.
     */
    public FelCalculateEngine getCalculateEngine() {
        ThreadCache.put("allnull", true);
        return FelCalculateEngine.engine(name -> {
            // This property name is answered with the raw context property: it is not wrapped in a
            // Value and not looked up among the results.
            if (RPT_IGNORE_ERROR.equals(name)) {
                return ctx.getProperty(name);
            }
            if (resultMap.containsKey(name)) {
                // Presence is tested on resultMap, but the value is read through the nested
                // provider.
                return new Value(nest.get(name));
            }
            IExternalDataProvider external = ctx.getExternalDataProvider();
            if (external != null && external.containsKey(name)) {
                return new Value(external.get(name));
            }
            return new NotExistValue(name);
        });
    }

    public Object evalExpress(ExpressStatus es) {
        // When parsing failed, the stored exception is returned as the result instead of
        // evaluating anything.
        return es.hasException() ? es.getException() : getCalculateEngine().calculate(es.getParseExpr());
    }

    /**
     * cells maps a cell name such as "B3" to its content: text starting with "=" is a formula,
     * anything else is the cell's value. Returns every cell's value; a failed formula gives its
     * exception.
     */
    public Map<String, Object> calculate(Map<String, Object> cells) {
        List<CalcQueue> pending = new ArrayList<>();
        cells.forEach((cell, content) -> {
            // Only strings beginning with "=" are formulas: "=B1+1" is queued, while the string
            // "B1" or the number 42 is stored as given.
            if (content instanceof String && ((String) content).startsWith("=")) {
                CalcQueue queue = createQueue((String) content);
                // The queue is stored before any computing, so formulas that refer to this cell
                // find it in resultMap.
                resultMap.put(cell, queue);
                pending.add(queue);
            } else {
                resultMap.put(cell, content);
            }
        });
        while (!pending.isEmpty()) {
            boolean progress = false;
            for (Iterator<CalcQueue> it = pending.iterator(); it.hasNext(); ) {
                CalcQueue queue = it.next();
                List<IFormula> formulas;
                // Drains every level this queue can compute now; null means the queue is finished
                // or waits on another cell.
                while ((formulas = queue.getNextCalcFormulas()) != null) {
                    run(formulas);
                    progress = true;
                }
                // null with no level left means done; otherwise a referenced cell is not done yet
                if (queue.getCurrentCalcLevel() == -1) {
                    queue.setHasCalc(true);
                    it.remove();
                    progress = true;
                }
            }
            // Example: A1 "=B1" and B1 "=A1" each wait on the other, so a whole pass changes
            // nothing and both get the circular reference exception. Clearing pending then ends
            // the loop.
            if (!progress) {
                for (CalcQueue queue : pending) {
                    queue.setCycleRefrenceCalcException(new KDBizException(
                            ResManager.loadKDString("公式存在循环引用。", "CalculateService_1", "epm-epbs-business")));
                }
                pending.clear();
            }
        }
        Map<String, Object> values = new LinkedHashMap<>();
        // Each cell is read through the nested provider, following the iteration order of the
        // caller's map.
        cells.keySet().forEach(cell -> values.put(cell, nest.get(cell)));
        return values;
    }

    private CalcQueue createQueue(String formula) {
        try {
            Pair<String, List<IFormula>> parsed = parser.parse(formula, encoder);
            return new CalcQueue(new ExpressStatus(parsed.p1, null), parsed.p2, ctx);
        } catch (Exception e) {
            // A parse failure does not throw: the queue carries the exception and has no formulas
            // to run.
            return new CalcQueue(new ExpressStatus(null, e), Collections.emptyList(), ctx);
        }
    }

    /**
     * Runs one level's formulas, one handle per function name. A handle that cannot be found or
     * fails as a whole fails each of its formulas.
     */
    private void run(List<IFormula> formulas) {
        Map<String, List<IFormula>> byName = new LinkedHashMap<>();
        // Grouping keeps the order in which function names first appear, so the handles run in
        // that order.
        formulas.forEach(f -> byName.computeIfAbsent(f.getName(), k -> new ArrayList<>()).add(f));
        byName.forEach((name, group) -> {
            try {
                ICalculateHandle<IFormula> handle = FormulaCalculateFactory.getCalculateHandle(name);
                handle.initEvn(ctx, group);
                handle.calculate();
            } catch (Exception e) {
                for (IFormula f : group) {
                    f.setException(e);
                    // The exception is stored under the same keys AbstractCalculate uses for
                    // values, so cells that depend on these formulas read the exception as their
                    // value.
                    resultMap.put(f.getKey(), e);
                    if (f.getUUID() != null) {
                        resultMap.put(f.getUUID(), e);
                    }
                }
            }
        });
    }
}
