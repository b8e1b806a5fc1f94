// Stand-in for the host platform: an open form; runs the plug-ins' events and keeps what the user sees.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormPlugin;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.runner.Host;
import kd.bos.runner.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {
    private static int pageCounter;

    protected final MainEntityType meta;
    protected final FormShowParameter param;
    protected final FormView parent;
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    protected DataModel model;
    protected boolean opening;
    protected boolean closed;
    private final Map<String, String> pageCache = new HashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enable = new LinkedHashMap<>();
    private final Map<String, Boolean> mustInput = new LinkedHashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private Object returnData;
    private String shownStatus;

    protected FormView(MainEntityType meta, FormShowParameter param, FormView parent) {
        this.meta = meta;
        this.param = param;
        this.parent = parent;
        // Page ids here are sequential ("page1", "page2", and so on, restarted by resetPages),
        // unlike the platform, which generates unique page ids.
        if (param.getPageId() == null) {
            param.setPageId("page" + (++pageCounter));
        }
    }

    public static void resetPages() {
        pageCounter = 0;
    }

    // ---------------------------------------------------------------- opening (host internals)

    /** Opens a form (bill, list or dynamic form) as the current view; parent may be null. */
    public static FormView open(FormShowParameter p, FormView parent) {
        FormView view;
        if (p instanceof ListShowParameter) {
            MainEntityType meta = EntityMetadataCache.getDataEntityType(((ListShowParameter) p).getBillFormId());
            view = new ListView(meta, (ListShowParameter) p, parent);
        } else {
            MainEntityType meta = EntityMetadataCache.getDataEntityType(p.getFormId());
            if (meta.isSchemaless()) {
                throw new KDBizException("表单 " + p.getFormId() + " 没有元数据。");
            }
            if (meta.isBill()) {
                view = new BillView(meta, toBillParameter(p), parent);
            } else {
                view = new FormView(meta, p, parent);
            }
        }
        view.openLifecycle();
        return view;
    }

    private static BillShowParameter toBillParameter(FormShowParameter p) {
        if (p instanceof BillShowParameter) {
            return (BillShowParameter) p;
        }
        BillShowParameter b = new BillShowParameter();
        b.setFormId(p.getFormId());
        b.setCaption(p.getCaption());
        b.setCustomParams(p.getCustomParams());
        b.setStatus(p.getStatus());
        b.getOpenStyle().setShowType(p.getOpenStyle().getShowType());
        b.getOpenStyle().setTargetKey(p.getOpenStyle().getTargetKey());
        b.setCloseCallBack(p.getCloseCallBack());
        b.setPageId(p.getPageId());
        return b;
    }

    protected List<String> pluginClassNames() {
        return meta.getPlugins();
    }

    protected void createPlugins() {
        for (String className : pluginClassNames()) {
            try {
                IFormPlugin plugin = (IFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + className + " cannot be created: " + e, e);
            }
        }
    }

    /** The data entity the form opens with (new, or the stored row of a bill). */
    protected DynamicObject createData() {
        if (param.getStatus() == null) {
            param.setStatus(OperationStatus.ADDNEW);
        }
        return Store.newObject(meta.getName());
    }

    protected void openLifecycle() {
        createPlugins();
        DynamicObject data = createData();
        model = new DataModel(this, data);
        Host.VIEWS.add(this);
        opening = true;
        try {
            PreOpenFormEventArgs pre = new PreOpenFormEventArgs(param);
            for (IFormPlugin p : plugins) {
                p.preOpenForm(pre);
            }
            if (pre.isCancel()) {
                Host.VIEWS.remove(this);
                closed = true;
                return;
            }
            runDataEvents(true);
        } finally {
            opening = false;
        }
        clearBizChanged();
        printLayout();
    }

    /** registerListener (first time only), afterCreateNewData or afterLoadData, beforeBindData, afterBindData. */
    protected void runDataEvents(boolean first) {
        EventObject e = new EventObject(this);
        for (Control c : controls.values()) {
            if (c instanceof AttachmentPanel) {
                ((AttachmentPanel) c).reset();
            }
        }
        if (first) {
            for (IFormPlugin p : plugins) {
                p.registerListener(e);
            }
        }
        boolean stored = Store.toId(model.getDataEntity().getPkValue()) != 0L;
        for (IFormPlugin p : plugins) {
            if (stored) {
                p.afterLoadData(e);
            } else {
                p.afterCreateNewData(e);
            }
        }
        for (IFormPlugin p : plugins) {
            p.beforeBindData(e);
        }
        for (IFormPlugin p : plugins) {
            p.afterBindData(e);
        }
    }

    protected void printLayout() {
        Host.print("caption: " + caption());
        reportStatus();
        for (Map.Entry<String, Boolean> e : visible.entrySet()) {
            if (!e.getValue()) {
                Host.print("visible " + e.getKey() + ": false");
            }
        }
        for (Map.Entry<String, Boolean> e : mustInput.entrySet()) {
            if (e.getValue()) {
                Host.print("mustinput " + e.getKey() + ": true");
            }
        }
        for (Map.Entry<String, Boolean> e : enable.entrySet()) {
            if (!e.getValue()) {
                Host.print("enable " + e.getKey() + ": false");
            }
        }
    }

    public String caption() {
        return param.getCaption() != null ? param.getCaption() : meta.getCaption();
    }

    protected String statusText() {
        return param.getStatus() == null ? null : param.getStatus().name();
    }

    /** Prints the status when it differs from what the user saw last. */
    public void reportStatus() {
        String now = statusText();
        if (!opening && now != null && !now.equals(shownStatus)) {
            shownStatus = now;
            Host.print("status: " + now);
        }
    }

    protected void clearBizChanged() {
        model.getDataEntity().getDataEntityState().clearBizChanged();
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    public MainEntityType getMeta() {
        return meta;
    }

    public boolean isClosed() {
        return closed;
    }

    public static FormView byPageId(String pageId) {
        for (FormView v : Host.VIEWS) {
            if (v.getPageId().equals(pageId)) {
                return v;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- IFormView

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends FormShowParameter> T getFormShowParameter() {
        return (T) param;
    }

    @Override
    public String getPageId() {
        return param.getPageId();
    }

    @Override
    public String getEntityId() {
        return meta.getName();
    }

    public String getFormId() {
        return meta.getFormId();
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                if (value == null) {
                    pageCache.remove(key);
                } else {
                    pageCache.put(key, value);
                }
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = createControl(key);
            if (c != null) {
                controls.put(key, c);
            }
        }
        return (T) c;
    }

    private Control createControl(String key) {
        String kind = meta.getControls().get(key);
        if (kind != null) {
            switch (kind) {
                case "attachment":
                    return new AttachmentPanel(key, this);
                case "label":
                    return new Label(key, this);
                case "button":
                    return new Button(key, this);
                default:
                    return new Control(key, this);
            }
        }
        IDataEntityProperty p = meta.getProperties().get(key);
        if (!(p instanceof FieldProp) || meta.isSchemaless()) {
            return null;
        }
        String type = ((FieldProp) p).getType();
        if ("basedata".equals(type) || "mulbasedata".equals(type)) {
            return new BasedataEdit(key, this);
        }
        if ("date".equals(type)) {
            return new DateTimeEdit(key, this);
        }
        if ("key".equals(type) || "id".equals(type)) {
            return null;
        }
        return new FieldEdit(key, this);
    }

    @Override
    public OperationStatus getStatus() {
        return param.getStatus();
    }

    @Override
    public void setStatus(OperationStatus status) {
        param.setStatus(status);
        reportStatus();
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        change(visible, "visible", value, true, keys);
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        change(enable, "enable", value, true, keys);
    }

    /** Host internal: FieldEdit.setMustInput. */
    public void setMustInput(String key, boolean value) {
        change(mustInput, "mustinput", value, false, key);
    }

    private void change(Map<String, Boolean> state, String what, Boolean value, boolean initial, String... keys) {
        boolean v = Boolean.TRUE.equals(value);
        for (String key : keys) {
            Boolean before = state.containsKey(key) ? state.get(key) : initial;
            state.put(key, v);
            if (before != v && !opening) {
                Host.print(what + " " + key + ": " + v);
            }
        }
    }

    @Override
    public void showErrorNotification(String message) {
        Host.print("error: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        Host.print("tip: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        Host.print("success: " + message);
    }

    @Override
    public void showFieldTip(FieldTip fieldTip) {
        Host.print("fieldtip " + fieldTip.getFieldKey() + ": " + fieldTip.getTip());
    }

    /**
     * Nothing is shown to a user in this stub. The listener and view are parked on Host and a line
     * is printed, unlike the platform, which opens a message box and calls the listener back once
     * the user answers.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        Host.pendingConfirm = listener;
        Host.pendingConfirmView = this;
        Host.print("confirm " + (listener == null ? "" : listener.getCallBackId()) + ": " + message);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        printShow(parameter);
        String formId = parameter instanceof ListShowParameter
            ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
        if (EntityMetadataCache.hasMetadata(formId)) {
            Host.queueShow(this, parameter);
        }
    }

    /** Prints "form <formId> <showType> [target=..] [caption=..] [params=..]". */
    public static void printShow(FormShowParameter p) {
        String formId = p.getFormId();
        if (p instanceof ListShowParameter && ((ListShowParameter) p).getBillFormId() != null) {
            formId = ((ListShowParameter) p).getBillFormId();
        }
        StringBuilder b = new StringBuilder("form ").append(formId).append(' ').append(p.getOpenStyle().getShowType());
        if (p.getOpenStyle().getTargetKey() != null) {
            b.append(" target=").append(p.getOpenStyle().getTargetKey());
        }
        if (p.getCaption() != null) {
            b.append(" caption=").append(p.getCaption());
        }
        if (!p.getCustomParams().isEmpty()) {
            b.append(" params=").append(JSON.toJSONString(p.getCustomParams()));
        }
        Host.print(b.toString());
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        String type = meta.operationType(operateKey, this instanceof ListView);
        if (type == null) {
            throw new KDBizException("操作 " + operateKey + " 不存在于 " + meta.getFormId() + "。");
        }
        FormOperate operate = new FormOperate(operateKey, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (IFormPlugin p : plugins) {
            p.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            Host.print("op " + operateKey + ": cancelled");
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        OperationResult result = execute(type, option);
        Host.print("op " + operateKey + ": " + (result.isSuccess() ? "success" : "failed"));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        for (IFormPlugin p : plugins) {
            p.afterDoOperation(after);
        }
        if (!result.isSuccess() && result.isShowMessage()) {
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                Host.print("error: " + info.getMessage());
            }
        }
        reportStatus();
        return result;
    }

    /** Runs an operation type on the form's data entity. */
    protected OperationResult execute(String type, OperateOption option) {
        OperationResult result = new OperationResult();
        DynamicObject data = model.getDataEntity();
        switch (type) {
            case "save":
            case "submit":
                if (Store.toId(data.getPkValue()) != 0L && !Store.exists(meta.getName(), data.getPkValue())) {
                    result.addError(data.getPkValue(), "数据不存在或已被删除。");
                    return result;
                }
                String status = "submit".equals(type) ? "B" : Store.toId(data.getPkValue()) == 0L ? "A" : null;
                result.getSuccessPkIds().add(OperationServiceHelper.store(data, status));
                afterStored();
                return result;
            case "unsubmit":
            case "delete":
            case "discard":
                result = OperationServiceHelper.runOnStored(type, meta.getName(), new Object[] {data.getPkValue()});
                if (result.isSuccess() && !"delete".equals(type)) {
                    data.set("unsubmit".equals(type) ? "billstatus" : "discarded", "unsubmit".equals(type) ? "A" : Boolean.TRUE);
                }
                return result;
            case "refresh":
                DynamicObject fresh = Store.toId(data.getPkValue()) == 0L ? Store.newObject(meta.getName())
                    : Store.load(meta.getName(), data.getPkValue());
                if (fresh == null) {
                    result.addError(data.getPkValue(), "数据不存在或已被删除。");
                    return result;
                }
                model.setDataEntity(fresh);
                runDataEvents(false);
                clearBizChanged();
                return result;
            case "close":
                close();
                return result;
            case "modify":
            case "donothing":
                return result;
            default:
                result.addError(null, "不支持的操作类型 " + type);
                return result;
        }
    }

    /** After save/submit: a new form becomes an edited one, nothing is left to save. */
    protected void afterStored() {
        if (param.getStatus() == OperationStatus.ADDNEW) {
            param.setStatus(OperationStatus.EDIT);
        }
        clearBizChanged();
    }

    /**
     * Empty in this stub, so nothing is cached. In the platform, this stores the show parameter so
     * that changes made to it survive later requests.
     */
    @Override
    public void cacheFormShowParameter() {
    }

    /**
     * Empty in this stub. In the platform, this pushes the model's current values to the client.
     */
    @Override
    public void updateView() {
    }

    /**
     * Only prints the key; the config map is ignored, unlike the platform, which applies it to the
     * control's client-side metadata.
     */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> config) {
        Host.print("meta " + key);
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    /**
     * Empty in this stub. In the platform, this sends the other view's pending client actions
     * along with this view's response.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /** Host internal: whether closing asks to save (bills with biz-changed fields). */
    protected boolean asksToSave(boolean skipNoField) {
        return false;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        for (IFormPlugin p : plugins) {
            p.beforeClosed(e);
        }
        if (e.isCancel()) {
            return;
        }
        if (asksToSave(e.isSkipNoField())) {
            Host.print("ask save");
        }
        closed = true;
        Host.VIEWS.remove(this);
        if (param.getCloseCallBack() != null && parent != null && !parent.closed) {
            ClosedCallBackEvent evt = new ClosedCallBackEvent(parent, param.getCloseCallBack().getActionId(), returnData);
            for (IFormPlugin p : new ArrayList<>(parent.plugins)) {
                if (p.getClass().getName().equals(param.getCloseCallBack().getClassName())) {
                    p.closedCallBack(evt);
                }
            }
        }
    }
}
