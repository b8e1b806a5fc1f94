// Stand-in for the host platform: the edit control of a field.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class FieldEdit extends Control {
    public FieldEdit(String key, FormView view) {
        super(key, view);
    }

    public void setMustInput(boolean mustInput) {
        view.setMustInput(key, mustInput);
    }
}
