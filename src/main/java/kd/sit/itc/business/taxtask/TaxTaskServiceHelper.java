/*
 * Loads a tax task entity and the base data around it through HRBaseServiceHelper, keeping the
 * task in the HRAppCache region named by TaxTaskEntity.ITC_TAX_TASK. loadTaxTaskEntity reads the
 * task, then fills its tax groups and categories through the private loaders. It uses a FlagObj to
 * learn whether either list was newly built, so the cache is written once at the end. The other
 * public loaders query base data for one country through genCommonFilter. Some of them also
 * publish rows into GlobalParam under string keys that later code reads.
 */
package kd.sit.itc.business.taxtask;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.sit.itc.business.model.TaxCategoryEntity;
import kd.sit.itc.business.model.TaxItemEntity;
import kd.sit.itc.business.taxperiod.model.TaxPeriodEntity;
import kd.sit.itc.business.taxtask.model.TaxItemSplitEntity;
import kd.sit.itc.business.taxtask.model.TaxTaskEntity;
import kd.sit.sitbp.common.util.GlobalParam;
import kd.sit.sitbp.common.util.StringMapKeyValue;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

public class TaxTaskServiceHelper {

    public TaxTaskServiceHelper() {
    }

    /**
     * Entity names used to build the HRBaseServiceHelper for groups, categories and items; the
     * category name also prefixes category keys in GlobalParam.
     */
    public static final String ITC_TAX_TASK_GROUP = "sitbs_taxgroup";

    public static final String ITC_TAX_TASK_CATEGORY = "sitbs_taxcategory";

    public static final String ITC_TAX_TASK_ITEM = "sitbs_taxitem";

    //根据ID加载扣缴任务
    public static TaxTaskEntity loadTaxTaskEntity(Long taxTaskId) {
        // Becomes true when anything on the entity was loaded or built here, meaning the cached
        // copy must be replaced.
        boolean backCache = false;
        IHRAppCache cache = HRAppCache.get(TaxTaskEntity.ITC_TAX_TASK);
        String cacheKey = TaxTaskEntity.cacheKey(taxTaskId);
        cache.remove(cacheKey);
        TaxTaskEntity taxTaskEntity = cache.get(cacheKey,TaxTaskEntity.class);
        // Any failure while loading or converting the row is rethrown as a KDException whose
        // message carries the task ID.
        if(taxTaskEntity == null && taxTaskId != null) {
            backCache = true;
            try {
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(TaxTaskEntity.ITC_TAX_TASK);
                DynamicObject taxTask = serviceHelper.loadSingle(taxTaskId);
                taxTaskEntity = new TaxTaskEntity().initBy(taxTask);
            } catch (Exception e) {
                throw new KDException(ResManager.loadKDString("扣缴任务【%s】加载失败。", "TaxTaskServiceHelper_0", "sit-itc-business", taxTaskId), e);
            }
        }
        // Covers a null ID, so the code below always has an entity to fill.
        if(taxTaskEntity == null) {
            taxTaskEntity = mockTaxTaskEntity();
        }
        // The loaders set the flag to false only when the list was already present on the entity,
        // so true afterwards means the list is new.
        FlagObj fromDb = new FlagObj(true);
        // updateCache is false so the loaders do not each write the cache; the single put below
        // covers both lists.
        loadTaxGroups(taxTaskEntity,false,fromDb);
        backCache = backCache || fromDb.flag;
        // Reset because loadTaxGroups may have cleared the flag. For example, if groups were
        // present (flag false) and categories are missing, the reset lets loadTaxCategory report
        // true, so backCache ends true.
        fromDb.flag = true;
        loadTaxCategory(taxTaskEntity,false,fromDb);
        backCache = backCache || fromDb.flag;
        if (backCache) {
            cache.put(cacheKey,taxTaskEntity);
        }
        return taxTaskEntity;
    }

