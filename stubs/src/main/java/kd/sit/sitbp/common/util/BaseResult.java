// Stand-in for the platform's service result: success flag, status code, message and data.
package kd.sit.sitbp.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.sit.sitbp.common.enums.ResultStatusEnum;

public class BaseResult<T> {
    private boolean success;
    private int status;
    private String message;
    private T data;

    public BaseResult(boolean success, T data) {
        this.success = success;
        this.status = (success ? ResultStatusEnum.INFO : ResultStatusEnum.ERROR).getCode();
        this.data = data;
    }

    public static <T> BaseResult<T> success(T data) {
        return new BaseResult<>(true, data);
    }

    public static <T> BaseResult<T> fail(String message) {
        return new BaseResult<T>(false, null).ofMessage(message);
    }

    /** Copies success, status and message of prev; the data is left out. */
    public static <T> BaseResult<T> fromPrev(BaseResult<?> prev) {
        return new BaseResult<T>(prev.success, null).ofStatus(prev.status).ofMessage(prev.message);
    }

    public static Map<String, Object> packageResult(boolean success, int status, String message, Object data) {
        Map<String, Object> map = new LinkedHashMap<>(8);
        map.put("success", success);
        map.put("status", status);
        map.put("message", message);
        map.put("data", data);
        return map;
    }

    /** The result as a map; the data key only when withData. */
    public Map<String, Object> toMap(boolean withData) {
        Map<String, Object> map = packageResult(success, status, message, data);
        if (!withData) {
            map.remove("data");
        }
        return map;
    }

    public BaseResult<T> ofMessage(String message) {
        this.message = message;
        return this;
    }

    public BaseResult<T> ofStatus(int status) {
        this.status = status;
        return this;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
