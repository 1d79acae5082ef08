/*
 * Exports person tax-filing records to Excel, writing one workbook per tax unit, bundling them
 * into a zip, and reporting progress through a page cache. run installs the request context and
 * calls doExportTask. That method reads the export parameters from the list page's cache, builds
 * query filters, loads the template's field keys and groups the matching tax files by tax unit.
 * Each tax unit is handed to a pool task that pages rows through getData and parseValue into a
 * workbook, which it stores in a shared concurrent map, and a latch counts these tasks down.
 * Another pool task polls the shared ExportResult to update the progress page, while the calling
 * thread waits on the latch and then either zips the workbooks or reports failure.
 */
package kd.sit.itc.business.tax.export;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.IFormController;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.helper.dataprovider.PageBatchDataProvider;
import kd.sit.sitbp.business.helper.excel.ExcelHelper;
import kd.sit.sitbp.business.helper.excel.model.ExportResult;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfoGenerator;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * One instance serves one export request, identified by the list page id it was built with.
 */
public class PersonDeclareExportTask implements Runnable {

	protected static final Log logger = LogFactory.getLog(PersonDeclareExportTask.class);
	/**
	 * Static, so every export task shares it; it runs both the per-tax-unit writers and the
	 * progress poller.
	 */
	public static final ExecutorService EXPORT_EXCEL_POOL = ThreadPools
			.newExecutorService("EXPORT_EXCEL_POOL", 120);
	/**
	 * Used as the page size for each getData query; with a page size of 500, page 3 starts at row
	 * offset 1,000.
	 */
	public static final int pageSize = 500;
	private RequestContext context;
	private String pageId;
	private IFormView targetView;
	/**
	 * Cache of the originating list page; it holds the export parameters and the id of the
	 * progress page.
	 */
	private PageCache pageCache;
	
	public PersonDeclareExportTask(RequestContext requestContext, String pageId) {
    	this.context = requestContext;
    	this.pageId = pageId;
    	this.pageCache = new PageCache(pageId);
	}

	@Override
	public void run() {
    	// Pool threads do not inherit the caller's context, so a copy of the captured one is
    	// installed before any query or resource lookup.
    	RequestContext.copyAndSet(context);
		logger.info("2-引出任务开始执行");
    	try {
    		doExportTask(); 
    	}catch(Exception e) {
    		logger.error("引出任务主线程异常:",e);
    		// Any exception that escapes doExportTask marks the progress page as finished with an
    		// error message, so the waiting page can stop.
    		unusualCloseProgressBar(ResManager.loadKDString("引出任务主线程异常，请联系管理员。", "PersonDeclareExportTask_4", "sit-itc-business", new Object[0]));
    	}
	}
	
