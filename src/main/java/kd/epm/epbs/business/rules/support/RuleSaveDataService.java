/*
 * Writes a RUNS call's expressions, in argument order, into one model; RuleFunctionManager picks
 * the implementation from the model's flags.
 */
package kd.epm.epbs.business.rules.support;

import java.util.List;

import kd.epm.epbs.business.rules.support.vo.SaveDataParam;

/**
 * Writes the expressions of a RUNS call into one business model.
 */
public interface RuleSaveDataService {

    void saveData(List<SaveDataParam> saveDataParams);
}
