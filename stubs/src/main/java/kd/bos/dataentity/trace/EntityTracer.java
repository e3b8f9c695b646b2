// Stand-in for the platform: opens trace spans on a per-thread stack.
package kd.bos.dataentity.trace;

import kd.bos.stub.Settings;

public final class EntityTracer {
    private EntityTracer() {
    }

    public static boolean isRealtime() {
        return Settings.getBoolean("entitytrace.realtime");
    }

    public static EntityTraceSpan create(String type, String name, EntityTraceHint hint) {
        return EntityTraceSpanImpl.open(type, name);
    }
}
