// Stand-in for the host platform: the edit control of a date field.
package kd.bos.form.field;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.mvc.form.FormView;
import kd.bos.runner.Host;

public class DateTimeEdit extends FieldEdit {
    private Date minDate;

    public DateTimeEdit(String key, FormView view) {
        super(key, view);
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
        Host.print("mindate " + key + ": " + (minDate == null ? "null" : new SimpleDateFormat("yyyy-MM-dd").format(minDate)));
    }
}
