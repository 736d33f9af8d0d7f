/*
 * Builds the output that writes rows into a business model, using the two ids in params.
 */
package kd.epm.epbs.business.dataengine.schedule.dag;

import kd.bos.algo.Output;
import kd.epm.epbs.business.dataengine.computing.outputs.RuleDataSetOutput;

/** A RULE_DATASET output: the rows are upserted into the business model "bizModelId" of model "modelId". */
public class RuleDataSetOutputNode extends DataSetOutputNode {

    private static final long serialVersionUID = 1L;

    @Override
    public Output buildAlgoOutput() {
        // A missing id becomes the text "null", and Long.parseLong then throws
        // NumberFormatException.
        return new RuleDataSetOutput(Long.parseLong(String.valueOf(params.get("modelId"))),
                Long.parseLong(String.valueOf(params.get("bizModelId"))), rowMeta);
    }
}
