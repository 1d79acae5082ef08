package kd.sit.itc.business.taxperiod.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 个税期间: a tax period with its start and end dates.
 */
public class TaxPeriodEntity implements Serializable {

    private Long id;

    private Date startDate;

    private Date endDate;

    private Date periodDate;

    /**
     * Whether the date lies in the period, both ends included, as TaxPeriodServiceHelper.matchTaxPeriod filters.
     */
    public boolean isCover(Date date) {
        return date != null && startDate != null && endDate != null
                && !date.before(startDate) && !date.after(endDate);
    }

    /**
     * The period's year and month as yyyyMM, such as 202104; 0 without a start date.
     */
    public int yearMonth() {
        return startDate == null ? 0 : Integer.parseInt(new SimpleDateFormat("yyyyMM").format(startDate));
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setPeriodDate(Date periodDate) {
        this.periodDate = periodDate;
    }
}
