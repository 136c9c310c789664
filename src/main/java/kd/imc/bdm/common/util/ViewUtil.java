/*
 * Wraps form-view operations used by plugins: filling or filtering combo-box options, toggling
 * entry-row editability, pushing data into custom controls, and opening modal forms, list pickers
 * and confirm boxes. Each opener attaches a callback bound to the plugin, so the close event or
 * the answer comes back to that plugin under the given callback id. Shorter overloads delegate to
 * the fullest form, passing nulls or fixed defaults.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.CustomControl;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 页面操作：下拉框、弹窗、确认框、列表选择、自定义控件数据
 */
public class ViewUtil {

    private ViewUtil() {
    }

    /**
     * 设置下拉框的选项
     *
     * @param selectMap 显示名称 -> 值
     */
    public static void setDropDownViewData(AbstractFormPlugin plugin, String key, Map<String, String> selectMap) {
        // Options follow the map's iteration order, so a LinkedHashMap fixes the display order.
        // Map keys become captions and map values become option values.
        List<ComboItem> items = new ArrayList<>(selectMap.size());
        for (Map.Entry<String, String> entry : selectMap.entrySet()) {
            items.add(comboItem(entry.getValue(), new LocaleString(entry.getKey())));
        }
        // The key must name a combo-box control, because the result is assigned to ComboEdit.
        ComboEdit comboEdit = plugin.getView().getControl(key);
        // Replaces every option the control currently shows with this list.
        comboEdit.setComboItems(items);
    }

    private static ComboItem comboItem(String value, LocaleString caption) {
        ComboItem item = new ComboItem();
        item.setValue(value);
        item.setCaption(caption);
        return item;
    }

    /**
     * 下拉框只显示指定值的选项
     *
     * @param setDefault   是否同时给字段赋默认值
     * @param defaultValue 默认值
     */
    public static void showComboEditByKey(IFormView view, String key, Set<String> showKeys, boolean setDefault,
                                          String defaultValue) {
        // Starts from the options defined on the field's ComboProp, not from what the control
        // shows now. Repeated calls with different showKeys therefore do not narrow each other.
        ComboEdit comboEdit = view.getControl(key);
        List<ComboItem> items = new ArrayList<>();
        for (ValueMapItem mapItem : ((ComboProp) comboEdit.getProperty()).getComboItems()) {
            // A null showKeys keeps every option, and an empty set leaves the combo empty.
            // Example: field options A, B, C with showKeys {A, C} show A and C in their defined
            // order.
            if (showKeys == null || showKeys.contains(mapItem.getValue())) {
                items.add(comboItem(mapItem.getValue(), mapItem.getName()));
            }
        }
        comboEdit.setComboItems(items);
        if (setDefault) {
            // The default is written to the model even if it is not among the shown options.
            view.getModel().setValue(key, defaultValue);
        }
    }

    /**
     * 下拉框显示字段的全部选项
     */
    public static void showComboEditAll(IFormView view, String key, boolean setDefault, String defaultValue) {
        // Passing null as showKeys selects every defined option.
        showComboEditByKey(view, key, null, setDefault, defaultValue);
    }

    /**
     * 设置分录某行字段是否可编辑
     */
    public static void setEntryRowEnable(IFormView view, String key, boolean enable, int rowIndex) {
        // The platform call takes enable first, then the row index, then the field key.
        view.setEnable(enable, rowIndex, key);
    }

    /**
     * 把数据发给页面上的自定义控件
     */
    public static void bindDataToHtml(AbstractFormPlugin plugin, Map<String, ?> data, String controlKey) {
        bindDataToHtml(plugin.getView(), data, controlKey);
    }

    /**
     * 把数据发给指定页面上的自定义控件
     */
    public static void bindDataToHtml(AbstractFormPlugin plugin, Map<String, ?> data, String controlKey, String pageId) {
        IFormView view = plugin.getView();
        // Switches to another page's view only when pageId is non-empty and differs from the
        // plugin's own page. Otherwise the plugin's own view is used.
        if (pageId != null && !pageId.isEmpty() && !pageId.equals(view.getPageId())) {
            view = view.getView(pageId);
        }
        bindDataToHtml(view, data, controlKey);
    }

