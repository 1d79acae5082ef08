/*
 * Looks up the enabled tax period (status "C") in sitbs_taxperiodtest1 whose start and end dates
 * enclose a given date, and copies its id and date range into a TaxPeriodEntity. Any query failure
 * is rethrown as a KDException that keeps the original cause.
 */
package kd.sit.itc.business.taxperiod;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxperiod.model.TaxPeriodEntity;

public class TaxPeriodServiceHelper {
    /**
     * Returns the enabled (status "C") period whose start and end dates both include the date, or
     * null when none matches. A failed query is thrown on.
     */
    public static TaxPeriodEntity matchTaxPeriod(Date date) {
        try {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("sitbs_taxperiodtest1");
            QFilter startFilter = new QFilter("startdate", "<=", date);
            QFilter endFilter = new QFilter("enddate", ">=", date);
            QFilter statusFilter = new QFilter("status", "=", "C");
            // queryOne returns a single record even if several periods match. Both bounds are
            // inclusive, so a date equal to startdate or enddate still matches.
            DynamicObject taxPeriod = serviceHelper.queryOne("id,number,name,startdate,enddate", new QFilter[]{startFilter, endFilter, statusFilter});
            if (taxPeriod == null) {
                return null;
            }
            TaxPeriodEntity taxPeriodEntity = new TaxPeriodEntity();
            taxPeriodEntity.setId(taxPeriod.getLong("id"));
            taxPeriodEntity.setStartDate(taxPeriod.getDate("startdate"));
            taxPeriodEntity.setEndDate(taxPeriod.getDate("enddate"));
            return taxPeriodEntity;
        } catch (Exception e) {
            // The original exception is kept as the cause, so callers such as the push validation
            // still see the underlying query error.
            throw new KDException(ResManager.loadKDString("申报周期查询失败。", "TaxPeriodServiceHelper_0", "sit-itc-business"), e);
        }
    }
}
