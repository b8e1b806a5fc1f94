/*
 * Drives the out and in lists through the seeded runner of DispatchBillFormTest. It checks which
 * bills each list shows and in what order, the batch submit, unsubmit, delete and terminate
 * operations with their confirm dialogs, and the 100-row batch limit. It also checks the result
 * pages built by DispatchPageUtil. For those, the last test takes the bill plugin from the open
 * view, calls the page helpers directly and reads their output with Host.take.
 */
package kd.hr.ham.dispatch;

import static kd.hr.ham.dispatch.DispatchBillFormTest.has;
import static kd.hr.ham.dispatch.DispatchBillFormTest.hasNot;
import static kd.hr.ham.dispatch.DispatchBillFormTest.seeded;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.Host;
import kd.bos.runner.ScriptRunner;
import kd.bos.runner.Store;
import kd.hr.ham.business.domain.service.bill.IDispatchBillService;
import kd.hr.ham.formplugin.web.apply.DispatchBillFormPlugin;
import kd.hr.ham.formplugin.web.common.DispatchPageUtil;

/**
 * The out and in lists, their batch operations, and the batch result page.
 */
class DispatchBillListTest {

    /**
     * Requires each line's first occurrence to come after the previous line's. at starts at -1, so
     * a missing line, whose indexOf is -1, also fails.
     */
    private static void inOrder(String out, String... lines) {
        int at = -1;
        for (String line : lines) {
            int next = out.indexOf(line);
            assertTrue(next > at, () -> "<" + line + "> missing or out of order in:\n" + out);
            at = next;
        }
    }

    @Test
    void listsShowTheirSideOrderedAndOpenBills() {
        ScriptRunner r = seeded();
        // a bill saved on each form appears in its own list only
        r.execAll("open ham_dispatchout new\nset personfield 311\nop save\nclose");
        r.execAll("open ham_dispatchin new\nset personfield 319\nop save\nclose");
        String outList = r.exec("list ham_dispatchout");
        has(outList, "row 9005 billno=BN009005 person.headsculpture=/img/11.png person.name=张伟");
        hasNot(outList, "row 9006 ");
        has(outList, "fixed: person.headsculpture, person.name",
                "row 9004 billno=DP-9004 person.headsculpture=/img/23.png person.name=何静");
        inOrder(outList, "row 9004 ", "row 9002 ", "row 9003 ", "row 9001 ");
        has(r.exec("op donothing_apply"), "form ham_dispatchout MainNewTabPage caption=新增外派派出申请", "status: ADDNEW");
        r.exec("close");
        has(r.exec("click 9002"), "form ham_dispatchout MainNewTabPage caption=外派派出申请-郑爽", "status: VIEW VIEW");
        r.exec("close");
        r.exec("close");
        String inList = r.exec("list ham_dispatchin");
        inOrder(inList, "row 9003 ", "row 9002 ", "row 9004 ");
        has(inList, "row 9006 billno=BN009006");
        hasNot(inList, "row 9001 ", "row 9005 ");
        has(r.exec("op donothing_apply"), "form ham_dispatchin MainNewTabPage caption=新增外派派入申请");
        r.exec("close");
        has(r.exec("click 9003"), "caption=外派派入申请-冯涛");
        r.exec("close");
        // With 9002 deleted from the store, clicking its stale row gives a tip instead of opening
        // the bill.
        Store.delete("ham_dispatchout", 9002L);
        has(r.exec("click 9002"), "tip: 数据已不存在，请刷新页面。");
    }

    @Test
    void batchOperationsOnTheList() {
        ScriptRunner r = seeded();
        r.exec("list ham_dispatchout");
        // Of 9001, 9003 and 9004, bills 9001 and 9003 pass the submit checks and 9004 does not: 3
        // selected, 1 refused, 2 accepted.
        r.exec("select 9001 9003 9004");
        has(r.exec("op donoting_submitlist"), "form ham_commitconfirm Modal caption=提交确认", "\"sumlabel\":3",
                "\"incongruentlabel\":1", "\"coincidentlabel\":2", "\"ids\":[9001,9003]", "派出申请提交确认数据_");
        has(r.exec("op donothing_unsubmitlist"), "form ham_cancelconfirm Modal",
                "单据（DP-9001）不是已提交状态，不能撤销。", "\"ids\":[9003]", "批量撤销派出申请处理结果_");
        has(r.exec("op donothing_deletelist"), "form ham_deleteconfirm Modal", "\"ids\":[9001]");
        has(r.exec("op donothing_termination"), "tip: 不支持批量“终止”，请重新选择数据。");
        r.exec("select 9004");
        has(r.exec("op donoting_submitlist"), "error: 派出状态为“外派终止”的单据不能提交。");
        r.exec("select 9001");
        // A successful submit reprints the row, now with billstatus B.
        has(r.exec("op donoting_submitlist"), "success: 提交成功", "row 9001 billno=DP-9001", "billstatus=B");
        r.exec("select 9003");
        // Unsubmit and delete of a single row go through a yes/no confirm callback instead of the
        // batch dialog.
        has(r.exec("op donothing_unsubmitlist"), "confirm callback_unSubmit: ");
        has(r.exec("confirm yes"), "success: 撤销成功");
        has(r.exec("op donothing_deletelist"), "confirm callback_delete: ");
        String deleted = r.exec("confirm yes");
        has(deleted, "log: ", "success: 删除成功");
        hasNot(deleted, "row 9003 ");
        // terminate one bill from the list: the dialog for that bill
        r.exec("select 9002");
        has(r.exec("op donothing_termination"), "form ham_terminateconfirm Modal", "\"id\":9002");
    }

