/*
 * Handles the custom events sent by the invoicing workbench preview panel: going back, saving the
 * previewed data, confirming issue, changing the seller address and opening statistics. The save
 * and confirm-issue paths both use the page-cache flags "being_save_bill" and "being_open_issue"
 * to refuse a new request while either is set. Both also rewrite the incoming JSON first, with
 * dealWithInvoiceJson and removeApplyPreviewReason. Confirm issue locks the bill numbers, turns
 * the JSON into invoice and red-info objects, and saves them and the split-rule usage in one
 * transaction. It then releases the lock, issues the blue invoices as a batch and sends the
 * resulting ids back to the front-end control.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.ItemMerge2OneHelper;
import kd.imc.sim.common.utils.BillOperationLockUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillProcessTabUtil;
import kd.imc.sim.formplugin.issuing.control.BatchInvoiceControl;

/**
 * 开票工作台预览面板自定义控件事件类
 *
 */
public class BillPreviewTabCustomEvent extends AbstractBillWorkbenchCustomEvent {
	/**
	 * 保存数据
	 */
	private static final String SAVE_DATA = "preview/save_data";

	/**
	 * 确认开票
	 */
	public static final String CONFIRM_ISSUES = "preview/confirm_issues";

	/**
	 * 查看预览统计
	 */
	public static final String PREVIEW_STATISTICS = "preview/statistics";

	/**
	 * 返回上一步
	 */
	private static final String PREVIEWBACK = "preview/previewback";
	
	private static final Log LOGGER = LogFactory.getLog(BillPreviewTabCustomEvent.class);

