// Stand-in for the platform: a simple (non-collection) property.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
    int getPrivacyType();

    boolean isEncrypt();
}
