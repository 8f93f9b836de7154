// Stand-in for the host report platform's class of this name.
package kd.bos.entity.filter;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {
    private final MainEntityType mainType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType mainType, FilterCondition condition) {
        this.mainType = mainType;
        this.condition = condition;
    }

    /**
     * Both setters here drop their service, which the platform's builder uses while it builds
     * filters.
     */
    public void setTimeService(TimeService timeService) {
    }

    public void setUserService(UserService userService) {
    }

    /**
     * The ignoreError flag is never read here: a value that Long or BigDecimal cannot parse throws
     * NumberFormatException even when the flag is true.
     */
    public void buildFilter(boolean ignoreError) {
        qFilter = null;
        for (FilterCondition.FilterRow row : condition.filterRow) {
            QFilter filter = new QFilter(row.fieldName, row.compareType, convert(row.fieldName, row.value));
            qFilter = qFilter == null ? filter : qFilter.and(filter);
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    private Object convert(String fieldName, Object value) {
        DynamicObjectType type = mainType;
        DynamicProperty property = null;
        for (String key : fieldName.split("\\.")) {
            property = type == null ? null : type.getProperty(key);
            type = property instanceof DynamicComplexProperty ? ((DynamicComplexProperty) property).getComplexType() : null;
        }
        if (value == null || property == null) {
            return value;
        }
        String text = value.toString();
        if (property instanceof DecimalProp) {
            return new BigDecimal(text);
        }
        if (property instanceof BasedataProp || property instanceof LongProp || property instanceof IntegerProp) {
            return Long.valueOf(text);
        }
        return property instanceof BooleanProp ? (Object) Boolean.valueOf(text) : text;
    }
}