	@Override
	public void customEvent(AbstractFormPlugin plugin, CustomEventArgs eventKey) {
		String event = eventKey.getEventName();
		String ars = eventKey.getEventArgs();
		JSONObject jsonArs = JSONObject.parseObject(ars);
		// Both flags are read once, before the switch; any non-blank value means that operation is
		// still running on this page.
		String isBeingSave = getPageCacheVal(plugin, "being_save_bill");
		String isBeingOpenIssue = getPageCacheVal(plugin, "being_open_issue");

		switch (event) {
			case PREVIEWBACK:
				// A saved preview cannot go back, so only a tip dialog opens; when previewDataSave
				// is false nothing is done here.
				Boolean previewDataSave = jsonArs.getBoolean("previewDataSave");
				if (previewDataSave) {
					Map<String, Object> costom = new HashMap<>(2);
					costom.put("data", ResManager.loadKDString("数据已被保存，数据不可返回上一步进行修改。",
							"BillPreviewTabCustomEvent_0", "imc-sim-service", new Object[0]));
					ViewUtil.openDialog(plugin, costom, "sim_buyerinfo_err_tip", "sim_buyerinfo_err_tip");
				}
				break;
			case SAVE_DATA:
				// A save is refused while another save or an issue submission is in progress on
				// the same page.
				if (StringUtils.isNotBlank(isBeingSave)) {
					plugin.getView().showTipNotification(ResManager.loadKDString("开票单正在保存操作，请稍后重试",
							"BillPreviewTabCustomEvent_1", "imc-sim-service", new Object[0]));
					return;
				}
				if (StringUtils.isNotBlank(isBeingOpenIssue)) {
					plugin.getView().showTipNotification(ResManager.loadKDString("开票单正在提交开票操作，请稍后重试",
							"BillPreviewTabCustomEvent_2", "imc-sim-service", new Object[0]));
					return;
				}
				// 负数专票按明细重算金额和税额
				dealWithInvoiceJson(jsonArs);
				removeApplyPreviewReason(jsonArs);
				// The flag is set before the confirm dialog opens, so repeated clicks are refused
				// while it is shown. The parsed arguments are cached because the user's answer
				// arrives later, in the callback identified as "data_save".
				putPageCache(plugin, "being_save_bill", "1");
				// 保存参数先记录在缓存，确认后再使用
				putPageCache(plugin, "saveDataJsonArs", jsonArs.toJSONString());
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("data_save", plugin);
				Map<Integer, String> btnNameMaps = new HashMap<>(2);
				btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认保存",
						"BillPreviewTabCustomEvent_3", "imc-sim-service", new Object[0]));
				btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消",
						"BillPreviewTabCustomEvent_4", "imc-sim-service", new Object[0]));
				plugin.getView().showConfirm(ResManager.loadKDString("保存数据后不可修改，是否保存？",
						"BillPreviewTabCustomEvent_5", "imc-sim-service", new Object[0]),
						"", MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);

				break;
			case CONFIRM_ISSUES:
				// The same mutual exclusion as for saving applies before issuing.
				if (StringUtils.isNotBlank(isBeingSave)) {
					plugin.getView().showTipNotification(ResManager.loadKDString("开票单正在保存操作，请稍后重试",
							"BillPreviewTabCustomEvent_1", "imc-sim-service", new Object[0]));
					return;
				}
				if (StringUtils.isNotBlank(isBeingOpenIssue)) {
					plugin.getView().showTipNotification(ResManager.loadKDString("开票单正在提交开票操作，请稍后重试",
							"BillPreviewTabCustomEvent_2", "imc-sim-service", new Object[0]));
					return;
				}
				// 锁定页面
				putPageCache(plugin, "being_open_issue", "1");
				// 负数专票按明细重算金额和税额
				dealWithInvoiceJson(jsonArs);
				removeApplyPreviewReason(jsonArs);
				List<String> billNos = getBillNoList(jsonArs);
				Map<String, List<DynamicObject>> stringListMap;
				try (TXHandle tx = TX.required()) {
					try {
						long billOrg = getBillOrg(jsonArs);
						LOGGER.info("BillPreviewTabCustomEvent CONFIRM_ISSUES Look" + billNos);
						// The bills are locked for the organisation of the first invBill row
						// before conversion and saving. The finally block always releases the same
						// bill numbers, using the cached currentOrg, whether saving succeeded or
						// failed.
						BillOperationLockUtil.getBillsLock(billNos, jsonArs.getBoolean("previewDataSave"), billOrg);
						stringListMap = BillProcessTabUtil.json2Array(plugin, jsonArs);
						// Saving the invoices and saving the split-rule usage counts below share
						// one transaction, so a failure in either rolls both back.
						BillProcessTabUtil.saveInvoiceData(stringListMap);
						// 更新拆分规则使用记录
						List<DynamicObject> updateDy = BillProcessTabUtil
								.updateSplitUseCount(jsonArs.getString("treatmentShowBillList"),
										jsonArs.getString("splitrule"), billOrg);
						ImcSaveServiceHelper.save(updateDy);
					}catch (Throwable e){
						LOGGER.error("提交开票异常", e);
						plugin.getView().showErrorNotification(e.getMessage());
						// On any error the transaction is rolled back, the control is put into
						// error state and the method returns. This also keeps stringListMap from
						// being read when it was never assigned.
						tx.markRollback();
						// 更新异常状态
						updateCustomControlError(plugin, null, CONFIRM_ISSUES);
						return;
					}finally {
						plugin.getPageCache().remove("being_open_issue");
						BillOperationLockUtil.unOperationLook(getPageCacheVal(plugin,"currentOrg"), billNos);
						LOGGER.info("释放锁"+billNos);
					}
				}

				List<DynamicObject> invoiceList = stringListMap.get("invoiceList");
				List<DynamicObject> redInfoList = stringListMap.get("redInfoList");
				// Invoices take priority over red info: with 0 invoices and 2 red-info rows the
				// red-info array is passed, but with at least one invoice only the invoices are
				// passed.
				DynamicObject[] dealArray = redInfoList.toArray(new DynamicObject[0]);
				boolean isInvoice = invoiceList.size() > 0;
				if (isInvoice) {
					dealArray = invoiceList.toArray(new DynamicObject[0]);
				}
				// 处理原数字发票号码与系统号码的差异
				ItemMerge2OneHelper.dealOriginalBillNumDifference(dealArray);

				// 已有信息表编号的红字信息，改为加载对应发票一起开具
				if (!redInfoList.isEmpty()) {
					List<DynamicObject> collect = redInfoList.stream()
							.filter(row -> StringUtils.isNotBlank(row.getString("infocode")))
							.collect(Collectors.toList());
					if (!collect.isEmpty()) {
						Iterator<DynamicObject> iterator = redInfoList.iterator();
						while (iterator.hasNext()) {
							DynamicObject next = iterator.next();
							if (StringUtils.isNotBlank(next.getString("infocode"))) {
								QFilter filter = new QFilter("infocode", "=", next.getString("infocode"));
								filter.and("invoicestatus", "not in", new String[]{"3", "6"}).and("issuestatus", "=", "2");
								DynamicObject[] load = BusinessDataServiceHelper.load("sim_vatinvoice",
										PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), filter.toArray());
								invoiceList.addAll(Arrays.asList(load));
								iterator.remove();
							}
						}
					}
				}

				// The array and the id list are filled in the same order, so position i in each
				// refers to the same invoice.
				DynamicObject[] invoiceArr = new DynamicObject[invoiceList.size()];
				List<Long> invoiceIds = Lists.newArrayListWithExpectedSize(invoiceArr.length);
				for (int i = 0; i < invoiceList.size(); i++) {
					invoiceArr[i] = invoiceList.get(i);
					invoiceIds.add(invoiceList.get(i).getLong("id"));
				}
				Map<String, Object> coustmMap = new HashMap<>(4);
				// Ids are joined with commas; invoices with ids 11 and 12 give "11,12", and an
				// empty list gives an empty string.
				String blueinvoiceid = invoiceList.stream().map(row -> row.getString("id"))
						.collect(Collectors.joining(","));
				String redinvoiceid = redInfoList.stream().map(row -> row.getString("id"))
						.collect(Collectors.joining(","));
				coustmMap.put("blueinvoiceid", blueinvoiceid);
				coustmMap.put("redinvoiceid", redinvoiceid);

				if (invoiceList.size() > 0) {
					// The invoice type, the paper flag and the seller tax number are read from the
					// first invoice only and applied to the whole batch.
					String invoiceType = invoiceList.get(0).getString("invoicetype");
					Object isElePaper = invoiceList.get(0).get("iselepaper");
					coustmMap.put("invoiceIds", invoiceIds);
					coustmMap.put("salertaxno", invoiceList.get(0).getString("salertaxno"));
					coustmMap.put("account", jsonArs.getString("currentAccount"));

					if (InvoiceUtils.isAllEInvoice(invoiceType) || AllEleAuthHelper.isElePaper(isElePaper)) {
						// 检查是否需要电子登录
						if (AllEleServiceHelper.isNeedLogin(plugin, coustmMap)) {
							return;
						}
					}
					BatchInvoiceControl.doBatchInvoice(jsonArs.getString("jqbh"), jsonArs.getString("terminalno"),
							invoiceArr);
				}

				// The ids are always sent back; when there are no invoices, only blueinvoiceid and
				// redinvoiceid are present.
				updateCustomControl(plugin, coustmMap, CONFIRM_ISSUES);
				break;
			case "preview/change_saler_address":
				openSalerAddress(plugin, jsonArs);
				break;
			case PREVIEW_STATISTICS:
				openPreviewStatisticsPage(plugin);
				break;
			default:
		}
	}

	/**
	 * 删除申请原因的预览添加原因头部
	 */
	private void removeApplyPreviewReason(JSONObject jsonArs) {
		// For every invoice in each group under "invoices", the text in addPreviewApplyReason is
		// removed from both applyreason and remark, since both variables read that same key. For
		// example, applyreason "AB" with addPreviewApplyReason "A" becomes "B". replace removes
		// every occurrence, and a blank preview text leaves both fields unchanged.
		Object invoices = jsonArs.get("invoices");
		if (null != invoices) {
			JSONObject invoiceJson = (JSONObject) invoices;
			for (String key : invoiceJson.keySet()) {
				JSONArray jsonArray = invoiceJson.getJSONArray(key);
				for (Object obj : jsonArray) {
					JSONObject oneInvoice = (JSONObject) obj;
					String previewReason = oneInvoice.getString("addPreviewApplyReason");
					String previewRemark = oneInvoice.getString("addPreviewApplyReason");
					String applyreason = oneInvoice.getString("applyreason");
					String remark = oneInvoice.getString("remark");

					if (null != applyreason && StringUtils.isNotBlank(previewReason)) {
						String replacedReason = applyreason.replace(previewReason, "");
						oneInvoice.put("applyreason", replacedReason);
					}
					if (null != remark && StringUtils.isNotBlank(previewRemark)) {
						oneInvoice.put("remark", remark.replace(previewRemark, ""));
					}
				}
			}
		}
	}

	/**
	 * Only special invoices with a negative totalamount are changed: invoiceamount and totaltax
	 * become the sums of the item amount and tax values, and totalamount is left as it is. For
	 * example, items with amounts -100 and -50 and taxes -13 and -6.5 give invoiceamount -150 and
	 * totaltax -19.5. The "invoices" object must be present.
	 */
	private void dealWithInvoiceJson(JSONObject invoiceJson) {
		JSONObject invoices = invoiceJson.getJSONObject("invoices");
		invoices.forEach((key, value) -> {
			JSONArray invoiceArr = (JSONArray) value;
			for (Object o : invoiceArr) {
				JSONObject invoice = (JSONObject) o;
				// 只处理专票并且是负数
				if (InvoiceUtils.isSpecialInvoice(invoice.getString("invoicetype")) && invoice.getBigDecimal("totalamount").compareTo(BigDecimal.ZERO) < 0) {
					JSONArray items = invoice.getJSONArray("items");
					BigDecimal amount = items.stream().map(item -> ((JSONObject) item).getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
					BigDecimal tax = items.stream().map(item -> ((JSONObject) item).getBigDecimal("tax")).reduce(BigDecimal.ZERO, BigDecimal::add);
					invoice.put("invoiceamount", amount);
					invoice.put("totaltax", tax);
				}
			}
		});
	}

	/**
	 * Bill numbers are collected in invBill order; a row without billno adds null.
	 */
	public static List<String> getBillNoList(JSONObject jsonArs) {
		JSONArray invBills = jsonArs.getJSONArray("invBill");
		List<String> billNos = Lists.newArrayListWithCapacity(invBills.size());
		for (int i = 0; i < invBills.size(); i++) {
			JSONObject inv = invBills.getJSONObject(i);
			billNos.add(inv.getString("billno"));
		}
		return billNos;
	}

	/**
	 * The organisation is taken from the first invBill row only. An empty list throws a business
	 * exception, and a non-numeric orgid throws NumberFormatException.
	 */
	public static long getBillOrg(JSONObject jsonArs) {
		JSONArray invBills = jsonArs.getJSONArray("invBill");
		if (invBills.size() > 0) {
			JSONObject bill = invBills.getJSONObject(0);
			return Long.parseLong(bill.getString("orgid"));
		}
		throw new KDBizException(ResManager.loadKDString("获取单据组织失败", "BillPreviewTabCustomEvent_6", "imc-sim-service", new Object[0]));
	}


	/**
	 * 打开设置销方地址页面
	 */
	public static void openSalerAddress(AbstractFormPlugin plugin, JSONObject jsonArs) {
		// The invoice-setting list is filtered by the seller tax number and opened with the event
		// name as its callback key, so the returned choice is routed back under the same name.
		String taxNo = jsonArs.getString("salertaxno");
		QFilter qFilter = new QFilter("taxno", "=", taxNo);
		ViewUtil.openListPage(plugin, qFilter, "sim_invoice_setting", "preview/change_saler_address");
	}

}
