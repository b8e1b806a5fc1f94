// Stand-in for the host platform: stores an application log entry (entity bos_log) and shows it.
package kd.bos.servicehelper.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.AppLogInfo;
import kd.bos.runner.Host;
import kd.bos.runner.Store;

public class LogServiceHelper {
    public static void addLog(AppLogInfo info) {
        DynamicObject row = Store.newObject("bos_log");
        row.set("bizobjid", info.getBizObjID());
        row.set("opname", info.getOpName());
        row.set("opdescription", info.getOpDescription());
        row.set("userid", info.getUserID());
        row.set("optime", info.getOpTime());
        Store.save(row);
        Host.print("log: " + info.getBizObjID() + " " + info.getOpName() + " " + info.getOpDescription());
    }
}
