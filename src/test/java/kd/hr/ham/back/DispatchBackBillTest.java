/*
 * Drives the ham_dispback form and list through a ScriptRunner over seeded data, checking printed
 * output and stored rows. SEED builds organizations, people and their files through person(),
 * dispatch records 61 to 66, and back bills through back(), so each test starts from the same data
 * graph. The tests cover filling a new bill from a dispatch file, and refusals for invalid
 * records, ongoing bills, pending terminations and cross-transaction errors. They also cover list
 * order, the batch-submit confirm page, list status checks and refusing to terminate an approved
 * bill.
 */
package kd.hr.ham.back;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.runner.ScriptRunner;
import kd.bos.runner.Store;

/**
 * The dispatch back bill ham_dispback and its list, and the rules behind them.
 */
public class DispatchBackBillTest {

    /** 张三 (dispatch file 51, record 61) may go back; 李四's record 62 is invalid; 王五 (file 53) has
     * back bill PF-1 in progress and change bill BG-1 on record 63; 孙八 (file 56) a submitted one. */
    static final String SEED = String.join("\n",
        "data haos_adminorg 100 number=HR name=人力资源部",
        "data haos_adminorg 201 number=C1 name=总部",
        "data haos_adminorg 202 number=C2 name=新加坡公司",
        "data haos_adminorg 301 number=D1 name=研发部 company=haos_adminorg#201 charger=hrpi_person#14",
        "data haos_adminorg 302 number=D2 name=海外部 company=haos_adminorg#202",
        "data hrpi_person 14 number=E14 name=赵六 certvalid=1",
        "data hrpi_person 15 number=E15 name=钱七 certvalid=1",
        person(11, "张三"), person(12, "李四"), person(13, "王五"), person(16, "孙八"),
        "data ham_dispatchrecord 61 boid=61 ermanfile=hrpi_ermanfile#51 dispstatus=1 startdate=2024-03-01"
            + " planenddate=2025-02-28 planduration=365 disptype=1 orgin=haos_adminorg#100 adminorgin=haos_adminorg#302"
            + " companyin=haos_adminorg#202 deptin=haos_adminorg#302 pospatternin=2 insuperior=hrpi_person#15"
            + " inincharge=hrpi_person#15",
        "data ham_dispatchrecord 62 boid=62 ermanfile=hrpi_ermanfile#52 dispstatus=0 startdate=2023-05-01",
        "data ham_dispatchrecord 63 boid=63 ermanfile=hrpi_ermanfile#53 dispstatus=1 startdate=2024-06-01",
        "data ham_dispatchrecord 66 boid=66 ermanfile=hrpi_ermanfile#56 dispstatus=1 startdate=2024-01-01",
        back(71, "PF-1", 53, 13, 63, "A", "A", "1", "2025-01-10"),
        back(72, "PF-2", 56, 16, 66, "B", "C", "1", "2025-01-01"),
        back(73, "PF-3", 52, 12, 62, "C", "E", "1", "2024-05-01"),
        back(75, "PF-5", 52, 12, 62, "C", "E", "0", "2025-03-01"),
        "data ham_dispatchrecordchg 81 billno=BG-1 billstatus=A changestatus=A ermanfile=hrpi_ermanfile#53"
            + " person=hrpi_person#13 dispatchrecord=63");

