// Stand-in for the platform: a date-time field.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
}
