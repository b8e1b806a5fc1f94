/*
 * Backs the list of outbound dispatch bills in the same way as the inbound list, but with
 * outstatus and ham_dispatchout. setFilter keeps rows whose outstatus is not empty, oldest
 * creation time first. A successful "donothing_apply" opens a new ham_dispatchout bill. A
 * hyperlink click is cancelled and replaced by a read-only view of the clicked bill, captioned
 * with the person's name, once the bill is confirmed to still exist.
 */
package kd.hr.ham.formplugin.web.apply;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.ham.business.domain.repository.bill.DispatchBillRepository;
import kd.hr.ham.business.domain.service.bill.IDispatchBillService;
import kd.hr.ham.formplugin.web.common.DispatchPageUtil;
import kd.hr.hbp.formplugin.web.HRDynamicListBasePlugin;

public class DispatchOutBillListPlugin extends HRDynamicListBasePlugin {

    /**
     * 重写单据列表过滤条件
     *
     * @param setFilterEvent 过滤条件参数
     */
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        // super runs first so the base filters stay; the outstatus condition is appended to them.
        super.setFilter(setFilterEvent);
        //只显示派出状态不为空的单据
        QFilter qFilter = new QFilter("outstatus", "<>", "");
        setFilterEvent.getQFilters().add(qFilter);
        // Only creation time orders this list, oldest first; there is no reach-date ordering as on
        // the inbound list.
        setFilterEvent.setOrderBy("createtime asc");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // A null result or a failed operation returns early, so the new-bill page opens only after
        // success.
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            return;
        }
        if ("donothing_apply".equals(args.getOperateKey())) {
            //新建外派派出申请
            DispatchPageUtil.showNewAddPage(this.getView(), new BillShowParameter(), "ham_dispatchout",
                    ResManager.loadKDString("新增外派派出申请", "DispatchOutBillFormPlugin_0", "hr-ham-formplugin", new Object[]{}));
        }
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink navigation is always cancelled; the code below opens the bill
        // itself or only shows a tip.
        args.setCancel(true);
        BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        ListSelectedRow listSelectedRow = event.getCurrentRow();
        // The later cast to Long means a non-Long key fails with ClassCastException before any
        // page opens.
        final Object pkId = listSelectedRow.getPrimaryKeyValue();
        // Rows deleted since the list loaded produce a refresh tip instead of a query on a missing
        // bill.
        if (!DispatchBillRepository.getInstance().isExists(pkId)) {
            this.getView().showTipNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "DispatchBillListPlugin_15", "hr-ham-formplugin", new Object[]{}));
            return;
        }
        //查询外派单据
        DynamicObject dispatch = IDispatchBillService.getInstance().queryOneDispatch((Long) pkId);
        //获取显示名称
        String showTitle = String.format(ResManager.loadKDString("外派派出申请-%s", "DispatchOutBillFormPlugin_1", "hr-ham-formplugin", new Object[]{}), (dispatch.getString("person.name")));
        //配置显示参数
        BillShowParameter billShowParameter = new BillShowParameter();
        //设置标题
        billShowParameter.setCaption(showTitle);
        //设置Id
        billShowParameter.setPkId(pkId);
        //设置页面ID
        billShowParameter.setPageId(this.getView().getPageId() + pkId);
        //设置页面显示为详情
        billShowParameter.setStatus(OperationStatus.VIEW);
        //弹出详情页面
        DispatchPageUtil.showNewAddPage(this.getView(), billShowParameter, "ham_dispatchout", showTitle);
    }
}
