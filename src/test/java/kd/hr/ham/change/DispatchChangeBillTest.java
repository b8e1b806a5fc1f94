/*
 * Drives the dispatch change bill form and its list through a ScriptRunner, asserting on the text
 * each command prints and, where stored state matters, on rows read back with Store.load. setUp
 * builds a new runner and replays SEED before each test. SEED holds organisations, three people
 * made by the person helper of the back-bill test, four dispatch records and four change bills.
 * The bill and change statuses of those bills set up each case: one bill may be edited, one is
 * submitted, one is terminated and one blocks a new change.
 */
package kd.hr.ham.change;

import static kd.hr.ham.back.DispatchBackBillTest.person;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.runner.ScriptRunner;
import kd.bos.runner.Store;

/**
 * The dispatch change bill ham_dispatchrecordchg and its list, and the rules behind them.
 */
class DispatchChangeBillTest {

    /** 张三 (dispatch file 51, record 61) may change; 王五's record (boid 63, latest version 65) has the
     * change bill BG-1 in progress; 孙八's record 66 has a submitted (BG-4) and a terminated (BG-3) one. */
    private static final String SEED = String.join("\n",
        "data haos_adminorg 100 number=HR name=人力资源部",
        "data haos_adminorg 201 number=C1 name=总部",
        "data haos_adminorg 301 number=D1 name=研发部 company=haos_adminorg#201",
        "data haos_adminorg 302 number=D2 name=海外部",
        person(11, "张三"), person(13, "王五"), person(16, "孙八"),
        "data ham_dispatchrecord 61 boid=61 ermanfile=hrpi_ermanfile#51 dispstatus=1 startdate=2024-03-01"
            + " planenddate=2025-02-28 planduration=365 disptype=1 orgin=haos_adminorg#100 adminorgin=haos_adminorg#302",
        "data ham_dispatchrecord 63 boid=63 ermanfile=hrpi_ermanfile#53 dispstatus=0 startdate=2024-06-01",
        "data ham_dispatchrecord 65 boid=63 ermanfile=hrpi_ermanfile#53 dispstatus=1 startdate=2024-09-01",
        "data ham_dispatchrecord 66 boid=66 ermanfile=hrpi_ermanfile#56 dispstatus=1 startdate=2024-01-01",
        change(81, "BG-1", 53, 13, 63, "A", "A", "2024-12-01"),
        change(82, "BG-2", 51, 11, 61, "C", "E", "2024-09-01"),
        change(83, "BG-3", 56, 16, 66, "B", "G", "2024-10-01"),
        change(84, "BG-4", 56, 16, 66, "B", "C", "2024-11-01"));

    /**
     * Builds one data line for a change bill. Every bill gets the same before values (bdisptype 1,
     * enddate 2024-12-31) and plan values (plandisptype 2, planenddate 2025-06-30), and these are
     * the pairs the compare panel of bill 84 is expected to list. createTime decides the list
     * order checked in changeListAndBatchDelete.
     */
    private static String change(int id, String no, int file, int person, int record, String billStatus,
                                 String changeStatus, String createTime) {
        return "data ham_dispatchrecordchg " + id + " billno=" + no + " billstatus=" + billStatus + " changestatus="
            + changeStatus + " org=haos_adminorg#100 ermanfile=hrpi_ermanfile#" + file + " person=hrpi_person#" + person
            + " dispatchrecord=" + record + " bdisptype=1 enddate=2024-12-31 duration=366 plandisptype=2"
            + " planenddate=2025-06-30 planduration=547 orgback=haos_adminorg#100 adminorgback=haos_adminorg#301"
            + " orgin=haos_adminorg#100 adminorgin=haos_adminorg#302 createtime=" + createTime;
    }

    /**
     * Recreated in setUp, so no runner state passes from one test to the next.
     */
    private ScriptRunner runner;

    @BeforeEach
    void setUp() {
        runner = new ScriptRunner();
        runner.execAll(SEED);
    }

    @Test
    void choosingTheDispatchFileFillsTheBill() {
        runner.exec("open ham_dispatchrecordchg new");
        // Picking dispatch file 51 must fill the bill from its record 61. The expected period is
        // startdate 2024-03-01 to planenddate 2025-02-28 with planduration 365, and the
        // organisation pair feeds the compare panel.
        String out = runner.exec("set ermanfile 51");
        assertFalse(out.contains("error:"), out);
        assertTrue(out.contains("value dispatchrecord = 61"), out);
        assertTrue(out.contains("value depemp = hrpi_depemp#31 张三"), out);
        // main-file side from file 41, record side from record 61
        assertTrue(out.contains("value adminorgback = haos_adminorg#301 研发部"), out);
        assertTrue(out.contains("value adminorgin = haos_adminorg#302 海外部"), out);
        assertTrue(out.contains("value planstartdate = 2024-03-01"), out);
        assertTrue(out.contains("value enddate = 2025-02-28"), out);
        assertTrue(out.contains("value duration = 365"), out);
        // The earliest allowed plan end is the day after the record's start: 2024-03-01 plus one
        // day.
        assertTrue(out.contains("mindate planenddate: 2024-03-02"), out);
        assertTrue(out.contains("form ham_personalcard InContainer target=personcardflex"), out);
        assertTrue(out.contains("form ham_compareinfo InContainer target=compareinfoflex params={\"title\":\"外派信息\","), out);
        assertTrue(out.contains("{\"name\":\"所属组织\",\"before\":\"研发部\",\"after\":\"海外部\"}"), out);

        // Durations count both ends, so 2024-03-01 to 2024-03-31 is 31 days, not 30.
        assertTrue(runner.exec("set planenddate 2024-03-31").contains("value planduration = 31"));
    }

