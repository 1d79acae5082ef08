// Stand-in for the platform's query service: rows of the asked field paths, read through the data stand-in.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /**
     * One row per object of the entity that the filters keep, in the given order; each row holds the
     * comma-separated field paths as asked, a reference reading as its id.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
            String orderBy) {
        List<String> fields = new ArrayList<>();
        for (String f : selectFields.split(",")) {
            if (!f.isBlank()) {
                fields.add(f.trim());
            }
        }
        List<Row> rows = new ArrayList<>();
        for (DynamicObject obj : ORM.query(entity, filters, orderBy)) {
            Map<String, Object> values = new HashMap<>();
            for (String f : fields) {
                Object v = obj.get(f);
                values.put(f, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            rows.add(values::get);
        }
        return rows::iterator;
    }
}
