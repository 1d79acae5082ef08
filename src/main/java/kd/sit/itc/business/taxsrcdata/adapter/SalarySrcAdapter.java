/*
 * Checks and normalises a batch of pushed salary rows for tax calculation; the PUSH_POINT_BEFORE
 * point runs fewer checks than other points. mappingDataAt first checks the batch head through
 * validateAndConvertHead and loads the country's tax items. It then runs each row through
 * validateAndConvertBody, which checks the row's items with validateAndConvertItem. Finally it
 * confirms that every referenced tax file exists in itc_taxfile. Failing rows are moved to the
 * failed side of the BatchResult with a status and message. State passes through GlobalParam: the
 * country and its tax items must be stored there before the body checks read them, and tax files
 * found at later points are cached there.
 */
package kd.sit.itc.business.taxsrcdata.adapter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.model.TaxItemEntity;
import kd.sit.itc.business.taxsrcdata.FailLevel;
import kd.sit.itc.business.taxsrcdata.ISrcAdapter;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.GlobalParam;
import kd.sit.sitbp.common.util.SitDateUtil;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

import org.apache.commons.collections.CollectionUtils;

public class SalarySrcAdapter implements ISrcAdapter {

    /**
     * Resource project of the shared message texts used throughout.
     */
    private static final String SIT_ITC_COMMON = "sit-itc-common";
    /**
     * Key under which each failed row records its FailLevel.
     */
    private static final String STATUS = "status";
    private static final String ID = "id";
    /**
     * Entity queried for tax file records.
     */
    private static final String ITC_TAXFILE = "itc_taxfile";

    /**
     * Returns the head result unchanged when the head fails. Otherwise the success rows are those
     * that passed every check, and each failed row carries its FailLevel under status. The batch
     * status is overwritten by each failing row, so it ends as the last failure seen, or
     * FILE_NOT_MATCH when a tax file is missing.
     */
    @Override
    public BatchResult<Map<String, Object>> mappingDataAt(Map<String, Object> map, String point) {
        BatchResult<Map<String, Object>> result = validateAndConvertHead(map, point);
        if(!result.isSuccess()){
            return result;
        }

        // 加载国家的个税项目
        Long country = (Long) map.get("country");
        // Items are stored in GlobalParam before the row loop because validateAndConvertBody reads
        // them back under the same country key; an empty map fails the whole batch.
        Map<Long, TaxItemEntity> taxItemEntityMap = TaxTaskServiceHelper.loadAllTaxItems(country, true);
        if(taxItemEntityMap.isEmpty()){
            String msg = ResManager.loadKDString("所选国家【" + country + "】没有维护个税项目数据", "SalarySrcAdapter_1", "sit-itc-business", country);
            return result.successToFail(msg, false);
        }
        GlobalParam.set("ITC_TAX_ITEMS_" + country, taxItemEntityMap);

        // 表体数据处理
        List<Map<String, Object>> successResult = result.getSuccessResult();
        // dataMap keeps only rows that passed, keyed by srcDataKey, so the duplicate check below
        // rejects only a key already accepted earlier in this batch; taxFileIdMap groups rows by
        // tax file ID for the single lookup after the loop.
        Map<String, Map<String, Object>> dataMap = new HashMap<>(successResult.size());
        Map<Long, List<Map<String, Object>>> taxFileIdMap = new HashMap<>(successResult.size());
        // A snapshot of the success rows is iterated because successItemToFail is called inside
        // the loop.
        for (Map<String, Object> data : new ArrayList<>(successResult)) {
            String srcDataKey = BaseDataConverter.toString(data.get("srcDataKey"));
            if(StringUtils.isEmpty(srcDataKey)){
                String msg = ResManager.loadKDString("以下参数不可为空：srcDataKey。", "CommonTipsFiledShoutNotEmpty", SIT_ITC_COMMON, "srcDataKey");
                data.put(STATUS, FailLevel.BODY_NOT_COMPLETE);
                result.setStatus(FailLevel.BODY_NOT_COMPLETE);
                result.successItemToFail(data, msg);
                continue;
            }

            // The first row with a given key wins; for example, keys A, A give the second row
            // BODY_NOT_COMPLETE with the repeat message.
            if(dataMap.containsKey(srcDataKey)){
                String msg = ResManager.loadKDString("数据同一批次重复推送", "CommonTipsDataPushRepeat", SIT_ITC_COMMON, "srcDataKey");
                result.setStatus(FailLevel.BODY_NOT_COMPLETE);
                data.put(STATUS, FailLevel.BODY_NOT_COMPLETE);
                result.successItemToFail(data, msg);
                continue;
            }

            BaseResult<Map<String, Object>> validRes = validateAndConvertBody(data, taxFileIdMap, point);
            if(!validRes.isSuccess()){
                // 只是数据不完整，不影响别的数据接收
                data.put(STATUS, validRes.getStatus());
                result.setStatus(validRes.getStatus());
                result.successItemToFail(data, validRes.getMessage());
                continue;
            }
            // 转换所属期间的起止日期
            SitDateUtil.convertDate(data, new String[]{"belongStartDate", "belongEndDate"});
            dataMap.put(srcDataKey, data);
        }

        // The ID list serves both as the query filter and, after removeAll, as the list of IDs the
        // database lacks.
        List<Long> taxFileIds = new ArrayList<>(taxFileIdMap.keySet());
        QFilter filter = new QFilter(ID, "in", taxFileIds.toArray());
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ITC_TAXFILE);
        // No query is made when no rows remain successful or no row had a file ID.
        if(CollectionUtils.isEmpty(successResult) || taxFileIdMap.isEmpty()){
            return result;
        }
        DynamicObject[] taxFiles = serviceHelper.query("id,bsed,bsled", new QFilter[]{filter});

