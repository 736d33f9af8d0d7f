/*
 * Exports field-management records through the inherited export behaviour. It pairs them with a
 * FieldManageImportAction built from the given import context, this export's entity key and the
 * passed objects, so the same records can be imported again.
 */
package kd.epm.epbs.business.model.transfer.export.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;
import kd.epm.epbs.business.model.transfer.impor.action.FieldManageImportAction;

public class FieldManageExportAction extends BaseExportAction {
	public FieldManageExportAction(ModelExportContext modelContext, String entityKey) {
		super(modelContext, entityKey);
	}

	@Override
	public BaseImportAction getImportAction(ModelImportContext modelImportContext, DynamicObject[] dynamicObjects) {
		return new FieldManageImportAction(modelImportContext, getEntityKey(), dynamicObjects);
	}
}
