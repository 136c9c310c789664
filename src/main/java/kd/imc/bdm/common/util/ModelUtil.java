/*
 * Copies values from a DynamicObject into a form's data model: header fields plus same-named
 * entries in one method, header fields only in the other. Properties are matched by name against
 * the model's entity type; "id" is never copied, and a property is copied only when the model has
 * it and both sides agree on entry versus plain field. setModelAndEntryValueFromDynamicObject can
 * suppress change events around its writes and refreshes the view afterwards.
 */
package kd.imc.bdm.common.util;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 把动态对象的数据填到界面模型
 */
public class ModelUtil {

    /**
     * The primary key is skipped so the model keeps its own identity.
     */
    private static final String ID = "id";

    private ModelUtil() {
    }

    /**
     * 单据头与同名分录写入界面（分录按行重建）
     *
     * @param fireEvent 是否触发值改变事件
     */
    public static void setModelAndEntryValueFromDynamicObject(DynamicObject obj, AbstractFormPlugin plugin, boolean fireEvent) {
        IDataModel model = plugin.getView().getModel();
        DynamicObjectType modelType = model.getDataEntity().getDynamicObjectType();
        // Between beginInit and endInit, values are set without firing value-change events.
        if (!fireEvent) {
            model.beginInit();
        }
        try {
            for (IDataEntityProperty property : obj.getDynamicObjectType().getProperties()) {
                String name = property.getName();
                IDataEntityProperty modelProperty = modelType.getProperty(name);
                if (ID.equals(name) || modelProperty == null) {
                    continue;
                }
                if (property instanceof EntryProp) {
                    if (modelProperty instanceof EntryProp) {
                        fillEntry(model, name, obj, (EntryProp) modelProperty);
                    }
                } else if (!(modelProperty instanceof EntryProp)) {
                    model.setValue(name, obj.get(name));
                }
            }
        } finally {
            // In finally, so the model leaves init mode even when a setValue throws.
            if (!fireEvent) {
                model.endInit();
            }
        }
        // The view is refreshed in both modes, after init mode has ended.
        plugin.getView().updateView();
    }

    private static void fillEntry(IDataModel model, String entryKey, DynamicObject obj, EntryProp modelEntry) {
        DynamicObjectType rowType = modelEntry.getDynamicCollectionItemPropertyType();
        // Existing rows are deleted first, so the entry is rebuilt from the source; an empty
        // source entry leaves it empty.
        model.deleteEntryData(entryKey);
        for (DynamicObject row : obj.getDynamicObjectCollection(entryKey)) {
            int rowIndex = model.createNewEntryRow(entryKey);
            for (IDataEntityProperty field : row.getDynamicObjectType().getProperties()) {
                String name = field.getName();
                // Skips id, seq, nested entries and any field the model's entry row type lacks.
                if (ID.equals(name) || "seq".equals(name) || field instanceof EntryProp || rowType.getProperty(name) == null) {
                    continue;
                }
                // Each value goes into the row index just created, so source rows keep their
                // order.
                model.setValue(name, row.get(name), rowIndex);
            }
        }
    }

    /**
     * 单据头字段写入界面（不含分录与排除的字段）
     */
    public static void fillDynamicObject2View(DynamicObject obj, IFormView view, Set<String> excludeKeys) {
        // No beginInit here, so each setValue fires change events, and the view is not refreshed
        // by this method.
        DynamicObjectType modelType = view.getModel().getDataEntity().getDynamicObjectType();
        for (IDataEntityProperty property : obj.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            IDataEntityProperty modelProperty = modelType.getProperty(name);
            // excludeKeys must be non-null; entries on either side are skipped, so only header
            // fields are copied.
            if (ID.equals(name) || excludeKeys.contains(name) || property instanceof EntryProp
                    || modelProperty == null || modelProperty instanceof EntryProp) {
                continue;
            }
            view.getModel().setValue(name, obj.get(name));
        }
    }
}
