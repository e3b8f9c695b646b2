// Stand-in for the platform: a listener of a timeline.
package kd.bos.form.control.events;

import kd.bos.form.control.TimelineOptionClickArg;

public interface TimelineListener {
    void optionClick(TimelineOptionClickArg arg);

    void update(TimelineEvent evt);
}
