// Stand-in for the platform: the type of a link entry's rows.
package kd.bos.entity;

public class LinkEntryType extends EntryType {
    public LinkEntryType(String name, String displayName) {
        super(name, displayName);
    }
}
