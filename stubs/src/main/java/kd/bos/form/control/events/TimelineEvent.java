// Stand-in for the platform: a timeline update.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TimelineEvent extends EventObject {
    public TimelineEvent(Object source) {
        super(source);
    }
}
