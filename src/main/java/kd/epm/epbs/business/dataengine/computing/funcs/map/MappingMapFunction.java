/*
 * Builds each output row column by column from tables made once at construction. init maps each
 * parameter's value text to an input column index. It also gives each output column the first
 * parameter whose field name equals that column's name. process then fills a mapped column from an
 * input column, an env value or a constant, and copies an unmapped column through the inherited
 * mapping index array.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.epm.epbs.business.dataengine.DataEngineException;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.computing.FuncExpress;
import kd.epm.epbs.business.dataengine.computing.FuncParam;
import kd.epm.epbs.business.dataengine.enums.computing.FuncParamRefEnum;
import kd.epm.epbs.common.constant.epdm.DataEngineErrorCode;

/**
 * 映射字段处理。
 */
public class MappingMapFunction extends AbsMapFunction {
    private Map<String, Integer> fieldMappingIn;
    private FuncParam[] fieldMappingOut;

    public MappingMapFunction(RowMeta inRowMeta, FuncExpress express, RowMeta outRowMeta, String jobName) {
        super(inRowMeta, express, outRowMeta, jobName);
        this.init();
    }

    /**
     * Runs from the constructor, so a function with no parameters throws DataEngineException as
     * soon as it is built.
     */
    protected void init() {
        if (null != express.getParams() && express.getParams().length > 0) {
            fieldMappingIn = new HashMap<>(express.getParams().length);
            for (int i = 0; i < express.getParams().length; i++) {
                String name = express.getParams()[i].getValue().toString();
                fieldMappingIn.put(name, inRowMeta.getFieldIndex(name));
            }

            fieldMappingOut = new FuncParam[outRowMeta.getFieldCount()];
            for (int i = 0; i < outRowMeta.getFieldCount(); i++) {
                // 表达式字段如果没有映射关系，就直接1对1返回原字段；
                for (int j = 0; j < express.getParams().length; j++) {
                    // Only the first parameter with a matching field name is kept. Output columns
                    // with no match stay null here and are copied from the input in process.
                    if (express.getParams()[j].getField().equals(outRowMeta.getFieldName(i))) {
                        fieldMappingOut[i] = express.getParams()[j];
                        break;
                    }
                }
            }
        } else {
            throw new DataEngineException(DataEngineErrorCode.FUNC_1000, "Please set up the field mappings.");
        }
    }

    @Override
    public RowX process(RowX rowX) {
        int size = this.outRowMeta.getFieldCount();
        RowX newRow = new RowX(size);
        for (int i = 0; i < size; i++) {
            // 表达式字段如果没有映射关系，就直接1对1返回原字段；
            if (null != fieldMappingOut[i]) {
                // 一般是外键；
                if (fieldMappingOut[i].getRef() == FuncParamRefEnum.ROWX) {
                    // The index is looked up by the parameter's value text. If that name has no
                    // index, or the index is negative, the column is left unset instead of
                    // failing.
                    Integer idx = this.fieldMappingIn.get(fieldMappingOut[i].getValue().toString());
                    if (null != idx && idx >= 0) {
                        newRow.set(i, rowX.get(idx));
                    }

                } else if (fieldMappingOut[i].getRef() == FuncParamRefEnum.ENV) {
                    // 环境变量；
                    FuncEnv env = this.getMapEnv().get(fieldMappingOut[i].getValue().toString().toUpperCase(Locale.ENGLISH));
                    // The env name is upper-cased with the English locale before lookup, and a
                    // missing entry writes null.
                    newRow.set(i, null == env ? null : env.getValue());

                } else if (fieldMappingOut[i].getRef() == FuncParamRefEnum.CONST) {
                    // A constant is written as it is; any other reference type leaves the column
                    // unset.
                    newRow.set(i, fieldMappingOut[i].getValue());
                }

            } else {
                // 表达式字段如果没有映射关系，就直接1对1返回原字段；
                newRow.set(i, rowX.get(this.mapping[i]));
            }
        }
        return newRow;
    }

}
