/*
 * Builds the result maps shown on an invoice-issuing workbench tab, drawing on invoices, red info
 * records and red confirmation bills. The reverse-issue path starts from original bills and finds
 * each bill's invoice either by invoice code and number or through the bill-to-invoice relation
 * table. The issue path starts from invoice and red info ids and splits the invoices into blue,
 * paper special red and all-electronic red groups. Both paths attach originating bill numbers with
 * getBillNo, count issue outcomes to set "isComplete", reverse the list and return it under
 * "result" together with the task flag.
 */
package kd.imc.sim.formplugin.bill.originalbill.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceQueryUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;

public class BillIssueResultTabCustomEventUtil {

	/**
	 * Used only by buildWorkBenchIssuesResult, to log the raw blue and red id strings it receives.
	 */
	private static Log LOGGER = LogFactory.getLog(BillIssueResultTabCustomEventUtil.class);

	/**
	 * Key under which the task flag is read from the request params and written into every result
	 * map.
	 */
	private static String DOTASKFLAG = "doTaskFlag";

	/**
	 * Task flag that buildWorkBenchReverseIssuesResult always returns.
	 */
	private static String ISSUEINVOICE = "issueInvoice";

	/**
	 * When the params carry this task flag, completion is judged by printed paper invoices instead
	 * of issue outcomes.
	 */
	private static String INVOICEPRINT = "invoicePrint";

	/**
	 * 根据发票ID加载发票(工作台)
	 */
	public static DynamicObject[] getInvObjsByInvId(String params) {

		// The JSON array text is parsed and serialised again so that fastjson can bind it to a
		// List<Long> for the "in" filter.
		List<Long> array = JSONArray.parseArray(JSON.parseArray(params).toJSONString(), Long.class);
		return BusinessDataServiceHelper.load("sim_vatinvoice",
				PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
				new QFilter("id", "in", array).toArray());
	}

	/**
	 * 构造反写发票结果(工作台)
	 */
	public static Map<String, Object> buildWorkBenchReverseIssuesResult(String billIds) {
		List<Map<String, Object>> returnMapList = Lists.newArrayList();

		JSONArray jsonArray = JSONArray.parseArray(billIds);
		List<Long> billIdList = new ArrayList<>();
		ArrayList<DynamicObject> invoiceDynamicObjectList = new ArrayList<>(jsonArray.size());
		for (Object billId : jsonArray) {
			DynamicObject originalBill = BusinessDataServiceHelper.loadSingle(billId,
					"sim_original_bill");
			// Bills with source type "C" are matched to one invoice by their own invoice code and
			// number; all other bills are resolved later in a single batch through the relation
			// table.
			if ("C".equals(originalBill.getString("billsourcetype"))) {
				DynamicObject invalidInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
						PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
						InvoiceUtils.getInvoiceFilter(originalBill.getString("invoicecode"),
								originalBill.getString("invoiceno")).toArray());
				invoiceDynamicObjectList.add(invalidInvoice);
			} else {
				billIdList.add((Long) billId);
			}
		}

