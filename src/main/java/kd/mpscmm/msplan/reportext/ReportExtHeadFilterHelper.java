/*
 * Narrows a report data set by the head filters set on the query.
 */
package kd.mpscmm.msplan.reportext;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;

/**
 * 报表扩展表头过滤
 */
public class ReportExtHeadFilterHelper {

    /**
     * Applies the head filters of the query, one after the other.
     */
    public static DataSet setHeadFilter(ReportQueryParam queryParam, DataSet dataSet) {
        List<QFilter> headFilters = queryParam.getFilter().getHeadFilters();
        // Without head filters the data set is returned unchanged.
        if (headFilters != null) {
            for (QFilter headFilter : headFilters) {
                // Each filter's string form runs on the previous result, so its field must be a
                // column of the data set.
                dataSet = dataSet.filter(headFilter.toString());
            }
        }
        return dataSet;
    }
}
