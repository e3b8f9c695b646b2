// Stand-in for the platform: the parent reference of a tree basedata, with its long-number delimiter.
package kd.bos.entity.property;

public class ParentBasedataProp extends BasedataProp {
    private String longNumberDLM = ".";

    public String getLongNumberDLM() {
        return longNumberDLM;
    }

    public void setLongNumberDLM(String longNumberDLM) {
        this.longNumberDLM = longNumberDLM;
    }
}