		// The relation lookup can return both invoices and red info records for the collected bill
		// ids, so each result is checked for its entity type below.
		List<DynamicObject> invObjListFromRelation = InvoiceQueryUtil.getInvoiceByRelationTableSBillId(billIdList);
		for (DynamicObject invoiceOrRedInfo : invObjListFromRelation) {
			// Each red info record is swapped for the invoice that shares its infocode, and that
			// invoice takes the red info's billno. A red info record with no matching invoice is
			// left out of the result.
			if ("sim_red_info"
					.equals(invoiceOrRedInfo.getDataEntityType().getName())) {
				DynamicObject redInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
						PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
						new QFilter("infocode", "=", invoiceOrRedInfo.getString("infocode")).toArray());
				if (redInvoice != null) {
					redInvoice.set("billno", invoiceOrRedInfo.getString("billno"));
					invoiceDynamicObjectList.add(redInvoice);
				}
			} else {
				invoiceDynamicObjectList.add(invoiceOrRedInfo);
			}
		}
		List<Map<String, Object>> invoiceListMap = DynamicObjectUtil
				.dynamicObjects2ListMap(invoiceDynamicObjectList, true);
		returnMapList.addAll(invoiceListMap);
		int issueCount = 0, printCount = 0;
		if (!returnMapList.isEmpty()) {
			for (Map<String, Object> invoiceMap : returnMapList) {
				// The status is read before the abolish override below, so counting uses the
				// stored issue status, not the 5 or 6 that is put in for display.
				String issueStatus = (String) invoiceMap.get("issuestatus");

				// Records whose abolishtype is "0" show issuestatus "6" when their invoicestatus
				// is "6", and "5" otherwise.
				if ("0".equals(invoiceMap.get("abolishtype"))) {
					if ("6".equals(invoiceMap.get("invoicestatus"))) {
						invoiceMap.put("issuestatus", "6");
					} else {
						invoiceMap.put("issuestatus", "5");
					}
				}
				// Ok, failed and "-9999" all count as finished. For example, with three invoices,
				// two ok and one still pending, issueCount is 2, so isComplete is false.
				if (IssueStatusEnum.ok.getCode().equals(issueStatus)
						|| IssueStatusEnum.failed.getCode().equals(issueStatus)
						|| "-9999".equals(issueStatus)) {
					issueCount++;
				}
				if ("1".equals(invoiceMap.get("printflag")))
					printCount++;
			}
			// Reversing the list puts the records added last at the top.
			Collections.reverse(returnMapList);
		}

		Map<String, Object> rMap = Maps.newHashMap();
		// With no records this compares 0 with 0, so an empty result counts as complete.
		rMap.put("isComplete", issueCount == returnMapList.size());
		rMap.put(DOTASKFLAG, ISSUEINVOICE);
		rMap.put("result", returnMapList);
		return rMap;
	}

	/**
	 * Reads comma-separated "blueinvoiceid" (invoice ids) and "redinvoiceid" (red info ids) plus
	 * the task flag from the params JSON. currentSalerTaxNo is used only to attach a cached credit
	 * quota.
	 */
	public static Map<String, Object> buildWorkBenchIssuesResult(String currentSalerTaxNo, String params) {

		List<Map<String, Object>> allList = Lists.newArrayList();
		JSONObject paramsJSON = JSONObject.parseObject(params);
		String blueinvoiceid = paramsJSON.getString("blueinvoiceid");
		String redinvoiceid = paramsJSON.getString("redinvoiceid");
		LOGGER.info("billIssueResultTabCustomEventUtil:blueinvoiceid----" + blueinvoiceid);
		LOGGER.info("billIssueResultTabCustomEventUtil:redinvoiceid----" + redinvoiceid);

		if (StringUtils.isNotBlank(blueinvoiceid)) {
			//蓝字发票单独处理
			String[] blueids = blueinvoiceid.split(",");
			// Each id is trimmed and parsed as a long, so a non-numeric entry throws
			// NumberFormatException.
			Object[] blueList = Arrays.stream(blueids).map(s -> Long.parseLong(s.trim())).toArray();
			DynamicObject[] blueInfoObjs = BusinessDataServiceHelper.load(blueList, EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
			List<DynamicObject> blueDy = Lists.newArrayListWithCapacity(blueInfoObjs.length);
			List<DynamicObject> redDy = Lists.newArrayListWithCapacity(blueInfoObjs.length);
			List<DynamicObject> redEleDy = Lists.newArrayListWithCapacity(blueInfoObjs.length);
			for(DynamicObject blueInfoObj : blueInfoObjs) {
				// A negative total with a special invoice type goes to the paper red group, and a
				// negative total with an all-electronic type goes to the electronic red group.
				// Every other invoice, including negative ordinary ones, stays in the blue group.
				if (blueInfoObj.getBigDecimal("totalamount").compareTo(BigDecimal.ZERO) < 0 && InvoiceUtils.isSpecialInvoice(blueInfoObj.getString("invoicetype"))){
					redDy.add(blueInfoObj);
				}else if(blueInfoObj.getBigDecimal("totalamount").compareTo(BigDecimal.ZERO) < 0 && InvoiceUtils.isAllEInvoice(blueInfoObj.getString("invoicetype"))){
					redEleDy.add(blueInfoObj);
				}else {
					blueDy.add(blueInfoObj);
				}
			}
			//1.蓝字发票发票
			List<Map<String, Object>> blueListMap = DynamicObjectUtil.dynamicObjects2ListMap(blueDy,true);
			// The bill number of a blue invoice comes from relation rows that point at the invoice
			// id in sim_vatinvoice.
			blueListMap.forEach(inv -> inv.put("billno", getBillNo(Long.parseLong(String.valueOf(inv.get("id"))), "sim_vatinvoice")));
			allList.addAll(blueListMap);

			//2.根据红字信息表编号查询出纸质红票对应的红字信息表
			List<String> collect = redDy.stream().map(o -> o.getString("infocode")).collect(Collectors.toList());
			// Red info records are looked up by the paper red invoices' infocodes, limited to the
			// current request org.
			QFilter redFilter = new QFilter("infocode", "in", collect.toArray())
					.and("org", "=", RequestContext.get().getOrgId());
			DynamicObject[] redInfoObjs = BusinessDataServiceHelper.load("sim_red_info", "infocode,id", redFilter.toArray());
			Map<String, Long> infoMap = Maps.newHashMapWithExpectedSize(redInfoObjs.length);
			for (DynamicObject redInfoObj : redInfoObjs) {
				infoMap.put(redInfoObj.getString("infocode"), redInfoObj.getLong("id"));
			}
			List<Map<String, Object>> redlistMap = DynamicObjectUtil.dynamicObjects2ListMap(redDy.toArray(new DynamicObject[0]), true);
			// Paper red invoices take the bill numbers linked to their red info record, found
			// through infoMap by infocode, not the bill numbers linked to the invoice itself.
			redlistMap.forEach(inv -> inv.put("billno", getBillNo(infoMap.get(inv.get("infocode")), "sim_red_info")));
			allList.addAll(redlistMap);

			//3.查询出电票红字确认单信息
			List<String> redConfirmBillNos = redEleDy.stream().map(o -> o.getString("infocode")).collect(Collectors.toList());
			//数据中心数据隔离
			QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("sim_red_confirm_bill", RequestContext.get().getOrgId());
			// The base data filter limits red confirmation bills to those visible to the current
			// org. They are matched by their number against the electronic red invoices' infocode.
			QFilter redConfirmFilter = new QFilter("number", "in", redConfirmBillNos.toArray()).and(baseDataFilter);
			DynamicObject[] redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill", "number,id", redConfirmFilter.toArray());
			Map<String, Long> redConfirmMap = Maps.newHashMapWithExpectedSize(redConfirms.length);
			List<Map<String, Object>> redConfirmlistMap = DynamicObjectUtil.dynamicObjects2ListMap(redEleDy.toArray(new DynamicObject[0]), true);
			for(DynamicObject redConfirm : redConfirms) {
				redConfirmMap.put(redConfirm.getString("number"), redConfirm.getLong("id"));
			}
			redConfirmlistMap.forEach(inv -> inv.put("billno", getBillNo(redConfirmMap.get(inv.get("infocode")), "sim_red_confirm_bill")));
			allList.addAll(redConfirmlistMap);
		}
		if (StringUtils.isNotBlank(redinvoiceid)) {
			String[] redids = redinvoiceid.split(",");
			Object[] redList = Arrays.stream(redids).map(s -> Long.parseLong(s.trim())).toArray();
			// These ids are loaded as red info records, not invoices, so each one gets the fixed
			// localized message in its "result" field.
			DynamicObject[] redInfoObjs = BusinessDataServiceHelper.load(redList, EntityMetadataCache.getDataEntityType("sim_red_info"));
			if (null != redInfoObjs && redInfoObjs.length > 0) {
				List<Map<String, Object>> listMap = DynamicObjectUtil.dynamicObjects2ListMap(redInfoObjs, true);
				listMap.forEach(inv -> {
					inv.put("billno", getBillNo(Long.parseLong(String.valueOf(inv.get("id"))), "sim_red_info"));
					inv.put("result", ResManager.loadKDString("信息已保存至开票管理→红字信息表页面，请在该页面进行上传及红冲。",
							"BillIssueResultTabCustomEventUtil_0", "imc-sim-service", new Object[0]));
				});
				allList.addAll(listMap);
			}
		}

		int paperInvoice = 0, issueCount = 0, printCount = 0;
		if (!allList.isEmpty()) {
			List<String> redIdList = Lists.newArrayListWithCapacity(8);
			if (StringUtils.isNotBlank(redinvoiceid)) {
				redIdList = Arrays.asList(redinvoiceid.split(","));
			}
			for (Map<String, Object> invoiceMap : allList) {
				String issuestatus = (String) invoiceMap.get("issuestatus");
				invoiceMap.put("issuestatus", issuestatus);
				// The invoice type is turned into a string so that the code comparisons below
				// work, and a missing type becomes "null".
				invoiceMap.put("invoicetype", String.valueOf(invoiceMap.get("invoicetype")));
				if (!redIdList.isEmpty() && redIdList.contains(invoiceMap.get("id"))) {
					double totalAmount = new BigDecimal(String.valueOf(invoiceMap.get("totalamount"))).doubleValue();
					String invType = String.valueOf(invoiceMap.get("invoicetype"));
					// A negative total with a paper special or electrical special type is set to
					// "-9999", which the counting below treats as finished.
					if (totalAmount < 0 && (InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(invType) || InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(invType))) {
						invoiceMap.put("issuestatus", "-9999");
					}
				}

				issuestatus = (String) invoiceMap.get("issuestatus");

				if (IssueStatusEnum.ok.getCode().equals(issuestatus) || IssueStatusEnum.failed.getCode().equals(issuestatus)
						|| "-9999".equals(issuestatus)) {
					issueCount++;
				}
				// Paper invoices are counted only for the print-completion check.
				if (InvoiceUtils.isPaperInvoice(invoiceMap.get("invoicetype").toString())) {
					paperInvoice++;
				}
				if ("1".equals(invoiceMap.get("printflag")))
					printCount++;
			}
			Collections.reverse(allList);
		}

		Map<String, Object> rMap = Maps.newHashMap();
		String taskFlag = paramsJSON.getString(DOTASKFLAG);
		// For print tasks, isComplete is true when the number of paper invoices equals the number
		// of rows with printflag "1". For example, 2 paper invoices and 2 printed rows give true.
		if (INVOICEPRINT.equals(taskFlag)) {
			rMap.put("isComplete", paperInvoice == printCount);
		} else {
			rMap.put("isComplete", issueCount == allList.size());
		}
		rMap.put(DOTASKFLAG, taskFlag);
		rMap.put("result", allList);
		if (StringUtils.isNotBlank(currentSalerTaxNo)) {
			// The credit quota is read from the cache under "creditQuota_" plus the tax number. It
			// is added only when a tax number is given.
			rMap.put("creditQuota", CacheHelper.get("creditQuota_" + currentSalerTaxNo));
		}
		return rMap;
	}

	/**
	 * Finds the original bills linked to record id in the given table through
	 * sim_bill_inv_relation and returns their bill numbers joined by commas. It returns "" when
	 * there is no link or no bill.
	 */
	public static String getBillNo(Long id, String table) {

		QFilter filter = new QFilter("tbillid", "=", id);
		filter.and("ttable", "=", table);
		// Relation rows marked as deleted ("Y") are ignored.
		filter.and("isdelete", "!=", "Y");
		DynamicObject[] relationObjs = BusinessDataServiceHelper.load("sim_bill_inv_relation", "sbillid",
				filter.toArray());

		if (relationObjs.length > 0) {
			List<Long> idList = Lists.newArrayList();
			Arrays.stream(relationObjs).forEach(r -> idList.add(r.getLong("sbillid")));
			if (!idList.isEmpty()) {
				QFilter sfilter = new QFilter("id", "in", idList);
				DynamicObject[] load = BusinessDataServiceHelper.load("sim_original_bill", "billno", sfilter.toArray());
				if (null != load && load.length > 0) {
					List<String> billNos = new ArrayList<>(load.length);
					Arrays.stream(load).forEach(b -> {
						billNos.add(b.getString("billno"));
					});
					// For example, two linked bills give their two bill numbers separated by a
					// single comma.
					return String.join(",", billNos);
				}
			}
		}
		return "";
	}
}
