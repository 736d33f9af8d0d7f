/*
 * SamplePage.show builds a Page with one Area of four elements and one DynamicEntry of two, then
 * calls updatePage on the view. It then reports the property names and types on the view model's
 * entity type and on the entry's item type, the fields in the page's entity metadata, and the
 * controls in each container. addsFieldsAndControls runs show through MiscRun and also reads the
 * client commands recorded on the view. multiSelectValueKeptInPageCache checks that a
 * MultiBaseEditElement stores its value in the page cache and reads it back.
 */
package kd.epm.epbs.business.page.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.business.MiscRun;
import host.View;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.entity.EntityItem;
import kd.epm.epbs.business.page.model.entry.DynamicEntry;

/**
 * A page of an area (text, decimal, date, multi-select base data) and an entry (integer, long) added to a
 * view: properties on its entity type, fields in its form's entity metadata, runtime editors in its containers,
 * and the layouts sent to the client.
 */
class PageTest {

    /** What a form plugin does: builds the page and puts it on its view. */
    public static class SamplePage {

        public static Map<String, Object> show(IFormView view) {
            Page page = new Page();
            Area area = new Area("fieldsap");
            TextEditElement name = new TextEditElement("名称", "fname", null);
            // The length reaches the client layout as the field's maxLength, checked as 50 below.
            name.setLength(50);
            area.addElement(name);
            DecimalEditElement amount = new DecimalEditElement("金额", "famount", null);
            // The scale reaches the client layout as the field's scale, checked as 2 below.
            amount.setScale(2);
            area.addElement(amount);
            area.addElement(new DateTimeElement("日期", "fdate", null));
            // The third argument is the base data entity whose objects the value holds; the layout
            // reports it as baseEntityId.
            area.addElement(new MultiBaseEditElement("成员", "fmembers", "epbs_member"));
            DynamicEntry entry = new DynamicEntry("entryentity");
            entry.addElement(new IntegerEditElement("数量", "fqty", null));
            entry.addElement(new LongEditElement("编号", "fbig", null));
            page.addArea(area);
            page.addEntry(entry);
            // All the properties, metadata fields, controls and client records checked later come
            // from this one call.
            page.updatePage(view);

            List<IDataEntityProperty> props = view.getModel().getDataEntityType().getProperties();
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("properties", names(props));
            // The entry's own fields sit on the item type of its EntryProp, reached through
            // _collectionItemPropertyType.
            out.put("entryProperties", names(((EntryProp) view.getModel().getDataEntityType().getProperties()
                    .get("entryentity"))._collectionItemPropertyType.getProperties()));
            List<String> fields = new ArrayList<>();
            // The expected list has no metadata field for fmembers, although it does appear among
            // the properties and controls.
            for (EntityItem item : page.getEntityMeta().getItems()) {
                fields.add(item.getKey() + ":" + item.getClass().getSimpleName());
            }
            out.put("metadata", fields);
            for (String key : new String[] {"fieldsap", "entryentity"}) {
                List<String> controls = new ArrayList<>();
                // The control is typed as Container so getItems lists its controls, each recorded
                // as key:class.
                for (Control c : view.<Container>getControl(key).getItems()) {
                    controls.add(c.getKey() + ":" + c.getClass().getSimpleName());
                }
                out.put(key, controls);
            }
            return out;
        }

        private static List<String> names(List<IDataEntityProperty> props) {
            List<String> l = new ArrayList<>();
            for (IDataEntityProperty p : props) {
                l.add(p.getName() + ":" + p.getClass().getSimpleName());
            }
            return l;
        }
    }

    @Test
    void addsFieldsAndControls() throws Exception {
        JSONObject out = MiscRun.run("h10/seed.json", "h10/input.json", "call", SamplePage.class.getName(), "show");
        JSONObject result = out.getJSONObject("result");
        // EntryProp comes first, then the area's fields, then the entry's fields. fqty and fbig
        // appear at the top level as well as on the entry.
        assertEquals("[\"entryentity:EntryProp\",\"fname:TextProp\",\"famount:DecimalProp\",\"fdate:DateTimeProp\","
                + "\"fmembers:MulBasedataProp\",\"fqty:IntegerProp\",\"fbig:BigIntProp\"]", result.getString("properties"));
        assertEquals("[\"fqty:IntegerProp\",\"fbig:BigIntProp\"]", result.getString("entryProperties"));
        assertEquals("[\"fname:TextField\",\"famount:DecimalField\",\"fdate:DateTimeField\",\"fqty:IntegerField\","
                + "\"fbig:BigIntField\"]", result.getString("metadata"));
        assertEquals("[\"fname:TextEdit\",\"famount:DecimalEdit\",\"fdate:DateTimeEdit\",\"fmembers:MulBasedataEdit\"]",
                result.getString("fieldsap"));
        // Both entry columns use IntegerEdit, even the long one; only its field type, checked
        // below, is BigIntField.
        assertEquals("[\"fqty:IntegerEdit\",\"fbig:IntegerEdit\"]", result.getString("entryentity"));

        // The first view's records come in this order: the area's metadata update, grid column
        // creation for the entry, then the entry's view update.
        JSONArray record = out.getJSONArray("views").getJSONObject(0).getJSONArray("record");
        JSONArray items = record.getJSONObject(0).getJSONObject("updateControlMetadata:fieldsap").getJSONArray("items");
        assertEquals("名称", items.getJSONObject(0).getString("name"));
        assertEquals(50, items.getJSONObject(0).getJSONObject("field").getIntValue("maxLength"));
        assertEquals(2, items.getJSONObject(1).getJSONObject("field").getIntValue("scale"));
        // Item index 3 is fmembers, the fourth element added to the area.
        assertEquals("epbs_member", items.getJSONObject(3).getJSONObject("field").getString("baseEntityId"));
        JSONArray columns = record.getJSONObject(1).getJSONArray("invoke:entryentity.createGridColumns")
                .getJSONObject(0).getJSONArray("columns");
        assertEquals("BigIntField", columns.getJSONObject(1).getJSONObject("field").getString("type"));
        assertEquals("entryentity", record.getJSONObject(2).getString("updateView"));
    }

    @Test
    void multiSelectValueKeptInPageCache() {
        IPageCache cache = new View(new FormShowParameter()).getPageCache();
        DynamicObjectCollection members = new DynamicObjectCollection();
        members.addNew().set("number", "E1");
        members.addNew().set("number", "E2");
        MultiBaseEditElement element = new MultiBaseEditElement("成员", "fmembers", "epbs_member");
        // The collection goes into the cache. getValue rebuilds objects typed epbs_member, keeping
        // the order E1, E2.
        element.setValue(cache, members);
        List<?> value = (List<?>) element.getValue(cache);
        assertEquals("E2", ((DynamicObject) value.get(1)).getString("number"));
        assertEquals("epbs_member", ((DynamicObject) value.get(1)).getDataEntityType().getName());
    }
}
