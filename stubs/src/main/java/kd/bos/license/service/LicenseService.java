// Stand-in for the platform: the licence service; this installation holds no licence, so it always refuses.
package kd.bos.license.service;

import kd.bos.license.api.LicenseCheckResult;

public final class LicenseService {
    private LicenseService() {
    }

    public static LicenseCheckResult checkPerformGroup(String feature) {
        return new LicenseCheckResult(false, "未购买功能“" + feature + "”的许可，无法使用。");
    }
}
