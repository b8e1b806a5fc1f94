/*
 * Builds the parameter maps behind a dispatch bill's header and its before/after comparison pages.
 * The header map turns stored codes and referenced objects into display text, and picks the status
 * field by form id. Each compare builder adds rows through addItem, which renders both sides
 * through display. compareParams then pairs the rows with a localized title. The class keeps no
 * state, and every map is a LinkedHashMap, so keys come out in the order they are put.
 */
package kd.hr.ham.business.domain.service.common.impl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.ham.business.domain.service.common.IShowPageByBillService;
import kd.hr.ham.common.dispatch.enums.DispatchAuditStatusEnum;
import kd.hr.ham.common.dispatch.enums.DispatchBackStatusEnum;
import kd.hr.ham.common.dispatch.enums.DispatchInStatusEnum;
import kd.hr.ham.common.dispatch.enums.DispatchOutStatusEnum;
import kd.hr.ham.common.dispatch.enums.RecordChangeStatusEnum;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 信息对比页参数：title 标题，items 对比行（name 项目，before 原值，after 新值），
 * 基础资料显示名称，日期显示为 yyyy-MM-dd
 */
public class ShowPageByBillServiceImpl implements IShowPageByBillService {

    /**
     * Returns billno, the localized bill status, the form-specific status name, the person's name
     * and the creation date, in that key order; the initial capacity 8 only sizes the map.
     */
    @Override
    public Map<String, Object> buildBillHeadParams(DynamicObject bill, String billFormId) {
        Map<String, Object> params = new LinkedHashMap<>(8);
        params.put("billno", bill.getString("billno"));
        params.put("billstatus", DispatchAuditStatusEnum.getName(bill.getString("billstatus")));
        params.put("status", statusName(bill, billFormId));
        // person is a referenced object, so display yields its name field, or an empty string when
        // no person is set.
        params.put("name", display(bill.get("person")));
        // A Date createtime loses its time part, e.g. 14:30 on some day prints as just yyyy-MM-dd
        // of that day.
        params.put("createtime", display(bill.get("createtime")));
        return params;
    }

    /**
     * Each dispatch form keeps its status in its own field with its own enum, e.g.
     * "ham_dispatchin" reads instatus through DispatchInStatusEnum.
     */
    private String statusName(DynamicObject bill, String billFormId) {
        if (HRStringUtils.equals("ham_dispback", billFormId)) {
            return DispatchBackStatusEnum.getName(bill.getString("backstatus"));
        }
        if (HRStringUtils.equals("ham_dispatchrecordchg", billFormId)) {
            return RecordChangeStatusEnum.getName(bill.getString("changestatus"));
        }
        if (HRStringUtils.equals("ham_dispatchin", billFormId)) {
            return DispatchInStatusEnum.getName(bill.getString("instatus"));
        }
        // Any form id that matches none of the three checks above is read as a dispatch-out bill.
        return DispatchOutStatusEnum.getName(bill.getString("outstatus"));
    }

    @Override
    public Map<String, Object> buildCompareInfo(DynamicObject bill, String billFormId) {
        // 已填派入信息时与实际派入对比，否则与计划派入对比
        boolean hasIn = bill.getDynamicObject("deptin") != null;
        List<Map<String, Object>> items = new ArrayList<>(5);
        // Only deptin decides the branch, so with deptin filled but companyin empty the company
        // row shows an empty after value rather than the planned company.
        addItem(items, ResManager.loadKDString("公司", "ShowPageByBillServiceImpl_0", "hr-ham-business"),
            bill.get("companyout"), bill.get(hasIn ? "companyin" : "plancompanyin"));
        addItem(items, ResManager.loadKDString("部门", "ShowPageByBillServiceImpl_1", "hr-ham-business"),
            bill.get("deptout"), bill.get(hasIn ? "deptin" : "plandepin"));
        addItem(items, ResManager.loadKDString("岗位", "ShowPageByBillServiceImpl_2", "hr-ham-business"),
            bill.get("positionout"), bill.get(hasIn ? "positionin" : "planpositionin"));
        addItem(items, ResManager.loadKDString("国家/地区", "ShowPageByBillServiceImpl_3", "hr-ham-business"),
            bill.get("countryout"), bill.get(hasIn ? "countryin" : "plancountry"));
        return compareParams(ResManager.loadKDString("外派信息对比", "ShowPageByBillServiceImpl_4",
            "hr-ham-business"), items);
    }

