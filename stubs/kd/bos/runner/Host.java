// Stand-in for the host platform: the shared state of the in-memory host (output, store, open views).
package kd.bos.runner;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

public final class Host {
    private static StringBuilder out = new StringBuilder();
    /** Open views, oldest first; the last one is the current view. */
    public static final List<FormView> VIEWS = new ArrayList<>();
    /** Forms shown during a line; opened once the line's action is done. */
    public static final List<Object[]> PENDING_SHOWS = new ArrayList<>();
    public static ConfirmCallBackListener pendingConfirm;
    public static FormView pendingConfirmView;

    private Host() {
    }

    public static void reset() {
        out = new StringBuilder();
        VIEWS.clear();
        PENDING_SHOWS.clear();
        pendingConfirm = null;
        pendingConfirmView = null;
        Store.reset();
        EntityMetadataCache.reset();
    }

    /** Prints one line of what the user sees. */
    public static void print(String line) {
        out.append("  ").append(line).append('\n');
    }

    public static void raw(String line) {
        out.append(line).append('\n');
    }

    public static String take() {
        String s = out.toString();
        out = new StringBuilder();
        return s;
    }

    public static FormView current() {
        return VIEWS.isEmpty() ? null : VIEWS.get(VIEWS.size() - 1);
    }

    public static void queueShow(FormView parent, FormShowParameter parameter) {
        PENDING_SHOWS.add(new Object[] {parent, parameter});
    }
}
