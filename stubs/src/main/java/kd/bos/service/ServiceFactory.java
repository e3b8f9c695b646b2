// Stand-in for the platform: the lookup of platform services by interface.
package kd.bos.service;

import kd.bos.log.api.ILogService;
import kd.bos.stub.AppLogStore;

public final class ServiceFactory {
    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> type) {
        if (type == ILogService.class) {
            return type.cast(new AppLogStore());
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }
}
