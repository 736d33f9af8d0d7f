/*
 * Lists the module's error codes with their default messages. create builds platform ErrorCode
 * objects whose text is localized and, when arguments are given, formatted.
 */
package kd.epm.epbs.common.error;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * Error codes shared by the module; a message may hold %s placeholders filled by create().
 */
public enum CommonErrorCode {

    NO_THROW_ERROR("epbs.common.000", "处理结束，无需报错。"),
    MISSED_FILTER("epbs.common.001", "缺少过滤条件。"),
    FORMULA_NOT_REGISTER_ERROR("epbs.common.002", "函数“%s”未注册。"),
    RULE_EXECUTE_ERROR("epbs.common.003", "规则执行失败。");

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
        // The resource key is "CommonErrorCode_" plus the constant name, for example
        // CommonErrorCode_MISSED_FILTER, so renaming a constant breaks the link to its
        // translation.
        String text = ResManager.loadKDString(message, "CommonErrorCode_" + name(), "epm-epbs-common", new Object[0]);
        // With no arguments the text is used as is; with arguments,
        // FORMULA_NOT_REGISTER_ERROR.create("SUMX") puts SUMX in place of %s.
        return new ErrorCode(errorCode, args.length == 0 ? text : String.format(text, args));
    }
}