	/**
	 * 执行引出任务
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void doExportTask() {
    	//1.准备引出参数
		final int totalNumOri = getTotal();
    	final Boolean isExportAll = getIsExportAll();
    	final List<Long> selectIds = getSelectIds();
    	Long templateId = getTemplateId();

		// Shared by all writer tasks and the poller; its dealNum is compared with the cached total
		// to decide whether the export succeeded.
		ExportResult exportResult = new ExportResult(0);
		// The list control's current filter supplies the filters used for an export-all and the
		// sort order applied to every page.
		BillList billList = (BillList) getTargetView().getControl("billlistap");
    	FilterParameter para = billList.generalFilterParameter();
    	final String orderBy = para.getOrderBy();
     	
     	//2.查询引出数据
    	// 根据引出范围生成查询条件
    	List<QFilter> qFilters = getExportQFilters(isExportAll, para, selectIds);
    	//查询引出模板，根据模板取字段
    	DynamicObject exportTemplate = queryExportTemplate(templateId);
    	// Template field keys joined as "a,b.c," with a trailing comma; every later split(",")
    	// drops that trailing empty entry.
    	String exportFields = parseExportFields(exportTemplate);
		//查询计税单元和总数
		List<Map<String, Object>> taxUnitList = queryTaxUnitInfo(qFilters);
		// 多线程处理
		CountDownLatch latch = new CountDownLatch(taxUnitList.size());
		// Written by every tax-unit task at once.
		Map<String, Workbook> wbMap = new ConcurrentHashMap<>(taxUnitList.size());
		// Query entity metadata, used both to resolve field types and to run the paged queries.
		QueryEntityType queryEntityType = (QueryEntityType) EntityMetadataCache.getDataEntityType("itc_taxfilequery");
    	// Resolved once and only read afterwards by every writer.
    	Map<String,DynamicProperty> dynamicPropertyMap = getDynamicPropertyMap(queryEntityType, exportFields);
    	for(final Map<String, Object> taxUnit : taxUnitList) {
    		EXPORT_EXCEL_POOL.execute(() -> {
    			RequestContext.copyAndSet(context);
				try {
					Map<String, Object> param = new HashMap<>(16);
					param.put("name",taxUnit.get("name"));
					param.put("template",exportTemplate);  //引出模板
					param.put("dyn_property",dynamicPropertyMap);  //模板字段的动态属性
     				
	    			// queryTaxUnitInfo stores the id as a Long, so this cast unboxes it.
	    			long taxUnitId = (long)taxUnit.get("id");
	    			// A new filter for each task; every export filter is ANDed onto it, so the
	    			// unit's query keeps the user's scope and adds its own unit.
	    			QFilter taxUnitFilter = new QFilter("taxunit","=",taxUnitId);
	    			qFilters.forEach(obj ->{
	    				taxUnitFilter.and(obj);
	    			});
	    			// The unit name, the template and the field properties travel to the workbook
	    			// generator in param.
	    			WorkbookInfo workbookInfo = WorkbookInfoGenerator.generateWith("sitPersonDeclareExport", param);
	    			// Row count from the grouping query, which tells the provider how many rows to
	    			// page through.
	    			int totalDatas = (int) taxUnit.get("count");
	    			// 写入模板
	    			Workbook wb = ExcelHelper.writeData(workbookInfo,
	    					new PageBatchDataProvider() {
				                @Override
				                public List<?> queryData(String templateKey, int pageSize, int pageNum) {
				                    // Each page request reuses the unit filter and the list's sort
				                    // order, so rows arrive in the same order the list showed.
				                    return getData(queryEntityType,dynamicPropertyMap,exportFields,taxUnitFilter,orderBy, pageSize, pageNum);
				                }
	    			}.addData(totalDatas, pageSize), exportResult);
	    			// 结果保存到zip
	    			if(wb != null) {
	    				// Keyed by the workbook's full file name; the concurrent map tolerates
	    				// puts from writers running at the same time.
	    				wbMap.put(workbookInfo.fullName(workbookInfo.getFileName()), wb);
	    			}
				} catch(Exception e) {
					// The error is logged and not rethrown; success is judged afterwards by the
					// latch and the dealNum check.
					logger.error("export task sub-thread error:",e);
				} finally {
					//计数器减一
					latch.countDown(); 
				}
    		});
    	}
    	
    	//线程2 不停的刷新进度条，子线程全部结束后停止
		EXPORT_EXCEL_POOL.execute(() -> {
			// Polls every 500 ms and stops once processed rows reach the total or every writer has
			// counted down.
			int total = totalNumOri;
			while (total > exportResult.dealNum() && latch.getCount() > 0) {
				updateExportProgressBar(total, exportResult.dealNum());
				try {
					TimeUnit.MILLISECONDS.sleep(500L);
				} catch (InterruptedException ignore) {
					logger.error("start progress update thread error: " , ignore);
				}
			}
		});
    	
		// Starts as true, so an interrupted wait leaves only the dealNum check to decide the
		// result.
		boolean latchResult = true;
    	try {
    		//主线程阻塞，直到latch的值为0的时候,阻塞才会释放
			latchResult = latch.await(120,TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			logger.error("export task main-thread error: " , e);
		}
    	// For example, a cached total of 1,000 with 1,000 rows processed is zipped, while 980
    	// processed rows take the error branch.
    	if(latchResult && totalNumOri <= exportResult.dealNum()) {
    		// The returned URL is handed to the progress page so the zip can be fetched.
    		String url = ExcelHelper.writeZipFile(wbMap,getZipName());
    		closeExportProgressBar(totalNumOri,url);
    		logger.info("10-引出任务结束");
    	}else {
    		unusualCloseProgressBar(ResManager.loadKDString("引出任务子线程异常，请联系管理员。", "PersonDeclareExportTask_0", "sit-itc-business", new Object[0]));
    		logger.error("引出任务子线程异常: CountDownLatch:" + latch.getCount() + "total:" + totalNumOri + " , dealNum:" + exportResult.dealNum());
    		logger.error(exportResult.getMessageList().toString());
    	}
	}
	
	//异常关闭进度条
    private void unusualCloseProgressBar(String error) {
    	// The progress page is reached through the id stored in the list page's cache; isFinish
    	// "1" together with errorInfo ends it in an error state.
    	PageCache progressPageCache = new PageCache(pageCache.get("progresspageid"));
    	//将错误信息存入缓存
    	progressPageCache.put("errorInfo", error);
    	progressPageCache.put("isFinish", "1");
    	progressPageCache.saveChanges();
    }

    /**
     * The view is built on first use and reused after that.
     */
    public IFormView getTargetView() {
		if (this.targetView == null) {
			this.targetView = buildView();
		}
		return this.targetView;	
	}
    
