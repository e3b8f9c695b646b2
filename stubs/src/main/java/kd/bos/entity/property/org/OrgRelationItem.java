// Stand-in for the platform: one org relation of an org field.
package kd.bos.entity.property.org;

public class OrgRelationItem {
    private final OrgRelationItemOrg org;

    public OrgRelationItem(OrgRelationItemOrg org) {
        this.org = org;
    }

    public OrgRelationItemOrg getOrg() {
        return org;
    }
}
