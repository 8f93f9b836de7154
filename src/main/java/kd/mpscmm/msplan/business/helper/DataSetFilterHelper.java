/*
 * Narrows a data set by a saved filter condition, resolved against an entity type's fields.
 */
package kd.mpscmm.msplan.business.helper;

import kd.bos.algo.DataSet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;

/**
 * 数据集过滤
 */
public class DataSetFilterHelper {

    /**
     * The saved condition built into a QFilter against mainType and applied to the data set.
     */
    public static DataSet filterByFilterCondition(DataSet dataSet, FilterCondition filterCondition,
            MainEntityType mainType) {
        FilterBuilder fb = new FilterBuilder(mainType, filterCondition);
        // Both services are set before buildFilter, the step that turns the condition into a
        // QFilter.
        fb.setTimeService(new TimeService());
        fb.setUserService(new UserService());
        fb.buildFilter(false);
        QFilter filter = fb.getQFilter();
        // A condition that builds no filter leaves the data set as it is. Otherwise the QFilter's
        // string form is applied, so its field names must be fields of the data set.
        return filter == null ? dataSet : dataSet.filter(filter.toString());
    }
}
