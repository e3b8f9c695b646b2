// Stand-in for the platform: entity types by number, from the same metadata files as the forms.
package kd.bos.entity;

import kd.bos.stub.FormMetadata;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String number) {
        return FormMetadata.get(number).getEntityType();
    }
}
