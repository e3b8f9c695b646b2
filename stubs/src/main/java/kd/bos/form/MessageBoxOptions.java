// Stand-in for the platform: the MessageBoxOptions values.
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel, YesNo
}
