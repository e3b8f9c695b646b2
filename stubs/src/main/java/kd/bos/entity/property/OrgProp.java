// Stand-in for the platform: an organization field with its org relations.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.org.OrgRelationItem;

public class OrgProp extends BasedataProp {
    private final List<OrgRelationItem> orgRelation = new ArrayList<>();

    public List<OrgRelationItem> getOrgRelation() {
        return orgRelation;
    }
}
