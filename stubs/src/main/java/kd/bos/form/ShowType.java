// Stand-in for the platform: the ShowType values.
package kd.bos.form;

public enum ShowType {
    Modal, NewTabPage, MainNewTabPage
}
