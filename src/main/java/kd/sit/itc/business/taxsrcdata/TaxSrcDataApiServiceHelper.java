/*
 * Entry points for external systems that push tax source data and read it back. Every call first
 * runs validateCommon, which sets the request language and resolves an ISrcAdapter from srcType.
 * For pushes, the adapter maps the raw rows, the rows are grouped by tax period, and existing
 * itc_taxdata records for those periods and files are checked for locks. saveDataForPush then
 * turns the surviving rows into itc_taxsrcdata records, either updating live ones or superseding
 * them with new ones. GlobalParam acts as a shared cache for tax files, items, categories,
 * operator, currency and country, and is cleared around each push.
 */
package kd.sit.itc.business.taxsrcdata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxperiod.TaxPeriodServiceHelper;
import kd.sit.itc.business.taxperiod.model.TaxPeriodEntity;
import kd.sit.itc.business.taxsrcdata.model.TaxPeriodFiles;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.itc.business.taxtask.model.TaxTaskEntity;
import kd.sit.itc.common.enums.TaxDataBizStatusEnum;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.GlobalParam;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class TaxSrcDataApiServiceHelper {
    private TaxSrcDataApiServiceHelper() {
    }

    /**
     * Runs the adapter at the before point without saving anything, and clears GlobalParam in
     * finally whatever the outcome.
     */
    public static BatchResult<Map<String, Object>> validateDataForPush(Map<String, Object> param) {
        try {
            return validateForPush(param, ISrcAdapter.PUSH_POINT_BEFORE);
        } finally {
            GlobalParam.remove();
        }
    }

    public static BatchResult<Map<String, Object>> saveDataForPush(Map<String, Object> param) {
        try {
            // Clearing first keeps values left by an earlier call from leaking into this save.
            GlobalParam.remove();
            BatchResult<Map<String, Object>> before = validateForPush(param, ISrcAdapter.PUSH_POINT_DOING);
            // Nothing is saved if any row failed. The batch is returned as it stands, so the
            // caller sees every failure.
            if (!before.isSuccess() || !CollectionUtils.isEmpty(before.getFailResult())) {
                return before;
            }
            List<Map<String, Object>> successResult = before.getSuccessResult();

            List<DynamicObject> dataList = new ArrayList<>(successResult.size());
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxsrcdata");
            List<String> srcDataKeys = successResult.stream().map(e -> (String) e.get("srcDataKey")).collect(Collectors.toList());
            QFilter qFilter = new QFilter("srcDataKey", "in", srcDataKeys.toArray(new String[0]));
            // Superseded records (datastatus "E") keep their srcDataKey, so they are left out here.
            QFilter dataStatusFilter = new QFilter("datastatus", "!=", "E");
            // Only live records are loaded, so each pushed row is matched against at most one
            // existing record per key.
            DynamicObject[] oldObjects = serviceHelper.query("id,taxfile,bizstatus,datastatus,srcDataKey,belongStartDate,belongEndDate,payDate,description,country,currency,creator,modifier,createtime,modifytime,entryentity,entryentity.taxitem,entryentity.taxcategory,entryentity.itemamount,entryentity.itemamountenp,entryentity.datadirect", new QFilter[]{qFilter, dataStatusFilter});
            // toMap throws if two live records share a srcDataKey.
            Map<String, DynamicObject> oldMap = Stream.of(oldObjects).collect(Collectors.toMap(e -> e.getString("srcDataKey"), e -> e));
            // One holder is reused across rows. packageObject fills it when a row supersedes an
            // old record, and it is cleared once that record is queued, so the next row starts
            // empty.
            OldObjHolder<DynamicObject> holder = new OldObjHolder<>(null);
            for (Map<String, Object> res : successResult) {
                dataList.add(packageObject(res, serviceHelper, holder, oldMap));
                if (holder.notEmpty()) {
                    // The superseded record, now with datastatus E, is queued next to its
                    // replacement so both go into the same save.
                    dataList.add(holder.getData());
                    holder.clear();
                }
            }
            // 保存
            serviceHelper.save(dataList.toArray(new DynamicObject[0]));
            // The result carries the mapped rows, not the saved objects.
            return new BatchResult<>(true, successResult);
        } finally {
            GlobalParam.remove();
        }
    }

    /**
     * Reads lock and business status of the live records whose srcDataKey appears in the param
     * data list.
     */
    public static BaseResult<List<DynamicObject>> getDataStatus(Map<String, Object> param) {
        return loadData(param, "id,srcDataKey,lockstatus,bizstatus");
    }

    public static BaseResult<List<DynamicObject>> getDataValue(Map<String, Object> param) {
        // Adds a filter on entry datadirect equal to "1" to the common key and status filters.
        QFilter filter = new QFilter("entryentity.datadirect", "=", "1");
        return loadData(param,
                "id,srcDataKey,lockstatus,bizstatus,entryentity.taxitem,entryentity.taxcategory,entryentity.itemamount,entryentity.itemamountenp", filter);
    }

    /**
     * Uses validateCommon like the push path, so even reads need langCode handling, a srcType with
     * a known adapter and a non-empty data list. Here data must be a list of srcDataKey strings.
     */
    private static BaseResult<List<DynamicObject>> loadData(Map<String, Object> param, String properties, QFilter... filter) {
        // 参数校验
        BaseResult<ISrcAdapter> valid = validateCommon(param);
        if (!valid.isSuccess()) {
            return BaseResult.fromPrev(valid);
        }

        List<QFilter> filters = new ArrayList<>();
        // filter is null only if a caller passes an explicit null array. Empty varargs simply add
        // nothing.
        if (filter != null) {
            filters.addAll(Arrays.asList(filter));
        }
        List<String> data = (List<String>) param.get("data");
        QFilter srcDataKeyFilter = new QFilter("srcDataKey", "in", data.toArray(new String[0]));
        filters.add(srcDataKeyFilter);
        // Superseded records (datastatus "E") are left out.
        QFilter dataStatusFilter = new QFilter("datastatus", "!=", "E");
        filters.add(dataStatusFilter);

        // 查询
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxsrcdata");
        DynamicObject[] query = serviceHelper.query(properties, filters.toArray(new QFilter[0]));
        return BaseResult.success(Arrays.asList(query));
    }

    /**
     * Builds one record from a mapped row. It reuses the live record with the same srcDataKey, or
     * generates an empty one when there is none. If the existing record is at or past FEEDBACK, it
     * is marked E and handed to the holder, and a fresh record takes its place so the old values
     * remain as history.
     */
    private static DynamicObject packageObject(Map<String, Object> res, HRBaseServiceHelper serviceHelper, OldObjHolder<DynamicObject> holder, Map<String, DynamicObject> oldMap) {
        // 组装实体部分
        String srcDataKey = (String) res.get("srcDataKey");
        DynamicObject dynamicObject = oldMap.get(srcDataKey);
        if (dynamicObject == null) {
            dynamicObject = serviceHelper.generateEmptyDynamicObject();
        }
        String bizStatus = dynamicObject.getString("bizstatus");
        // Order is decided by comparing code strings lexicographically. A newly generated record
        // has a null bizstatus and skips this branch.
        if (bizStatus != null && TaxDataBizStatusEnum.FEEDBACK.getCode().compareTo(bizStatus) <= 0) {
            holder.setData(dynamicObject);
            dynamicObject.set("datastatus", "E");
            dynamicObject = serviceHelper.generateEmptyDynamicObject();
        }
        dynamicObject.set("srcDataKey", MapUtils.getString(res, "srcDataKey"));
        dynamicObject.set("belongStartDate", res.get("belongStartDate"));
        dynamicObject.set("belongEndDate", res.get("belongEndDate"));
        dynamicObject.set("payDate", res.get("payDate"));
        dynamicObject.set("description", res.get("description"));
        dynamicObject.set("currency", GlobalParam.get("currency"));
        dynamicObject.set("country", GlobalParam.get("country"));
        // 操作人
        DynamicObject operator = (DynamicObject) GlobalParam.get("operator");
        // Creator and createtime are set only on a new record; an update keeps them.
        if (dynamicObject.get("creator") == null) {
            dynamicObject.set("creator", operator);
        }
        dynamicObject.set("modifier", operator);
        // 操作时间
        Date now = new Date();
        if (dynamicObject.get("createtime") == null) {
            dynamicObject.set("createtime", now);
        }
        dynamicObject.set("modifytime", now);

        // 数据面部分
        // 关联申报
        DynamicObject taxFile = (DynamicObject) GlobalParam.get(ISrcAdapter.TAX_FILE_CACHE_KEY_PREFIX + MapUtils.getLong(res, "taxFileId"));
        dynamicObject.set("taxfile", taxFile);
        DynamicObjectCollection entryList = dynamicObject.getDynamicObjectCollection("entryentity");
        Map<String, DynamicObject> entryMap = new HashMap<>(entryList.isEmpty() ? 16 : entryList.size() * 2);
        // Existing entries are indexed by item and category id. A repeat push then updates
        // matching entries in place, while entries missing from the new items stay untouched.
        for (DynamicObject obj : entryList) {
            String key = itemKey(obj.getLong("taxitem.id"), obj.getLong("taxcategory.id"));
            entryMap.put(key, obj);
        }
        List<Map<String, Object>> items = (List<Map<String, Object>>) res.get("items");
        if (!CollectionUtils.isEmpty(items)) {
            for (Map<String, Object> item : items) {
                Long taxItemId = MapUtils.getLong(item, "taxItemId");
                Long taxCategoryId = MapUtils.getLong(item, "taxCategoryId");
                String key = itemKey(taxItemId, taxCategoryId);
                DynamicObject entry = entryMap.get(key);
                // A pair not yet present on the record gets a new entry row.
                if (entry == null) {
                    entry = entryList.addNew();
                }
                // Item and category objects come from GlobalParam, keyed by "itc_taxitem" plus the
                // item id and by the task category prefix plus the category id.
                entry.set("taxitem", GlobalParam.get("itc_taxitem" + taxItemId));
                entry.set("taxcategory", GlobalParam.get(TaxTaskServiceHelper.ITC_TAX_TASK_CATEGORY + taxCategoryId));
                entry.set("itemamount", item.get("itemValue"));
                entry.set("itemamountenp", item.get("itemValueEnc"));
                entry.set("datadirect", item.get("dataDirect"));
            }
        }
        return dynamicObject;
    }

    /**
     * Runs the shared checks and lets the adapter map the rows at the given point. It then fails
     * every row whose tax file has a locked, non-E itc_taxdata record in the row's period.
     */
    private static BatchResult<Map<String, Object>> validateForPush(Map<String, Object> param, String point) {
        // 参数校验
        BaseResult<ISrcAdapter> valid = validateCommon(param);
        if (!valid.isSuccess()) {
            return BatchResult.fromBaseResult(valid);
        }
        ISrcAdapter srcAdapter = valid.getData();

        // 数据映射
        BatchResult<Map<String, Object>> mappingData = srcAdapter.mappingDataAt(param, point);
        // An adapter failure or any failed row returns here, before any period lookup or lock
        // check.
        if (!mappingData.isSuccess() || !CollectionUtils.isEmpty(mappingData.getFailResult())) {
            return mappingData;
        }
        List<Map<String, Object>> successResult = mappingData.getSuccessResult();

        // 组装申报周期
        Map<Date, TaxPeriodFiles> taxPeriodFilesMap = packageTaxPeriodFiles(successResult);

        // 获取申报信息
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxdata");
        QFilter dataStatusFilter = new QFilter("status", "!=", "E");

        List<DynamicObject> objects = new ArrayList<>(successResult.size());
        for (TaxPeriodFiles tpf : taxPeriodFilesMap.values()) {
            // Groups for which isValid is false are skipped, so their rows get no lock check.
            if (!tpf.isValid()) {
                continue;
            }
            // One query runs per period group, limited to that group's file ids.
            QFilter periodFilter = new QFilter("taxtask.taxperiod", "=", tpf.getTaxPeriodEntity().getId());
            QFilter fileFilter = new QFilter("taxfile", "in", tpf.getFileIds().toArray(new Long[0]));

            try {
                DynamicObject[] query = serviceHelper.query("id,taxfile,exportstatus,lockstatus,importstatus,feedbackstatus,reportstatus,endstatus", new QFilter[]{dataStatusFilter, periodFilter, fileFilter});
                objects.addAll(Arrays.asList(query));
            } catch (Exception e) {
                throw new KDException(ResManager.loadKDString("申报数据查询失败。", "TaxSrcDataApiServiceHelper_3", "sit-itc-business"), e);
            }
        }
        // With no existing tax data nothing can be locked, so every mapped row passes.
        if (CollectionUtils.isEmpty(objects)) {
            return new BatchResult<>(true, successResult);
        }
        // The cast requires taxFileId to be a Long, and groupingBy rejects a null key. Grouping
        // lets one locked record fail all rows of its file at once.
        Map<Long, List<Map<String, Object>>> dataMap = successResult.stream().collect(
                Collectors.groupingBy(km -> (Long) km.get("taxFileId")));
        // 校验状态
        BatchResult<Map<String, Object>> result = new BatchResult<>(true, successResult);
        for (DynamicObject obj : objects) {
            packageMsgForStatus(obj, dataMap, result);
        }
        return result;
    }

    /**
     * Groups rows by payDate. For a date not yet seen, it first reuses any group whose period
     * already covers that date. For example, pay dates on the 5th and the 20th of one period share
     * a group. Otherwise it looks up the enabled period for the date, and falls back to the period
     * of the task from loadTaxTaskEntity(null) when that period covers the date.
     */
    private static Map<Date, TaxPeriodFiles> packageTaxPeriodFiles(List<Map<String, Object>> successResult) {
        Map<Date, TaxPeriodFiles> taxPeriodFilesMap = new HashMap<>(2);
        for (Map<String, Object> data : successResult) {
            Date payDate = BaseDataConverter.convert(data.get("payDate"), Date.class);
            Long fileId = BaseDataConverter.convert(data.get("taxFileId"), Long.class);
            TaxPeriodFiles taxPeriodFiles = taxPeriodFilesMap.computeIfAbsent(payDate, date -> {
                for (TaxPeriodFiles tpf : taxPeriodFilesMap.values()) {
                    if (tpf.isCover(payDate)) {
                        return tpf;
                    }
                }
                TaxPeriodEntity taxPeriodEntity = TaxPeriodServiceHelper.matchTaxPeriod(payDate);
                if (taxPeriodEntity == null) {
                    TaxTaskEntity taxTaskEntity = TaxTaskServiceHelper.loadTaxTaskEntity(null);
                    if (taxTaskEntity != null && taxTaskEntity.getTaxPeriodEntity() != null && taxTaskEntity.getTaxPeriodEntity().isCover(payDate)) {
                        taxPeriodEntity = taxTaskEntity.getTaxPeriodEntity();
                    }
                }
                // taxPeriodEntity can still be null here when neither lookup matched.
                return new TaxPeriodFiles(taxPeriodEntity, fileId, successResult.size());
            });
            taxPeriodFiles.addFileId(fileId);
        }
        return taxPeriodFilesMap;
    }


    /**
     * Uses langCode for the request language, or keeps the current language when it is empty. It
     * then checks srcType and data and resolves the adapter.
     */
    private static BaseResult<ISrcAdapter> validateCommon(Map<String, Object> param) {
        String langCode = MapUtils.getString(param, "langCode");
        if (StringUtils.isEmpty(langCode)) {
            langCode = Lang.get().toString();
        }
        // 切换环境（语言）
        RequestContext.get().setLang(Lang.from(langCode));
        // 数据源类型
        String srcType = MapUtils.getString(param, "srcType");
        List<?> data = (List<?>) param.get("data");
        // 校验整体头部信息（包括数据源类型和推送数据）
        if (StringUtils.isEmpty(srcType) || CollectionUtils.isEmpty(data)) {
            String message = ResManager.loadKDString("接口参数不完整，请按要求填写data，srcType", "TaxSrcDataApiServiceHelper_2", "sit-itc-business", new Object[]{"data", "srcType"});
            BaseResult<ISrcAdapter> fail = BaseResult.fail(message);
            return fail
                    .ofStatus(FailLevel.HEAD_NOT_COMPLETE);
        }

        ISrcAdapter srcAdapter = ISrcAdapter.getBySrcType(srcType);
        if (srcAdapter == null) {
            String msg = ResManager.loadKDString("个税系统尚不支持数据源类型【%s】。", "TaxSrcDataApiServiceHelper_1", "sit-itc-business", new Object[]{srcType});
            BaseResult<ISrcAdapter> fail = BaseResult.fail(msg);
            return fail
                    .ofStatus(FailLevel.BAD_SRC_TYPE);
        }
        // langCode goes into GlobalParam only after both checks pass.
        GlobalParam.set("langCode", langCode);
        return BaseResult.success(srcAdapter);
    }

    /**
     * For a locked tax data record, moves every row of its tax file from success to fail with the
     * lock message and sets the batch status to STATUS_NOT_MATCH. Records whose file has no pushed
     * rows are ignored.
     */
    private static void packageMsgForStatus(DynamicObject obj, Map<Long, List<Map<String, Object>>> dataMap, BatchResult<Map<String, Object>> result) {
        long taxFileId = obj.getLong("taxfile.id");
        List<Map<String, Object>> list = dataMap.get(taxFileId);
        if (list == null) {
            return;
        }
        BaseResult<String> res = allowPush(obj);
        if (!res.isSuccess()) {
            result.setStatus(FailLevel.STATUS_NOT_MATCH);
            for (Map<String, Object> r : list) {
                // The message is also written into the row map itself, so it travels with the
                // failed row.
                r.put("message", res.getMessage());
                result.successItemToFail(r, res.getMessage());
            }
        }
    }

    /**
     * Only lockstatus decides the result. The other flags are read only to name the current
     * business status in the failure message.
     */
    private static BaseResult<String> allowPush(DynamicObject obj) {
        boolean lockStatus = obj.getBoolean("lockstatus");
        if (lockStatus) {
            TaxDataBizStatusEnum status = TaxDataBizStatusEnum.getStatusEnum(obj.getBoolean("exportstatus"),
                    obj.getBoolean("lockstatus"),
                    obj.getBoolean("importstatus"),
                    obj.getBoolean("feedbackstatus"),
                    obj.getBoolean("reportstatus"),
                    obj.getBoolean("endstatus"));
            String bizStatusDesc = status.getI18nParamString();
            return BaseResult.fail(ResManager.loadKDString("数据已被锁定，处于【" + bizStatusDesc + "】状态。", "TaxSrcDataApiServiceHelper_0", "sit-itc-business", new Object[]{bizStatusDesc}));
        }
        return BaseResult.success(null);
    }

    /**
     * Joins the two ids with an underscore, so item 10 and category 20 give "10_20".
     */
    private static String itemKey(Long itemId, Long categoryId) {
        return itemId + "_" + categoryId;
    }

    /**
     * Mutable box that lets packageObject hand a superseded record back to saveDataForPush, since
     * the method already returns the new record.
     */
    static class OldObjHolder<T> {
        private T data;

        OldObjHolder(T data) {
            this.data = data;
        }

        public T getData() {
            return data;
        }

        public void setData(T data) {
            this.data = data;
        }

        boolean notEmpty() {
            // Emptiness is decided by ObjectUtils.isEmpty rather than a plain null check.
            return !ObjectUtils.isEmpty(data);
        }

        void clear() {
            data = null;
        }
    }
}
