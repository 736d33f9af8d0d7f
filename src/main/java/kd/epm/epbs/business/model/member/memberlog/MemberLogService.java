/*
 * Writes member change log rows to the epbs_member_log entity through the log ORM. The model,
 * dimension, time and user are resolved once per call from the model cache and the operation bean.
 * Each MemberLogBean then becomes one row, and the rows are inserted batch by batch.
 */
package kd.epm.epbs.business.model.member.memberlog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logorm.LogORM;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.epbs.business.model.member.memberlog.bean.MemberLogBean;
import kd.epm.epbs.business.model.member.memberlog.bean.MemberLogOpBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.BatchProcessHelper;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.UserUtils;

/**
 * epbs_member_log 对应的业务 service
 *
 */
public class MemberLogService {

    /**
     * Single shared instance; the private constructor keeps callers on getInstance.
     */
    private static final MemberLogService memberLogService = new MemberLogService();

    public static MemberLogService getInstance() {
        return memberLogService;
    }

    private MemberLogService() {
    }


    /**
     * The operation bean supplies the model, dimension, IP and operation type shared by all rows,
     * while each MemberLogBean adds its own view, member and description.
     */
    public void saveMemberLogs(MemberLogOpBean memberLogOpBean, List<MemberLogBean> memberLog) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(memberLogOpBean.getModelId());
        String srcAppNum = modelCache.getModel().getSrcAppNum();
        String modelNumber = modelCache.getModel().getShowNumber();
        DimensionBean dimension = modelCache.getDimensionById(memberLogOpBean.getDimensionId());
        // Read once before the loop, so every row written by one call carries the same opdate and
        // username.
        Date now = TimeServiceHelper.now();
        String userName = UserUtils.getUserName();

        // Rows are built and inserted per batch with a batch size argument of 5000; each batch
        // gets its own list and its own insert call.
        BatchProcessHelper.batchConsume(memberLog, 5000, batch -> {
            List<DynamicObject> dynamicObjectList = new ArrayList<>(batch.size());
            for (MemberLogBean memberLogBean : batch) {
                DynamicObject dynamicObject = DynamicObjectUtils.newDynamicObject("epbs_member_log");
                dynamicObject.set("appNumber", srcAppNum);
                dynamicObject.set("modelNumber", modelNumber);
                dynamicObject.set("dimNumber", dimension.getNumber());
                dynamicObject.set("viewNumber", memberLogBean.getViewNumber());
                dynamicObject.set("memberNumber", memberLogBean.getMemberNumber());
                dynamicObject.set("ip", memberLogOpBean.getIp());
                dynamicObject.set("username", userName);
                String opName = memberLogOpBean.getOptType().getName().getDescription();
                // Text longer than 50 characters keeps only its first 50; shorter text passes
                // unchanged.
                opName = opName.length() > 50 ? opName.substring(0, 50) : opName;
                dynamicObject.set("opname", opName);
                String opDesc = memberLogBean.getOpDesc();
                // Same cut at 200 characters, e.g. a 230-character description is stored as its
                // first 200; getOpDesc must not return null here, since length() is called on it.
                opDesc = opDesc.length() > 200 ? opDesc.substring(0, 200) : opDesc;
                dynamicObject.set("opdesc", opDesc);
                dynamicObject.set("opdate", now);
                dynamicObjectList.add(dynamicObject);
            }
            // 写入数据库
            LogORM.create().insert(dynamicObjectList);
        });
    }
}
