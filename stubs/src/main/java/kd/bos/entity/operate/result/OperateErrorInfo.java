// Stand-in for the platform's operation error: a message about one row of the submitted objects.
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {
    private final String message;
    private final int rowIndex;

    public OperateErrorInfo(String message, int rowIndex) {
        this.message = message;
        this.rowIndex = rowIndex;
    }

    @Override
    public String getMessage() {
        return message;
    }

    /** 0-based index of the row in the submitted array. */
    public int getRowIndex() {
        return rowIndex;
    }
}
