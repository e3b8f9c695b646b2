// Stand-in for the platform: an option of a timeline item: its caption and key.
package kd.bos.form.control;

import kd.bos.dataentity.entity.LocaleString;

public class TimelineOptionKey {
    private final LocaleString name;
    private final String key;

    public TimelineOptionKey(LocaleString name, String key) {
        this.name = name;
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public String getKey() {
        return key;
    }
}
