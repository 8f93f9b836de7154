// Stand-in for the host report platform's class of this name.
package kd.bos.algo.datatype;

public class DateType extends DataType {
}
