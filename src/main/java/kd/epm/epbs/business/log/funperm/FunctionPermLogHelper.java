/*
 * Builds and saves function-permission log records of type epbs_functionpermlog.
 * writeUserDirectAssignPermLog compares a user's directly assigned permission items before a save,
 * read as JSON from the page cache, with the items queried after the save. Both sides are grouped
 * by model id, and one log is written per removed or added item. Records are created by
 * newFunctionPermLog, which newRolePermLog also uses for role status logs, and are saved through
 * batchInsertFunctionPermLog in chunks of 999.
 */
package kd.epm.epbs.business.log.funperm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;

import org.apache.commons.collections.CollectionUtils;

public class FunctionPermLogHelper {
    private static  WatchLogger log = EpbsLogFactory.getWatchLogInstance(true,FunctionPermLogHelper.class);

    /**
     * The page-cache entry holding a user's direct permission items before a save:
     * writeUserDirectAssignPermLog reads it and, when it logs changes, writes the state after the save.
     */
    public static final String BEFORESAVE_ORGSPERMITEMS = "beforeSaveUserOrgsPermItems";

    /**
     * Only builds the record; nothing is saved here, and modifytime is taken from the server clock
     * at build time.
     */
    public static DynamicObject newFunctionPermLog(Long modelId, String userNumber,String userName,
                                                   String permEntity,String permName, String isUnioPerm,String operateName,
                                                   Long createUserId,String clientType,String clientAddress,String appNumber) {
        DynamicObject dataPermLog = BusinessDataServiceHelper.newDynamicObject("epbs_functionpermlog");
        dataPermLog.set("modelid",modelId);
        dataPermLog.set("usernumber",userNumber);
        dataPermLog.set("username",userName);
        dataPermLog.set("permentity",permEntity);
        dataPermLog.set("permname",permName);
        dataPermLog.set("operation",operateName);
        dataPermLog.set("isunionperm",isUnioPerm);
        dataPermLog.set("modifierid",createUserId);
        dataPermLog.set("modifytime", TimeServiceHelper.now());
        dataPermLog.set("clienttype",clientType);
        dataPermLog.set("clientaddress",clientAddress);
        dataPermLog.set("appnumber",appNumber);
        return dataPermLog;
    }

    public static DynamicObject newFunctionPermLog(Long modelId, String userNumber, String userName,
                                                   String permEntity, String permName, String isUnioPerm, String operateName,String appNumber) {
       // Fills the modifier id, client type and login IP from the RequestContext of the current
       // request.
       return newFunctionPermLog(modelId,userNumber,userName,permEntity,permName,isUnioPerm,operateName, Long.valueOf(RequestContext.get().getCurrUserId()), RequestContext.get().getClient(),RequestContext.get().getLoginIP(),appNumber);
    }

    /**
     * 新增角色启用停用日志
     * @param operateName 操作名称（启用或停用）
     */
    public static DynamicObject newRolePermLog(Long modelId, String userNumber, String userName,
                                                  String operateName,String appNumber) {
        // Role status logs leave the entity, permission name and union flag null.
        return newFunctionPermLog(modelId,userNumber,userName,null,null,null,operateName,Long.valueOf(RequestContext.get().getCurrUserId()), RequestContext.get().getClient(),RequestContext.get().getLoginIP(),appNumber);
    }



    /**
     * An empty list is a no-op. Every object is saved under the type of the first one, so the list
     * must hold a single type. For example, 2000 logs are saved as 999, 999 and 2, and exactly 999
     * logs go through the loop as one batch.
     */
    public static  void batchInsertFunctionPermLog(List<DynamicObject> logs) {
        if (logs.size() > 0) {
            DynamicObjectType objectType = logs.get(0).getDynamicObjectType();
            int batchSize = 999;
            if (logs.size() < batchSize) {
                BusinessDataWriter.save(objectType, logs.toArray(new DynamicObject[0]));
            } else {
                List<DynamicObject> batch = new ArrayList<>(batchSize);
                Iterator<DynamicObject> logIter = logs.iterator();
                while (logIter.hasNext()) {
                    DynamicObject log = logIter.next();
                    batch.add(log);
                    if (batch.size() >= batchSize) {
                        BusinessDataWriter.save(objectType, batch.toArray(new DynamicObject[0]));
                        batch.clear();
                    }
                }
                if (!batch.isEmpty()) {
                    BusinessDataWriter.save(objectType, batch.toArray(new DynamicObject[0]));
                    batch.clear();
                }
            }
        }
    }


