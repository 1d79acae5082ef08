/*
 * Helper routines for tax file records. They fill default values into new objects, derive a file's
 * status from its end date, set the escrow-staff flag and whether it can be edited, read status
 * codes, bulk-write one field across related entities, and open the multi-view form for a tax
 * file. setOtherField fills in department and position, recalculates status on submit, and creates
 * the linked tax-person record through addTaxPersonIdInTaxFileIdRel, which applies setDyobjDefVal
 * first. openTaxBase stores relateFileIds and taxfileid in the opened form's custom params, and
 * getRealteDyObj and syncEmploymentToTaxFile read them back from that form.
 */
package kd.sit.itc.business.tax;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRPermissionServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.itc.common.utils.SITMServiceUtils;

public class TaxFileServiceHelper {

	/**
	 * Walks every field in the entity's metadata and skips any whose parent is named
	 * "entryentity", so entry rows are untouched. Create/modify date fields get the current time
	 * and creator/modifier fields get the current user id. Any other FieldProp gets its metadata
	 * default. Other property kinds are left unchanged. The same object is returned, not a copy.
	 */
	public static DynamicObject setDyobjDefVal(DynamicObject dyobj, String entityId) {
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
		Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
		allFields.forEach((fieldKey, dp) -> {
			if (!"entryentity".equals(dp.getParent().getName())) {
				if (dp instanceof CreateDateProp || dp instanceof ModifyDateProp) {
					dyobj.set(fieldKey, new Date());
				} else if (dp instanceof CreaterProp || dp instanceof ModifierProp) {
					dyobj.set(fieldKey, RequestContext.get().getUserId());
				} else if (dp instanceof FieldProp) {
					dyobj.set(fieldKey, ((FieldProp) dp).getDefValue());
				}
			}
		});
		return dyobj;
	}

	/**
	 * @description： 设置个税档案当前状态
	 * @param bsledDate 档案结束日期
	 */
	public static void setTaxFileStatus(Date bsledDate, IFormView iFormView) {
		// Today is taken in the JVM's default zone and turned into a java.sql.Date at midnight, so
		// only an end date earlier than today counts: yesterday gives "D", while today or later
		// leaves status as it was. This overload never sets any other status, and bsledDate must
		// be non-null.
		LocalDate localDate = Instant.now().atZone(ZoneId.systemDefault()).toLocalDate();
		if (bsledDate.before(java.sql.Date.valueOf(localDate))) {
			iFormView.getModel().setValue("status", "D");
		}

	}

	/**
	 * @description： 设置外包人员字段值
	 */
	public static void setIsEscrowStaff(IDataModel dataModel, String adminOrgId, String attachAdminOrgId,
			IFormView view) {
		// Exactly one of the two branches runs. If either org id is empty, the flag is forced true
		// and left editable.
		if (HRStringUtils.isEmpty(attachAdminOrgId) || HRStringUtils.isEmpty(adminOrgId)) {
			dataModel.setValue("isescrowstaff", Boolean.TRUE);
			view.setEnable(Boolean.TRUE, "isescrowstaff");
		}

		// With both ids present, the flag is true and editable only when they differ. For example,
		// "100" and "200" give true and enabled, while equal ids give false and disabled.
		if (!HRStringUtils.isEmpty(adminOrgId) && !HRStringUtils.isEmpty(attachAdminOrgId)) {
			dataModel.setValue("isescrowstaff", !HRStringUtils.equals(adminOrgId, attachAdminOrgId));
			view.setEnable(!HRStringUtils.equals(adminOrgId, attachAdminOrgId), "isescrowstaff");
		}
	}

	/**
	 * @description： 根据个税档案id，判断当前个税档案是否无效
	 */