    @Test
    void batchOperationsStopAboveOneHundredRows() {
        ScriptRunner r = seeded();
        // ids holds 10002 to 10101. With 10001 added in front the selection is 101 rows and is
        // refused, while the 100 rows on their own are accepted.
        StringBuilder ids = new StringBuilder();
        for (int i = 1; i <= 101; i++) {
            r.exec("data ham_dispatchout " + (10000 + i) + " billno=B" + i + " org=haos_adminorg#100 outstatus=A billstatus=A");
            if (i > 1) {
                ids.append(' ').append(10000 + i);
            }
        }
        r.exec("list ham_dispatchout");
        r.exec("select 10001" + ids);
        has(r.exec("op donothing_deletelist"), "tip: 批量操作最多支持100条数据，当前已选择101条，请分批操作。",
                "op donothing_deletelist: cancelled");
        r.exec("select" + ids);
        String hundred = r.exec("op donothing_deletelist");
        hasNot(hundred, "批量操作最多支持");
        has(hundred, "form ham_deleteconfirm Modal", "\"sumlabel\":100");
    }

    @Test
    void resultPagesCountAndListTheBills() {
        ScriptRunner r = seeded();
        r.exec("open ham_dispatchin 9002");
        AbstractBillPlugIn plugin = null;
        // The bill plugin is found by type among the view's plugins; it is the owner from which
        // the page helpers show their forms.
        for (IFormPlugin p : ((FormView) r.view()).getPlugins()) {
            if (p instanceof DispatchBillFormPlugin) {
                plugin = (AbstractBillPlugIn) p;
            }
        }
        DynamicObject[] bills = IDispatchBillService.getInstance().queryDispatch(new Object[] {9002L, 9004L});
        // The tests do not rely on the order that queryDispatch returns, so the 9002 row is picked
        // by its id.
        DynamicObject ok = bills[0].getLong("id") == 9002L ? bills[0] : bills[1];
        DynamicObject failed = ok == bills[0] ? bills[1] : bills[0];
        Map<String, List<DynamicObject>> result = new HashMap<>();
        result.put("success", Collections.singletonList(ok));
        result.put("fail", Collections.singletonList(failed));

        // Drains the output of opening the bill, so the next take holds only what the helper
        // printed.
        Host.take();
        DispatchPageUtil.showSecondConfirm(plugin, result, "二次确认", "ham_dispatchin",
                Collections.singletonMap("9004", "已终止"));
        has(Host.take(), "form ham_listresult Modal target=_submaintab_ caption=操作结果",
                "\"successperson\":\"1\"", "\"failperson\":\"1\"", "\"excelname\":\"二次确认\"", "派入审批状态",
                "\"name\":\"郑爽\"", "\"instatus\":\"待提交\"", "\"reason\":\"已终止\"");

        Map<DynamicObject, List<String>> validate = new HashMap<>();
        validate.put(ok, Collections.<String>emptyList());
        // The validation messages are joined with no separator, which gives the single reason
        // "单据已终止。".
        validate.put(failed, Arrays.asList("单据已终止", "。"));
        DispatchPageUtil.showSubmitSecondConfirm(plugin, Pair.of(Collections.singletonList(ok),
                Collections.singletonList(failed)), validate, "ham_dispatchout");
        String submit = Host.take();
        has(submit, "form ham_listresult Modal", "派出审批状态", "批量提交派出申请处理结果_", "\"reason\":\"单据已终止。\"",
                "\"outstatus\":\"已提交\"", "\"outstatus\":\"外派终止\"");
        hasNot(submit, "派入审批状态");

        // The success and fail counts of 5 and 2 are passed in and printed as given; they are not
        // taken from the one-row lists in result.
        DispatchPageUtil.showSecondConfirmForDelete(plugin, result, 5, 2, "删除结果", "ham_dispatchout", null);
        has(Host.take(), "\"successperson\":\"5\"", "\"failperson\":\"2\"", "该人员还有未检测通过的信息");
    }
}
