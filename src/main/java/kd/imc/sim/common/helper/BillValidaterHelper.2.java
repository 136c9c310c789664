package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.dto.BillDeductionItemVo;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillFreightItemVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.dto.allelespecial.BillBuildInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateLeaseInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleItemVo;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.BaseInvoice;
import kd.imc.bdm.common.model.BaseInvoiceItem;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.constant.ValidTypeEnum;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.common.utils.AllEleLqAddressSplitUtil;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.vo.openapi.ResponseVo;

/**
 * 单据校验--服务类
 *
 */
public class BillValidaterHelper {

	private static final Log LOGGER = LogFactory.getLog(BillValidaterHelper.class);

	private static BaseInvoice convertBillVo2BaseInvoice(BillVo bill) {
		BaseInvoice baseInvoice = new BaseInvoice();
		baseInvoice.setBillno(bill.getBillNo());
		baseInvoice.setInvoicetype(bill.getInvoiceType());
		baseInvoice.setSpecialtype(bill.getSpecialType());
		baseInvoice.setSalertaxno(bill.getSellerTaxpayerId());
		baseInvoice.setTaxedtype(bill.getTaxationStyle());
		baseInvoice.setDeduction(bill.getDeduction());
		baseInvoice.setInvoiceamount(bill.getTotalAmount());
		// 电子发票抵扣凭证列表
		baseInvoice.setDeductionItems(bill.getDeductionItems());
		// 运费明细
		baseInvoice.setFreightItems(bill.getFreightItems());
		// 差旅费明细
		baseInvoice.setTravelerList(bill.getTravelerList());
		// 交通费明细
		baseInvoice.setVehicheVesselShipList(bill.getVehicheVesselShipList());
		//是否来自应收开票
		baseInvoice.setArIssue(CallbackHelperUtil.isFromArIssueBill(bill.getSystemSource()));
		if (StringUtils.isNotBlank(bill.getSpecialType())) {
			switch (bill.getSpecialType()) {
				case "E03": // 建筑服务
					baseInvoice.setSimpleaddress(bill.getBuildInfo().getSimpleAddress());
					baseInvoice.setDetailaddress(bill.getBuildInfo().getDetailAddress());
					baseInvoice.setCrosscitysign(bill.getBuildInfo().getCrossCitySign());
					baseInvoice.setBuildingname(bill.getBuildInfo().getBuildingName());
					baseInvoice.setLandtaxno(bill.getBuildInfo().getLandTaxNo());
					break;
				case "E06": // 不动产经营租赁
					baseInvoice.setSimpleaddress(bill.getEstateLeaseInfo().getSimpleAddress());
					baseInvoice.setDetailaddress(bill.getEstateLeaseInfo().getDetailAddress());
					baseInvoice.setCrosscitysign(bill.getEstateLeaseInfo().getCrossCitySign());
					baseInvoice.setEstateid(bill.getEstateLeaseInfo().getEstateId());
					baseInvoice.setAreaunit(bill.getEstateLeaseInfo().getAreaunit());
					baseInvoice.setStartleasedate(bill.getEstateLeaseInfo().getStartLeaseDate());
					baseInvoice.setEndleasedate(bill.getEstateLeaseInfo().getEndLeaseDate());
					break;
				case "E05": // 不动产销售
					if (CollectionUtils.isEmpty(bill.getEstateSaleItems())) {
						baseInvoice.setAreaunit(bill.getEstateSaleInfo().getAreaunit());
						List<BillEstateSaleItemVo> estateSaleItemVos = new ArrayList<>(1);
						BillEstateSaleItemVo itemVo = new BillEstateSaleItemVo();
						itemVo.setEstateCode(bill.getEstateSaleInfo().getEstateCode());
						Map<String, String> adrressMap = AllEleLqAddressSplitUtil.split(bill.getEstateSaleInfo().getSimpleAddress());
						itemVo.setProvinceAdress(adrressMap.get("province"));
						itemVo.setCityAdreess(adrressMap.get("city"));
						itemVo.setDetailAddress(bill.getEstateSaleInfo().getDetailAddress());
						itemVo.setCrossCitySign(bill.getEstateSaleInfo().getCrossCitySign());
						itemVo.setLandTaxNo(bill.getEstateSaleInfo().getLandTaxNo());
						itemVo.setApprovedPrice(bill.getEstateSaleInfo().getApprovedPrice());
						itemVo.setActualTurnover(bill.getEstateSaleInfo().getActualTurnover());
						itemVo.setEstateId(bill.getEstateSaleInfo().getEstateId());
						itemVo.setAreaunit(bill.getEstateSaleInfo().getAreaunit());
						estateSaleItemVos.add(itemVo);
						bill.setCoBuyerFlag("0");
						bill.setCoBuyerItems(null);
						bill.setEstateSaleItems(estateSaleItemVos);
					}
					baseInvoice.setCoBuyerFlag(bill.getCoBuyerFlag());
					baseInvoice.setCoBuyerItems(bill.getCoBuyerItems());
					baseInvoice.setEstateSaleItems(bill.getEstateSaleItems());
					break;
				default:
					break;
			}
		}

		List<BillDetailVo> billDetails = bill.getBillDetail();
		List<BaseInvoiceItem> items = new ArrayList<>(billDetails.size());
		for (BillDetailVo billDetail : billDetails) {
			BaseInvoiceItem item = new BaseInvoiceItem();
			item.setRowtype(String.valueOf(billDetail.getLineProperty()));
			item.setNum(StringUtils.isBlank(billDetail.getQuantity()) ? null : new BigDecimal(billDetail.getQuantity()));
			item.setUnitprice(
					StringUtils.isBlank(billDetail.getPrice()) ? null : new BigDecimal(billDetail.getPrice()));
			item.setTaxunitprice(StringUtils.isBlank(billDetail.getIncludeTaxPrice()) ? null
					: new BigDecimal(billDetail.getIncludeTaxPrice()));
			item.setUnit(StringUtils.isBlank(billDetail.getUnits()) ? null : billDetail.getUnits());
			items.add(item);
		}
		baseInvoice.setInvoiceItemList(items);
		return baseInvoice;
	}