	private IFormView buildView() {
		// With no page id there is no view to find, so the result is null.
		if (StringUtils.isBlank(pageId)) {
			return null;
		}
		//根据页面id获得view
		IFormView targetView = new SessionManager().getView(pageId);
		((AbstractListView) targetView).getEntityTypeId();
		IFormController srv = (IFormController) targetView.getService(IFormController.class);
		srv.registerListener();
		return targetView;
	}
	
    /**
     * 获取引出模板id
     */
    private Long getTemplateId() {
    	String templateId = pageCache.get("template");
    	// Returns 0 when no template id was cached.
    	return templateId==null?0l:Long.parseLong(templateId);
    }

    /**
     * 获取选择id
     */
	@SuppressWarnings("unchecked")
	private List<Long> getSelectIds() {
		String selectIds = pageCache.get("selectIds");
		// The selected ids are cached as a Base64-serialized list; the result is null when none
		// were cached.
		return selectIds==null?null:(List<Long>)SerializationUtils.deSerializeFromBase64(selectIds);
    }
	
    /**
     * 是否导出全部人员
     */
    private Boolean getIsExportAll() {
		String isExportAll = pageCache.get("isExportALL");
		// Boolean.valueOf gives true only for "true", ignoring case; any other cached text gives
		// false.
		return isExportAll==null?null:Boolean.valueOf(isExportAll);
    }
    
    /**
     * 获取总数
     */
    private int getTotal() {
    	String total = pageCache.get("exportTotal");
    	// Returns 0 when no total was cached.
    	return total==null?0:Integer.parseInt(total);
    }
	
	/**
	 * 获取过滤条件
	 */
	private List<QFilter> getExportQFilters(boolean isExportAll, FilterParameter para, List<Long> selectIds) {
		List<QFilter> qFilters;
		// Export-all reuses the list's current filters; otherwise the export is limited to the
		// selected ids.
		if (isExportAll) {
			qFilters = para.getQFilters();
		} else {
			qFilters = Lists.newArrayList(new QFilter("id", "in", selectIds));
		}
		return qFilters;
	}
    
    private String getZipName() {
    	LocalDate now = LocalDate.now();
    	// An eight-digit year, month and day stamp, which is then placed into the localized zip
    	// file name pattern.
    	String date =  String.format("%04d",now.getYear()) + String.format("%02d",now.getMonthValue()) + String.format("%02d",now.getDayOfMonth());
    	return String.format(ResManager.loadKDString("人员信息_%s.zip", "PersonDeclareExportTask_1", "sit-itc-business", new Object[0]),date);
    }
    
