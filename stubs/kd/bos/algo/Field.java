// Stand-in for the host report platform's class of this name.
package kd.bos.algo;

import kd.bos.algo.datatype.DataType;

public class Field {
    private final String name;
    private final DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }
}
