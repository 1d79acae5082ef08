/*
 * Holds one tax task read from a DynamicObject, with its tax units, tax categories, the distinct
 * groups of those categories, the per-category split rules and the tax period. Callers fill it
 * with initBy and then use lookup helpers that read the built lists, such as getTaxCategory,
 * getTaxGroup and taxUnitIds. The date helpers read the period and fall back to null or 0 when it
 * is absent. A cache key is derived from the table constant and the task id.
 */
package kd.sit.itc.business.taxtask.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.itc.business.model.TaxCategoryEntity;
import kd.sit.itc.business.taxperiod.model.TaxPeriodEntity;
import kd.sit.sitbp.common.util.BaseKeyValue;
import kd.sit.sitbp.common.util.StringMapKeyValue;

public class TaxTaskEntity implements Serializable {
    /**
     * 个税任务表
     */
    public static final String ITC_TAX_TASK = "itc_taxtasktest";

    /**
     * 任务id
     */
    private Long id;

    /**
     * 国家
     */
    private Long countryId;

    /**
     * 个税期间实体
     */
    private TaxPeriodEntity taxPeriodEntity;

    /**
     * 个税待办表的个税项目
     */
    private List<TaxCategoryEntity> taxCategoryEntityList;

    /**
     * 个税任务个税组织
     */
    private List<StringMapKeyValue> taxUnitList;

    /**
     * 任务个税项目分摊规则：key=个税项目,value=分摊规则表集合
     */
    private Map<Long, List<TaxItemSplitEntity>> taxItemSplitEntityListMap;

    /**
     * 个税待办表所包含的个税项目组
     */
    private List<StringMapKeyValue> taxGroupList;

    /**
     * 个税任务数据状态
     */
    private String dataStatus;

    private boolean enable;
    private boolean endStatus;

    /**
     * Builds the same key as the instance cacheKey, so callers can look a task up before loading
     * it. For example, task id 42 gives "itc_taxtasktest_42", and a null id gives
     * "itc_taxtasktest_null".
     */
    public static String cacheKey(Long taskId) {
        return ITC_TAX_TASK + "_" + taskId;
    }

    public String cacheKey() {
        return ITC_TAX_TASK + "_" + this.id;
    }

    public boolean isEnd() {
        return endStatus;
    }

    /**
     * True only when both enable is set and dataStatus equals "C". Calling equals on the literal
     * makes a null dataStatus give false rather than throw.
     */
    public boolean isAvailable() {
        return this.enable && "C".equals(this.dataStatus);
    }

    /**
     * Returns 0 when no period has been loaded, so callers must treat 0 as "no period" and not as
     * a real year-month.
     */
    public int yearMonth() {
        if (taxPeriodEntity == null) {
            return 0;
        }
        return taxPeriodEntity.yearMonth();
    }

    /**
     * Returns an empty array, never null, when units are absent, so callers can loop without a
     * null check.
     */
    public Long[] taxUnitIds() {
        if (taxUnitList == null) {
            return new Long[0];
        }
        return taxUnitList.stream().map(BaseKeyValue::getId).collect(Collectors.toList()).toArray(new Long[0]);
    }

