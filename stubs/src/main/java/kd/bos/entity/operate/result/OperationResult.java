// Stand-in for the platform's operation result: validation outcome and the saved ids.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
    private final ValidateResultCollection validateResult = new ValidateResultCollection();
    private final List<Object> successPkIds = new ArrayList<>();

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    /** Every error info of every failed row. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> infos = new ArrayList<>();
        for (ValidateResult vr : validateResult.getValidateErrors()) {
            infos.addAll(vr.getAllErrorInfo());
        }
        return infos;
    }

    /** Ids of the saved objects, in input order; empty when nothing was saved. */
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }
}
