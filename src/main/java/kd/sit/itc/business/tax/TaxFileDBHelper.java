/*
 * Queries, validates, deletes and voids tax files and their six child record types (tax person,
 * bank card, employment, investor, overseas person, special info), all of which point back to a
 * tax file. The two query methods run one SQL statement that LEFT JOINs every child table onto the
 * tax file table, and collect the child primary keys into maps keyed by entity name. The two
 * validations check new or edited files against existing ones whose status is not "E", and "E" is
 * exactly the status that abandonRelatedData writes when a file is voided. Deletion and voiding
 * run the same filter over the parent entity first and then over each child entity.
 */
package kd.sit.itc.business.tax;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sit.sitbp.common.constants.SITConstants;

/**
 * 税务档案管理查询
 */
public class TaxFileDBHelper {
    /**
     * The holder class is only initialised on the first getInstance call, so the single instance
     * is created lazily and without explicit locking; the static delete and void methods need no
     * instance.
     */
    private static class InstanceHolder {
        private static TaxFileDBHelper TAXFILE_DB = new TaxFileDBHelper();
    }
    public static final TaxFileDBHelper getInstance() {
        return InstanceHolder.TAXFILE_DB;
    }

    private static final Log logger = LogFactory.getLog(TaxFileDBHelper.class);

    private TaxFileDBHelper() {
    }

    /**
     * 查询-根据税务档案ID查询所有相关数据
     *
     * @param taxFileIds
     * @return
     */
    public Map<String, List<String>> queryRelatedTaxFileDataByTaxFileIds(List<String> taxFileIds) {
        // Because every child table is LEFT JOINed, a file with no children still yields one row
        // with null child columns, and a file with 2 bank cards and 3 employments yields 2 x 3 = 6
        // rows.
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT");
        sql.append(" TAXFILE.FID taxfileid, TAXPERSON.FID taxpersonid, BANKCARD.FID bankcardid, EMPLOYMENT.FID employmentid, INVESTOR.FID investorid,OVERSEASPERSON.FID overseaspersonid,SPECIALINFO.FID specialinfoids ");
        sql.append(" FROM T_ITC_TAXFILE TAXFILE");
        sql.append(" LEFT JOIN T_ITC_TAXPERSON TAXPERSON ON TAXPERSON.FTAXFILEID = TAXFILE.FID");
        sql.append(" LEFT JOIN T_ITC_BANKCARD BANKCARD ON BANKCARD.FTAXFILEID = TAXFILE.FID");
        sql.append(" LEFT JOIN T_ITC_EMPLOYMENT EMPLOYMENT ON EMPLOYMENT.FTAXFILEID = TAXFILE.FID");
        sql.append(" LEFT JOIN T_ITC_INVESTOR INVESTOR ON INVESTOR.FTAXFILEID = TAXFILE.FID");
        sql.append(" LEFT JOIN T_ITC_OVERSEASPERSON OVERSEASPERSON ON OVERSEASPERSON.FTAXFILEID = TAXFILE.FID");
        sql.append(" LEFT JOIN T_ITC_SPECIALINFO SPECIALINFO ON SPECIALINFO.FTAXFILEID = TAXFILE.FID");
        // One placeholder is written here and size - 1 more in the loop, so three ids give "IN (?,
        // ?, ?)", matching the three entries in params.
        sql.append(" WHERE TAXFILE.FID IN (?");
        int size = taxFileIds.size();
        for (int i = 1; i < size; i++) {
            sql.append(", ?");
        }
        sql.append(" )");
        Object[] params = taxFileIds.toArray();
        Map<String, List<String>> datas = HRDBUtil.query(SITConstants.SIT_ROUETE, sql.toString(), params, new ResultSetHandler<Map<String, List<String>>>() {
            @Override
            public Map<String, List<String>> handle(ResultSet rs) throws Exception {
                // Result maps entity name to the list of child primary keys; ids are appended once
                // per joined row, so with several child tables populated the same id can appear
                // more than once in a list.
                Map<String, List<String>> datas = new HashMap<String, List<String>>();

                // 初始化各关联实体的主键列表
                List<String> taxpersonids = new ArrayList<String>(10);
                List<String> bankcardids = new ArrayList<String>(10);
                List<String> employmentids = new ArrayList<String>(10);
                List<String> investorids = new ArrayList<String>(10);
                List<String> overseaspersonids = new ArrayList<String>(10);
                List<String> specialinfoids = new ArrayList<String>(10);

                // Null columns from the LEFT JOINs are skipped by addInputPkIdList, so a list only
                // grows when that child row exists.
                while (rs.next()) {
                    addInputPkIdList(taxpersonids, "taxpersonid", rs);
                    addInputPkIdList(bankcardids, "bankcardid", rs);
                    addInputPkIdList(employmentids, "employmentid", rs);
                    addInputPkIdList(investorids, "investorid", rs);
                    addInputPkIdList(overseaspersonids, "overseaspersonid", rs);
                    addInputPkIdList(specialinfoids, "specialinfoids", rs);

                }

                // The caller's own ids are stored under "itc_taxfile" rather than ids read from
                // the rows, and inputIntoDatasMap drops any empty list, so a missing key means no
                // rows of that type.
                inputIntoDatasMap("itc_taxfile", datas, taxFileIds);
                inputIntoDatasMap("itc_taxperson", datas, taxpersonids);
                inputIntoDatasMap("itc_bankcard", datas, bankcardids);
                inputIntoDatasMap("itc_employment", datas, employmentids);
                inputIntoDatasMap("itc_investor", datas, investorids);
                inputIntoDatasMap("itc_overseasperson", datas, overseaspersonids);
                inputIntoDatasMap("itc_specialinfo", datas, specialinfoids);
                return datas;
            }
        });

        return datas;

    }