	/**
	 * 校验全电发票抵扣凭证
	 *
	 * @param bill 单据对象
	 * @param validType 校验发起位置
	 * @return ApiResult
	 */
	public static ApiResult validAllEDeduction(BillVo bill, ValidTypeEnum validType) {
		if (!TaxedTypeEnum.alleTaxedTypeDeduction(bill.getTaxationStyle())) {
			return ResponseVo.success("");
		}
		try {
			//保存单据时，根据已开发票回填抵扣凭证的金额和开票日期
			if(ValidTypeEnum.BILL == validType){
				for (BillDeductionItemVo deductionItem : bill.getDeductionItems()) {
					QFilter qFilter = null;
					if ("01".equals(deductionItem.getEvidenceType()) && StringUtils.isNotBlank(deductionItem.getEtaxInvoiceNo())) {
						qFilter = InvoiceQFilterUtil.getInvoiceByCodeAndNo("", deductionItem.getEtaxInvoiceNo());
					} else if (("02".equals(deductionItem.getEvidenceType()) || "03".equals(deductionItem.getEvidenceType())) && StringUtils.isNotBlank(deductionItem.getInvoiceCode()) && StringUtils.isNotBlank(deductionItem.getInvoiceNo())) {
						qFilter = InvoiceQFilterUtil.getInvoiceByCodeAndNo(deductionItem.getInvoiceCode(), deductionItem.getInvoiceNo());
					}
					if (qFilter != null) {
						qFilter.and(new QFilter("orgid", "=", bill.getOrgId()));
						DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", String.join(",", "totalamount", "issuetime"), qFilter.toArray());
						if (invoice != null) {
							deductionItem.setOriEvidenceAmount(invoice.getBigDecimal("totalamount"));
							deductionItem.setInvoiceDate(DateUtils.format(invoice.getDate("issuetime")));
							if(MathUtils.isNullOrZero(deductionItem.getEvidenceAmount())){
								deductionItem.setEvidenceAmount(invoice.getBigDecimal("totalamount"));
							}
						}
					}
				}
			}
			BaseInvoice baseInvoice = convertBillVo2BaseInvoice(bill);
			InvoiceCheckService.checkEleDeduction(baseInvoice, bill.getAutoInvoice() == 1);
		} catch (MsgException e) {
			LOGGER.error(e.getMessage(), e);
			return ResponseVo.fail(ErrorType.FAIL.getCode(), e.getErrorMsg());
		}
		return ResponseVo.success("");
	}

	/**
	 * 开票校验
	 *
	 * @param confirmBill 单据
	 * @param isPluginSave 是否是插件开票
	 * @param process 处理过程对象
	 * @return 是否校验通过对象
	 */
	public static ApiResult validBillInvoice(DynamicObject confirmBill, boolean isPluginSave,
			BillCheckProcessDto process) {
		if (null == confirmBill) {
			return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_DATA.getCode(), ResManager.loadKDString("单据信息未传入",
					"BillValidaterHelper_8", "imc-sim-service", new Object[0]));
		}

