// Stand-in for the platform: the type of a sub-entry's rows.
package kd.bos.entity;

public class SubEntryType extends EntryType {
    public SubEntryType(String name, String displayName) {
        super(name, displayName);
    }
}
