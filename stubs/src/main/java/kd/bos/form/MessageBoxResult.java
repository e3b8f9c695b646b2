// Stand-in for the platform: the MessageBoxResult values.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
