// Stand-in for the platform's batch result: a base result whose data is the success list, plus a fail list.
package kd.sit.sitbp.common.util;

import java.util.ArrayList;
import java.util.List;

public class BatchResult<T> extends BaseResult<List<T>> {
    private final List<T> failResult = new ArrayList<>();

    /** The success list is the batch's own copy of the given one (none: empty). */
    public BatchResult(boolean success, List<T> successResult) {
        super(success, successResult == null ? new ArrayList<>() : new ArrayList<>(successResult));
    }

    /** A batch without items carrying prev's success, status and message. */
    public static <T> BatchResult<T> fromBaseResult(BaseResult<?> prev) {
        BatchResult<T> result = new BatchResult<>(prev.isSuccess(), null);
        return result.ofStatus(prev.getStatus()).ofMessage(prev.getMessage());
    }

    public List<T> getSuccessResult() {
        return getData();
    }

    public List<T> getFailResult() {
        return failResult;
    }

    /**
     * Moves the item (the same object) from the success list to the fail list; an item not in the
     * success list is left alone. The message is added to the batch's message.
     */
    public void successItemToFail(T item, String message) {
        List<T> successResult = getData();
        for (int i = 0; i < successResult.size(); i++) {
            if (successResult.get(i) == item) {
                successResult.remove(i);
                failResult.add(item);
                addMessage(message);
                return;
            }
        }
    }

    /** Fails the whole batch with the message; unless keepSuccess, all success items move to the fail list. */
    public BatchResult<T> successToFail(String message, boolean keepSuccess) {
        setSuccess(false);
        setMessage(message);
        if (!keepSuccess) {
            failResult.addAll(getData());
            getData().clear();
        }
        return this;
    }

    @Override
    public BatchResult<T> ofMessage(String message) {
        super.ofMessage(message);
        return this;
    }

    @Override
    public BatchResult<T> ofStatus(int status) {
        super.ofStatus(status);
        return this;
    }

    private void addMessage(String message) {
        if (message == null || message.isEmpty()) {
            return;
        }
        String prev = getMessage();
        setMessage(prev == null || prev.isEmpty() ? message : prev + "\n" + message);
    }
}