    /** A person with employee 2x, main file 4x and dispatch file 5x (x = last digit of the person id). */
    public static String person(int id, String name) {
        // x is the id's last digit, so person 11 gets employee 21, depemp 31, main file 41 and
        // dispatch file 51. Two person ids with the same last digit would reuse the same row ids.
        int x = id % 10;
        // ids holds both links; the employee row takes only the person part, cut before "
        // employee", so the employee row does not reference itself.
        String ids = " person=hrpi_person#" + id + " employee=hrpi_employee#2" + x;
        // Main file 4x is primary, in organization 301 of company 201. Dispatch file 5x is not
        // primary and sits in 302 of company 202.
        return String.join("\n",
            "data hrpi_person " + id + " number=E" + id + " name=" + name + " certvalid=1 isdirector=false",
            "data hrpi_employee 2" + x + " number=E" + id + ids.substring(0, ids.indexOf(" employee")),
            "data hrpi_depemp 3" + x + " number=E" + id + " name=" + name + ids,
            "data hrpi_ermanfile 4" + x + " number=E" + id + " name=" + name + ids + " depemp=hrpi_depemp#3" + x
                + " isprimary=true filetype=main org=haos_adminorg#100 company=haos_adminorg#201"
                + " adminorg=haos_adminorg#301 affiliateadminorg=haos_adminorg#301 pospattern=2",
            "data hrpi_ermanfile 5" + x + " number=E" + id + "-D name=" + name + ids + " depemp=hrpi_depemp#3" + x
                + " isprimary=false filetype=dispatch org=haos_adminorg#100 company=haos_adminorg#202"
                + " adminorg=haos_adminorg#302");
    }

    private static String back(int id, String no, int file, int person, int record, String billStatus,
                               String backStatus, String byForm, String backDate) {
        // Every bill shares the same startdate, companies and position patterns. genbytermrecord
        // takes byForm, and the list shows rows with "1" but not PF-5 with "0". The createtime day
        // is the id's last digit, so the ids here end in 1 to 9.
        return "data ham_dispback " + id + " billno=" + no + " billstatus=" + billStatus + " backstatus=" + backStatus
            + " genbytermrecord=" + byForm + " org=haos_adminorg#100 ermanfile=hrpi_ermanfile#" + file
            + " person=hrpi_person#" + person + " dispatchrecord=" + record + " backdate=" + backDate
            + " startdate=2024-01-01 companyin=haos_adminorg#202 companyback=haos_adminorg#201 pospatternback=2"
            + " pospatternin=2 createtime=2024-12-0" + (id % 10);
    }

    private ScriptRunner runner;

    @BeforeEach
    void setUp() {
        // Each test gets a new runner with SEED applied again, since several tests change rows
        // through data commands or saves.
        runner = new ScriptRunner();
        runner.execAll(SEED);
    }

    @Test
    void choosingTheDispatchFileFillsTheBill() {
        runner.exec("open ham_dispback new");
        // Picking dispatch file 51 must raise no error and find its valid record 61.
        String out = runner.exec("set ermanfile 51");
        assertFalse(out.contains("error:"), out);
        assertTrue(out.contains("value dispatchrecord = 61"), out);
        // back area from the person's main file 41, record area from record 61
        assertTrue(out.contains("value companyback = haos_adminorg#201 总部"), out);
        assertTrue(out.contains("value inchargeback = [hrpi_person#14 赵六]"), out);
        assertTrue(out.contains("value deptin = haos_adminorg#302 海外部"), out);
        assertTrue(out.contains("value insuperior = [hrpi_person#15 钱七]"), out);
        assertTrue(out.contains("value startdate = 2024-03-01"), out);
        assertTrue(out.contains("form ham_personalcard InContainer target=personcardflex"), out);
        // Both minimum dates are one day after record 61's startdate.
        assertTrue(out.contains("mindate backdate: 2024-03-02"), out);
        assertTrue(out.contains("mindate enddate: 2024-03-02"), out);

        // Duration counts both ends: record 61 starts on the first of the month, so an enddate on
        // the 31st gives 31.
        assertTrue(runner.exec("set enddate 2024-03-31").contains("value duration = 31"));
        // Clearing the file empties the record and swaps the person card for the bill-head panel.
        String cleared = runner.exec("set ermanfile null");
        assertTrue(cleared.contains("value dispatchrecord = null"), cleared);
        assertTrue(cleared.contains("form ham_billheadadd InContainer target=billheadaddflex"), cleared);
    }

