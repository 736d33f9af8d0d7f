/*
 * Holds per-dimension default members, filled once through a builder callback, and resolves a
 * member to that default when the given member is empty. CellSetResultSet fills it from
 * single-value filters on its common dimensions.
 */
package kd.epm.epbs.business.olap.bean;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.epm.epbs.common.util.StringUtils;

public class MDDataChecker {

    private boolean isCheckPar_Son = true;

    private final Map<String, String> commonInfoMap = new HashMap<>(8);

    public void build(final IBuilderCommonInfo builder){
        Objects.requireNonNull(builder);
        builder.build(commonInfoMap);
    }

    /**
     * Returns member when it is non-empty, otherwise the stored default for dim, or null when no
     * default was recorded.
     */
    public String getOrDefault(String dim,String member){
        return StringUtils.isNotEmpty(member)? member:getMembByDim(dim);
    }

    private String getMembByDim(String dim){
        return commonInfoMap.get(dim);
    }

    public boolean isCheckPar_Son() {
        return isCheckPar_Son;
    }

    public void setCheckPar_Son(boolean checkPar_Son) {
        isCheckPar_Son = checkPar_Son;
    }

    interface IBuilderCommonInfo{
        void build(Map<String, String> commonInfo);
    }

}
