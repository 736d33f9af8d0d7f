/*
 * Checks createCommandParam of InetPluginProviderService through the Provider class below.
 * Provider's setView gives the view an opener page built from the custom param opener. A command
 * aimed at the opener's form comes back flagged invokeParent, with the source form and
 * receiveMessage as its method. A command aimed at any other form keeps its target and is not
 * flagged.
 */
package kd.epm.epbs.business.spi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.View;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.epm.epbs.business.spi.inet.InetPluginProviderService;

/** The provider's command to a target form is flagged for the parent page when the opener is that form. */
class InetPluginProviderServiceTest {

    /** A form plugin that provides commands, as an app hands it in; its opener is the form in custom param "opener". */
    public static class Provider implements InetPluginProviderService<String, String> {
        private IFormView view;

        /**
         * Builds the opener form from the view's own custom param and gives it the same page id
         * the view takes as parent page, which is how the opener is found. The cast requires the
         * view to be host View; any other IFormView throws ClassCastException.
         */
        public void setView(IFormView view) {
            this.view = view;
            FormShowParameter p = new FormShowParameter();
            p.setFormId(view.getFormShowParameter().getCustomParam("opener"));
            p.setPageId("opener-page");
            view.getFormShowParameter().setParentPageId("opener-page");
            ((View) view).addView(new View(p));
        }

        @Override
        public IFormView getView() {
            return view;
        }
    }

    /**
     * Calls createCommandParam from form epbs_src, whose opener is epbs_parent, with target as the
     * first argument and an empty object as the second.
     */
    static JSONObject run(String target) {
        return kd.epm.epbs.business.MiscRun.run(null, "{'view': {'formId': 'epbs_src', 'customParams': {'opener': 'epbs_parent'}},"
                + " 'args': ['" + target + "', {}]}", "form", Provider.class.getName(), "createCommandParam").getJSONObject("result");
    }

    @Test
    void commandToParentOrOtherPage() {
        JSONObject toParent = run("epbs_parent");
        assertEquals("epbs_src", toParent.getString("sourceEntityId"));
        assertEquals("receiveMessage", toParent.getString("methodName"));
        assertEquals(Boolean.TRUE, toParent.getBoolean("invokeParent"));
        JSONObject toOther = run("epbs_other");
        assertEquals("epbs_other", toOther.getString("targetFormId"));
        assertEquals(Boolean.FALSE, toOther.getBoolean("invokeParent"));
    }
}
