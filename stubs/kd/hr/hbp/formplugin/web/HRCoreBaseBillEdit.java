// Stand-in for the host platform: HR base class of bill plug-ins.
package kd.hr.hbp.formplugin.web;

import kd.bos.bill.AbstractBillPlugIn;

public class HRCoreBaseBillEdit extends AbstractBillPlugIn {
}
