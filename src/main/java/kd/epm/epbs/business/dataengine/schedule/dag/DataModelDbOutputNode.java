/*
 * Builds the writer that stores a job's rows in a data model's table. buildAlgoOutput resolves the
 * model id, route, table, column list and written fields from params. Where params leave them out,
 * it falls back to the model form, the model's preset fields and database metadata. It then passes
 * them to DataModelDbOutput together with a fresh string id, the task, the source type and the
 * current user.
 */
package kd.epm.epbs.business.dataengine.schedule.dag;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Output;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.dataengine.computing.outputs.DataModelDbOutput;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.DbMetaDataUtils;
import kd.epm.epbs.common.database.EpbsDataSourceFactory;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;

/**
 * A DB / DATA_MODEL output: the rows go into the table of the data model ("dataModelId" or "model"), through
 * the route "route" (default: the data-model route). "table" and "columns" name the table and its columns
 * when given, else they are read from the model and the database; the written fields are the model's preset
 * fields, or all columns when it has none. The rows come in the output's own layout.
 */
public class DataModelDbOutputNode extends DataSetOutputNode {

    private static final long serialVersionUID = 1L;

    @Override
    @SuppressWarnings("unchecked")
    public Output buildAlgoOutput() {
        // Unlike the base node, this output requires a layout, because rowMeta is passed to the
        // writer twice.
        if (rowMeta == null) {
            throw new KDBizException("Output " + number + " has no rowMeta.");
        }
        // "dataModelId" is chosen whenever that key exists, even with a null value. A missing id
        // becomes 0, and a non-numeric one makes Long.parseLong throw NumberFormatException.
        Object m = params.containsKey("dataModelId") ? params.get("dataModelId") : params.get("model");
        long model = m == null ? 0L : Long.parseLong(m.toString());
        String route = params.get("route") == null ? EPDMConstant.getDBRoute().getRouteKey() : params.get("route").toString();
        String table = params.get("table") == null ? null : params.get("table").toString();
        if (StringUtils.isEmpty(table)) {
            DynamicObject dm = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), "id,table",
                    new QFilter[]{new QFilter("id", "=", model)});
            table = dm == null ? null : EpdmDatamodelEnum.table.getString(dm);
        }
        // The check runs after the model lookup, so an empty given "table" and a model row without
        // a table end in the same exception.
        if (StringUtils.isEmpty(table)) {
            throw new KDBizException("Data model " + model + " has no table.");
        }
        // A given "columns" list is copied. Otherwise the columns are read from the table's
        // metadata on the route's data source.
        List<String> columns = params.get("columns") instanceof List ? new ArrayList<>((List<String>) params.get("columns"))
                : DbMetaDataUtils.columnList(EpbsDataSourceFactory.getDataSource(route, true), table);
        DynamicObjectCollection fields = QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(), EpdmDmPresetEnum.field.s(),
                new QFilter[]{new QFilter(EpdmDmPresetEnum.mainmodel.s(), "=", model)});
        // Without preset fields every column is written, lower-cased, in a new collection of the
        // preset form's type. Example: columns [ID, AMOUNT] become the fields id and amount.
        if (fields.isEmpty()) {
            fields = new DynamicObjectCollection(
                    BusinessDataServiceHelper.newDynamicObject(EpdmDmPresetEnum.getFormId()).getDynamicObjectType(), null);
            for (String col : columns) {
                fields.addNew().set(EpdmDmPresetEnum.field.s(), col.toLowerCase());
            }
        }
        Object task = params.get("task");
        Object sourcetype = params.get("sourcetype");
        // Each call generates a new string id, so building the output twice gives two different
        // ids. A missing task stays null, while a missing sourcetype becomes an empty string.
        return new DataModelDbOutput(rowMeta, table, route, fields, ID.genStringId(), task == null ? null : task.toString(),
                columns, sourcetype == null ? "" : sourcetype.toString(), RequestContext.get().getCurrUserId(), rowMeta);
    }
}
