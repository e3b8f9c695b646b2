// Stand-in for the platform: what listeners and writers read of a span.
package kd.bos.dataentity.trace;

import java.util.Map;

public interface EntityTraceSpanInfo {
    long getId();

    long getPId();

    String getType();

    String getName();

    EntityTraceSpanInfo getParent();

    boolean isRootSpan();

    long getStartTime();

    long getCost();

    Map<String, String> getTags();

    Map<String, Object> getLocaleTags();

    boolean isWriteTag();

    void setWriteTag(boolean writeTag);

    String buildSpanInfo();
}
