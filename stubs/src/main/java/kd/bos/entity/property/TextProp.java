// Stand-in for the platform: a text field with its maximum length.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    private int maxLenth;

    public int getMaxLenth() {
        return maxLenth;
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }
}
