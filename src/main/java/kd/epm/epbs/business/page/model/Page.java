/*
 * Holds a dynamic form page as areas and dynamic entries, each with elements looked up by a sign
 * string, and applies them to a running form view. bindCtrlMapping first runs check, which
 * resolves the entity metadata and gives it to every element, then binds the areas and entries;
 * addToFront then builds their layout metadata. updatePage runs both in that order and then sends
 * each area's container and each entry's grid columns to the client. For pages marked unstable,
 * the page cache keeps a serialized copy of the main entity's properties under "mainProp" so
 * rebuildProperties can restore them.
 */
package kd.epm.epbs.business.page.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.page.model.entry.DynamicEntry;
import kd.epm.epbs.common.util.ObjectSerialUtil;

public class Page extends PageBasicInfo {
    private static final long serialVersionUID = 1L;
    /**
     * Areas in insertion order; bindAreaList may bind a sorted copy, but addToFront and updatePage
     * always walk this list as added.
     */
    private List<Area> areaList = new ArrayList<>();
    private List<DynamicEntry> entryList = new ArrayList<>();
    private boolean isChangeable;
    /**
     * Gates both cacheMainProp and rebuildProperties; while false, neither reads nor writes the
     * "mainProp" cache entry.
     */
    private boolean unStable;

    public List<Area> getAreaList() {
        return areaList;
    }

    public void addArea(Area area) {
        areaList.add(area);
    }

    public void addEntry(DynamicEntry entry) {
        entryList.add(entry);
    }

    public void setChangeable(boolean changeable) {
        isChangeable = changeable;
    }

    public boolean isChangeable() {
        return isChangeable;
    }

    public void bulidPage(IFormView view){

    }

    @Override
    public void bindCtrlMapping(IFormView view) {
        //获取当前视图模型类型
        MainEntityType mainEntityType = view.getModel().getDataEntityType();
        //视图模型类型属性
        mainEntityType.getProperties();
        // check must come first so every element already holds entityMeta when its binding adds
        // fields to the runtime entity.
        check(view);
        bindAreaList(view);
        entryList.forEach(a -> a.bindCtrlMapping(view));
    }

    private void bindAreaList(IFormView view) {
        // Sorting is used only when some area has a nonzero sort value; sorts 0, 2, 1 bind in the
        // order 0, 1, 2, and List.sort is stable so equal values keep their added order.
        boolean useSort = areaList.stream().anyMatch(area -> area.getSort() != 0);
        if (useSort){
            // A copy is sorted so areaList itself keeps its original order.
            List<Area> sortedList = new ArrayList<>(areaList);
            sortedList.sort(Comparator.comparingInt(Area::getSort));
            sortedList.forEach(a-> a.bindCtrlMapping(view));
        }else{
            areaList.forEach(a-> a.bindCtrlMapping(view));
        }
    }

    @Override
    public void addToFront() {
        areaList.forEach(a -> a.addToFront());
        entryList.forEach(a -> a.addToFront());
    }

    /**
     * Matches signs case-sensitively and searches area elements only, not entries; returns the
     * element's control for the first match, or null when none matches.
     */
    public Control findControlBySign(IFormView view, String sign) {
        for (Area area :areaList){
            for(Element ele :area.getElementListList()){
                if (ele.getSign().equals(sign)){
                    return ele.getControl(view);
                }
            }
        }
        return null;
    }

    /**
     * Matches case-insensitively, all areas before any entry, so a sign shared by an area element
     * and an entry element resolves to the area element.
     */
    public Element findElementBySign(String sign){
        for (Area area :areaList){
            for(Element ele :area.getElementListList()){
                if (ele.getSign().equalsIgnoreCase(sign)){
                    return ele;
                }
            }
        }
        for(DynamicEntry entry :entryList){
            for(Element ele :entry.getElementListList()){
                if (ele.getSign().equalsIgnoreCase(sign)){
                    return ele;
                }
            }
        }
        return null;
    }

    public Area findAreaBySign(String sign) {
        for (Area a : areaList){
            if (a.getSign().equals(sign)){
                return a;
            }
        }
        return null;
    }

    public DynamicEntry findEntryBySign(String sign) {
        for (DynamicEntry a : entryList){
            if (a.getSign().equals(sign)){
                return a;
            }
        }
        return null;
    }