    /**
     * Returns without logging when the page has no user, the cache has no before-save state, or
     * the after-save query fails.
     */
    public static void writeUserDirectAssignPermLog(IFormView view) {
        DynamicObject user = (DynamicObject)view.getModel().getValue("user");
        if (user == null) {
            log.info("FunctionPermLogHelper-user == null 当前页面的用户为空--异常");
            return;
        }
        String initAllPermItems = view.getPageCache().get(BEFORESAVE_ORGSPERMITEMS);

        if (StringUtils.isEmpty(initAllPermItems)) {
            log.info("FunctionPermLogHelper-writeFunPermLog()-initAllPermItems == null (BEFORESAVE_ORGSPERMITEMS)初始化查库失败！");
            return;
        }
        // The same JSON is parsed three times into independent maps, because the keySet removals
        // below change each map in place.
        Map<String, List<String>> beforeSaveOrgPermItems = (Map<String, List<String>>)SerializationUtils.fromJsonString(initAllPermItems, Map.class);
        Map<String, List<String>> beforeSaveOrgPermItemsBAK = (Map<String, List<String>>)SerializationUtils.fromJsonString(initAllPermItems, Map.class);
        Map<String, List<String>> beforeSaveOrgPermItemsBAK1 = (Map<String, List<String>>)SerializationUtils.fromJsonString(initAllPermItems, Map.class);
        DynamicObjectCollection orgsAllPermItems = getUserOrgsAllPermItems(view);
        if (orgsAllPermItems == null) {
            return;
        }
        Map<String, List<String>> afterSaveOrgPermItems = getPermItemsMap(orgsAllPermItems);
        String afterSaveOrgPermItemsJsonStr = SerializationUtils.toJsonString(afterSaveOrgPermItems);//写回页面缓存用
        Map<String, List<String>> afterSaveOrgPermItemsBAK = (Map<String, List<String>>)SerializationUtils.fromJsonString(afterSaveOrgPermItemsJsonStr, Map.class);
        // After this line, beforeSaveOrgPermItems holds only models that no longer have items, and
        // all their items count as removed.
        beforeSaveOrgPermItems.keySet().removeAll(afterSaveOrgPermItems.keySet());
        // The key set of before-BAK is still complete at this point, so this leaves only models
        // that are new after the save, and all their items count as added.
        afterSaveOrgPermItems.keySet().removeAll(beforeSaveOrgPermItemsBAK.keySet());
        // BAK and BAK1 keep only the models present on both sides, and afterSaveOrgPermItemsBAK is
        // trimmed to the same models.
        beforeSaveOrgPermItemsBAK.keySet().removeAll(beforeSaveOrgPermItems.keySet());
        beforeSaveOrgPermItemsBAK1.keySet().removeAll(beforeSaveOrgPermItems.keySet());
        afterSaveOrgPermItemsBAK.keySet().removeAll(afterSaveOrgPermItems.keySet());

        // For shared models, items still present after the save are removed, which leaves the
        // removed items. Items compare as whole strings, so a renamed entity counts as one removal
        // and one addition.
        for (Map.Entry<String, List<String>> entry:beforeSaveOrgPermItemsBAK.entrySet()){
            entry.getValue().removeAll(afterSaveOrgPermItemsBAK.get(entry.getKey()));
        }
        // BAK1 is used here because the lists in BAK were already reduced by the previous loop.
        // For example, before {10:[a,b]} and after {10:[b,c],20:[d]} give removed 10:[a] and added
        // 10:[c] and 20:[d].
        for (Map.Entry<String, List<String>> entry:afterSaveOrgPermItemsBAK.entrySet()){
            entry.getValue().removeAll(beforeSaveOrgPermItemsBAK1.get(entry.getKey()));
        }
        ArrayList<DynamicObject> logs = new ArrayList<>();
        // logType 1 logs a deletion of the assignment and 0 logs a distribution.
        addPermLogs(beforeSaveOrgPermItems, logs, 1, view);
        addPermLogs(afterSaveOrgPermItems, logs, 0, view);
        addPermLogs(beforeSaveOrgPermItemsBAK, logs, 1, view);
        addPermLogs(afterSaveOrgPermItemsBAK, logs, 0, view);
        // The cache is updated only when changes were found, and before the insert. An insert
        // failure is logged and not rethrown, so the next save compares against the new state
        // either way.
        if (logs.size() > 0) {
            view.getPageCache().put(BEFORESAVE_ORGSPERMITEMS , afterSaveOrgPermItemsJsonStr);
            try{
                batchInsertFunctionPermLog(logs);
            }catch (Exception e){
                log.error(e);
            }
        }

    }

