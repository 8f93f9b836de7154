// Stand-in for the host report platform's class of this name.
package kd.bos.algo;

/**
 * Hands out data-set builders.
 */
public class Algo {
    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }
}
