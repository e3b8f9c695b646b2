// Stand-in for the platform: a property of a data entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    IDataEntityType getParent();

    LocaleString getDisplayName();

    String getAlias();
}
