/*
 * Checks the member picker round trip in two runs. First a page plugin opens the picker form, and
 * the test records the showForm action and the page cache. Then the cache is handed to
 * MemberResultFormPlugin.closedCallBack together with a picked result, and the relay writes back
 * to the page plugin. The page cache is the only state the two runs share, so the second run
 * starts from the cache the first run left.
 */
package kd.epm.epbs.business.model.memberf7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import host.Main;
import kd.epm.epbs.business.MiscRun;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.epm.epbs.f7.member.SdkMemberF7Parameter;

/** A reporting-app page picks a member of field Entity of BM1 (jobs/f13), and the picker's result is relayed back. */
class MemberPickerTest {

    /** The page's own plugin: opens the picker, and keeps what comes back in its page cache. */
    public static class Picker extends AbstractFormPlugin {
        /**
         * Asks for the Entity field of business model 31 in model 1 and opens the picker with a
         * callback whose action id "pick" comes back in the close event.
         */
        public void pick(boolean multi) {
            SdkMemberF7Parameter p = NewMemberF7Utils.createParameter(1L, 31L, "Entity");
            p.setMultiSelect(multi);
            NewMemberF7Utils.openF7(getView(), p, new CloseCallBack(this, "pick"));
        }

        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            // Stores the action id and the JSON of the returned data joined by a colon, so one
            // cache string shows both what was relayed and under which action.
            getView().getPageCache().put("picked", e.getActionId() + ":" + JSON.toJSONString(e.getReturnData()));
        }
    }

    /**
     * Serializes with map keys sorted, so two JSON objects compare equal as strings whatever order
     * their keys were put in.
     */
    static String sorted(Object json) {
        return JSON.toJSONString(json, SerializerFeature.MapSortField);
    }

    @Test
    void singlePickAfterAMultiPickOnThePage(@TempDir Path dir) throws Exception {
        // the page picked several members before, so its cache holds the multi-select flag
        JSONObject view = MiscRun.run("f13/seed.json", "f13/open-single.json", "form", Picker.class.getName(), "pick")
                .getJSONArray("views").getJSONObject(0);
        // The second recorded view action is the showForm. The picker opens as a modal with its
        // ids filled in from the seed (field 41, dimension 11). Its close callback names
        // MemberResultFormPlugin, not Picker, so the picked data passes through that plugin before
        // it reaches the page.
        assertEquals(sorted(JSON.parseObject("{\"showForm\":{\"formId\":\"emr_memberf7\",\"caption\":\"emr members\",\"showType\":\"Modal\","
                + "\"customParams\":{\"modelId\":1,\"fieldId\":41,\"bizModelId\":31,\"dimensionId\":11,\"loadAllViews\":\"true\"},"
                + "\"closeCallBack\":\"" + MemberResultFormPlugin.class.getName() + "#pick\"}}")), sorted(view.getJSONArray("record").get(1)));
        JSONObject cache = view.getJSONObject("pageCache");
        // The cache ties the page plugin's class name to the app number with "&"; the relay below
        // passes this cache back unchanged.
        assertEquals(Picker.class.getName() + "&emr", cache.getString("memeberCallback&classname"));
        // the flag is cleared, so this single pick does not come back as a list
        assertNull(cache.get("isMultiSelect"));

        // The relay input is a view with a report form id and the cache from the first run, plus
        // one close event whose returnData is a JSON string holding two picked members.
        JSONObject relay = new JSONObject();
        relay.put("view", JSON.parseObject("{\"formId\": \"emr_report\"}").fluentPut("pageCache", cache));
        relay.put("args", JSON.parseArray("[{\"actionId\": \"pick\", \"returnData\": \"[{\\\"id\\\": 1002, \\\"number\\\": \\\"E1\\\", "
                + "\\\"name\\\": \\\"North\\\", \\\"type\\\": 1, \\\"scope\\\": 10}, {\\\"id\\\": 1005, \\\"number\\\": \\\"E2\\\"}]\"}]"));
        Path in = dir.resolve("relay.json");
        Files.write(in, relay.toJSONString().getBytes(StandardCharsets.UTF_8));
        // Runs the relay through host.Main with no seed; --dump returns the views so the page
        // cache can be read after the call.
        JSONObject closed = JSON.parseObject(Main.run(new String[] {"--dump", "form", MemberResultFormPlugin.class.getName(), "closedCallBack", in.toString()}));
        // With the multi-select flag cleared, only the first member (1002) comes back, as one
        // object: id, name and number become memberId, memberName and memberNumber, type and scope
        // are kept, and the second member is dropped.
        assertEquals("pick:{\"memberId\":1002,\"memberName\":\"North\",\"memberNumber\":\"E1\",\"scope\":10,\"type\":1}",
                closed.getJSONArray("views").getJSONObject(0).getJSONObject("pageCache").getString("picked"));
    }
}
