// Stand-in for the platform: a click on a timeline option.
package kd.bos.form.control;

public class TimelineOptionClickArg {
    private final String optionKey;

    public TimelineOptionClickArg(String optionKey) {
        this.optionKey = optionKey;
    }

    public String getOptionKey() {
        return optionKey;
    }
}
