/*
 * Finds the latest non-temporary dispatch record for a dispatch employment file. It filters by
 * file id, excludes the TEMP status, sorts newest first and keeps the first row, loading only the
 * fields listed in RECORD_FIELDS.
 */
package kd.hr.ham.business.domain.service.record.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.ham.business.domain.repository.dispatchrecord.DispatchRecordRepository;
import kd.hr.ham.business.domain.service.record.DispatchRecordService;
import kd.hr.ham.common.dispatch.enums.record.DispatchRecordStatusEnum;

public class DispatchRecordServiceImpl implements DispatchRecordService {

    private static final Log LOG = LogFactory.getLog(DispatchRecordServiceImpl.class);

    /**
     * 派返、变更单据从外派记录带出的字段
     */
    private static final String RECORD_FIELDS = "id,boid,ermanfile,dispstatus,termsource,startdate,planenddate,"
        + "planduration,disptype,dispreason,orgin,adminorgin,companyin,deptin,countryin,cmpempin,empgroupin,"
        + "pospatternin,positionin,poststandardin,jobin,insuperior,inincharge,baselocationin";

    @Override
    public DynamicObject queryOneDispatchRecord(long dispatchErmanFileId) {
        // Records whose dispstatus equals the TEMP code are excluded, whatever their start date.
        QFilter filter = new QFilter("ermanfile", "=", dispatchErmanFileId)
            .and(new QFilter("dispstatus", "<>", DispatchRecordStatusEnum.TEMP.getCode()));
        // 最新记录：开始日期最晚者，同日取后建的记录
        DynamicObject[] records = DispatchRecordRepository.getInstance()
            .query(RECORD_FIELDS, new QFilter[] {filter}, "startdate desc,id desc");
        // A size above 1 means the file has several active records, of which only the newest is
        // returned.
        LOG.info("queryOneDispatchRecord_ermanFile:{}_size:{}", dispatchErmanFileId, records.length);
        // Returns null for a file with no qualifying record, so callers must check for null.
        return records.length == 0 ? null : records[0];
    }
}
