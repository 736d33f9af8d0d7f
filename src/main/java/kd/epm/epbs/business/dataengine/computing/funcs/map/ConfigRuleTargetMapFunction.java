/*
 * Builds each output row only from the expression's parameters. Every parameter writes one output
 * field, named by its field, taking either the input column named by its value or its constant
 * value, converted by the parameter's type. Output fields that no parameter names are never set.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.epm.epbs.business.dataengine.computing.FuncExpress;
import kd.epm.epbs.business.dataengine.computing.FuncParam;
import kd.epm.epbs.business.dataengine.enums.computing.FuncParamRefEnum;

public class ConfigRuleTargetMapFunction extends AbsMapFunction{
    private static final long serialVersionUID = 5242753068458575008L;

    public ConfigRuleTargetMapFunction(RowMeta inRowMeta, FuncExpress express, RowMeta outRowMeta,String jobName) {
        super(inRowMeta, express, outRowMeta,jobName);
    }

    @Override
    public RowX process(RowX rowX) {

        RowX newRow = new RowX(getOutRowMeta().getFieldCount());
        FuncParam[] params = this.express.getParams();
        Object val = null;
        for (FuncParam param : params) {
            if (param.getRef() == FuncParamRefEnum.ROWX) {
                int index = getIndexBy(param.getValue().toString(), this.inRowMeta);
                val = param.getType().convertValue(rowX.get(index));
            }else if (param.getRef() == FuncParamRefEnum.CONST){
                val = param.getType().convertValue(param.getValue());
            }
            // The target slot is looked up by name in the output layout, while ROWX sources are
            // looked up in the input layout.
            newRow.set(getIndexBy(param.getField(),this.outRowMeta), val);
        }
        return newRow;
    }
}
