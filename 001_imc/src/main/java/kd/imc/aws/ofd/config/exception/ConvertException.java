/*
 * Unchecked exception that tags an OFD conversion failure with an OfdErrorType; its message is
 * either the type's description or text supplied by the caller.
 */
package kd.imc.aws.ofd.config.exception;

import kd.imc.aws.ofd.util.OfdErrorType;

/**
 * @desc: OFD转其他格式过程中的异常
 */
public class ConvertException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private OfdErrorType errorType;

    public ConvertException(OfdErrorType errorType) {
        // Suppression and stack-trace capture are turned off and no cause is kept, so no trace is
        // recorded.
        super(errorType.getDescription(), null, false, false);
        this.errorType = errorType;
    }

    public ConvertException(OfdErrorType errorType, String errMsg) {
        super(errMsg, null, false, false);
        this.errorType = errorType;
    }

    public OfdErrorType getErrorType() {
        return errorType;
    }

    public void setErrorType(OfdErrorType errorType) {
        this.errorType = errorType;
    }
}
