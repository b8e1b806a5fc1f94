/*
 * Opens the termination dialog from a change bill, a back bill and an out or in dispatch bill,
 * fills in the reason and confirms. It then checks the printed output, which form is left open and
 * the rows stored afterwards. SEED gives one person with a main file 20 and a dispatch file 21,
 * plus a submitted back bill 2 and a submitted change bill 3. seedDispatch adds dispatch bill 1 on
 * the main file with the order and side statuses a test needs, and formId tells whether the dialog
 * is still open or control has returned to the bill.
 */
package kd.hr.ham.terminate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.ScriptRunner;
import kd.bos.runner.Store;

/**
 * The termination dialog ham_terminateconfirm, started from the dispatch, back and change forms.
 */
class TerminateConfirmTest {

    private static final String SEED = String.join("\n",
            "data hrpi_person 10 number=P010 name=LiLei certvalid=1 isdirector=false",
            "data hrpi_employee 30 number=E030 person=hrpi_person#10",
            "data haos_adminorg 100 number=HR01 name=HRBU",
            "data hrpi_ermanfile 20 number=F020 name=LiLei person=hrpi_person#10 employee=hrpi_employee#30"
                    + " isprimary=true filetype=main org=haos_adminorg#100",
            "data hrpi_ermanfile 21 number=F021 name=LiLei person=hrpi_person#10 employee=hrpi_employee#30"
                    + " isprimary=false filetype=dispatch org=haos_adminorg#100",
            "data ham_dispback 2 billno=DB0001 person=hrpi_person#10 ermanfile=hrpi_ermanfile#21 backstatus=C"
                    + " auditstatus=B billstatus=B issubmit=true startdate=2024-01-01",
            "data ham_dispatchrecordchg 3 billno=DC0001 person=hrpi_person#10 ermanfile=hrpi_ermanfile#21"
                    + " changestatus=C auditstatus=B billstatus=B issubmit=true planstartdate=2024-01-01");

    private ScriptRunner runner;

    @BeforeEach
    void setUp() {
        runner = new ScriptRunner();
        runner.execAll(SEED);
    }

    /** A submitted dispatch bill (id 1) with the given order and side statuses. */
    private void seedDispatch(String order, String outStatus, String inStatus, String dispatchStatus) {
        // Bill 1 is tied to the main file 20, which is the file the person change notice must name
        // after termination.
        runner.exec("data ham_dispatchout 1 billno=DO0001 person=hrpi_person#10 ermanfile=hrpi_ermanfile#20"
                + " disoutinorder=" + order + " outstatus=" + outStatus + " instatus=" + inStatus
                + " dispatchstatus=" + dispatchStatus + " auditstatus=B billstatus=B issubmit=true");
    }

    private String formId() {
        return runner.view().getFormShowParameter().getFormId();
    }

    private static DynamicObject stored(String entity, long id) {
        return Store.load(entity, id);
    }

    @Test
    void titleAndTipByCallingBillAndEmptyReasonKeepsDialog() {
        runner.exec("open ham_dispatchrecordchg 3");
        String shown = runner.exec("op terminate");
        assertTrue(shown.contains("caption: 终止外派变更流程"), shown);
        assertTrue(shown.contains("label labelap: 终止后人员的外派变更流程将全部终止"), shown);

        // Confirming with no reason only shows a tip: the dialog stays current and the stored
        // changestatus keeps its seeded value C.
        String ok = runner.exec("op ok");
        assertTrue(ok.contains("tip: 请按要求填写“终止原因说明”。"), ok);
        assertEquals("ham_terminateconfirm", formId());
        assertEquals("C", stored("ham_dispatchrecordchg", 3L).getString("changestatus"));
    }

    @Test
    void terminatingBackBill() {
        runner.exec("open ham_dispback 2");
        assertTrue(runner.exec("op terminate").contains("caption: 终止派返流程"));
        runner.exec("set desc 派返取消");
        String ok = runner.exec("op ok");

        // A successful termination logs the operation with the bill number, shows a success
        // message, refreshes the bill and returns to it. The back bill is left with backstatus G,
        // the reason stored and discarded set.
        assertTrue(ok.contains("log: ham_dispback 终止流程 单据编号：DB0001，操作标识：terminate"), ok);
        assertTrue(ok.contains("success: 派返流程终止成功。"), ok);
        assertTrue(ok.contains("op refresh: success"), ok);
        assertEquals("ham_dispback", formId());
        DynamicObject bill = stored("ham_dispback", 2L);
        assertEquals("G", bill.getString("backstatus"));
        assertEquals("派返取消", bill.getString("terminatersn"));
        assertTrue(bill.getBoolean("discarded"));
    }