    /**
     * 查询-根据税务档案ID查询所有相关主键ID
     *
     * @param taxFileId 税务档案id
     * @return 实体id +对应主键id
     */
    public Map<String, String> queryAllTaxFileRelatedPkId(Object taxFileId) {
        // Same joined statement as above but for a single tax file id, returning at most one id
        // per entity.
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT");
        sql.append(" TAXFILE.FID taxfileid, TAXPERSON.FID taxpersonid, BANKCARD.FID bankcardid, EMPLOYMENT.FID employmentid, INVESTOR.FID investorid,OVERSEASPERSON.FID overseaspersonid,SPECIALINFO.FID specialinfoids ");
        sql.append(" FROM T_ITC_TAXFILE TAXFILE");
        sql.append(" LEFT JOIN T_ITC_TAXPERSON TAXPERSON ON TAXPERSON.FTAXFILEID = TAXFILE.FID");
        sql.append(" LEFT JOIN T_ITC_BANKCARD BANKCARD ON BANKCARD.FTAXFILEID = TAXFILE.FID");
        sql.append(" LEFT JOIN T_ITC_EMPLOYMENT EMPLOYMENT ON EMPLOYMENT.FTAXFILEID = TAXFILE.FID");
        sql.append(" LEFT JOIN T_ITC_INVESTOR INVESTOR ON INVESTOR.FTAXFILEID = TAXFILE.FID");
        sql.append(" LEFT JOIN T_ITC_OVERSEASPERSON OVERSEASPERSON ON OVERSEASPERSON.FTAXFILEID = TAXFILE.FID");
        sql.append(" LEFT JOIN T_ITC_SPECIALINFO SPECIALINFO ON SPECIALINFO.FTAXFILEID = TAXFILE.FID");
        sql.append(" WHERE TAXFILE.FID = ?");
        return HRDBUtil.query(SITConstants.SIT_ROUETE, sql.toString(), new Object[]{taxFileId},
                new ResultSetHandler<Map<String, String>>() {
                    @Override
                    public Map<String, String> handle(ResultSet rs) throws Exception {
                        Map<String, String> result = new HashMap<>();
                        // Result is a single-valued map, so when the joins produce several rows
                        // the value from the last row with a non-null column is the one kept for
                        // that entity.
                        while (rs.next()) {
                            putValueIfNotEmpty(result, rs, "taxFileid", "itc_taxfile");
                            putValueIfNotEmpty(result, rs, "taxpersonid", "itc_taxperson");
                            putValueIfNotEmpty(result, rs, "bankcardid", "itc_bankcard");
                            putValueIfNotEmpty(result, rs, "employmentid", "itc_employment");
                            putValueIfNotEmpty(result, rs, "investorid", "itc_investor");
                            putValueIfNotEmpty(result, rs, "overseaspersonid", "itc_overseasperson");
                            putValueIfNotEmpty(result, rs, "specialinfoids", "itc_specialinfo");
                        }
                        return result;
                    }
                });
    }

