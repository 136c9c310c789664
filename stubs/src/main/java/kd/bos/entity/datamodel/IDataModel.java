// Stand-in for the Kingdee Cosmic platform (kd.bos): the data model of a form (a DynamicObject of the form's entity), members this app calls only (kd.bos.host.HostModel is the in-memory one).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    Object getValue(String key);

    Object getValue(String key, int rowIndex);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int createNewEntryRow(String entryKey);

    /** 在 rowIndex 处插入一行（rowData 为 null 时是空行），返回行号 */
    int createNewEntryRow(String entryKey, int rowIndex, DynamicObject rowData);

    int[] batchCreateNewEntryRow(String entryKey, int rowCount);

    void deleteEntryRow(String entryKey, int rowIndex);

    void deleteEntryRows(String entryKey, int[] rowIndexs);

    void deleteEntryData(String entryKey);

    void beginInit();

    void endInit();

    /** 分录的当前（焦点）行 */
    int getEntryCurrentRowIndex(String entryKey);
}
