// Stand-in for the host report platform's class of this name.
package kd.bos.algo.datatype;

public class DataType {
    public static final DataType StringType = new DataType();
    public static final DataType LongType = new DataType();
    public static final DataType BigDecimalType = new DataType();
    public static final DataType BooleanType = new DataType();

    protected DataType() {
    }
}
