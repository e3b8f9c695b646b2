// Stand-in for the platform: the type of a basedata entity.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    private final String numberProperty;

    public BasedataEntityType(String name, String displayName, String numberProperty) {
        super(name, displayName);
        this.numberProperty = numberProperty;
    }

    public String getNumberProperty() {
        return numberProperty;
    }
}
