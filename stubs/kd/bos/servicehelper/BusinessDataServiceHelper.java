// Stand-in for the host report platform's class of this name.
package kd.bos.servicehelper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.HostData;

public class BusinessDataServiceHelper {
    public static DynamicObject loadSingle(Object pk, String entityName) {
        Map<String, Object> row = HostData.find(entityName, pk);
        return row == null ? null : new DynamicObject(row);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        // This stub does no caching and loads the row again through loadSingle on each call,
        // unlike the platform, which reads from its cache.
        return loadSingle(pk, entityName);
    }
}