	/**
	 * @param templateId ：引出模板id
	 */
	private DynamicObject queryExportTemplate(Long templateId) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("sitbs_taxtemplate");
		String selectFields ="fieldkey,exportfield,ismustinput,index";
		QFilter qFilter = new QFilter("id", "=", templateId);
		// Loads the template together with its field entries, ordered by index, which fixes the
		// column order.
		return serviceHelper.queryOne(selectFields, new QFilter[] {qFilter}, "index");
	}
    
    /**
     * 解析字段
     */
	private String parseExportFields(DynamicObject exportTemplate) {
		// 解析模板里的字段字符串
		DynamicObjectCollection entryEntity = exportTemplate.getDynamicObjectCollection("entryentity");
		StringBuilder str = new StringBuilder();
		for(DynamicObject entity : entryEntity) {
			str.append(entity.get("fieldkey")).append(',');
		}
		return str.toString();
	}
	
    /***************************************引出数据*******************************************************************/
    /**
     * 根据过滤条件进行分页查询
     */
    protected List<?> getData(QueryEntityType queryEntityType,Map<String,DynamicProperty> dynamicPropertyMap,String exportFields,QFilter qfilter, String orderBy,int pageSize, int pageNum) {
    	// The provider's page numbers start at 1; converting to zero-based gives page 3 of 500 a
    	// start offset of 1,000 and a limit of 500.
    	pageNum -=1;
    	DataSet exportDataSet = queryEntityType.getQueryDataSet(exportFields, new QFilter[] {qfilter}, orderBy, true,
    			pageSize * pageNum, pageSize);
    	
    	String[] fieldNames = exportFields.split(",");
    	//存放单页返回结果
    	List<Map<String, Object>> dataList = new ArrayList<>(pageSize);
    	for(Row row : exportDataSet) {
    		Map<String, Object> dataMap = new HashMap<>(fieldNames.length);
    		for(String fieldName : fieldNames) {
    			// Properties are looked up by the full dotted key, matching how
    			// getDynamicPropertyMap stored them.
    			DynamicProperty dynProperty = dynamicPropertyMap.get(fieldName);
    			Object value = parseValue(row, fieldName, dynProperty);
    			dataMap.put(fieldName, value);
    		}
    		dataList.add(dataMap);
    	}
    	// The dataset is closed once its rows have been copied into maps.
    	exportDataSet.close();
    	return dataList;
    }

	/**
	 * Turns a raw row value into display form: booleans become localized yes/no, combo values map
	 * through getItemByName, dates and times become yyyy-MM-dd, decimals are rounded half-up to
	 * the property's scale, and anything else is read as a string.
	 */
	private Object parseValue(Row row, String fieldName, DynamicProperty dynProperty) {
		Object value = null;
		// A null property, meaning an unresolved field, fails every instanceof check and falls
		// through to getString.
		if(dynProperty instanceof BooleanProp) {
			value = row.getBoolean(fieldName) ? ResManager.loadKDString("是", "PersonDeclareExportTask_2", "sit-itc-business", new Object[0]) : ResManager.loadKDString("否", "PersonDeclareExportTask_3", "sit-itc-business", new Object[0]);
		}else if(dynProperty instanceof ComboProp){
			value = ((ComboProp)dynProperty).getItemByName(row.getString(fieldName));
		}else if(dynProperty instanceof DateTimeProp || dynProperty instanceof TimeProp){
			Date dateValue = row.getDate(fieldName);
			if(dateValue != null) {
				// A new formatter per call, since SimpleDateFormat must not be shared between the
				// writer threads.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd"); 
				value = format.format(dateValue);
			}
		}else if(dynProperty instanceof DecimalProp) {
			int scale = ((DecimalProp) dynProperty).getScale();
			BigDecimal decimalValue = row.getBigDecimal(fieldName);
			if(decimalValue != null) {
				// With a scale of 2, 1.235 becomes 1.24 before it is converted to a double.
				decimalValue = decimalValue.setScale(scale,  BigDecimal.ROUND_HALF_UP);
				value = decimalValue.doubleValue();
			}
		}else {
			value = row.getString(fieldName);
		}
		return value;
	}
    
    /**
     * 获取动态属性
     */
	private Map<String, DynamicProperty> getDynamicPropertyMap(QueryEntityType queryEntityType, String exportFields) {
		 // Walks each dotted key: the first segment is looked up in the query entity's fields and
		 // later segments in the basedata type reached so far; "taxunit.name" resolves taxunit to
		 // a basedata type, then name inside it.
		 Map<String,IDataEntityProperty> allFieldProperty = queryEntityType.getAllFields();
	    	String[] exportFieldArray = exportFields.split(",");
    		Map<String,DynamicProperty> dynamicPropertyMap = new HashMap<>(exportFieldArray.length);
    		IDataEntityProperty property = null;
	    	BasedataEntityType basedataEntityType = null;
	    	DynamicProperty dynamicProperty = null;
	    	for (String exportField : exportFieldArray) {
				// Each field starts its own walk.
				basedataEntityType = null;
				dynamicProperty = null;
				String[] fieldCodes = exportField.split("\\.");
				for (int i = 0; i < fieldCodes.length; i++) {
					String field = fieldCodes[i];
					if(i==0) {
						property = allFieldProperty.get(field);
					}else {
						if(basedataEntityType!=null) {
							property = basedataEntityType.getProperty(field);
						}
					}
					// Checked before the DynamicProperty branch, so a basedata segment continues
					// the walk rather than ending it.
					if(property instanceof BasedataProp) {
						basedataEntityType = ((BasedataProp)property).getComplexType();
					}else if(property instanceof DynamicProperty) { 
						dynamicProperty = (DynamicProperty) property;
						break;
					}
				}
				// A null entry means the field reads as a plain string in parseValue.
				dynamicPropertyMap.put(exportField, dynamicProperty);
			}
			return dynamicPropertyMap;
	}
	
	/**********************************多线程固定********************************************************/
	/**
     * @param qFilters 查询过滤条件
     * @return List<Map<String, Object>>：id、number、name、count
     */
	private List<Map<String, Object>> queryTaxUnitInfo(List<QFilter> qFilters) {
        // Reads the tax files matching the export filters and groups them by unit id, number and
        // name with a row count, producing one map per unit.
        DataSet dataSet = QueryServiceHelper.queryDataSet(
            	this.getClass().getName(),
        		"itc_taxfile",
        		"taxunit.id,taxunit.number,taxunit.name",
        		qFilters.toArray(new QFilter[qFilters.size()]), "");
        
        GroupbyDataSet groupData = dataSet.groupBy(new String[] {"taxunit.id","taxunit.number","taxunit.name"});
        groupData.count("count");
        DataSet groupedDataSet = groupData.finish();
		
       List<Map<String, Object>> taxUnitList = new ArrayList<>(10);
       for(Row row : groupedDataSet) {
           Map<String, Object>  taxUnit = new HashMap<>(3);
           taxUnit.put("id", row.getLong("taxunit.id"));
           taxUnit.put("number", row.getString("taxunit.number"));
           taxUnit.put("name", row.getString("taxunit.name"));
           taxUnit.put("count", row.getInteger("count"));
           taxUnitList.add(taxUnit);
       }
       // Both the grouped dataset and its source are closed once the list is built.
       groupedDataSet.close();
       dataSet.close();
       return taxUnitList;
	}
	
	/**
     * 更新进度条
     */
    private void updateExportProgressBar(int totalNum, int dealNum) {
    	PageCache progressPageCache = new PageCache(pageCache.get("progresspageid"));
		Map<String, Object> data = new HashMap<>(16);
		data.put("total",totalNum);
		data.put("complete",dealNum);
		Double percent;
		// A total of zero or less gives 0 percent; otherwise, for example, 250 of 1,000 gives
		// 25.0.
		if(totalNum <= 0) {
			percent = 0d;
		}else {
			percent = (dealNum*100.00)/(totalNum);
		}
    	// Only values below 100 are written here, which leaves the 100 percent state and the URL
    	// to closeExportProgressBar.
    	if(percent < 100) {
    		progressPageCache.put("data", SerializationUtils.serializeToBase64(data));
    		progressPageCache.put("progress",percent.toString());
    		progressPageCache.saveChanges();
    	}
    }
    
    //关闭进度条,改变进度条状态为完成
    private void closeExportProgressBar(int totalNum ,String url) {
    	PageCache progressPageCache = new PageCache(pageCache.get("progresspageid"));
		Map<String, Object> data = new HashMap<>(16);
		data.put("total",totalNum);
		data.put("complete",totalNum);
		// Completion always reports every row as done and progress at 100, alongside the zip URL.
		Double percent = 100.00;
		progressPageCache.put("data", SerializationUtils.serializeToBase64(data));
		progressPageCache.put("progress",percent.toString());
    	progressPageCache.put("url",url);
    	progressPageCache.saveChanges();
    }
}
