// Stand-in for the platform: why a business rule runs.
package kd.bos.entity.datamodel;

public enum RaiseEventType {
    Initialized, FieldChanged
}
