// Stand-in for the platform's query entity type: the fields of the entity it reads, under its own name.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class QueryEntityType extends MainEntityType {
    private final String baseEntityName;

    public QueryEntityType(String name, MainEntityType base) {
        super(name);
        this.baseEntityName = base.getName();
        for (DynamicProperty property : base.getProperties()) {
            if (!"id".equals(property.getName())) {
                addProperty(property);
            }
        }
    }

    public String getBaseEntityName() {
        return baseEntityName;
    }

    /**
     * Rows of the field paths from the entity this reads, filtered and ordered; when paged, only the
     * rows start to start + limit - 1.
     */
    public DataSet getQueryDataSet(String selectFields, QFilter[] filters, String orderBy, boolean paged, int start,
            int limit) {
        List<Row> rows = new ArrayList<>();
        QueryServiceHelper.queryDataSet(getName(), baseEntityName, selectFields, filters, orderBy).forEach(rows::add);
        int from = Math.min(start, rows.size());
        List<Row> page = paged ? rows.subList(from, Math.min(start + limit, rows.size())) : rows;
        return page::iterator;
    }
}
