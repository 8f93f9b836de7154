// Stand-in for the host report platform's class of this name.
package kd.bos.db;

import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.LocalDataSet;

public class DB {
    private static final Pattern SELECT = Pattern
            .compile("(?is)\\s*select\\s+(.+?)\\s+from\\s+(\\w+)(?:\\s+where\\s+(.+))?");

    /**
     * Ignores algoKey and route and parses only one-table select/where text, whereas the platform
     * runs the SQL on the routed database.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object... params) {
        StringBuilder text = new StringBuilder();
        boolean quoted = false;
        int param = 0;
        for (char c : sql.toCharArray()) {
            quoted ^= c == '\'';
            if (c == '?' && !quoted) {
                text.append(LocalDataSet.literal(params[param++]));
            } else {
                text.append(c);
            }
        }
        Matcher matcher = SELECT.matcher(text);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Unsupported SQL: " + sql);
        }
        return HostData.query(HostData.rows("tables", matcher.group(2)), matcher.group(1),
                matcher.group(3) == null ? Collections.emptyList() : Collections.singletonList(matcher.group(3)), null);
    }
}
