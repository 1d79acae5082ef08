/*
 * Checks TaxFileDBHelper's queries and bulk changes on records saved to a fresh database. It
 * covers listing related record ids per entity for many tax files or one, and the duplicate checks
 * on person, org, region and unit. It also covers the overlap check on validity periods, and
 * deleting or abandoning files together with their related records. Related records point to a
 * file through their taxfile field, and files saved without a status read back as A.
 */
package kd.sit.itc.business.tax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import static kd.sit.itc.business.TestData.save;
import kd.sit.itc.business.TestData;

public class TaxFileDBHelperTest {
    private final TaxFileDBHelper helper = TaxFileDBHelper.getInstance();

    @Before
    public void freshDatabase() {
        TestData.freshDatabase();
    }

    /**
     * Ids are compared as strings, the form both listing queries return.
     */
    private static String id(DynamicObject obj) {
        return String.valueOf(obj.getPkValue());
    }

    @Test
    public void relatedRecordsAreListedPerEntity() {
        // bare has no related records but is still listed under itc_taxfile.
        DynamicObject file = save("itc_taxfile");
        DynamicObject bare = save("itc_taxfile");
        DynamicObject person = save("itc_taxperson", "taxfile", file);
        DynamicObject card1 = save("itc_bankcard", "taxfile", file);
        DynamicObject card2 = save("itc_bankcard", "taxfile", file);
        DynamicObject info = save("itc_specialinfo", "taxfile", file);

        Map<String, List<String>> related = helper.queryRelatedTaxFileDataByTaxFileIds(Arrays.asList(id(file), id(bare)));
        // The file ids come back in the order they were asked for.
        assertEquals(Arrays.asList(id(file), id(bare)), related.get("itc_taxfile"));
        // Each join row lists its ids, so the two bank cards list the tax person twice.
        assertEquals(Arrays.asList(id(person), id(person)), related.get("itc_taxperson"));
        assertEquals(new HashSet<>(Arrays.asList(id(card1), id(card2))), new HashSet<>(related.get("itc_bankcard")));
        assertEquals(Collections.singleton(id(info)), new HashSet<>(related.get("itc_specialinfo")));
        // An entity with no record for any of the asked files gets no key at all.
        assertFalse(related.containsKey("itc_employment"));

        // The single-file query keeps one id per entity, so with two bank cards either may come
        // back, and entities without a record are left out.
        Map<String, String> one = helper.queryAllTaxFileRelatedPkId(file.getPkValue());
        assertEquals(id(file), one.get("itc_taxfile"));
        assertEquals(id(person), one.get("itc_taxperson"));
        assertTrue(one.get("itc_bankcard").equals(id(card1)) || one.get("itc_bankcard").equals(id(card2)));
        assertEquals(id(info), one.get("itc_specialinfo"));
        assertEquals(4, one.size());
    }

    @Test
    public void uniqueValidationIgnoresAbandonedFiles() {
        DynamicObject person = save("hsas_person");
        // Same person, org and region; the units differ, and the second file has status E.
        save("itc_taxfile", "person", person, "org", 11L, "taxregion", 12L, "taxunit", 13L, "status", "C");
        save("itc_taxfile", "person", person, "org", 11L, "taxregion", 12L, "taxunit", 14L, "status", "E");

        // true means a file with the same four values exists whose status is not E. An E file
        // alone, as with unit 14, gives false, and so does no match, as with org 21.
        assertTrue(helper.uniqueValidation(id(person), "11", "12", "13"));
        assertFalse(helper.uniqueValidation(id(person), "11", "12", "14"));
        assertFalse(helper.uniqueValidation(id(person), "21", "12", "13"));
    }

    @Test
    public void repeatValidationFindsOverlappingPeriods() {
        DynamicObject person = save("hsas_person");
        // The region 12 files run Jan 1 to Mar 31 2020, from Jan 1 2021 with no end, and May to
        // June 2020 with status E; the last file is in region 99.
        save("itc_taxfile", "person", person, "taxregion", 12L, "bsed", "2020-01-01", "bsled", "2020-03-31");
        save("itc_taxfile", "person", person, "taxregion", 12L, "bsed", "2021-01-01");
        save("itc_taxfile", "person", person, "taxregion", 12L, "bsed", "2020-05-01", "bsled", "2020-06-30", "status", "E");
        save("itc_taxfile", "person", person, "taxregion", 99L, "bsed", "2020-07-01", "bsled", "2020-08-31");

        // false means an overlap was found: Mar 1 to Apr 30 shares Mar 1 to Mar 31 with the first
        // file.
        assertFalse(helper.repeatValidation(probe(person, "2020-03-01", "2020-04-30")));
        // Starting on Mar 31, the first file's bsled, passes, so a probe may begin on a file's end
        // date.
        assertTrue(helper.repeatValidation(probe(person, "2020-03-31", "2020-04-30")));
        // May to August meets only the E file and the other region's file, and neither counts.
        assertTrue(helper.repeatValidation(probe(person, "2020-05-01", "2020-08-31")));
        // An open probe from Dec 1 2020 runs into the open 2021 file.
        assertFalse(helper.repeatValidation(probe(person, "2020-12-01", null)));
    }

    /**
     * An unsaved file in region 12 with text dates; a null bsled leaves it open.
     */
    private static DynamicObject probe(DynamicObject person, String bsed, String bsled) {
        DynamicObject probe = new HRBaseServiceHelper("itc_taxfile").generateEmptyDynamicObject();
        probe.set("person", person);
        probe.set("taxregion", 12L);
        probe.set("bsed", bsed);
        probe.set("bsled", bsled);
        return probe;
    }

    @Test
    public void deleteAndAbandonReachEveryRelatedRecord() {
        String[] related = {"itc_taxperson", "itc_bankcard", "itc_employment", "itc_investor", "itc_overseasperson",
            "itc_specialinfo"};
        // Three files each get one record in every related entity.
        DynamicObject gone = save("itc_taxfile");
        DynamicObject abandoned = save("itc_taxfile");
        DynamicObject kept = save("itc_taxfile");
        for (String entity : related) {
            for (DynamicObject file : new DynamicObject[] {gone, abandoned, kept}) {
                save(entity, "taxfile", file);
            }
        }
        // Delete removes the file and its related records; abandon sets status E on the file and
        // on its related records.
        TaxFileDBHelper.deleteTaxFile(Collections.singletonList((Long) gone.getPkValue()));
        TaxFileDBHelper.abandonTaxFile(Collections.singletonList((Long) abandoned.getPkValue()));

        HRBaseServiceHelper files = new HRBaseServiceHelper("itc_taxfile");
        assertNull(files.queryOne(gone.getPkValue()));
        assertEquals("E", files.queryOne(abandoned.getPkValue()).getString("status"));
        assertEquals("A", files.queryOne(kept.getPkValue()).getString("status"));
        for (String entity : related) {
            DynamicObject[] rows = new HRBaseServiceHelper(entity).query("taxfile,status", null);
            // Two rows per entity remain, which shows the deleted file's records went with it.
            assertEquals(entity, 2, rows.length);
            for (DynamicObject row : rows) {
                // Only the abandoned file's records become E; the kept file's records stay A.
                assertEquals(entity, row.getLong("taxfile.id") == (Long) abandoned.getPkValue() ? "E" : "A", row.getString("status"));
            }
        }
    }
}
