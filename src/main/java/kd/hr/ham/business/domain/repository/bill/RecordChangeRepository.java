/*
 * Shared data-access helper bound to the ham_dispatchrecordchg entity; the private constructor
 * makes getInstance the only source of its single instance.
 */
package kd.hr.ham.business.domain.repository.bill;

import kd.hr.hbp.business.dao.HRBaseServiceHelper;

/**
 * 外派变更申请单仓储
 */
public class RecordChangeRepository extends HRBaseServiceHelper {

    private static final RecordChangeRepository INSTANCE = new RecordChangeRepository();

    private RecordChangeRepository() {
        super("ham_dispatchrecordchg");
    }

    public static RecordChangeRepository getInstance() {
        return INSTANCE;
    }
}
