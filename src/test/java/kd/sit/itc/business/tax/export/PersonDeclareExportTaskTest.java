/*
 * Checks the person-declare export task end to end. setUp starts a fresh database, points the
 * export directory at a temporary folder and saves an export template of six columns, two tax
 * units and four tax files. Each test goes through export, which registers a list view and fills
 * the page cache the way the list page does, runs the task on its pool, and returns the progress
 * cache the task writes to. The first test then opens the resulting zip and reads each workbook
 * back as text rows through rows.
 */
package kd.sit.itc.business.tax.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.net.URI;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import static kd.sit.itc.business.TestData.save;
import kd.sit.itc.business.TestData;

public class PersonDeclareExportTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Built from the clock so each test instance gets its own page id. The task reads its settings
     * from the cache under this id and reports under this id plus "progress".
     */
    private final String pageId = "list" + System.nanoTime();
    /**
     * Tax file ids in creation order, TF1 to TF4, so subList(0, 3) selects TF1, TF2 and TF3.
     */
    private final List<Long> fileIds = new ArrayList<>();
    private long templateId;

    @Before
    public void setUp() {
        TestData.freshDatabase();
        // The export writes its zip under this directory, so the tests can find the file in the
        // temporary folder and check that the folder stays empty on failure.
        System.setProperty("itc.export.dir", folder.getRoot().getPath());
        DynamicObject template = new HRBaseServiceHelper("sitbs_taxtemplate").generateEmptyDynamicObject();
        // Pairs of field key and column header. The loop takes two at a time, so the entries get
        // index 0, 2, 4 up to 10, and the expected header row follows this array's order.
        String[] columns = {"number", "档案编号", "person.name", "姓名", "taxunit.name", "计税单元", "bsed", "生效日期",
            "isescrowstaff", "是否托管", "status", "状态"};
        for (int i = 0; i < columns.length; i += 2) {
            DynamicObject entry = template.getDynamicObjectCollection("entryentity").addNew();
            entry.set("fieldkey", columns[i]);
            entry.set("exportfield", columns[i + 1]);
            entry.set("index", i);
        }
        new HRBaseServiceHelper("sitbs_taxtemplate").saveOne(template);
        templateId = template.getLong("id");
        DynamicObject north = save("hbss_taxunit", "number", "U1", "name", "北区");
        DynamicObject south = save("hbss_taxunit", "number", "U2", "name", "南区");
        // TF1 is status C with escrow true and the others are status A without it, so both label
        // values of each field appear in the exported rows.
        taxFile("TF1", "张三", north, "2024-01-15", true, "C");
        taxFile("TF2", "李四", south, "2023-07-01", false, "A");
        taxFile("TF3", "王五", north, "2024-03-01", false, "A");
        taxFile("TF4", "赵六", south, "2024-05-20", false, "A");
    }

    private void taxFile(String number, String name, DynamicObject taxUnit, String bsed, boolean escrow, String status) {
        DynamicObject person = save("hsas_person", "name", name);
        // bsed is stored as a SQL date parsed from yyyy-MM-dd text; valueOf throws on any other
        // form.
        fileIds.add(save("itc_taxfile", "number", number, "person", person, "taxunit", taxUnit,
            "bsed", java.sql.Date.valueOf(bsed), "isescrowstaff", escrow, "status", status).getLong("id"));
    }

    /** As the list does: opens its page with that filter, fills the page cache, runs the task on the pool. */
    private PageCache export(List<QFilter> listFilters, String... cache) throws Exception {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("itc_taxfile");
        parameter.setPageId(pageId);
        BillList billList = new BillList(new FilterParameter(listFilters, "number desc"));
        // The expected row order in the first test, TF3 before TF1, follows the "number desc"
        // order given to this list.
        SessionManager.register(new AbstractListView(parameter, "itc_taxfile", billList) { });
        PageCache pageCache = new PageCache(pageId);
        pageCache.put("progresspageid", pageId + "progress");
        pageCache.put("template", String.valueOf(templateId));
        // Extra entries come as key, value pairs; an odd count would make cache[i + 1] run past
        // the end of the array.
        for (int i = 0; i < cache.length; i += 2) {
            pageCache.put(cache[i], cache[i + 1]);
        }
        PersonDeclareExportTask task = new PersonDeclareExportTask(RequestContext.get(), pageId);
        // get blocks until the task ends, for at most one minute. It rethrows anything thrown out
        // of the task wrapped in ExecutionException, and throws TimeoutException if the wait runs
        // out, so either case fails the test.
        PersonDeclareExportTask.EXPORT_EXCEL_POOL.submit(task).get(1, TimeUnit.MINUTES);
        // A new PageCache on the progress id reads what the task reported: progress, data, url,
        // errorInfo and isFinish.
        return new PageCache(pageId + "progress");
    }

    private static List<String> rows(ZipFile zip, String entry) throws Exception {
        List<String> rows = new ArrayList<>();
        DataFormatter formatter = new DataFormatter();
        try (Workbook wb = new XSSFWorkbook(zip.getInputStream(zip.getEntry(entry)))) {
            for (Row row : wb.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                // Cells are formatted as they display. The row iterator skips cells that are not
                // defined rather than yielding empty ones.
                row.forEach(cell -> cells.add(formatter.formatCellValue(cell)));
                rows.add(String.join("|", cells));
            }
        }
        return rows;
    }

    @Test
    public void selectedFilesGiveOneWorkbookPerTaxUnitInOneZip() throws Exception {
        // The selection is TF1, TF2 and TF3; TF4 is left out, so the south workbook is expected to
        // hold a single data row.
        String selected = SerializationUtils.serializeToBase64(new ArrayList<>(fileIds.subList(0, 3)));
        PageCache progress = export(Collections.emptyList(), "selectIds", selected, "isExportALL", "false",
            "exportTotal", "3");

        assertEquals("100.0", progress.get("progress"));
        assertEquals(Map.of("total", 3, "complete", 3), SerializationUtils.deSerializeFromBase64(progress.get("data")));
        File zipFile = new File(URI.create(progress.get("url")));
        String date = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        assertEquals(new File(folder.getRoot(), "人员信息_" + date + ".zip"), zipFile);
        try (ZipFile zip = new ZipFile(zipFile)) {
            // One workbook per tax unit among the selected files, named after the unit. North's
            // rows come in descending number order, TF3 then TF1, and booleans and status codes
            // appear as text labels.
            assertEquals(2, zip.size());
            String title = "档案编号|姓名|计税单元|生效日期|是否托管|状态";
            assertEquals(Arrays.asList(title, "TF3|王五|北区|2024-03-01|否|暂存",
                "TF1|张三|北区|2024-01-15|是|已审核"), rows(zip, "北区.xlsx"));
            assertEquals(Arrays.asList(title, "TF2|李四|南区|2023-07-01|否|暂存"), rows(zip, "南区.xlsx"));
        }
    }

    @Test
    public void rowsShortOfTheListTotalLeaveAnErrorAndNoZip() throws Exception {
        // Status A matches TF2, TF3 and TF4, which is three rows, while exportTotal claims 4. The
        // shortfall should end the task with an error, a finish flag of 1, no url and no file in
        // the export folder.
        List<QFilter> listFilters = Collections.singletonList(new QFilter("status", "=", "A"));
        PageCache progress = export(listFilters, "isExportALL", "true", "exportTotal", "4");

        assertEquals("引出任务子线程异常，请联系管理员。", progress.get("errorInfo"));
        assertEquals("1", progress.get("isFinish"));
        assertNull(progress.get("url"));
        assertEquals(0, folder.getRoot().list().length);
    }
}
