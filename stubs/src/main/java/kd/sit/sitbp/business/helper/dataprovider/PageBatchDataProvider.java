// Stand-in for the platform's paged data provider: the caller answers one page; the workbook writer pages through the total.
package kd.sit.sitbp.business.helper.dataprovider;

import java.util.List;

public abstract class PageBatchDataProvider {

    private int total;
    private int pageSize;

    /** The rows of page pageNum (1-based), at most pageSize of them. */
    public abstract List<?> queryData(String templateKey, int pageSize, int pageNum);

    /** Sets how many rows to read and how many per page; 1200 rows at 500 are read as pages 1 to 3. */
    public PageBatchDataProvider addData(int total, int pageSize) {
        this.total = total;
        this.pageSize = pageSize;
        return this;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getPageCount() {
        return pageSize <= 0 ? 0 : (total + pageSize - 1) / pageSize;
    }
}