    @Test
    void terminatingChangeBill() {
        runner.exec("open ham_dispatchrecordchg 3");
        runner.exec("op terminate");
        runner.exec("set desc 变更取消");
        String ok = runner.exec("op ok");

        assertTrue(ok.contains("log: ham_dispatchrecordchg 终止流程 单据编号：DC0001，操作标识：terminate"), ok);
        assertTrue(ok.contains("success: 外派变更流程终止成功。"), ok);
        assertTrue(ok.contains("op refresh: success"), ok);
        assertEquals("ham_dispatchrecordchg", formId());
        DynamicObject bill = stored("ham_dispatchrecordchg", 3L);
        assertEquals("G", bill.getString("changestatus"));
        assertEquals("变更取消", bill.getString("terminatersn"));
        assertTrue(bill.getBoolean("discarded"));
    }

    @Test
    void confirmingTerminatesDispatchBill() {
        seedDispatch("1", "C", "\"\"", "A");
        runner.exec("open ham_dispatchout 1");
        assertTrue(runner.exec("op terminate").contains("caption: 终止外派流程"));
        runner.exec("set desc 人员离职");
        String ok = runner.exec("op ok");

        assertTrue(ok.contains("log: ham_dispatchout 终止流程 单据编号：DO0001，操作标识：terminate"), ok);
        assertTrue(ok.contains("success: 外派流程终止成功。"), ok);
        assertTrue(ok.contains("op refresh: success"), ok);
        assertTrue(ok.contains("status: VIEW SUBMIT"), ok);
        assertEquals("ham_dispatchout", formId());

        // Termination sets the out side to G, the whole dispatch to E and the audit status to G.
        // It records the reason, user 1 and a time, and marks the bill discarded, while the in
        // side keeps its seeded value.
        DynamicObject bill = stored("ham_dispatchout", 1L);
        assertEquals("G", bill.getString("outstatus"));
        assertEquals("", bill.getString("instatus"));
        assertEquals("E", bill.getString("dispatchstatus"));
        assertEquals("G", bill.getString("auditstatus"));
        assertEquals("人员离职", bill.getString("terminatersn"));
        assertEquals(1L, bill.getLong("terminateuser_id"));
        assertTrue(bill.getDate("terminatetime") != null);
        assertTrue(bill.getBoolean("discarded"));

        // Exactly one person change notice is written; it points at bill 1 and its file 20, with
        // operatetype terminate.
        List<DynamicObject> notices = Store.query("hpfs_personchgnotice", null, null);
        assertEquals(1, notices.size());
        assertEquals(1L, notices.get(0).getLong("billid"));
        assertEquals(20L, notices.get(0).getLong("ermanfile_id"));
        assertEquals("terminate", notices.get(0).getString("operatetype"));

        // reopened, the bill shows the terminated layout with the reason
        runner.exec("close");
        String reopened = runner.exec("open ham_dispatchout 1");
        assertTrue(reopened.contains("\"status\":\"外派终止\""), reopened);
        assertFalse(reopened.contains("visible terminatersnflex: false"), reopened);
    }

    @ParameterizedTest
    @CsvSource({
        "ham_dispatchin,  1, F, G",
        "ham_dispatchout, 2, G, F",
        "ham_dispatchin,  2, G, G"})
    void terminatedStatusesByOrderAndForm(String form, String order, String outStatus, String inStatus) {
        // Every case starts from out E, in C and dispatch B, and the side statuses that result
        // depend on the order and on the form that opened the dialog. Order 1 from the in form
        // gives out F and in G; order 2 from the out form gives out G and in F; order 2 from the
        // in form gives G on both sides. dispatchstatus becomes E in each case.
        seedDispatch(order, "E", "C", "B");
        runner.exec("open " + form + " 1");
        runner.exec("op terminate");
        runner.exec("set desc 终止");
        runner.exec("op ok");

        DynamicObject bill = stored("ham_dispatchout", 1L);
        assertEquals(outStatus, bill.getString("outstatus"));
        assertEquals(inStatus, bill.getString("instatus"));
        assertEquals("E", bill.getString("dispatchstatus"));
    }

    @Test
    void billTerminatedWhileDialogOpenIsRefused() {
        seedDispatch("1", "C", "\"\"", "A");
        runner.exec("open ham_dispatchout 1");
        runner.exec("op terminate");
        // terminated elsewhere meanwhile
        runner.exec("data ham_dispatchout 1 outstatus=G dispatchstatus=E terminatersn=先前终止");
        runner.exec("set desc 再次终止");
        String ok = runner.exec("op ok");

        // The refusal writes no log, keeps the dialog open, leaves the earlier reason in place and
        // creates no notice.
        assertTrue(ok.contains("error: 单据（DO0001）已终止，不能重复终止。"), ok);
        assertFalse(ok.contains("log:"), ok);
        assertEquals("ham_terminateconfirm", formId());
        assertEquals("先前终止", stored("ham_dispatchout", 1L).getString("terminatersn"));
        assertTrue(Store.query("hpfs_personchgnotice", null, null).isEmpty());
    }
}
