/*
 * Pads a report data set with the fields its extension model configures but the data lacks, as
 * columns of nulls.
 */
package kd.mpscmm.msplan.mservice.service.reportext;

import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 报表扩展模型服务
 */
public class ReportExtModelService {

    /**
     * One shared instance; it keeps no state between calls.
     */
    private static final ReportExtModelService INSTANCE = new ReportExtModelService();

    public static ReportExtModelService getInstance() {
        return INSTANCE;
    }

    /**
     * Model 0 leaves the data unchanged. Otherwise each configured field that the data lacks is added
     * empty, except base-data property fields (type "H"), which are read through their base data. A
     * field parameter that is no JSON throws.
     */
    public DataSet convertDataSet(DataSet dataSet, Long modelId) {
        // A null id counts the same as model 0.
        if (modelId == null || modelId == 0L) {
            return dataSet;
        }
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "msplan_reportextmodel");
        // Holds the field names already present. Because add returns false for a duplicate, a
        // field listed twice in the model is also added only once.
        Set<String> fields = new HashSet<>(16);
        RowMeta rowMeta = dataSet.getRowMeta();
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            fields.add(rowMeta.getField(i).getName());
        }
        for (DynamicObject entry : model.getDynamicObjectCollection("columnentryentity")) {
            JSONObject fieldParam = JSONObject.parseObject(entry.getString("fieldparam_tag"));
            String fieldType = fieldParam == null ? null : fieldParam.getString("fieldtype");
            // Entries with no parameter, no fieldtype or type H are skipped here, so such a field
            // stays missing from the data.
            if (fieldType != null && !"H".equals(fieldType) && fields.add(entry.getString("fieldnumber"))) {
                // The expression "null" gives the new column a null in every row. Each addField
                // returns a new data set, which is kept in dataSet.
                dataSet = dataSet.addField("null", entry.getString("fieldnumber"));
            }
        }
        return dataSet;
    }
}
