// Stand-in for the platform: the default-value provider of a model.
package kd.bos.entity.datamodel;

import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.property.OrgProp;

public interface IDefValueProvider {
    Object getOrgDefValue(IDataModel model, OrgProp orgProp, ChangeData changeData);
}
