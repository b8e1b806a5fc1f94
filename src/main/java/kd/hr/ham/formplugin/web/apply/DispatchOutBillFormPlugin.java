/*
 * Lays out the dispatch bill form according to its bill type, out/in order and status. A new bill
 * defaults the order to "1". beforeBindData reads a status bean from DispatchBillFormCommon, then
 * hides panels and marks field groups as mandatory. afterBindData appends the attachments stored
 * for the bound key under ham_dispatchin to the attachment panel and disables dispatchasuperior.
 * On close, the data entity and "personfield" go to setBizChanged.
 */
package kd.hr.ham.formplugin.web.apply;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.ham.common.dispatch.bean.DispatchStatusBean;
import kd.hr.ham.common.dispatch.constants.DispatchBillConstants;
import kd.hr.ham.common.dispatch.enums.DispatchStatusEnum;
import kd.hr.ham.formplugin.web.common.DispatchBillFormCommon;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class DispatchOutBillFormPlugin extends HRDynamicFormBasePlugin implements DispatchBillConstants {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //默认派出派入顺序
        getModel().setValue("disoutinorder", "1");
    }

    @Override
    public void beforeBindData(EventObject args) {
        super.beforeBindData(args);
        //获取单据状态信息
        DispatchStatusBean dispatchStatusBean = DispatchBillFormCommon.getInstance().getDispatchStatusBean(this.getView());
        //判断是否外派派出申请
        if (HRStringUtils.equals("ham_dispatchout", dispatchStatusBean.getBillName())) {
            //隐藏派入人员信息面板
            this.getView().setVisible(Boolean.FALSE, "inpersonnelinfoflex");
            //是否待生效或已生效
            DispatchStatusEnum dispatchStatus = dispatchStatusBean.getDispatchStatus();
            // Bills waiting to take effect or already in effect are kept out of the plan-only
            // branch and fall through to the last else.
            boolean isEffectOrWaitEffect = DispatchStatusEnum.WAITEFFECT_DISPATCH == dispatchStatus || DispatchStatusEnum.EFFECTED_DISPATCH == dispatchStatus;
            // There are three layouts. Order "2" shows the actual dispatch info and details. Order
            // "1" on a bill that is neither waiting nor effective shows the plan info and details.
            // Anything else, including order "1" on a waiting or effective bill or a null order,
            // shows the plan info with the inbound details.
            if ("2".equals(dispatchStatusBean.getOutInOrder())) {
                //隐藏计划信息面板
                this.getView().setVisible(Boolean.FALSE, "planpanel_business", "dipatchdetailplanflex");
                //派出信息和明细字段设为必录
                List<String> groupIdList = Lists.newArrayList();
                groupIdList.addAll(DispatchBillFormCommon.DISPATCH_INFO);
                groupIdList.addAll(DispatchBillFormCommon.DISPATCH_DETAIL);
                DispatchBillFormCommon.getInstance().setFieldsMustInput(this.getView(), groupIdList);
                // This branch passes "3" to both position-pattern consumers. The final else passes
                // "3" only to posPatternFieldConsumer, and the plan branch passes "2" to both.
                DispatchBillFormCommon.getInstance().posPatternFieldConsumer.accept(this.getView(), "3");
                DispatchBillFormCommon.getInstance().posPatternFieldMustInputConsumer.accept(this.getView(), "3");
            } else if ("1".equals(dispatchStatusBean.getOutInOrder()) && !isEffectOrWaitEffect) {
                //未生效状态,隐藏派出信息面板,显示计划信息面板
                this.getView().setVisible(Boolean.FALSE, "panel_business", "dipatchdetailinflex");
                //计划信息和明细字段设为必录
                List<String> groupIdList = Lists.newArrayList();
                groupIdList.addAll(DispatchBillFormCommon.PLAN_DISPATCH_INFO);
                groupIdList.addAll(DispatchBillFormCommon.PLAN_DISPATCH_DETAIL);
                DispatchBillFormCommon.getInstance().setFieldsMustInput(this.getView(), groupIdList);
                // plancompanyin is disabled only in this plan branch; the other branches leave its
                // enabled state as it was.
                this.getView().setEnable(Boolean.FALSE, "plancompanyin");
                DispatchBillFormCommon.getInstance().posPatternFieldConsumer.accept(this.getView(), "2");
                DispatchBillFormCommon.getInstance().posPatternFieldMustInputConsumer.accept(this.getView(), "2");
            } else {
                //隐藏派出信息面板和计划明细
                this.getView().setVisible(Boolean.FALSE, "panel_business", "dipatchdetailplanflex");
                //计划信息字段设为必录
                DispatchBillFormCommon.getInstance().setFieldsMustInput(this.getView(), DispatchBillFormCommon.PLAN_DISPATCH_INFO);
                DispatchBillFormCommon.getInstance().posPatternFieldConsumer.accept(this.getView(), "3");
            }
        } else {
            //非外派派出申请,隐藏计划信息面板
            this.getView().setVisible(Boolean.FALSE, "planpanel_business");
            // For any bill name other than ham_dispatchout, the group "empgroupin" and the
            // DISPATCH_INFO groups become mandatory.
            List<String> groupIdList = Lists.newArrayList("empgroupin");
            groupIdList.addAll(DispatchBillFormCommon.DISPATCH_INFO);
            DispatchBillFormCommon.getInstance().setFieldsMustInput(this.getView(), groupIdList);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        Object dataEntityPkValue = this.getModel().getDataEntity().getPkValue();
        initAttachment(dataEntityPkValue);
        this.getView().setEnable(Boolean.FALSE, "dispatchasuperior");
    }

    private void initAttachment(Object dataId) {
        AttachmentPanel attachmentPanel = this.getControl("attachmentpanel");
        final String numberKey = "attachmentpanel";
        final String entityNumber = "ham_dispatchin";
        // The lookup always uses entity ham_dispatchin and key attachmentpanel, whichever bill
        // type the form shows. The results are added to the panel's existing data and rebound, so
        // entries already in the panel stay.
        List<Map<String, Object>> attachment = AttachmentServiceHelper.getAttachments(entityNumber, dataId, numberKey);
        List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
        attachmentData.addAll(attachment);
        attachmentPanel.bindData(attachmentData);
    }

    public void beforeClosed(BeforeClosedEvent e) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Runs on every close and does not cancel it; it only hands the model's data entity and
        // "personfield" to DispatchBillFormCommon.setBizChanged.
        DispatchBillFormCommon.setBizChanged(dataEntity, "personfield");
    }
}
