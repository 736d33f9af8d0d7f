package kd.epm.epbs.common.error;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * The module's common error codes; create fills the message pattern with the arguments.
 */
public enum CommonErrorCode {

    FORMULA_NOT_REGISTER_ERROR("epbs.formula.notregister", ResManager.loadKDString("函数“%s”未注册。", "CommonErrorCode_1", "epm-epbs-business")),
    RULE_EXECUTE_ERROR("epbs.rule.execute", ResManager.loadKDString("规则执行失败。", "CommonErrorCode_2", "epm-epbs-business")),
    NO_THROW_ERROR("epbs.nothrow", ResManager.loadKDString("无需抛出的提示。", "CommonErrorCode_3", "epm-epbs-business")),
    MISSED_FILTER("epbs.missedfilter", ResManager.loadKDString("缺少过滤条件。", "CommonErrorCode_4", "epm-epbs-business"));

    private final String errorCode;
    private final String message;

    CommonErrorCode(String errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public ErrorCode create(Object... args) {
        return new ErrorCode(errorCode, args.length == 0 ? message : String.format(message, args));
    }
}
