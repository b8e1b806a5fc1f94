/*
 * Answers yes-or-no questions about the versions of one dispatch record, all sharing a boid. It
 * checks whether a pending (TEMP) version exists, whether one came from termination, and whether
 * the newest non-pending version is invalid. The two temp checks build on tempFilter, and every
 * query runs against ham_dispatchrecord through the inherited helper.
 */
package kd.hr.ham.business.domain.repository.dispatchrecord;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.ham.common.dispatch.enums.record.DispatchRecordStatusEnum;
import kd.hr.hbp.business.dao.HRBaseServiceHelper;

/**
 * 外派记录仓储。同一外派记录的各版本共用 boid；“待生效”的版本为临时记录，termsource 为 "1" 时由终止产生
 */
public class DispatchRecordRepository extends HRBaseServiceHelper {

    private static final DispatchRecordRepository INSTANCE = new DispatchRecordRepository();

    private static final String TERM_SOURCE = "1";

    private DispatchRecordRepository() {
        super("ham_dispatchrecord");
    }

    public static DispatchRecordRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 外派记录是否存在“待生效”的临时记录
     */
    public boolean hasTempRecord(long boid) {
        return isExists(new QFilter[] {tempFilter(boid)});
    }

    /**
     * 外派记录是否存在由终止产生的“待生效”临时记录
     */
    public boolean hasTempRecordTermSource(long boid) {
        // Adds the termsource condition to tempFilter, so a true result here implies hasTempRecord
        // is also true for the same boid.
        QFilter filter = tempFilter(boid).and(new QFilter("termsource", "=", TERM_SOURCE));
        return isExists(new QFilter[] {filter});
    }

    /**
     * 外派记录（boid）的最新生效版本是否已失效
     */
    public boolean isInvalidRecord(long boid) {
        QFilter filter = new QFilter("boid", "=", boid)
            .and(new QFilter("dispstatus", "<>", DispatchRecordStatusEnum.TEMP.getCode()));
        // Pending versions are excluded, and sorting by startdate then id, both descending, puts
        // the newest effective version first. Only records[0] is inspected, so an older invalid
        // version does not count. No rows at all gives false.
        DynamicObject[] records = query("id,dispstatus", new QFilter[] {filter}, "startdate desc,id desc");
        return records.length > 0
            && DispatchRecordStatusEnum.INVALID.getCode().equals(records[0].getString("dispstatus"));
    }

    private QFilter tempFilter(long boid) {
        return new QFilter("boid", "=", boid)
            .and(new QFilter("dispstatus", "=", DispatchRecordStatusEnum.TEMP.getCode()));
    }
}