    /**
     * Order matters: binding adds the runtime properties, addToFront fills each container's items,
     * and only then is the container's metadata created and pushed to the client.
     */
    public void updatePage(IFormView view) {
        bindCtrlMapping(view);
        addToFront();
        areaList.forEach(a -> view.updateControlMetadata(a.getSign(), a.getContainerap().createControl()));
        entryList.forEach(a -> {
            Map<String, Object> mapEntry = new HashMap<>();
            mapEntry.put("id", a.getSign());
            // Only the "columns" part of the entry grid's created control is sent, together with
            // the entry sign as id.
            mapEntry.put("columns", a.getEntryAp().createControl().get("columns"));
            IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
            // Asks the client grid to rebuild its columns before updateView refreshes it.
            clientViewProxy.preInvokeControlMethod(a.getSign(), "createGridColumns", new Object[]{mapEntry});
            view.updateView(a.getSign());
        });
    }

    /**
     * Same steps as the single-argument updatePage, except the column rebuild is invoked on the
     * control keyed by entityNumber rather than on each entry's own sign.
     */
    public void updatePage(IFormView view,String entityNumber) {
        bindCtrlMapping(view);
        addToFront();
        areaList.forEach(a -> view.updateControlMetadata(a.getSign(), a.getContainerap().createControl()));
        entryList.forEach(a -> {
            Map<String, Object> mapEntry = new HashMap<>();
            mapEntry.put("id", a.getSign());
            mapEntry.put("columns", a.getEntryAp().createControl().get("columns"));
            IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
            clientViewProxy.preInvokeControlMethod(entityNumber, "createGridColumns", new Object[]{mapEntry});
            view.updateView(a.getSign());
        });
    }

    /**
     * Checks each area's own sign before its elements, in list order, and never searches entries;
     * returns the first match or null.
     */
    public PageBasicInfo seaechSign(String sign) {
        for(Area area:areaList){
            if (area.getSign().equals(sign)){
                return area;
            }
            for(Element ele :area.getElementListList()){
                if (ele.getSign().equals(sign)){
                    return ele;
                }
            }
        }
        return null;
    }

    /**
     * Only area elements whose sign is a property of the current data entity are reset, in the
     * model, in the element's value and in the page cache; other elements and all entry elements
     * keep their values.
     */
    public void clearOldValue(AbstractFormPlugin plugin) {
        for(Area area:areaList){
            for(Element ele :area.getElementListList()){
                if(plugin.getView().getModel().getDataEntity().containsProperty(ele.getSign())) {
                    plugin.getView().getModel().getDataEntity().set(ele.getSign(), null);
                    ele.setValue(plugin.getPageCache(), null);
                    plugin.getPageCache().put(ele.getSign(), null);
                }
            }
        }
    }


    @Override
    public void check(IFormView view) {
        super.check(view);
        // Metadata is loaded only when not already set, and ThreadCache keyed by page id lets
        // repeated checks for the same page on one thread share a single read.
        if (entityMeta == null) {
            this.entityMeta = (EntityMetadata) ThreadCache.get(view.getPageId(), () -> {
                MainEntityType mainEntityType = view.getModel().getDataEntityType();
                // Finds the form metadata by the entity type's name, then reads the entity
                // metadata through the form's entity id.
                FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainEntityType.getName(), MetaCategory.Form), MetaCategory.Form);
                return (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);
            });
        }
        // Every element in areas and entries gets the same metadata, replacing whatever it held
        // before.
        areaList.forEach(a -> a.getElementListList().forEach(e -> e.setEntityMeta(entityMeta)));
        entryList.forEach(a -> a.getElementListList().forEach(e -> e.setEntityMeta(entityMeta)));
    }

    public void setUnStable(boolean unStable) {
        this.unStable = unStable;
    }

    public boolean isUnStable() {
        return unStable;
    }

    //缓存主实体属性集合
    public void cacheMainProp(IPageCache pageCache, DataEntityPropertyCollection  properties){
        // Stores only the first collection seen; later calls leave an existing "mainProp" entry
        // unchanged.
        if (isUnStable() && pageCache.get("mainProp") == null) {
            pageCache.put("mainProp", ObjectSerialUtil.toByteSerialized(properties));
        }
    }

    public DataEntityPropertyCollection getProperties(IPageCache pageCache) {
        // Returns null when nothing is cached or the cached string is empty.
        String  pc = pageCache.get("mainProp");
        if (StringUtils.isNotEmpty(pc)) {
           return (DataEntityPropertyCollection ) ObjectSerialUtil.deSerializedBytes(pc);
        }
        return  null;
    }

    public void rebuildProperties(IFormView view) {
        // Replaces the view's runtime property collection wholesale with the cached one; nothing
        // changes when the page is stable or no copy was cached.
        if (isUnStable()) {
            DataEntityPropertyCollection pro = getProperties( view.getPageCache());
            if (pro != null) {
                DataEntityPropertyCollection  curpro = view.getModel().getDataEntityType().getProperties();
                curpro.clear();
                curpro.addAll(pro);
            }
        }
    }
}
