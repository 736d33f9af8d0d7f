/*
 * A template for member operations: a subclass supplies beginAction and getOpName and may override
 * beforeAction and afterAction. The steps share state through errorIds and operationResult. Any
 * step can call addErrorMessage, and getSuccessPkIds always recomputes the cached member rows
 * minus the failed ids. showOperationResult only reads the result that doAction built.
 */
package kd.epm.epbs.business.model.action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.OperationLogUtil;

/**
 * An operation on members of one view of a dimension. doAction runs beforeAction (checks; a member that fails
 * gets an error and drops out), then, when any member passed, beginAction (the work) and afterAction, and gives
 * the operation result: the members that passed, the errors, success when there is no error.
 */
public abstract class AbstractMemberAction {

    private final IFormView view;
    private final long modelId;
    private final long dimensionId;
    private final long viewId;
    private final Long[] memberIds;
    private final OperationResult operationResult = new OperationResult();
    /**
     * Ids that got an error; such an id never counts as a success, even if its error came after
     * beginAction started.
     */
    private final Set<Long> errorIds = new HashSet<>();
    /**
     * Loaded once by getDynamicObjects and then reused, so this action does not see later changes
     * to the members.
     */
    private DynamicObject[] dynamicObjects;

    protected AbstractMemberAction(IFormView view, long modelId, long dimensionId, long viewId, Long[] memberIds) {
        this.view = view;
        this.modelId = modelId;
        this.dimensionId = dimensionId;
        this.viewId = viewId;
        // A null array becomes an empty one; doAction then reports zero bills, skips beginAction
        // and succeeds.
        this.memberIds = memberIds == null ? new Long[0] : memberIds;
    }

    public OperationResult doAction() {
        // Counts every id asked for, including ids with no row, which then appear neither as a
        // success nor as an error.
        operationResult.setBillCount(memberIds.length);
        beforeAction();
        // Decides only whether the work runs; members that failed in beforeAction are already left
        // out here.
        List<Long> success = getSuccessPkIds();
        if (!success.isEmpty()) {
            beginAction();
            afterAction();
        }
        // Recomputed here so that members failing during beginAction or afterAction are not
        // reported as successes. For example, ids 1, 2 and 3, with 2 failing in beforeAction and 3
        // failing in beginAction, give success ids [1] and success false.
        operationResult.getSuccessPkIds().addAll(getSuccessPkIds());
        // A single error makes the whole operation unsuccessful, even when other members passed.
        operationResult.setSuccess(errorIds.isEmpty());
        return operationResult;
    }

    protected void beforeAction() {
    }

    protected abstract void beginAction();

    protected void afterAction() {
    }

    protected abstract MultiLangEnumBridge getOpName();

    /** The member-tree rows of the given ids (with id and number), in the given order. */
    protected DynamicObject[] getDynamicObjects() {
        if (dynamicObjects == null) {
            Map<Long, DynamicObject> byId = new HashMap<>();
            for (DynamicObject row : BusinessDataServiceHelper.load(getDimType().getMemberTreemodel(), "id,number",
                    new QFilter("id", "in", Arrays.asList(memberIds)).toArray())) {
                byId.put(row.getLong("id"), row);
            }
            // Rows are put back in the order of memberIds. An id with no row is dropped without an
            // error, and a repeated id yields its row twice. Only id and number are on these rows.
            dynamicObjects = Arrays.stream(memberIds).map(byId::get).filter(o -> o != null).toArray(DynamicObject[]::new);
        }
        return dynamicObjects;
    }

    /** The member fails with this message and takes no further part. */
    protected void addErrorMessage(long memberId, String message) {
        // Because errorIds is a set, a member is kept once however many messages it gets.
        errorIds.add(memberId);
        operationResult.addErrorInfo(new OperateErrorInfo(memberId, message));
    }

    /** The ids of the rows that have no error, in order. */
    protected List<Long> getSuccessPkIds() {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : getDynamicObjects()) {
            if (!errorIds.contains(row.getLong("id"))) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    /** Logs the operation on the dimension's member-tree entity. */
    protected void writeLog(OperationTypeInfo opType, MultiLangEnumBridge message) {
        OperationLogUtil.writeLog(getDimType().getMemberTreemodel(), opType, message);
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    /** Tells the view the outcome: success, or the error messages. */
    public void showOperationResult() {
        // Without a view nothing is shown; the result is still available from getOperationResult.
        if (view == null) {
            return;
        }
        if (operationResult.isSuccess()) {
            view.showSuccessNotification(getOpName().getDescription());
        } else {
            // All the messages are joined, one per line, into a single notification.
            view.showErrorNotification(operationResult.getAllErrorOrValidateInfo().stream()
                    .map(IOperateInfo::getMessage).collect(Collectors.joining("\n")));
        }
    }

    public IFormView getView() {
        return view;
    }

    public long getModelId() {
        return modelId;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public long getViewId() {
        return viewId;
    }

    protected EpbsModelCache getModelCache() {
        return EpbsModelCacheHelper.get(modelId);
    }

    protected EpbsMemberCache getMemberCache() {
        return EpbsMemberCacheHelper.get(modelId, dimensionId);
    }

    protected DimTypeBean getDimType() {
        // The dimension type supplies the member-tree entity used both for loading rows and for
        // logging.
        return getModelCache().getDimTypeByDimensionId(dimensionId);
    }
}
