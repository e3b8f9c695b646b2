// Stand-in for the platform: a trace configuration (realtime or background).
package kd.bos.dataentity.trace;

public class EntityTraceConfig {
    private final boolean realtime;
    private final boolean printStackTrace;

    public EntityTraceConfig(boolean realtime, boolean printStackTrace) {
        this.realtime = realtime;
        this.printStackTrace = printStackTrace;
    }

    public boolean isRealtime() {
        return realtime;
    }

    public boolean isPrintStackTrace() {
        return printStackTrace;
    }
}