    /**
     * Compares the dispatched-in side (before) with the return side (after) over five rows, adding
     * work location to the four rows of the out/in comparison.
     */
    @Override
    public Map<String, Object> buildCompareBackInfo(DynamicObject bill, String billFormId) {
        List<Map<String, Object>> items = new ArrayList<>(5);
        addItem(items, ResManager.loadKDString("公司", "ShowPageByBillServiceImpl_0", "hr-ham-business"),
            bill.get("companyin"), bill.get("companyback"));
        addItem(items, ResManager.loadKDString("部门", "ShowPageByBillServiceImpl_1", "hr-ham-business"),
            bill.get("deptin"), bill.get("deptback"));
        addItem(items, ResManager.loadKDString("岗位", "ShowPageByBillServiceImpl_2", "hr-ham-business"),
            bill.get("positionin"), bill.get("positionback"));
        addItem(items, ResManager.loadKDString("国家/地区", "ShowPageByBillServiceImpl_3", "hr-ham-business"),
            bill.get("countryin"), bill.get("countryback"));
        addItem(items, ResManager.loadKDString("工作地", "ShowPageByBillServiceImpl_5", "hr-ham-business"),
            bill.get("baselocationin"), bill.get("baselocationback"));
        return compareParams(ResManager.loadKDString("派返信息对比", "ShowPageByBillServiceImpl_6",
            "hr-ham-business"), items);
    }

    /**
     * Before holds the current type, end date and duration; after holds the planned values from
     * the change.
     */
    @Override
    public Map<String, Object> buildCompareChangeInfo(DynamicObject bill, String billFormId) {
        List<Map<String, Object>> items = new ArrayList<>(3);
        addItem(items, ResManager.loadKDString("外派类型", "ShowPageByBillServiceImpl_7", "hr-ham-business"),
            bill.get("bdisptype"), bill.get("plandisptype"));
        addItem(items, ResManager.loadKDString("外派结束日期", "ShowPageByBillServiceImpl_8", "hr-ham-business"),
            bill.get("enddate"), bill.get("planenddate"));
        addItem(items, ResManager.loadKDString("外派时长（天）", "ShowPageByBillServiceImpl_9", "hr-ham-business"),
            bill.get("duration"), bill.get("planduration"));
        return compareParams(ResManager.loadKDString("变更信息对比", "ShowPageByBillServiceImpl_10",
            "hr-ham-business"), items);
    }

    /**
     * Here before is the back side and after is the in side, the reverse of the order used in
     * buildCompareBackInfo.
     */
    @Override
    public Map<String, Object> buildCompareDispatchInfo(DynamicObject bill, String billFormId) {
        List<Map<String, Object>> items = new ArrayList<>(4);
        addItem(items, ResManager.loadKDString("人事管理组织", "ShowPageByBillServiceImpl_11", "hr-ham-business"),
            bill.get("orgback"), bill.get("orgin"));
        addItem(items, ResManager.loadKDString("所属组织", "ShowPageByBillServiceImpl_12", "hr-ham-business"),
            bill.get("adminorgback"), bill.get("adminorgin"));
        addItem(items, ResManager.loadKDString("管理范围", "ShowPageByBillServiceImpl_13", "hr-ham-business"),
            bill.get("cmpempback"), bill.get("cmpempin"));
        addItem(items, ResManager.loadKDString("员工组", "ShowPageByBillServiceImpl_14", "hr-ham-business"),
            bill.get("empgroupback"), bill.get("empgroupin"));
        return compareParams(ResManager.loadKDString("外派信息", "ShowPageByBillServiceImpl_15",
            "hr-ham-business"), items);
    }

    /**
     * The items list is stored as is, not copied, so rows added to it later still appear under
     * items.
     */
    private Map<String, Object> compareParams(String title, List<Map<String, Object>> items) {
        Map<String, Object> params = new LinkedHashMap<>(4);
        params.put("title", title);
        params.put("items", items);
        return params;
    }

    /**
     * Appends one row keyed name, before, after; both values go through display, so null sides
     * become empty strings.
     */
    private void addItem(List<Map<String, Object>> items, String name, Object before, Object after) {
        Map<String, Object> item = new LinkedHashMap<>(4);
        item.put("name", name);
        item.put("before", display(before));
        item.put("after", display(after));
        items.add(item);
    }

    /**
     * 基础资料取名称，日期取 yyyy-MM-dd，空值为空串
     */
    private String display(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            // A referenced object shows only its name field, never its id or number.
            return ((DynamicObject) value).getString("name");
        }
        if (value instanceof Date) {
            // A new SimpleDateFormat is built on each call because the class is not thread-safe;
            // formatting uses the JVM default time zone.
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        // Any other value falls back to String.valueOf, e.g. Boolean true gives "true".
        return String.valueOf(value);
    }
}
