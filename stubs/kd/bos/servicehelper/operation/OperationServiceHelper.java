// Stand-in for the host platform: runs an operation by its metadata type on stored rows (no form plug-ins).
package kd.bos.servicehelper.operation;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.runner.Store;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String opKey, String entity, Object[] pks, OperateOption option) {
        MainEntityType meta = EntityMetadataCache.getDataEntityType(entity);
        String type = meta.operationType(opKey, false);
        if (type == null) {
            OperationResult r = new OperationResult();
            r.addError(null, "操作 " + opKey + " 不存在于 " + entity + "。");
            return r;
        }
        return runOnStored(type, entity, pks);
    }

    /**
     * Host internal. Types: save stores the row keeping its bill status, submit stores it with B, unsubmit sets A, delete removes the
     * row, discard sets the row's "discarded" flag to true, refresh/modify/close/donothing only succeed.
     * A missing row gives an error for that pk.
     */
    public static OperationResult runOnStored(String type, String entity, Object[] pks) {
        OperationResult result = new OperationResult();
        if (pks == null || pks.length == 0) {
            if (!"donothing".equals(type)) {
                result.addError(null, "请选择要执行操作的数据。");
            }
            return result;
        }
        for (Object pk : pks) {
            DynamicObject row = Store.load(entity, pk);
            if (row == null) {
                result.addError(pk, "数据不存在或已被删除。");
                continue;
            }
            switch (type) {
                case "save":
                    store(row, null);
                    break;
                case "submit":
                    store(row, "B");
                    break;
                case "unsubmit":
                    row.set("billstatus", "A");
                    Store.save(row);
                    break;
                case "delete":
                    Store.delete(entity, pk);
                    break;
                case "discard":
                    row.set("discarded", Boolean.TRUE);
                    Store.save(row);
                    break;
                default:
                    break;
            }
            result.getSuccessPkIds().add(pk);
        }
        return result;
    }

    /** Host internal: stores a bill (new id, bill number when empty, create time, creator, bill status unless null). */
    public static Object store(DynamicObject bill, String billStatus) {
        MainEntityType type = bill.getDataEntityType();
        Object pk = Store.save(bill);
        if (type.isBill()) {
            if (bill.getString("billno").isEmpty()) {
                bill.set("billno", String.format("BN%06d", Store.toId(pk)));
            }
            if (bill.get("createtime") == null) {
                bill.set("createtime", new Date());
            }
            if (bill.get("creator") == null) {
                bill.set("creator", RequestContext.get().getCurrUserId());
            }
            if (billStatus != null) {
                bill.set("billstatus", billStatus);
            }
            Store.save(bill);
        }
        return pk;
    }
}
