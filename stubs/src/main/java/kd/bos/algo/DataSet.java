// Stand-in for the platform: a forward-only set of rows.
package kd.bos.algo;

public interface DataSet extends AutoCloseable {
    boolean hasNext();

    Row next();

    @Override
    void close();
}
