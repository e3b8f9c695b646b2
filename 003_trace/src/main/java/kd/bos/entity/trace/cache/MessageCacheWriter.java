package kd.bos.entity.trace.cache;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives the message packages the trace writers send and keeps them in sent order.
 */
public class MessageCacheWriter {

    private static final List<MessagePackage> PACKAGES = new CopyOnWriteArrayList<>();

    private MessageCacheWriter() {
    }

    public static void put(MessagePackage messagePackage) {
        PACKAGES.add(messagePackage);
    }

    public static List<MessagePackage> getPackages() {
        return PACKAGES;
    }
}
