// Stand-in for the platform: system parameters, from settings.
package kd.bos.servicehelper.parameter;

import kd.bos.stub.Settings;

public final class SystemParamServiceHelper {
    private SystemParamServiceHelper() {
    }

    public static boolean isShowStackTrace() {
        return Settings.getBoolean("system.showstacktrace");
    }
}
