// Stand-in host (not platform API): the data model of an open page: a DynamicObject of the form's entity; setValue tells the plug-ins (propertyChanged) unless between beginInit and endInit.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.time.DateUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;

public class HostModel implements IDataModel {
    private final DynamicObject data;
    private final HostView view;
    private int initDepth;
    /** 每个分录的当前行 */
    private final Map<String, Integer> currentRows = new HashMap<>();

    public HostModel(DynamicObject data, HostView view) {
        this.data = data;
        this.view = view;
    }

    /** 平台新建单据数据（createNewData）：主组织取当前组织，单据日期取当天，下拉字段取元数据的默认值，不触发值改变 */
    public static DynamicObject newData(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        DynamicObject data = new DynamicObject(type);
        if (type.getMainOrg() != null) {
            data.set(type.getMainOrg(), RequestContext.get().getOrgId());
        }
        if (type.getProperty("billdate") != null) {
            data.set("billdate", DateUtils.truncate(new Date(), Calendar.DATE));
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof ComboProp && ((ComboProp) p).getDefValue() != null) {
                data.set(p.getName(), ((ComboProp) p).getDefValue());
            }
        }
        return data;
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * includeEntry is ignored here: the one in-memory object, entries included, is returned either
     * way. On the platform, passing true is how a caller asks for the entry rows to be included.
     */
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    /** 字段所在的分录（表头字段为 null）；没有这个字段时按平台抛错 */
    String entryOf(String key) {
        DynamicObjectType type = data.getDataEntityType();
        String base = key.endsWith("_id") ? key.substring(0, key.length() - 3) : key;
        if (type.getProperty(key) != null || type.getProperty(base) != null) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if ("entry".equals(dp.getType()) && (dp.getItemType().getProperty(key) != null || dp.getItemType().getProperty(base) != null)) {
                return dp.getName();
            }
        }
        throw new IllegalArgumentException("entity '" + type.getName() + "' has no field '" + key + "'");
    }

    private DynamicObject owner(String key, int rowIndex) {
        String entry = entryOf(key);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int row = rowIndex >= 0 ? rowIndex : currentRows.getOrDefault(entry, 0);
        if (row >= rows.size()) {
            throw new IndexOutOfBoundsException("entry '" + entry + "' has no row " + row + " (" + rows.size() + " rows)");
        }
        return rows.get(row);
    }

    public Object getValue(String key) {
        return getValue(key, -1);
    }

    public Object getValue(String key, int rowIndex) {
        String entry = entryOf(key);
        if (entry != null && (rowIndex < 0 ? getEntryEntity(entry).isEmpty() : rowIndex >= getEntryEntity(entry).size())) {
            // 分录没有行（没有当前行）或没有该行时取值为空
            return null;
        }
        return owner(key, rowIndex).get(key);
    }

    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    public void setValue(String key, Object value, int rowIndex) {
        DynamicObject owner = owner(key, rowIndex);
        Object oldValue = owner.get(key);
        owner.set(key, value);
        Object newValue = owner.get(key);
        if (initDepth > 0 || same(oldValue, newValue)) {
            return;
        }
        String entry = entryOf(key);
        int row = entry == null ? 0 : getEntryEntity(entry).indexOf(owner);
        IDataEntityProperty property = owner.getDataEntityType().getProperty(key);
        if (property == null) {
            property = owner.getDataEntityType().getProperty(key.substring(0, key.length() - 3));
        }
        view.firePropertyChanged(new PropertyChangedArgs(property, new ChangeData[]{new ChangeData(row, oldValue, newValue)}));
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        return Objects.equals(a, b);
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        int index = rows.size() - 1;
        currentRows.put(entryKey, index);
        return index;
    }

    public int createNewEntryRow(String entryKey, int rowIndex, DynamicObject rowData) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = rowData != null ? rowData : new DynamicObject(rows.getDynamicObjectType());
        int index = Math.min(Math.max(rowIndex, 0), rows.size());
        rows.add(index, row);
        renumber(rows);
        currentRows.put(entryKey, index);
        return index;
    }

    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] indexes = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            indexes[i] = createNewEntryRow(entryKey);
        }
        return indexes;
    }

    public void deleteEntryRow(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.remove(rowIndex);
        renumber(rows);
    }

    public void deleteEntryRows(String entryKey, int[] rowIndexs) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexs.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            rows.remove(sorted[i]);
        }
        renumber(rows);
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    private static void renumber(DynamicObjectCollection rows) {
        if (rows.getDynamicObjectType().getProperty("seq") == null) {
            return;
        }
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    public void beginInit() {
        initDepth++;
    }

    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    /** host: the entry's current (focused) row */
    public void setCurrentRow(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }
}
