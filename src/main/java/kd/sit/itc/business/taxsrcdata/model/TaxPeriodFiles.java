/*
 * Groups one tax period with the list of file IDs that belong to it. A period-aware caller can use
 * isCover to test a date against the period and addFileId to append more files. isValid accepts
 * the object only when the period is set, has a non-empty ID and at least one file ID is held.
 */
package kd.sit.itc.business.taxsrcdata.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.sit.itc.business.taxperiod.model.TaxPeriodEntity;

import org.apache.commons.collections.CollectionUtils;

/**
 * 税款所属期文件信息
 */
public class TaxPeriodFiles implements Serializable {

    private TaxPeriodEntity taxPeriodEntity;

    private List<Long> fileIds;

    /**
     * Starts with no period and an empty list, so isValid stays false until both a period and a
     * file ID are supplied.
     */
    public TaxPeriodFiles() {
        fileIds = new ArrayList<>(0);
    }

    public TaxPeriodFiles(TaxPeriodEntity taxPeriodEntity, Long fileId) {
        this(taxPeriodEntity,fileId,10);
    }

    /**
     * The size argument only sets the list's starting capacity; the given fileId is always added
     * as the first element, even when it is null.
     */
    public TaxPeriodFiles(TaxPeriodEntity taxPeriodEntity, Long fileId,int size) {
        this.taxPeriodEntity = taxPeriodEntity;
        this.fileIds = new ArrayList<>(size);
        fileIds.add(fileId);
    }

    /**
     * A missing period counts as not covering the date, so callers get false instead of a
     * NullPointerException.
     */
    public boolean isCover(Date date) {
        if (taxPeriodEntity == null) {
            return false;
        }
        return taxPeriodEntity.isCover(date);
    }

    public void addFileId(Long fileId) {
        fileIds.add(fileId);
    }

    public boolean isValid() {
        return taxPeriodEntity != null && !ObjectUtils.isEmpty(taxPeriodEntity.getId()) &&
                !CollectionUtils.isEmpty(fileIds);
    }

    public TaxPeriodEntity getTaxPeriodEntity() {
        return taxPeriodEntity;
    }

    public void setTaxPeriodEntity(TaxPeriodEntity taxPeriodEntity) {
        this.taxPeriodEntity = taxPeriodEntity;
    }

    public List<Long> getFileIds() {
        return fileIds;
    }

    public void setFileIds(List<Long> fileIds) {
        this.fileIds = fileIds;
    }
}