    /**
     * 新增入参主键id
     *
     * @param pkIds
     * @param dbFieldId
     * @param rs
     */
    public void addInputPkIdList(List<String> pkIds, String dbFieldId, ResultSet rs) {
        try {
            // Checking getObject for null first keeps SQL NULLs out of the list; a SQLException,
            // such as an unknown column label, is logged and swallowed, so that column is just
            // left out for this row.
            if (null != rs.getObject(dbFieldId)) {
                pkIds.add(rs.getString(dbFieldId));
            }
        } catch (SQLException e) {
            logger.error(e);
        }
    }

    /**
     * 新增入参数据
     *
     * @param entityId
     * @param datas
     * @param pkIds
     */
    public void inputIntoDatasMap(String entityId, Map<String, List<String>> datas, List<String> pkIds) {
        // Empty lists are never stored, so callers can use containsKey to tell whether any record
        // of that entity was found.
        if (!pkIds.isEmpty()) {
            datas.put(entityId, pkIds);
        }
    }


    /**
     * Same null check and log-and-continue handling as addInputPkIdList, but writes a single value
     * into the map under mapKey, replacing any earlier one.
     */
    private void putValueIfNotEmpty(Map<String, String> result, ResultSet rs, String fieldKey, String mapKey) {
        try {
            if (null != rs.getObject(fieldKey)) {
                result.put(mapKey, rs.getString(fieldKey));
            }
        } catch (SQLException e) {
            logger.error(e);
        }


    }

    /**
     * 唯一性校验
     */
    public boolean uniqueValidation(String personId, String orgId, String taxRegionId, String taxUnitId) {
        // Returns true when a tax file already exists with the same person, organisation, tax
        // region and tax registration unit and a status other than voided ("E"); all five filters
        // must match at once.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfile");
        QFilter personFilter = new QFilter("person.id", "=", personId);// 人员
        QFilter orgFilter = new QFilter("org.id", "=", orgId);// 组织
        QFilter notAbandonFilter = new QFilter("status", "!=", "E"); // 状态
        QFilter taxRegionFilter = new QFilter("taxregion.id", "=", taxRegionId); // 税务组织
        QFilter taxUnitFilter = new QFilter("taxunit.id", "=", taxUnitId);// 税务登记单位
        return serviceHelper.isExists(new QFilter[]{personFilter, orgFilter, notAbandonFilter,taxRegionFilter, taxUnitFilter});
    }

