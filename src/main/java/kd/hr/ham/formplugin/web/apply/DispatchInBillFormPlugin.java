/*
 * Configures the dispatch-in bill form. The person F7 gets showeffect set to "0", and a new bill
 * gets disoutinorder "2" and a fixed default for empgroupin. Before binding, it hides the plan
 * panels and, in the layout form only, the personnel info panel. It then applies the field and
 * required-field rules for position pattern "3" and makes baselocationin and reachdate required.
 * After binding, attachments stored under ham_dispatchout for this bill's key are added to the
 * attachment panel. Before closing, it hands ermanfile and empgroupin to setBizChanged.
 */
package kd.hr.ham.formplugin.web.apply;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.ham.common.dispatch.constants.DispatchBillConstants;
import kd.hr.ham.formplugin.web.common.DispatchBillFormCommon;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class DispatchInBillFormPlugin
        extends HRDynamicFormBasePlugin
        implements DispatchBillConstants, BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        BasedataEdit personField = this.getView().getControl("personfield");
        // The control may be missing from the current form, in which case no F7 listener is
        // registered.
        if (null == personField) {
            return;
        }
        personField.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        // 人员F7打开时传入showeffect参数
        if ("personfield".equals(fieldKey)) {
            evt.getFormShowParameter().setCustomParam("showeffect", "0");
        }
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
    	super.afterCreateNewData(e);
    	// 指令排序
    	getModel().setValue("disoutinorder", "2");
    }

    @Override
    public void beforeBindData(EventObject args) {
        super.beforeBindData(args);
        // The plan panels are hidden for every layout, not only for ham_dispatchinlayout.
        this.getView().setVisible(Boolean.FALSE, "planpanel_business", "dipatchdetailplanflex");
        String billName = this.getView().getFormShowParameter().getFormId();
		if("ham_dispatchinlayout".equals(billName)) {
			this.getView().setVisible(Boolean.FALSE, "inpersonnelinfoflex");
		}
		// 按岗位模式"3"设置相关字段及其必填
        DispatchBillFormCommon.getInstance().posPatternFieldConsumer.accept(this.getView(), "3");
        DispatchBillFormCommon.getInstance().posPatternFieldMustInputConsumer.accept(this.getView(), "3");
        DispatchBillFormCommon.getInstance().setFieldsMustInput(this.getView(), Lists.newArrayList("baselocationin", "reachdate"));
    }

    @Override
    public void afterBindData(EventObject e) {
        // Attachments are read from the ham_dispatchout entity, keyed by this bill's primary key,
        // under the attachmentpanel key.
        initAttachment(getModel().getDataEntity().getPkValue());
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        // 新增时设置默认的派入用工组
        if (OperationStatus.ADDNEW.equals(status)){
            // Only ADDNEW status sets the group, so an opened existing bill keeps its stored
            // empgroupin.
            getModel().setValue("empgroupin", 1010L);
        }
    }

    private void initAttachment(Object id) {
        AttachmentPanel attachmentPanel = this.getControl("attachmentpanel");
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("ham_dispatchout", id, "attachmentpanel");
        List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
        // Appends to whatever the panel already holds rather than replacing it, then binds the
        // merged list back to the panel.
        attachmentData.addAll(attachments);
        attachmentPanel.bindData(attachmentData);
    }
    
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // 关闭前处理指定字段的变更标记
        DispatchBillFormCommon.setBizChanged(dataEntity, "ermanfile", "empgroupin");
    }
    
}
