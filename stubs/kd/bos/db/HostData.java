// Stand-in only: what the host report platform's database holds, loaded from a JSON data file.
package kd.bos.db;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.LocalDataSet;
import kd.bos.orm.query.QFilter;

public final class HostData {
    private static JSONObject data = new JSONObject();

    private HostData() {
    }

    public static void load(String path) throws IOException {
        data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    public static JSONObject metadata(String entity) {
        return data.getJSONObject("metadata").getJSONObject(entity);
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> rows(String kind, String name) {
        List<?> rows = data.getJSONObject(kind).getJSONArray(name);
        return rows == null ? Collections.emptyList() : (List<Map<String, Object>>) rows;
    }

    public static Map<String, Object> find(String entity, Object id) {
        for (Map<String, Object> row : rows("entities", entity)) {
            if (String.valueOf(row.get("id")).equals(String.valueOf(id))) {
                return row;
            }
        }
        return null;
    }

    public static DataSet queryEntity(String entity, String fields, QFilter[] filters, String orderBys) {
        List<String> conditions = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                conditions.add(filter.toString());
            }
        }
        return query(rows("entities", entity), fields, conditions, orderBys);
    }

    public static DataSet query(List<Map<String, Object>> source, String fields, List<String> conditions,
            String orderBys) {
        Set<String> paths = LocalDataSet.names(fields);
        conditions.forEach(condition -> paths.addAll(LocalDataSet.names(condition)));
        boolean ordered = orderBys != null && !orderBys.trim().isEmpty();
        if (ordered) {
            paths.addAll(LocalDataSet.names(orderBys));
        }
        List<Object[]> rows = new ArrayList<>();
        for (Map<String, Object> row : source) {
            String entry = null;
            for (String path : paths) {
                String head = path.split("\\.")[0];
                if (row.get(head) instanceof List) {
                    entry = head;
                }
            }
            List<?> items = entry == null ? Collections.singletonList(row) : (List<?>) row.get(entry);
            for (Object item : items) {
                Object[] values = new Object[paths.size()];
                int i = 0;
                for (String path : paths) {
                    boolean inEntry = entry != null && path.startsWith(entry + ".");
                    values[i++] = inEntry ? read(item, path.substring(entry.length() + 1)) : read(row, path);
                }
                rows.add(values);
            }
        }
        DataSet dataSet = LocalDataSet.of(new ArrayList<>(paths), rows);
        for (String condition : conditions) {
            dataSet = dataSet.filter(condition);
        }
        if (ordered) {
            dataSet = dataSet.orderBy(new String[] { orderBys });
        }
        return dataSet.select(fields);
    }

    private static Object read(Object node, String path) {
        for (String key : path.split("\\.")) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node instanceof Map ? ((Map<?, ?>) node).get("id") : node;
    }
}
