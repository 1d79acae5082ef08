package kd.sit.itc.business.tax;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.util.BaseResult;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * SIT服务类-首申新增数据API的帮助类
 */
public class TaxFileApiServiceHelper {
    private static final Log LOGGER = LogFactory.getLog(TaxFileApiServiceHelper.class);
    /**
     * Resource project name passed to ResManager.loadKDString for localized messages.
     */
    private static final String SIT_ITC_M_SERVICE = "sit-itc-mservice";
    /**
     * 只校验
     */
    private static final int TODO_VALIDATE = 1;
    /**
     * 只保存
     */
    private static final int TODO_SAVE = 2;
    /**
     * 校验并保存
     */
    private static final int TODO_VALIDATE_AND_SAVE = 3;
    /**
     * Key copied from each input map onto the built object and back onto its result row, so
     * results can be matched to inputs.
     */
    public static final String TMP_ID = "tmpid";
    /**
     * Maps a tax file property to the base-data entity its id points to; adminorg and
     * attachadminorg share hbss_adminorg, so their ids are loaded together.
     */
    private static final Map<String, String> PROP_ENTITY_MAP;
    /**
     * Longest exception message kept when a single-row save fails.
     */
    public static final int MESSAGE_MAX_LENGTH = 255;
    public static final String CREDENTIALS_TYPE_NUMBER = "credentialstype.number";

    static {
        PROP_ENTITY_MAP = new HashMap<>();
        PROP_ENTITY_MAP.put("person", "hsas_person");
        PROP_ENTITY_MAP.put("org", "bos_org");
        PROP_ENTITY_MAP.put("taxregion", "bd_country");
        PROP_ENTITY_MAP.put("depcytype", "hbss_depcytype");
        PROP_ENTITY_MAP.put("adminorg", "hbss_adminorg");
        PROP_ENTITY_MAP.put("attachadminorg", "hbss_adminorg");
        PROP_ENTITY_MAP.put("empgroup", "hbss_empgroup");
        PROP_ENTITY_MAP.put("taxunit", "hbss_taxunit");
        PROP_ENTITY_MAP.put("admindivision", "bd_admindivision");
    }

    /**
     * 保存首申数据
     * 
     * @param params
     * @return
     */
    public static Map<String, Object> saveTaxFile(Map<String, Object> params) {
        // 获取操作类型:只校验、只保存、先校验+再保存
        Integer todoType = MapUtils.getInteger(params, "todoType");
        // 参数数据,数组
        List<Map<String, Object>> dataList =
                (List<Map<String, Object>>) params.get("data");
        if (todoType != null && dataList != null && todoType <= TODO_VALIDATE_AND_SAVE
                && todoType >= TODO_VALIDATE) {
            Map<String, Object> result = new HashMap<>(8);
            int size = dataList.size();
            List<Map<String, Object>> resData = new ArrayList<>(size);
            // The list is put into the result before it is filled; the mode methods append to this
            // same instance.
            result.put("data", resData);// 返回数据
            List<DynamicObject> allData = new ArrayList<>(size);
            // 获取数据对应的基础数据
            Map<String, Map<Long, DynamicObject>> baseDataMapMap = loadAllBaseData(dataList);
            // 封装动态对象
            for (Map<String, Object> map : dataList) {
                // allData keeps the order of dataList, and the mode methods rely on that position
                // to map errors back to rows.
                allData.add(packageData(map, baseDataMapMap));
            }
            // 根据类型处理
            switch (todoType) {
                case TODO_VALIDATE:
                    validateOnly(resData, allData);
                    break;
                case TODO_SAVE:
                    saveOnly(resData, allData);
                    break;
                case TODO_VALIDATE_AND_SAVE:
                    validateAndSave(resData, allData);
                    break;
                default:
                    break;
            }
            return result;
        }
        String msg = ResManager.loadKDString("参数不完整", "HSASService_03", SIT_ITC_M_SERVICE);
        return BaseResult.packageResult(false, ResultStatusEnum.ERROR.getCode(), msg, null);
    }

