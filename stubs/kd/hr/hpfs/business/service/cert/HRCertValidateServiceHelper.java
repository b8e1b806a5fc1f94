// Stand-in for the host platform: the certificate check, answered from the person's row (certvalid).
package kd.hr.hpfs.business.service.cert;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Store;

public class HRCertValidateServiceHelper {
    /** "" when the person's certificates pass (or the person is unknown), else the message. */
    public static String getValidataMsg(Long personId, String busMsg) {
        DynamicObject person = personId == null ? null : Store.load("hrpi_person", personId);
        if (person == null) {
            return "";
        }
        Object valid = person.get("certvalid");
        boolean fails = valid != null && ("0".equals(String.valueOf(valid)) || Boolean.FALSE.equals(valid)
            || "false".equalsIgnoreCase(String.valueOf(valid)));
        return fails ? "人员“" + person.getString("name") + "”的证件信息未通过校验，不可发起" + busMsg + "。" : "";
    }
}
