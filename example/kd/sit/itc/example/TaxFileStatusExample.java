/*
 * Seeds four tax files, each linked to one record in each of six related entities, then runs the
 * tax file status task once for user 1 in org 1. It prints every file's stored status and its
 * related records' statuses before and after the run. Each printout re-reads storage, so it shows
 * exactly what the task wrote.
 */
package kd.sit.itc.example;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.task.TaxFileStatusUpdateTask;

/**
 * Plays the host: saves a few tax files with related records through the data stand-in, runs the
 * status task as the scheduler does, and prints each file's status before and after.
 */
public class TaxFileStatusExample {

    /**
     * The entities whose records carry a taxfile link; their order fixes the order of the statuses
     * printed after "related".
     */
    private static final String[] RELATED = {"itc_taxperson", "itc_bankcard", "itc_employment", "itc_investor",
        "itc_overseasperson", "itc_specialinfo"};

    public static void main(String[] args) {
        RequestContext context = RequestContext.getOrCreate();
        context.setUserId(1L);
        context.setOrgId(1L);

        HRBaseServiceHelper taxFileHelper = new HRBaseServiceHelper("itc_taxfile");
        LocalDate today = LocalDate.now();
        // Each pair is a status and a bsled, where null means no end: a C file already ended, a C
        // file ending later, an open C file, and an A file already ended. Only the first is both C
        // and past its end.
        Object[][] files = {{"C", today.minusDays(10)}, {"C", today.plusDays(30)}, {"C", null}, {"A", today.minusDays(10)}};
        DynamicObject[] saved = new DynamicObject[files.length];
        for (int i = 0; i < files.length; i++) {
            DynamicObject taxFile = taxFileHelper.generateEmptyDynamicObject();
            taxFile.set("number", "TF-00" + (i + 1));
            taxFile.set("status", files[i][0]);
            // A bsed a year back puts every file's start before today.
            taxFile.set("bsed", java.sql.Date.valueOf(today.minusYears(1)));
            taxFile.set("bsled", files[i][1] == null ? null : java.sql.Date.valueOf((LocalDate) files[i][1]));
            taxFileHelper.saveOne(taxFile);
            saved[i] = taxFile;
            for (String entity : RELATED) {
                HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
                DynamicObject related = helper.generateEmptyDynamicObject();
                related.set("taxfile", taxFile.getPkValue());
                helper.saveOne(related);
            }
        }
        print("before", saved);
        // Runs the task as a scheduler would, with the context set above and an empty parameter
        // map.
        new TaxFileStatusUpdateTask().execute(context, new HashMap<>());
        print("after", saved);
    }

    private static void print(String when, DynamicObject[] files) {
        System.out.println("Tax file statuses " + when + " the task:");
        for (DynamicObject file : files) {
            // Loads the file again by key rather than printing the in-memory object, so the status
            // is the stored one.
            DynamicObject stored = new HRBaseServiceHelper("itc_taxfile").queryOne(file.getPkValue());
            Date bsled = stored.getDate("bsled");
            StringBuilder related = new StringBuilder();
            for (String entity : RELATED) {
                DynamicObject[] rows = new HRBaseServiceHelper(entity).query("status",
                        new QFilter[] {new QFilter("taxfile", "=", file.getPkValue())});
                // rows[0] relies on main having saved exactly one record per entity for each file.
                related.append(' ').append(rows[0].getString("status"));
            }
            // Prints the bsled as yyyy-MM-dd, or "-" when the file has no end, padded to 10
            // characters so the columns line up.
            System.out.printf("  %s  bsled %-10s  status %s  related%s%n", stored.getString("number"),
                    bsled == null ? "-" : new SimpleDateFormat("yyyy-MM-dd").format(bsled),
                    stored.getString("status"), related);
        }
    }
}
