/*
 * Serializable parameter bean describing a multidimensional query: dimensions, measures, grouping,
 * per-dimension filter values, measure filters, batch size, selected fields, and flags for mddx
 * measures and source measures. The cube row metadata and the MDD config are marked
 * serialize=false for fastjson, so they are not carried in JSON output. where() turns a list of
 * QFilters into an EpdmWhere with positional parameters, while setWhere() replaces it directly.
 */
package kd.epm.epbs.business.mservice.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.olap.dataSources.DynamicCalcVersion;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.common.database.EpdmWhere;
import kd.epm.epbs.common.database.QFilterUtil;

public class MDDQueryParam implements Serializable {

    private Set<String> dims;
    private List<String> measures;
    private List<String> group;
    private Map<String, List<String>> filters;
    private Map<String, String> measureFilter;
    private int batchSize = -1;
    //query mddx measures
    private boolean mddx;
    private boolean withSourceMeasure = false;
    private DynamicCalcVersion dynamicCalcVersion = DynamicCalcVersion.V1;
    private Long modelId;

    @JSONField(serialize = false)
    private RowMeta cubeRowMeta;

    @JSONField(serialize = false)
    private BizDataModelRequest.MDDConfig mddCfg = null;


    /**
     * Built by where(); stays null until where() receives a non-empty list or setWhere() is
     * called.
     */
    private EpdmWhere where;

    private List<BizDataModelRequest.SelectField> selects = null;

    /**
     * Renders every filter through QFilterUtil into one shared parameter list, so parameters are
     * collected in the same order their placeholders appear, and joins the expressions with " and
     * ". For filters rendering to E1 and E2 the SQL is "E1 and E2". A null or empty list leaves
     * any existing where untouched rather than clearing it.
     */
    public void where(List<QFilter> filters,  Map<String, DataType> typeMapping){
        StringBuilder sql = new StringBuilder();
        if (null != filters && !filters.isEmpty()) {
            LinkedList<Object> linkedParams = new LinkedList<>();
            for (QFilter filter : filters) {
                String express = QFilterUtil.toString(true, filter, linkedParams, typeMapping);
                // The first expression goes in bare, so the clause never starts with a dangling "
                // and ".
                if (sql.length() == 0) {
                    sql.append(express);
                } else {
                    sql.append(" and ").append(express);
                }
            }

            // Parameters are copied into an array in collection order. With none, an empty array
            // is used instead of null, so EpdmWhere gets a non-null params array from this method.
            Object[] params;
            if (!linkedParams.isEmpty()) {
                params = new Object[linkedParams.size()];

                int i = 0;
                for (Object o : linkedParams) {
                    params[i++] = o;
                }
            } else {
                params = new Object[]{};
            }
            this.where = new EpdmWhere(sql.toString(), params);
        }
    }

    public Set<String> getDims() {
        return dims;
    }

    public void setDims(Set<String> dims) {
        this.dims = dims;
    }

    public List<String> getMeasures() {
        return measures;
    }

    public void setMeasures(List<String> measures) {
        this.measures = measures;
    }

    public List<String> getGroup() {
        return group;
    }

    public void setGroup(List<String> group) {
        this.group = group;
    }

    public Map<String, List<String>> getFilters() {
        return filters;
    }

    public void setFilters(Map<String, List<String>> filters) {
        this.filters = filters;
    }

    public Map<String, String> getMeasureFilter() {
        return measureFilter;
    }

    public void setMeasureFilter(Map<String, String> measureFilter) {
        this.measureFilter = measureFilter;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public RowMeta getCubeRowMeta() {
        return cubeRowMeta;
    }

    public void setCubeRowMeta(RowMeta cubeRowMeta) {
        this.cubeRowMeta = cubeRowMeta;
    }

    public BizDataModelRequest.MDDConfig getMddCfg() {
        return mddCfg;
    }

    public void setMddCfg(BizDataModelRequest.MDDConfig mddCfg) {
        this.mddCfg = mddCfg;
    }

    public EpdmWhere getWhere() {
        return where;
    }

    public void setWhere(EpdmWhere where) {
        this.where = where;
    }

    public List<BizDataModelRequest.SelectField> getSelects() {
        return selects;
    }

    public void setSelects(List<BizDataModelRequest.SelectField> selects) {
        this.selects = selects;
    }

    public boolean isMddx(){
        return this.mddx;
    }

    public void setMddx(boolean mddx){
        this.mddx = mddx;
    }

    public DynamicCalcVersion getDynamicCalcVersion() {
        return dynamicCalcVersion;
    }

    public void setDynamicCalcVersion(DynamicCalcVersion dynamicCalcVersion) {
        this.dynamicCalcVersion = dynamicCalcVersion;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public boolean isWithSourceMeasure() {
        return withSourceMeasure;
    }

    public void setWithSourceMeasure(boolean withSourceMeasure) {
        this.withSourceMeasure = withSourceMeasure;
    }
}
