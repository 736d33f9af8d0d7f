// Stand-in for the planning SDK's member picker parameter; each app's kind of it names the app.
package kd.sdk.epm.epbs.f7.member;

import java.io.Serializable;
import java.util.List;

public class SdkMemberF7Parameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String appNum;
    private Long modelId;
    private Long dimensionId;
    private Long viewId;
    private String customCommFilters;
    private List<ISelectRange> selectRange;
    private boolean multiSelect;
    private String returnClassName;
    private String caption;
    private boolean canSelectRoot;
    private boolean enableView;
    private boolean showCustomProperty;

    public SdkMemberF7Parameter() {
        this(null);
    }

    protected SdkMemberF7Parameter(String appNum) {
        this.appNum = appNum;
    }

    public String getAppNum() {
        return appNum;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public String getCustomCommFilters() {
        return customCommFilters;
    }

    public List<ISelectRange> getSelectRange() {
        return selectRange;
    }

    public void setSelectRange(List<ISelectRange> selectRange) {
        this.selectRange = selectRange;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /** The class (an IMemberRange) that picked members are handed back as. */
    public String getReturnClassName() {
        return returnClassName;
    }

    public void setReturnClassName(String returnClassName) {
        this.returnClassName = returnClassName;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public boolean isCanSelectRoot() {
        return canSelectRoot;
    }

    public boolean isEnableView() {
        return enableView;
    }

    public boolean isShowCustomProperty() {
        return showCustomProperty;
    }

    public void setShowCustomProperty(boolean showCustomProperty) {
        this.showCustomProperty = showCustomProperty;
    }
}
