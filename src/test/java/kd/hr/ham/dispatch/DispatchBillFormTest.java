/*
 * Exercises the dispatch out form ham_dispatchout and the in form ham_dispatchin through a
 * ScriptRunner loaded from the seed.script resource. The tests check defaults, field linkage,
 * person checks, date rules, operations and the layout of stored bills. The static helpers are
 * shared with the list test: seeded returns a loaded runner, has and hasNot look for lines in the
 * printed output, count counts them, and newOutBill opens an out bill with person 311 already
 * chosen. Each test builds its own runner from seeded.
 */
package kd.hr.ham.dispatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import kd.bos.runner.ScriptRunner;
import kd.bos.runner.Store;

/**
 * The dispatch out and in bill forms, through the script runner.
 */
class DispatchBillFormTest {

    /**
     * Read once when the class is initialised, then replayed into every runner that seeded builds.
     */
    static final String SEED = read("seed.script");

    /**
     * Reads a resource that sits beside this class in 64 KiB chunks, decodes each chunk as UTF-8
     * and appends it. The loop stops when read returns -1 at the end of the stream. An IOException
     * is rethrown unchecked so that the static field initialiser can call this method.
     */
    static String read(String name) {
        try (InputStream in = DispatchBillFormTest.class.getResourceAsStream(name)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            StringBuilder b = new StringBuilder();
            while ((n = in.read(buf)) > 0) {
                b.append(new String(buf, 0, n, StandardCharsets.UTF_8));
            }
            return b.toString();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static ScriptRunner seeded() {
        ScriptRunner runner = new ScriptRunner();
        runner.execAll(SEED);
        return runner;
    }

    static void has(String out, String... lines) {
        for (String line : lines) {
            // The failure message is built lazily, only when the assertion fails, and it prints
            // the whole output so the missing line can be searched for.
            assertTrue(out.contains(line), () -> "missing <" + line + "> in:\n" + out);
        }
    }

    static void hasNot(String out, String... lines) {
        for (String line : lines) {
            assertFalse(out.contains(line), () -> "unexpected <" + line + "> in:\n" + out);
        }
    }

    static int count(String out, String line) {
        // The pattern is quoted so the line is matched literally, and limit -1 keeps trailing
        // empty pieces, so the number of pieces minus one is the number of matches. For example,
        // "x error: a error: " split on "error: " gives ["x ", "a ", ""], so the count is 2.
        return out.split(java.util.regex.Pattern.quote(line), -1).length - 1;
    }

    /** A new out bill with 张伟 chosen. */
    static ScriptRunner newOutBill() {
        ScriptRunner r = seeded();
        r.exec("open ham_dispatchout new");
        // Person 311 is the one whose fill is checked in
        // choosingThePersonFillsTheOutSideOrClearsTheChoice, so later steps start from a complete
        // out side.
        r.exec("set personfield 311");
        return r;
    }

    @Test
    void newOutBillStartsWithDefaultsAndTheNoPersonLayout() {
        ScriptRunner r = seeded();
        has(r.exec("open ham_dispatchout new"),
                "value affactionoperation = hpfs_chgaction#1001 外派", "mustinput affactionoperation: true",
                "visible personcardap: false", "visible panel_business: false", "visible planpanel_business: false",
                "mustinput planstartdate: true", "mustinput plandepin: true", "mustinput planpositionin: true",
                "enable plancompanyin: false", "status: ADDNEW ADDNEW");
        has(r.exec("show dispatchstatus disoutinorder affaction"),
                "value dispatchstatus = A", "value disoutinorder = 1", "value affaction = hpfs_chgaction#1001 外派");
        // the new change-action template swaps the dispatch reason for the new one
        r.exec("close");
        // Enabling template property 91 and reopening the form switches the default action from
        // 1001 to 1002.
        r.exec("data hpfs_templateprop 91 enable=true");
        has(r.exec("open ham_dispatchout new"), "value affactionoperation = hpfs_chgaction#1002 外派新");
    }

    @Test
    void newInBillHasOrderTwoAndNoPlanPanels() {
        ScriptRunner r = seeded();
        String out = r.exec("open ham_dispatchin new");
        has(out, "value disoutinorder = 2", "value empgroupin = hbss_empgroup#1010 本企业员工",
                "visible planpanel_business: false", "visible dipatchdetailplanflex: false",
                "mustinput baselocationin: true", "mustinput reachdate: true", "mustinput startdate: true");
        hasNot(out, "mustinput planstartdate: true");
        // The person selector opens with showeffect 0 as its parameter.
        has(r.exec("f7 personfield"), "row 311 number=E011 name=张伟", "params: {\"showeffect\":\"0\"}");
    }

    @Test
    void choosingThePersonFillsTheOutSideOrClearsTheChoice() {
        ScriptRunner r = seeded();
        r.exec("open ham_dispatchout new");
        has(r.exec("set personfield 311"),
                "value ermanfile = hrpi_ermanfile#511 张伟", "value b_ermanfile = hrpi_ermanfile#511 张伟",
                "value person = hrpi_person#11 张伟", "value companyout = haos_adminorg#110 华东公司",
                "value deptout = haos_adminorg#111 华东研发部", "value positionout = hbpm_positionhr#402 开发工程师岗",
                "value dispatchasuperior = [hrpi_person#19 刘洋]", "value dispatchaincharge = [hrpi_person#19 刘洋]",
                "form ham_personalcard InContainer target=personcardap", "visible planpanel_business: true");
        // Clearing the person clears the filled file and person and brings the initial panel back.
        has(r.exec("set personfield null"), "value ermanfile = null", "value person = null",
                "visible personcardap: false", "visible initpanalflex: true");
        // Person 314 fails the certificate check, so the choice itself is reset. Person 315 has no
        // employment file, which shows as an error from the file lookup.
        has(r.exec("set personfield 314"), "error: 人员“赵敏”的证件信息未通过校验，不可发起外派。",
                "value personfield = null");
        has(r.exec("set personfield 315"), "error: not find ermanFile by hr emp person");
    }

    @Test
    void personChecksBlockOnErrorsAndOnlyInformOnTips() {
        ScriptRunner r = seeded();
        r.exec("open ham_dispatchout new");
        // Error-level findings (a pending transaction, a director, an open dispatch bill) reset
        // the file. Tip-level findings (a pending transaction at tip level, probation) only print
        // a tip and keep the person.
        has(r.exec("set personfield 316"), "error: 所选人员“孙丽”存在进行中的人事变动（CHG-016），不可发起外派。",
                "value ermanfile = null");
        has(r.exec("set personfield 313"), "error: 所选人员“王强”为董事，不可发起外派派出。", "value ermanfile = null");
        has(r.exec("set personfield 320"), "error: 所选人员“吴昊”当前已有进行中的外派单（DP-9001）。",
                "value ermanfile = null");
        String tip = r.exec("set personfield 317");
        has(tip, "tip: 所选人员“周杰”存在进行中的人事变动（CHG-017），请确认是否继续外派。", "value person = hrpi_person#17 周杰");
        hasNot(tip, "error:");
        String probation = r.exec("set personfield 312");
        has(probation, "tip: 所选人员“李娜”处于试用期，请确认是否继续外派。", "value person = hrpi_person#12 李娜");
        hasNot(probation, "error:");
        // the in form names its own side in the director message
        r.exec("close");
        r.exec("open ham_dispatchin new");
        has(r.exec("set personfield 313"), "error: 所选人员“王强”为董事，不可发起外派派入。");
    }

    @Test
    void durationsCountBothEndsAndAnEndBeforeItsStartIsBlanked() {
        ScriptRunner r = newOutBill();
        r.exec("set planstartdate 2024-06-01");
        // Both ends count: a start and an end both on 2024-06-01 give 1 day, and 2024-06-01 to
        // 2024-06-30 gives 30 days.
        has(r.exec("set planenddate 2024-06-01"), "value planduration = 1");
        // An end before the start is blanked together with its duration, and a field tip is shown.
        has(r.exec("set planenddate 2024-05-31"), "value planenddate = null", "value planduration = null",
                "fieldtip planenddate: 结束日期应晚于开始日期。");
        has(r.exec("set planenddate 2024-06-30"), "value planduration = 30");
        // Moving the start past the existing end of 2024-06-30 blanks the start instead.
        has(r.exec("set planstartdate 2024-07-01"), "value planstartdate = null",
                "fieldtip planstartdate: 开始日期应早于结束日期。");
        r.exec("set leavedate 2024-06-05");
        // A planned reach date equal to the leave date is accepted; one day earlier is blanked.
        hasNot(r.exec("set planreachdate 2024-06-05"), "fieldtip");
        has(r.exec("set planreachdate 2024-06-04"), "value planreachdate = null",
                "fieldtip planreachdate: “拟派入到岗日期”应晚于派出离岗日期。");
        // on an in-first bill the leave date is held against the actual reach date
        r.exec("close");
        r.exec("open ham_dispatchin new");
        r.exec("set reachdate 2024-07-01");
        has(r.exec("set leavedate 2024-07-02"), "value leavedate = null", "fieldtip leavedate: 派出离岗日期应早于派入到岗日期。");
        r.exec("set startdate 2024-01-01");
        // 2024 is a leap year, so 2024-01-01 to 2024-12-31 counts 366 days.
        has(r.exec("set enddate 2024-12-31"), "value duration = 366");
    }

    @Test
    void organisationAndPositionLinkage() {
        ScriptRunner r = newOutBill();
        // Department 121 fills its company 120, the in admin org and the in-charge list. Position
        // 404 then fills the country, job and superior.
        has(r.exec("set plandepin 121"), "value plancompanyin = haos_adminorg#120 南洋公司",
                "value adminorgin = haos_adminorg#121 南洋交付部", "value dispatchplanincha = [hrpi_person#18 陈刚]");
        has(r.exec("set planpositionin 404"), "value plancountry = bd_country#2 新加坡",
                "value planjob = hbjm_jobhr#52 交付经理", "value dispatchplansup = [hrpi_person#18 陈刚]");
        // Radio value 0 switches to standard-position mode. The standard position becomes visible
        // and mandatory, and the ordinary position is hidden, cleared and no longer mandatory. The
        // superior that was already filled stays but is disabled.
        has(r.exec("set radiogroupfield 0"), "visible planstandardposin: true", "visible planpositionin: false",
                "mustinput planstandardposin: true", "mustinput planpositionin: false", "value planpositionin = null",
                "value dispatchplansup = [hrpi_person#18 陈刚]", "enable dispatchplansup: false");
        has(r.exec("set planstandardposin 62"), "value planjob = hbjm_jobhr#52 交付经理");
        // Changing the company clears a department that was chosen under another company.
        has(r.exec("set plancompanyin 110"), "value plandepin = null");
        // a position change runs the cross-transaction check again
        r.exec("set radiogroupfield 1");
        r.exec("set plandepin 121");
        // Change record 603 at error level is seeded after person 11 was accepted, so only the
        // check that runs again on a position change can report it.
        r.exec("data hpfs_chgrecord 603 person=hrpi_person#11 billno=CHG-011 level=error");
        has(r.exec("set planpositionin 404"), "error: 所选人员“张伟”存在进行中的人事变动（CHG-011），不可发起外派。");
        // the actual side of the in form: the department's HR business unit becomes orgin
        r.exec("close");
        r.exec("open ham_dispatchin new");
        r.exec("set personfield 319");
        has(r.exec("set deptin 121"), "value companyin = haos_adminorg#120 南洋公司",
                "value orgin = haos_adminorg#100 集团人力资源", "value dispatchinincharge = [hrpi_person#18 陈刚]");
        has(r.exec("set positionin 404"), "value countryin = bd_country#2 新加坡", "value jobin = hbjm_jobhr#52 交付经理",
                "value dispatchinsuperior = [hrpi_person#18 陈刚]");
    }

    @Test
    void mandatoryFieldsFollowThePositionPattern() {
        ScriptRunner r = seeded();
        r.exec("open ham_dispatchin new");
        // Value 2 is job mode: the position is hidden and the job is mandatory and editable. Value
        // 0 is standard-position mode with the job locked. Value 1 is position mode.
        has(r.exec("set inradiogroupfield 2"), "visible positionin: false", "mustinput jobin: true",
                "mustinput positionin: false", "enable jobin: true");
        has(r.exec("set inradiogroupfield 0"), "visible standardposin: true", "mustinput standardposin: true",
                "mustinput jobin: false", "enable jobin: false");
        has(r.exec("set inradiogroupfield 1"), "visible positionin: true", "mustinput positionin: true",
                "mustinput standardposin: false");
    }

    @Test
    void selectionListsFollowTheChosenCompanyAndDepartment() {
        ScriptRunner r = newOutBill();
        // Before any choice, the department list includes departments of two companies (111 and
        // 121) and positions 401 and 405. After department 121 is chosen, departments narrow to
        // 121 and 122 and positions to 403 and 404.
        has(r.exec("f7 plandepin"), "row 111 ", "row 121 ");
        has(r.exec("f7 planpositionin"), "row 401 ", "row 405 ");
        r.exec("set plandepin 121");
        String deps = r.exec("f7 plandepin");
        has(deps, "row 121 ", "row 122 ");
        hasNot(deps, "row 111 ");
        String positions = r.exec("f7 planpositionin");
        has(positions, "row 403 ", "row 404 ");
        hasNot(positions, "row 401 ", "row 405 ");
        // the actual side of the in form filters its positions by its own department
        r.exec("close");
        r.exec("open ham_dispatchin new");
        r.exec("set deptin 111");
        String inPositions = r.exec("f7 positionin");
        has(inPositions, "row 401 ", "row 402 ");
        hasNot(inPositions, "row 404 ");
    }

    @Test
    void saveSubmitAndModify() {
        ScriptRunner r = newOutBill();
        // With the planned reach date still empty, submit is cancelled and the missing-field error
        // appears exactly once.
        r.execAll("set planstartdate 2024-06-01\nset planenddate 2024-11-30\nset plandepin 121");
        String refused = r.exec("op submit");
        assertEquals(1, count(refused, "error: 请填写“拟派入到岗日期”。"), refused);
        has(refused, "op submit: cancelled");
        r.exec("set planreachdate 2024-06-06");
        // Save switches the form to VIEW and refreshes it; modify returns it to EDIT before
        // submit.
        has(r.exec("op save"), "op save: success", "status: VIEW VIEW", "op refresh: success");
        has(r.exec("op modify"), "op modify: success", "status: EDIT EDIT");
        has(r.exec("op submit"), "op submit: success", "\"billstatus\":\"已提交\"");
        // a bill deleted elsewhere is refused before any check
        long id = r.view().getModel().getDataEntity().getLong("id");
        Store.delete("ham_dispatchout", id);
        String gone = r.exec("op save");
        // The deletion is reported with a single error and the save is cancelled.
        assertEquals(1, count(gone, "error:"), gone);
        has(gone, "error: 数据已不存在，可能被其他人删除了。", "op save: cancelled");
        // a failing operation shows each of its messages once
        r.exec("close");
        r.exec("open ham_dispatchout new");
        // Unsubmitting an unsaved new bill fails, and the error is counted to make sure it is
        // printed only once.
        String failed = r.exec("op unsubmit");
        assertEquals(1, count(failed, "error: "), failed);
    }

    @Test
    void strongCheckCancelsOperationsOnBillsPastTheirSide() {
        ScriptRunner r = seeded();
        r.exec("open ham_dispatchout 9002");
        // The out side of bill 9002 is submitted, so modify on the out form is cancelled with
        // exactly one error.
        String out = r.exec("op modify");
        assertEquals(1, count(out, "error:"), out);
        has(out, "error: 派出状态为“已提交”的单据不能修改。", "op modify: cancelled");
        // the in side of the same bill still waits for submit: the in form may save it, and the saved
        // bill stays submitted, so it may still be terminated
        r.exec("close");
        r.exec("open ham_dispatchin 9002");
        has(r.exec("op save"), "op save: success");
        // Saving from the in form leaves billstatus at B.
        has(r.exec("show billstatus"), "value billstatus = B");
        has(r.exec("op terminate"), "form ham_terminateconfirm Modal");
    }

    @Test
    void storedBillsOpenReadOnlyInTheLayoutOfTheirStatus() {
        ScriptRunner r = seeded();
        String waiting = r.exec("open ham_dispatchout 9001");
        has(waiting, "status: VIEW VIEW", "form ham_billheadedit InContainer target=headpaneledit",
                "visible compareinfoap: false", "visible rightpanel: false");
        hasNot(waiting, "form ham_compareinfo");
        // Closing a bill that was opened read-only prints nothing besides the echoed command.
        assertEquals("", r.exec("close").replace("> close\n", ""));
        String submitted = r.exec("open ham_dispatchout 9002");
        // Bill 9002 shows the compare panel and both attachments.
        has(submitted, "form ham_compareinfo InContainer target=compareinfoap", "visible panel_dispinfo: false",
                "attachments: 派遣协议.pdf, 派入确认函.pdf");
        hasNot(submitted, "visible rightpanel: false", "visible compareinfoap: false");
        r.exec("close");
        // Bill 9003 on the out form fills the digest view fields: the reason, duration 184 and the
        // in company.
        has(r.exec("open ham_dispatchout 9003"), "value dispreasonview = 技术支援", "value durationview = 184",
                "value companyindigest = haos_adminorg#120 南洋公司", "visible dispatchdetailin: false",
                "visible planpanel_business: false");
        r.exec("close");
        hasNot(r.exec("open ham_dispatchout 9004"), "visible terminatersnflex: false", "visible compareinfoap: false");
        r.exec("close");
        String in = r.exec("open ham_dispatchin 9002");
        has(in, "visible compareinfoap: false");
        // Only the last attachments line of the in form is checked, and it must hold both file
        // names in any order.
        String shown = in.substring(in.lastIndexOf("attachments: "));
        has(shown.substring(0, shown.indexOf('\n')), "派入确认函.pdf", "派遣协议.pdf");
    }

    @Test
    void layoutFollowsTheSideStatusOfTheFormThatOpensTheBill() {
        ScriptRunner r = seeded();
        // out side waits for submit on an in-first bill that waits to take effect: in info shown
        hasNot(r.exec("open ham_dispatchout 9003"), "visible panel_dispinfo: false");
        r.exec("close");
        // the in form reads the approved in status: compare info without the in info
        String in = r.exec("open ham_dispatchin 9003");
        has(in, "form ham_compareinfo", "visible panel_dispinfo: false");
        hasNot(in, "value dispreasonview");
    }

    @Test
    void terminateFromTheBill() {
        ScriptRunner r = seeded();
        r.exec("open ham_dispatchout 9004");
        // Bill 9004 is already terminated, so terminate is refused at once, while bill 9002 opens
        // the confirm dialog.
        has(r.exec("op terminate"), "error: 单据（DP-9004）已终止，不能重复终止。");
        r.exec("close");
        r.exec("open ham_dispatchout 9002");
        has(r.exec("op terminate"), "form ham_terminateconfirm Modal", "caption: 终止外派流程");
    }

    @Test
    void flowChartFollowsTheBillsOrder() {
        ScriptRunner r = seeded();
        r.exec("open ham_dispatchout 9003");
        // Each form's flow chart opens on the other side's entity: the out form on 9003 shows
        // ham_dispatchin, and the in form on 9002 shows ham_dispatchout.
        has(r.exec("op viewflowchart_donothing"), "form wf_flowchart Modal params={\"entityNumber\":\"ham_dispatchin\"");
        r.exec("close");
        r.exec("open ham_dispatchin 9002");
        has(r.exec("op viewflowchart_donothing"), "form wf_flowchart Modal params={\"entityNumber\":\"ham_dispatchout\"");
    }
}
