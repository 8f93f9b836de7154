// Stand-in for the host report platform's class of this name.
package kd.bos.algo;

public interface DataSet extends AutoCloseable {
    boolean hasNext();

    Row next();

    boolean isEmpty();

    RowMeta getRowMeta();

    DataSet select(String fields);

    DataSet filter(String condition);

    DataSet orderBy(String[] orderItems);

    DataSet addField(String expression, String alias);

    @Override
    void close();
}