    @Test
    void openingStoredBackBills() {
        // Bill 72 has billstatus B, so it opens read-only and shows the compare panel, with the
        // company going from companyin 202 to companyback 201.
        String submitted = runner.exec("open ham_dispback 72");
        assertTrue(submitted.contains("caption: 外派派返申请-孙八"), submitted);
        assertTrue(submitted.contains("status: VIEW VIEW"), submitted);
        assertTrue(submitted.contains("form ham_compareinfo InContainer target=compareinfoflex params={\"title\":\"派返信息对比\","
            + "\"items\":[{\"name\":\"公司\",\"before\":\"新加坡公司\",\"after\":\"总部\"}"), submitted);
        assertTrue(submitted.contains("\"billno\":\"PF-2\",\"billstatus\":\"已提交\",\"status\":\"已提交\""), submitted);
        runner.exec("close");

        // Draft bill 71 has no compare panel, and after modify and save the new backdate must
        // reach the store.
        String draft = runner.exec("open ham_dispback 71");
        assertFalse(draft.contains("ham_compareinfo"), draft);
        assertTrue(draft.contains("\"status\":\"待提交\""), draft);
        runner.exec("op modify");
        runner.exec("set backdate 2025-01-20");
        String saved = runner.exec("op save");
        assertTrue(saved.contains("op save: success"), saved);
        assertEquals("2025-01-20", Store.load("ham_dispback", 71L).getString("backdate"));
    }

    @Test
    void backListAndBatchSubmit() {
        // The back dates put 71, 72 and 73 in that order, from latest to earliest.
        String list = runner.exec("list ham_dispback");
        // made by the form only (PF-5 is not), latest back date first
        assertFalse(list.contains("PF-5"), list);
        assertTrue(list.indexOf("row 71 ") < list.indexOf("row 72 ") && list.indexOf("row 72 ") < list.indexOf("row 73 "),
            list);
        assertTrue(list.contains("fixed: person.headsculpture, person.name"), list);

        runner.exec("select 71 72");
        // Two bills take the confirm-page path: 71 passes and 72, already submitted, fails, so
        // only 71 is in ids.
        String confirm = runner.exec("op donoting_submitlist");
        assertTrue(confirm.contains("form ham_commitconfirm Modal caption=提交确认"), confirm);
        assertTrue(confirm.contains("\"sumlabel\":2"), confirm);
        assertTrue(confirm.contains("\"coincidentlabel\":1"), confirm);
        assertTrue(confirm.contains("\"ids\":[71]"), confirm);
        // The export row shows dispatch file 56's number E16-D, built by person(16, ...).
        assertTrue(confirm.contains("{\"name\":\"孙八\",\"number\":\"E16-D\",\"org\":\"人力资源部\",\"backstatus\":\"已提交\","
            + "\"billstatus\":\"已提交\",\"result\":\"否\",\"reason\":\"单据（PF-2）不是暂存状态，不能提交。"), confirm);
        assertTrue(confirm.contains("{\"key\":\"result\",\"name\":\"是否可提交\"}"), confirm);

        // The apply operation opens a new bill in a main tab.
        assertTrue(runner.exec("op donothing_apply").contains("form ham_dispback MainNewTabPage caption=新增外派派返申请"));
    }

    @Test
    void invalidRecordIsRefused() {
        runner.exec("open ham_dispback new");
        // File 52 points at record 62 with dispstatus 0, so the file is rejected and cleared
        // before any record is set.
        String out = runner.exec("set ermanfile 52");
        assertTrue(out.contains("error: 所选人员“李四”的外派档案为已失效，不可发起派返。"), out);
        assertTrue(out.contains("value ermanfile = null"), out);
        assertFalse(out.contains("value dispatchrecord"), out);
    }

