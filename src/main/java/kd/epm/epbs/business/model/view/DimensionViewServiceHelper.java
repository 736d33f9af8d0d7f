/*
 * Builds the view records of a dimension and saves them. newView fills the fields that a view
 * group and a view share on a new epbs_struct_view object: number, name, dimension, entity
 * dimension and model. saveDefaultViewGp marks that object as a group. saveDefaultView marks it as
 * the default view of a group and then saves a level-1 root member that points at the group and
 * the view. Both methods invalidate the model's cache key only after their saves, so a failed save
 * leaves the cache untouched. saveDefaultView stores viewGp's id, so the group must already carry
 * its id when it is passed in.
 */
package kd.epm.epbs.business.model.view;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.cache.DimTypeCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;

/**
 * Creates the view groups and views of a dimension built for an entity dimension (consolidation).
 */
public class DimensionViewServiceHelper {

    private DimensionViewServiceHelper() {
    }

    /** Saves a new view group of the dimension, tied to the entity dimension; returns it. */
    public static DynamicObject saveDefaultViewGp(DynamicObject dimension, String number, ILocaleString name, EpbsModelCache modelCache,
                                                  DynamicObject entityDimension) {
        // Groups and views are the same entity type; only the isgroup flag set next tells a group
        // apart.
        DynamicObject viewGp = newView(dimension, number, name, modelCache, entityDimension);
        viewGp.set("isgroup", true);
        SaveServiceHelper.save(new DynamicObject[] {viewGp});
        // Reached only if the save did not throw, so a failed save leaves the model's cache entry
        // as it was.
        EpbsModelCacheHelper.invalidateModelKeyById(modelCache.getModel().getId());
        return viewGp;
    }

    /**
     * Saves the default view of a view group with its root member (the dimension's number, level 1) in the
     * member tree of the dimension's type; returns the view.
     */
    public static DynamicObject saveDefaultView(DynamicObject dimension, String number, ILocaleString name, EpbsModelCache modelCache,
                                                DynamicObject viewGp, DynamicObject entityDimension) {
        DynamicObject view = newView(dimension, number, name, modelCache, entityDimension);
        // Links the view to its group by id, so viewGp must already hold its id (as returned by
        // saveDefaultViewGp).
        view.set("group", viewGp.getLong("id"));
        view.set("isdefault", true);
        // The view and the root member are saved separately; if the member save below throws, the
        // view stays saved.
        SaveServiceHelper.save(new DynamicObject[] {view});
        // The dimension's type, found by its dtypeid_id, supplies the member tree model that is
        // used as the entity type of the root member.
        DimTypeBean dimType = DimTypeCacheHelper.get().getDimTypeById(dimension.getLong("dtypeid_id"));
        DynamicObject root = DynamicObjectUtils.newDynamicObject(dimType.getMemberTreemodel());
        // The root takes a freshly generated global id instead of relying on one assigned at save.
        root.set("id", GlobalIdUtil.genGlobalLongId());
        root.set("number", dimension.getString("number"));
        root.set("name", dimension.get("name"));
        root.set("model", modelCache.getModel().getId());
        root.set("dimension", dimension.getLong("id"));
        root.set("viewgp", viewGp.getLong("id"));
        root.set("view", view.getLong("id"));
        // As the root, its long number is its own number alone; with number "Entity" the long
        // number is "Entity", at level 1 and first in order (dseq 1).
        root.set("longnumber", dimension.getString("number"));
        root.set("level", 1);
        root.set("dseq", 1);
        // Marked a leaf, since it is the only member this method creates in the view.
        root.set("isleaf", true);
        SaveServiceHelper.save(new DynamicObject[] {root});
        EpbsModelCacheHelper.invalidateModelKeyById(modelCache.getModel().getId());
        return view;
    }

    private static DynamicObject newView(DynamicObject dimension, String number, ILocaleString name, EpbsModelCache modelCache,
                                         DynamicObject entityDimension) {
        // The entity metadata comes from the model cache, so that cache must know
        // epbs_struct_view.
        DynamicObject view = DynamicObjectUtils.newDynamicObject(modelCache.getMetaDataEntity("epbs_struct_view"));
        view.set("number", number);
        view.set("name", name);
        view.set("dimension", dimension.getLong("id"));
        // entityDimension must not be null, because its id is read here for both groups and views.
        view.set("entitydimension", entityDimension.getLong("id"));
        view.set("model", modelCache.getModel().getId());
        return view;
    }
}
