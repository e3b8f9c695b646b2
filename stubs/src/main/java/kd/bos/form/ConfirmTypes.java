// Stand-in for the platform: the ConfirmTypes values.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Delete, Save
}
