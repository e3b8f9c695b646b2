// Stand-in for the platform: a range edit over a start and an end time field.
package kd.bos.form.field;

public class TimeRangeEdit extends DateRangeEdit {
    public TimeRangeEdit(String key, String startDateFieldKey, String endDateFieldKey) {
        super(key, startDateFieldKey, endDateFieldKey);
    }
}
