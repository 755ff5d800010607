package kd.imc.rim.common.message.exception;

/**
 * An error with its own code and text for the caller's reply (e.g. ErrorType.PARAM_ERROR "2002").
 * Unchecked, and not a KDException: getErrorCode gives the code as a String, getMessage the text.
 */
public class MsgException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String errorCode;

    private final String errorMsg;

    public MsgException(String errorCode, String errorMsg) {
        super(errorMsg);
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
