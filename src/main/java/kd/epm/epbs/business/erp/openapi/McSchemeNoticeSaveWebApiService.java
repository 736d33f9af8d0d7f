/*
 * Serves an open API that dispatches on the "type" entry of the custom map: "1" saves a list of
 * notices, "2" updates one notice's status, "3" updates the status of scheme records for target
 * model pairs, and "4" returns one notice. Each handler reads its ids from the same map, rejects
 * bad input with code "300" where it checks, and passes the work to McSchemeNoticeService or
 * McSchemeRecordService.
 */
package kd.epm.epbs.business.erp.openapi;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.erp.enums.McSchemeNoticeStatusEnum;
import kd.epm.epbs.business.erp.enums.McSchemeRecordStatusEnum;
import kd.epm.epbs.business.erp.service.McSchemeNoticeService;
import kd.epm.epbs.business.erp.service.McSchemeRecordService;
import kd.epm.epbs.business.model.openapi.AbstractCommonWebApiService;
import kd.epm.epbs.business.permission.funcPerm.EpbsFuncPermHelper;
import kd.epm.epbs.common.cache.model.ModelCache;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.openapi.bean.OpenApiRequest;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;

public class McSchemeNoticeSaveWebApiService extends AbstractCommonWebApiService {
    /**
     * The type codes are compared as strings, so a numeric 1 in the map matches none of them.
     */
    public static final String ADD_TYPE = "1";
    public static final String UPDATE_TYPE = "2";
    public static final String UPDATE_MASTER_TYPE = "3";
    public static final String CHECK_TYPE = "4";

    @Override
    public CustomApiResult<Object> execute(OpenApiRequest params) {

        Map<String, Object> map = params.getCustomMap();
        if (ADD_TYPE.equals(map.get("type"))) {
            return add(map);
        } else if (UPDATE_TYPE.equals(map.get("type"))) {
            return updateStatus(map);
        } else if (UPDATE_MASTER_TYPE.equals(map.get("type"))) {
            return updateMasterRecordStatus(map);
        } else if (CHECK_TYPE.equals(map.get("type"))) {
            return checkStatusByMaster(map);
        }

        // A missing or unknown type reaches this failure.
        return CustomApiResult.fail("300", "type is unkown");
    }

    /**
     * 子系统更新主数据的下发记录分配状态
     */
    private CustomApiResult<Object> updateMasterRecordStatus(Map<String, Object> map) {
        Long schemeId = IDUtils.toLong(map.get("schemeId"));
        Long batchId = IDUtils.toLong(map.get("batchId"));
        String msg = (String) map.get("msg");
        String status = (String) map.get("status");
        // tardata is a comma-separated list of "tarModel_tarBizModel" pairs.
        String tardata = IDUtils.toString(map.get("tardata"));

        QFilter qf = new QFilter("scheme", "=", schemeId).and("batchid", "=", batchId);
        // The pairs are ORed, for example "11_22,33_44" gives (tarmodel 11 and tarbizmodel 22) or
        // (tarmodel 33 and tarbizmodel 44); an entry without "_" throws
        // ArrayIndexOutOfBoundsException.
        QFilter qFilter = QFBuilder.iterator2AllOr(Arrays.stream(tardata.split(",")).collect(Collectors.toList()), e -> {
            String[] split = e.split("_");
            return new QFilter("tarmodel", "=", LongUtil.toLong(split[0])).and("tarbizmodel", "=", LongUtil.toLong(split[1]));
        });

        // The pair condition is ANDed onto the scheme and batch filter, so only records of this
        // batch change.
        qf.and(qFilter);
        List<Long> ids = QueryServiceHelper.query("epbs_mc_scheme_record", "id", qf.toArray()).stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        // Every matching record gets the same status and message, and the method reports success
        // whatever number of records matched.
        McSchemeRecordService.getInstance().updateStatus(ids, McSchemeRecordStatusEnum.getStatus(status), msg);


        return CustomApiResult.success(null);
    }


