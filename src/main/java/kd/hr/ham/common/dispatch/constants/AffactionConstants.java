package kd.hr.ham.common.dispatch.constants;

/**
 * 外派业务事由（hpfs_chgaction 的主键）
 */
public interface AffactionConstants {

    /**
     * 外派事由
     */
    Long DISP_AFFACTION = 1001L;

    /**
     * 新变动模板下的外派事由
     */
    Long DISP_AFFACTION_NEW = 1002L;
}
