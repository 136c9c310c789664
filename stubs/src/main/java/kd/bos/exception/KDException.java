// Stand-in for the Kingdee Cosmic platform (kd.bos): the platform's runtime exception, in memory, members this app calls only.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private final ErrorCode errorCode;

    public KDException(String message) {
        this(new ErrorCode("", message));
    }

    /** the message is the error code's message with args filled in (String.format) */
    public KDException(ErrorCode errorCode, Object... args) {
        super(args == null || args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args));
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
