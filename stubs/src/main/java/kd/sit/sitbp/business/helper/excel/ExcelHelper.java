// Stand-in for the platform's Excel export helper: writes paged rows into .xlsx workbooks and zips them.
package kd.sit.sitbp.business.helper.excel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDException;
import kd.sit.sitbp.business.helper.dataprovider.PageBatchDataProvider;
import kd.sit.sitbp.business.helper.excel.model.ExportResult;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfo;

/**
 * Setting: system property {@code itc.export.dir}, the folder that writeZipFile writes into
 * (default: {@code itc-export} under {@code java.io.tmpdir}); created when missing.
 */
public class ExcelHelper {

    public static final String EXPORT_DIR_PROPERTY = "itc.export.dir";

    /**
     * One sheet: a title row from the columns, then the rows of every page the provider returns
     * (maps keyed by field path), each counted in the result. A failure is noted in the result's
     * messages and gives null.
     */
    public static Workbook writeData(WorkbookInfo info, PageBatchDataProvider provider, ExportResult result) {
        Workbook wb = new XSSFWorkbook();
        try {
            Sheet sheet = wb.createSheet(WorkbookUtil.createSafeSheetName(info.getFileName()));
            List<WorkbookInfo.Column> columns = info.getColumns();
            Row title = sheet.createRow(0);
            CellStyle[] styles = new CellStyle[columns.size()];
            for (int i = 0; i < columns.size(); i++) {
                title.createCell(i).setCellValue(columns.get(i).title());
                if (info.getProperty(columns.get(i).field()) instanceof DecimalProp) {
                    int scale = ((DecimalProp) info.getProperty(columns.get(i).field())).getScale();
                    styles[i] = wb.createCellStyle();
                    styles[i].setDataFormat(wb.createDataFormat().getFormat(scale > 0 ? "0." + "0".repeat(scale) : "0"));
                }
            }
            int rowNum = 1;
            for (int page = 1; page <= provider.getPageCount(); page++) {
                for (Object data : provider.queryData(info.getTemplateKey(), provider.getPageSize(), page)) {
                    Row row = sheet.createRow(rowNum++);
                    for (int i = 0; i < columns.size(); i++) {
                        Object value = ((Map<?, ?>) data).get(columns.get(i).field());
                        Cell cell = row.createCell(i);
                        if (value instanceof Number) {
                            cell.setCellValue(((Number) value).doubleValue());
                        } else if (value != null) {
                            cell.setCellValue(value.toString());
                        }
                        if (styles[i] != null) {
                            cell.setCellStyle(styles[i]);
                        }
                    }
                    result.addDealNum(1);
                }
            }
            return wb;
        } catch (RuntimeException e) {
            result.addMessage(info.getFileName() + ": " + e);
            close(wb);
            return null;
        }
    }

    /** Writes the workbooks as entries of one zip in the export folder; returns the zip's URL. */
    public static String writeZipFile(Map<String, Workbook> byName, String zipName) {
        File defaultDir = new File(System.getProperty("java.io.tmpdir"), "itc-export");
        File dir = new File(System.getProperty(EXPORT_DIR_PROPERTY, defaultDir.getPath()));
        File zip = new File(dir, zipName);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new KDException("cannot create export folder " + dir);
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Map.Entry<String, Workbook> e : new TreeMap<>(byName).entrySet()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                e.getValue().write(bytes);
                close(e.getValue());
                out.putNextEntry(new ZipEntry(e.getKey()));
                bytes.writeTo(out);
                out.closeEntry();
            }
        } catch (IOException e) {
            throw new KDException("cannot write " + zip + ": " + e.getMessage());
        }
        return zip.toURI().toString();
    }

    private static void close(Workbook wb) {
        try {
            wb.close();
        } catch (IOException ignore) {
            // nothing was opened from a file
        }
    }
}
