/*
 * Backs the list of inbound dispatch bills. setFilter keeps only rows whose instatus is not empty,
 * sorted newest reach date first. A successful "donothing_apply" operation opens a new
 * ham_dispatchin bill. A click on a row's hyperlink is taken over: the code first checks that the
 * bill still exists, then opens it read-only with a caption built from the person's name.
 */
package kd.hr.ham.formplugin.web.apply;

import java.util.EventObject;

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
import kd.hr.ham.common.dispatch.constants.DispatchBillConstants;
import kd.hr.ham.formplugin.web.common.DispatchPageUtil;
import kd.hr.hbp.formplugin.web.HRDynamicListBasePlugin;

public class DispatchInBillListPlugin extends HRDynamicListBasePlugin implements DispatchBillConstants {

    /**
     * 重写单据列表过滤条件
     *
     * @param setFilterEvent 过滤条件参数
     */
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        // Calling super first keeps the base list's own filters, so the instatus condition below
        // is added to them instead of replacing them.
        super.setFilter(setFilterEvent);
        //只显示派入状态不为空的单据
        QFilter qFilter = new QFilter("instatus", "<>", "");
        // A bill whose instatus holds the empty string fails this condition and never appears in
        // the list.
        setFilterEvent.getQFilters().add(qFilter);
        // reachdate descending is the main order. createtime ascending only breaks ties, so two
        // bills with the same reach date list the earlier-created one first.
        setFilterEvent.setOrderBy("reachdate desc,createtime asc");
    }

    /**
     * Only delegates to the base plugin; the list adds nothing before binding.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // A missing result and a failed operation both stop here, so a new page opens only after a
        // reported success.
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            return;
        }
        if ("donothing_apply".equals(args.getOperateKey())) {
            //新建外派派入申请
            // Opens a new ham_dispatchin bill page once the apply operation has succeeded.
            DispatchPageUtil.showNewAddPage(this.getView(), new BillShowParameter(), "ham_dispatchin",
                    ResManager.loadKDString("新增外派派入申请", "DispatchInBillListPlugin_0", "hr-ham-formplugin", new Object[]{}));
        }
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancelling up front suppresses the list's default hyperlink navigation; every path below
        // either opens the page itself or only shows a tip.
        args.setCancel(true);
        BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        ListSelectedRow listSelectedRow = event.getCurrentRow();
        // The key is later cast to Long for the query, so this path assumes a Long primary key;
        // any other type throws ClassCastException there.
        final Object pkId = listSelectedRow.getPrimaryKeyValue();
        // The row may have been deleted after the list loaded, so the code checks existence before
        // querying and shows a refresh tip instead of opening a page.
        if (!DispatchBillRepository.getInstance().isExists(pkId)) {
            this.getView().showTipNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "DispatchBillListPlugin_15", "hr-ham-formplugin", new Object[]{}));
            return;
        }
        //查询外派单据
        DynamicObject dispatch = IDispatchBillService.getInstance().queryOneDispatch((Long) pkId);
        //获取显示名称
        String showTitle = String.format(ResManager.loadKDString("外派派入申请-%s", "DispatchInBillListPlugin_1", "hr-ham-formplugin", new Object[]{}), (dispatch.getString("person.name")));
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
        DispatchPageUtil.showNewAddPage(this.getView(), billShowParameter, "ham_dispatchin", showTitle);
    }
}
