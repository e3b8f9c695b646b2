// Stand-in for the platform: the tables an SQL statement reads or writes.
package kd.bos.db.tx;

import java.util.HashSet;
import java.util.Set;

import net.sf.jsqlparser.util.TablesNamesFinder;

public class RWTableInfo {
    private final Set<String> tables;

    private RWTableInfo(Set<String> tables) {
        this.tables = tables;
    }

    public static RWTableInfo parseRWTableInfo(String sql) {
        try {
            return new RWTableInfo(TablesNamesFinder.findTables(sql));
        } catch (Exception e) {
            return new RWTableInfo(new HashSet<>());
        }
    }

    public Set<String> getAllTables() {
        return tables;
    }
}
