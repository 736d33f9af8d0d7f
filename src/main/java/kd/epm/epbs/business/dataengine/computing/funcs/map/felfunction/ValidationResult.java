/*
 * Holds the immutable outcome of a validation: a valid flag, an optional error message and an
 * optional return data type.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.felfunction;

import kd.epm.epbs.common.enums.epdm.DataModelFieldDataTypeEnum;

public class ValidationResult {
    private final boolean valid;
    private final String errorMessage;
    private final DataModelFieldDataTypeEnum returnType;

    public ValidationResult(boolean valid, String errorMessage) {
        // Leaves the return type null.
        this(valid, errorMessage, null);
    }

    public ValidationResult(boolean valid, String errorMessage, DataModelFieldDataTypeEnum returnType) {
        this.valid = valid;
        this.errorMessage = errorMessage;
        this.returnType = returnType;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isInvalid() {
        return !valid;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Checks the message, not the flag, so a valid result that carries a message reports true
     * here, and isInvalid is not its negation.
     */
    public boolean hasError() {
        return errorMessage != null;
    }

    public DataModelFieldDataTypeEnum getReturnType() {
        return returnType;
    }

    @Override
    public String toString() {
        // A valid result's text leaves out the error message.
        if (valid) {
            return "ValidationResult{valid=true, returnType=" + returnType + "}";
        } else {
            return String.format("ValidationResult{valid=false, errorMessage='%s', returnType=%s}",
                    errorMessage, returnType);
        }
    }
}
