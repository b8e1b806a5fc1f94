// Stand-in for the host platform: the events the host sends to a form plug-in.
package kd.bos.form;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;

public interface IFormPlugin {
    void setView(IFormView view);

    void preOpenForm(PreOpenFormEventArgs e);

    void registerListener(EventObject e);

    void afterCreateNewData(EventObject e);

    void afterLoadData(EventObject e);

    void beforeBindData(EventObject e);

    void afterBindData(EventObject e);

    void propertyChanged(PropertyChangedArgs e);

    void beforeDoOperation(BeforeDoOperationEventArgs args);

    void afterDoOperation(AfterDoOperationEventArgs args);

    void beforeClosed(BeforeClosedEvent e);

    void closedCallBack(ClosedCallBackEvent e);

    void confirmCallBack(MessageBoxClosedEvent e);
}