    /**
     * 只校验
     * 
     * @param resData 返回数据
     * @param allData 要校验的数据
     */
    public static void validateOnly(List<Map<String, Object>> resData,
            List<DynamicObject> allData) {
        // The save operation runs with op=validate and src=API; only its validation result is read
        // here.
        OperateOption option = OperateOption.create();
        option.setVariableValue("op", "validate");
        option.setVariableValue("src", "API");
        OperationResult operationResult =
                OperationServiceHelper.executeOperate("save", "itc_taxfile",
                        allData.toArray(new DynamicObject[0]), option);
        ValidateResultCollection validateResult = operationResult.getValidateResult();
        // Indexes are positions in the submitted array, which matches positions in allData.
        HashSet<Integer> errorDataIndexes = validateResult.getErrorDataIndexs();
        List<ValidateResult> validateErrors = validateResult.getValidateErrors();
        // 处理每个校验失败的数据对应的消息
        Map<Integer, List<ValidateResult>> vrMap = new HashMap<>(validateErrors.size());
        for (ValidateResult vr : validateErrors) {
            // Messages group under the row's position, the same positions that getErrorDataIndexs
            // reports.
            int dataEntityIndex = vr.getDataEntityIndex();
            // A row can fail several rules, so its ValidateResults are grouped under its index.
            List<ValidateResult> validateResults =
                    vrMap.computeIfAbsent(dataEntityIndex, k -> new ArrayList<>(2));
            validateResults.add(vr);
        }
        for (int i = 0; i < allData.size(); i++) {
            Map<String, Object> itemRes;
            // For example, if row 1 is in the error set with messages "A" and "B", its result is
            // an ERROR whose message is "A，B"; rows not in the set get an INFO success.
            if (errorDataIndexes.contains(i)) {
                itemRes = BaseResult.packageResult(false, ResultStatusEnum.ERROR.getCode(),
                        collectMessage(vrMap.get(i)), null);
            } else {
                itemRes = BaseResult.packageResult(true, ResultStatusEnum.INFO.getCode(), null,
                        null);
            }
            itemRes.put(TMP_ID, allData.get(i).getLong(TMP_ID));
            resData.add(itemRes);
        }
    }

    /**
     * Returns null for a null or empty list; otherwise joins each result's own message (when
     * non-empty) and all of its error-info messages with the localized separator.
     */
    private static String collectMessage(List<ValidateResult> validateResults) {
        if (CollectionUtils.isEmpty(validateResults)) {
            return null;
        }
        String split = ResManager.loadKDString("，", "SalaryFileTaxAddNewPlugin_7", SIT_ITC_M_SERVICE);
        StringBuilder query = new StringBuilder();

        for (ValidateResult vr : validateResults) {
            String message = vr.getMessage();
            if (!HRStringUtils.isEmpty(message)) {
                query.append(message).append(split);
            }
            List<OperateErrorInfo> allErrorInfo = vr.getAllErrorInfo();
            for (OperateErrorInfo oei : allErrorInfo) {
                query.append(oei.getMessage()).append(split);
            }
        }
        if (query.length() > 0) {
            // Every appended message is followed by a separator, so exactly one trailing separator
            // is cut; for example, "X，Y，" becomes "X，Y".
            query.delete(query.length() - split.length(), query.length());
        }
        return query.toString();
    }

    /**
     * 只保存
     * 
     * @param resData 返回数据
     * @param allData 要保存的数据
     */
    public static void saveOnly(List<Map<String, Object>> resData, List<DynamicObject> allData) {
        // Rows are saved one at a time, each in its own transaction without the validate
        // operation, so one row's failure does not stop the others.
        for (DynamicObject data : allData) {
            Map<String, Object> itemRes;
            try {
                // 保存首申数据
                BaseResult<Long> res = saveTaxFile(data);
                itemRes = res.toMap(false);
                // The id is the existing one or a newly generated one.
                itemRes.put("id", res.getData());
            } catch (Exception e) {
                LOGGER.error("Error occurs when saveTaxFile", e);
                // 返回保存失败结果
                itemRes = BaseResult.packageResult(false, ResultStatusEnum.ERROR.getCode(),
                        e.getMessage(), null);
            }
            itemRes.put(TMP_ID, data.getLong(TMP_ID));
            resData.add(itemRes);
        }
    }

