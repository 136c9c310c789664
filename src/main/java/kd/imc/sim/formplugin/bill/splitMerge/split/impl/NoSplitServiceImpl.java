/*
 * Turns one source bill into invoice-side records without spreading it over several invoices. A
 * bill with a non-negative amount becomes one VAT invoice record after limit and line-count
 * checks. A negative-amount bill becomes red info sheets when it is a special invoice that is not
 * digital paper; otherwise it becomes one VAT invoice tied to a red confirmation bill when it is a
 * digital invoice or digital paper; otherwise it becomes a plain VAT invoice. Every record is
 * built by copyInvoiceCommonField, which appends one BillRelationDTO per copied item to the shared
 * relation list; later steps may rewrite that list or set split flags on the bill itself.
 */
package kd.imc.sim.formplugin.bill.splitMerge.split.impl;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.split.LimitAmountsDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.RedConfirmHelper;
import kd.imc.bdm.common.helper.invoice.RemarkTemplateHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceQueryUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.SimpleGoodsNameUtil;
import kd.imc.sim.common.utils.ZeroTaxMarkUtil;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 不拆分
 */
public class NoSplitServiceImpl extends AbstractBillSplitServiceImpl {

	@Override
	public boolean support(SplitRequestDTO splitRequest) {
		// Accepts every request, whatever it contains.
		return true;
	}

	@Override
	public SplitResponseDTO split(SplitRequestDTO request) {
		List<DynamicObject> invoices = new ArrayList<>(1);
		List<BillRelationDTO> relationList = new ArrayList<>(1);
		DynamicObject bill = request.getBill();
		// The bill number map is keyed by the bill's current number. If the map has no entry for
		// it, the new records get a null billno.
		String newBillNo = request.getBillNoMap().get(bill.getString("billno"));
		// Only a strictly negative amount counts as red, so a zero-amount bill takes the blue
		// path. The red info test runs first, so a bill that matches both red tests becomes red
		// info sheets.
		if (isRedInvoice(bill)) {
			if (isRedInfo(bill)) {
				// 专票的纯红字，生成红字信息表
				invoices.addAll(createRedInfo(bill, relationList, newBillNo, request));
			} else if (isRedConfirm(bill)) {
				// 电子纯红字生成蓝票 plus 红冲确认单
				DynamicObject waitInv = createVatInvoice(bill, relationList, newBillNo);
				// The two contact fields are copied together when either one has a value, so a
				// blank one overwrites whatever the copy gave the invoice.
				if (StringUtils.isNotBlank(bill.getString("buyeremail")) || StringUtils.isNotBlank(bill.getString("buyerphone"))) {
					waitInv.set("buyeremail", bill.getString("buyeremail"));
					waitInv.set("buyerphone", bill.getString("buyerphone"));
				}
				invoices.add(waitInv);
				// Must run after waitInv is in the list, because it walks that list to rewrite the
				// confirmation bill's items and buyer receive info from the invoice.
				changeFromRedConfirm(invoices);
				// Replaces the template remark that initPrepareInvoice generated for red bills
				// with the bill's raw invoice remark. The confirmation helpers above ran while the
				// generated remark was still set.
				waitInv.set("remark", bill.getString("invoiceremark"));// 增值税发票备注
				// Replaces the per-item relations with the deduplicated, retargeted list.
				relationList = dealRedConfirmRelation(bill, relationList, newBillNo);
			} else {
				// 其他纯红字直接生成发票数据
				invoices.add(createVatInvoice(bill, relationList, newBillNo));
			}
		} else {
			invoices.addAll(createBlueInvoice(bill, request.getLimitAmounts(), relationList, newBillNo));
		}
		return new SplitResponseDTO(invoices, relationList);

	}

