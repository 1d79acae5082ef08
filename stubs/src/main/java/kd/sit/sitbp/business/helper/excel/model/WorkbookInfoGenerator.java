// Stand-in for the platform's workbook description builder: columns from an export template's entries.
package kd.sit.sitbp.business.helper.excel.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class WorkbookInfoGenerator {

    /**
     * param: "name" the file name, "template" the template (entry rows "fieldkey" = field path,
     * "exportfield" = title, ordered by "index"), "dyn_property" the field property per path.
     */
    @SuppressWarnings("unchecked")
    public static WorkbookInfo generateWith(String templateKey, Map<String, Object> param) {
        DynamicObject template = (DynamicObject) param.get("template");
        List<DynamicObject> entries = new ArrayList<>(template.getDynamicObjectCollection("entryentity"));
        entries.sort(Comparator.comparingInt(e -> e.getInt("index")));
        List<WorkbookInfo.Column> columns = new ArrayList<>(entries.size());
        for (DynamicObject e : entries) {
            columns.add(new WorkbookInfo.Column(e.getString("fieldkey"), e.getString("exportfield")));
        }
        return new WorkbookInfo(templateKey, String.valueOf(param.get("name")), columns,
                (Map<String, DynamicProperty>) param.get("dyn_property"));
    }
}
