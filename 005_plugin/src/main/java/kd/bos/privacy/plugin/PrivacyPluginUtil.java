package kd.bos.privacy.plugin;

import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.service.LicenseService;

/**
 * Helpers shared by the privacy plug-ins.
 */
public class PrivacyPluginUtil {

	private static final String PRIVACY_FEATURE = "privacy";

	private PrivacyPluginUtil() {
	}

	/**
	 * Asks the licence service whether the privacy feature is licensed.
	 */
	public static LicenseCheckResult getLicenseCheckResult() {
		return LicenseService.checkPerformGroup(PRIVACY_FEATURE);
	}
}
