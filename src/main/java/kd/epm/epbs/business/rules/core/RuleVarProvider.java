/*
 * Resolves free names in a rule script. "ctx" maps to the run's context. Any other name is looked
 * up as a dimension of the context's model and, when found, is wrapped in a Rhino object whose
 * every property is a member of that dimension. Names that are not found resolve to null.
 */
package kd.epm.epbs.business.rules.core;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.ScriptableObject;

import kd.bos.script.VarProvider;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * Names a rule script uses without defining them: "ctx" is the run's ComputingContext, and a
 * dimension number (full or short) is an object whose properties are its members, so Account.A1
 * gives the ScriptMember Account@A1.
 */
public class RuleVarProvider implements VarProvider {

    private final ComputingContext ctx;

    public RuleVarProvider(ComputingContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public Object getVar(String name) {
        // Checked before the dimension lookup, so a dimension numbered ctx can never be reached by
        // that name.
        if ("ctx".equals(name)) {
            return ctx;
        }
        DimensionBean dimension = findDimension(name);
        return dimension == null ? null : new ScriptDimension(dimension);
    }

    private DimensionBean findDimension(String name) {
        try {
            // A lookup that throws and one that returns null both leave the name unresolved.
            return EpbsModelCacheHelper.get(ctx.getModelId()).getDimension(name);
        } catch (RuntimeException e) {
            // Not a dimension of this model: the name stays undefined for the script.
            return null;
        }
    }

    /** A dimension as seen by the script: every property read is a member of it. */
    private static final class ScriptDimension extends ScriptableObject {

        private static final long serialVersionUID = 1L;

        /**
         * Transient, so the bean is not serialized with the Rhino object.
         */
        private final transient DimensionBean dimension;

        ScriptDimension(DimensionBean dimension) {
            this.dimension = dimension;
        }

        @Override
        public String getClassName() {
            return "Dimension";
        }

        @Override
        public Object get(String name, org.mozilla.javascript.Scriptable start) {
            // The provider hands this object out without a parent scope; the running script's top scope wraps the member.
            return Context.javaToJS(new ScriptMember(dimension, name), ScriptRuntime.getTopCallScope(Context.getCurrentContext()));
        }

        @Override
        public boolean has(String name, org.mozilla.javascript.Scriptable start) {
            // Every name counts as present, so Account.X yields a ScriptMember for X whether or
            // not the dimension has such a member; nothing is checked here.
            return true;
        }
    }
}
