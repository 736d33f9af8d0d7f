/*
 * Gathers the picker's model ids from ModelPermHelper and turns them into a filter. Managed models
 * of the queried apps always count. Models the user may query on the entity are added unless
 * onlyManager is set or no entity number is given. genQFilter limits the list to those ids and,
 * when apps are set, to models whose appnums name one of them.
 */
package kd.epm.epbs.business.bd.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.bd.F7ParamContext;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.StringUtils;

/**
 * The context of the model picker (epbs_model): models of the queried apps that the user manages
 * and, unless only managed ones are wanted, those where the user holds the query permission on
 * the entity the picker is opened for.
 */
public class ModelF7ParamContext extends F7ParamContext {

    private static final long serialVersionUID = 1L;

    /** The permission item "query". */
    public static final String QUERY_PERM_ITEM = "47150e89000000ac";

    private ArrayList<AppTypeEnum> queryAppTypes;

    /** The apps whose models are shown; null before the context is set up. */
    public List<AppTypeEnum> getQueryAppTypes() {
        return queryAppTypes;
    }

    public void setQueryAppTypes(List<AppTypeEnum> queryAppTypes) {
        // Copied into an ArrayList, so the field stays serializable with the context and later
        // changes to the caller's list do not reach it.
        this.queryAppTypes = queryAppTypes == null ? null : new ArrayList<>(queryAppTypes);
    }

    @Override
    public String getModelEntityNumber() {
        return "epbs_model";
    }

    @Override
    public Collection<Long> getLimitedModelIds() {
        // With no apps set, null rather than an empty array reaches the helper.
        return ModelPermHelper.getLimitedModelListByUser(queryAppTypes == null ? null : queryAppTypes.toArray(new AppTypeEnum[0]));
    }

    @Override
    public Collection<Long> getEffectiveModelIds() {
        // A set, so a model that is both managed and permitted appears once.
        Set<Long> ids = new HashSet<>(getLimitedModelIds());
        if (!isOnlyManager() && StringUtils.isNotEmpty(getEntityNumber())) {
            ids.addAll(ModelPermHelper.getModelPermByUser(getSrcAppType(), getEntityNumber(), QUERY_PERM_ITEM));
        }
        return ids;
    }

    /** Effective ids, and a model of one of the queried apps ("appnums" holds ",app,"). */
    @Override
    public QFilter genQFilter() {
        QFilter filter = new QFilter("id", "in", new ArrayList<>(getEffectiveModelIds()));
        if (queryAppTypes != null && !queryAppTypes.isEmpty()) {
            QFilter apps = null;
            for (AppTypeEnum app : queryAppTypes) {
                // The commas around the app number make it match whole entries only: ",A," does
                // not occur in ",AB,".
                QFilter f = new QFilter("appnums", "like", "%," + app.getAppNum() + ",%");
                // Apps are OR-ed together and the group is then AND-ed to the id condition: for
                // apps A and B the filter reads id in ids and (appnums like %,A,% or appnums like
                // %,B,%).
                apps = apps == null ? f : apps.or(f);
            }
            filter.and(apps);
        }
        return filter;
    }
}
