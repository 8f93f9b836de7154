// Stand-in for the host report platform's class of this name.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.HostData;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return HostData.queryEntity(entityName, selectFields, filters, orderBys);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DataSet dataSet = HostData.queryEntity(entityName, selectFields, filters, null);
        if (!dataSet.hasNext()) {
            return null;
        }
        Row row = dataSet.next();
        RowMeta rowMeta = dataSet.getRowMeta();
        Map<String, Object> values = new LinkedHashMap<>();
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            values.put(rowMeta.getField(i).getName(), row.get(i));
        }
        return new DynamicObject(values);
    }
}
