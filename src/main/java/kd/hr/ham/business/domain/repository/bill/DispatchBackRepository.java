/*
 * Provides one shared data-access helper bound to the ham_dispback entity; the private constructor
 * makes getInstance the only way to obtain it.
 */
package kd.hr.ham.business.domain.repository.bill;

import kd.hr.hbp.business.dao.HRBaseServiceHelper;

/**
 * 外派派返申请单仓储
 */
public class DispatchBackRepository extends HRBaseServiceHelper {

    private static final DispatchBackRepository INSTANCE = new DispatchBackRepository();

    private DispatchBackRepository() {
        super("ham_dispback");
    }

    public static DispatchBackRepository getInstance() {
        return INSTANCE;
    }
}
