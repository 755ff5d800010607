import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.File;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.StandInFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.StandInStore;
import kd.imc.rim.common.utils.ImcConfigUtil;
import standin.cloud.TaxCloudServer;
import standin.cloud.TaxCloudState;

/**
 * The start: does the host's part and runs a script of steps against the project's code.
 * <p>
 * Usage: {@code Example SCRIPT.json}. The script is {@code {"context": {...}, "data": {...}, "steps": [...]}} (or
 * just the array of steps). {@code context} sets the request context: userId, userName, orgId, tenantId.
 * {@code data} loads rows into the stand-in store: {@code {"<entity>": [rows]}}; in a row a nested object is a
 * reference, an array of objects an entry collection. {@code remote} seeds the tax cloud stand-in
 * ({@code {"taxpayers": [{"taxNo", "skssq"}], "clients": [{"client_id", "client_secret"}]}}, see TaxCloudState),
 * starts it and sets the settings imc_config type "aws" and "bw", key "url", to its base URL. Steps:
 * <ul>
 * <li>{@code {"call": "<class>#<method>", "args": [...]}} calls a public static method, or an instance method on a
 * new object (made through the constructor that takes the step's "new" arguments, if any). Arguments are converted
 * from JSON to the parameter types; {@code {"file": "path"}} is read as bytes (relative paths from the script's
 * folder), {@code {"row": "<entity>", "id": N}} is that row of the store (in an array: a DynamicObject[] or list of
 * rows), {@code {"new": "<class>"}} a new object of
 * that class, {@code {"plugin": "<class>"}} the script's plug-in object of that class (the page of the plugin steps;
 * the platform's AbstractFormPlugin stands for a page without a plug-in of the project's) and {@code {"context": {}}}
 * the request context; integral numbers inside a Map argument arrive as Long. Where overloads take as many
 * arguments, the first whose parameter types match the JSON types exactly (a JSON boolean a boolean) is called, else
 * the first whose parameter types the arguments convert to.</li>
 * <li>{@code {"plugin": "<class>", "event": "<hook>", ...}} fires a hook of a form plug-in, made once per class
 * with its own stand-in view. Before the event the step may set up the page: "customParams" (added to the page's
 * show parameter), "pageId", "selectedRows" (primary keys selected in the list "billlistap"), "model" (field
 * values; an array of objects fills that entry entity), "pageCache" ({key: value}; a value other than a string as its
 * JSON text). Without "event" the step only sets the page up. The event and its keys: open (preOpenForm, then, unless
 * cancelled, registerListener, afterCreateNewData, beforeBindData), preOpenForm, registerListener,
 * afterCreateNewData, beforeBindData, setFilter (list plug-ins; the result is the filters added),
 * beforeDoOperation / afterDoOperation ("operateKey"), click ("key": the control), itemClick ("key": the item,
 * "control": the toolbar, default "toolbarap"), propertyChanged ("property", "newValue", "oldValue" (default: the
 * model's value); the model takes the new value first), closedCallBack ("actionId", "returnData"),
 * confirmCallBack ("callBackId", "result", e.g. "Yes"), afterUpload ("urls", "key": the upload control). A page
 * whose open was cancelled gets no further event: a later step on it, or naming it, prints that it is not open.</li>
 * <li>{@code {"api": "<IBillWebApiPlugin class>", "params": {...}}} calls doCustomService on a new object.</li>
 * </ul>
 * Integral numbers in custom params, model values, selected rows, event values and api params are passed as Long.
 * After each step the result is printed ("result: ..."; a byte[] is written to a file whose path is printed, an
 * exception is printed as the result), then each entry the plug-in views recorded during the step ("view: {...}").
 * At the end the rows the steps saved are printed ("saved <entity>: [...]").
 */
public class Example {

    private final Path baseDir;
    private final Path outDir;
    private int stepNo;
    private final Map<String, AbstractFormPlugin> plugins = new LinkedHashMap<>();
    private final Map<StandInFormView, Integer> shown = new LinkedHashMap<>();
    /** Pages whose open was cancelled: they get no further event. */
    private final Set<AbstractFormPlugin> refused = new HashSet<>();

