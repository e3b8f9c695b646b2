// Stand-in for the platform: the ISV of this installation, from the setting isv.id.
package kd.bos.servicehelper;

import kd.bos.stub.Settings;

public final class ISVServiceHelper {
    private ISVServiceHelper() {
    }

    public static ISVInfo getISVInfo() {
        return new ISVInfo(Settings.get("isv.id"));
    }

    public static final class ISVInfo {
        private final String id;

        ISVInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
