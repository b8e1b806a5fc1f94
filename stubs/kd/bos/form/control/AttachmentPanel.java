// Stand-in for the host platform: the attachment panel of a form.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.mvc.form.FormView;
import kd.bos.runner.Host;
import kd.bos.servicehelper.AttachmentServiceHelper;

public class AttachmentPanel extends Control {
    private List<Map<String, Object>> data;

    public AttachmentPanel(String key, FormView view) {
        super(key, view);
    }

    /** The panel's attachments (mutable): the stored ones of this form, bill and panel until bound again. */
    public List<Map<String, Object>> getAttachmentData() {
        if (data == null) {
            data = AttachmentServiceHelper.getAttachments(view.getFormId(),
                view.getModel().getDataEntity().getPkValue(), key);
        }
        return data;
    }

    public void bindData(List<Map<String, Object>> attachments) {
        this.data = attachments;
        StringBuilder names = new StringBuilder();
        for (Map<String, Object> a : getAttachmentData()) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(a.get("name"));
        }
        Host.print("attachments: " + names);
    }

    /** Host internal: a new data bind starts from the stored attachments again. */
    public void reset() {
        data = null;
    }
}