    /**
     * An empty or null key returns the first category, not a match. Matching on number ignores
     * case and stops at the first hit. Returns null when the list is null or empty, or when no
     * number matches.
     */
    public TaxCategoryEntity getTaxCategory(String key) {
        if (CollectionUtils.isEmpty(this.taxCategoryEntityList)) {
            return null;
        }
        if (StringUtils.isEmpty(key)) {
            return this.taxCategoryEntityList.get(0);
        }
        for (TaxCategoryEntity item : this.taxCategoryEntityList) {
            if (key.equalsIgnoreCase(item.getNumber())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Works like getTaxCategory, but compares the group's key, which initBy fills with the group
     * number.
     */
    public StringMapKeyValue getTaxGroup(String key) {
        if (CollectionUtils.isEmpty(this.taxGroupList)) {
            return null;
        }
        if (StringUtils.isEmpty(key)) {
            return this.taxGroupList.get(0);
        }
        for (StringMapKeyValue item : this.taxGroupList) {
            if (key.equalsIgnoreCase((String) item.getKey())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Fills this instance in place and returns it for chaining. Each child collection replaces a
     * list only when it has rows, so a missing or empty collection leaves any value set earlier in
     * place.
     */
    public TaxTaskEntity initBy(DynamicObject taxTask) {
        this.setId(taxTask.getLong("id"));
        this.setCountryId(taxTask.getLong("country.id"));

        DynamicObjectCollection taxTaskUnitEnt = taxTask.getDynamicObjectCollection("taxtaskunitent");
        if (!CollectionUtils.isEmpty(taxTaskUnitEnt)) {
            this.taxUnitList = new ArrayList<>(taxTaskUnitEnt.size());
            for (DynamicObject obj : taxTaskUnitEnt) {
                StringMapKeyValue taxUnit = new StringMapKeyValue();
                this.taxUnitList.add(taxUnit);
                taxUnit.setId(obj.getLong("taxunit.id"));
                taxUnit.setKey(obj.getString("taxunit.number"));
                taxUnit.setValue(obj.getLocaleString("taxunit.name"));
            }
        }

        DynamicObjectCollection taxTaskCatEnt = taxTask.getDynamicObjectCollection("taxtaskcatent");
        if (!CollectionUtils.isEmpty(taxTaskCatEnt)) {
            this.taxCategoryEntityList = new ArrayList<>(taxTaskCatEnt.size());
            // Groups are kept in the order first seen, deduplicated by group number through
            // groupKeys. For categories A(g1), B(g1), C(g2), taxGroupList becomes [g1, g2]. The id
            // and name come from the first category of each group. A null group number also counts
            // once, since HashSet accepts null.
            this.taxGroupList = new ArrayList<>(3);
            Set<String> groupKeys = new HashSet<>(4);
            for (DynamicObject obj : taxTaskCatEnt) {
                TaxCategoryEntity categoryEntity = new TaxCategoryEntity();
                this.taxCategoryEntityList.add(categoryEntity);
                categoryEntity.setId(obj.getLong("taxcategory.id"));
                categoryEntity.setNumber(obj.getString("taxcategory.number"));
                categoryEntity.setName(obj.getLocaleString("taxcategory.name"));
                String groupNumber = obj.getString("taxcategory.group.number");
                categoryEntity.setGroupNumber(groupNumber);

                if (groupKeys.contains(groupNumber)) {
                    continue;
                }
                StringMapKeyValue taxGroup = new StringMapKeyValue();
                this.taxGroupList.add(taxGroup);
                taxGroup.setKey(groupNumber);
                taxGroup.setId(obj.getLong("taxcategory.group.id"));
                taxGroup.setValue(obj.getLocaleString("taxcategory.group.name"));
                groupKeys.add(groupNumber);
            }
        }

        // Split rules are read only when a category list exists, whether built above or set
        // earlier through the setter.
        if (this.taxCategoryEntityList != null) {
            DynamicObjectCollection taxTaskItemEnt = taxTask.getDynamicObjectCollection("taxtaskitement");
            if (!CollectionUtils.isEmpty(taxTaskItemEnt)) {
                // 同个个税项目可能会存在多次拆分情况：key: 个税项目, value: 拆分方式集合
                this.taxItemSplitEntityListMap = new HashMap<>(taxCategoryEntityList.size());
                // Each row is appended under its category id, so one category can hold several
                // splits. For rows (cat 10, item 1), (cat 10, item 2) and (cat 11, item 3), the
                // map becomes {10: [1, 2], 11: [3]}.
                for (DynamicObject obj : taxTaskItemEnt) {
                    long catId = obj.getLong("taxitemcategory.id");
                    List<TaxItemSplitEntity> taxItemSplitEntities = this.taxItemSplitEntityListMap.get(catId);
                    if (taxItemSplitEntities == null) {
                        taxItemSplitEntities = new ArrayList<>();
                        this.taxItemSplitEntityListMap.put(catId, taxItemSplitEntities);
                    }
                    TaxItemSplitEntity taxItemSplitEntity = new TaxItemSplitEntity();
                    taxItemSplitEntities.add(taxItemSplitEntity);
                    taxItemSplitEntity.setTaxCategoryId(catId);
                    taxItemSplitEntity.setTaxItemId(obj.getLong("taxitem.id"));
                    taxItemSplitEntity.setSplitMethod(obj.getString("splitmethod"));
                }
            }

        }

        // The period is copied field by field into a new TaxPeriodEntity. When the reference is
        // empty, any previously set period stays unchanged.
        DynamicObject taxPeriod = taxTask.getDynamicObject("taxPeriod");
        if (taxPeriod != null) {
            TaxPeriodEntity taxPeriodEntity =
                new TaxPeriodEntity();
            taxPeriodEntity.setId(taxPeriod.getLong("id"));
            taxPeriodEntity.setStartDate(taxPeriod.getDate("startdate"));
            taxPeriodEntity.setEndDate(taxPeriod.getDate("enddate"));
            taxPeriodEntity.setPeriodDate(taxPeriod.getDate("perioddate"));
            this.setTaxPeriodEntity(taxPeriodEntity);
        }

        return this;
    }

    /**
     * Because it goes through getTaxCategory, an empty category name checks the first category.
     * nullSafeEquals makes a null group match a category whose group number is null.
     */
    public boolean categoryInGroup(String category, String group) {
        TaxCategoryEntity taxCategory = this.getTaxCategory(category);
        return taxCategory != null && ObjectUtils.nullSafeEquals(taxCategory.getGroupNumber(), group);
    }

    /**
     * Returns null when no period is loaded. getEndDate below follows the same rule.
     */
    public Date getStartDate() {
        if (taxPeriodEntity == null) {
            return null;
        }
        return taxPeriodEntity.getStartDate();
    }

    public Date getEndDate() {
        if (taxPeriodEntity == null) {
            return null;
        }
        return taxPeriodEntity.getEndDate();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCountryId() {
        return countryId;
    }

    public void setCountryId(Long countryId) {
        this.countryId = countryId;
    }

    public TaxPeriodEntity getTaxPeriodEntity() {
        return taxPeriodEntity;
    }

    public void setTaxPeriodEntity(TaxPeriodEntity taxPeriodEntity) {
        this.taxPeriodEntity = taxPeriodEntity;
    }

    public List<TaxCategoryEntity> getTaxCategoryEntityList() {
        return taxCategoryEntityList;
    }

    public void setTaxCategoryEntityList(List<TaxCategoryEntity> taxCategoryEntityList) {
        this.taxCategoryEntityList = taxCategoryEntityList;
    }

    /**
     * The map is keyed by tax category id. It stays null unless initBy found both categories and
     * split rows, or the setter assigned it.
     */
    public Map<Long, List<TaxItemSplitEntity>> getTaxItemSplitEntityListMap() {
        return taxItemSplitEntityListMap;
    }

    public void setTaxItemSplitEntityListMap(Map<Long, List<TaxItemSplitEntity>> taxItemSplitEntityListMap) {
        this.taxItemSplitEntityListMap = taxItemSplitEntityListMap;
    }

    public List<StringMapKeyValue> getTaxGroupList() {
        return taxGroupList;
    }

    public void setTaxGroupList(List<StringMapKeyValue> taxGroupList) {
        this.taxGroupList = taxGroupList;
    }

    public List<StringMapKeyValue> getTaxUnitList() {
        return taxUnitList;
    }

    public void setTaxUnitList(List<StringMapKeyValue> taxUnitList) {
        this.taxUnitList = taxUnitList;
    }
}