	public static boolean validateIsAbandonByTaxFile(long id) {
		// Reads only the status of the single record with this id. "E" is the only status that
		// returns true, and the record is expected to exist.
		QFilter qIdFilter = new QFilter("id", "=", id);
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfile");
		DynamicObject taxFileDynamicObject = serviceHelper.queryOne("status", new QFilter[]{qIdFilter});
		return HRStringUtils.equals(taxFileDynamicObject.getString("status"), "E");
	}
	/**
	 * @description： 根据人员任职id，判断当前任职是否无效
	 */

	public static boolean validateIsAbandonByEmpPosOrgRel(long id) {
		// Same check as for tax files, but against the employment relation entity.
		QFilter qIdFilter = new QFilter("id", "=", id);
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hsas_empposorgrel");
		DynamicObject dynamicObject = serviceHelper.queryOne("status", new QFilter[]{qIdFilter});
		return HRStringUtils.equals(dynamicObject.getString("status"), "E");
	}

	/**
	 * @description： 获取多实例的主键id;
	 */
	public static Map<String, List<String>> getTaxFileMultiEntityPkIds(EndOperationTransactionArgs e) {
		// An empty operation returns an empty map without querying. Otherwise the result maps an
		// entity id to a list of primary keys, which is the shape personListOperation takes.
		List<String> taxFileIds = getSuccessPkIds(e);
		if (!taxFileIds.isEmpty()) {
			return TaxFileDBHelper.getInstance().queryRelatedTaxFileDataByTaxFileIds(taxFileIds);
		}
		return new HashMap<>(16);
	}

	/**
	 * @description： 根据操作结果,获取成功条目的主键id;
	 */
	private static List<String> getSuccessPkIds(EndOperationTransactionArgs e) {
		// Collects the "id" of every data entity carried by the operation args, in array order.
		List<String> pkIds = new ArrayList<>(10);
		DynamicObject[] dyobjs = e.getDataEntities();
		for (DynamicObject dyobj : dyobjs) {
			pkIds.add(dyobj.getString("id"));
		}
		return pkIds;
	}

	public static void personListOperation(Map<String, List<String>> assembleIds, String fieldKey, String value) {
		// Each entry is one entity id with its record ids, and each entry gets its own query and
		// update.
		for (Map.Entry<String, List<String>> entrySet : assembleIds.entrySet()) {
			updateAfterModifyDyobjs(entrySet.getKey(), entrySet.getValue(),fieldKey,value);
		}
	}

