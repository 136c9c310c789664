// Stand-in for the Kingdee Cosmic platform (kd.bos): the result of an operation (save/submit/audit/delete), in memory, members this app calls only.
package kd.bos.entity.operate.result;

public class OperationResult {
    private final boolean success;
    private final String message;

    public OperationResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
