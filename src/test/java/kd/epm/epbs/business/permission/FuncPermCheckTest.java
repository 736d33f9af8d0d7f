/*
 * Checks function permissions on models through FuncPermItemService.check and checkThrow and
 * EpbsFuncPermHelper.checkQueryPerm, each run on a seed built for one current user. A button on
 * the list form is resolved through the item registry to a target entity and an item, and that
 * item must be granted by a role the user holds on the model. The helpers turn each call into a
 * Boolean, or into the refusal message or null. The "after" helper runs two calls on one service
 * instance to show that the second call uses its own button's item.
 */
package kd.epm.epbs.business.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.business.MiscRun;

/** Function permission checks on a model, allowed for a user whose role holds the item, refused otherwise. */
class FuncPermCheckTest {

    /**
     * Only the context user changes between calls. User 11 holds R1 on model 7, and user 12 holds
     * no role. R1 grants item_save on emr_report and item_exp on emr_free2, but not item_del.
     * emr_report is controlled on DIM_EPBS_MODEL, emr_free is not controlled, and emr_free2 is
     * controlled with DIM_NULL.
     */
    static String seed(long user) {
        return "{'context': {'userId': " + user + "}, 'sql': ['create table t_perm_rolepermdetial (froleid varchar(64),"
                + " fbizappid varchar(64), fentitytypeid varchar(64), fpermitemid varchar(64))',"
                + " 'insert into t_perm_rolepermdetial values (`R1`, `emr`, `emr_report`, `47150e89000000ac`),"
                + " (`R1`, `emr`, `emr_report`, `item_save`), (`R1`, `emr`, `emr_free2`, `item_exp`)'],"
                + " 'entities': {'perm_userrole': [{'user': 11, 'role': 'R1', 'org': 7, 'dimtype': 'epbs_model'}],"
                + " 'bos_formmeta': [{'number': 'emr_report_list', 'bizappid': 'emr'}, {'number': 'emr_report', 'bizappid': 'emr', 'ctrlfunction': true, 'dimension': 'DIM_EPBS_MODEL'},"
                + " {'number': 'emr_free', 'bizappid': 'emr', 'ctrlfunction': false},"
                + " {'number': 'emr_free2', 'bizappid': 'emr', 'ctrlfunction': true, 'dimension': 'DIM_NULL'}],"
                + " 'epbs_permitemreg': [{'appnum': 'emr', 'formid': 'emr_report_list', 'btnkey': 'btn_save',"
                + " 'tarformid': 'emr_report', 'permitemid': 'item_save'}, {'appnum': 'emr', 'formid': 'emr_report_list',"
                + " 'btnkey': 'btn_del', 'tarformid': 'emr_report', 'permitemid': 'item_del'}, {'appnum': 'emr',"
                + " 'formid': 'emr_report_list', 'btnkey': 'btn_exp', 'tarformid': 'emr_free2', 'permitemid': 'item_exp'}]}}";
    }

    /**
     * Arguments are form, button, model id and app, and the result is read as a Boolean.
     */
    static Boolean item(long user, String btn, long model) {
        return MiscRun.run(seed(user), "['emr_report_list', '" + btn + "', " + model + ", 'emr']", "call",
                "kd.epm.epbs.business.permission.funcPerm.FuncPermItemService", "check").getBoolean("result");
    }

    /**
     * Arguments are model id, app and entity number.
     */
    static Boolean query(long user, long model, String entity) {
        return MiscRun.run(seed(user), "[" + model + ", 'emr', '" + entity + "']", "call",
                "kd.epm.epbs.business.permission.funcPerm.EpbsFuncPermHelper", "checkQueryPerm").getBoolean("result");
    }

    /** On the list view: the form's app (its bizappid) finds the button's item; the code's refusal, or none. */
    static String onView(long user, String btn, long model) {
        // Passes a view-like map of formId and appId in place of the form and app strings.
        JSONObject out = MiscRun.run(seed(user), "[{'formId': 'emr_report_list', 'appId': 'emr'}, '" + btn + "', " + model + "]",
                "call", "kd.epm.epbs.business.permission.funcPerm.FuncPermItemService", "checkThrow");
        return out.containsKey("error") ? out.getJSONObject("error").getString("message") : null;
    }

    @Test
    void refusedOnTheView() {
        // btn_del resolves to item_del on emr_report, which R1 lacks, so the message names both
        // the entity and the item.
        assertEquals("无“emr_report”的“item_del”权限，请联系管理员。", onView(11, "btn_del", 7));
        // Model 0 gives a different refusal from the missing-item one.
        assertEquals("未选择体系或体系已被删除，请选择体系。", onView(11, "btn_save", 0));
        // btn_save resolves to item_save, which R1 grants, so no error is returned.
        assertNull(onView(11, "btn_save", 7));
    }

    /** One service checks a second button, or a form with no items, after a first: that button's own item and dimension. */
    static String after(String first, String then, String method) {
        // The "self" block builds the service and replays the first call on it. The tested method
        // then runs on that same instance with the second arguments.
        JSONObject out = MiscRun.run(seed(11), "{'self': {'new': [], 'calls': [['" + method + "', " + first + "]]}, 'args': [" + then + "]}",
                "call", "kd.epm.epbs.business.permission.funcPerm.FuncPermItemService", method);
        return out.containsKey("error") ? out.getJSONObject("error").getString("message") : out.getString("result");
    }

    @Test
    void laterChecksUseTheirOwnItem() {
        String view = "{'formId': 'emr_report_list', 'appId': 'emr'}";
        // The earlier allowed btn_save does not carry over, so btn_del is still refused with its
        // own item.
        assertEquals("无“emr_report”的“item_del”权限，请联系管理员。", after(view + ", 'btn_save', 7", view + ", 'btn_del', 7", "checkThrow"));
        // emr_other has no registered items, so the second check passes even though btn_del was
        // refused on the first form.
        assertEquals("true", after("'emr_report_list', 'btn_del', 7, 'emr'", "'emr_other', 'btn_del', 7, 'emr'", "check"));
        // btn_exp targets emr_free2, whose dimension is DIM_NULL, so model 0 does not refuse it as
        // it refuses btn_save.
        assertEquals("true", after(view + ", 'btn_save', 0", view + ", 'btn_exp', 0", "check"));
    }

    @Test
    void allowedAndRefused() {
        assertEquals(Boolean.TRUE, item(11, "btn_save", 7));
        // Refused because R1 lacks item_del.
        assertEquals(Boolean.FALSE, item(11, "btn_del", 7));
        // Refused because user 11's binding is on model 7, not 8.
        assertEquals(Boolean.FALSE, item(11, "btn_save", 8));
        // Refused because user 12 holds no role.
        assertEquals(Boolean.FALSE, item(12, "btn_save", 7));
        assertEquals(Boolean.FALSE, item(11, "btn_save", 0));
        // A button with no registry entry passes even for user 12, who holds no role.
        assertEquals(Boolean.TRUE, item(12, "btn_unregistered", 7));
        assertEquals(Boolean.TRUE, query(11, 7, "emr_report"));
        assertEquals(Boolean.FALSE, query(12, 7, "emr_report"));
        // emr_free has ctrlfunction false, and the query check still returns false for it.
        assertEquals(Boolean.FALSE, query(11, 7, "emr_free"));
        // With an empty entity, the result follows only whether the user holds a role on the
        // model: true for user 11, false for user 12.
        assertEquals(Boolean.TRUE, query(11, 7, ""));
        assertEquals(Boolean.FALSE, query(12, 7, ""));
    }
}
