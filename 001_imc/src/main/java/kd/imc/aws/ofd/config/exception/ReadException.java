/*
 * Unchecked exception for OFD reading and attachment parsing failures; it carries an OfdErrorType,
 * and that type's description becomes the message.
 */
package kd.imc.aws.ofd.config.exception;

import kd.imc.aws.ofd.util.OfdErrorType;

/**
 * @desc: OFD读取解析过程中的异常
 */
public class ReadException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private OfdErrorType errorType;

    public ReadException(OfdErrorType errorType) {
        // No stack trace is recorded and suppression is off, so creating one is cheap. A null
        // errorType throws NullPointerException here.
        super(errorType.getDescription(), null, false, false);
        this.errorType = errorType;
    }

    public OfdErrorType getErrorType() {
        return errorType;
    }

    public void setErrorType(OfdErrorType errorType) {
        this.errorType = errorType;
    }
}
