// Stand-in for the host platform: attachments of a bill, read from the stored bos_attachment rows.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Store;

public class AttachmentServiceHelper {
    public static List<Map<String, Object>> getAttachments(String formId, Object pk, String key) {
        QFilter filter = new QFilter("formid", "=", formId).and("pkid", "=", pk).and("key", "=", key);
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject row : Store.query("bos_attachment", new QFilter[] {filter}, null)) {
            Map<String, Object> att = new LinkedHashMap<>();
            att.put("id", row.getPkValue());
            att.put("name", row.getString("name"));
            att.put("formid", formId);
            att.put("pkid", pk);
            att.put("key", key);
            result.add(att);
        }
        return result;
    }
}
