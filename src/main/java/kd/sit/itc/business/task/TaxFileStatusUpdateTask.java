/*
 * Scheduled task that marks every tax file record in status "C" as "D" once its bsled date has
 * passed, and then marks the related records as "D" too. It loads all such tax files and flips the
 * expired ones in memory, collecting their ids. It then passes those ids to TaxFileDBHelper to
 * find related record ids, grouped by entity name, and updates each entity's records in turn. Only
 * after that does it write back every loaded tax file, changed or not.
 */
package kd.sit.itc.business.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sit.itc.business.tax.TaxFileDBHelper;

/**
 * @Description:首申数据状态同步
 */
public class TaxFileStatusUpdateTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // 服务帮助类初始化
        HRBaseServiceHelper taxFileHelper = new HRBaseServiceHelper("itc_taxfile");
        QFilter taxFileFilter = new QFilter("status", "=", "C");
        // 获取首申信息
        DynamicObject[] dynamicObjects = taxFileHelper
                .loadDynamicObjectArray(new QFilter[] {taxFileFilter});

        // 判空
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }

        // Taken once, so every row is compared against the same moment.
        Date currDate = new Date();
        Date bsled = null;
        List<String> taxFilePkIdList = new ArrayList<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            bsled = dynamicObject.getDate("bsled");
            // Rows with no bsled are never expired and keep status "C".
            if (bsled != null && HRDateTimeUtils.dayBefore(bsled, currDate)) {
                // 首申状态更新为“失效”
                dynamicObject.set("status", "D");
                // 收集首申主键id
                taxFilePkIdList.add(dynamicObject.getString("id"));
            }
        }

        // 同步关联首申的文件状态
        if (!taxFilePkIdList.isEmpty()) {
            // Each key is used as an entity name and each value as the primary keys to load from
            // that entity.
            Map<String, List<String>> relatedPkIdListMap = TaxFileDBHelper.getInstance()
                    .queryRelatedTaxFileDataByTaxFileIds(taxFilePkIdList);
            batchSyncRelatedFilesStatus(relatedPkIdListMap);
        }
        // 首申更新
        taxFileHelper.update(dynamicObjects);
    }

    /**
     * 批量同步所有关联首申文件状态
     * 
     * @param relatedPkIds
     */
    private void batchSyncRelatedFilesStatus(Map<String, List<String>> relatedPkIds) {
        // Each entity gets its own load and its own batch update.
        for (String entityName : relatedPkIds.keySet()) {
            batchUpdateFileStatus(entityName, relatedPkIds);
        }
    }

    /**
     * 同步关联首申文件状态
     * 
     * @param entityName
     * @param relatedPkIds
     */
    private void batchUpdateFileStatus(String entityName, Map<String, List<String>> relatedPkIds) {
        // 初始服务帮助类
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        // 获取动态单据
        DynamicObject[] dynamicObjects =
                serviceHelper.loadDynamicObjectArray(relatedPkIds.get(entityName).toArray());
        // 更新为“失效”
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Set unconditionally, whatever status the related record had before.
            dynamicObject.set("status", "D");
        }
        // 批量更新
        serviceHelper.update(dynamicObjects);
    }

}
