package kd.sit.itc.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Business states of tax data in flow order. The codes sort as Strings in that order, so a code
 * can be compared with a stored bizstatus to tell whether the data has reached a state.
 */
public enum TaxDataBizStatusEnum {
    EXPORT("1", "已导出"), // exported
    LOCK("2", "已锁定"), // locked
    IMPORT("3", "已导入"), // imported
    FEEDBACK("4", "已反馈"), // feedback received
    REPORT("5", "已申报"), // declared
    END("6", "已完结"); // closed

    private final String code;
    private final String name;

    TaxDataBizStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /** The state's name, localized. */
    public String getI18nParamString() {
        return ResManager.loadKDString(name, "TaxDataBizStatusEnum_" + code, "sit-itc-common");
    }

    /**
     * The furthest state whose flag is set, or null when none is; for example export and lock
     * give LOCK.
     */
    public static TaxDataBizStatusEnum getStatusEnum(boolean export, boolean lock, boolean imp, boolean feedback,
            boolean report, boolean end) {
        boolean[] flags = {export, lock, imp, feedback, report, end};
        TaxDataBizStatusEnum[] states = values();
        for (int i = flags.length - 1; i >= 0; i--) {
            if (flags[i]) {
                return states[i];
            }
        }
        return null;
    }
}
