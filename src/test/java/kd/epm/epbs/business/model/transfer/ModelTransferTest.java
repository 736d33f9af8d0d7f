/*
 * Moves model 1 of the f11 data into other models through the export and import actions. Export
 * actions write files into a temporary directory, and importContext maps those files by name for
 * the import side. In the structure test every import action runs genOldNewIds before any runs
 * doAction; the checks then compare rows against the context's old-to-new id map. The data test
 * reads the OLAP cells and a relational table back, and the last test shows the data export
 * failing when a table is missing.
 */
package kd.epm.epbs.business.model.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;

import kd.epm.epbs.business.MiscRun;
import host.Database;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.olap.server.OlapServer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.export.action.BaseExportAction;
import kd.epm.epbs.business.model.transfer.export.action.BizDataExportAction;
import kd.epm.epbs.business.model.transfer.export.action.BizModelExportAction;
import kd.epm.epbs.business.model.transfer.export.action.FieldManageExportAction;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;
import kd.epm.epbs.business.model.transfer.impor.action.BizDataImportAction;
import kd.epm.epbs.business.model.transfer.impor.action.BizModelImportAction;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.mservice.BizTableRequest;
import kd.epm.epbs.business.mservice.helper.BizModelQueryServiceHelper;

/** On jobs/f11: model 1 exported; its structure imported into the empty model 2, its business data into model 3. */
class ModelTransferTest {

    /**
     * The job run only seeds the f11 data. The context exports model 1 with business models 31 and
     * 32 into the given directory.
     */
    static ModelExportContext seedAndExportContext(Path dir) throws Exception {
        MiscRun.run("f11/seed.json", "f11/model.json", "call", "kd.epm.epbs.common.model.cache.EpbsModelCacheHelper", "exists");
        return new ModelExportContext(1L, new HashSet<>(Arrays.asList(31L, 32L)), dir.toFile());
    }

    static ModelImportContext importContext(long modelId, Path dir) {
        ModelImportContext context = new ModelImportContext(modelId) { };
        // Setting the old model id to 1 tells the import which model the files came from.
        context.setOldModeId(1L);
        Map<String, File> files = new HashMap<>();
        for (File f : dir.toFile().listFiles()) {
            files.put(f.getName(), f);
        }
        context.setImportFileMap(files);
        return context;
    }

    /**
     * Joins each row's fields with "|" and the rows with spaces, in query order. A null value
     * shows as the text null, as in the expected strings below.
     */
    static String rows(String entity, String fields, long modelId) {
        List<String> out = new ArrayList<>();
        for (DynamicObject o : QueryServiceHelper.query(entity, fields, new QFilter[]{new QFilter("model", "=", modelId)})) {
            List<String> values = new ArrayList<>();
            for (String f : fields.split(",")) {
                values.add(o.getString(f));
            }
            out.add(String.join("|", values));
        }
        return String.join(" ", out);
    }

