package kd.hr.ham.business.domain.service.bill;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.ham.business.domain.service.ServiceFactory;
import kd.hr.ham.common.dispatch.enums.DispatchPageTypeEnum;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 外派申请单服务
 */
public interface IDispatchBillService {

    static IDispatchBillService getInstance() {
        return ServiceFactory.getService(IDispatchBillService.class);
    }

    /**
     * 保存、提交、修改前的单据校验
     *
     * @param bills 单据
     * @param pageType 派出或派入页面
     * @param operateKey 操作
     * @param addNew 是否新增的单据（尚未入库）
     * @param allMsg true 返回每张单据所有未通过的信息；false 只返回第一条
     * @return 单据 -> 未通过的信息，空列表为通过
     */
    Map<DynamicObject, List<String>> batchSubmitValidate(DynamicObject[] bills, DispatchPageTypeEnum pageType, String operateKey,
            boolean addNew, boolean allMsg);

    /**
     * 外派人员的校验：同一人员进行中的外派单、已在外派中的人员
     *
     * @param bills 单据
     * @param pageType 派出或派入页面
     * @param operateKey 操作，选人时为空
     * @param allMsg true 返回所有未通过的信息；false 只返回第一条
     * @return 单据 -> 未通过的信息
     */
    Map<DynamicObject, List<String>> getValidateInfo(DynamicObject[] bills, DispatchPageTypeEnum pageType, String operateKey,
            boolean allMsg);

    DynamicObject[] queryDispatch(Object[] ids);

    DynamicObject queryOneDispatch(Long id);

    /**
     * 按规则取直接上级：岗位模式时为上级岗位的任职人员，否则为部门的负责人
     *
     * @param bill 单据（或任职档案）
     * @param orgField 部门（或同侧公司）字段
     * @param patternField 任职方式字段
     * @param positionField 岗位字段
     * @return 人员id
     */
    List<Long> invokeGetSuperiorByRule(DynamicObject bill, String orgField, String patternField, String positionField);

    /**
     * 组织的主负责人
     *
     * @param orgIds 行政组织id
     * @return 人员id
     */
    List<Long> invokeGetMainChargeInfoByOrg(List<Long> orgIds);

    /**
     * 外派人员是否为董事
     */
    boolean validateDispatchAsDirector(DynamicObject bill, DispatchPageTypeEnum pageType);

    String getDirectorTip(DispatchPageTypeEnum pageType, DynamicObject bill);

    /**
     * 任职档案的用工关系是否为试用期
     *
     * @param ermanFile 任职档案
     * @return 是否试用期及提示
     */
    Pair<Boolean, String> validateDispatchLaborrel(DynamicObject ermanFile);
}
