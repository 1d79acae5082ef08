/*
 * Checks the tax file status task against a fresh database. Each test file is saved with one
 * record in each of six related entities, and the task runs once. The file's status, followed by
 * its related records' statuses, is then compared as a seven-letter string. Only a C file whose
 * bsled is already past becomes D, and all its related records become D with it.
 */
package kd.sit.itc.business.task;

import static org.junit.Assert.assertEquals;

import java.time.LocalDate;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.TestData;

public class TaxFileStatusUpdateTaskTest {
    static final String[] RELATED = {"itc_taxperson", "itc_bankcard", "itc_employment", "itc_investor",
        "itc_overseasperson", "itc_specialinfo"};

    @Before
    public void freshDatabase() {
        TestData.freshDatabase();
    }

    /**
     * The bsed is a year back, and a null bsled leaves the file open-ended. Related records are
     * linked by passing the file object itself as taxfile.
     */
    static DynamicObject taxFile(String status, LocalDate bsled) {
        DynamicObject file = TestData.save("itc_taxfile", "status", status, "bsed", java.sql.Date.valueOf(LocalDate.now().minusYears(1)),
                "bsled", bsled == null ? null : java.sql.Date.valueOf(bsled));
        for (String entity : RELATED) {
            TestData.save(entity, "taxfile", file);
        }
        return file;
    }

    /**
     * Reads each record fresh from storage. The RELATED order decides which letter belongs to
     * which entity, and queryOne expects one related row per entity.
     */
    static String statuses(DynamicObject file) {
        StringBuilder result = new StringBuilder(new HRBaseServiceHelper("itc_taxfile").queryOne(file.getPkValue()).getString("status"));
        for (String entity : RELATED) {
            QFilter filter = new QFilter("taxfile", "=", file.getPkValue());
            result.append(new HRBaseServiceHelper(entity).queryOne("status", new QFilter[] {filter}).getString("status"));
        }
        return result.toString();
    }

    @Test
    public void expiredConfirmedFilesAndTheirRecordsBecomeInvalid() {
        LocalDate today = LocalDate.now();
        DynamicObject expired = taxFile("C", today.minusDays(1));
        // The file ends today, which is not yet past, so this boundary case stays C.
        DynamicObject endsToday = taxFile("C", today);
        DynamicObject later = taxFile("C", today.plusDays(5));
        DynamicObject open = taxFile("C", null);
        DynamicObject draft = taxFile("A", today.minusDays(3));

        // Runs with the thread's context from freshDatabase and an empty parameter map.
        new TaxFileStatusUpdateTask().execute(RequestContext.get(), new HashMap<>());

        assertEquals("DDDDDDD", statuses(expired));
        assertEquals("CAAAAAA", statuses(endsToday));
        assertEquals("CAAAAAA", statuses(later));
        assertEquals("CAAAAAA", statuses(open));
        // The status filter matters: an A file with a past bsled is left alone, and so are its
        // records.
        assertEquals("AAAAAAA", statuses(draft));
    }
}
