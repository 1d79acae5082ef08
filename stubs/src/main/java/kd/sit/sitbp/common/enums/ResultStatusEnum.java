// Stand-in for the platform's result status codes: INFO for a passed result, ERROR the base of every failure code.
package kd.sit.sitbp.common.enums;

public enum ResultStatusEnum {
    INFO(0),
    ERROR(1000);

    private final int code;

    ResultStatusEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