        // Distinct IDs are compared with returned records to detect missing files. For example,
        // IDs 1, 2, 3 with records 1 and 3 leave 2. Every row grouped under 2, including one that
        // failed earlier, is then marked FILE_NOT_MATCH, and no files are cached.
        if(taxFileIdMap.size() != taxFiles.length){
            // 收集不存在的档案id，并返回错误信息
            List<Long> dbFileIds = Stream.of(taxFiles).map(e -> e.getLong("id")).collect(Collectors.toList());
            taxFileIds.removeAll(dbFileIds);
            result.setStatus(FailLevel.FILE_NOT_MATCH);
            // 【个税档案ID无效】
            String msg = ResManager.loadKDString("个税档案ID无效", "SalarySrcAdapter_0", "sit-itc-business");
            for (Long fileId : taxFileIds) {
                List<Map<String, Object>> maps = taxFileIdMap.get(fileId);
                for (Map<String, Object> m : maps) {
                    m.put(STATUS, FailLevel.FILE_NOT_MATCH);
                    result.successItemToFail(m, msg);
                }
            }
            return result;
        }
        if(CollectionUtils.isEmpty(successResult) || taxFileIdMap.isEmpty()){
            return result;
        }

        // The before point only validates, so tax files are cached only at other points, keyed by
        // TAX_FILE_CACHE_KEY_PREFIX plus the record id.
        if(PUSH_POINT_BEFORE.equals(point)){
            return result;
        }
        // 将成功的档案放入全局
        for (DynamicObject taxFile : taxFiles) {
            GlobalParam.set(TAX_FILE_CACHE_KEY_PREFIX + taxFile.get(ID), taxFile);
        }

