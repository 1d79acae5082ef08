/*
 * Checks the tax task helpers that load periods, tasks and base data into model entities. Each
 * test starts from a fresh database. clearGlobalParam removes what the loaders stored in
 * GlobalParam, since loadAllTaxItems and the country, operator and currency loaders write there,
 * and one test's entries should not be left for the next. matchTaxPeriod and loadTaxTaskEntity are
 * checked against saved rows, and loadTaxTaskEntity(null) against a fixed mock task.
 * TaxPeriodFiles is checked without the database.
 */
package kd.sit.itc.business.taxtask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.model.TaxItemEntity;
import kd.sit.itc.business.taxperiod.TaxPeriodServiceHelper;
import kd.sit.itc.business.taxperiod.model.TaxPeriodEntity;
import kd.sit.itc.business.taxsrcdata.model.TaxPeriodFiles;
import kd.sit.itc.business.taxtask.model.TaxTaskEntity;
import kd.sit.sitbp.common.util.GlobalParam;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;
import static kd.sit.itc.business.TestData.save;
import kd.sit.itc.business.TestData;

public class TaxTaskServiceHelperTest {

    @Before
    public void freshDatabase() {
        TestData.freshDatabase();
    }

    @After
    public void clearGlobalParam() {
        GlobalParam.remove();
    }

    /**
     * Parses date text with the platform converter, for example "2021-04-30" as a Date for the
     * matching and coverage checks.
     */
    private static Date date(String text) {
        return BaseDataConverter.convert(text, Date.class);
    }

    @Test
    public void matchTaxPeriodFindsTheEnabledPeriodCoveringTheDate() {
        // April has status C and May has status A. Only April is expected to match, so a date in
        // May gives null.
        DynamicObject april = save("sitbs_taxperiodtest1", "startdate", "2021-04-01", "enddate", "2021-04-30", "status", "C");
        save("sitbs_taxperiodtest1", "startdate", "2021-05-01", "enddate", "2021-05-31", "status", "A");

        // The last day of April still matches, so the period's end date counts as covered.
        TaxPeriodEntity period = TaxPeriodServiceHelper.matchTaxPeriod(date("2021-04-30"));
        assertEquals(april.getPkValue(), period.getId());
        assertEquals(202104, period.yearMonth());
        assertNull(TaxPeriodServiceHelper.matchTaxPeriod(date("2021-05-10")));
    }

    @Test
    public void loadTaxTaskEntityReadsASavedTask() {
        DynamicObject group = save("sitbs_taxgroup", "number", "G1", "name", "工资组");
        DynamicObject salary = save("sitbs_taxcategory", "number", "C01", "name", "工资", "group", group);
        DynamicObject bonus = save("sitbs_taxcategory", "number", "C02", "name", "奖金", "group", group);
        DynamicObject item = save("sitbs_taxitem", "number", "I01");
        DynamicObject unit = save("hbss_taxunit", "number", "U01", "name", "一号单位");
        DynamicObject period = save("sitbs_taxperiodtest1", "startdate", "2022-03-01", "enddate", "2022-03-31");
        HRBaseServiceHelper tasks = new HRBaseServiceHelper("itc_taxtasktest");
        DynamicObject task = tasks.generateEmptyDynamicObject();
        task.set("country", 86L);
        task.set("taxPeriod", period);
        task.getDynamicObjectCollection("taxtaskunitent").addNew().set("taxunit", unit);
        task.getDynamicObjectCollection("taxtaskcatent").addNew().set("taxcategory", salary);
        task.getDynamicObjectCollection("taxtaskcatent").addNew().set("taxcategory", bonus);
        DynamicObject split = task.getDynamicObjectCollection("taxtaskitement").addNew();
        split.set("taxitemcategory", salary);
        split.set("taxitem", item);
        split.set("splitmethod", "1");
        tasks.saveOne(task);

        TaxTaskEntity entity = TaxTaskServiceHelper.loadTaxTaskEntity((Long) task.getPkValue());
        assertEquals(Long.valueOf(86L), entity.getCountryId());
        assertArrayEquals(new Long[] {(Long) unit.getPkValue()}, entity.taxUnitIds());
        assertEquals(202203, entity.yearMonth());
        // Only salary has a split entry, so the split map has a single key, salary's id, whose
        // first element carries the item.
        assertEquals(Arrays.asList(salary.getPkValue()), Arrays.asList(entity.getTaxItemSplitEntityListMap().keySet().toArray()));
        assertEquals(item.getPkValue(), entity.getTaxItemSplitEntityListMap().get(salary.getPkValue()).get(0).getTaxItemId());
        // Category lookup ignores case and returns the same object. null gives the first category,
        // C01, and an unknown number gives null.
        assertSame(entity.getTaxCategory("c02"), entity.getTaxCategory("C02"));
        assertEquals("C01", entity.getTaxCategory(null).getNumber());
        assertNull(entity.getTaxCategory("C09"));
        // Both categories share G1, so exactly one group is loaded, and it is found again by
        // lower-case g1. A null group name does not match.
        assertEquals(1, entity.getTaxGroupList().size());
        assertEquals("G1", entity.getTaxGroup("g1").getKey());
        assertTrue(entity.categoryInGroup("C02", "G1"));
        assertFalse(entity.categoryInGroup("C02", null));

        // A null id returns a fixed mock task: period 1000001 for April 2021, C01 for an empty
        // number, and no groups or units. An id with no saved task throws KDException.
        TaxTaskEntity mock = TaxTaskServiceHelper.loadTaxTaskEntity(null);
        assertEquals(Long.valueOf(1000001L), mock.getTaxPeriodEntity().getId());
        assertEquals(202104, mock.yearMonth());
        assertEquals("C01", mock.getTaxCategory("").getNumber());
        assertNull(mock.getTaxGroup("G1"));
        assertEquals(0, mock.taxUnitIds().length);
        assertThrows(KDException.class, () -> TaxTaskServiceHelper.loadTaxTaskEntity(424242L));
    }

