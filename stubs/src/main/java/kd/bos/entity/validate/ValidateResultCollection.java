// Stand-in for the platform's validation results of one operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ValidateResultCollection {
    private final HashSet<Integer> errorDataIndexs = new HashSet<>();
    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public void addValidateError(ValidateResult result) {
        validateErrors.add(result);
        errorDataIndexs.add(result.getDataEntityIndex());
    }

    /** 0-based indexes of the failed rows. */
    public HashSet<Integer> getErrorDataIndexs() {
        return errorDataIndexs;
    }

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }
}