    @Test
    void structureIntoAnotherModel(@TempDir Path dir) throws Exception {
        ModelExportContext export = seedAndExportContext(dir);
        // The list order is the order in which both the export and the two import phases run.
        List<BaseExportAction> exports = Arrays.asList(new BaseExportAction(export, "epbs_dimension"),
                new BaseExportAction(export, "epbs_struct_view"),
                new BizModelExportAction(export, "epbs_bizmodel") {
                    @Override
                    public BaseImportAction getImportAction(ModelImportContext context, DynamicObject[] dys) {
                        // Business models are imported through an anonymous subclass of
                        // BizModelImportAction, given the entity key and the exported rows.
                        return new BizModelImportAction(context, getEntityKey(), dys) { };
                    }
                },
                new BaseExportAction(export, "epbs_relationmodelentity"),
                new FieldManageExportAction(export, "epbs_fieldmanage"));
        for (BaseExportAction action : exports) {
            action.doAction();
        }
        ModelImportContext context = importContext(2L, dir);
        List<BaseImportAction> imports = new ArrayList<>();
        for (BaseExportAction action : exports) {
            imports.add(action.getImportAction(context));
        }
        // Every new id is generated before any row is written. An action can therefore remap a
        // reference to an entity handled later in the list.
        imports.forEach(BaseImportAction::genOldNewIds);
        imports.forEach(BaseImportAction::doAction);

        Map<Long, Long> ids = context.getAllOldNewIdMap();
        // Dimensions 11 Entity and 12 Account arrive in model 2 under their new ids.
        assertEquals(ids.get(11L) + "|Entity " + ids.get(12L) + "|Account", rows("epbs_dimension", "id,number", 2L));
        assertEquals(ids.get(101L) + "|" + ids.get(11L) + " " + ids.get(201L) + "|" + ids.get(12L), rows("epbs_struct_view", "id,dimension", 2L));
        // business models come in disabled, on cubes of their own, with their priority and unique fields remapped
        assertEquals("BM1|2|c2_bm1|" + ids.get(12L) + "," + ids.get(11L) + "|" + ids.get(41L) + "," + ids.get(42L) + " RM1|2| |null|" + ids.get(51L) + "," + ids.get(52L),
                rows("epbs_bizmodel", "number,enable,cubenumber,priority,uniquecheck", 2L));
        // Both imported business models land in the context's enable set, since they come in with
        // enable 2.
        assertEquals(new HashSet<>(Arrays.asList(ids.get(31L), ids.get(32L))), context.getEnableBizModelIdSet());
        // Only the first field row is compared: it belongs to the new business model 31 and refers
        // to the new Entity dimension.
        assertEquals(ids.get(31L) + "|" + ids.get(11L), rows("epbs_relationmodelentity", "bizmodel,dimension", 2L).split(" ")[0]);
        // The refid and the view ids inside json are remapped. F_NOTE, with refid 0 and no json,
        // stays unchanged.
        assertEquals("F_ENTITY|" + ids.get(11L) + "|{\"dimviews\":[" + ids.get(101L) + "]} F_NOTE|0|null",
                rows("epbs_fieldmanage", "number,refid,json", 2L));
    }

    @Test
    void bizDataIntoAnotherModel(@TempDir Path dir) throws Exception {
        new BizDataExportAction(seedAndExportContext(dir)).doAction();
        ModelImportContext context = importContext(3L, dir);
        // Each file is imported into model 3 under the target business model id given here, 331
        // and 332.
        new BizDataImportAction(context, 331L, new File(dir.toFile(), "data@BM1.txt")).doAction();
        new BizDataImportAction(context, 332L, new File(dir.toFile(), "data@RM1.txt")).doAction();
        // Import errors are collected in the context instead of thrown, so an empty list means
        // both files went in.
        assertTrue(context.getErrorMsg().isEmpty());
        // The second cube in the OLAP dump holds the three BM1 cells.
        assertEquals("[{\"Entity\":\"E1\",\"Account\":\"A1\",\"FMONEY\":100,\"SRC_FMONEY\":11},{\"Entity\":\"E1\",\"Account\":\"A2\","
                + "\"FMONEY\":50,\"SRC_FMONEY\":11},{\"Entity\":\"E2\",\"Account\":\"A1\",\"FMONEY\":30,\"SRC_FMONEY\":11}]",
                JSON.toJSONString(OlapServer.dump().get(1).get("cells")));
        // Reads the relational table t_rm3 back by amount, descending; amounts print with six
        // decimals.
        BizTableRequest table = new BizTableRequest("t_rm3");
        table.getSelects().add(new BizDataModelRequest.SelectField("entity", "entity"));
        table.getSelects().add(new BizDataModelRequest.SelectField("amount", "amount"));
        table.setOrderBy("amount desc");
        StringBuilder sb = new StringBuilder();
        for (Object[] row : ((BizResultDataSet) BizModelQueryServiceHelper.query(table).getData()).getRows()) {
            sb.append(row[0]).append('=').append(row[1]).append(' ');
        }
        assertEquals("E1=100.000000 E1=50.000000 E2=30.000000 ", sb.toString());
    }

    @Test
    void bizDataExportStopsWhenATableCannotBeRead(@TempDir Path dir) throws Exception {
        ModelExportContext export = seedAndExportContext(dir);
        // Dropping t_rm1 leaves RM1's data unreadable, and the export throws KDBizException
        // instead of skipping it.
        Database.execute("drop table t_rm1", new Object[0]);
        assertThrows(KDBizException.class, () -> new BizDataExportAction(export).doAction());
    }
}
