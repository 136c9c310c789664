// Stand-in host (not platform API): plays the platform's part for one scenario: loads its data, opens a form or list with its plug-in and fires its events, or calls a service; prints what happened as JSON.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.imc.bdm.common.util.MqPublishUtils;

/**
 * Scenario keys: context {userId, orgId, userName, tenantId}; data {entity: [rows]}; form {id, plugin, pk, params,
 * list, selected}; events [{event, ...}]; call {class, method, args}; servers [names]; serverData {name: data};
 * "${today}" in the text becomes the run's date (yyyy-MM-dd).
 * Result keys: view, model, errors (of events), return or error (of the call), saved and deleted {entity: [rows]},
 * servers {name: what a stand-in server was sent}.
 */
public class HostRunner {
    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: HostRunner <scenario.json>");
            System.exit(2);
        }
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        JSONObject result = run(text);
        System.out.println(JSON.toJSONString(result, SerializerFeature.PrettyFormat,
                SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect));
    }

    public static JSONObject run(String scenarioText) {
        JSONObject raw = parse(scenarioText);
        List<StubServer> started = new ArrayList<>();
        try {
            String text = scenarioText.replace("${today}", new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()));
            JSONArray servers = raw.getJSONArray("servers");
            if (servers != null) {
                for (int i = servers.size() - 1; i >= 0; i--) {
                    String name = servers.getString(i);
                    StubServer server = (StubServer) newInstance(ServiceInvoker.load(name.contains(".") ? name : "kd.bos.host." + name));
                    String url = server.start();
                    started.add(server);
                    System.err.println("[host] stand-in server " + name + " at " + url);
                    text = text.replace("${stub:" + name + "}", url);
                    if (i == 0) {
                        text = text.replace("${stub}", url);
                    }
                }
                JSONObject serverData = parse(text).getJSONObject("serverData");
                for (int i = 0; serverData != null && i < servers.size(); i++) {
                    if (serverData.containsKey(servers.getString(i))) {
                        started.get(servers.size() - 1 - i).load(serverData.getJSONObject(servers.getString(i)));
                    }
                }
            }
            JSONObject result = run(parse(text));
            JSONObject sent = new JSONObject(true);
            for (StubServer server : started) {
                if (server.received() != null) {
                    sent.put(server.getClass().getSimpleName(), server.received());
                }
            }
            if (!sent.isEmpty()) {
                result.put("servers", sent);
            }
            return result;
        } finally {
            for (StubServer server : started) {
                server.stop();
            }
        }
    }

    private static JSONObject parse(String text) {
        return JSON.parseObject(text, Feature.OrderedField);
    }

    private static JSONObject run(JSONObject scenario) {
        DataStore.clear();
        BotpLinks.clear();
        HostView.clearPages();
        JSONObject context = scenario.containsKey("context") ? scenario.getJSONObject("context") : new JSONObject();
        RequestContext rc = RequestContext.get();
        rc.setUserId(context.getLongValue("userId"));
        rc.setOrgId(context.getLongValue("orgId"));
        rc.setUserName(context.containsKey("userName") ? context.getString("userName") : "");
        rc.setTenantId(context.containsKey("tenantId") ? context.getString("tenantId") : "");
        rc.setRequestId("request0");
        JSONObject data = scenario.getJSONObject("data");
        if (data != null) {
            DataStore.load(data);
        }
        JSONObject result = new JSONObject(true);
        if (scenario.containsKey("form")) {
            runForm(scenario.getJSONObject("form"), scenario.getJSONArray("events"), result);
        }
        if (scenario.containsKey("call")) {
            runCall(scenario.getJSONObject("call"), data, result);
        }
        // calls [call, ...]: several service calls in order, each result under "calls"
        if (scenario.containsKey("calls")) {
            JSONArray calls = new JSONArray();
            for (Object call : scenario.getJSONArray("calls")) {
                JSONObject one = new JSONObject(true);
                runCall((JSONObject) call, data, one);
                calls.add(one);
            }
            result.put("calls", calls);
        }
        JSONObject saved = new JSONObject(true);
        JSONObject deleted = new JSONObject(true);
        for (Object o : DataStore.log()) {
            JSONObject change = (JSONObject) o;
            JSONObject target = "delete".equals(change.getString("action")) ? deleted : saved;
            JSONArray rows = target.getJSONArray(change.getString("entity"));
            if (rows == null) {
                rows = new JSONArray();
                target.put(change.getString("entity"), rows);
            }
            rows.add(change.get("row"));
        }
        result.put("saved", saved);
        result.put("deleted", deleted);
        return result;
    }

    // ---------------------------------------------------------------- form

    private static void runForm(JSONObject form, JSONArray events, JSONObject result) {
        String formId = form.getString("id");
        boolean list = form.getBooleanValue("list");
        Object pk = form.get("pk");
        FormShowParameter parameter;
        if (list) {
            ListShowParameter p = new ListShowParameter();
            p.setBillFormId(formId);
            parameter = p;
        } else if (pk != null) {
            BillShowParameter p = new BillShowParameter();
            p.setPkId(pk);
            p.setStatus(OperationStatus.EDIT);
            parameter = p;
        } else {
            parameter = new FormShowParameter();
        }
        parameter.setFormId(formId);
        JSONObject params = form.getJSONObject("params");
        if (params != null) {
            parameter.setCustomParams(params);
        }
        DynamicObject data;
        if (pk != null && !list) {
            data = DataStore.find(formId, pk);
            if (data == null) {
                throw new IllegalArgumentException("form " + formId + ": no row with pk " + pk + " in the scenario data");
            }
        } else {
            data = HostModel.newData(formId);
        }
        HostView view = new HostView(formId, parameter);
        AbstractFormPlugin plugin = (AbstractFormPlugin) newInstance(ServiceInvoker.load(form.getString("plugin")));
        view.init(data, plugin);
        if (list) {
            BillList billList = view.getControl("billlistap");
            JSONArray selected = form.getJSONArray("selected");
            if (selected != null) {
                for (Object s : selected) {
                    billList.getSelectedRows().add(new ListSelectedRow(s));
                }
            }
        }
        JSONArray errors = new JSONArray();
        if (open(view, plugin, pk == null && !list, errors) && events != null) {
            for (int i = 0; i < events.size(); i++) {
                JSONObject event = events.getJSONObject(i);
                try {
                    RequestContext.get().setRequestId("request" + (i + 1));
                    fire(view, plugin, event);
                    view.deliverClientCallBacks();
                } catch (RuntimeException e) {
                    errors.add(error(e, i, event.getString("event")));
                }
                MqPublishUtils.deliverPublished();
            }
        }
        result.put("view", view.record());
        result.put("model", DataStore.toJson(view.getHostModel().getDataEntity()));
        result.put("errors", errors);
    }

    /** the platform's opening events; false when one failed */
    private static boolean open(HostView view, AbstractFormPlugin plugin, boolean newData, JSONArray errors) {
        String step = "preOpenForm";
        try {
            plugin.preOpenForm(new PreOpenFormEventArgs(view.getFormShowParameter()));
            step = "registerListener";
            plugin.registerListener(new EventObject(view));
            if (newData) {
                step = "afterCreateNewData";
                plugin.afterCreateNewData(new EventObject(view.getModel()));
            }
            step = "afterBindData";
            plugin.afterBindData(new EventObject(view));
            view.deliverClientCallBacks();
            return true;
        } catch (RuntimeException e) {
            errors.add(error(e, -1, step));
            return false;
        } finally {
            MqPublishUtils.deliverPublished();
        }
    }

    private static void fire(HostView view, AbstractFormPlugin plugin, JSONObject e) {
        String key = e.getString("key");
        switch (e.getString("event")) {
            case "propertyChanged":
                if (e.containsKey("row")) {
                    // editing a cell makes its row the entry's current row, as a user clicking into it
                    view.getHostModel().setCurrentRow(view.getHostModel().entryOf(key), e.getIntValue("row"));
                }
                view.getModel().setValue(key, e.get("value"), e.containsKey("row") ? e.getIntValue("row") : -1);
                break;
            case "beforeItemClick":
                plugin.beforeItemClick(new BeforeItemClickEvent(control(view, e), key));
                break;
            case "itemClick":
                plugin.beforeItemClick(new BeforeItemClickEvent(control(view, e), key));
                plugin.itemClick(new ItemClickEvent(control(view, e), key));
                if (e.getString("operationKey") != null) {
                    view.invokeOperation(e.getString("operationKey"));
                }
                break;
            case "click": {
                Control control = view.getControl(key);
                EventObject evt = new EventObject(control);
                for (ClickListener l : control.getClickListeners()) {
                    l.click(evt);
                }
                break;
            }
            case "upload": {
                String url;
                try (InputStream in = Files.newInputStream(Paths.get(e.getString("file")))) {
                    url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                            .saveAsUrl(Paths.get(e.getString("file")).getFileName().toString(), in, 5000);
                } catch (IOException ex) {
                    throw new UncheckedIOException(ex);
                }
                for (UploadListener l : view.getControl(key).getUploadListeners()) {
                    l.afterUpload(new UploadEvent(view.getControl(key), new Object[]{url}));
                }
                break;
            }
            case "customEvent": {
                Object args = e.get("eventArgs");
                String argText = args == null || args instanceof String ? (String) args : JSON.toJSONString(args);
                plugin.customEvent(new CustomEventArgs(view.getControl(key), e.getString("eventName"), argText));
                break;
            }
            case "closedCallBack": {
                FormShowParameter opened = view.formWithCallBack(e.getString("actionId"));
                String actionId = opened == null ? e.getString("actionId") : opened.getCloseCallBack().getActionId();
                Object returnData = e.containsKey("selectedRows") ? rows(e.getJSONArray("selectedRows")) : e.get("returnData");
                receiver(opened == null ? null : opened.getCloseCallBack().getPlugin(), plugin)
                        .closedCallBack(new ClosedCallBackEvent(view, actionId, returnData));
                break;
            }
            case "confirmCallBack": {
                ConfirmCallBackListener confirm = view.confirm(e.getString("callBackId"));
                MessageBoxResult r = MessageBoxResult.valueOf(e.containsKey("result") ? e.getString("result") : "Yes");
                receiver(confirm == null ? null : confirm.getPlugin(), plugin)
                        .confirmCallBack(new MessageBoxClosedEvent(view, confirm == null ? e.getString("callBackId") : confirm.getCallBackId(), r));
                break;
            }
            case "afterF7Select":
                plugin.afterF7Select(new AfterF7SelectEvent(view.getControl(key), rows(e.getJSONArray("selected"))));
                break;
            case "hyperLinkClick":
                plugin.hyperLinkClick(new HyperLinkClickEvent(view.getControl(key)));
                break;
            case "selectRows": {
                EntryGrid grid = view.getControl(key);
                int[] rows = e.getObject("rows", int[].class);
                grid.selectRows(rows);
                if (rows.length > 0) {
                    view.getHostModel().setCurrentRow(key, rows[0]);
                }
                break;
            }
            case "doOperation":
                view.invokeOperation(key);
                break;
            case "beforeDoOperation":
                plugin.beforeDoOperation(new BeforeDoOperationEventArgs(view));
                break;
            case "afterDoOperation":
                plugin.afterDoOperation(new AfterDoOperationEventArgs(view));
                break;
            case "setFilter": {
                List<kd.bos.orm.query.QFilter> filters = new ArrayList<>();
                for (Object f : e.getJSONArray("filters")) {
                    JSONArray condition = (JSONArray) f;
                    filters.add(new kd.bos.orm.query.QFilter(condition.getString(0), condition.getString(1), condition.get(2)));
                }
                ((kd.bos.list.plugin.AbstractListPlugin) plugin).setFilter(new kd.bos.form.events.SetFilterEvent(view, filters));
                break;
            }
            case "clientCallBack":
                plugin.clientCallBack(new ClientCallBackEvent(view, key));
                break;
            default:
                throw new IllegalArgumentException("unknown event '" + e.getString("event") + "'");
        }
    }

    /** the plug-in a callback was registered with, else the page's plug-in */
    private static AbstractFormPlugin receiver(Object registered, AbstractFormPlugin plugin) {
        return registered instanceof AbstractFormPlugin ? (AbstractFormPlugin) registered : plugin;
    }

    private static Object control(HostView view, JSONObject e) {
        return e.containsKey("control") ? view.getControl(e.getString("control")) : view;
    }

    private static ListSelectedRowCollection rows(JSONArray pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        if (pks != null) {
            for (Object pk : pks) {
                rows.add(new ListSelectedRow(pk));
            }
        }
        return rows;
    }

    // ---------------------------------------------------------------- call

    private static void runCall(JSONObject call, JSONObject data, JSONObject result) {
        try {
            Class<?> cls = ServiceInvoker.load(call.getString("class"));
            JSONArray args = call.getJSONArray("args");
            if (args == null) {
                args = new JSONArray();
            }
            Method method = ServiceInvoker.findMethod(cls, call.getString("method"), args.size());
            Type[] types = method.getGenericParameterTypes();
            Object[] values = new Object[args.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = convert(args.get(i), types[i], data);
            }
            Object ret = ServiceInvoker.invoke(cls, method, values);
            result.put("return", HostJson.toJson(ret));
        } catch (RuntimeException e) {
            result.put("error", error(e, -1, null));
        }
        MqPublishUtils.deliverPublished();
    }

    /** a JSON argument as the parameter's type; DynamicObject(s) are read from the store by pk */
    private static Object convert(Object value, Type type, JSONObject data) {
        if (value == null) {
            return null;
        }
        if (type == DynamicObject.class) {
            return find(value, data);
        }
        if (type == DynamicObject[].class) {
            JSONArray pks = (JSONArray) value;
            DynamicObject[] objs = new DynamicObject[pks.size()];
            for (int i = 0; i < objs.length; i++) {
                objs[i] = find(pks.get(i), data);
            }
            return objs;
        }
        if (type instanceof ParameterizedType && ((ParameterizedType) type).getActualTypeArguments()[0] == DynamicObject.class
                && List.class.isAssignableFrom((Class<?>) ((ParameterizedType) type).getRawType())) {
            List<DynamicObject> objs = new ArrayList<>();
            for (Object pk : (JSONArray) value) {
                objs.add(find(pk, data));
            }
            return objs;
        }
        if (type == String.class && !(value instanceof String)) {
            return JSON.toJSONString(value);
        }
        return TypeUtils.cast(value, type, ParserConfig.getGlobalInstance());
    }

    /** the stored row of that pk, looked for in the scenario's data entities; or {"entity": ..., "pk": ...} */
    private static DynamicObject find(Object value, JSONObject data) {
        if (value instanceof JSONObject) {
            JSONObject ref = (JSONObject) value;
            DynamicObject obj = DataStore.find(ref.getString("entity"), ref.get("pk"));
            if (obj == null) {
                throw new IllegalArgumentException("no " + ref.getString("entity") + " row with pk " + ref.get("pk"));
            }
            return obj;
        }
        if (data != null) {
            for (String entity : data.keySet()) {
                DynamicObject obj = DataStore.find(entity, value);
                if (obj != null) {
                    return obj;
                }
            }
        }
        throw new IllegalArgumentException("no row with pk " + value + " in the scenario data");
    }

    // ---------------------------------------------------------------- helpers

    private static JSONObject error(Throwable e, int eventIndex, String event) {
        System.err.println("[host] " + (event == null ? "call" : event) + " failed:");
        e.printStackTrace();
        JSONObject err = new JSONObject(true);
        if (eventIndex >= 0) {
            err.put("index", eventIndex);
        }
        if (event != null) {
            err.put("event", event);
        }
        err.put("class", e.getClass().getName());
        err.put("message", e.getMessage());
        return err;
    }

    private static Object newInstance(Class<?> cls) {
        try {
            return cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + cls.getName(), e);
        }
    }
}
