// Stand-in for the host platform: the list of a bill (filters, columns, rows, selection, links).
package kd.bos.mvc.list;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormPlugin;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.DataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Host;
import kd.bos.runner.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Plays the bill list in memory instead of rendering a grid in a web client. Opening fires the
 * plugin events in turn, then refresh writes each row that passes the plugins' filters to the host
 * output as text, and select and click stand in for the user's actions.
 */
public class ListView extends FormView implements IListView {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<IListColumn> columns = new ArrayList<>();

    public ListView(MainEntityType meta, ListShowParameter param, FormView parent) {
        super(meta, param, parent);
    }

    @Override
    protected List<String> pluginClassNames() {
        return meta.getListPlugins();
    }

    @Override
    protected DynamicObject createData() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType("bos_list"));
    }

    @Override
    protected void openLifecycle() {
        createPlugins();
        model = new DataModel(this, createData());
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
            EventObject e = new EventObject(this);
            for (IFormPlugin p : plugins) {
                p.registerListener(e);
            }
            for (String key : meta.getListColumns()) {
                columns.add(new ListColumn(key));
            }
            BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this, columns);
            for (IFormPlugin p : plugins) {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).beforeCreateListColumns(args);
                }
            }
            for (IFormPlugin p : plugins) {
                p.beforeBindData(e);
            }
            for (IFormPlugin p : plugins) {
                p.afterBindData(e);
            }
        } finally {
            opening = false;
        }
        printLayout();
        StringBuilder fixed = new StringBuilder();
        for (IListColumn c : columns) {
            if (c.isFixed()) {
                fixed.append(fixed.length() == 0 ? "" : ", ").append(c.getListFieldKey());
            }
        }
        if (fixed.length() > 0) {
            Host.print("fixed: " + fixed);
        }
        refresh();
    }

    @Override
    public String getBillFormId() {
        return meta.getFormId();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** Runs setFilter and prints the rows that pass, in order. */
    @Override
    public void refresh() {
        SetFilterEvent e = new SetFilterEvent(this);
        for (IFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        }
        // Rows come from the in-memory store, where the filters are tested row by row rather than
        // sent to a database.
        List<DynamicObject> rows = Store.query(meta.getName(), e.getQFilters().toArray(new QFilter[0]), e.getOrderBy());
        for (DynamicObject row : rows) {
            StringBuilder b = new StringBuilder("row ").append(row.getPkValue());
            for (IListColumn c : columns) {
                b.append(' ').append(c.getListFieldKey()).append('=').append(cell(row.get(c.getListFieldKey())));
            }
            Host.print(b.toString());
        }
    }

    /** How a list cell is shown: a reference by its name (or number, or id), dates yyyy-MM-dd. */
    public static String cell(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            String name = d.getString("name");
            if (name == null || name.isEmpty()) {
                name = d.getString("number");
            }
            return name == null || name.isEmpty() ? String.valueOf(d.getPkValue()) : name;
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        }
        return v.toString();
    }

    /** Host internal: the user selects rows by id. */
    public void select(List<Long> ids) {
        selectedRows.clear();
        for (Long id : ids) {
            ListSelectedRow row = new ListSelectedRow(id);
            DynamicObject stored = Store.load(meta.getName(), id);
            if (stored != null && stored.containsProperty("billno")) {
                row.setBillNo(stored.getString("billno"));
            }
            selectedRows.add(row);
        }
    }

    /** Host internal: the user clicks the bill link of a row. */
    public void click(Long id) {
        ListSelectedRow row = new ListSelectedRow(id);
        DynamicObject stored = Store.load(meta.getName(), id);
        if (stored != null && stored.containsProperty("billno")) {
            row.setBillNo(stored.getString("billno"));
        }
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(this, row));
        for (IFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        }
        if (!args.isCancel()) {
            BillShowParameter show = new BillShowParameter();
            show.setFormId(getBillFormId());
            show.setPkId(id);
            show.setStatus(OperationStatus.VIEW);
            show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showForm(show);
        }
    }

    @Override
    protected OperationResult execute(String type, OperateOption option) {
        switch (type) {
            case "refresh":
                refresh();
                return new OperationResult();
            case "submit":
            case "unsubmit":
            case "delete":
            case "discard":
                // Only refresh, close and these four keys do anything here; any other operation
                // key returns an empty result without running, whereas the platform runs the
                // operation configured for that key.
                return OperationServiceHelper.runOnStored(type, meta.getName(), selectedRows.getPrimaryKeyValues());
            case "close":
                close();
                return new OperationResult();
            default:
                return new OperationResult();
        }
    }
}
