// Stand-in for the host platform: a button.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ClickListener;
import kd.bos.mvc.form.FormView;

public class Button extends Control {
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public Button(String key, FormView view) {
        super(key, view);
    }

    /**
     * This stub only stores click listeners and never calls them. On the platform, each added
     * listener's click runs when the button is clicked.
     */
    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }
}
