/*
 * Runs the field-edit task end to end through host.Main on the f10 seed. Each test builds a string
 * field bean, wraps it in a SaveAction, serializes that action into a JSON input file and reads
 * the dumped entity rows and the operation log back. Only the field id, number and size vary
 * between tests. The name is always the same Chinese text, so finding it on a row shows that the
 * save reached that row.
 */
package kd.epm.epbs.business.model.field.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Main;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.epm.epbs.business.model.bizmodel.action.BizModelModelSaveAction;
import kd.epm.epbs.business.model.field.entity.FieldManageBean;
import kd.epm.epbs.business.model.field.service.FieldManageSyncSaveAction;
import kd.epm.epbs.common.enums.model.ModelFieldDataTypeEnum;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/** The field-edit task saves the field and the business-model fields that refer to it. */
class ModelFieldManageEditSaveTaskTest {

    /** The save action a field form hands to the task. */
    public static class SaveAction extends FieldManageSyncSaveAction {
        private static final long serialVersionUID = 1L;

        public SaveAction(FieldManageBean bean) {
            super(bean);
        }

        /**
         * The dimension reference row is not used here; the business-model save action is built
         * from the business model alone.
         */
        @Override
        protected BizModelModelSaveAction getBizModelModelSaveAction(DynamicObject bizmodel, DynamicObject dimRefDy) {
            return new BizModelModelSaveAction(bizmodel);
        }
    }

    /**
     * JUnit gives each test a fresh directory, so one test's input.json never carries over to the
     * next.
     */
    @TempDir
    Path dir;

    /**
     * Builds the bean for model 1, puts the byte-serialized action under "fieldservice" next to
     * the app and entity ids, writes the input to a temp file, and runs the task with --dump so
     * the result includes the stored entities; the returned object is that parsed dump.
     */
    private JSONObject run(long id, String number, int size) throws Exception {
        FieldManageBean bean = new FieldManageBean();
        bean.setId(id);
        bean.setModelId(1L);
        bean.setNumber(number);
        bean.setName(new LocaleString("新名称"));
        bean.setDataType(ModelFieldDataTypeEnum.STRING);
        bean.setEnable(true);
        bean.setFieldSize(size);
        JSONObject input = new JSONObject();
        // The action reaches the task as bytes from ObjectSerialUtil, so SaveAction has to survive
        // that round trip; its fixed serialVersionUID keeps the stream identity stable.
        input.put("fieldservice", ObjectSerialUtil.toByteSerialized(new SaveAction(bean)));
        input.put("appId", "epbs");
        input.put("entityId", "epbs_fieldmanage");
        Path file = dir.resolve("input.json");
        Files.write(file, input.toJSONString().getBytes(StandardCharsets.UTF_8));
        return JSON.parseObject(Main.run(new String[]{"--data", "src/test/resources/jobs/f10/seed.json", "--dump", "task",
                ModelFieldManageEditSaveTask.class.getName(), file.toString()}));
    }

    /**
     * Linear scan of one dumped entity list for the row with the given id; it returns null when no
     * row matches, so a missing row fails the caller's chained call with a NullPointerException
     * rather than an assertion message.
     */
    private static JSONObject row(JSONObject out, String entity, long id) {
        for (Object o : out.getJSONObject("entities").getJSONArray(entity)) {
            if (((JSONObject) o).getLongValue("id") == id) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    @Test
    void savesFieldAndReferringFields() throws Exception {
        JSONObject out = run(501, "remark", 120);
        // The task result is nested twice: the dump's "result" holds the task's own result object,
        // whose code is "200" on success.
        assertEquals("200", out.getJSONObject("result").getJSONObject("result").getString("code"));
        assertEquals("新名称", row(out, "epbs_fieldmanage", 501).getJSONObject("name").getString("zh_CN"));
        // Row 601 of epbs_relationmodelentity refers to field 501 and must take the field's new
        // name and its size of 120.
        JSONObject ref = row(out, "epbs_relationmodelentity", 601);
        assertEquals("新名称", ref.getJSONObject("name").getString("zh_CN"));
        assertEquals(120, ref.getIntValue("fieldsize"));
        // Only the newest log entry is checked; its description names the saved field by its
        // number "remark".
        List<AppLogInfo> logs = LogServiceHelper.logs();
        assertEquals("编码为remark的数据保存成功。", logs.get(logs.size() - 1).getOpDescription());
    }

    @Test
    void savesUnreferencedField() throws Exception {
        // Field 502 is not referred to by any business-model row; its own row must still be saved.
        JSONObject out = run(502, "memo", 60);
        assertEquals("新名称", row(out, "epbs_fieldmanage", 502).getJSONObject("name").getString("zh_CN"));
    }

    @Test
    void stringSizeDefaultReachesTheRow() throws Exception {
        // A string field saved with size 0 ends up with size 50 on both its own row and the
        // referring row 601, so the default is applied before the size is copied to the referring
        // fields.
        JSONObject out = run(501, "remark", 0);
        assertEquals(50, row(out, "epbs_fieldmanage", 501).getIntValue("fieldsize"));
        assertEquals(50, row(out, "epbs_relationmodelentity", 601).getIntValue("fieldsize"));
    }
}
