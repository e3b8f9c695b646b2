// Stand-in for the platform: a data set over rows held in memory (column name lower-case -> value).
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ListDataSet implements DataSet {
    private final Iterator<Map<String, Object>> rows;

    public ListDataSet(List<Map<String, Object>> rows) {
        this.rows = rows.iterator();
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public Row next() {
        Map<String, Object> row = rows.next();
        return field -> row.get(field.toLowerCase(Locale.ROOT));
    }

    public void close() {
    }
}
