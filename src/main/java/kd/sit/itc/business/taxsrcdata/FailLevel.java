/*
 * Status codes for push results, each an offset from the ERROR code of ResultStatusEnum, so
 * callers can tell header, body, item, file and status failures apart.
 */
package kd.sit.itc.business.taxsrcdata;

import kd.sit.sitbp.common.enums.ResultStatusEnum;

/**
 * 错误等级/数据状态
 */
public interface FailLevel {
    /**
     * Every other code adds a fixed offset from 1 to 23 to this value, so the whole set shifts
     * together with the enum code.
     */
    int BASE_ERROR_CODE = ResultStatusEnum.ERROR.getCode();

    /**
     * 主体信息不全
     */
    int HEAD_NOT_COMPLETE = BASE_ERROR_CODE + 1;
    /**
     * 错误数据源类型
     */
    int BAD_SRC_TYPE = BASE_ERROR_CODE + 2;

    /**
     * 各条数据信息不全
     */
    int BODY_NOT_COMPLETE = BASE_ERROR_CODE + 11;
    /**
     * 数据项目信息不全
     */
    int ITEM_NOT_COMPLETE = BASE_ERROR_CODE + 13;
    /**
     * 申报表无法唯一
     */
    int FILE_NOT_MATCH = BASE_ERROR_CODE + 21;

    /**
     * 项目和申报表不匹配
     */
    int ITEM_REL_NOT_MATCH = BASE_ERROR_CODE + 22;

    /**
     * 业务状态不允许
     */
    int STATUS_NOT_MATCH = BASE_ERROR_CODE + 23;
}
