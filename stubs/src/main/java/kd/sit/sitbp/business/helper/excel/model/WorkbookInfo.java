// Stand-in for the platform's workbook description: file name, columns (field path and title) and their field properties.
package kd.sit.sitbp.business.helper.excel.model;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class WorkbookInfo {

    public record Column(String field, String title) {
    }

    private final String templateKey;
    private final String fileName;
    private final List<Column> columns;
    private final Map<String, DynamicProperty> properties;

    public WorkbookInfo(String templateKey, String fileName, List<Column> columns, Map<String, DynamicProperty> properties) {
        this.templateKey = templateKey;
        this.fileName = fileName;
        this.columns = columns;
        this.properties = properties;
    }

    public String getTemplateKey() {
        return templateKey;
    }

    public String getFileName() {
        return fileName;
    }

    public String fullName(String fileName) {
        return fileName + ".xlsx";
    }

    public List<Column> getColumns() {
        return columns;
    }

    /** The field property of a column's path, null if unknown. */
    public DynamicProperty getProperty(String field) {
        return properties == null ? null : properties.get(field);
    }
}
