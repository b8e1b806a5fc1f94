// Stand-in for the host platform: the script runner that replaces the web client and plays a user's actions.
package kd.bos.runner;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Ref;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.DataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/**
 * Replaces the web client: each script line plays one user action against the in-memory host, and
 * what the user would see is collected as text.
 */
public class ScriptRunner {

    /** Resets all host state: store, open views, metadata cache. */
    public ScriptRunner() {
        Host.reset();
        FormView.resetPages();
    }

    public IFormView view() {
        return Host.current();
    }

    public String execAll(String script) {
        StringBuilder b = new StringBuilder();
        for (String line : script.split("\r?\n")) {
            b.append(exec(line));
        }
        return b.toString();
    }

    public String exec(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return "";
        }
        Host.take();
        Host.raw("> " + trimmed);
        try {
            run(trimmed.split("\\s+"));
            drainShows();
            for (FormView v : new ArrayList<>(Host.VIEWS)) {
                v.reportStatus();
            }
        } catch (RuntimeException e) {
            Host.PENDING_SHOWS.clear();
            Host.print("error: " + message(e));
        }
        return Host.take();
    }

    private static String message(Throwable e) {
        Throwable t = e;
        while (t.getMessage() == null && t.getCause() != null) {
            t = t.getCause();
        }
        return t.getMessage() != null ? t.getMessage() : t.getClass().getName();
    }

    private static void drainShows() {
        while (!Host.PENDING_SHOWS.isEmpty()) {
            Object[] show = Host.PENDING_SHOWS.remove(0);
            FormView parent = (FormView) show[0];
            FormView.open((FormShowParameter) show[1], parent != null && parent.isClosed() ? null : parent);
        }
    }

    private FormView current() {
        FormView v = Host.current();
        if (v == null) {
            throw new IllegalStateException("no open form");
        }
        return v;
    }

    private void run(String[] w) {
        switch (w[0]) {
            case "data": {
                Map<String, Object> fields = new LinkedHashMap<>();
                for (int i = 3; i < w.length; i++) {
                    int eq = w[i].indexOf('=');
                    fields.put(w[i].substring(0, eq), parseSeed(w[i].substring(eq + 1)));
                }
                Store.seed(w[1], Long.parseLong(w[2]), fields);
                break;
            }
            case "open": {
                BillShowParameter p = new BillShowParameter();
                p.setFormId(w[1]);
                if (w.length > 2 && !"new".equals(w[2])) {
                    p.setPkId(Long.valueOf(w[2]));
                }
                MainEntityType meta = EntityMetadataCache.getDataEntityType(w[1]);
                if (!meta.isSchemaless() && !meta.isBill()) {
                    FormShowParameter f = new FormShowParameter();
                    f.setFormId(w[1]);
                    FormView.open(f, null);
                } else {
                    FormView.open(p, null);
                }
                break;
            }
            case "list": {
                ListShowParameter p = new ListShowParameter();
                p.setBillFormId(w[1]);
                FormView.open(p, null);
                break;
            }
            case "set": {
                FormView v = current();
                String raw = w.length > 2 ? join(w, 2) : "null";
                v.getModel().setValue(w[1], parseField(v.getModel().getDataEntity().getDataEntityType(), w[1], raw));
                break;
            }
            case "f7":
                f7(current(), w[1]);
                break;
            case "op":
                current().invokeOperation(w[1]);
                break;
            case "select": {
                List<Long> ids = new ArrayList<>();
                for (int i = 1; i < w.length; i++) {
                    ids.add(Long.valueOf(w[i]));
                }
                listView().select(ids);
                break;
            }
            case "click":
                listView().click(Long.valueOf(w[1]));
                break;
            case "confirm": {
                ConfirmCallBackListener l = Host.pendingConfirm;
                FormView v = Host.pendingConfirmView;
                if (l == null) {
                    throw new IllegalStateException("no confirm box is open");
                }
                Host.pendingConfirm = null;
                Host.pendingConfirmView = null;
                MessageBoxResult r = "yes".equalsIgnoreCase(w[1]) ? MessageBoxResult.Yes : MessageBoxResult.No;
                l.getPlugin().confirmCallBack(new MessageBoxClosedEvent(v, l.getCallBackId(), r));
                break;
            }
            case "close":
                current().close();
                break;
            case "show": {
                FormView v = current();
                for (int i = 1; i < w.length; i++) {
                    Host.print("value " + w[i] + " = " + DataModel.format(v.getModel().getValue(w[i])));
                }
                break;
            }
            default:
                throw new IllegalArgumentException("unknown line: " + w[0]);
        }
    }

    private ListView listView() {
        FormView v = current();
        if (!(v instanceof ListView)) {
            throw new IllegalStateException("the current form is not a list");
        }
        return (ListView) v;
    }

    private static String join(String[] w, int from) {
        StringBuilder b = new StringBuilder();
        for (int i = from; i < w.length; i++) {
            b.append(i > from ? " " : "").append(w[i]);
        }
        return b.toString();
    }

    /** F7: beforeF7Select on the registered listeners, then the rows passing the custom filters, then the params. */
    private static void f7(FormView v, String field) {
        Control c = v.getControl(field);
        if (!(c instanceof BasedataEdit)) {
            throw new IllegalArgumentException(field + " is not a basedata field of " + v.getFormId());
        }
        FieldProp prop = v.getMeta().field(field);
        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId(prop.getBaseEntityId());
        lsp.setFormId("bos_listf7");
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(c, prop, lsp);
        for (BeforeF7SelectListener l : ((BasedataEdit) c).getBeforeF7SelectListeners()) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            return;
        }
        QFilter[] filters = e.getCustomQFilters().toArray(new QFilter[0]);
        for (DynamicObject row : Store.query(prop.getBaseEntityId(), filters, null)) {
            Host.print("row " + row.getPkValue() + " number=" + ListView.cell(row.get("number"))
                + " name=" + ListView.cell(row.get("name")));
        }
        if (!lsp.getCustomParams().isEmpty()) {
            Host.print("params: " + JSON.toJSONString(lsp.getCustomParams()));
        }
    }

    /** A seed value: null, "" , entity#id, entity#id,entity#id, true/false, integers, decimals, yyyy-MM-dd, text. */
    static Object parseSeed(String s) {
        if ("null".equals(s)) {
            return null;
        }
        if ("\"\"".equals(s)) {
            return "";
        }
        if (s.matches("[A-Za-z_][A-Za-z0-9_]*#-?\\d+(,[A-Za-z_][A-Za-z0-9_]*#-?\\d+)*")) {
            List<Ref> refs = new ArrayList<>();
            for (String part : s.split(",")) {
                int h = part.indexOf('#');
                refs.add(new Ref(part.substring(0, h), Long.valueOf(part.substring(h + 1))));
            }
            return s.contains(",") ? refs : refs.get(0);
        }
        if ("true".equals(s) || "false".equals(s)) {
            return Boolean.valueOf(s);
        }
        if (s.matches("-?(0|[1-9]\\d{0,17})")) {
            return Long.valueOf(s);
        }
        if (s.matches("-?\\d+\\.\\d+")) {
            return new BigDecimal(s);
        }
        if (s.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return DynamicObject.parseDate(s);
        }
        return s;
    }

    /** A value typed in a field: basedata by id, multi "1,2", dates yyyy-MM-dd, null clears. */
    static Object parseField(MainEntityType type, String field, String raw) {
        if ("null".equals(raw)) {
            return null;
        }
        FieldProp f = type.field(field);
        if (f == null) {
            return parseSeed(raw);
        }
        switch (f.getType()) {
            case "basedata":
            case "key":
                return raw.contains("#") ? raw : Long.valueOf(raw);
            case "mulbasedata": {
                List<Object> keys = new ArrayList<>();
                for (String part : raw.split(",")) {
                    if (!part.isEmpty()) {
                        keys.add(part.contains("#") ? part : Long.valueOf(part));
                    }
                }
                return keys.toArray();
            }
            case "date":
                return DynamicObject.parseDate(raw);
            case "text":
            case "combo":
                return "\"\"".equals(raw) ? "" : raw;
            default:
                return f.convert(raw);
        }
    }

    public static void main(String[] args) throws IOException {
        PrintStream out;
        try {
            out = new PrintStream(System.out, true, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            out = System.out;
        }
        int code = 0;
        for (String file : args) {
            Path path = Paths.get(file);
            if (!Files.isRegularFile(path)) {
                System.err.println("script not found: " + file);
                code = 1;
                continue;
            }
            ScriptRunner runner = new ScriptRunner();
            for (String line : new String(Files.readAllBytes(path), StandardCharsets.UTF_8).split("\r?\n")) {
                out.print(runner.exec(line));
            }
        }
        out.flush();
        if (code != 0) {
            System.exit(code);
        }
    }
}
