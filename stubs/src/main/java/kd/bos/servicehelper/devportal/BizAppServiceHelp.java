// Stand-in for the platform: the registered business apps, from the ORM store (bos_devportal_bizapp).
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.OrmStore;

public final class BizAppServiceHelp {
    private BizAppServiceHelp() {
    }

    public static DynamicObjectCollection getAllBizApps() {
        DynamicObjectCollection apps =
            new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("bos_devportal_bizapp"), null);
        apps.addAll(OrmStore.query("bos_devportal_bizapp", null, null));
        return apps;
    }

    public static String getAppIdByAppNumber(String number) {
        for (DynamicObject app : OrmStore.query("bos_devportal_bizapp", new QFilter[] {new QFilter("number", "=", number)}, null)) {
            return app.getString("id");
        }
        return null;
    }
}
