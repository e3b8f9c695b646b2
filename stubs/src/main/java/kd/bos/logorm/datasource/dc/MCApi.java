// Stand-in for the platform: the management center's switches, from settings.
package kd.bos.logorm.datasource.dc;

import kd.bos.stub.Settings;

public class MCApi {
    public static MCApi create() {
        return new MCApi();
    }

    public boolean enableElastic(String tenantId, String accountId) {
        return Settings.getBoolean("elastic.enable");
    }
}
