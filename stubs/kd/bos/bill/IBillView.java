// Stand-in for the host platform: the view of a bill form.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {
    void setBillStatus(BillOperationStatus status);
}
