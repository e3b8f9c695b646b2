// Stand-in for the platform: audit-log parameters, from settings.
package kd.bos.form.plugin.utils;

import kd.bos.stub.Settings;

public final class AduitLogParameterUtil {
    private AduitLogParameterUtil() {
    }

    public static int getMonitoringFieldMaxLength() {
        return Integer.parseInt(Settings.get("aduitlog.monitoring.field.maxlength").trim());
    }
}