	/**
	 *
	 * @description：  根据主键pkId获取实体下的相应记录，并更新指定字段的值
	 */
	private static void updateAfterModifyDyobjs(String entityId, List<String> ids,String fieldKey,String value) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityId);
		// Only fieldKey is loaded for the matching records. The value is set as a String on each
		// record, and all of them are written back in one update call.
		QFilter qFilter = new QFilter("id", "in", ids);
		DynamicObject[] dyobjs = serviceHelper.query(fieldKey, new QFilter[] { qFilter });
		for (DynamicObject dyobj : dyobjs) {
			dyobj.set(fieldKey, value);
		}
		serviceHelper.update(dyobjs);
	}

	/**
	 * @description： 组装个税数据给多视图
	 */
	public static void assembleTaxFileDataAndOpenFormView(String pkId, IFormView formView) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxfile");
		QFilter filter = new QFilter("id", "=", pkId);
		// The tax file is loaded by primary key, and the tax person is found through its taxfile
		// link.
		DynamicObject taxFileDyObj = helper.loadDynamicObject(filter);

		HRBaseServiceHelper servicehelper = new HRBaseServiceHelper("itc_taxperson");
		QFilter qfilter = new QFilter("taxfile", "=", pkId);
		DynamicObject taxPersonDyObj = servicehelper.loadDynamicObject(qfilter);
		// Both records must exist. If either is missing, the user is told the data may have been
		// deleted and should refresh the list.
		if (null != taxFileDyObj && null != taxPersonDyObj) {
			TaxFileServiceHelper.openTaxBase(pkId, taxFileDyObj, taxPersonDyObj, formView);
		} else {
			formView.showErrorNotification(ResManager.loadKDString("您要读取的数据在系统中不存在，可能已经被删除，请刷新列表", "TaxFileServiceHelper_0",
					"sit-itc-business", new Object[0]));
		}
	}

	/**
	 * @description： 打开个税档案多视图，需要组装的参数
	 */
	public static void openTaxBase(String pkId, DynamicObject taxFileDyobj, DynamicObject taxPersonDyobj,
								   IFormView formView) {
		// relateFileIds maps a page number to a related record id. The page-config service is then
		// called with the file's tax region id.
		Map<String, String> relateFileIds = TaxFileDBHelper.getInstance().queryAllTaxFileRelatedPkId(pkId);
		Map<String, Object> params = new HashMap<>(16);
		params.put("taxregionid", taxFileDyobj.getLong("taxregion.id"));
		Map<String, Object> dynFileInfo = (Map<String, Object>) SITMServiceUtils.invokeSITService("sitbs", "ISITBSService", "getPageCfgMapByTaxRegionId", new Object[] { params });

		// A null or empty result means no multi-view scheme is configured for that region.
		if (Objects.isNull(dynFileInfo) || dynFileInfo.isEmpty()) {
			formView.showErrorNotification(ResManager.loadKDString("没有可用的多视图方案，请检查多视图配置", "TaxFileServiceHelper_2",
					"sit-itc-business", new Object[0]));
			return;
		}

		// A result without cfgid carries the service's own message in resultMsg, which is shown as
		// is.
		if (Objects.isNull(dynFileInfo.get("cfgid"))) {
			formView.showErrorNotification((String)dynFileInfo.get("resultMsg"));
			return;
		}
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// The form id comes from the service result. The custom params carry what the child pages
		// later need: the config id, the related ids, the tax file id and its status.
		formShowParameter.setFormId(String.valueOf(dynFileInfo.get("formid")));
		Map<String, Object> customParams = new HashMap<>(16);
		customParams.put("cfgid", dynFileInfo.get("cfgid"));
		customParams.put("relateFileIds", relateFileIds);
		customParams.put("taxfileid", pkId);
		customParams.put("status", taxFileDyobj.get("status"));
		formShowParameter.setCaption(ResManager.loadKDString("个税业务档案 - ", "TaxFileServiceHelper_1",
				"sit-itc-business", new Object[0]) + taxPersonDyobj.getString("name"));
		formShowParameter.setCustomParams(customParams);
		// The page id is the session id followed by the tax file id, so it is the same each time
		// this file is opened within one session.
		formShowParameter.setPageId(RequestContext.getOrCreate().getGlobalSessionId() + pkId);
		formView.showForm(formShowParameter);
	}

	/**
	 * @description： 通过pageNumber 获取到多视图的页签id
	 */
	public static String getPageId(IFormView formView, String pageNumber) {
		HRPageCache pageCache = new HRPageCache(formView);
		// The "pageids" map in the view's page cache is keyed by page number. A page number with
		// no entry returns null.
		Map<String, String> pageIds = (Map<String, String>) pageCache.get("pageids", Map.class);
		return pageIds.get(pageNumber);
	}

	/**
	 * @description： 获取多视图页签关联的dyobj数据
	 */
	public static DynamicObject getRealteDyObj(IFormView formView, String pageNumber) {
		// These are the relateFileIds put into the custom params by openTaxBase.
		Map<String, String> relateFileIds = (Map<String, String>) formView.getFormShowParameter()
				.getCustomParam("relateFileIds");
		String relateId = relateFileIds.get(pageNumber);
		DynamicObject dynamicObject = null;
		if (relateId != null) {
			// The page number serves both as the key into relateFileIds and as the entity id to
			// query. The result is null when there is no related id for that page.
			HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(pageNumber);
			dynamicObject = serviceHelper.queryOne(relateId);
		}
		return dynamicObject;
	}

	/**
	 * @description： 设置其他字段值
	 */
	public static void setOtherField(DynamicObject dataEntity, String flag) {
		// Nothing happens unless a person is set. The lookups run person, then personal info, then
		// employment position.
		if (null != dataEntity.get("person")) {
			String personId = dataEntity.getString("person.id");
			HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hsas_person");
			QFilter personFilter = new QFilter("id", "=", personId);
			DynamicObject personObject = personHelper.loadDynamicObject(personFilter);

			DynamicObject personInfoObject = null;
			// empposinfoId stays 0 when the person record is not found, which skips the position
			// lookup below.
			long empposinfoId = 0L;
			if (null != personObject) {
				HRBaseServiceHelper personInfoHelper = new HRBaseServiceHelper("hsas_personalinfo");
				long taxPersonInfoId = personObject.getLong("personalinfo.id");
				QFilter filter = new QFilter("id", "=", taxPersonInfoId);
				personInfoObject = personInfoHelper.loadDynamicObject(filter);

				long empposinfoentId = personObject.getLong("empposinfoent.id");
				dataEntity.set("empposinfoent", empposinfoentId);

				empposinfoId = personObject.getLong("empposinfo.id");
			}

			if (empposinfoId != 0L) {
				HRBaseServiceHelper empPosInfoHelper = new HRBaseServiceHelper("hsas_empposinfo");
				QFilter empPosFilter = new QFilter("id", "=", empposinfoId);
				DynamicObject empPosDyObj = empPosInfoHelper.loadDynamicObject(empPosFilter);

				// Department comes from the employment record's admin org, and position from its
				// position.
				dataEntity.set("department", empPosDyObj.getLong("adminorg.id"));
				dataEntity.set("position", empPosDyObj.getLong("position.id"));
			}

			// The status is recalculated only when the flag is "submit".
			if (HRStringUtils.equals(flag,"submit")) {
				TaxFileServiceHelper.setTaxFileStatus(dataEntity);
			}

			String personNumber = dataEntity.getString("person.empnumber");
			String taxFileId = dataEntity.getString("id");

			HRBaseServiceHelper taxPersonHelper = new HRBaseServiceHelper("itc_taxperson");
			QFilter qFilter = new QFilter("number", "=", personNumber);
			QFilter taxFileFilter = new QFilter("taxfile", "=", taxFileId);
			// The lookup matches on both employee number and tax file id, so a new tax person is
			// created only when this file has none for that person.
			DynamicObject dynamicObject = taxPersonHelper.loadDynamicObject(new QFilter[]{qFilter, taxFileFilter});

			if (null == dynamicObject) {
				DynamicObject taxPersonDyObj = addTaxPersonIdInTaxFileIdRel(taxPersonHelper.generateEmptyDynamicObject(),
						personObject, personInfoObject, dataEntity);
				// The record is saved before its id is read back, so the id the tax file links to
				// is the one after the save.
				taxPersonHelper.saveOne(taxPersonDyObj);
				dataEntity.set("taxperson", taxPersonDyObj.getLong("id"));
			}

		}
	}

	/**
	 * @description： 将个税个人信息id与个税档案id关联
	 */
	public static DynamicObject addTaxPersonIdInTaxFileIdRel(DynamicObject taxPersonDyObj, DynamicObject personDyObj,
			DynamicObject personInfoDyObj, DynamicObject dataEntity) {

		// Defaults are applied first, so every explicit value set below overrides them.
		taxPersonDyObj = TaxFileServiceHelper.setDyobjDefVal(taxPersonDyObj, "itc_taxperson");
		taxPersonDyObj.set("taxfile", dataEntity.getLong("id"));
		// If the person is missing, the new record still gets its tax file link and validity
		// dates, but none of these person fields.
		if (null != personDyObj) {
			taxPersonDyObj.set("number", personDyObj.getString("empnumber"));
			taxPersonDyObj.set("name", personDyObj.getString("name"));
			taxPersonDyObj.set("idtype", personDyObj.getLong("credentialstype.id"));
			taxPersonDyObj.set("idnumber", personDyObj.getString("credentialsnumber"));
			// The taxpayer number is filled with the credential number, the same value as
			// idnumber.
			taxPersonDyObj.set("taxpayernum", personDyObj.getString("credentialsnumber"));
			taxPersonDyObj.set("birthdate", personDyObj.getDate("birthday"));
			taxPersonDyObj.set("emphead", personDyObj.getString("headsculpture"));
		}

		if (null != personInfoDyObj) {
			taxPersonDyObj.set("nationality", personInfoDyObj.getLong("nationality.id"));
			taxPersonDyObj.set("gender", personInfoDyObj.getString("gender"));
			taxPersonDyObj.set("marriagestatus", personInfoDyObj.getLong("marriagestatus.id"));
			taxPersonDyObj.set("phone", personInfoDyObj.getString("phone"));
			taxPersonDyObj.set("email", personInfoDyObj.getString("peremail"));
		}

		// The validity start and end dates are copied from the tax file itself.
		taxPersonDyObj.set("bsed", dataEntity.get("bsed"));
		taxPersonDyObj.set("bsled", dataEntity.get("bsled"));

		return taxPersonDyObj;
	}

	/**
	 * @description： 设置档案状态的值
	 */
	public static void setTaxFileStatus(DynamicObject dataEntity) {
		// A null end date leaves status unchanged. Otherwise an end date before today's midnight
		// gives "D", and today or any later date gives "A".
		LocalDate localDate = Instant.now().atZone(ZoneId.systemDefault()).toLocalDate();
		Date bsled = dataEntity.getDate("bsled");
		if (null != bsled) {
			if (bsled.before(java.sql.Date.valueOf(localDate))) {
				dataEntity.set("status", "D");
			} else {
				dataEntity.set("status", "A");
			}
		}
	}

	/**
	 * 将员工的任职记录同步到个税档案
	 * @param view
	 * @param pkId
	 */
	public static void syncEmploymentToTaxFile(IFormView view,String pkId) {
		if (null != pkId && !HRStringUtils.isEmpty(pkId)) {
			// The tax file id comes from the taxfileid custom param that openTaxBase set on this
			// form.
			String taxFileId = (String) view.getFormShowParameter()
					.getCustomParam("taxfileid");
			HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfile");
			DynamicObject dynamicObject = serviceHelper.loadSingle(taxFileId);
			// An employment already linked is kept as it is, but the file is written back either
			// way.
			if (null == dynamicObject.get("employment")) {//为空表示新增，不为空表示修改
				dynamicObject.set("employment",pkId);
			}
			serviceHelper.updateOne(dynamicObject);
		}
	}

	/**
	 * 校验个税档案是否存在
	 * @param pkId
	 * @return
	 */
	public static boolean validateTaxFileIsExist(String pkId) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfile");
		// Checks by primary key alone.
		return serviceHelper.isExists(pkId);
	}

	/**
	 * 校验是否有用户权限
	 * @param permItemId
	 * @param entityName
	 * @param appId
	 * @return
	 */
	public static boolean checkPermission(String permItemId,String entityName,String appId) {
		// Takes the permission item first but passes it last, after the app id and entity name.
		return HRPermissionServiceHelper.hasPerm(appId, entityName, permItemId);
	}

	/**
	 * 校验子页面是否装载失败，读取子页面数据出错时返回true
	 * @param view
	 * @param pageId
	 * @return
	 */
	public static boolean isChildPageLoaded(IFormView view,String pageId) {
		// Returns true only when reading the child's data entity throws KDException. A child view
		// that is not found is not read and gives false.
		boolean isCancel = false;
		try {
			IFormView childView = view.getView(pageId);
			if (null != childView) {
				childView.getModel().getDataEntity();
			}
		} catch (KDException exception) {
			isCancel = true;
		}
		return isCancel;
	}

}
