// Stand-in for the platform: the registered business clouds, from the ORM store (bos_devportal_bizcloud).
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.OrmStore;

public final class BizCloudServiceHelp {
    private BizCloudServiceHelp() {
    }

    public static DynamicObjectCollection getAllBizClouds() {
        DynamicObjectCollection clouds =
            new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("bos_devportal_bizcloud"), null);
        clouds.addAll(OrmStore.query("bos_devportal_bizcloud", null, null));
        return clouds;
    }
}
