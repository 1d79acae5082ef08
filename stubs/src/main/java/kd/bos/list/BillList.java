// Stand-in for the platform's list control: holds the filter and order the list currently shows.
package kd.bos.list;

import kd.bos.entity.filter.FilterParameter;

public class BillList {

    private final FilterParameter filterParameter;

    public BillList(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    /** The list's current filters and order. */
    public FilterParameter generalFilterParameter() {
        return filterParameter;
    }
}