    private static void bindDataToHtml(IFormView view, Map<String, ?> data, String controlKey) {
        CustomControl control = view.getControl(controlKey);
        // The map is handed to the custom control as its data.
        control.setData(data);
    }

    /**
     * 以模态窗口打开表单，关闭时回调 callBackId
     */
    public static void openDialog(AbstractFormPlugin plugin, Map<String, ?> customParams, String formId, String callBackId) {
        // A null caption leaves the form's default caption.
        openDialog(plugin, null, customParams, formId, callBackId);
    }

    public static void openDialog(AbstractFormPlugin plugin, String caption, Map<String, ?> customParams, String formId,
                                  String callBackId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // Modal is always set here. openListPage, by contrast, changes the show type only when one
        // is given.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        if (caption != null) {
            parameter.setCaption(caption);
        }
        if (customParams != null) {
            // The custom parameters are copied into a new HashMap before being attached.
            parameter.setCustomParams(new HashMap<>(customParams));
        }
        if (callBackId != null) {
            // Without a callBackId, no close callback is registered and the plugin is not notified
            // when the form closes.
            parameter.setCloseCallBack(new CloseCallBack(plugin, callBackId));
        }
        plugin.getView().showForm(parameter);
    }

    /**
     * 打开选择列表，关闭时回调 callBackId
     */
    public static void openListPage(AbstractFormPlugin plugin, QFilter qFilter, String formId, String callBackId) {
        // Uses lookup mode and single selection, keeps the default show type, and sets no custom
        // parameters or caption.
        openListPage(plugin, qFilter, formId, callBackId, true, false, null, null, null);
    }

    /**
     * @param isLookUp      是否选择列表
     * @param isMultiSelect 是否可多选
     * @param showType      打开方式，为空时模态打开
     */
    public static void openListPage(AbstractFormPlugin plugin, QFilter qFilter, String formId, String callBackId,
                                    boolean isLookUp, boolean isMultiSelect, ShowType showType,
                                    Map<String, ?> customParams, String caption) {
        // The multi-select choice is fixed when the list parameter is created. Lookup mode is set
        // separately just after.
        ListShowParameter parameter = ShowFormHelper.createShowListForm(formId, isMultiSelect);
        parameter.setLookUp(isLookUp);
        // With a null showType, the open style prepared by createShowListForm is left as it is.
        if (showType != null) {
            parameter.getOpenStyle().setShowType(showType);
        }
        if (qFilter != null) {
            // The filter is appended to the list's existing filters instead of replacing them.
            parameter.getListFilterParameter().getQFilters().add(qFilter);
        }
        if (callBackId != null) {
            // Without a callBackId, the selection is not returned to the plugin through a close
            // callback.
            parameter.setCloseCallBack(new CloseCallBack(plugin, callBackId));
        }
        if (customParams != null) {
            parameter.setCustomParams(new HashMap<>(customParams));
        }
        if (caption != null) {
            parameter.setCaption(caption);
        }
        plugin.getView().showForm(parameter);
    }

    /**
     * 是/否确认框，结果回调 callBackId
     */
    public static void openNormalConfirm(AbstractFormPlugin plugin, String message, String callBackId) {
        // Shows Yes/No buttons with an empty detail. The answer reaches the plugin's confirm
        // callback under callBackId.
        plugin.getView().showConfirm(message, "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                new ConfirmCallBackListener(callBackId, plugin));
    }

    /**
     * 确定/取消确认框（自定义按钮文字），结果回调 callBackId
     */
    public static void openConfirm(String callBackId, String message, AbstractFormPlugin plugin, String cancelText,
                                   String okText) {
        // Delegates with an empty detail text.
        openConfirm(callBackId, message, plugin, cancelText, okText, "");
    }

    /**
     * @param detail 详细信息
     */
    public static void openConfirm(String callBackId, String message, AbstractFormPlugin plugin, String cancelText,
                                   String okText, String detail) {
        // Button captions are keyed by MessageBoxResult values, Cancel for cancelText and Yes for
        // okText, and are used with the OKCancel option set.
        Map<Integer, String> btnNames = new HashMap<>(2);
        btnNames.put(MessageBoxResult.Cancel.getValue(), cancelText);
        btnNames.put(MessageBoxResult.Yes.getValue(), okText);
        plugin.getView().showConfirm(message, detail, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener(callBackId, plugin), btnNames);
    }
}
