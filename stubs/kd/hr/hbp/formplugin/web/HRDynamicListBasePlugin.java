// Stand-in for the host platform: HR base class of list plug-ins.
package kd.hr.hbp.formplugin.web;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;

public class HRDynamicListBasePlugin extends AbstractListPlugin {
    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }
}