		BillVo bill = DynamicObjectUtil.dynamicObject2Bean(BillVo.class, confirmBill);
		if (null == bill) {
			return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_DATA.getCode(), ResManager.loadKDString("单据信息未传入",
					"BillValidaterHelper_8", "imc-sim-service", new Object[0]));
		}

		// 手工重置billVo中的autoInvoice值
		bill.setAutoInvoice(isPluginSave ? 0 : 1);

		// 从单据重新读取日期字段并格式化赋值
		fillDateType(bill, confirmBill);

		// 特定业务
		switch (bill.getSpecialType()) {
			case "E06": // 不动产经营租赁
				bill.setEstateLeaseInfo(DynamicObjectUtil.dynamicObject2Bean(BillEstateLeaseInfoVo.class, confirmBill));
				break;
			case "E03": // 建筑服务
				bill.setBuildInfo(DynamicObjectUtil.dynamicObject2Bean(BillBuildInfoVo.class, confirmBill));
				break;
			case "E05": // 不动产销售
				if (DynamicObjectUtil.checkDynamicObjectHasField(confirmBill, "estatesales") && CollectionUtils.isEmpty(confirmBill.getDynamicObjectCollection("estatesales"))) {
					bill.setEstateSaleInfo(
							DynamicObjectUtil.dynamicObject2Bean(BillEstateSaleInfoVo.class, confirmBill));
				}
				break;
			case "E04": // 运输经营发票
				DynamicObjectCollection freightItems = confirmBill.getDynamicObjectCollection("freights");
				List<BillFreightItemVo> items = new ArrayList<>(freightItems.size());
				freightItems.forEach(freightItem -> {
					BillFreightItemVo item = DynamicObjectUtil.dynamicObject2Bean(BillFreightItemVo.class, freightItem);
					items.add(item);
				});
				bill.setFreightItems(items);
				break;
			default:
				break;
		}

		ApiResult validResult = validBillCommon(bill, null, ValidTypeEnum.INVOICE, !isPluginSave, process);
		if (!validResult.getSuccess()) {
			return validResult;
		}

		// 购方信息校验
		validResult = validBillBuyer(bill, ValidTypeEnum.INVOICE);
		if (!validResult.getSuccess()) {
			return validResult;
		}

		// 销方信息校验
		validResult = validBillSeller(bill, null, null, ValidTypeEnum.INVOICE);
		if (!validResult.getSuccess()) {
			return validResult;
		}

		// 全电发票特定业务
		validResult = validAllESpecial(bill);
		if (!validResult.getSuccess()) {
			return validResult;
		}

		// 全电发票抵扣凭证
		validResult = validAllEDeduction(bill, ValidTypeEnum.INVOICE);
		if (!validResult.getSuccess()) {
			return validResult;
		}

		//仅提交校验时跳过明细校验
		if(isPluginSave && BotpHelper.onlySubmitCheck(confirmBill)){
			return validResult;
		}

		validResult = validBillDetailEntrance(bill, ValidTypeEnum.INVOICE);

		return validResult;
	}

	private static void fillDateType(BillVo bill, DynamicObject confirmBill) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		if (StringUtils.isNotBlank(confirmBill.get("billdate"))) {
			bill.setBillDate(format.format(confirmBill.getDate("billdate")));
		}
		if (StringUtils.isNotBlank(confirmBill.getDate("contractdate"))) {
			bill.setContractDate(format.format(confirmBill.getDate("contractdate")));
		}
		if (StringUtils.isNotBlank(confirmBill.getDate("exchangedate"))) {
			bill.setExchangeDate(format.format(confirmBill.getDate("exchangedate")));
		}
		if (StringUtils.isNotBlank(confirmBill.getDate("originalissuetime"))) {
			bill.setOriginalIssueTime(format.format(confirmBill.getDate("originalissuetime")));
		}
		if (!TaxedTypeEnum.all_e_deduction.getValue().equals(confirmBill.getString("taxationstyle"))) {
			return;
		}
		DynamicObjectCollection deductions = confirmBill.getDynamicObjectCollection("deductions");
		List<BillDeductionItemVo> deductionItems = bill.getDeductionItems();
		for (int i = 0; i < deductions.size(); i++) {
			DynamicObject deduction = deductions.get(i);
			BillDeductionItemVo billDeductionItemVo = deductionItems.get(i);
			Date date = deduction.getDate("invoicedate");
			if (date != null) {
				billDeductionItemVo.setInvoiceDate(format.format(date));
			}
		}
	}
}
