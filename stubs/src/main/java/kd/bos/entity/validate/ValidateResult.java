// Stand-in for the platform's validation result of one submitted row.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult {
    private final int dataEntityIndex;
    private final String message;
    private final List<OperateErrorInfo> errorInfos = new ArrayList<>();

    public ValidateResult(int dataEntityIndex, String message) {
        this.dataEntityIndex = dataEntityIndex;
        this.message = message;
    }

    /** 0-based index of the row in the submitted array. */
    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public String getMessage() {
        return message;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errorInfos;
    }
}