    Example(Path baseDir, Path outDir) {
        this.baseDir = baseDir;
        this.outDir = outDir;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Example SCRIPT.json");
            System.exit(2);
        }
        // A DynamicObject prints as its field map.
        SerializeConfig.getGlobalInstance().put(DynamicObject.class, (ObjectSerializer) (out, obj, name, type, features)
                -> out.write(((DynamicObject) obj).getValues()));
        Path script = Paths.get(args[0]).toAbsolutePath();
        Object parsed = JSON.parse(new String(Files.readAllBytes(script), StandardCharsets.UTF_8), Feature.OrderedField);
        JSONArray steps = parsed instanceof JSONArray ? (JSONArray) parsed : ((JSONObject) parsed).getJSONArray("steps");
        if (parsed instanceof JSONObject) {
            setUp((JSONObject) parsed);
        }
        Example example = new Example(script.getParent(), Paths.get("example-out").toAbsolutePath());
        try {
            for (int i = 0; i < steps.size(); i++) {
                example.run(steps.getJSONObject(i));
            }
        } finally {
            TaxCloudServer.stop();
        }
        for (Map.Entry<String, List<DynamicObject>> saved : StandInStore.saved().entrySet()) {
            System.out.println("saved " + saved.getKey() + ": " + example.show(saved.getValue()));
        }
    }

    private static void setUp(JSONObject script) {
        JSONObject context = script.getJSONObject("context");
        if (context != null) {
            RequestContext rc = RequestContext.get();
            if (context.containsKey("userId")) {
                rc.setUserId(context.getString("userId"));
            }
            if (context.containsKey("userName")) {
                rc.setUserName(context.getString("userName"));
            }
            if (context.containsKey("orgId")) {
                rc.setOrgId(context.getLongValue("orgId"));
            }
            if (context.containsKey("tenantId")) {
                rc.setTenantId(context.getString("tenantId"));
            }
        }
        JSONObject data = script.getJSONObject("data");
        if (data != null) {
            for (String entity : data.keySet()) {
                StandInStore.load(entity, data.getJSONArray(entity));
            }
        }
        JSONObject remote = script.getJSONObject("remote");
        if (remote != null) {
            TaxCloudState.seed(remote);
            String url = TaxCloudServer.start();
            JSONArray rows = new JSONArray();
            for (String type : new String[] {"aws", "bw"}) {
                JSONObject row = new JSONObject();
                row.put("type", type);
                row.put("key", "url");
                row.put("value", url);
                rows.add(row);
            }
            StandInStore.load(ImcConfigUtil.CONFIG_ENTITY, rows);
        }
    }

    /** A step on a page whose open was cancelled. */
    private static class NotOpen extends RuntimeException {
        NotOpen(String page) {
            super("the page " + page + " is not open (its open was cancelled): nothing done");
        }
    }

    void run(JSONObject step) throws Exception {
        stepNo++;
        System.out.println("== step " + stepNo + ": " + step.toJSONString());
        Object result;
        try {
            if (step.containsKey("call")) {
                result = call(step.getString("call"), step.getJSONArray("args"), step.getJSONArray("new"));
            } else if (step.containsKey("plugin")) {
                result = plugin(step);
            } else if (step.containsKey("api")) {
                IBillWebApiPlugin api = (IBillWebApiPlugin) Class.forName(step.getString("api")).getConstructor().newInstance();
                JSONObject params = step.getJSONObject("params");
                result = api.doCustomService(params == null ? new JSONObject() : (JSONObject) plain(params));
            } else {
                throw new IllegalArgumentException("unknown step kind");
            }
        } catch (InvocationTargetException | RuntimeException e) {
            Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
            result = t instanceof NotOpen ? t.getMessage() : "exception " + t.getClass().getName() + ": " + t.getMessage();
        }
        System.out.println("result: " + show(result));
        for (Map.Entry<StandInFormView, Integer> view : shown.entrySet()) {
            List<JSONObject> events = view.getKey().events();
            for (int i = view.getValue(); i < events.size(); i++) {
                System.out.println("view: " + show(events.get(i)));
            }
            view.setValue(events.size());
        }
    }

    /** The script's plug-in object of that class, made with its stand-in view on first use. */
    private AbstractFormPlugin pluginObject(String className) throws Exception {
        AbstractFormPlugin plugin = plugins.get(className);
        if (refused.contains(plugin)) {
            throw new NotOpen(className);
        }
        if (plugin == null) {
            plugin = (AbstractFormPlugin) Class.forName(className).getConstructor().newInstance();
            StandInFormView view = new StandInFormView();
            plugin.setView(view);
            plugins.put(className, plugin);
            shown.put(view, 0);
        }
        return plugin;
    }

    /** Sets up the plug-in's page as the step says, then fires the event; returns what the event gives back. */
    private Object plugin(JSONObject step) throws Exception {
        AbstractFormPlugin plugin = pluginObject(step.getString("plugin"));
        StandInFormView view = (StandInFormView) plugin.getView();
        if (step.containsKey("pageCache")) {
            step.getJSONObject("pageCache").forEach((k, v) -> plugin.getPageCache().put(k,
                    v instanceof String ? (String) v : JSON.toJSONString(v)));
        }
        if (step.containsKey("customParams")) {
            view.getFormShowParameter().setCustomParams((JSONObject) plain(step.getJSONObject("customParams")));
        }
        if (step.containsKey("pageId")) {
            view.setPageId(step.getString("pageId"));
        }
        if (step.containsKey("selectedRows")) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            for (Object pk : step.getJSONArray("selectedRows")) {
                rows.add(new ListSelectedRow(plain(pk)));
            }
            ((BillList) view.getControl("billlistap")).setSelectedRows(rows);
        }
        IDataModel model = plugin.getModel();
        if (step.containsKey("model")) {
            model.beginInit();
            for (Map.Entry<String, Object> value : step.getJSONObject("model").entrySet()) {
                if (isRows(value.getValue())) {
                    DynamicObjectCollection entry = model.getEntryEntity(value.getKey());
                    entry.clear();
                    entry.addAll((DynamicObjectCollection) toData(value.getKey(), value.getValue()));
                } else {
                    model.setValue(value.getKey(), plain(value.getValue()));
                }
            }
            model.endInit();
        }
        String event = step.getString("event");
        String key = step.getString("key");
        if (event == null) {
            return null;
        }
        switch (event) {
            case "open":
            case "preOpenForm":
                PreOpenFormEventArgs open = new PreOpenFormEventArgs(view.getFormShowParameter());
                plugin.preOpenForm(open);
                if ("open".equals(event) && !open.isCancel()) {
                    plugin.registerListener(new EventObject(plugin));
                    plugin.afterCreateNewData(new EventObject(plugin));
                    plugin.beforeBindData(new EventObject(plugin));
                }
                if (open.isCancel()) {
                    refused.add(plugin);
                }
                return open.isCancel() ? "cancelled: " + open.getCancelMessage() : null;
            case "registerListener":
                plugin.registerListener(new EventObject(plugin));
                return null;
            case "afterCreateNewData":
                plugin.afterCreateNewData(new EventObject(plugin));
                return null;
            case "beforeBindData":
                plugin.beforeBindData(new EventObject(plugin));
                return null;
            case "setFilter":
                SetFilterEvent filter = new SetFilterEvent();
                ((AbstractListPlugin) plugin).setFilter(filter);
                List<String> filters = new ArrayList<>();
                filter.getQFilters().forEach(f -> filters.add(String.valueOf(f)));
                return filters;
            case "beforeDoOperation":
                BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(step.getString("operateKey"));
                plugin.beforeDoOperation(before);
                return before.isCancel() ? "cancelled" : null;
            case "afterDoOperation":
                plugin.afterDoOperation(new AfterDoOperationEventArgs(step.getString("operateKey")));
                return null;
            case "click":
                plugin.click(new EventObject(view.getControl(key)));
                return null;
            case "itemClick":
                Control toolbar = view.getControl(step.containsKey("control") ? step.getString("control") : "toolbarap");
                plugin.itemClick(new ItemClickEvent(toolbar, key));
                return null;
            case "propertyChanged":
                String property = step.getString("property");
                Object newValue = plain(step.get("newValue"));
                Object oldValue = step.containsKey("oldValue") ? plain(step.get("oldValue")) : model.getValue(property);
                model.beginInit();
                model.setValue(property, newValue);
                model.endInit();
                plugin.propertyChanged(new PropertyChangedArgs(() -> property, new ChangeData(oldValue, newValue)));
                return null;
            case "closedCallBack":
                plugin.closedCallBack(new ClosedCallBackEvent(step.getString("actionId"), plain(step.get("returnData"))));
                return null;
            case "confirmCallBack":
                plugin.confirmCallBack(new MessageBoxClosedEvent(step.getString("callBackId"), step.getString("result")));
                return null;
            case "afterUpload":
                JSONArray urls = step.getJSONArray("urls");
                UploadEvent upload = new UploadEvent(view.getControl(key == null ? "attachmentpanel" : key),
                        urls == null ? new Object[0] : urls.toArray());
                plugin.getClass().getMethod("afterUpload", UploadEvent.class).invoke(plugin, upload);
                return null;
            default:
                throw new IllegalArgumentException("unknown event " + event);
        }
    }

    private static boolean isRows(Object value) {
        return value instanceof JSONArray && ((JSONArray) value).stream().allMatch(v -> v instanceof JSONObject);
    }

    /** A JSON value as data: an object as a DynamicObject of that type, an array of objects as its rows. */
    private static Object toData(String type, Object value) {
        if (value instanceof JSONObject) {
            DynamicObject obj = new DynamicObject(new DynamicObjectType(type));
            ((JSONObject) value).forEach((k, v) -> obj.set(k, toData(k, v)));
            return obj;
        } else if (isRows(value)) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            ((JSONArray) value).forEach(v -> rows.add((DynamicObject) toData(type, v)));
            return rows;
        }
        return plain(value);
    }

    /** The JSON value with integral numbers as Long, in the same JSON containers. */
    private static Object plain(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        } else if (value instanceof JSONObject) {
            JSONObject copy = new JSONObject(true);
            ((JSONObject) value).forEach((k, v) -> copy.put(k, plain(v)));
            return copy;
        } else if (value instanceof JSONArray) {
            JSONArray copy = new JSONArray();
            ((JSONArray) value).forEach(v -> copy.add(plain(v)));
            return copy;
        }
        return value;
    }

    private Object call(String target, JSONArray args, JSONArray ctorArgs) throws Exception {
        int hash = target.indexOf('#');
        Class<?> clazz = Class.forName(target.substring(0, hash));
        String name = target.substring(hash + 1);
        int argc = args == null ? 0 : args.size();
        RuntimeException notConverted = null;
        List<Method> methods = new ArrayList<>();
        for (Method method : clazz.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == argc) {
                methods.add(method);
            }
        }
        // overloads whose parameter types the JSON types match exactly first, in their order
        methods.sort(Comparator.comparing(m -> !exact(args, m.getParameterTypes())));
        for (Method method : methods) {
            Object[] values = new Object[argc];
            Type[] types = method.getGenericParameterTypes();
            try {
                for (int i = 0; i < argc; i++) {
                    values[i] = convert(args.get(i), types[i]);
                }
            } catch (RuntimeException e) {
                // the arguments do not fit this overload: try the next one
                notConverted = e;
                continue;
            }
            Object target0 = Modifier.isStatic(method.getModifiers()) ? null : newInstance(clazz, ctorArgs);
            return method.invoke(target0, values);
        }
        if (notConverted != null) {
            throw notConverted;
        }
        throw new NoSuchMethodException(target + " with " + argc + " arguments");
    }

    /** Whether each argument's JSON type is its parameter's type (a boolean a boolean, a whole number an integer). */
    private static boolean exact(JSONArray args, Class<?>[] types) {
        for (int i = 0; i < types.length; i++) {
            Object arg = args.get(i);
            Class<?> type = MethodType.methodType(types[i]).wrap().returnType();
            boolean whole = arg instanceof Integer || arg instanceof Long || arg instanceof BigInteger;
            if (arg == null ? types[i].isPrimitive() : !type.isInstance(arg)
                    && !(whole && (type == Long.class || type == Integer.class || type == Short.class || type == Byte.class))
                    && !(arg instanceof BigDecimal && (type == Double.class || type == Float.class))) {
                return false;
            }
        }
        return true;
    }

    /** A new object through the public constructor that takes as many arguments as "new" holds (none without it). */
    private Object newInstance(Class<?> clazz, JSONArray ctorArgs) throws Exception {
        int argc = ctorArgs == null ? 0 : ctorArgs.size();
        for (Constructor<?> constructor : clazz.getConstructors()) {
            if (constructor.getParameterCount() == argc) {
                Object[] values = new Object[argc];
                for (int i = 0; i < argc; i++) {
                    values[i] = convert(ctorArgs.get(i), constructor.getGenericParameterTypes()[i]);
                }
                return constructor.newInstance(values);
            }
        }
        throw new NoSuchMethodException(clazz.getName() + " constructor with " + argc + " arguments");
    }

    private Object convert(Object arg, Type type) throws Exception {
        if (arg instanceof JSONObject && ((JSONObject) arg).containsKey("file") && ((JSONObject) arg).size() == 1) {
            byte[] bytes = Files.readAllBytes(baseDir.resolve(((JSONObject) arg).getString("file")));
            return type == byte[].class ? bytes : new String(bytes, StandardCharsets.UTF_8);
        }
        if (arg instanceof JSONObject && ((JSONObject) arg).get("new") instanceof String && ((JSONObject) arg).size() == 1) {
            return newInstance(Class.forName(((JSONObject) arg).getString("new")), null);
        }
        if (arg instanceof JSONObject && ((JSONObject) arg).get("plugin") instanceof String && ((JSONObject) arg).size() == 1) {
            return pluginObject(((JSONObject) arg).getString("plugin"));
        }
        if (arg instanceof JSONObject && ((JSONObject) arg).containsKey("context") && ((JSONObject) arg).size() == 1) {
            return RequestContext.get();
        }
        if (isRow(arg)) {
            JSONObject ref = (JSONObject) arg;
            return BusinessDataServiceHelper.loadSingle(ref.getLong("id"), ref.getString("row"));
        }
        if (arg instanceof JSONArray && ((JSONArray) arg).stream().anyMatch(Example::isRow)) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (Object row : (JSONArray) arg) {
                rows.add((DynamicObject) convert(row, DynamicObject.class));
            }
            Class<?> raw = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
            if (raw == DynamicObject[].class) {
                return rows.toArray(new DynamicObject[0]);
            } else if (!raw.isInstance(rows)) {
                throw new IllegalArgumentException("rows for " + type);
            }
            return rows;
        }
        Object value = arg == null ? null : JSON.parseObject(JSON.toJSONString(arg), type);
        // the whole numbers of a map of any values as Long, as the platform hands ids
        Type[] kinds = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : null;
        return value instanceof Map && (kinds == null || kinds[kinds.length - 1] == Object.class) ? longs(value) : value;
    }

    private static boolean isRow(Object arg) {
        return arg instanceof JSONObject && ((JSONObject) arg).containsKey("row") && ((JSONObject) arg).size() == 2;
    }

    /** The map or list with its integral numbers (nested ones too) as Long, in place. */
    @SuppressWarnings("unchecked")
    private static Object longs(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        } else if (value instanceof Map) {
            ((Map<Object, Object>) value).replaceAll((k, v) -> longs(v));
        } else if (value instanceof List) {
            ((List<Object>) value).replaceAll(Example::longs);
        }
        return value;
    }

    private String show(Object result) throws Exception {
        if (!(result instanceof byte[])) {
            return result instanceof String ? (String) result
                    : JSON.toJSONString(result, SerializerFeature.DisableCircularReferenceDetect,
                    SerializerFeature.WriteDateUseDateFormat);
        }
        byte[] bytes = (byte[]) result;
        Files.createDirectories(outDir);
        File file = outDir.resolve("step" + stepNo + "." + extension(bytes)).toFile();
        Files.write(file.toPath(), bytes);
        return bytes.length + " bytes written to " + file.getPath();
    }

    private static String extension(byte[] bytes) {
        String head = new String(bytes, 0, Math.min(bytes.length, 4), StandardCharsets.ISO_8859_1);
        int first = bytes.length == 0 ? -1 : bytes[0] & 0xff;
        if (head.startsWith("%PDF")) {
            return "pdf";
        } else if (first == 0x89 && head.startsWith("PNG", 1)) {
            return "png";
        } else if (first == 0xff) {
            return "jpg";
        } else if (head.startsWith("II") || head.startsWith("MM")) {
            return "tif";
        } else if (head.startsWith("<")) {
            return "svg";
        } else if (head.startsWith("PK")) {
            return "ofd";
        }
        return "bin";
    }
}
