// Stand-in for the platform's data set: rows read once in order, and grouped on demand.
package kd.bos.algo;

public interface DataSet extends Iterable<Row> {

    default GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    /** The rows are held in memory, so nothing is left to release. */
    default void close() {
    }
}
