/*
 * Carries one split rule, tying a tax category and a tax item to a split method; it is
 * serializable, and only the tax item id can be read back.
 */
package kd.sit.itc.business.taxtask.model;

import java.io.Serializable;

/**
 * 个税项目分摊规则
 */
public class TaxItemSplitEntity implements Serializable {

    private long taxCategoryId;

    private long taxItemId;

    private String splitMethod;

    public void setTaxCategoryId(long taxCategoryId) {
        this.taxCategoryId = taxCategoryId;
    }

    public long getTaxItemId() {
        return taxItemId;
    }

    public void setTaxItemId(long taxItemId) {
        this.taxItemId = taxItemId;
    }

    public void setSplitMethod(String splitMethod) {
        this.splitMethod = splitMethod;
    }
}
