// Stand-in for the host report platform's class of this name.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {
    private boolean zeroShow;
    private int scale;

    public boolean isZeroShow() {
        return zeroShow;
    }

    public int getScale() {
        return scale;
    }
}
