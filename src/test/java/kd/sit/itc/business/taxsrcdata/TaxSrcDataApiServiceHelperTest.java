/*
 * Exercises the push API helper for tax source data. validateDataForPush and saveDataForPush take
 * a request map with a head (srcType, langCode, country, operator) and a data list of row maps,
 * each with its own items. getDataStatus and getDataValue take a list of source data keys instead.
 * setUp seeds a country, currency, user, three tax categories, one tax item linked to only the
 * first two, and two tax files. The helpers req, row and itemRow build valid maps, and each test
 * breaks one part of them. Failed rows are expected to carry their FailLevel under "status" in the
 * row map itself, next to the batch's own status.
 */
package kd.sit.itc.business.taxsrcdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.common.enums.TaxDataBizStatusEnum;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import static kd.sit.itc.business.TestData.fill;
import static kd.sit.itc.business.TestData.saveId;
import kd.sit.itc.business.TestData;

public class TaxSrcDataApiServiceHelperTest {
    private static final String APR = "2021-04-15";
    /**
     * otherCat is kept off the item's categories, so a row naming it fails the item-category
     * check.
     */
    private long country, currency, user, cat, cat2, otherCat, item, file1, file2;

    @Before
    public void setUp() {
        TestData.freshDatabase();
        country = saveId("bd_country", "number", "CN");
        currency = saveId("bd_currency", "number", "CNY");
        user = saveId("bos_user", "number", "u1");
        cat = saveId("sitbs_taxcategory", "number", "C01");
        cat2 = saveId("sitbs_taxcategory", "number", "C02");
        otherCat = saveId("sitbs_taxcategory", "number", "C03");
        HRBaseServiceHelper items = new HRBaseServiceHelper("sitbs_taxitem");
        // The item's taxcategories entries link it to cat and cat2 only.
        DynamicObject it = fill(items.generateEmptyDynamicObject(), "number", "I01", "country", country, "status", "C", "enable", "1");
        it.getDynamicObjectCollection("taxcategories").addNew().set("fbasedataid", cat);
        it.getDynamicObjectCollection("taxcategories").addNew().set("fbasedataid", cat2);
        items.saveOne(it);
        item = it.getLong("id");
        file1 = saveId("itc_taxfile", "number", "F1");
        file2 = saveId("itc_taxfile", "number", "F2");
    }

    @Test
    public void validateDataForPushPassesGoodRowsAndFailsLockedFiles() {
        // The task uses period 1000001, the id the mock task's period has in
        // TaxTaskServiceHelperTest, where it is April 2021. Both pay dates below fall in that
        // month.
        long task = saveId("itc_taxtasktest", "taxPeriod", 1000001L);
        // locked tax data of file 2 in the period of April 2021; an abandoned one of file 1 is ignored
        saveId("itc_taxdata", "taxtask", task, "taxfile", file2, "status", "C", "exportstatus", true, "lockstatus", true, "feedbackstatus", true);
        saveId("itc_taxdata", "taxtask", task, "taxfile", file1, "status", "E", "lockstatus", true);
        Map<String, Object> good = row("k1", file1, APR);
        // Pay date 2021-04-20 falls in the same April period as file 2's locked tax data.
        Map<String, Object> locked = row("k2", file2, "2021-04-20");
        BatchResult<Map<String, Object>> res = TaxSrcDataApiServiceHelper.validateDataForPush(req("salary", good, locked));
        // One failed row does not fail the batch. It stays a success, splits rows into success and
        // fail lists, and reports the failing row's level as the batch status.
        assertTrue(res.isSuccess());
        assertEquals(Collections.singletonList(good), res.getSuccessResult());
        assertEquals(Collections.singletonList(locked), res.getFailResult());
        assertEquals(FailLevel.STATUS_NOT_MATCH, res.getStatus());
        // The failed row's message is expected to include the feedback status text.
        assertTrue((String) locked.get("message"), locked.get("message").toString().contains(TaxDataBizStatusEnum.FEEDBACK.getI18nParamString()));
    }

    @Test
    public void validateDataForPushFailsIncompleteHead() {
        // Four head failures in turn: no srcType, an empty data list, an unknown srcType
        // (BAD_SRC_TYPE, with the bad value in the message), and a country id with no saved
        // country.
        Map<String, Object> noType = req(null, row("k1", file1, APR));
        assertHead(TaxSrcDataApiServiceHelper.validateDataForPush(noType), FailLevel.HEAD_NOT_COMPLETE);
        assertHead(TaxSrcDataApiServiceHelper.validateDataForPush(req("salary")), FailLevel.HEAD_NOT_COMPLETE);
        BatchResult<Map<String, Object>> badType = TaxSrcDataApiServiceHelper.validateDataForPush(req("abc", row("k1", file1, APR)));
        assertHead(badType, FailLevel.BAD_SRC_TYPE);
        assertTrue(badType.getMessage().contains("abc"));
        Map<String, Object> badCountry = req("salary", row("k1", file1, APR));
        badCountry.put("country", 999L);
        assertHead(TaxSrcDataApiServiceHelper.validateDataForPush(badCountry), FailLevel.HEAD_NOT_COMPLETE);
    }

