/*
 * Keeps epbs_datasource records in step with pushed OLAP server settings. doCustomService checks
 * the caller's permission, puts the password into the form that aesEncrypt produces, and tests the
 * connection before it calls updateDataSource. updateDataSource overwrites every record matching
 * the address, port and isolation app, or creates one if none matches. getIsolationAppNum folds
 * app numbers into the groups used for that match; isShowMDDX and isEnableIsolationAppNum read a
 * form parameter and a JVM system property.
 */
package kd.epm.epbs.business.ds;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.permission.funcPerm.EpbsFuncPermHelper;
import kd.epm.epbs.business.permission.funcPerm.FuncPermItemService;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.ds.DataConnectCacheUtil;
import kd.epm.epbs.common.ds.DatasourceModel;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.EncryptUtils;
import kd.epm.epbs.common.util.OlapManagerHelper;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.ThrowableHelper;

public class DatasourceHelper {
    private static final WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, DatasourceHelper.class);

    /**
     * mc推送修改，新增
     */
    public static void updateDataSource(String serverAddress, String port, String username, String password, String appNum) {
        // The same URL is built again in doCustomService, so the two must stay identical or the
        // tested connection and the stored one will differ.
        String dataConnect = "http://" + serverAddress + ":" + port + "/bos-olap-webserver/services/httpolap";
        QFilter filter = new QFilter("serveraddress", "=", serverAddress);
        // Integer.parseInt throws NumberFormatException for a non-numeric port before any record
        // is read.
        filter.and(new QFilter("port", "=", Integer.parseInt(port)));
        // When the app is in no isolation group this yields null, and then the filter has no
        // appnum condition, so records of every app at that address and port match.
        appNum = getIsolationAppNum(appNum);
        if(StringUtils.isNotEmpty(appNum)) {
            filter.and("appnum", "=", appNum);
        }
        DynamicObject[] dys = BusinessDataServiceHelper.load("epbs_datasource",
                "id,username,password,serveraddress,port,modifytime,modifier,dataconnect,description",
                filter.toArray());
        Date time = TimeServiceHelper.now();
        long userId = RequestContext.getOrCreate().getCurrUserId();
        // No match, so one record is created, with both its number and its name set to
        // "address:port", for example "host" and "8080" give "host:8080".
        if(dys.length == 0) {
            DynamicObject dot = BusinessDataServiceHelper.newDynamicObject("epbs_datasource");
            dot.set("number", serverAddress+":"+port);
            dot.set("name",  serverAddress+":"+port);
            dot.set("serveraddress", serverAddress);
            dot.set("dataconnect", dataConnect);
            dot.set("port", port);
            if(StringUtils.isNotEmpty(appNum)) {
                dot.set("appnum", appNum);
            }
            dot.set("username", username);
            dot.set("password", password);
            dot.set("modifier", userId);
            dot.set("creator", userId);
            dot.set("createtime", time);
            dot.set("modifytime", time);
            dot.set("description", ResManager.loadKDString("MC推送新增", "DatasourceHelper_1", "epm-epbs-business", new Object[0]));
            SaveServiceHelper.save(new DynamicObject[]{dot});
        } else {
            // Every matching record gets the same connection data; appnum is left as it was,
            // because it is already part of the filter.
            for(DynamicObject dy : dys){
                dy.set("dataconnect", dataConnect);
                dy.set("username", username);
                dy.set("password", password);
                dy.set("port", port);
                dy.set("serveraddress", serverAddress);
                dy.set("modifytime", time);
                dy.set("modifier", userId);
                dy.set("description", ResManager.loadKDString("MC推送修改", "DatasourceHelper_2", "epm-epbs-business", new Object[0]));
            }
            SaveServiceHelper.update(dys);
            // Only the ids of the updated records are cleared from the connection cache, so later
            // reads do not keep the old credentials.
            DataConnectCacheUtil.clearDataSourceCache(Arrays.stream(dys).map(e -> e.getLong("id")).collect(Collectors.toList()));
        }
    }

    public static ApiResult doCustomService(Map<String, Object> params){
        ApiResult result = new ApiResult();
        // 日志中不输出密码
        Map<String, Object> logParams = new HashMap<>(params);
        logParams.remove("password");
        log.info("mc同步datasource.param:"+logParams.toString());
        try {
            // 权限校验
            if (RequestContext.getOrCreate().getCurrUserId() > 0
                && !EpbsFuncPermHelper.checkQueryPerm(0, AppTypeEnum.EPBS.getAppNum(), "epbs_datasource")) {
                result.setSuccess(false);
                result.setMessage(FuncPermItemService.getNoPermMsg("47150e89000000ac", "epbs_datasource"));
                return result;
            }
            // A missing serveraddress, username, password or port throws NullPointerException,
            // which the catch below turns into a failed result.
            String serverAddress = params.get("serveraddress").toString();
            String username = params.get("username").toString();
            // The incoming password is decrypted and then encrypted again, so both the test and
            // the saved record use the form aesEncrypt produces here; a decrypt failure ends in
            // the catch.
            String password = EncryptUtils.aesDecrypt(params.get("password").toString());
            password = EncryptUtils.aesEncrypt(password);
            String port = params.get("port").toString();
            String appNum = (String)params.get("appnum");
            String dataConnect = "http://" + serverAddress + ":" + port + "/bos-olap-webserver/services/httpolap";
            // The username is decrypted only for the connection test, while updateDataSource
            // stores it as it was received.
            DatasourceModel dataSourceSettingModel = new DatasourceModel(dataConnect, EncryptUtils.aesDecrypt(username), password);
            boolean isonline = OlapManagerHelper.testIsOnline(dataSourceSettingModel);
            if (!isonline) {
                result.setSuccess(false);
                result.setMessage(ResManager.loadKDString("多维数据源连接失败。", "DatasourceHelper_5", "epm-epbs-business", new Object[0]));
                // This return and the permission return both skip the operation log below, which
                // only the success and exception paths reach.
                return result;
            }
            updateDataSource(serverAddress, port, username, password, appNum);
            result.setSuccess(true);
        }catch (Exception e){
            String msg = ThrowableHelper.toString(e);
            log.error("MC申请数据源配置修改:"+msg);
            result.setSuccess(false);
            // The error code holds the exception message, and the message holds the full text from
            // ThrowableHelper.
            result.setErrorCode(e.getMessage());
            result.setMessage(msg);
        }
        OperationLogUtil.writeLog("epbs_datasource",
                new OperationTypeInfo("mcupdate",
                        new MultiLangEnumBridge("MC申请数据源配置修改。", "DatasourceHelper_3", "epm-epbs-business")
                ),
                new MultiLangEnumBridge("%s用户修改MC数据源配置。", "DatasourceHelper_4", "epm-epbs-business", params.get("userId"))
        );
        return result;
    }

    /**
     * epbs/emr/cm/eb统一隔离应用：
     * 1、epbs/emr 使用emr；
     * 2、cm应用使用cm；
     * 3、eb应用使用eb；
     * 其余返回null
     */
    public static String getIsolationAppNum(String appNum) {
        // EPBS and EMR share the EMR group, any CM app maps to CM and any EB app maps to EB, for
        // example an EPBS app number returns the EMR app number; anything else returns null.
        if (AppTypeEnum.EPBS.getAppNum().equals(appNum) || AppTypeEnum.EMR.getAppNum().equals(appNum)) {
            appNum = AppTypeEnum.EMR.getAppNum();
        } else if (AppTypeEnum.isCMApp(appNum)) {
            appNum = AppTypeEnum.CM.getAppNum();
        } else if (AppTypeEnum.isEbApp(appNum)) {
            appNum = AppTypeEnum.EB.getAppNum();
        } else {
            appNum = null;
        }
        return appNum;
    }

    /**
     * 隔离应用为emr，或自定义参数isShowMDDX为true时返回true
     */
    public static boolean isShowMDDX(IFormView formView) {
        String appNum = getIsolationAppNum(formView.getFormShowParameter().getAppId());
        // The custom parameter must be Boolean true; the string "true" does not match under
        // Objects.equals.
        return  AppTypeEnum.EMR.getAppNum().equals(appNum) || Objects.equals(formView.getFormShowParameter().getCustomParam("isShowMDDX"), true);
    }

    /**
     * 是否启用数据源隔离
     */
    public static boolean isEnableIsolationAppNum() {
        // Reads the JVM system property epm.datasource.isolation.enable, which is null when unset,
        // and passes it to D.x.
        return D.x(System.getProperty("epm.datasource.isolation.enable"));
    }

}
