/*
 * Holds a tax item category's id, number, localized name and group number as a serializable bean;
 * the id and name have setters but no getters.
 */
package kd.sit.itc.business.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleValue;

/**
 * 个税项目种类
 */
public class TaxCategoryEntity implements Serializable {

    private long id;

    private String number;

    private LocaleValue name;

    private String groupNumber;

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(LocaleValue name) {
        this.name = name;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }
}