    @Test
    public void validateDataForPushFailsBadRowsOnly() {
        Map<String, Object> good = row("k1", file1, APR);
        // The bad rows are: no key, a repeat of key k1, no pay date, no tax file, and a tax file
        // id with no record.
        List<Map<String, Object>> bad = Arrays.asList(row(null, file1, APR), row("k1", file1, APR),
                row("k2", file1, null), row("k3", null, APR), row("k4", 999L, APR));
        List<Map<String, Object>> rows = new ArrayList<>(bad);
        // good goes in at index 1, ahead of the repeated k1, so the first row with a key passes
        // and the later one fails.
        rows.add(1, good);
        Map<String, Object> request = req("salary");
        request.put("data", rows);
        // the country may come as text
        request.put("country", String.valueOf(country));
        BatchResult<Map<String, Object>> res = TaxSrcDataApiServiceHelper.validateDataForPush(request);
        assertEquals(Collections.singletonList(good), res.getSuccessResult());
        assertEquals(bad.size(), res.getFailResult().size());
        for (int i = 0; i < 4; i++) {
            // Status is written into the caller's own row maps, which is why the original bad maps
            // can be checked. The unknown file is told apart from the incomplete rows as
            // FILE_NOT_MATCH.
            assertEquals(FailLevel.BODY_NOT_COMPLETE, bad.get(i).get("status"));
        }
        assertEquals(FailLevel.FILE_NOT_MATCH, bad.get(4).get("status"));
    }

    @Test
    public void saveDataForPushSavesUpdatesAndSupersedes() {
        HRBaseServiceHelper src = new HRBaseServiceHelper("itc_taxsrcdata");
        // The first push creates the record with the file, the row's currency and one entry.
        assertTrue(TaxSrcDataApiServiceHelper.saveDataForPush(req("salary", row("k1", file1, APR, itemRow(cat, "100", "1")))).isSuccess());
        DynamicObject first = src.queryOne("", byKey());
        assertEquals(file1, first.getLong("taxfile.id"));
        assertEquals(currency, first.getLong("currency.id"));
        assertEquals(1, first.getDynamicObjectCollection("entryentity").size());
        // the same key again: the record is updated, its entry matched by item and category
        TaxSrcDataApiServiceHelper.saveDataForPush(req("salary", row("k1", file1, APR, itemRow(cat, "200", "1"), itemRow(cat2, "50", "0"))));
        DynamicObject[] saved = src.query("", byKey());
        assertEquals(1, saved.length);
        // The primary key is unchanged, so the record was updated in place: the cat entry now
        // holds 200 and the cat2 entry was added.
        assertEquals(first.getPkValue(), saved[0].getPkValue());
        assertEquals(2, saved[0].getDynamicObjectCollection("entryentity").size());
        // compareTo ignores scale, so a stored 200.00 still equals 200.
        assertEquals(0, new BigDecimal("200").compareTo(saved[0].getDynamicObjectCollection("entryentity").get(0).getBigDecimal("itemamount")));
        // a record past feedback is kept as superseded and a new record takes the key
        saved[0].set("bizstatus", TaxDataBizStatusEnum.FEEDBACK.getCode());
        src.updateOne(saved[0]);
        TaxSrcDataApiServiceHelper.saveDataForPush(req("salary", row("k1", file1, "2021-04-16", itemRow(cat, "300", "1"))));
        // E marks the superseded record. A plain query by key still returns both records.
        assertEquals("E", src.loadSingle(first.getPkValue()).getString("datastatus"));
        assertEquals(2, src.query("", byKey()).length);
        // the key again: the new record is updated, the superseded one left alone
        assertTrue(TaxSrcDataApiServiceHelper.saveDataForPush(req("salary", row("k1", file1, "2021-04-17", itemRow(cat, "400", "1")))).isSuccess());
        assertEquals(2, src.query("", byKey()).length);
    }

