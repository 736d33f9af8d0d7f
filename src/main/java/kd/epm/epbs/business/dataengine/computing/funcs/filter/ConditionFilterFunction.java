/*
 * A row filter prepared once per step. The constructor turns the condition and its parameters into
 * a QFilter. test then checks each row's values against that filter through DataSetRowUtil, using
 * a RowMetaPlus of the layout.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.filter;

import java.util.Collections;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.RowX;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.database.RowMetaPlus;
import kd.epm.epbs.common.util.epdm.DataSetRowUtil;

/**
 * Keeps the rows that meet the express's condition ("famount > ?"), its placeholders filled in order. An empty
 * condition keeps every row.
 */
public class ConditionFilterFunction extends FilterFunction {

    private static final long serialVersionUID = 1L;

    private final RowMetaPlus meta;
    private final List<QFilter> filters;

    public ConditionFilterFunction(RowMeta rowMeta, FilterExpress express, String jobName) {
        this.meta = RowMetaPlus.form(rowMeta);
        String condition = express.getCondition();
        // The filter is built once here and reused for every row tested.
        this.filters = condition == null || condition.trim().isEmpty() ? Collections.<QFilter>emptyList()
                : Collections.singletonList(QFilter.of(condition, express.getConditionParams()));
    }

    @Override
    public boolean test(RowX row) {
        // Values are passed by position, so each row must follow the layout given to the
        // constructor.
        return DataSetRowUtil.filter(row.values(), filters, meta, false);
    }
}
