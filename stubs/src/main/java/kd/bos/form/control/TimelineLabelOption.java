// Stand-in for the platform: the label of a timeline item.
package kd.bos.form.control;

public class TimelineLabelOption {
}
