/*
 * Moves one entity's records between models through a file. doAction writes the export model's
 * records of the entity with every property, in pages of PAGE_SIZE ordered by id, one serialized
 * page per line. getImportAction reads such a file back line by line into records and wraps them
 * in a BaseImportAction for the import context. Subclasses can narrow the records by overriding
 * getExportQFilter or getExportDys. The shared file name links the export to the import.
 */
package kd.epm.epbs.business.model.transfer.export.action;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

/**
 * Exports the records of one of the model's entities (named by its template key) to "entity@<key>.json" in the
 * export directory, a page of records per line, and gives the action that imports them into another model.
 */
public class BaseExportAction {

    /**
     * The number of records per page, and so the most records on one line of the file.
     */
    protected static final int PAGE_SIZE = 1000;

    private final ModelExportContext exportContext;
    private final String entityKey;

    public BaseExportAction(ModelExportContext exportContext, String entityKey) {
        this.exportContext = exportContext;
        this.entityKey = entityKey;
    }

    public ModelExportContext getExportContext() {
        return exportContext;
    }

    public String getEntityKey() {
        return entityKey;
    }

    /** The file the records go to, by its name in the export directory. */
    public String getFileName() {
        return "entity@" + entityKey + ".json";
    }

    /** The records of the model. */
    protected QFilter getExportQFilter() {
        // Selects every record whose model is the export model, whatever business models the
        // context chose.
        return new QFilter("model", "=", exportContext.getModelId());
    }

    /** A page (from 0) of the records, in id order; fewer than pageSize at the end. */
    protected DynamicObject[] getExportDys(String fields, int pageIndex, int pageSize) {
        return BusinessDataServiceHelper.load(exportContext.getModelCache().getMetaDataEntity(entityKey), fields,
                new QFilter[]{getExportQFilter()}, "id", pageIndex, pageSize);
    }

    public void doAction() throws IOException {
        beginAction();
    }

    /** Writes the records, page by page. */
    protected void beginAction() throws IOException {
        // The model's own entity for the key gives the type. Its property names become the loaded
        // fields, and the same type serializes each page.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(exportContext.getModelCache().getMetaDataEntity(entityKey));
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            fields.add(p.getName());
        }
        File file = new File(exportContext.getGenDataDir(), getFileName());
        // The file is created or overwritten even when there are no records, which leaves it
        // empty.
        try (BufferedWriter writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            DynamicObject[] dys;
            int page = 0;
            do {
                dys = getExportDys(String.join(",", fields), page++, PAGE_SIZE);
                if (dys != null && dys.length > 0) {
                    writer.write(DynamicObjectSerializeUtil.serialize(dys, type));
                    writer.newLine();
                }
            } while (dys != null && dys.length == PAGE_SIZE);
        }
    }

    /** The import of the records of this export's file, as the import context's file map names it. */
    public BaseImportAction getImportAction(ModelImportContext importContext) throws IOException {
        File file = importContext.getImportFileMap().get(getFileName());
        // The type comes from the import model's entity for the same key, so the records are
        // deserialized against the target's metadata.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(importContext.getModelCache().getMetaDataEntity(entityKey));
        List<DynamicObject> dys = new ArrayList<>();
        // A file missing from the map gives an action with no records rather than an error.
        if (file != null) {
            try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line holds one page as beginAction wrote it, so each line is
                    // deserialized on its own.
                    for (Object o : DynamicObjectSerializeUtil.deserialize(line, type)) {
                        dys.add((DynamicObject) o);
                    }
                }
            }
        }
        return getImportAction(importContext, dys.toArray(new DynamicObject[0]));
    }

    public BaseImportAction getImportAction(ModelImportContext modelImportContext, DynamicObject[] dynamicObjects) {
        return new BaseImportAction(modelImportContext, entityKey, dynamicObjects);
    }
}
