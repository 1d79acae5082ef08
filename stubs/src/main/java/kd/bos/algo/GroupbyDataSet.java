// Stand-in for the platform's grouping of a data set: one row per distinct key, in first-seen order, with counts.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

    private final DataSet source;
    private final String[] fields;
    private final List<String> countAliases = new ArrayList<>();

    public GroupbyDataSet(DataSet source, String[] fields) {
        this.source = source;
        this.fields = fields;
    }

    /** Adds a column holding each group's row count (Integer). */
    public GroupbyDataSet count(String alias) {
        countAliases.add(alias);
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        for (Row row : source) {
            List<Object> key = new ArrayList<>(fields.length);
            for (String f : fields) {
                key.add(row.get(f));
            }
            Map<String, Object> group = groups.computeIfAbsent(key, k -> {
                Map<String, Object> g = new HashMap<>();
                for (int i = 0; i < fields.length; i++) {
                    g.put(fields[i], k.get(i));
                }
                countAliases.forEach(a -> g.put(a, 0));
                return g;
            });
            countAliases.forEach(a -> group.put(a, (Integer) group.get(a) + 1));
        }
        List<Row> rows = new ArrayList<>();
        groups.values().forEach(g -> rows.add(g::get));
        return rows::iterator;
    }
}
