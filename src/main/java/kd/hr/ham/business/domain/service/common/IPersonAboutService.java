/*
 * Declares reads of employment files and persons, plus builders that turn an employment file's
 * card fields into bill initial values, person card page parameters and cross-transaction check
 * parameters. The card-field map from getCardFields is the shared input, read key by key by
 * buildInitParams, buildPersonChangeParams and the map overload of
 * getCrossValidateParamByCardFields. buildCrossValidateParams then takes the parameter object
 * those produce.
 */
package kd.hr.ham.business.domain.service.common;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.ham.business.domain.service.ServiceFactory;
import kd.hr.ham.business.domain.status.dto.CrossValidateParamDto;
import kd.hr.ham.business.domain.status.dto.CrossValidateResDto;

/**
 * 人员及任职档案服务
 */
public interface IPersonAboutService {

    /**
     * Looks up the implementation through ServiceFactory by this interface type.
     */
    static IPersonAboutService getInstance() {
        return ServiceFactory.getService(IPersonAboutService.class);
    }

    /**
     * 单据所选任职档案的卡片字段
     */
    Map<String, Object> getCardFields(DynamicObject bill);

    /**
     * 任职档案的卡片字段
     */
    Map<String, Object> getCardFields(long ermanFileId);

    /**
     * 人员（hrpi_depemp）的全部任职档案
     */
    DynamicObject[] getErManFileByDeptEmpId(List<Long> depEmpIds);

    /**
     * 员工的主任职档案，没有时为null
     */
    DynamicObject getPrimaryErManFile(long employeeId);

    /**
     * 外派单派出侧的初始值
     */
    Map<String, Object> buildInitParams(Map<String, Object> cardFields);

    /**
     * 人员卡片页面参数，键 personCardParams
     */
    Map<String, Map<String, Object>> buildPersonChangeParams(Map<String, Object> cardFields);

    /**
     * 选人时的跨事务校验参数
     */
    CrossValidateParamDto getCrossValidateParamByCardFields(Map<String, Object> cardFields);

    /**
     * 单据的跨事务校验参数
     *
     * @param bill 单据
     * @param type 校验类型：2 计划派入侧，3 派入侧
     */
    CrossValidateParamDto getCrossValidateParamByCardFields(DynamicObject bill, String type);

    /**
     * 跨事务校验：人员其他进行中的人事变动
     */
    CrossValidateResDto buildCrossValidateParams(CrossValidateParamDto paramDto);
}
