/*
 * Lists the remote business services this module can call, each with a localized description plus
 * the app, service name and method name used to dispatch it. Every constant uses the one-argument
 * constructor, so all of them route to this module's app and to the common service's single entry
 * method. Callers look a constant up by its exact name.
 */
package kd.epm.epbs.business.mservice;

import java.util.Objects;

import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;

@Deprecated
public enum AppBizServiceEnum {

    QueryModelPerm(new MultiLangEnumBridge("查询体系功能权限",
            "AppBizServiceEnum_1", "epm-epbs-business")),
    syncConfigProp(new MultiLangEnumBridge("配置属性同步","AppBizServiceEnum_3", "epm-epbs-business")),
    queryPermItems(new MultiLangEnumBridge("提取权限项数据","AppBizServiceEnum_4", "epm-epbs-business")),
    queryModelInfo(new MultiLangEnumBridge("查询体系的信息","AppBizServiceEnum_5", "epm-epbs-business")),
    queryOlapDatas(new MultiLangEnumBridge("多维数据查询","AppBizServiceEnum_6", "epm-epbs-business")),
    queryDims(new MultiLangEnumBridge("维度信息查询","AppBizServiceEnum_7", "epm-epbs-business")),
    EMR_SHARE(new MultiLangEnumBridge("调用分摊服务","AppBizServiceEnum_8", "epm-epbs-business"));

    private String serviceName;

    private String methodName;

    private AppTypeEnum appType;

    private MultiLangEnumBridge desc;

    /**
     * The short form is served by this module's own app, through the common service name and its
     * "bizCommonMethod" entry point.
     */
    AppBizServiceEnum(MultiLangEnumBridge desc) {
        this(desc, AppTypeEnum.EPBS, EpbsBizCommonMsService.BizCommonMsService, "bizCommonMethod");
    }

    AppBizServiceEnum(MultiLangEnumBridge desc, AppTypeEnum appType, String serviceName, String methodName) {
        this.desc = desc;
        this.appType = appType;
        this.serviceName = serviceName;
        this.methodName = methodName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public AppTypeEnum getAppType() {
        return appType;
    }

    public MultiLangEnumBridge getDesc() {
        return desc;
    }

    /**
     * Matches the exact, case-sensitive constant name; a null or unknown name gives null instead
     * of throwing. The loop scans every constant and keeps the last match, which for distinct enum
     * names is the only one.
     */
    public static AppBizServiceEnum getByName(String name) {
        AppBizServiceEnum result = null;
        for (AppBizServiceEnum v : values()) {
            if (Objects.equals(name, v.name())) {
                result = v;
            }
        }
        return result;
    }

}
