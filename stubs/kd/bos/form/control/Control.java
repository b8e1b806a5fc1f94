// Stand-in for the host platform: a control of a form (a container when nothing more specific).
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

public class Control {
    protected final String key;
    protected final FormView view;

    public Control(String key, FormView view) {
        this.key = key;
        this.view = view;
    }
}
