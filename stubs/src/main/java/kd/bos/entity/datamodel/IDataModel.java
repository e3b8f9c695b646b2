// Stand-in for the platform: the data model of a form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    IDataEntityProperty getProperty(String name);

    MainEntityType getDataEntityType();

    Object getValue(String name);

    Object getValue(String name, int row);

    Object getValue(String name, int row, int parentRow);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int row);

    void setValue(String name, Object value, int row, int parentRow);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    int getEntryCurrentRowIndex(String entryKey);

    int getEntryRowCount(String entryKey);

    Object getService(Class<?> serviceClass);

    int insertEntryRow(String entryKey, int row);

    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    void deleteEntryData(String entryKey);

    void deleteEntryRow(String entryKey, int row);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);
}
