// Stand-in for the host platform: workflow calls (the flow chart of a bill).
package kd.bos.servicehelper.workflow;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.Host;

public class WorkflowServiceHelper {
    public static void viewFlowchartWithEntityNumber(String pageId, String entityNumber, Object pk) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("wf_flowchart");
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParam("entityNumber", entityNumber);
        p.setCustomParam("businessKey", pk == null ? null : String.valueOf(pk));
        FormView view = FormView.byPageId(pageId);
        if (view == null) {
            view = Host.current();
        }
        if (view != null) {
            view.showForm(p);
        } else {
            FormView.printShow(p);
        }
    }
}
