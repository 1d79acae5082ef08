package kd.sit.itc.business.model;

import java.util.List;

import kd.bos.dataentity.entity.LocaleValue;

/**
 * 个税项目, with the categories it belongs to.
 */
public class TaxItemEntity {

    private long id;

    private String number;

    private LocaleValue name;

    private List<Long> categories;

    /**
     * Whether the category is one of the item's categories.
     */
    public boolean isCategory(Long categoryId) {
        return categories != null && categories.contains(categoryId);
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(LocaleValue name) {
        this.name = name;
    }

    public void setCategories(List<Long> categories) {
        this.categories = categories;
    }
}
