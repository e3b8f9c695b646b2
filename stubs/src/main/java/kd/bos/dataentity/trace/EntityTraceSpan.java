// Stand-in for the platform: an open trace span; closing it records its cost.
package kd.bos.dataentity.trace;

public interface EntityTraceSpan extends EntityTraceSpanInfo, AutoCloseable {
    void addTag(String key, String value);

    void addLocaleTag(String key, Object value);

    @Override
    void close();
}
