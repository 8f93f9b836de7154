// Stand-in for the host report platform's class of this name.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty {
    private boolean zeroShow;

    public boolean isZeroShow() {
        return zeroShow;
    }
}
