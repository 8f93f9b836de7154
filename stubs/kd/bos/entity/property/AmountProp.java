// Stand-in for the host report platform's class of this name.
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
    private String controlPropName;

    public String getControlPropName() {
        return controlPropName;
    }
}
