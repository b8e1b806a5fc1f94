/*
 * Drives the list page for dispatch application bills, where the submit, unsubmit, delete and
 * termination list operations run through this plugin instead of the platform. beforeDoOperation
 * checks that a single selected bill still exists and applies the batch limit from
 * DispatchBillListCommon. It then handles submit, unsubmit and delete itself and cancels the
 * platform operation. For unsubmit and delete, initData loads the selected bills and the validator
 * checks them. Several bills open a batch confirmation page; one bill shows either its error or a
 * yes/no box, and confirmCallBack acts on the answer. Termination is accepted only for one row,
 * and afterDoOperation opens its modal confirm form once the operation succeeds.
 */
package kd.hr.ham.formplugin.web.apply;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.ham.business.domain.repository.bill.DispatchBillRepository;
import kd.hr.ham.business.domain.service.bill.IDispatchValidatorService;
import kd.hr.ham.business.domain.service.validator.DyObjValidateContext;
import kd.hr.ham.business.util.ExcelUtils;
import kd.hr.ham.common.dispatch.utils.AppLogUtils;
import kd.hr.ham.formplugin.web.common.DispatchBillListCommon;
import kd.hr.ham.formplugin.web.common.DispatchListPluginCommon;
import kd.hr.ham.formplugin.web.common.DispatchPageUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicListBasePlugin;

/**
 * 调配申请列表插件
 *
 */
public class DispatchBillListPlugin extends HRDynamicListBasePlugin implements DispatchListPluginCommon {

	/**
	 * Used only by unSubmitBill, to log the serialized operation result.
	 */
	private static final Log LOGGER = LogFactory.getLog(DispatchBillListPlugin.class);

	/**
	 * Callback id of the single-bill delete confirm box; confirmCallBack runs deleteBill only when
	 * it sees this id with a Yes answer.
	 */
	private static final String CALLBACK_KEY_DELETE = "callback_delete";

	/**
	 * Callback id of the single-bill unsubmit confirm box; confirmCallBack runs unSubmitBill only
	 * when it sees this id with a Yes answer.
	 */
	private static final String CALLBACK_KEY_UNSUBMIT = "callback_unSubmit";

	/**
	 * List field key of the person photo column, which is pinned together with the person name
	 * column.
	 */
	public static final String PERSON_HEADSCULPTURE = "person.headsculpture";

