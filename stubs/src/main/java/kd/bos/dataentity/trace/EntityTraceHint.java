// Stand-in for the platform: a hint for a new span (here: do not link it to the APM chain).
package kd.bos.dataentity.trace;

public final class EntityTraceHint {
    private static final EntityTraceHint DIS_LINK_APM = new EntityTraceHint();

    private EntityTraceHint() {
    }

    public static EntityTraceHint getHintDisLinkAPM() {
        return DIS_LINK_APM;
    }
}