    /**
     * Writes one log per item string, using the map key, which must parse as a long, as the model
     * id and the form's app id as the app number.
     */
    private static void addPermLogs(Map<String, List<String>> userFuncPermModels, List<DynamicObject> logs, int logType, IFormView view) {
        // Returns when the map has no model entries; a model with an empty list adds nothing in
        // the loop.
        if (userFuncPermModels.values().isEmpty()){
            return;
        }

        DynamicObject user = (DynamicObject)view.getModel().getValue("user");
        String usernumber = user.getString("number");
        String username = user.getString("name");
        String operationName = FunctionPermLogMultiLangEnum.DIRECT_Distribute.getOperateName();
        if(logType == 1) { operationName = FunctionPermLogMultiLangEnum.DIRECT_DelDistribute.getOperateName();}
        for (Map.Entry<String, List<String>> entry : userFuncPermModels.entrySet()) {
            List<String> permItemsList = entry.getValue();
            for (String permItem : permItemsList) {
                // Parts follow the order built in getPermItemsMap: entity name is at index 4 and
                // permission item name at index 5, and either is null when the string has fewer
                // parts.
                String[] permItems = permItem.split("@");
                String entityname = permItems.length < 5 ? null : permItems[4];
                String permitemname = permItems.length < 6 ? null : permItems[5];
                String appnum = permItems[permItems.length-1];
                String appId = view.getFormShowParameter().getAppId();
                DynamicObject funcLog = newFunctionPermLog(Long.valueOf(Long.parseLong(entry.getKey())), usernumber, username, entityname, permitemname, "", operationName,appId);
                logs.add(funcLog);
            }
        }
    }

    /**
     * A failed query yields null, which getPermItemsMap treats as empty, so the result is then an
     * empty map.
     */
    public static Map<String, List<String>> getAfterSaveOrgPermItems(IFormView view){
        DynamicObjectCollection orgsAllPermItems = getUserOrgsAllPermItems(view);
        return getPermItemsMap(orgsAllPermItems);
    }

    /**
     * Queries distinct perm_userperm rows of the page's user with dimtype DIM_EPBS_MODEL, one row
     * per entry line. It returns null on any query error, so callers can tell a failure from an
     * empty result.
     */
    private static DynamicObjectCollection getUserOrgsAllPermItems(IFormView view){

        QFilter directPermFilter = new QFilter("dimtype","=","DIM_EPBS_MODEL");
        DynamicObject user = (DynamicObject)view.getModel().getValue("user");
        directPermFilter.and("user.id", "=", Long.valueOf(user.getLong("id")));
        String userPermSelectFields = "id,org.id as modelid,user.id as userid,user.name as username,user.number as usernumber,entryentity.entitytype.name as entityname,entryentity.permitem.name as permitemname,entryentity.entitytype.number as entitynumber,entryentity.permitem.id as permitemid,entryentity.bizapp as appnum";

        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        try {
            DataSet perm_userperm = QueryServiceHelper.queryDataSet("epbs-permlog","perm_userperm", userPermSelectFields, new QFilter[] { directPermFilter }, "").distinct();
            ORMImpl orm = new ORMImpl();
            dynamicObjects = orm.toPlainDynamicObjectCollection(perm_userperm);

        }catch (Exception e){
            log.info("FunctionPermLogHelper-DataSet perm_userperm 执行查库异常");
            return null;
        }
        return dynamicObjects;
    }

    /**
     * Groups rows by modelid and encodes each row as
     * modelid@userid@entitynumber@permitemid@entityname@permitemname@appnum, for example
     * "10@5@e1@7@N@P@app". Empty or null input returns an immutable empty map.
     */
    private static Map<String, List<String>> getPermItemsMap(DynamicObjectCollection initAllPermItem) {
        if (CollectionUtils.isEmpty(initAllPermItem)) {
            return Collections.emptyMap();
        }
        Map<String, List<DynamicObject>> modelMap = initAllPermItem.stream().collect(Collectors.groupingBy(t -> t.getString("modelid")));
        Set<String> keySet = modelMap.keySet();
        Map<String, List<String>> permMaps = new HashMap<String, List<String>>(keySet.size());
        for (Map.Entry<String, List<DynamicObject>> entry : modelMap.entrySet()) {
            List<String> collect = entry.getValue().stream().map(t -> t.getString("modelid") + "@" + t.getString("userid") + "@" + t.getString("entitynumber") + "@" + t.getString("permitemid") + "@" + t.getString("entityname") + "@" + t.getString("permitemname")+"@"+t.getString("appnum")).collect(Collectors.toList());
            permMaps.put(entry.getKey(), collect);
        }
        return permMaps;
    }

}
