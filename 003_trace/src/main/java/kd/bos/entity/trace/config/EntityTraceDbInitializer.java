package kd.bos.entity.trace.config;

/**
 * Names the log category of the entity trace configuration.
 */
public final class EntityTraceDbInitializer {

    private EntityTraceDbInitializer() {
    }
}
