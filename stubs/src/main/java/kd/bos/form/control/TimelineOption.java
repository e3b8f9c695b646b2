// Stand-in for the platform: one item of a timeline.
package kd.bos.form.control;

import java.util.List;

public class TimelineOption {
    private final TimelineContentOption content;
    private List<TimelineOptionKey> optionKeys;

    /**
     * This stub drops the label; the platform keeps it.
     */
    public TimelineOption(TimelineLabelOption label, TimelineContentOption content) {
        this.content = content;
    }

    public TimelineContentOption getContent() {
        return content;
    }

    public List<TimelineOptionKey> getOptionKeys() {
        return optionKeys;
    }

    public void setOptionKeys(List<TimelineOptionKey> optionKeys) {
        this.optionKeys = optionKeys;
    }
}
