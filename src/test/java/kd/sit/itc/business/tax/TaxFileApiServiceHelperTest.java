package kd.sit.itc.business.tax;

import static org.junit.Assert.*;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import static kd.sit.itc.business.TestData.saveId;
import kd.sit.itc.business.TestData;

public class TaxFileApiServiceHelperTest {
    private static final HRBaseServiceHelper FILES = new HRBaseServiceHelper("itc_taxfile");
    /**
     * Ids of the records every row references, saved afresh before each test.
     */
    private long person;
    private long org;
    private long region;
    private long unit;

    @Before
    public void setUp() {
        TestData.freshDatabase();
        person = saveId("hsas_person", "empnumber", "E001", "name", "Li");
        org = saveId("bos_org", "number", "O1");
        region = saveId("bd_country", "number", "CN");
        unit = saveId("hbss_taxunit", "number", "U1");
    }

    /** A complete row; kv adds or replaces entries (null removes one). */
    private Map<String, Object> row(long tmpid, Object... kv) {
        Map<String, Object> row = new HashMap<>();
        // tmpid is the caller's key, and each answer echoes it back so results can be matched to
        // rows.
        row.put("tmpid", tmpid);
        row.put("person", person);
        row.put("org", org);
        row.put("taxregion", region);
        row.put("taxunit", unit);
        row.put("bsed", "2024-01-01");
        for (int i = 0; i < kv.length; i += 2) {
            row.put((String) kv[i], kv[i + 1]);
        }
        return row;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> call(Integer todoType, Map<String, Object>... rows) {
        Map<String, Object> params = new HashMap<>();
        params.put("todoType", todoType);
        params.put("data", Arrays.asList(rows));
        // The answers are the reply's "data" list, one per row in the order sent, which the
        // index-based asserts rely on.
        return (List<Map<String, Object>>) TaxFileApiServiceHelper.saveTaxFile(params).get("data");
    }

    @Test
    public void validateOnlyAnswersMissingFieldsAndSavesNothing() {
        // Row 12 sends a null org and a taxunit id that has no record; both count as unfilled.
        List<Map<String, Object>> res = call(1, row(11), row(12, "org", null, "taxunit", 999L));
        assertEquals(Boolean.TRUE, res.get(0).get("success"));
        assertEquals(11L, res.get(0).get("tmpid"));
        assertEquals(Boolean.FALSE, res.get(1).get("success"));
        // A failed row carries status 1000, and its per-field messages are joined into one string,
        // org first here.
        assertEquals(1000, res.get(1).get("status"));
        assertEquals(12L, res.get(1).get("tmpid"));
        assertEquals("请填写“org”。，请填写“taxunit”。", res.get(1).get("message"));
        // Counts every tax file: validating alone stores none.
        assertEquals(0, FILES.query("id", null).length);
    }

    @Test
    public void saveOnlySavesEachRowInItsOwnTransaction() {
        long pos = saveId("hbss_position", "number", "P1");
        long dept = saveId("hbss_adminorg", "number", "D1");
        long info = saveId("hsas_empposinfo", "adminorg", dept, "position", pos);
        // Attaching the position info to the person is what lets the save derive department and
        // position.
        new HRBaseServiceHelper("hsas_person").updateOne(withEmpPosInfo(person, info));
        // This person's empposinfo points at id 424242, which was never saved.
        long broken = saveId("hsas_person", "empnumber", "E002", "empposinfo", 424242L);
        // Midnight yesterday in the system zone, a bsled already past.
        Date yesterday = Date.from(LocalDate.now().minusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant());
        // Row 21 ends yesterday and names a depcytype 777 that has no record. Row 22 uses the
        // broken person, and row 23 ends far in the future.
        List<Map<String, Object>> res = call(2, row(21, "bsled", yesterday, "depcytype", 777L),
                row(22, "person", broken), row(23, "bsled", "2999-12-31"));
        assertEquals(Boolean.FALSE, res.get(1).get("success"));
        assertEquals(22L, res.get(1).get("tmpid"));
        // The failure text contains "is null", and the id answered for the row finds no file, so
        // nothing of that row was kept.
        assertTrue((String) res.get(1).get("message"), ((String) res.get(1).get("message")).contains("is null"));
        assertNull(FILES.queryOne(res.get(1).get("id")));

        DynamicObject first = FILES.queryOne(res.get(0).get("id"));
        assertEquals(Boolean.TRUE, res.get(0).get("success"));
        // A new file is its own master.
        assertEquals(first.getLong("id"), first.getLong("masterid"));
        assertNotNull(first.getString("number"));
        // A bsled before today makes the saved status D, while row 23's future end gives A.
        assertEquals("D", first.getString("status"));
        // The unknown depcytype id is dropped rather than stored.
        assertNull(first.get("depcytype"));
        assertEquals(dept, first.getLong("department.id"));
        assertEquals(pos, first.getLong("position.id"));
        // Saving also created a tax person, numbered with the person's empnumber and linked back
        // to the file.
        assertEquals("E001", first.getString("taxperson.number"));
        assertEquals(first.getLong("id"), first.getLong("taxperson.taxfile.id"));
        DynamicObject third = FILES.queryOne(res.get(2).get("id"));
        assertEquals("A", third.getString("status"));
        assertNotEquals(first.getString("number"), third.getString("number"));
        // Only rows 21 and 23 were stored, and row 22's failure did not undo them.
        assertEquals(2, FILES.query("id", null).length);
    }

    private static DynamicObject withEmpPosInfo(long personId, long info) {
        DynamicObject p = new HRBaseServiceHelper("hsas_person").queryOne(personId);
        p.set("empposinfo", info);
        return p;
    }

    @Test
    public void validateAndSaveIsAllOrNothing() {
        // Row 31 is valid but shares its batch with a row whose org id has no record and a row
        // with no bsed.
        List<Map<String, Object>> res = call(3, row(31), row(32, "org", 999L), row(33, "bsed", null));
        for (Map<String, Object> r : res) {
            assertEquals(Boolean.FALSE, r.get("success"));
        }
        // The valid row fails too, with no message of its own, because its batch failed.
        assertNull(res.get(0).get("message"));
        assertEquals("请填写“org”。", res.get(1).get("message"));
        assertEquals("请填写“bsed”。", res.get(2).get("message"));
        assertEquals(0, FILES.query("id", null).length);

        // With both rows valid, both are saved; bsed may also be given as a Date.
        res = call(3, row(34), row(35, "bsed", new Date()));
        DynamicObject[] saved = FILES.query("id", new QFilter[] {new QFilter("tmpid", "in", Arrays.asList(34L, 35L))});
        assertEquals(2, saved.length);
        for (int i = 0; i < 2; i++) {
            assertEquals(Boolean.TRUE, res.get(i).get("success"));
            // Answers keep the sending order, so answer i holds the file with tmpid 34 + i.
            assertEquals(34L + i, FILES.queryOne(res.get(i).get("id")).getLong("tmpid"));
        }
    }

    @Test
    public void badRequestIsAnsweredIncomplete() {
        for (Integer todoType : new Integer[] {null, 0, 4}) {
            Map<String, Object> params = new HashMap<>();
            params.put("todoType", todoType);
            params.put("data", Arrays.asList(row(41)));
            Map<String, Object> res = TaxFileApiServiceHelper.saveTaxFile(params);
            assertEquals(Boolean.FALSE, res.get("success"));
            assertEquals("参数不完整", res.get("message"));
        }
        // Missing data is answered the same way.
        Map<String, Object> params = new HashMap<>();
        params.put("todoType", 1);
        assertEquals("参数不完整", TaxFileApiServiceHelper.saveTaxFile(params).get("message"));
    }
}