    /**
     * 重复性校验
     */
    public boolean repeatValidation(DynamicObject dataEntity) {
        // 最大截止日期
        Date maxDate = null;
        try {
            // Stands in for an open-ended period: a null end date on either side is treated as
            // running to this date so the overlap test below always compares two real dates.
            maxDate = HRDateTimeUtils.parseDate("2199-12-31");
        } catch (ParseException e) {
            logger.error(e);
        }
        String personId = dataEntity.getString("person.id");// 人员
        String taxRegionId = dataEntity.getString("taxregion.id");// 税务组织
        Date bsed = dataEntity.getDate("bsed");// 开始日期
        Date bsled = dataEntity.getDate("bsled") == null ? maxDate : dataEntity.getDate("bsled"); // 截止日期

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfile");
        QFilter personFilter = new QFilter("person.id", "=", personId);// 人员
        QFilter notAbandonFilter = new QFilter("status", "!=", "E"); // 状态
        QFilter taxRegionFilter = new QFilter("taxregion.id", "=", taxRegionId); // 税务组织
        // 根据人员和税务组织查出所有的时间段
        DynamicObject[] dynamicObjects = serviceHelper.query("bsed,bsled", new QFilter[]{personFilter, notAbandonFilter, taxRegionFilter});
        // Stays true when no overlap is found, so true means the new period may be saved and false
        // means it clashes.
        boolean flag = true;
        for (DynamicObject dynamicObject : dynamicObjects) {
            Date bsedDate = dynamicObject.getDate("bsed");
            Date bsledDate = dynamicObject.getDate("bsled") == null ? maxDate : dynamicObject.getDate("bsled");
            // Both comparisons are strict, so periods that only touch do not count: an existing
            // file running to 2020-06-30 and a new one starting 2020-06-30 give
            // bsed.before(bsledDate) false, and no clash is reported.
            if (bsed.before(bsledDate) && bsled.after(bsedDate)) {
                //　只要找到一个时间段重复就结束循环
                flag = false;
                break;
            }
        }
        return flag;
    }

    /**
     * 删除税务档案及其关联数据
     *
     * @param idList
     */
    public static void deleteTaxFile(List<Long> idList) {
        // The parent is matched on its own id and every child entity on its "taxfile" reference,
        // using the same id list for both.
        QFilter qFilter = new QFilter("id", "in", idList);
        QFilter filter = new QFilter("taxfile", "in", idList);
        // The parent rows are removed first, then each child entity in turn, through one
        // deleteByFilter call per entity.
        deleteRelatedData(new QFilter[]{qFilter}, "itc_taxfile");
        deleteRelatedData(new QFilter[]{filter}, "itc_taxperson");
        deleteRelatedData(new QFilter[]{filter}, "itc_bankcard");
        deleteRelatedData(new QFilter[]{filter}, "itc_employment");
        deleteRelatedData(new QFilter[]{filter}, "itc_investor");
        deleteRelatedData(new QFilter[]{filter}, "itc_overseasperson");
        deleteRelatedData(new QFilter[]{filter}, "itc_specialinfo");
    }

    /**
     * 按过滤条件删除指定实体的数据
     *
     * @param qFilter
     * @param entityId
     */
    public static void deleteRelatedData(QFilter[] qFilter, String entityId) {
        // A new service helper is built for each entity name, so each call deletes from exactly
        // one entity.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityId);
        serviceHelper.deleteByFilter(qFilter);
    }

    /**
     * 作废
     *
     * @param idList
     */
    public static void abandonTaxFile(List<Long> idList) {
        QFilter qFilter = new QFilter("id", "in", idList);
        QFilter filter = new QFilter("taxfile", "in", idList);
        // Uses the same two filters and entity order as deleteTaxFile, but marks the rows void
        // instead of removing them.
        abandonRelatedData(new QFilter[]{qFilter}, "itc_taxfile", idList);
        abandonRelatedData(new QFilter[]{filter}, "itc_taxperson", idList);
        abandonRelatedData(new QFilter[]{filter}, "itc_bankcard", idList);
        abandonRelatedData(new QFilter[]{filter}, "itc_employment", idList);
        abandonRelatedData(new QFilter[]{filter}, "itc_investor", idList);
        abandonRelatedData(new QFilter[]{filter}, "itc_overseasperson", idList);
        abandonRelatedData(new QFilter[]{filter}, "itc_specialinfo", idList);
    }

    /**
     * 将指定实体中符合条件的数据状态置为作废
     *
     * @param qFilter
     * @param entityId
     * @param idList
     */
    public static void abandonRelatedData(QFilter[] qFilter, String entityId, List<Long> idList) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityId);
        // Rows are loaded and their status set to "E" in memory, then written back in one update
        // call; "E" is the status that both validations and the queries filtering on status leave
        // out.
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(qFilter);
        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObject.set("status", "E");
        }
        serviceHelper.update(dynamicObjects);
    }


}
