/*
 * Contract for objects that build a list of key strings for a formula from model parameters and a
 * multimap of dimensions, using either a table of referenced dimensions or a function object.
 */
package kd.epm.epbs.business.formula.model.key;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Table;

import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.rules.support.formulas.IFormula;

public interface IPackKey {

    /**
     * Redeclaring equals and hashCode here forces nothing, since Object already supplies both, but
     * it marks that keys are meant to compare by value.
     */
    @Override
    boolean equals(Object obj);

    @Override
    int hashCode();

    List<String> getKey(
            IFormula formula,
            Map<String, String> modelParam,
            HashMultimap<String, String> mapDim,
            Table<String, String, String> refDims);

    List<String> getKeyByRes(
            IFormula formula,
            Map<String, String> modelParam,
            HashMultimap<String, String> mapDim,
            Object function);
}
