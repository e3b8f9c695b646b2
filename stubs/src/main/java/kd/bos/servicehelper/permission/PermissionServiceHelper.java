// Stand-in for the platform: permission checks; administrators are the setting admin.userids.
package kd.bos.servicehelper.permission;

import java.util.Arrays;

import kd.bos.permission.model.AdminType;
import kd.bos.stub.Settings;

public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    public static boolean isAdminUser(long userId, AdminType type) {
        return Arrays.stream(Settings.get("admin.userids").split(",")).map(String::trim).anyMatch(String.valueOf(userId)::equals);
    }
}