    protected CustomApiResult updateStatus(Map<String, Object> map) {
        Long schemeId = IDUtils.toLong(map.get("schemeId"));
        Long batchId = IDUtils.toLong(map.get("batchId"));
        String tenantInfo = IDUtils.toString(map.get("tenantInfo"));
        String status = IDUtils.toString(map.get("status"));
        Long tarModelId = IDUtils.toLong(map.get("tarModelId"));
        Long tarBizModelId = IDUtils.toLong(map.get("tarBizModelId"));

        // tarBizModelId is not required here, although the notice is still updated with it.
        if (IDUtils.isNull(schemeId) || IDUtils.isNull(batchId) || IDUtils.isNull(tarModelId)
            || StringUtils.isEmpty(tenantInfo)) {
            return CustomApiResult.fail("300", "schemeId or batchId or tenantInfo is null");
        }
        McSchemeNoticeService.getInstance().updateSingleStatus(schemeId, batchId, tarModelId, tarBizModelId, tenantInfo,
                McSchemeNoticeStatusEnum.getByCode(status));
        return CustomApiResult.success(null);
    }

    protected CustomApiResult checkStatusByMaster(Map<String, Object> map) {
        Long schemeId = IDUtils.toLong(map.get("schemeId"));
        Long batchId = IDUtils.toLong(map.get("batchId"));
        String tenantInfo = IDUtils.toString(map.get("tenantInfo"));
        Long tarModelId = IDUtils.toLong(map.get("tarModelId"));
        Long tarBizModelId = IDUtils.toLong(map.get("tarBizModelId"));
        if (IDUtils.isNull(schemeId) || IDUtils.isNull(batchId) || IDUtils.isNull(tarModelId)
            || StringUtils.isEmpty(tenantInfo)) {
            return CustomApiResult.fail("300", "schemeId or batchId or tenantInfo is null");
        }

        // Every notice matching the scheme, batch, target pair and tenant is read, but only the
        // first is returned, as a JSON string.
        List<McSchemeNoticeBean> mcSchemeNoticeBeans = McSchemeNoticeService.getInstance()
                .queryList(new QFilter("scheme", "=", schemeId)
                        .and("batchid", "=", batchId)
                        .and("tarbizmodel", "=", tarBizModelId)
                        .and("tarmodel", "=", tarModelId)
                        .and("tenantinfo", "=", tenantInfo), -1);

        if (CollectionUtils.isNotEmpty(mcSchemeNoticeBeans)) {
            return CustomApiResult.success(JSONUtils.toString(mcSchemeNoticeBeans.get(0)));
        }
        // Code "001" marks the case of no matching notice, apart from the "300" input errors.
        return CustomApiResult.fail("001", "notice is not exist.");
    }

    protected CustomApiResult add(Map<String, Object> map) {
        // noticeList must arrive as a JSON string; any other type fails the cast with
        // ClassCastException.
        String noticeListstr = (String) map.get("noticeList");
        if (StringUtils.isEmpty(noticeListstr)) {
            return CustomApiResult.fail("300", "noticeList is empty");
        }
        List<McSchemeNoticeBean> noticeList = JSONUtils.parse(noticeListstr,
                new TypeReference<List<McSchemeNoticeBean>>() {
                });
        if (noticeList == null || noticeList.isEmpty()) {
            return CustomApiResult.fail("300", "noticeList is empty");
        }

        // Permission is checked only for the target model of the first notice; the rest of the
        // list is saved under that one check.
        long tarModelId = noticeList.get(0).getTarModelId();
        ModelCache modelCache = ModelCacheHelper.get(tarModelId);
        if (!EpbsFuncPermHelper.check(tarModelId, modelCache.getModel().getSrcAppNum(), null, null)) {
            return CustomApiResult.fail("300", "no permission");
        }
        return McSchemeNoticeService.getInstance().saveNewList(noticeList);
    }
}