    /**
     * Builds a task with a tax period that has a fixed ID and fixed start and end dates, a fixed
     * country ID and an empty item split map. This gives the loaders a country ID to filter on.
     */
    private static TaxTaskEntity mockTaxTaskEntity() {
        TaxTaskEntity taxTaskEntity = new TaxTaskEntity();
        TaxPeriodEntity taxPeriodEntity = new TaxPeriodEntity();
        taxTaskEntity.setTaxPeriodEntity(taxPeriodEntity);
        taxPeriodEntity.setId(1000001L);
        taxPeriodEntity.setStartDate(BaseDataConverter.convert("2021-04-01",Date.class));
        taxPeriodEntity.setEndDate(BaseDataConverter.convert("2021-04-30",Date.class));
        taxTaskEntity.setCountryId(1000001L);
        Map<Long, List<TaxItemSplitEntity>> itemSplitEntityMap = new HashMap<>(8);
        taxTaskEntity.setTaxItemSplitEntityListMap(itemSplitEntityMap);
        return taxTaskEntity;
    }

    /**
     * Public entry points pass updateCache true, so a newly built list is stored in the cache at
     * once; the FlagObj result is discarded.
     */
    public static List<TaxCategoryEntity> loadTaxCategory(TaxTaskEntity taxTaskEntity) {
        return loadTaxCategory(taxTaskEntity,true,new FlagObj(true));
    }

    public static List<StringMapKeyValue> loadTaxGroups(TaxTaskEntity taxTaskEntity) {
        return loadTaxGroups(taxTaskEntity,true,new FlagObj(true));
    }

    private static List<TaxCategoryEntity> loadTaxCategory(TaxTaskEntity taxTaskEntity, boolean updateCache, FlagObj fromDb) {
        // An existing non-empty list is returned unchanged, and the caller is told nothing new was
        // built.
        if(!CollectionUtils.isEmpty(taxTaskEntity.getTaxCategoryEntityList())) {
            fromDb.flag = false;
            return taxTaskEntity.getTaxCategoryEntityList();
        }
        // The category list is built in code rather than queried: two entries numbered C01 and
        // C02, each named after its own number.
        List<TaxCategoryEntity> categoryEntities = new ArrayList<>();
        TaxCategoryEntity categoryEntity = new TaxCategoryEntity();
        categoryEntity.setName(new LocaleValue("C01"));
        categoryEntity.setNumber("C01");
        categoryEntities.add(categoryEntity);
        categoryEntity = new TaxCategoryEntity();
        categoryEntity.setName(new LocaleValue("C02"));
        categoryEntity.setNumber("C02");
        categoryEntities.add(categoryEntity);
        taxTaskEntity.setTaxCategoryEntityList(categoryEntities);
        if(updateCache) {
            IHRAppCache cache = HRAppCache.get(TaxTaskEntity.ITC_TAX_TASK);
            // Uses the entity's own cacheKey(), which loadTaxTaskEntity reaches through the static
            // cacheKey(taxTaskId) form.
            cache.put(taxTaskEntity.cacheKey(),taxTaskEntity);
        }
        return categoryEntities;
    }

    private static List<StringMapKeyValue> loadTaxGroups(TaxTaskEntity taxTaskEntity, boolean updateCache, FlagObj fromDb) {
        if(!CollectionUtils.isEmpty(taxTaskEntity.getTaxGroupList())) {
            fromDb.flag = false;
            return taxTaskEntity.getTaxGroupList();
        }
        // Reads only enabled groups whose country matches the task's country ID.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ITC_TAX_TASK_GROUP);
        QFilter filter = new QFilter("enable","=","1");
        QFilter countryFilter = new QFilter("country.id","=",taxTaskEntity.getCountryId());
        DynamicObject[] query = serviceHelper.query("id,number,name",new QFilter[]{filter,countryFilter});
        // With no rows, null is returned and nothing is set on the entity or the cache, and the
        // flag is left as passed. A later call will query again.
        if (ArrayUtils.isEmpty(query)) {
            return null;
        }
        List<StringMapKeyValue> result = new ArrayList<>(query.length);
        // Each group becomes a pair keyed by its number, with the localized name as the value, in
        // the order the query returned them.
        for(DynamicObject obj : query) {
            StringMapKeyValue kv = new StringMapKeyValue();
            result.add(kv);
            kv.setKey(obj.getString("number"));
            kv.setValue(obj.getLocaleString("name"));
        }
        taxTaskEntity.setTaxGroupList(result);
        if(updateCache) {
            IHRAppCache cache = HRAppCache.get(TaxTaskEntity.ITC_TAX_TASK);
            cache.put(taxTaskEntity.cacheKey(),taxTaskEntity);
        }
        return result;

    }

