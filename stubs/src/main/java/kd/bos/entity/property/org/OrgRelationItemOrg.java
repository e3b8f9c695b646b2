// Stand-in for the platform: the org field that an org relation names.
package kd.bos.entity.property.org;

public class OrgRelationItemOrg {
    private final String number;

    public OrgRelationItemOrg(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
