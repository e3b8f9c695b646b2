// Stand-in for the platform: an HTML control.
package kd.bos.form.control;

public class Html extends Control {
    private String conent;

    public Html(String key) {
        super(key);
    }

    public String getConent() {
        return conent;
    }

    public void setConent(String conent) {
        this.conent = conent;
    }
}