    /**
     * 校验+保存
     * 
     * @param resData 返回数据
     * @param allData 要校验并保存的数据
     */
    public static void validateAndSave(List<Map<String, Object>> resData,
            List<DynamicObject> allData) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("src", "API");
        // One save operation covers all rows, with no op=validate variable.
        OperationResult opRes = OperationServiceHelper.executeOperate("save",
                "itc_taxfile", allData.toArray(new DynamicObject[0]), option);
        List<IOperateInfo> errorOrValidateInfo = opRes.getAllErrorOrValidateInfo();
        // Success is reported only when no row has any error or validation info.
        if (errorOrValidateInfo.isEmpty()) {
            List<Object> successPkIds = opRes.getSuccessPkIds();
            for (int i = 0; i < allData.size(); i++) {
                Map<String, Object> itemRes =
                        BaseResult.packageResult(true, ResultStatusEnum.INFO.getCode(), null, null);
                // Pairs success ids with rows by position.
                itemRes.put("id", successPkIds.get(i));
                itemRes.put(TMP_ID, allData.get(i).getLong(TMP_ID));
                resData.add(itemRes);
            }
        } else { // 有校验失败的数据
            Map<Integer, StringBuilder> queryMap = new HashMap<>(errorOrValidateInfo.size());
            String fieldTipsSplit =
                    ResManager.loadKDString("，", "SalaryFileTaxAddNewPlugin_7", SIT_ITC_M_SERVICE);
            for (IOperateInfo info : errorOrValidateInfo) {
                OperateErrorInfo errorInfo = (OperateErrorInfo) info;
                // Messages are grouped by the row index the operation reports.
                int ri = errorInfo.getRowIndex();
                StringBuilder query = queryMap.computeIfAbsent(ri, v -> new StringBuilder());
                query.append(errorInfo.getMessage()).append(fieldTipsSplit);
            }
            for (int i = 0; i < allData.size(); i++) {
                StringBuilder message = queryMap.get(i);
                // Removes the trailing separator that the previous loop appended after each
                // message.
                if (message != null && message.length() > 0) {
                    message.delete(message.length() - fieldTipsSplit.length(),
                            message.length());
                }
                Map<String, Object> itemRes =
                        BaseResult.packageResult(false, ResultStatusEnum.ERROR.getCode(),
                                message == null ? null : message.toString(), null);
                itemRes.put(TMP_ID, allData.get(i).getLong(TMP_ID));
                resData.add(itemRes);
            }
        }
    }

    /**
     * Saves one tax file inside a required transaction and reports the id, or a failure message,
     * in a BaseResult.
     */
    private static BaseResult<Long> saveTaxFile(DynamicObject data) {
        long id = data.getLong("id");
        // 事务处理
        TXHandle txHandle = TX.required();
        BaseResult<Long> result = BaseResult.success(null);
        try {
            // 生成新的首申ID
            if (id == 0) {
                id = ORM.create().genLongId("itc_taxfile");
            }
            result.setData(id);
            data.set("id", id);
            // masterid is set to the same value as id.
            data.set("masterid", id);
            // The number comes from the itc_taxfile code rule, evaluated with the current
            // request's org id.
            data.set("number", CodeRuleServiceHelper.getNumber("itc_taxfile", data,
                    String.valueOf(RequestContext.get().getOrgId())));
            // 设置其他字段
            TaxFileServiceHelper.setOtherField(data, "save");
            // 保存首申信息
            HRBaseServiceHelper taxFileServiceHelper =
                    new HRBaseServiceHelper("itc_taxfile");
            taxFileServiceHelper.saveOne(data);
        } catch (Exception e) {
            LOGGER.error("Error occurs when save tax file", e);
            result.setSuccess(false);
            result.setStatus(ResultStatusEnum.ERROR.getCode());
            String message = e.getMessage();
            // For example, a 300-character message is cut to its first 255 characters.
            if (message != null && message.length() > MESSAGE_MAX_LENGTH) {
                message = message.substring(0, MESSAGE_MAX_LENGTH);
            }
            result.setMessage(message);
            // 回滚
            txHandle.markRollback();
            return result;
        } finally {
            txHandle.close();
        }
        return result;
    }

    /**
     * 封装成一个首申对象
     * 
     * @param data
     * @param baseDataMapMap 基础数据
     * @return
     */
    private static DynamicObject packageData(Map<String, Object> data,
            Map<String, Map<Long, DynamicObject>> baseDataMapMap) {
        // Builds an empty itc_taxfile object and fills it from the input map; note that
        // convertDate rewrites the date entries in the caller's map.
        HRBaseServiceHelper taxFileHelper =
                new HRBaseServiceHelper("itc_taxfile");
        // 转换日期
        convertDate(data, "starttaxdate", "bsed", "bsled", "createtime", "modifytime");
        DynamicObject result = taxFileHelper.generateEmptyDynamicObject();
        // Each reference is resolved from the preloaded cache; an id that was not found, or a
        // missing id, gives null.
        result.set("person",
                loadBaseData(baseDataMapMap, "person", MapUtils.getLong(data, "person")));
        result.set("org", loadBaseData(baseDataMapMap, "org", MapUtils.getLong(data, "org")));
        result.set("taxregion", loadBaseData(baseDataMapMap, "taxregion", MapUtils.getLong(data, "taxregion")));
        result.set("depcytype", loadBaseData(baseDataMapMap, "depcytype", MapUtils.getLong(data, "depcytype")));
        result.set("adminorg", loadBaseData(baseDataMapMap, "adminorg", MapUtils.getLong(data, "adminorg")));
        result.set("attachadminorg", loadBaseData(baseDataMapMap, "attachadminorg", MapUtils.getLong(data, "attachadminorg")));
        result.set("empgroup", loadBaseData(baseDataMapMap, "empgroup", MapUtils.getLong(data, "empgroup")));
        result.set("taxunit", loadBaseData(baseDataMapMap, "taxunit", MapUtils.getLong(data, "taxunit")));
        result.set("admindivision", loadBaseData(baseDataMapMap, "admindivision", MapUtils.getLong(data, "admindivision")));
        result.set("starttaxdate", data.get("starttaxdate"));
        result.set("bsed", data.get("bsed"));
        result.set("bsled", data.get("bsled"));
        result.set("isescrowstaff", data.get("isescrowstaff"));
        result.set("createtime", data.get("createtime"));
        result.set("modifytime", data.get("modifytime"));
        result.set("creator", data.get("creator"));
        result.set("modifier", data.get("modifier"));
        // Carried on the object so the mode methods can read it back for the result rows.
        result.set(TMP_ID, data.get(TMP_ID));
        // 默认为启用
        result.set("enable", 1);
        // After convertDate, this is either a Date or null.
        Date expire = (Date) data.get("bsled");
        result.set("status", "A");
        if (expire != null) {
            // Today's date in the system zone; java.sql.Date.valueOf turns it into that day's
            // midnight.
            LocalDate localDate = Instant.now().atZone(ZoneId.systemDefault()).toLocalDate();
            // For example, a bsled of yesterday 23:00 is before today's midnight, so it becomes
            // "D"; a bsled of today 00:00 is not before it, so it stays "A".
            if (expire.before(java.sql.Date.valueOf(localDate))) {
                // 需设置状态为失效
                result.set("status", "D");
            }
        }
        return result;
    }

    /**
     * 按实体加载所有基础资料并根据ID分组
     * 
     * @param dataList
     * @return
     */
    private static Map<String, Map<Long, DynamicObject>> loadAllBaseData(
            List<Map<String, Object>> dataList) {
        // Result maps entity name to an id-to-object map.
        Map<String, Map<Long, DynamicObject>> result = new HashMap<>(PROP_ENTITY_MAP.size());
        Map<String, Set<Long>> idSetMap = new HashMap<>(dataList.size());
        for (Map.Entry<String, String> entry : PROP_ENTITY_MAP.entrySet()) {
            // The id set is keyed by entity, so the second property mapped to hbss_adminorg adds
            // to the first one's set; its load then covers both and replaces the earlier map.
            Set<Long> ids = idSetMap.computeIfAbsent(entry.getValue(), k -> new HashSet<>());
            for (Map<String, Object> data : dataList) {
                // MapUtils.getLong yields null when the property is missing from a row.
                ids.add(MapUtils.getLong(data, entry.getKey()));
            }
            DynamicObject[] dynamicObjects = new HRBaseServiceHelper(entry.getValue())
                    .loadDynamicObjectArray(ids.toArray());
            // When the load returns null, no entry is stored, so loadBaseData returns null for
            // that property.
            if (dynamicObjects != null) {
                Map<Long, DynamicObject> map = new HashMap<>(dynamicObjects.length);
                result.put(entry.getValue(), map);
                for (DynamicObject obj : dynamicObjects) {
                    map.put(obj.getLong("id"), obj);
                }
            }
        }
        return result;
    }

    /**
     * 获取当前属性的基础数据
     * 
     * @param baseDataMapMap
     * @param prop 属性
     * @param id 基础数据id
     * @return
     */
    private static Object loadBaseData(Map<String, Map<Long, DynamicObject>> baseDataMapMap,
            String prop, Long id) {
        // Two-step lookup: from property to entity name, then from id to object in that entity's
        // cache.
        Map<Long, DynamicObject> dynamicObjectMap = baseDataMapMap.get(PROP_ENTITY_MAP.get(prop));
        if (dynamicObjectMap == null) {
            return null;
        }
        return dynamicObjectMap.get(id);
    }

    /**
     * 转换日期格式
     * 
     * @param data
     * @param fields
     */
    private static void convertDate(Map<String, Object> data, String... fields) {
        // Date values are kept and String values are parsed with KDDateUtils.parseDate; anything
        // else, including a missing key, is stored as null.
        for (String field : fields) {
            Object date = data.get(field);
            Date res = null;
            if (date instanceof Date) {
                res = (Date) date;
            } else if (date instanceof String) {
                res = KDDateUtils.parseDate((String) date);
            }
            data.put(field, res);
        }
    }
}
