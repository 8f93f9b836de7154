// Stand-in for the host report platform's class of this name.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.db.HostData;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return HostData.queryEntity(entityName, selectFields, filters, orderBys);
    }
}