    @Test
    void openingStoredChangeBills() {
        // Bill 84 has billstatus B, so it opens read-only, and its change panel compares the
        // record values with the planned ones from the change helper.
        String submitted = runner.exec("open ham_dispatchrecordchg 84");
        assertTrue(submitted.contains("caption: 外派变更申请-孙八"), submitted);
        assertTrue(submitted.contains("status: VIEW VIEW"), submitted);
        assertTrue(submitted.contains("form ham_compareinfo InContainer target=changecompareinfoflex params={\"title\":"
            + "\"变更信息对比\",\"items\":[{\"name\":\"外派类型\",\"before\":\"1\",\"after\":\"2\"},{\"name\":\"外派结束日期\","
            + "\"before\":\"2024-12-31\",\"after\":\"2025-06-30\"}"), submitted);
        assertTrue(submitted.contains("\"billno\":\"BG-4\",\"billstatus\":\"已提交\",\"status\":\"已提交\""), submitted);
        runner.exec("close");

        // Bill 81 still has billstatus A. No change comparison is shown, and it can be switched to
        // edit and saved; the new description is then read back from the store.
        String draft = runner.exec("open ham_dispatchrecordchg 81");
        assertFalse(draft.contains("target=changecompareinfoflex"), draft);
        assertTrue(draft.contains("\"status\":\"待提交\""), draft);
        runner.exec("op modify");
        runner.exec("set description 延期");
        assertTrue(runner.exec("op save").contains("op save: success"));
        assertEquals("延期", Store.load("ham_dispatchrecordchg", 81L).getString("description"));
    }

    @Test
    void changeListAndBatchDelete() {
        // Rows follow createtime from the change helper: 82 (2024-09-01), 83 (2024-10-01), 84
        // (2024-11-01), then 81 (2024-12-01).
        String list = runner.exec("list ham_dispatchrecordchg");
        // oldest first
        assertTrue(list.indexOf("row 82 ") < list.indexOf("row 83 ") && list.indexOf("row 84 ") < list.indexOf("row 81 "),
            list);
        assertTrue(list.contains("fixed: person.headsculpture, person.name"), list);

        // Of bills 81, 82 and 83, only 81 (billstatus A, changestatus A) can be deleted. The
        // dialog therefore counts 3 selected and 2 refused, and carries ids [81]. Bill 83 is
        // refused on two grounds, its bill status and its terminated change status, and the two
        // reasons are joined with a newline.
        runner.exec("select 81 82 83");
        String confirm = runner.exec("op donothing_deletelist");
        assertTrue(confirm.contains("form ham_deleteconfirm Modal caption=删除确认"), confirm);
        assertTrue(confirm.contains("\"sumlabel\":3"), confirm);
        assertTrue(confirm.contains("\"incongruentlabel\":2"), confirm);
        assertTrue(confirm.contains("\"ids\":[81]"), confirm);
        assertTrue(confirm.contains("\"changestatus\":\"已终止\",\"billstatus\":\"已提交\",\"result\":\"否\","
            + "\"reason\":\"单据（BG-3）不是暂存状态，不能删除。\\n单据（BG-3）的变更状态为“已终止”，不能删除。\""), confirm);

        // Unsubmitting bill 84 asks for confirmation first, and its stored billstatus is back to A
        // only after the yes answer.
        runner.exec("select 84");
        runner.exec("op donothing_unsubmitlist");
        assertTrue(runner.exec("confirm yes").contains("success: 撤销成功"));
        assertEquals("A", Store.load("ham_dispatchrecordchg", 84L).getString("billstatus"));
        assertTrue(runner.exec("op donothing_apply").contains("form ham_dispatchrecordchg MainNewTabPage"));
    }

    @Test
    void changeInProgressOnTheRecordIsRefused() {
        // the bill holds the record's boid 63 while the latest version of the record is 65
        runner.exec("open ham_dispatchrecordchg new");
        // The refusal names the blocking bill BG-1 and also clears the file field, so the bill is
        // left without a person.
        String out = runner.exec("set ermanfile 53");
        assertTrue(out.contains("error: 所选人员“王五”已经存在于变更单据（BG-1）中。"), out);
        assertTrue(out.contains("value ermanfile = null"), out);

        // a passed change bill does not block
        runner.exec("data ham_dispatchrecordchg 81 changestatus=E");
        String again = runner.exec("set ermanfile 53");
        assertFalse(again.contains("error:"), again);
        assertTrue(again.contains("value dispatchrecord = 63"), again);
    }

    @Test
    void anyPendingRecordBlocksChange() {
        // Record 64 shares boid 61 with the record of file 51 and has dispstatus 2 and termsource
        // 0. That alone refuses the choice of file 51 with the pending-termination error.
        runner.exec("data ham_dispatchrecord 64 boid=61 ermanfile=hrpi_ermanfile#51 dispstatus=2 termsource=0"
            + " startdate=2024-09-01");
        runner.exec("open ham_dispatchrecordchg new");
        String out = runner.exec("set ermanfile 51");
        assertTrue(out.contains("error: 当前档案存在“待生效”的终止任务，请勿重复操作。"), out);
        assertTrue(out.contains("value ermanfile = null"), out);
    }

    @Test
    void terminatedChangeBillCannotBeTerminatedAgain() {
        runner.exec("open ham_dispatchrecordchg 83");
        // Bill 83 already has changestatus G. The dialog still opens, but confirming is refused
        // and the stored termination reason keeps its seeded value.
        runner.exec("op terminate");
        runner.exec("set desc 再次终止");
        String out = runner.exec("op ok");
        assertTrue(out.contains("error: 单据（BG-3）已终止，不能重复终止。"), out);
        assertEquals("", Store.load("ham_dispatchrecordchg", 83L).getString("terminatersn"));
    }
}
