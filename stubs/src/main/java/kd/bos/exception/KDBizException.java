// Stand-in for the Kingdee Cosmic platform (kd.bos): a business error shown to the user, in memory, members this app calls only.
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