        return result;
    }

    /**
     * Head checks differ by point. The before point checks only the country and returns the whole
     * row list with its pass flag. Other points also require an operator, fail the whole batch
     * with a null list when either is missing or unknown, and publish the country to GlobalParam.
     */
    private static BatchResult<Map<String, Object>> validateAndConvertHead(Map<String, Object> map, String point) {
        // 校验表头信息是否完整
        List<Map<String, Object>> allList = (List<Map<String, Object>>) map.get("data");
        boolean passed = true;
        StringBuilder query = new StringBuilder();
        String msg = null;
        // Each failing label is followed by this separator; the trailing one is deleted before the
        // not-empty prefix is inserted, so labels A and B yield the prefix, then A, separator, B,
        // then a full stop.
        String split = ResManager.loadKDString("，", "CommonSplitField", SIT_ITC_COMMON);
        Long country = BaseDataConverter.convert(map.get("country"), Long.class);
        if(ObjectUtils.isEmpty(country) || !TaxTaskServiceHelper.loadCountry(country)){
            passed = false;
            query.append(ResManager.loadKDString("国家地区ID", "FiledNameCountryId", SIT_ITC_COMMON)).append(split);
        }
        // The converted Long replaces the raw input at both points, so the cast in mappingDataAt
        // finds a Long.
        map.put("country", country);
        if(PUSH_POINT_BEFORE.equals(point)){
            if(!passed){
                query.delete(query.length() - split.length(), query.length());
                // 【以下参数不可为空：】
                msg = ResManager.loadKDString(query.insert(0 ,"以下参数不可为空：").toString() + "。", "CommonTipsFiledShoutNotEmpty", SIT_ITC_COMMON, query.toString());
            }
            // HEAD_NOT_COMPLETE is attached even when the check passed.
            return new BatchResult<>(passed, allList).ofMessage(msg).ofStatus(FailLevel.HEAD_NOT_COMPLETE);
        }

        Long operator = BaseDataConverter.convert(map.get("operator"), Long.class);
        if(ObjectUtils.isEmpty(operator) || !TaxTaskServiceHelper.loadOperator(operator)){
            passed = false;
            query.append(ResManager.loadKDString("操作人", "FiledNameOperatorId", SIT_ITC_COMMON)).append(split);
        }
        if(!passed){
            query.delete(query.length() - split.length(), query.length());
            // 【以下参数不可为空：】
            msg = ResManager.loadKDString(query.insert(0 ,"以下参数不可为空：").toString() + "。", "CommonTipsFiledShoutNotEmpty", SIT_ITC_COMMON, query.toString());
            // 整批失败
            return new BatchResult<>(false, (List<Map<String, Object>>) null).ofMessage(msg).ofStatus(FailLevel.HEAD_NOT_COMPLETE);
        }

        // Written back only on full success; the GlobalParam country is what
        // validateAndConvertBody later reads.
        map.put("operator", operator);
        // 将国家放入全局中
        GlobalParam.set("country", country);
        return new BatchResult<>(true, allList);
    }

    // 校验表体数据，并转换档案ID和支付日期的类型
    private BaseResult<Map<String, Object>> validateAndConvertBody(Map<String, Object> data, Map<Long, List<Map<String, Object>>> taxFileIdMap, String point) {
        // All missing fields of a row are collected into one message rather than stopping at the
        // first; res starts successful and any failed check flips it.
        Long taxFileId = BaseDataConverter.convert(data.get("taxFileId"), Long.class);
        BaseResult<Map<String, Object>> res = BaseResult.success(data);
        StringBuilder query = new StringBuilder();
        String split = ResManager.loadKDString("，", "CommonSplitField", SIT_ITC_COMMON);
        if(ObjectUtils.isEmpty(taxFileId)){
            res.setSuccess(false);
            query.append(ResManager.loadKDString("个税档案ID", "FiledNameTaxFileId", SIT_ITC_COMMON)).append(split);
        }
        Date payDate = BaseDataConverter.convert(data.get("payDate"), Date.class);
        if(ObjectUtils.isEmpty(payDate)){
            res.setSuccess(false);
            query.append(ResManager.loadKDString("薪资支付日期", "FiledNamePayDate", SIT_ITC_COMMON)).append(split);
        }

        // Converted values, nulls included, replace the raw inputs before any early return.
        data.put("taxFileId", taxFileId);
        data.put("payDate", payDate);
        // Every row with a file ID is grouped under it, even one that then fails, so its ID is also
        // part of the later file lookup. A row without one fails above and is not grouped.
        if (taxFileId != null) {
            List<Map<String, Object>> maps = taxFileIdMap.computeIfAbsent(taxFileId, k -> new ArrayList<>(1));
            maps.add(data);
        }

        // At the before point currency and items are not checked, and the status is set only on
        // failure.
        if(PUSH_POINT_BEFORE.equals(point)){
            if (query.length() > 0){
                query.delete(query.length() - split.length(), query.length());
                // 【以下参数不可为空：】
                String msg = ResManager.loadKDString(query.insert(0 ,"以下参数不可为空：").toString() + "。", "CommonTipsFiledShoutNotEmpty", SIT_ITC_COMMON, query.toString());
                res.ofMessage(msg);
            }
            if(!res.isSuccess()){
                res.ofStatus(FailLevel.BODY_NOT_COMPLETE);
            }
            return res;
        }

        // Currency must be present and accepted by TaxTaskServiceHelper.loadCurrency, and items
        // must be a non-empty list.
        Long currencyId = BaseDataConverter.convert(data.get("currency"), Long.class);
        if(ObjectUtils.isEmpty(currencyId) || !TaxTaskServiceHelper.loadCurrency(currencyId)){
            res.setSuccess(false);
            query.append(ResManager.loadKDString("币别ID", "FiledNameCurrencyId", SIT_ITC_COMMON)).append(split);
        }

        List<Map<String, Object>> items = (List<Map<String, Object>>) data.get("items");
        if (CollectionUtils.isEmpty(items)){
            res.setSuccess(false);
            query.append(ResManager.loadKDString("个税项目数据", "FiledNameTaxDateItems", SIT_ITC_COMMON)).append(split);
        }

        // Items are checked only when all row-level fields passed.
        if(!res.isSuccess()){
            if(query.length() > 0){
                query.delete(query.length() - split.length(), query.length());
                // 整行数据有误
                String msg = ResManager.loadKDString(query.insert(0 ,"以下参数不可为空：").toString() + "。", "CommonTipsFiledShoutNotEmpty", SIT_ITC_COMMON, query.toString());
                res.ofMessage(msg);
            }
            res.ofStatus(FailLevel.BODY_NOT_COMPLETE);
            return res;
        }

        // 获取当前国家的个税项目信息
        Long country = (Long) GlobalParam.get("country");
        Map<Long, TaxItemEntity> taxItemEntityMap = (Map<Long, TaxItemEntity>) GlobalParam.get("ITC_TAX_ITEMS_" + country);
        // The index is 1-based and appears in each item message, so the third item is reported as
        // item 3.
        int index = 1;
        for (Map<String, Object> item : items) {
            // 校验个税项目
            validateAndConvertItem(res, query, item, index, taxItemEntityMap);
            index++;
        }

        // query holds one semicolon-terminated entry per failed item and is empty when all items
        // passed; the status is whichever failing item set it last.
        return res.ofMessage(query.toString());
    }

    /**
     * Appends one message for the item to query and marks res failed: ITEM_NOT_COMPLETE for
     * missing fields, ITEM_REL_NOT_MATCH for an unknown item or wrong category. A passing item
     * leaves res untouched.
     */
    private static void validateAndConvertItem(BaseResult<Map<String, Object>> res, StringBuilder query, Map<String, Object> item, int index, Map<Long, TaxItemEntity> taxItemEntityMap) {
        boolean passed = true;
        StringBuilder subQuery = new StringBuilder();
        String split = ResManager.loadKDString("，", "CommonSplitField", SIT_ITC_COMMON);
        String semicolon = ResManager.loadKDString("；", "CommonSplitSemicolon", SIT_ITC_COMMON);
        Long taxItemId = BaseDataConverter.convert(item.get("taxItemId"), Long.class);
        if(ObjectUtils.isEmpty(taxItemId)){
            passed = false;
            subQuery.append(ResManager.loadKDString("个税项目ID", "FiledNameTaxItemId", SIT_ITC_COMMON)).append(split);
        }
        Long taxCategoryId = BaseDataConverter.convert(item.get("taxCategoryId"), Long.class);
        if(ObjectUtils.isEmpty(taxCategoryId)){
            passed = false;
            subQuery.append(ResManager.loadKDString("个税项目种类ID", "FiledNameTaxCategoryId", SIT_ITC_COMMON)).append(split);
        }
        // 金额和加密金额有一个不为空即可，都为空的话记录错误
        BigDecimal itemValue = BaseDataConverter.convert(item.get("itemValue"), BigDecimal.class);
        BigDecimal itemValueEnc = BaseDataConverter.convert(item.get("itemValueEnc"), BigDecimal.class);

        // A zero amount counts as present; the item fails only when both values are null.
        if(itemValue == null && itemValueEnc == null){
            passed = false;
            subQuery.append(ResManager.loadKDString("个税项目值", "FiledNameTaxItemValue", SIT_ITC_COMMON)).append(split);
        }

        if(!passed){
            String prop = ResManager.loadKDString("个税项目数据", "FiledNameTaxDateItems", SIT_ITC_COMMON);
            String prefix = ResManager.loadKDString("第" + index + "条" + prop  +"：", "CommonSeqFormat", SIT_ITC_COMMON, index, prop);
            // 删除多余的split
            subQuery.delete(subQuery.length() - split.length(), subQuery.length());
            // 【{0}{1}不可为空】
            String tips = ResManager.loadKDString(prefix + subQuery + "不可为空", "CommonTipsFieldOfObjShouldNotEmpty", SIT_ITC_COMMON, prefix, subQuery);
            query.append(tips).append(semicolon);
            res.ofStatus(FailLevel.ITEM_NOT_COMPLETE);
            res.setSuccess(false);
            return;
        }

        // 校验子项目
        TaxItemEntity taxItemEntity = taxItemEntityMap.get(taxItemId);
        if(taxItemEntity == null || !taxItemEntity.isCategory(taxCategoryId)){
            String prop = ResManager.loadKDString("个税项目数据", "FiledNameTaxDateItems", SIT_ITC_COMMON);
            String prefix = ResManager.loadKDString("第" + index + "条" + prop  +"：", "CommonSeqFormat", SIT_ITC_COMMON, index, prop);
            // 个税项目和种类不匹配
            query.append(ResManager.loadKDString(prefix + "个税项目和种类不匹配", "CommonTipsTaxItemNotMatched", SIT_ITC_COMMON, prefix)).append(semicolon);
            res.ofStatus(FailLevel.ITEM_REL_NOT_MATCH);
            res.setSuccess(false);
        }

    }
}