    @Test
    void ongoingBackBillIsRefusedAndChangeInProgressOnlyTips() {
        runner.exec("open ham_dispback new");
        // Bill PF-1 with backstatus A blocks, while change bill BG-1 on the same record only adds
        // a tip.
        String out = runner.exec("set ermanfile 53");
        assertTrue(out.contains("error: 所选人员“王五”当前已有进行中的派返单（PF-1）。"), out);
        assertTrue(out.contains("tip: 所选人员“王五”当前已有进行中的外派变更单“BG-1”，请确认是否继续发起派返。"), out);
        assertTrue(out.contains("value ermanfile = null"), out);

        // a terminated back bill no longer blocks
        runner.exec("data ham_dispback 71 backstatus=G");
        // With PF-1 at backstatus G, the same file now passes and fills record 63; the change bill
        // no longer causes an error.
        String again = runner.exec("set ermanfile 53");
        assertFalse(again.contains("error:"), again);
        assertTrue(again.contains("value dispatchrecord = 63"), again);
    }

    @Test
    void onlyPendingTerminationRecordBlocksBack() {
        // a pending record that is not from a termination: the latest valid record 61 is still used
        runner.exec("data ham_dispatchrecord 64 boid=61 ermanfile=hrpi_ermanfile#51 dispstatus=2 termsource=0"
            + " startdate=2024-09-01");
        runner.exec("open ham_dispback new");
        String out = runner.exec("set ermanfile 51");
        assertFalse(out.contains("error:"), out);
        assertTrue(out.contains("value startdate = 2024-03-01"), out);

        // Marking record 64 as coming from a termination makes file 51 blocked.
        runner.exec("data ham_dispatchrecord 64 termsource=1");
        // The file is cleared first, then set again, so the check runs on a fresh selection.
        runner.exec("set ermanfile null");
        String blocked = runner.exec("set ermanfile 51");
        assertTrue(blocked.contains("error: 当前档案存在“待生效”的终止任务，请勿重复操作。"), blocked);
        assertTrue(blocked.contains("value ermanfile = null"), blocked);
    }

    @Test
    void crossTransactionErrorIsRefused() {
        // A change record at level error for person 11 blocks the back bill and clears the file.
        runner.exec("data hpfs_chgrecord 91 person=hrpi_person#11 billno=DD-1 level=error");
        runner.exec("open ham_dispback new");
        String out = runner.exec("set ermanfile 51");
        assertTrue(out.contains("error: 所选人员“张三”存在进行中的人事变动（DD-1），不可发起派返。"), out);
        assertTrue(out.contains("value ermanfile = null"), out);
    }

    @Test
    void listRefusesBillsNotInTheirStatus() {
        runner.exec("list ham_dispback");
        runner.exec("select 72");
        // Bill 72 is already submitted, so delete is refused; bill 71 is still temp-saved, so
        // unsubmit is refused.
        assertTrue(runner.exec("op donothing_deletelist").contains("error: 单据（PF-2）不是暂存状态，不能删除。"));
        runner.exec("select 71");
        assertTrue(runner.exec("op donothing_unsubmitlist").contains("error: 单据（PF-1）不是已提交状态，不能撤销。"));
        // the dispatch record became invalid after the bill was saved
        runner.exec("data ham_dispatchrecord 63 dispstatus=0");
        // With a single bill selected, commitApply shows that bill's first message instead of the
        // confirm page, and billstatus stays A.
        assertTrue(runner.exec("op donoting_submitlist").contains("error: 单据（PF-1）的外派档案已失效，不能提交。"));
        assertEquals("A", Store.load("ham_dispback", 71L).getString("billstatus"));
    }

    @Test
    void passedBackBillCannotBeTerminated() {
        // Bill 73 has backstatus E, so terminating it through the dialog must fail and leave E
        // stored.
        runner.exec("open ham_dispback 73");
        runner.exec("op terminate");
        runner.exec("set desc 取消");
        String out = runner.exec("op ok");
        assertTrue(out.contains("error: 单据（PF-3）已审批通过，不能终止。"), out);
        assertEquals("E", Store.load("ham_dispback", 73L).getString("backstatus"));
    }
}
