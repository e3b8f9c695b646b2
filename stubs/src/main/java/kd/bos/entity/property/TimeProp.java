// Stand-in for the platform: a time field.
package kd.bos.entity.property;

public class TimeProp extends FieldProp {
}
