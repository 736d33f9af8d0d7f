/*
 * Evaluates an if-style script call for one row: leading parameters fill the condition's
 * placeholders, the row is tested with a filter built from them, and the next parameter or the one
 * after it is returned.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.script;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.algox.RowX;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.util.epdm.DataSetRowUtil;

/**
 * if 条件脚本处理类
 */
public class ScriptIf extends AbsScript {

    @Override
    public Object exec(ScriptExpress express, RowX rowX, ScriptMapFunction mapFunction) {
        // express.getExpress()  为条件
        // express.getParams() 为参数列表，最后一个是false 值
        String condition = express.getExpress();
        List<Object> params = new ArrayList<>(8);

        //占位符问题, 指的是条件里面的占位符，不是参数
        String tmpString = condition + "abc";
        int idx = 0;
        // Each '?' consumes one parameter in order, so idx ends at the placeholder count; params
        // need that many entries plus two.
        int pos = tmpString.indexOf(("?"));//需要计算参数值的位置
        while (pos >= 0) {
            params.add(mapFunction.getValue(express.getParams()[idx], rowX, mapFunction.getMapEnv()));
            idx++;
            tmpString = tmpString.substring(pos + 1);//继续处理后一个占位符
            pos = tmpString.indexOf(("?"));
        }
        List<QFilter> filters = Collections.singletonList(QFilter.of(condition, params.toArray(new Object[0])));
        if (!DataSetRowUtil.filter(rowX.values(), filters, mapFunction.getInMetaPlus(), false)) {
            // Example: "a > ? and b = ?" with four params returns params[2] on a match, else
            // params[3].
            idx++;//让 最后一个作为false值
        }
        return mapFunction.getValue(express.getParams()[idx], rowX, mapFunction.getMapEnv());
    }
}