    @Test
    public void loadGroupsCategoriesAndItemsOfTheCountry() {
        // Only G1 is expected to load, since G2 has enable 0. Of the categories only C01 counts:
        // C02 has status A and C03 belongs to another country.
        save("sitbs_taxgroup", "number", "G1", "name", "工资组", "country", 86L);
        save("sitbs_taxgroup", "number", "G2", "country", 86L, "enable", 0);
        DynamicObject salary = save("sitbs_taxcategory", "number", "C01", "country", 86L, "status", "C");
        save("sitbs_taxcategory", "number", "C02", "country", 86L, "status", "A");
        save("sitbs_taxcategory", "number", "C03", "country", 1L, "status", "C");
        HRBaseServiceHelper items = new HRBaseServiceHelper("sitbs_taxitem");
        DynamicObject item = items.generateEmptyDynamicObject();
        item.set("number", "I01");
        item.set("country", 86L);
        item.set("status", "C");
        item.getDynamicObjectCollection("taxcategories").addNew().set("fbasedataid", salary);
        items.saveOne(item);
        long itemId = (Long) item.getPkValue();
        long salaryId = (Long) salary.getPkValue();

        TaxTaskEntity entity = new TaxTaskEntity();
        entity.setCountryId(86L);
        // Loading also stores the list on the entity. After switching to country 1, the same list
        // object comes back, so groups already loaded are not reloaded for the new country.
        assertEquals("G1", TaxTaskServiceHelper.loadTaxGroups(entity).get(0).getKey());
        assertEquals(1, entity.getTaxGroupList().size());
        entity.setCountryId(1L);
        assertSame(entity.getTaxGroupList(), TaxTaskServiceHelper.loadTaxGroups(entity));
        // An entity with no country gives null for groups but two categories.
        assertNull(TaxTaskServiceHelper.loadTaxGroups(new TaxTaskEntity()));
        assertEquals(2, TaxTaskServiceHelper.loadTaxCategory(new TaxTaskEntity()).size());

        assertEquals(Arrays.asList(salaryId), Arrays.asList(TaxTaskServiceHelper.loadAllTaxCategories(86L).keySet().toArray()));
        Map<Long, TaxItemEntity> loaded = TaxTaskServiceHelper.loadAllTaxItems(86L, false);
        assertTrue(loaded.get(itemId).isCategory(salaryId));
        assertFalse(loaded.get(itemId).isCategory(salaryId + 1));
        // With false, nothing goes into GlobalParam. With true, the item is stored under
        // itc_taxitem plus its id, and its category under sitbs_taxcategory plus its id.
        assertNull(GlobalParam.get("itc_taxitem" + itemId));
        TaxTaskServiceHelper.loadAllTaxItems(86L, true);
        assertEquals(item.getPkValue(), ((DynamicObject) GlobalParam.get("itc_taxitem" + itemId)).getPkValue());
        assertEquals(salaryId, ((DynamicObject) GlobalParam.get("sitbs_taxcategory" + salaryId)).getPkValue());
    }

    @Test
    public void loadBaseDataIntoGlobalParam() {
        DynamicObject country = save("bd_country", "number", "CN");
        DynamicObject user = save("bos_user", "number", "u1");
        DynamicObject currency = save("bd_currency", "number", "CNY");

        // Each loader returns true and stores the record in GlobalParam under country, operator or
        // currency. An id with no record gives false.
        assertTrue(TaxTaskServiceHelper.loadCountry((Long) country.getPkValue()));
        assertTrue(TaxTaskServiceHelper.loadOperator((Long) user.getPkValue()));
        assertTrue(TaxTaskServiceHelper.loadCurrency((Long) currency.getPkValue()));
        assertEquals("CN", ((DynamicObject) GlobalParam.get("country")).getString("number"));
        assertEquals("u1", ((DynamicObject) GlobalParam.get("operator")).getString("number"));
        assertEquals("CNY", ((DynamicObject) GlobalParam.get("currency")).getString("number"));
        assertFalse(TaxTaskServiceHelper.loadCountry(-1L));
        assertFalse(TaxTaskServiceHelper.loadOperator(-1L));
        assertFalse(TaxTaskServiceHelper.loadCurrency(-1L));
    }

    @Test
    public void periodFilesAreValidWithAPeriodIdAndFiles() {
        TaxPeriodEntity period = new TaxPeriodEntity();
        period.setStartDate(date("2021-04-01"));
        period.setEndDate(date("2021-04-30"));
        // Coverage needs only the period dates, and the start date is included. isValid also needs
        // the period id, which is set below. A TaxPeriodFiles built with no arguments covers
        // nothing and is not valid.
        TaxPeriodFiles files = new TaxPeriodFiles(period, 7L);
        assertTrue(files.isCover(date("2021-04-01")));
        assertFalse(files.isCover(date("2021-05-01")));
        assertFalse(files.isValid());
        period.setId(9L);
        assertTrue(files.isValid());
        assertFalse(new TaxPeriodFiles().isCover(date("2021-04-01")));
        assertFalse(new TaxPeriodFiles().isValid());
    }
}