	/**
	 * For each invoice that carries a confirmation number, loads the confirmation bill by number
	 * and org and overwrites its items and buyer receive info from the invoice. Invoices without a
	 * number are skipped, and a number with no matching bill throws.
	 */
	private void changeFromRedConfirm(List<DynamicObject> invoices) {
		for (DynamicObject invoice : invoices) {
			String redConfirmBillNo = invoice.getString("infocode");
			Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("orgid"));
			// 是否存在红字确认单
			if (StringUtils.isBlank(redConfirmBillNo)) {
				// 不存在
				continue;
			}
			DynamicObject confirmBill = RedConfirmHelper.loadConfirmBill(redConfirmBillNo, orgId);
			if (null == confirmBill) {
				throw new KDBizException(String.format(ResManager.loadKDString(
						"未找到单据编号为:%s的红字确认单",
						"NoSplitServiceImpl_0", "imc-sim-service", new Object[0]), redConfirmBillNo));
			}
			// 使用增值税发票的明细改写 红字确认单的明细
			RedConfirmHelper.replaceItems(confirmBill, invoice);
			// 使用发票中的购方接收信息改写红字确认单
			RedConfirmHelper.replaceWaitInvFromBillBuyerReceiveInvInfo(confirmBill, invoice);
		}
	}

	/**
	 * 调整红字确认单关联数据
	 *
	 * @param bill
	 * @param relationList
	 * @param newBillNo
	 */
	private List<BillRelationDTO> dealRedConfirmRelation(DynamicObject bill, List<BillRelationDTO> relationList, String newBillNo) {
		// 更改已生成的关联关系
		String redConfirmBillNo = bill.getString("infocode");
		// With no confirmation number, the relations are adjusted against the original blue
		// invoice instead.
		if (StringUtils.isBlank(redConfirmBillNo)) {
			return dealRedConfirmByBlueInvoice(bill, relationList, newBillNo);
		}
		// 关联目标改为实际的红字确认单
		Object org = bill.get("orgid");
		Long orgPk;
		// The org field may hold a referenced object or a raw id, so both shapes are read.
		if (org instanceof DynamicObject) {
			orgPk = ((DynamicObject) org).getLong("id");
		} else {
			orgPk = (Long) org;
		}
		DynamicObject redConfirm = RedConfirmHelper.loadConfirmBill(redConfirmBillNo, orgPk);
		if (null == redConfirm) {
			throw new KDBizException(String.format(ResManager.loadKDString(
					"未找到:%s对应的红字确认单",
					"NoSplitServiceImpl_1", "imc-sim-service", new Object[0]), redConfirmBillNo));
		}
		long confirmPk = redConfirm.getLong("id");
		// Keeps only the first relation for each source bill id and mutates it in place. Example:
		// three item relations with source bill 100 collapse into one relation that targets the
		// confirmation bill.
		HashSet<Long> sBillIdSet = new HashSet<>();
		ArrayList<BillRelationDTO> result = new ArrayList<>();
		for (BillRelationDTO billRelationDTO : relationList) {
			if (sBillIdSet.contains(billRelationDTO.getsBillId())) {
				continue;
			}
			billRelationDTO.setPushType("-1");
			billRelationDTO.settTable("sim_red_confirm_bill");
			billRelationDTO.settBillId(confirmPk);
			billRelationDTO.settBillNo(newBillNo);
			result.add(billRelationDTO);
			sBillIdSet.add(billRelationDTO.getsBillId());
		}
		return result;
	}

	/**
	 * 无红字确认单编号时，按原蓝票调整关联关系
	 * 
	 * @param bill
	 * @param relationList
	 * @param newBillNo
	 * @return
	 */
	private List<BillRelationDTO> dealRedConfirmByBlueInvoice(DynamicObject bill, List<BillRelationDTO> relationList, String newBillNo) {
		// An empty blue invoice number returns the relations unchanged. Otherwise the blue invoice
		// must exist, or the call throws.
		String blueInvoiceCode = StringUtils.trimToEmpty(bill.getString("blueinvoicecode"));
		String blueInvoiceNo = StringUtils.trimToEmpty(bill.getString("blueinvoiceno"));
		if (StringUtils.isEmpty(blueInvoiceNo)) {
			return relationList;
		}
		QFilter blueFilter = InvoiceQueryUtil.getInvoiceByCodeAndNo(blueInvoiceCode, blueInvoiceNo);
		DynamicObject blueInvoiceObj = BusinessDataServiceHelper.loadSingle(
				"sim_vatinvoice", 
				PropertieUtil.getAllPropertiesSplitByComma(
						"sim_vatinvoice",
						false),
				blueFilter.toArray());
		if (blueInvoiceObj == null) {
			throw new KDBizException(String.format(ResManager.loadKDString(
					"未找到:%s对应的原蓝票信息",
					"NoSplitServiceImpl_2", "imc-sim-service", new Object[0]), blueInvoiceNo));
		}
		HashSet<Long> sBillIdSet = new HashSet<>();
		ArrayList<BillRelationDTO> result = new ArrayList<>();
		// Same deduplication as the confirmation path, but the target bill id is left as it was
		// when the item relation was built.
		for (BillRelationDTO billRelationDTO : relationList) {
			if (sBillIdSet.contains(billRelationDTO.getsBillId())) {
				continue;
			}
			billRelationDTO.setPushType("-1");
			billRelationDTO.settTable("sim_red_confirm_bill");
			billRelationDTO.settBillNo(newBillNo);
			result.add(billRelationDTO);
			sBillIdSet.add(billRelationDTO.getsBillId());
		}
		return result;
		
	}

	/**
	 * 创建可供开票的发票数据
	 * 
	 * @param bill
	 * @param relationList
	 * @param newBillNo
	 * @return
	 */
	private DynamicObject createVatInvoice(DynamicObject bill, List<BillRelationDTO> relationList,
			String newBillNo) {
		// Builds the copied header and items, fills the invoice-specific fields, and always marks
		// it as the first and only split piece.
		DynamicObject prepareInvoice = copyInvoiceCommonField(bill, relationList, "sim_vatinvoice",
				newBillNo);
		initPrepareInvoice(prepareInvoice, bill);
		prepareInvoice.set("splitorder", 1);
		return prepareInvoice;
	}

	/**
	 * 拆分： 单据--->1张蓝字发票数据
	 * 
	 * @param bill
	 * @return
	 */
	public List<DynamicObject> createBlueInvoice(DynamicObject bill, LimitAmountsDTO limitAmounts,
			List<BillRelationDTO> relationList, String newBillNo) {
		List<DynamicObject> invoiceList = new ArrayList<>(8);
		// Example: an invoice amount of 120000.00 against a limit of 100000 throws, and the
		// message shows the limit rounded half-up to two decimals.
		BigDecimal limitAmount = checkLimit(limitAmounts, bill);

		if (bill.getBigDecimal("invoiceamount").compareTo(limitAmount) > 0) {
			throw new KDBizException(String.format(ResManager.loadKDString(
					"拆分发票的金额不能大于限额%s",
					"NoSplitServiceImpl_3", "imc-sim-service", new Object[0]), limitAmount.setScale(2, BigDecimal.ROUND_HALF_UP)));
		}
		String invoiceType = bill.getString("invoicetype");
		DynamicObjectCollection billItems = bill.getDynamicObjectCollection("sim_original_bill_item");
		// 是否超过金税明细行限制
		if (billItems.size() > 2000) {
			if (InvoiceUtils.isPaperInvoice(invoiceType)) {
				throw new KDBizException(ResManager.loadKDString(
							"税控纸票明细行不能大于2000",
							"NoSplitServiceImpl_4", "imc-sim-service", new Object[0]));
			}
			if(InvoiceUtils.isAllEInvoice(invoiceType)){
				if (!EnterpriseHelper.isLqptChannel(bill.getString("salertaxno"))) {
					throw new KDBizException(ResManager.loadKDString(
							"数电票明细行不能大于2000",
							"NoSplitServiceImpl_7", "imc-sim-service", new Object[0]));
				} else if (billItems.size() > 3000) {
					throw new KDBizException(ResManager.loadKDString(
							"数电票乐企明细行不能大于3000",
							"NoSplitServiceImpl_8", "imc-sim-service", new Object[0]));
				}
			}
		}
		// 是否超过电子发票限制
		if (InvoiceUtils.isEtcInvoice(invoiceType) &&
				!InvoiceUtils.isAllEInvoice(invoiceType) &&
				billItems.size() > 100) {
			// Electronic invoices that are not fully digital are capped at 100 item lines.
			throw new KDBizException(ResManager.loadKDString(
					"电子发票明细行不能大于100",
					"NoSplitServiceImpl_5", "imc-sim-service", new Object[0]));
		}
		// 非单据合并发票的拆分逻辑，任何原因下拆分前后的发票都不会多于1张
		DynamicObject invoice = createVatInvoice(bill, relationList, newBillNo);
		invoiceList.add(invoice);
		return invoiceList;
	}

	/**
	 * Fills invoice fields that a plain copy cannot give. It ends with buildMainInvoiceData, so
	 * that call sees every field set here. For blue bills the original-invoice fields are cleared.
	 */
	public void initPrepareInvoice(DynamicObject prepareInovice, DynamicObject bill) {
		prepareInovice.set("orgid", DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid")));
		prepareInovice.set("systemsource", bill.getString("systemsource"));
		prepareInovice.set("remark", bill.get("invoiceremark"));
		if (!isRedInvoice(bill)) {
			prepareInovice.set("originalinvoicecode", null);
			prepareInovice.set("originalinvoiceno", null);
			prepareInovice.set("originalinvoicetype", null);
			prepareInovice.set("originalissuetime", null);
		} else {
			String originalInvoiceCode = bill.getString("blueinvoicecode");
			String originalInvoiceNo = bill.getString("blueinvoiceno");
			// A code or number that lists several blue invoices, such as "123;456", becomes null,
			// because a single original invoice cannot be named.
			if (StringUtils.isNotBlank(originalInvoiceCode)) {
				originalInvoiceCode = originalInvoiceCode.contains(";") ? null : originalInvoiceCode;
			}
			if (StringUtils.isNotBlank(originalInvoiceNo)) {
				originalInvoiceNo = originalInvoiceNo.contains(";") ? null : originalInvoiceNo;
			}
			prepareInovice.set("originalinvoicecode", originalInvoiceCode);
			prepareInovice.set("originalinvoiceno", originalInvoiceNo);
			prepareInovice.set("originalissuetime", bill.get("originalissuetime"));
			// 重新计算备注内容
			prepareInovice.set("remark", RemarkTemplateHelper.generateRemark(prepareInovice));

			prepareInovice.set("originalinvoicetype", bill.get("blueinvoicetype"));
			prepareInovice.set("redreason", bill.get("redreason"));
		}
		prepareInovice.set("billdate", bill.get("billdate"));
		// 发票冲红类型：默认正票
		prepareInovice.set("issuetype", bill.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0 ? "1" : "0");
		BigDecimal deduction = bill.getBigDecimal("deduction");
		String taxationStyle = bill.getString("taxationstyle");
		//征税方式优先原单据的（多税率时 原单据的值可能是有值的 后续就和一般纳税人逻辑一样）
		if (StringUtils.isNotBlank(taxationStyle)) {
			prepareInovice.set("taxedtype", taxationStyle);
		} else if (!MathUtils.isNullOrZero(deduction)) {
			prepareInovice.set("deduction", deduction);
			if (!InvoiceUtils.isAllEInvoice(bill.getString("invoicetype"))
					&& !AllEleAuthHelper.isElePaper(bill.getString("iselepaper"))) {
				prepareInovice.set("taxedtype", TaxedTypeEnum.deduction.getValue());
			}
		} else {
			prepareInovice.set("taxedtype", TaxedTypeEnum.normal.getValue());
		}
		prepareInovice.set("batchbelong", getMergeBillNoFirst(bill.getString("billno")));
		prepareInovice.set("jqbh", bill.get("jqbh"));
		prepareInovice.set("drawer", bill.get("drawer"));
		prepareInovice.set("payee", bill.get("payee"));
		prepareInovice.set("reviewer", bill.get("reviewer"));
		buildMainInvoiceData(prepareInovice);
	}

	// region 全电纯红字
	/**
	 * 是否数电纯红字（专票或普票）
	 *
	 * @param bill
	 * @return
	 */
	private boolean isRedConfirm(DynamicObject bill) {
		// True when the bill is red and is either a digital invoice or digital paper.
		String invoiceType = bill.getString("invoicetype");
		String isElePaper = bill.getString("iselepaper");
		// 是数电票或是数电纸票
		return (InvoiceUtils.isAllEInvoice(invoiceType) || AllEleAuthHelper.isElePaper(isElePaper))
				&& isRedInvoice(bill);
	}
	// endregion

	/**
	 * 是否专票纯红字（非数电纸票）
	 *
	 * @param bill
	 * @return
	 */
	// region 是否纯红
	private boolean isRedInfo(DynamicObject bill) {
		// True when the bill is red and is a special invoice that is not digital paper.
		String invoiceType = bill.getString("invoicetype");
		String isElePaper = bill.getString("iselepaper");
		// 发票类型是增值税专票且不是数电纸票
		return isRedInvoice(bill) && InvoiceUtils.isSpecialInvoice(invoiceType) && !AllEleAuthHelper.isElePaper(isElePaper);
	}

	/**
	 * 是否为红字发票（金额为负）
	 *
	 * @param obj
	 * @return
	 */
	private boolean isRedInvoice(DynamicObject obj) {
		// Red means an invoice amount strictly below zero.
		BigDecimal invoiceAmoount = obj.getBigDecimal("invoiceamount");
		return invoiceAmoount.compareTo(BigDecimal.ZERO) < 0;
	}
	// endregion

	/**
	 * 创建红字信息表数据
	 * 
	 * @param bill
	 * @param relationList
	 * @param newBillNo
	 * @param request
	 * @return
	 */
	public List<DynamicObject> createRedInfo(DynamicObject bill, List<BillRelationDTO> relationList, String newBillNo, SplitRequestDTO request) {

		// The request's invoice content takes priority; otherwise the per-seller config value is
		// used. A value of "2" means issuing by bill.
		String invoiceContent;
		if (StringUtils.isNotBlank(request.getInvoiceContent())) {
			invoiceContent = request.getInvoiceContent();
		} else {
			invoiceContent = ImcConfigUtil.getValue("sim_redinfo_deal_bill", bill.getString("salertaxno"));
		}
		boolean issuedByBill = "2".equals(invoiceContent);
		List<DynamicObject> redInfoList = new ArrayList<>(8);
		String infoCodes = bill.getString("infocode");
		// With no info codes, one new sheet is built from the bill. The split flag follows the
		// invoice content, and mergekey is "0".
		if (StringUtils.isBlank(infoCodes)) {
			redInfoList.add(copyRedInfoFromBill(bill, relationList, newBillNo));
			// 按开票内容决定开具方式
			bill.set("split", issuedByBill ? "2" : "1");
			// 拆单
			bill.set("mergekey", "0");
			return redInfoList;
		}
		// 校验单据中的红字信息表编号
		RedInfoHelper.checkRedInfo(infoCodes, bill);
		// Codes are split on commas and deduplicated: "A,B,A" yields A and B. HashSet order is
		// unspecified, so the bill flags set in the loop end up reflecting whichever code is
		// processed last.
		Set<String> infoCodeSet = new HashSet<>(Arrays.asList(infoCodes.split(",")));
		List<String> existInfoCode = new ArrayList<>(infoCodeSet.size());
		List<DynamicObject> redInfos = Lists.newArrayListWithCapacity(infoCodeSet.size());
		for (String infoCode : infoCodeSet) {
			// 按编号和组织查询已有的红字信息表
			QFilter qFilter = new QFilter("infocode", "=", infoCode)
					.and("org", "in", DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid")));
			// Loads only the id to test whether the sheet exists; the full sheet is loaded later
			// only when it does.
			DynamicObject redInfo = BusinessDataServiceHelper.loadSingle("sim_red_info", "id", qFilter.toArray());
			if (redInfo == null) {
				// 系统中不存在该编号的红字信息表时，按单据新建红字信息表
				DynamicObject newRedInfo = copyRedInfoFromBill(bill, relationList, newBillNo);
				newRedInfo.set("infosource", "6");
				newRedInfo.set("infocode", infoCode);
				newRedInfo.set("status", "3");
				// 专票单据开具
				bill.set("split", "2");
				// 不拆单
				bill.set("mergekey", "-1");
				redInfoList.add(newRedInfo);
				continue;
			}
			existInfoCode.add(infoCode);
			redInfo = BusinessDataServiceHelper.loadSingle(redInfo.getPkValue(), "sim_red_info");
			redInfo.set("invoicetype", bill.get("invoicetype"));
			// 专票纯红字时，先处理完该单据下的红字信息表，再根据结果处理，若红字信息表唯一，则依据开票内容来决定是单据开或是拆红字信息表
			bill.set("split", issuedByBill ? "2" : "1");
			// 拆单
			bill.set("mergekey", "1");
			redInfos.add(redInfo);
		}

		// 按单据开具且有多个编号时，单据中存在发票云中不存在的红字信息表，抛异常
		if (issuedByBill && infoCodeSet.size() > 1 && infoCodeSet.size() != existInfoCode.size()) {
			throw new KDBizException(String.format(
					ResManager.loadKDString(
							"单据编号%1$s的红字信息表%2$s在发票云不存在（多个红字信息表编号需在发票云都存在）",
							"NoSplitServiceImpl_6", "imc-sim-service", new Object[0]),
					bill.getString("billno"),
					infoCodeSet.stream().filter(infoCode -> !existInfoCode.contains(infoCode)).collect(Collectors.joining(","))));
		}

		// 单据中存在多个可用红字信息表时，不管开具内容是什么，都拆红字信息表
		if (existInfoCode.size() > 1) {
			// 按红字信息表开
			bill.set("split", "1");
			// 不拆单
			bill.set("mergekey", "-1");
		}

		// Only existing sheets get header relations here; new sheets already got item relations
		// while they were copied.
		for (DynamicObject redInfo : redInfos) {
			buildRedInfoRelation(bill, relationList, newBillNo, redInfoList, redInfo);
		}

		return redInfoList;
	}

	/**
	 * 从单据构造红字信息表
	 * 
	 * @param bill
	 * @param relationList
	 * @param newBillNo
	 * @return
	 */
	private DynamicObject copyRedInfoFromBill(DynamicObject bill, List<BillRelationDTO> relationList, String newBillNo) {
		// Starts from the shared header and item copy, then sets red-info fields.
		DynamicObject redInfo = copyInvoiceCommonField(bill, relationList, "sim_red_info", newBillNo);
		redInfo.set("org", DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid")));
		redInfo.set("issuetime", null);
		redInfo.set("systemsource", bill.getString("systemsource"));
		redInfo.set("hsbz", bill.get("hsbz"));
		redInfo.set("infosource", "5");// 来源：单据关联
		redInfo.set("jqbh", bill.get("jqbh"));
		redInfo.set("infodate", new Date());
		redInfo.set("infoserialno", RedInfoHelper.generateRedInfoSerialNo(bill.getString("jqbh")));
		redInfo.set("orderno", UUID.next());
		redInfo.set("createtime", new Date());
		redInfo.set("batchbelong", getMergeBillNoFirst(bill.getString("billno")));
		redInfo.set("status", "1");
		// The original deduction defaults to zero, while deduction below keeps the bill value as
		// is, even if it is null.
		redInfo.set("originaldeduction", ObjectUtils.defaultIfNull(bill.getBigDecimal("deduction"), 0));
		redInfo.set("originalinvoicecode", bill.get("blueinvoicecode"));
		redInfo.set("originalinvoiceno", bill.get("blueinvoiceno"));
		redInfo.set("originalissuetime", bill.get("originalissuetime"));
		// The apply reason is the invoice remark, cut by GBKUtils to a limit of 100.
		redInfo.set("applyreason", GBKUtils.cutGBKString(bill.getString("invoiceremark"), 100));


		redInfo.set("deduction", bill.getBigDecimal("deduction"));
		String applicant = bill.getString("applicant");
		redInfo.set("applicant",
				StringUtils.isBlank(applicant) ? RedInfoConstant.ApplicantEnum.SALER.getCode() : applicant);
		redInfo.set("applytaxno", RedInfoConstant.ApplicantEnum.SALER.getCode().equals(applicant) ? redInfo.getString("salertaxno")
				: redInfo.getString("buyertaxno"));
		// Copies the bill's raw info code. The missing-code path in createRedInfo overwrites it
		// with a single code.
		redInfo.set("infocode", bill.get("infocode"));
		if (StringUtils.isBlank(redInfo.getString("inventorymark"))) {
			redInfo.set("inventorymark", "0");
		}
		// Depends on applytaxno, so it must follow the applicant lines.
		redInfo.set("taxorg", RedInfoHelper.getTaxOrgId(redInfo.getString("applytaxno")));
		//单据状态
		redInfo.set("billstatus",BillStatusEnum.NO_APPROVAL_REQUIRED.getCode());
		return redInfo;
	}

	/**
	 * 构造明细关联关系
	 * 
	 * @param bill
	 * @param relationList
	 * @param newBillNo
	 * @param redInfoList
	 * @param redInfo
	 */
	private void buildRedInfoRelation(DynamicObject bill, List<BillRelationDTO> relationList, String newBillNo,
			List<DynamicObject> redInfoList, DynamicObject redInfo) {
		// Links the bill's first item to the sheet's first item with zero amounts and push type
		// "-1". Both item collections must be non-empty, or get(0) throws.
		fillInRedInfoFromOriginalbill(redInfo, bill, newBillNo);
		redInfoList.add(redInfo);
		Long sDetailId = bill.getDynamicObjectCollection("sim_original_bill_item").get(0).getLong("id");
		Long tDetailId = redInfo.getDynamicObjectCollection("items").get(0).getLong("id");
		BillRelationDTO relation = new BillRelationDTO(bill.getLong("id"), "", sDetailId, redInfo.getLong("id"),
				redInfo.getString("billno"), tDetailId, BigDecimal.ZERO, BigDecimal.ZERO,
				BigDecimal.ZERO, BigDecimal.ZERO, "sim_red_info", "-1", DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid")));
		relationList.add(relation);
	}

	/**
	 * 将单据字段复制到发票数据，并生成新ID
	 * 
	 * @param bill
	 * @param relationList
	 * @param entityName
	 * @param newBillNo
	 * @return
	 */
	private DynamicObject copyInvoiceCommonField(DynamicObject bill, List<BillRelationDTO> relationList,
			String entityName, String newBillNo) {
		// Gives the record a fresh global id and the new bill number, copying header fields but
		// not items.
		Long invoiceId = DBServiceHelper.genGlobalLongId();
		DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject(entityName);
		DynamicObjectUtil.copyDynamicObjectWithOutItems(bill, invoice);
		invoice.set("id", invoiceId);
		invoice.set("billno", newBillNo);
		String remark = "";
		// 将原单据明细行拆分写入发票明细
		DynamicObjectCollection billItems = bill.getDynamicObjectCollection("sim_original_bill_item");
		// The remark comes from the first bill item even when that item is skipped. Only items
		// with a non-zero remaining amount become invoice items.
		for (int i = 0; i < billItems.size(); i++) {
			DynamicObject billItem = billItems.get(i);
			if (i == 0) {
				remark = billItem.getString("remark");
			}
			// 将剩余可开金额不为0的明细数据保存至发票中
			if (billItem.getBigDecimal("remainvalidamount").compareTo(BigDecimal.ZERO) != 0) {
				DynamicObject invoiceItem = createInvoiceItem(bill, billItem, invoice, relationList);
				// 简单商品名称处理
				SimpleGoodsNameUtil.handlerSimpleGoodsName(invoiceItem);
				// 零税率标识处理
				ZeroTaxMarkUtil.handlerZeroTaxMark(invoiceItem);
				// Per the code's own comment, type "1" is a discount row. A row typed "2" is reset
				// to "0" and becomes "2" again only when a discount row follows it in the invoice.
				// Example: normal, "2", "1" gives invoice types normal, "2", "1".
				if ("2".equals(billItem.getString("rowtype"))) {
					invoiceItem.set("rowtype", "0");
				} else if ("1".equals(billItem.getString("rowtype"))) {
					// 如果该行为折扣行，那么发票上一行明细的行性质为被折扣行
					DynamicObjectCollection invoiceItems = invoice.getDynamicObjectCollection("items");
					// The just-added discount row is last, so the row before it sits at size minus
					// 2.
					if (invoiceItems.size() > 1) {
						DynamicObject preInvoiceItem = invoiceItems.get(invoiceItems.size() - 2);
						preInvoiceItem.set("rowtype", "2");
					}
				}
			}
		}
		// 红字信息则无备注
		if (!isRedInfo(bill)) {
			invoice.set("remark", remark);
		}
		// An inherited "1" is kept. Otherwise the mark comes from the bill item count, skipped
		// items included: 9 bill items with 2 zero-remaining items still mark a 7-line list.
		if (!"1".equals(invoice.getString("inventorymark"))) {
			// 明细超过8行时标记为清单
			if (billItems.size() > 8) {
				invoice.set("inventorymark", "1");
			} else {
				invoice.set("inventorymark", "0");
			}

		}
		// 将原单据中同名的其他分录数据写入发票
		DataEntityPropertyCollection billProperties = bill.getDataEntityType().getProperties();
		DataEntityPropertyCollection invoiceProperties = invoice.getDataEntityType().getProperties();
		for (IDataEntityProperty property : invoiceProperties) {
			if (!(property instanceof EntryProp)) {
				continue;
			}
			if (!billProperties.containsKey(property.getName())) {
				continue;
			}
			DynamicObjectCollection billEntries = bill.getDynamicObjectCollection(property.getName());
			DynamicObjectCollection invoiceEntries = invoice.getDynamicObjectCollection(property.getName());
			for (DynamicObject billEntry : billEntries) {
				DynamicObject invoiceEntry = invoiceEntries.addNew();
				DynamicObjectUtil.copyDynamicObject(billEntry, invoiceEntry);
			}
		}
		return invoice;
	}

	/**
	 * 向红字信息表中填入原单的其他信息
	 * 
	 * @param redInfo
	 * @param bill
	 * @param newBillNo
	 */
	private void fillInRedInfoFromOriginalbill(DynamicObject redInfo, DynamicObject bill, String newBillNo) {
		// Overwrites the bill number and batch even on sheets that were already stored.
		redInfo.set("billno", newBillNo);
		redInfo.set("batchbelong", getMergeBillNoFirst(bill.getString("billno")));
		redInfo.set("systemsource", bill.getString("systemsource"));
		// 来源已为6时不覆盖
		if (!"6".equals(redInfo.get("infosource"))) {
			redInfo.set("infosource", "5");// 来源：单据关联
		}
		fillInNullValue(redInfo, bill, "payee");
		fillInNullValue(redInfo, bill, "reviewer");
		fillInNullValue(redInfo, bill, "drawer");
		fillInNullValue(redInfo, bill, "salerbank");
		fillInNullValue(redInfo, bill, "saleraddr");
		fillInNullValue(redInfo, bill, "buyerbank");
		fillInNullValue(redInfo, bill, "buyeraddr");
	}

	/**
	 * Only blank values are filled, so any value the sheet already has is kept.
	 */
	private void fillInNullValue(DynamicObject redInfo, DynamicObject source, String key) {
		String value = redInfo.getString(key);
		if (StringUtils.isBlank(value)) {
			redInfo.set(key, source.get(key));
		}
	}

	/**
	 * 生成1:1份发票明细数据
	 *
	 * @param bill
	 * @param billItem
	 * @param invoice
	 * @return
	 */
	private DynamicObject createInvoiceItem(DynamicObject bill, DynamicObject billItem, DynamicObject invoice,
			List<BillRelationDTO> relationList) {
		// Added to the invoice first, so the discount-row handling in copyInvoiceCommonField finds
		// this row last in the list.
		DynamicObject invoiceItem = invoice.getDynamicObjectCollection("items").addNew();
		// 源单同名字段赋值到发票行上
		DynamicObjectUtil.copyDynamicObject(billItem, invoiceItem);
		// 开票清单需要转换简单名称
		invoiceItem.set("simplegoodsname", billItem.getString("goodssimplename"));
		// Set after the field copy, so the copied bill item id is replaced.
		invoiceItem.set("id", DBServiceHelper.genGlobalLongId());
		// 剩余可红冲部分生成蓝票信息 - 金额
		BigDecimal remainValidAmount = billItem.getBigDecimal("remainvalidamount");
		// 剩余可红冲部分生成蓝票信息 - 税额
		BigDecimal remainValidTax = billItem.getBigDecimal("remainvalidtax");
		// 剩余可红冲部分生成蓝票信息 - 数量
		BigDecimal remainValidNum = billItem.getBigDecimal("remainvalidnum");
		// 拆分蓝票，金额不包括税额
		BigDecimal amount = remainValidAmount.subtract(remainValidTax);

		invoiceItem.set("num", remainValidNum);
		invoiceItem.set("amount", amount);
		// 价税合计 = 金额 + 税额
		invoiceItem.set("taxamount", amount.add(remainValidTax));
		invoiceItem.set("tax", remainValidTax);

		// Item-level relation with push type "1". The target table is red info for red
		// special-invoice bills and the VAT invoice otherwise; the confirmation path later
		// retargets it.
		BillRelationDTO relation = new BillRelationDTO(bill.getLong("id"), "", billItem.getLong("id"),
				invoice.getLong("id"), invoice.getString("billno"), invoiceItem.getLong("id"), amount, remainValidTax,
				remainValidNum, billItem.getBigDecimal("unitprice"), isRedInfo(bill) ? "sim_red_info" : "sim_vatinvoice", "1", DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid")));
		relationList.add(relation);
		invoiceItem.set("taxpremark", billItem.getString("policylogo"));
		invoiceItem.set("zzstsgl", billItem.getString("policycontants"));
		// originseq is set only when the item entity has that field.
		if (DynamicObjectUtil.checkDynamicObjectHasField(invoiceItem, "originseq")) {
			invoiceItem.set("originseq", billItem.getString("originalseq"));
		}
		return invoiceItem;
	}

}
