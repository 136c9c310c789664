// Stand-in host (not platform API): the view of an open form or list page; keeps what it shows (messages, opened forms, visibility, control values, returned data) and hands the platform's events to the plug-in.
package kd.bos.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.CustomControl;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class HostView implements IFormView {
    private static int pageNo;
    /** the pages open in this run, by page id */
    private static final Map<String, HostView> PAGES = new LinkedHashMap<>();

    private final String pageId = "page" + (++pageNo);
    private final String entityId;
    private final FormShowParameter showParameter;
    private final HostPageCache pageCache = new HostPageCache();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    /** 控件键 -> 控件类名（Label、ComboEdit ...），表单布局文件 layout/<表单id> 中写明的，优先于按键名推断 */
    private final Map<String, String> controlTypes = new LinkedHashMap<>();
    private HostModel model;
    private AbstractFormPlugin plugin;

    // what the view showed
    private final JSONArray messages = new JSONArray();
    private final JSONArray forms = new JSONArray();
    private final JSONObject visible = new JSONObject(true);
    private final JSONObject enabled = new JSONObject(true);
    private final JSONObject rowEnabled = new JSONObject(true);
    private final JSONArray urls = new JSONArray();
    private final JSONArray operations = new JSONArray();
    private final List<String> pendingClientCallBacks = new ArrayList<>();
    private final List<ConfirmCallBackListener> confirms = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private Object returnData;
    private boolean returned;
    private boolean closed;
    private boolean loading;

    public HostView(String entityId, FormShowParameter showParameter) {
        this.entityId = entityId;
        this.showParameter = showParameter;
        PAGES.put(pageId, this);
        readLayout();
    }

    /** 表单布局文件 layout/<表单id>（可无）：每行 "控件键 控件类名"，# 起注释 */
    private void readLayout() {
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("layout/" + entityId);
        if (in == null) {
            return;
        }
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                String[] parts = line.replaceAll("#.*", "").trim().split("\\s+");
                if (parts.length == 2) {
                    controlTypes.put(parts[0], parts[1]);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** host: forget the pages of the last run */
    public static void clearPages() {
        PAGES.clear();
    }

    /** host: attach the model and the plug-in */
    public void init(DynamicObject data, AbstractFormPlugin plugin) {
        this.model = new HostModel(data, this);
        this.plugin = plugin;
        plugin.setView(this);
    }

    public String getPageId() {
        return pageId;
    }

    public String getEntityId() {
        return entityId;
    }

    public IDataModel getModel() {
        return model;
    }

    public IFormView getView(String pageId) {
        return PAGES.get(pageId);
    }

    public HostModel getHostModel() {
        return model;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    /**
     * 控件的类：表单布局文件写明的，否则 billlistap 为列表，分录为表格，tab 开头为页签，含 labe 为标签，
     * 下拉字段为 ComboEdit，文本字段为 TextEdit，其他字段为 FieldEdit，其余为自定义控件。
     */
    private Control createControl(String key) {
        String type = controlTypes.get(key);
        if (type == null) {
            type = guessType(key);
        }
        switch (type) {
            case "BillList":
                return new BillList(key, this, showParameter instanceof ListShowParameter
                        ? ((ListShowParameter) showParameter).getBillFormId() : entityId);
            case "EntryGrid":
                return new EntryGrid(key, this);
            case "Tab":
                return new Tab(key, this);
            case "Label":
                return new Label(key, this);
            case "ComboEdit":
                return new ComboEdit(key, this);
            case "TextEdit":
                return new TextEdit(key, this);
            case "FieldEdit":
                return new FieldEdit(key, this);
            case "CustomControl":
                return new CustomControl(key, this);
            default:
                return new Control(key, this);
        }
    }

    private String guessType(String key) {
        if ("billlistap".equals(key)) {
            return "BillList";
        }
        IDataEntityProperty p = new FieldEdit(key, this).getProperty();
        if (p instanceof DynamicProperty) {
            String fieldType = ((DynamicProperty) p).getType();
            return "entry".equals(fieldType) ? "EntryGrid" : "combo".equals(fieldType) ? "ComboEdit"
                    : "text".equals(fieldType) || "multilang".equals(fieldType) ? "TextEdit" : "FieldEdit";
        }
        if (key.startsWith("tab")) {
            return "Tab";
        }
        if (key.contains("labe")) {
            return "Label";
        }
        return "CustomControl";
    }

    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    public void setEnable(Boolean value, int rowIndex, String... keys) {
        for (String key : keys) {
            JSONObject rows = rowEnabled.getJSONObject(key);
            if (rows == null) {
                rows = new JSONObject(true);
                rowEnabled.put(key, rows);
            }
            rows.put(String.valueOf(rowIndex), value);
        }
    }

    // 内存中的模型即视图的数据，刷新无事可做
    public void updateView() {
    }

    public void updateView(String key) {
    }

    public void updateView(String key, int rowIndex) {
    }

    private JSONObject message(String type, String text) {
        JSONObject m = new JSONObject(true);
        m.put("type", type);
        m.put("text", text);
        messages.add(m);
        return m;
    }

    public void showMessage(String message) {
        message("message", message);
    }

    /**
     * The message type argument is ignored here, so the call is recorded only as a plain "message"
     * entry with its detail; the platform's view uses the type to choose the kind of message box.
     */
    public void showMessage(String message, String detail, MessageTypes type) {
        message("message", message).put("detail", detail);
    }

    public void showTipNotification(String message) {
        message("tip", message);
    }

    /**
     * The delay is ignored and the tip is only recorded, whereas the platform's view keeps the
     * notification on screen for that delay.
     */
    public void showTipNotification(String message, int delay) {
        message("tip", message);
    }

    public void showErrorNotification(String message) {
        message("error", message);
    }

    public void showSuccessNotification(String message) {
        message("success", message);
    }

    /**
     * As with tips, the delay is dropped here and the success notice is only recorded.
     */
    public void showSuccessNotification(String message, int delay) {
        message("success", message);
    }

    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, detail, options, type, listener, null);
    }

    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener, Map<Integer, String> btnNames) {
        JSONObject m = message("confirm", message);
        m.put("detail", detail);
        m.put("options", options.name());
        if (listener != null) {
            m.put("callBackId", listener.getCallBackId());
            confirms.add(listener);
        }
        if (btnNames != null) {
            m.put("buttons", HostJson.toJson(btnNames));
        }
    }

    public void showForm(FormShowParameter parameter) {
        JSONObject f = new JSONObject(true);
        f.put("formId", parameter.getFormId());
        if (parameter instanceof ListShowParameter) {
            ListShowParameter list = (ListShowParameter) parameter;
            f.put("billFormId", list.getBillFormId());
            f.put("lookUp", list.isLookUp());
            f.put("filters", HostJson.toJson(list.getListFilterParameter().getQFilters()));
        }
        if (parameter instanceof BillShowParameter) {
            BillShowParameter bill = (BillShowParameter) parameter;
            f.put("pkId", HostJson.toJson(bill.getPkId()));
            f.put("status", HostJson.toJson(bill.getStatus()));
        }
        f.put("caption", parameter.getCaption());
        f.put("showType", HostJson.toJson(parameter.getOpenStyle().getShowType()));
        f.put("customParams", HostJson.toJson(parameter.getCustomParams()));
        if (parameter.getCloseCallBack() != null) {
            f.put("closeCallBack", parameter.getCloseCallBack().getActionId());
        }
        forms.add(f);
        shownForms.add(parameter);
    }

    /**
     * Only a flag is set and the message text is dropped, whereas the platform's view shows a
     * loading mask with that text.
     */
    public void showLoading(LocaleString message) {
        loading = true;
    }

    public void hideLoading() {
        loading = false;
    }

    public void openUrl(String url) {
        urls.add(url);
    }

    /**
     * The delay is ignored: the name is only queued until the host calls deliverClientCallBacks.
     */
    public void addClientCallBack(String name, int delay) {
        pendingClientCallBacks.add(name);
    }

    /** 平台的操作：先 beforeDoOperation，save/submit/audit/delete 作用于模型的数据，再 afterDoOperation */
    public void invokeOperation(String operateKey) {
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new FormOperate(operateKey));
        plugin.beforeDoOperation(before);
        JSONObject op = new JSONObject(true);
        op.put("operateKey", operateKey);
        operations.add(op);
        if (before.isCancel()) {
            op.put("cancel", true);
            return;
        }
        if ("save".equals(operateKey) || "submit".equals(operateKey) || "audit".equals(operateKey) || "delete".equals(operateKey)) {
            OperationResult result = OperationServiceHelper.executeOperate(operateKey, entityId,
                    new DynamicObject[]{model.getDataEntity()}, OperateOption.create());
            op.put("success", result.isSuccess());
        }
        plugin.afterDoOperation(new AfterDoOperationEventArgs(this));
    }

    public void returnDataToParent(Object data) {
        this.returnData = data;
        this.returned = true;
    }

    public void close() {
        closed = true;
    }

    // ---- host side

    void firePropertyChanged(PropertyChangedArgs e) {
        if (plugin != null) {
            plugin.propertyChanged(e);
        }
    }

    /** host: delivers the client callbacks asked for so far (the page calls back after its delay) */
    public void deliverClientCallBacks() {
        while (!pendingClientCallBacks.isEmpty()) {
            plugin.clientCallBack(new ClientCallBackEvent(this, pendingClientCallBacks.remove(0)));
        }
    }

    /** host: the last confirm box shown with that callback id (any id when null), or null */
    public ConfirmCallBackListener confirm(String callBackId) {
        for (int i = confirms.size() - 1; i >= 0; i--) {
            if (callBackId == null || callBackId.equals(confirms.get(i).getCallBackId())) {
                return confirms.get(i);
            }
        }
        return null;
    }

    /** host: the last form opened with a close callback of that action id (any when null), or null */
    public FormShowParameter formWithCallBack(String actionId) {
        for (int i = shownForms.size() - 1; i >= 0; i--) {
            FormShowParameter p = shownForms.get(i);
            if (p.getCloseCallBack() != null && (actionId == null || actionId.equals(p.getCloseCallBack().getActionId()))) {
                return p;
            }
        }
        return null;
    }

    /** host: what the view showed, as JSON */
    public JSONObject record() {
        JSONObject r = new JSONObject(true);
        r.put("formId", entityId);
        r.put("messages", messages);
        r.put("forms", forms);
        r.put("visible", visible);
        r.put("enabled", enabled);
        r.put("rowEnabled", rowEnabled);
        r.put("controls", controlsRecord());
        r.put("urls", urls);
        r.put("operations", operations);
        if (returned) {
            r.put("returnData", HostJson.toJson(returnData));
        }
        r.put("closed", closed);
        r.put("loading", loading);
        return r;
    }

    private JSONObject controlsRecord() {
        JSONObject all = new JSONObject(true);
        for (Control c : controls.values()) {
            JSONObject s = new JSONObject(true);
            if (c instanceof Label && ((Label) c).getText() != null) {
                s.put("text", ((Label) c).getText());
            }
            if (c instanceof FieldEdit && ((FieldEdit) c).getCaption() != null) {
                s.put("caption", ((FieldEdit) c).getCaption().getLocaleValue());
            }
            if (c instanceof ComboEdit && ((ComboEdit) c).getComboItems() != null) {
                JSONArray items = new JSONArray();
                for (ComboItem item : ((ComboEdit) c).getComboItems()) {
                    items.add(item.getValue());
                }
                s.put("comboItems", items);
            }
            if (c instanceof Tab && ((Tab) c).getCurrentTab() != null) {
                s.put("activeTab", ((Tab) c).getCurrentTab());
            }
            if (c instanceof EntryGrid && ((EntryGrid) c).getSelectRows().length > 0) {
                s.put("selectRows", ((EntryGrid) c).getSelectRows());
            }
            if (c instanceof CustomControl && !((CustomControl) c).getData().isEmpty()) {
                s.put("data", HostJson.toJson(((CustomControl) c).getData()));
            }
            if (!s.isEmpty()) {
                all.put(c.getKey(), s);
            }
        }
        return all;
    }
}
