// Stand-in for the host platform: a text label.
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;
import kd.bos.runner.Host;

public class Label extends Control {
    private String text;

    public Label(String key, FormView view) {
        super(key, view);
    }

    public void setText(String text) {
        this.text = text;
        Host.print("label " + key + ": " + text);
    }
}
