package kd.imc.rim.common.message.exception;

/**
 * A business error carrying an error code and a message, and optionally the data it concerns.
 */
public class MsgException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private String errorCode;
    private Object data;

    public MsgException(String errorCode, String errorMsg) {
        super(errorMsg);
        this.errorCode = errorCode;
    }

    public MsgException(String errorCode, String errorMsg, Object data) {
        this(errorCode, errorMsg);
        this.data = data;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
