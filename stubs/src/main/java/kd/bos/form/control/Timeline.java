// Stand-in for the platform: a timeline with its options and listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TimelineListener;

public class Timeline extends Control {
    private List<TimelineOption> options = new ArrayList<>();

    public Timeline(String key) {
        super(key);
    }

    public void addTimelineListener(TimelineListener listener) {
        addListener(TimelineListener.class, listener);
    }

    public List<TimelineOption> getClientTimelineOptions() {
        return options;
    }

    public void setClientTimelineOptions(List<TimelineOption> options) {
        this.options = options;
    }

    public void optionClick(String optionKey) {
        for (TimelineListener l : getListeners(TimelineListener.class)) {
            l.optionClick(new TimelineOptionClickArg(optionKey));
        }
    }
}