    @Test
    public void saveDataForPushSavesNothingWhenARowFails() {
        Map<String, Object> noOperator = req("salary", row("k1", file1, APR, itemRow(cat, "100", "1")));
        noOperator.remove("operator");
        // A missing operator fails the whole request at head level.
        assertHead(TaxSrcDataApiServiceHelper.saveDataForPush(noOperator), FailLevel.HEAD_NOT_COMPLETE);
        Map<String, Object> badCurrency = row("k2", file1, APR, itemRow(cat, "100", "1"));
        badCurrency.put("currency", 999L);
        Map<String, Object> noValue = row("k3", file1, APR, itemRow(cat, null, "1"));
        Map<String, Object> badCat = row("k4", file1, APR, itemRow(otherCat, "100", "1"));
        BatchResult<Map<String, Object>> res = TaxSrcDataApiServiceHelper.saveDataForPush(
                req("salary", row("k1", file1, APR, itemRow(cat, "100", "1")), badCurrency, noValue, badCat));
        // The first row is valid, yet nothing is saved, because one failing row stops the save of
        // all rows. Each bad row gets its own level: an unknown currency id is an incomplete body,
        // a null itemValue an incomplete item, and a category the item is not linked to a relation
        // mismatch.
        assertEquals(3, res.getFailResult().size());
        assertEquals(FailLevel.BODY_NOT_COMPLETE, badCurrency.get("status"));
        assertEquals(FailLevel.ITEM_NOT_COMPLETE, noValue.get("status"));
        assertEquals(FailLevel.ITEM_REL_NOT_MATCH, badCat.get("status"));
        assertEquals(0, new HRBaseServiceHelper("itc_taxsrcdata").query("", new QFilter[0]).length);
    }

    @Test
    public void getDataStatusAndValueLeaveSupersededOut() {
        HRBaseServiceHelper src = new HRBaseServiceHelper("itc_taxsrcdata");
        // This is the superseded record for key a, with datastatus E and bizstatus FEEDBACK.
        saveId("itc_taxsrcdata", "srcDataKey", "a", "datastatus", "E", "bizstatus", TaxDataBizStatusEnum.FEEDBACK.getCode());
        // The live record for key a has two entries: cat with datadirect 1 and cat2 with
        // datadirect 0.
        DynamicObject live = fill(src.generateEmptyDynamicObject(), "srcDataKey", "a", "bizstatus", TaxDataBizStatusEnum.EXPORT.getCode());
        fill(live.getDynamicObjectCollection("entryentity").addNew(), "taxitem", item, "taxcategory", cat, "itemamount", 10, "datadirect", "1");
        fill(live.getDynamicObjectCollection("entryentity").addNew(), "taxitem", item, "taxcategory", cat2, "itemamount", 20, "datadirect", "0");
        src.saveOne(live);
        // Key b exists but is not asked for, so it must appear in neither result.
        saveId("itc_taxsrcdata", "srcDataKey", "b");
        Map<String, Object> request = req("salary");
        // For these two calls, data is a list of source data keys rather than row maps.
        request.put("data", Collections.singletonList("a"));
        List<DynamicObject> status = TaxSrcDataApiServiceHelper.getDataStatus(request).getData();
        assertEquals(1, status.size());
        assertEquals(live.getPkValue(), status.get(0).getPkValue());
        assertEquals(TaxDataBizStatusEnum.EXPORT.getCode(), status.get(0).getString("bizstatus"));
        // The value result keeps only the cat entry, the one with datadirect 1, and drops the cat2
        // entry.
        List<DynamicObject> value = TaxSrcDataApiServiceHelper.getDataValue(request).getData();
        assertEquals(1, value.size());
        assertEquals(cat, value.get(0).getDynamicObjectCollection("entryentity").get(0).getLong("taxcategory.id"));
        assertEquals(1, value.get(0).getDynamicObjectCollection("entryentity").size());
        // Without srcType, the status query fails at head level just like the push calls.
        BaseResult<List<DynamicObject>> noType = TaxSrcDataApiServiceHelper.getDataStatus(req(null));
        assertFalse(noType.isSuccess());
        assertEquals(FailLevel.HEAD_NOT_COMPLETE, noType.getStatus());
    }

    private static QFilter[] byKey() {
        return new QFilter[]{new QFilter("srcDataKey", "=", "k1")};
    }

    private static void assertHead(BatchResult<?> res, int status) {
        assertFalse(res.isSuccess());
        assertEquals(status, res.getStatus());
    }

    @SafeVarargs
    private final Map<String, Object> req(String srcType, Map<String, Object>... rows) {
        Map<String, Object> m = new HashMap<>();
        m.put("srcType", srcType);
        m.put("langCode", "zh_CN");
        m.put("country", country);
        m.put("operator", user);
        m.put("data", new ArrayList<>(Arrays.asList(rows)));
        return m;
    }

    @SafeVarargs
    private final Map<String, Object> row(String key, Object fileId, String payDate, Map<String, Object>... items) {
        Map<String, Object> m = map("srcDataKey", key, "taxFileId", fileId, "payDate", payDate, "belongStartDate", "2021-04-01",
                "belongEndDate", "2021-04-30", "currency", currency, "description", "salary");
        m.put("items", new ArrayList<>(Arrays.asList(items)));
        return m;
    }

    private Map<String, Object> itemRow(long category, String value, String direct) {
        return map("taxItemId", item, "taxCategoryId", category, "itemValue", value, "dataDirect", direct);
    }

    /**
     * Turns key, value pairs into a map. Keys must be strings and the count must be even.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

}
