/*
 * Tells whether any template property record with a given number is enabled, by querying
 * hpfs_templateprop through a static helper shared by every call.
 */
package kd.hr.ham.business.domain.service.handler;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.HRBaseServiceHelper;

/**
 * 人事变动模板属性
 */
public class HPFSTemplatePropertyHandler {

    private static final HRBaseServiceHelper TEMPLATE_PROP_HELPER = new HRBaseServiceHelper("hpfs_templateprop");

    private HPFSTemplatePropertyHandler() {
    }

    /**
     * 模板属性是否启用了新的变动操作
     *
     * @param number 模板属性编码，如 ham_dispatch_hpfs_new
     * @return 启用时为true
     */
    public static boolean isNewChgAction(String number) {
        // Matches on the exact number; when no record matches, the loop body never runs and the
        // method returns false.
        DynamicObject[] props = TEMPLATE_PROP_HELPER.query("id,number,enable", new QFilter[] {new QFilter("number", "=", number)});
        for (DynamicObject prop : props) {
            // One enabled record is enough, even if other records with the same number are
            // disabled.
            if (prop.getBoolean("enable")) {
                return true;
            }
        }
        return false;
    }
}
