// Stand-in for the platform: a text of a timeline item.
package kd.bos.form.control;

import kd.bos.dataentity.entity.LocaleString;

public class TimelineText {
    private LocaleString text;
    private TimeLineStyle style;

    public LocaleString getText() {
        return text;
    }

    public void setText(LocaleString text) {
        this.text = text;
    }

    public void setStyle(TimeLineStyle style) {
        this.style = style;
    }
}
