/*
 * Holds the settings for opening the business-model selection list: the model and business-model
 * ids, whether a choice is required, whether several rows may be chosen, and the ids to preselect.
 * check rejects a parameter lacking either id, selectedListRows turns the preselected ids into
 * list rows, and getF7FormId names the list form to show. The class is Serializable and is also
 * turned into JSON when the selection form is opened.
 */
package kd.epm.epbs.business.importscheme.f7;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.common.util.IDUtils;

import org.apache.commons.collections.CollectionUtils;

public class DataModelF7Parameter implements Serializable {

    protected static final Log log = LogFactory.getLog(DataModelF7Parameter.class);

    private static final long serialVersionUID = 1L;

    /**
     * Checked by check, where IDUtils decides which values count as empty.
     */
    private long modelId;
    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    private long datamodelId;
    public long getDatamodelId() {
        return datamodelId;
    }

    public void setDatamodelId(long datamodelId) {
        this.datamodelId = datamodelId;
    }

    /*******************************
     * f7的一般设置项
     *******************************/

    
    /**
     * 不能为空
     */
    private boolean mustSelected = true;

    public void setMustSelected(boolean mustSelected) {
        this.mustSelected = mustSelected;
    }

    public boolean isMustSelected() {
        return mustSelected;
    }

    /**
     * 多选
     */
    private boolean multiSelect = true;

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect=multiSelect;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    /**
     * 已选中的id
     */
    protected Set<Long> selectIds = null;

    /**
     * May stay null, so selectedListRows and other callers of getSelectIds must allow for that.
     */
    public void setSelectIds(Set<Long> selectIds) {
        this.selectIds = selectIds;
    }

    public Set<Long> getSelectIds() {
        return selectIds;
    }

    /**
     * An id that IDUtils treats as null leaves the current selection unchanged; any other id
     * replaces the whole set with an immutable one-element set, so later add calls on it fail.
     */
    @JsonIgnore
    public void setSelectId(Long selectId) {
        if (IDUtils.isNull(selectId)) {
            return;
        }
        setSelectIds(Collections.singleton(selectId));
    }

    /**
     * 校验
     */
    public void check() {
        // The model id is checked first, so a parameter missing both ids reports only the missing
        // model.
        if (IDUtils.isNull(getModelId())) {
            throw new KDBizException(ResManager.loadKDString("体系不能为空", "AbstractMemberF7Parameter_1", "epm-epbs-common", new Object[0]));
        }
        if (IDUtils.isNull(getDatamodelId())) {
            throw new KDBizException(ResManager.loadKDString("业务模型不能为空", "DataModelF7Parameter_1", "epm-epbs-common", new Object[0]));
        }
    }

    /**
     * 已选中成员
     */
    @JsonIgnore
    public ListSelectedRowCollection selectedListRows(){
        // Returns an empty collection, never null, when no ids are set; otherwise one row per id
        // in the set's iteration order.
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        Set<Long> ids = getSelectIds();
        if (CollectionUtils.isNotEmpty(ids)){
            ids.forEach(c -> {
                ListSelectedRow row = new ListSelectedRow(c);
                rows.add(row);
            });
        }
        return rows;
    }

    /**
     * f7 页面id
     */
    public String getF7FormId() {
        // Fixed form id; NewDataModelF7Utils reads it through getShowFormId, which subclasses of
        // DataModelF7 may override.
        return "epbs_dm_listf7";
    }
}