    /**
     * Returns the categories for the country that pass the common filter, keyed by ID, with name
     * and number copied in.
     */
    public static Map<Long,TaxCategoryEntity> loadAllTaxCategories(Long countryId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ITC_TAX_TASK_CATEGORY);
        List<QFilter> filters = genCommonFilter(countryId);
        DynamicObject[] query = serviceHelper.query("id,number,name,group",filters.toArray(new QFilter[0]));
        Map<Long,TaxCategoryEntity> result = new HashMap<>(query.length);
        for(DynamicObject obj : query) {
            TaxCategoryEntity cat = new TaxCategoryEntity();
            long id = obj.getLong("id");
            cat.setId(id);
            cat.setName(obj.getLocaleString("name"));
            cat.setNumber(obj.getString("number"));
            result.put(id,cat);
        }
        return result;
    }

    /**
     * Like loadOperator and loadCurrency, this returns false when no row has the ID. Otherwise it
     * stores the row in GlobalParam under a fixed key ("country" here), so it must run before code
     * that reads that key.
     */
    public static boolean loadCountry(Long countryId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bd_country");
        DynamicObject dynamicObject = serviceHelper.queryOne(countryId);
        if(dynamicObject == null) {
            return false;
        }
        GlobalParam.set("country",dynamicObject);
        return true;
    }

    public static boolean loadOperator(Long operatorId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_user");
        DynamicObject dynamicObject = serviceHelper.queryOne(operatorId);
        if(dynamicObject == null) {
            return false;
        }
        GlobalParam.set("operator",dynamicObject);
        return true;
    }

    public static boolean loadCurrency(Long currencyId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bd_currency");
        DynamicObject dynamicObject = serviceHelper.queryOne(currencyId);
        if(dynamicObject == null) {
            return false;
        }
        GlobalParam.set("currency",dynamicObject);
        return true;
    }

    /**
     * Maps each filtered tax item by ID with its number, name and the IDs of its linked
     * categories. When toGlobalParam is true, item 5, for example, is also stored under
     * "itc_taxitem5".
     */
    public static Map<Long,TaxItemEntity> loadAllTaxItems(Long countryId,boolean toGlobalParam) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ITC_TAX_TASK_ITEM);
        List<QFilter> filters = genCommonFilter(countryId);
        DynamicObject[] query = serviceHelper.query("id,number,name,group,taxcategories",filters.toArray(new QFilter[0]));
        Map<Long,TaxItemEntity> result = new HashMap<>(query.length);
        for(DynamicObject obj : query) {
            long id = obj.getLong("id");
            TaxItemEntity item = new TaxItemEntity();
            item.setId(id);
            item.setNumber(obj.getString("number"));
            item.setName(obj.getLocaleString("name"));
            if(toGlobalParam) {
                GlobalParam.set("itc_taxitem"+id,obj);
            }
            DynamicObjectCollection catObjs = obj.getDynamicObjectCollection("taxcategories");
            List<Long> cats = new ArrayList<>(catObjs.size());
            for(DynamicObject catObj : catObjs) {
                // fbasedataid_id holds the referenced category's ID and fbasedataid the category
                // object itself. A category shared by several items is written to the same
                // GlobalParam key each time.
                long catId = catObj.getLong("fbasedataid_id");
                cats.add(catId);
                if(toGlobalParam) {
                    GlobalParam.set(ITC_TAX_TASK_CATEGORY+catId,catObj.get("fbasedataid"));
                }
            }
            item.setCategories(cats);
            result.put(id,item);
        }
        return result;
    }

    /**
     * Country, audit status "C" and enable "1" conditions, all passed together to each query that
     * uses this list.
     */
    private static List<QFilter> genCommonFilter(Long countryId) {
        QFilter countryFilter = new QFilter("country.id","=",countryId);
        QFilter statusFilter = new QFilter("status","=","C");
        QFilter enableFilter = new QFilter("enable","=","1");
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(countryFilter);
        filters.add(statusFilter);
        filters.add(enableFilter);
        return filters;
    }

    /**
     * Mutable holder that lets the private loaders report a second result, whether the list was
     * newly built, alongside the list they return.
     */
    static class FlagObj {
        private boolean flag;

        FlagObj(boolean flag) {
            this.flag = flag;
        }
    }
}