	/**
	 * 加载列表时设置需要固定的列
	 *
	 * @param args
	 */
	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);
		List<IListColumn> listColumns = args.getListColumns();
		// Every column whose field key is the photo or the name is marked fixed; all other columns
		// are left as the platform built them.
		for (IListColumn listColumn : listColumns) {
			String fieldName = listColumn.getListFieldKey();
			if (HRStringUtils.equals(fieldName, PERSON_HEADSCULPTURE)
					|| HRStringUtils.equals(fieldName, "person.name")) {
				listColumn.setFixed(true);
			}
		}
	}

	/**
	 * 操作前校验单据是否存在等
	 * 
	 * @param args
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		IListView listView = (IListView) this.getView();
		ListSelectedRowCollection selectedRows = listView.getSelectedRows();
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		// These keys must match the switch labels below character for character, including
		// donoting_submitlist, or the existence check is skipped for that operation.
		Set<String> operateKeys = Sets.newHashSetWithExpectedSize(4);
		operateKeys.add("donoting_submitlist");
		operateKeys.add("donothing_unsubmitlist");
		operateKeys.add("donothing_deletelist");
		operateKeys.add("donothing_termination");
		// The existence check runs only when exactly one row is selected; selections of several
		// rows go straight on to the batch limit check.
		if (selectedRows.size() == 1 && operateKeys.contains(operateKey)) {
			Long id = (Long) selectedRows.get(0).getPrimaryKeyValue();
			if (!DispatchBillRepository.getInstance().isExists(id)) {
				this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。",
						"DispatchBillListPlugin_15", "hr-ham-formplugin", new Object[0]));
				// Cancelling and returning stops the operation and skips the batch check and the
				// switch below.
				args.setCancel(true);
				return;
			}
		}
		// When batchOpMax returns true, the method ends here and none of the operation-specific
		// handling below runs.
		if (DispatchBillListCommon.getInstance().batchOpMax((ListView) this.getView(), args, operateKey,
				DispatchBillRepository.getInstance())) {
			return;
		}

		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		String billFormId = listShowParameter.getBillFormId();
		switch (operateKey) {
		// 提交
		case "donoting_submitlist":
			// commitApply performs the submit itself, so the platform operation is cancelled right
			// after.
			DispatchBillListCommon.getInstance().commitApply(this.getView(), getSelectedRows(), billFormId, args);
			args.setCancel(true);
			break;
		// 撤销
		case "donothing_unsubmitlist":
			// The real unsubmit runs later from a confirm callback or the batch page, so the
			// platform operation is cancelled now.
			unSubmitBills(billFormId);
			args.setCancel(true);
			break;
		// 删除
		case "donothing_deletelist":
			deleteBills(billFormId);
			args.setCancel(true);
			break;
		// 终止
		case "donothing_termination":
			// With more than one row, termination is refused; with one row it is allowed through,
			// and afterDoOperation opens the termination form.
			if (selectedRows.size() > 1) {
				this.getView().showTipNotification(ResManager.loadKDString("不支持批量“终止”，请重新选择数据。",
						"DispatchBillListPlugin_1", "hr-ham-formplugin", new Object[0]));
				args.setCancel(true);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 操作结束后处理打开终止弹窗的页面
	 *
	 * @param args
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// Nothing happens after a failed or result-less operation, so the termination form opens
		// only after a successful pass.
		if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
			ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
			String billFormId = listShowParameter.getBillFormId();
			String operateKey = args.getOperateKey();
			// 终止
			switch (operateKey) {
			case "donothing_termination":
				terminateBill(billFormId, operateKey);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 批量撤销单据
	 */
	private void unSubmitBills(String billFormId) {
		// Unsubmit flow: more than one validated bill opens the batch page, exactly one bill gets
		// an error or a confirm box, and an empty result, such as when no bills were loaded, shows
		// nothing.
		DynamicObject[] dynamicObjects = initData();
		List<DyObjValidateContext> dyObjValidateContexts = IDispatchValidatorService.getInstance()
				.batchUnSubmitValidate(Arrays.asList(dynamicObjects), billFormId);
		// 单据大于1的时候显示二次确认页面
		if (dyObjValidateContexts.size() > 1) {
			handleBills(dyObjValidateContexts, "ham_cancelconfirm",
					ResManager.loadKDString("撤销", "DispatchBillListPlugin_6", "hr-ham-formplugin",
							new Object[0]),
					billFormId);
		} else if (dyObjValidateContexts.size() == 1) {
			// With a single context this list holds either nothing or that one failing bill.
			List<DyObjValidateContext> errors = dyObjValidateContexts.stream()
					.filter(context -> context.getValidatorContext().getValidateResult().size() > 0)
					.collect(Collectors.toList());
			if (!errors.isEmpty()) {
				this.getView().showErrorNotification(errors.get(0).getValidatorContext().getFirValidateResultStr());
			} else {
				// A Yes answer comes back through confirmCallBack under CALLBACK_KEY_UNSUBMIT and
				// runs unSubmitBill.
				this.getView().showConfirm(
						ResManager.loadKDString("选中的数据撤销后流程将回到“待提交”，" + "是否继续？", "DispatchBillListPlugin_7",
								"hr-ham-formplugin", new Object[0]),
						MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACK_KEY_UNSUBMIT, this));
			}
		}
	}

	/**
	 * 批量删除单据
	 */
	private void deleteBills(String billFormId) {
		// Delete flow uses the same branching as unSubmitBills, but with the delete validator and
		// the delete confirm page.
		DynamicObject[] dynamicObjects = initData();
		List<DyObjValidateContext> dyObjValidateContexts = IDispatchValidatorService.getInstance()
				.batchDeleteValidate(Arrays.asList(dynamicObjects), billFormId);
		// 单据大于1的时候显示二次确认页面
		if (dyObjValidateContexts.size() > 1) {
			handleBills(dyObjValidateContexts, "ham_deleteconfirm",
					ResManager.loadKDString("删除", "DispatchBillListPlugin_4", "hr-ham-formplugin",
							new Object[0]),
					billFormId);
		} else if (dyObjValidateContexts.size() == 1) {
			List<DyObjValidateContext> errors = dyObjValidateContexts.stream()
					.filter(context -> context.getValidatorContext().getValidateResult().size() > 0)
					.collect(Collectors.toList());
			if (!errors.isEmpty()) {
				this.getView().showErrorNotification(errors.get(0).getValidatorContext().getFirValidateResultStr());
			} else {
				// A Yes answer comes back through confirmCallBack under CALLBACK_KEY_DELETE, and
				// deleteBill validates the bill again before it deletes.
				this.getView().showConfirm(ResManager.loadKDString("选中的记录删除后将无法恢复，是否继续？",
						"DispatchBillListPlugin_5", "hr-ham-formplugin", new Object[0]),
						MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACK_KEY_DELETE, this));
			}
		}
	}

	/**
	 * 终止操作
	 */
	private void terminateBill(String billFormId, String operateKey) {
		// Acts only when validation returns exactly one context, which matches the single-row rule
		// enforced in beforeDoOperation.
		DynamicObject[] dynamicObjects = initData();
		List<DyObjValidateContext> dyObjValidateContexts = IDispatchValidatorService.getInstance()
				.terminateValidate(Arrays.asList(dynamicObjects), billFormId);
		if (dyObjValidateContexts.size() == 1) {
			List<DyObjValidateContext> errors = dyObjValidateContexts.stream()
					.filter(context -> context.getValidatorContext().getValidateResult().size() > 0)
					.collect(Collectors.toList());
			if (!errors.isEmpty()) {
				// Unlike unsubmit and delete, this shows the whole validation result text, not
				// only its first message.
				this.getView().showErrorNotification(errors.get(0).getValidatorContext().getValidateResultStr());
			} else {
				FormShowParameter formShowParameter = new FormShowParameter();
				formShowParameter.setFormId("ham_terminateconfirm");
				formShowParameter.setCustomParam("key", operateKey);
				formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				ListSelectedRowCollection listSelectedData = getSelectedRows();
				Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
				// Only the first selected key is passed; beforeDoOperation has already refused
				// termination when more than one row was selected.
				formShowParameter.setCustomParam("id", primaryKeyValues[0]);
				formShowParameter.setCustomParam("billFormId", billFormId);
				// The tip key is always ham_dispatchout, whatever billFormId this list shows.
				formShowParameter.setCustomParam("terminal_tip", "ham_dispatchout");
				getView().showForm(formShowParameter);
			}
		}
	}

	/**
	 * 整理二次确认页面的数据
	 *
	 * @param dyObjValidateContexts 数据校验后的集合
	 * @param confirmPageId         二次确认页面ID
	 * @param keyword               批量词条(撤销、删除、申请、终止、取消调配)
	 */
	private void handleBills(List<DyObjValidateContext> dyObjValidateContexts, String confirmPageId, String keyword,
			String billFormId) {
		// Any context with at least one validation result counts as an error; every other context
		// contributes its bill id. For example, 5 bills with 2 failures give 2 errors and 3 ids.
		List<DyObjValidateContext> errors = new ArrayList<>();
		List<Long> successIds = new ArrayList<>();
		for (DyObjValidateContext dyObjValidateContext : dyObjValidateContexts) {
			if (dyObjValidateContext.getValidatorContext().getValidateResult().size() > 0) {
				errors.add(dyObjValidateContext);
			} else {
				successIds.add(dyObjValidateContext.getDynamicObject().getLong("id"));
			}
		}
		showMulConfirmPage(dyObjValidateContexts, errors, successIds.toArray(), confirmPageId, keyword, billFormId);
	}

	/**
	 * 显示二次确认页面
	 *
	 * @param dyObjValidateContexts 数据校验后的集合
	 * @param errors                错误数据
	 * @param ids                   符合条件的实体ids
	 * @param confirmPageId         二次确认页面ID
	 * @param keyWord               批量词条(撤销、删除、申请、终止、取消调配)
	 */
	private void showMulConfirmPage(List<DyObjValidateContext> dyObjValidateContexts,
			List<DyObjValidateContext> errors, Object[] ids, String confirmPageId, String keyWord,
			String billFormId) {
		Map<String, Object> params = new HashMap<>(8);
		// Continuing the example: sumlabel 5, incongruentlabel 2, coincidentlabel 3.
		params.put("sumlabel", dyObjValidateContexts.size());
		params.put("incongruentlabel", errors.size());
		params.put("coincidentlabel", dyObjValidateContexts.size() - errors.size());
		// 数据单据类型(派出/派入)
		String billTypeName = "";
		if (HRStringUtils.equals("ham_dispatchout", billFormId)) {
			billTypeName = ResManager.loadKDString("派出", "DispatchBillListPlugin_8",
					"hr-ham-formplugin", new Object[0]);
		}
		if (HRStringUtils.equals("ham_dispatchin", billFormId)) {
			billTypeName = ResManager.loadKDString("派入", "DispatchBillListPlugin_9",
					"hr-ham-formplugin", new Object[0]);
		}
		// 构建导出文件名称
		params.put("filename",
				String.format(
						ResManager.loadKDString("%1$s申请%2$s确认数据_%3$s", "DispatchBillListPlugin_10",
								"hr-ham-formplugin", new Object[0]),
						billTypeName, keyWord, LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)));
		// 不符合条件的excel表头
		params.put("headDataList", ExcelUtils.initDisBillConfirmExcelHead(keyWord, billFormId));
		// 不符合条件的excel数据
		params.put("exportDataList", ExcelUtils.initDisBillConfirmExportData(dyObjValidateContexts, billFormId));
		// 符合条件的ids
		params.put("ids", ids);
		// 二次确认结果文件的名称
		String secondConfirmExportName = String.format(ResManager.loadKDString("批量%1$s%2$s申请处理结果_%3$s",
				"DispatchBillListPlugin_11", "hr-ham-formplugin", new Object[0]), keyWord, billTypeName,
				LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
		params.put("secondconfirm_exporttitle", secondConfirmExportName);
		DispatchPageUtil.showFormViewOfModal(this.getView(), confirmPageId, params);
	}

	/**
	 * 初始化数据单据数据
	 */
	private DynamicObject[] initData() {
		// Loads only the listed fields of the currently selected rows, matched by primary key with
		// an id-in filter.
		ListSelectedRowCollection listSelectedData = getSelectedRows();
		Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
		String queryProperties = String.join(",", Lists.newArrayList("id", "ermanfile", "billno", "billstatus",
				"outstatus", "instatus", "org", "dispatchstatus"));
		return DispatchBillRepository.getInstance().query(queryProperties,
				new QFilter[] { new QFilter("id", "in", primaryKeyValues) });
	}

	/**
	 * 弹窗回调事件触发及调用
	 *
	 * @param messageBoxClosedEvent 弹出框事件
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// Any other callback id, or an answer other than Yes, just refreshes the list.
		if (CALLBACK_KEY_UNSUBMIT.equals(messageBoxClosedEvent.getCallBackId())
				&& messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			unSubmitBill();
		} else if (CALLBACK_KEY_DELETE.equals(messageBoxClosedEvent.getCallBackId())
				&& messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			deleteBill();
		} else {
			this.getView().invokeOperation("refresh");
		}
	}

	/**
	 * 撤销调配单
	 */
	private void unSubmitBill() {
		ListSelectedRowCollection listSelectedRowCollection = getSelectedRows();
		Object[] primaryKeyValues = listSelectedRowCollection.getPrimaryKeyValues();
		// Runs the platform unsubmit operation on every selected key, using the list's bill form
		// id.
		OperationResult operationResult = OperationServiceHelper.executeOperate("unsubmit",
				((IListView) this.getView()).getBillFormId(), primaryKeyValues, OperateOption.create());
		LOGGER.info("dispatch unsubmit operationResult: [{}]", JSON.toJSONString(operationResult));
		if (operationResult.isSuccess()) {
			this.getView().showSuccessNotification(
					ResManager.loadKDString("撤销成功", "DispatchBillListPlugin_12", "hr-ham-formplugin"));
		} else {
			// The generic failure text is replaced by the first error's message when that message
			// is not empty.
			String errorMessage = ResManager.loadKDString("撤销失败", "DispatchBillListPlugin_13",
					"hr-ham-formplugin");
			List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
			if (!CollectionUtils.isEmpty(allErrorOrValidateInfo)) {
				String message = allErrorOrValidateInfo.get(0).getMessage();
				if (HRStringUtils.isNotEmpty(message)) {
					errorMessage = message;
				}
			}
			this.getView().showErrorNotification(errorMessage);
		}
		// The list is refreshed whether the unsubmit succeeded or failed.
		this.getView().invokeOperation("refresh");
	}

	/**
	 * 删除调配单
	 */
	private void deleteBill() {
		ListSelectedRowCollection listSelectedRowCollection = getSelectedRows();
		Object[] primaryKeyValues = listSelectedRowCollection.getPrimaryKeyValues();
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		String billFormId = listShowParameter.getBillFormId();
		// Validation is repeated after the user confirms; if any bill fails, the first message is
		// shown and nothing is deleted.
		DynamicObject[] dynamicObjects = initData();
		List<DyObjValidateContext> dyObjValidateContexts = IDispatchValidatorService.getInstance()
				.batchDeleteValidate(Arrays.asList(dynamicObjects), billFormId);
		List<DyObjValidateContext> errors = dyObjValidateContexts.stream()
				.filter(context -> context.getValidatorContext().getValidateResult().size() > 0)
				.collect(Collectors.toList());
		if (!errors.isEmpty()) {
			this.getView().showErrorNotification(errors.get(0).getValidatorContext().getFirValidateResultStr());
		} else {
			OperationResult operationResult = OperationServiceHelper.executeOperate("delete", billFormId,
					primaryKeyValues, OperateOption.create());
			// 操作结果处理后需中止时直接返回
			if (handleOpResult(this.getView(), operationResult)) {
				return;
			}
			// The log records only the first selected row's bill number, and the operation name is
			// always loaded in Simplified Chinese.
			AppLogUtils.recordLog(billFormId, "donothing_deletelist", listSelectedRowCollection.get(0).getBillNo(),
					ResManager.loadKDString(Lang.zh_CN, "删除", "DispatchBillListPlugin_19",
							"hr-ham-formplugin", new Object[0]));
			this.getView()
					.showSuccessNotification(ResManager.loadKDString("删除成功", "DispatchBillListPlugin_14",
							"hr-ham-formplugin", new Object[0]));
			this.getView().invokeOperation("refresh");
		}
	}
}
