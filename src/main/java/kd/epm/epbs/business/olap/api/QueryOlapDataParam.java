/*
 * Carries the parameters of an OLAP data query described through the OpenAPI annotations. These
 * are a map of fixed dimension to member, a list of scope filters, three boolean switches for null
 * rows, dynamically calculated data and member names, the sets of dimensions and measures to
 * return, and an optional business model number. It holds no logic of its own: callers fill it
 * through the setters or by deserialization and read it back through the getters.
 */
package kd.epm.epbs.business.olap.api;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class QueryOlapDataParam implements Serializable {

    /**
     * Fixed, so serialized instances stay readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 3048594441656046792L;

    /**
     * Nothing initializes this map, so a request that omits it leaves the field null even though
     * the annotation marks it required.
     */
    @ApiParam(value = "固定维度", required = true)
    private Map<String, String> fixDim;

    @ApiParam(value = "可选维度组织", required = true)
    private List<QueryOlapScopeParma> filters;

    @ApiParam(value = "是否包含null的数据", example = "false")
    private boolean includeNull;

    @ApiParam(value = "是否排除动态计算数据", example = "false")
    private boolean excludeDynaData;

    /**
     * The annotation's example shows true, but an unset field defaults to false like the other two
     * flags.
     */
    @ApiParam(value = "是否显示成员名称", example = "true")
    private boolean includeName;

    /**
     * Starts as an empty set with initial capacity 16, so the getter returns a non-null set unless
     * setShowDims is given null. The setter stores the given set itself rather than a copy.
     */
    @ApiParam(value = "需要查询的维度", required = true, example = "Entity")
    private Set<String> showDims = new HashSet<>(16);

    @ApiParam(value = "业务模型编码（扩展）", required=false, example = "bizModelNumber")
    private String bizModelNumber;

    /**
     * Optional, and like showDims it starts as an empty set rather than null.
     */
    @ApiParam(value = "需要查询的度量", required=false, example = "FMONEY")
    private Set<String> showMeasures = new HashSet<>(16);

    public QueryOlapDataParam() {
    }

    public Map<String, String> getFixDim() {
        return fixDim;
    }

    public void setFixDim(Map<String, String> fixDim) {
        this.fixDim = fixDim;
    }

    public List<QueryOlapScopeParma> getFilters() {
        return filters;
    }

    public void setFilters(List<QueryOlapScopeParma> filters) {
        this.filters = filters;
    }

    public boolean isIncludeNull() {
        return includeNull;
    }

    public void setIncludeNull(boolean includeNull) {
        this.includeNull = includeNull;
    }

    public boolean isExcludeDynaData() {
        return excludeDynaData;
    }

    public void setExcludeDynaData(boolean excludeDynaData) {
        this.excludeDynaData = excludeDynaData;
    }

    public Set<String> getShowDims() {
        return showDims;
    }

    public void setShowDims(Set<String> showDims) {
        this.showDims = showDims;
    }

    public boolean isIncludeName() {
        return includeName;
    }

    public void setIncludeName(boolean includeName) {
        this.includeName = includeName;
    }

    public String getBizModelNumber() {
        return bizModelNumber;
    }

    public void setBizModelNumber(String bizModelNumber) {
        this.bizModelNumber = bizModelNumber;
    }

    public Set<String> getShowMeasures() {
        return showMeasures;
    }

    public void setShowMeasures(Set<String> showMeasures) {
        this.showMeasures = showMeasures;
    }
}
