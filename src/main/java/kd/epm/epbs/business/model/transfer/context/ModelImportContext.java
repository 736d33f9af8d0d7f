/*
 * Holds the shared state of a model import run: id remaps from the source model to the new one,
 * dimension type links, error messages, the import mode, enabled business model ids and the files
 * to import. Import steps record old-to-new id pairs per table in oldNewIdMap. They later look
 * those pairs up per table, through a dimension's type, or merged across all tables. setOldModeId
 * registers the model itself under epbs_model, so the model id remap exists once it has been
 * called.
 */
package kd.epm.epbs.business.model.transfer.context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.epbs.business.model.transfer.enums.ModelImportTypeEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.cache.DimTypeCacheHelper;

/**
 * @Description 数据导入上下文类
 **/
public abstract class ModelImportContext extends ModelContext {

    /**
     * 原模型id
     */
    private long oldModeId;

    /**
     * 新旧id对应关系 key：表 value:key: 老id，Value ：新ID
     */
    private final Map<String, Map<Long, Long>> oldNewIdMap = new HashMap<>(16);

    /**
     * 维度类型表 key:维度ID，维度类型Id
     */
    private final Map<Long, Long> dimensionTypeMap = new HashMap<>(16);

    /**
     * 老新id关系表 k：老id v：新id
     */
    private Map<Long,Long> allOldNewIdMap;

    /**
     * 错误提示信息
     */
    private List<String> errorMsg = new ArrayList<>(10);

    /**
     * Defaults to NEW until setImportType is called.
     */
    private ModelImportTypeEnum importType = ModelImportTypeEnum.NEW;


    /**
     * 启用的业务模型id
     */
    private Set<Long> enableBizModelIdSet = new HashSet<>(10);

    private Map<String, File> importFileMap = new HashMap<>(10);


    public  ModelImportContext(long modelId){
        super(modelId);
    }

    public void setOldModeId(long oldModeId) {
        this.oldModeId = oldModeId;
        getOldNewIdMap().computeIfAbsent("epbs_model", k -> new HashMap<>(16))
                .put(oldModeId,getModelId());
    }


    public long getOldModeId() {
        return oldModeId;
    }


    public Map<String, Map<Long, Long>> getOldNewIdMap() {
        return oldNewIdMap;
    }

    /**
     * The merged map is built on the first call and then reused, so pairs added to oldNewIdMap
     * afterwards are not in it; call it only after every table has been filled. If two tables hold
     * the same old id, the table copied last decides the new id.
     */
    public Map<Long, Long> getAllOldNewIdMap() {
        if (allOldNewIdMap==null){
            synchronized (this){
                allOldNewIdMap = new HashMap<>( );
                oldNewIdMap.forEach((k,v)-> allOldNewIdMap.putAll(v));
            }
        }
        return allOldNewIdMap;
    }

    public Map<Long, Long> getDimensionTypeMap() {
        return dimensionTypeMap;
    }

    /**
     * Returns null when no type was recorded for the dimension id; otherwise it reads the type
     * from the global dimension type cache.
     */
    public DimTypeBean getDimType(Long newDimId){
        Long dimTypeId = dimensionTypeMap.get(newDimId);
        if(dimTypeId == null){
            return null;
        }
        return DimTypeCacheHelper.get().getDimTypeById(dimTypeId);
    }

    /**
     * The dimension type names the member tree table, whose entry in oldNewIdMap is the member
     * remap; the result is null when the type is unknown or that table has no entry.
     */
    public Map<Long, Long> getMemberOldNewIdMap(Long newDimId){
        DimTypeBean dimType = getDimType(newDimId);
        if (dimType != null){
            return getOldNewIdMap().get(dimType.getMemberTreemodel());
        }
        return null;
    }

    /**
     * Looks up the dimension type for the given id in the same dimensionTypeMap, then returns the
     * remap stored for the type's base member table.
     */
    public Map<Long, Long> getBaseMemberOldNewIdMap(Long oldDimId){
        DimTypeBean dimType = getDimType(oldDimId);
        if (dimType != null){
            return getOldNewIdMap().get(dimType.getBaseMemberModel());
        }
        return null;
    }

    public List<String> getErrorMsg() {
        return errorMsg;
    }

    public void addErrorMsg(String errorMsg) {
        this.errorMsg.add(errorMsg);
    }

    public ModelImportTypeEnum getImportType() {
        return importType;
    }

    public void setImportType(ModelImportTypeEnum importType) {
        this.importType = importType;
    }


    public Set<Long> getEnableBizModelIdSet() {
        return enableBizModelIdSet;
    }

    /**
     * Replaces the set with the caller's own set, which is stored as passed.
     */
    public void setEnableBizModelIdSet(Set<Long> enableBizModelIdSet) {
        this.enableBizModelIdSet = enableBizModelIdSet;
    }

    public void setImportFileMap(Map<String, File> importFileMap) {
        this.importFileMap = importFileMap;
    }

    public Map<String, File> getImportFileMap() {
        return importFileMap;
    }
}
