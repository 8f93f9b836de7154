// Stand-in for the host report platform's class of this name.
package kd.bos.entity.property;

public class BaseUnitqtyProp extends QtyProp {
}
