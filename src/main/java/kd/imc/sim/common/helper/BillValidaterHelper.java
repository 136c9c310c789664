package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleItemVo;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.BaseInvoice;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.common.utils.AllEleLqAddressSplitUtil;
import kd.imc.sim.common.vo.openapi.ResponseVo;

public class BillValidaterHelper {

	private static final Log LOGGER = LogFactory.getLog(BillValidaterHelper.class);
	private static final String billNoReg = "^[0-9a-zA-Z_\\-]+$";

	public static ApiResult validAllESpecial(BillVo bill) {
		if (!InvoiceUtils.isAllEInvoice(bill.getInvoiceType())
				&& !AllEleAuthHelper.isElePaper(bill.getIsElePaper())) {// 如果不是数电
			if (InvoiceSpecialType.allEleSpecialType(bill.getSpecialType()) && !"02".equals(bill.getSpecialType())) {
				return ResponseVo.fail(ErrorType.FAIL.getCode(),
						String.format(
								ResManager.loadKDString("当前发票种类为【%1$s】,不支持数电的特殊票种【%2$s】", "BillValidaterHelper_0",
										"imc-sim-service", new Object[0]),
								InvoiceType.getDescription(bill.getInvoiceType()),
								InvoiceSpecialType.InvoiceSpecialTypeEnum.getDescriptionByCode(bill.getSpecialType())));
			}
			return ResponseVo.success("");
		}
		// 控制减按征收,只有数电房租和普票才能用
		if ("3".equals(bill.getTaxationStyle()) && StringUtils.isNotEmpty(bill.getSpecialType())
				&& !InvoiceSpecialType.InvoiceSpecialTypeEnum.ESTATE_LEASE.getCode().equals(bill.getSpecialType())
				&& !"00".equals(bill.getSpecialType())) {
			return ResponseVo.fail(ErrorType.FAIL.getCode(), String.format(
					InvoiceCheckService.BILL_ERROR_TEMPLATE(), bill.getBillNo(),
					ResManager.loadKDString("特殊票种只有数电不动产经营租赁服务支持减按征税", "BillValidaterHelper_127",
							"imc-sim-service", new Object[0])));
		}
		// 检查采购发票票种类型
		if (TaxUtils.isPurchaseInvoice(bill.getSpecialType())) {
			if (InvoiceType.ALL_E_NORMAL.getTypeCode().equals(bill.getInvoiceType())) {
				return ResponseVo.success("");
			}
			return ResponseVo.fail(ErrorType.FAIL.getCode(),
					String.format(InvoiceCheckService.BILL_ERROR_TEMPLATE(), bill.getBillNo(),
							ResManager.loadKDString("发票类型不支持数电农产品收购发票", "BillValidaterHelper_128",
									"imc-sim-service", new Object[0])));
		} else if (!InvoiceSpecialType.allEleSpecialType(bill.getSpecialType())) {// 不是数电特殊票种
			return ResponseVo.success("");
		}

		if ("E03".equals(bill.getSpecialType()) || "E06".equals(bill.getSpecialType())
				|| "E05".equals(bill.getSpecialType())) {
			supplementSpecialIndustryInfo(bill);
		}

		// 检查建筑服务信息
		if ("E03".equals(bill.getSpecialType()) && bill.getBuildInfo() == null) {
			return ResponseVo.fail(ErrorType.FAIL.getCode(),
					String.format(InvoiceCheckService.BILL_ERROR_TEMPLATE(), bill.getBillNo(),
							ResManager.loadKDString("建筑服务信息不能为空", "BillValidaterHelper_1",
									"imc-sim-service", new Object[0])));
		}

		// 检查不动产经营租赁信息
		if ("E06".equals(bill.getSpecialType()) && bill.getEstateLeaseInfo() == null) {
			return ResponseVo.fail(ErrorType.FAIL.getCode(),
					String.format(InvoiceCheckService.BILL_ERROR_TEMPLATE(), bill.getBillNo(),
							ResManager.loadKDString("不动产经营租赁信息不能为空", "BillValidaterHelper_2", "imc-sim-service",
									new Object[0])));
		}

		// 检查货物运输信息
		if ("E04".equals(bill.getSpecialType()) && bill.getFreightItems().size() == 0) {
			return ResponseVo.fail(ErrorType.FAIL.getCode(),
					String.format(InvoiceCheckService.BILL_ERROR_TEMPLATE(), bill.getBillNo(),
							ResManager.loadKDString("货物运输信息不能为空", "BillValidaterHelper_4", "imc-sim-service",
									new Object[0])));
		}
		//农产品收购定制化校验
		if ("E12".equals(bill.getSpecialType())){
			if (!InvoiceType.ALL_E_NORMAL.getTypeCode().equals(bill.getInvoiceType())) {
				throw new KDBizException(String.format("单据：%s的发票类型不支持数电农产品收购发票", bill.getBillNo()));
			}
			List<BillDetailVo> details = bill.getBillDetail();
			for (int i = 0; i < details.size(); i++) {
				String privilegeContent = details.get(i).getPrivilegeContent();
				int privilegeFlag = details.get(i).getPrivilegeFlag();
				String taxRate = details.get(i).getTaxRate();
				BigDecimal taxRateDecimalValue = BigDecimal.TEN;
				try {
					taxRateDecimalValue = new BigDecimal(taxRate);
				} catch (Exception e) {
					//DO NOTHING
				}
				if (!(privilegeFlag == 1 && "免税".equals(privilegeContent)
						&& taxRateDecimalValue.compareTo(BigDecimal.ZERO) == 0)) {
					throw new KDBizException(String.format("单据：%s"
							+ "第%s行明细明细税率必须为：0,是否享受优惠政策标识为：享受，优惠政策内容为：免税（自产农产品销售发票明细税率要求必须为免税）"
							, bill.getBillNo(),i+1));
				}
			}

		}
		if ("E09".equals(bill.getSpecialType())) {
			List<BillDetailVo> billDetailList = bill.getBillDetail();
			int count = BillValidaterHelper.countItemNumMethod(null, billDetailList);
			if (count > 1) {
				String errorMsg = ResManager.loadKDString("旅客运输只支持一行商品明细",
						"BillValidaterHelper_129", "imc-sim-service", new Object[0]);
				return ResponseVo.fail(ErrorType.FAIL.getCode(),
						String.format(InvoiceCheckService.BILL_ERROR_TEMPLATE(), bill.getBillNo(), errorMsg));
			}
		} else if ("E07".equals(bill.getSpecialType())) {
			List<BillDetailVo> billDetailList = bill.getBillDetail();
			for (BillDetailVo billDetailVo : billDetailList) {
				String unit = billDetailVo.getUnits();
				int lineProperty =billDetailVo.getLineProperty();
				if(2==lineProperty&&!"辆".equals(unit)) {
					String errorMsg=String.format(ResManager.loadKDString("单据编号：%s,单位栏必须为:辆", "BillValidaterHelper_124",
							"imc-sim-service", new Object[0]),bill.getBillNo());
					throw new MsgException(errorMsg);
				}
			}
		}
		DynamicObject adminDivision;
		BaseInvoice baseInvoice = convertBillVo2BaseInvoice(bill);
		String simpleaddress = baseInvoice.getSimpleaddress();
		if (StringUtils.isNotBlank(simpleaddress)) {
			if (BigDecimalUtil.isNumber(simpleaddress)) {
				adminDivision = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(simpleaddress),
						"bdm_admindivision");
			} else {
				adminDivision = BusinessDataServiceHelper.loadSingleFromCache("bdm_admindivision",
						new QFilter("name", "=", simpleaddress).toArray());
			}
			if (adminDivision == null) {
				return ResponseVo.fail(ErrorType.FAIL.getCode(), String.format(
						InvoiceCheckService.BILL_ERROR_TEMPLATE(), bill.getBillNo(),
						String.format(ResManager.loadKDString("%s不正确", "BillValidaterHelper_5",
								"imc-sim-service", new Object[0]),
								"E03".equals(bill.getSpecialType())
										? ResManager.loadKDString("建筑服务发生地",
												"BillValidaterHelper_6", "imc-sim-service",
												new Object[0])
										: ResManager.loadKDString("不动产地址",
												"BillValidaterHelper_7", "imc-sim-service",
												new Object[0]))));
			}
			baseInvoice.setSimpleaddress(adminDivision.getString("name"));
			if ("E03".equals(bill.getSpecialType())) {
				bill.getBuildInfo().setSimpleAddress(adminDivision.getPkValue().toString());
			}
			if ("E06".equals(bill.getSpecialType())) {
				bill.getEstateLeaseInfo().setSimpleAddress(adminDivision.getPkValue().toString());
			}
			if ("E05".equals(bill.getSpecialType())) {
				bill.getEstateSaleInfo().setSimpleAddress(adminDivision.getPkValue().toString());
			}
		}
		try {
			InvoiceCheckService.checkEleSpecialType(baseInvoice);
		} catch (MsgException e) {
			LOGGER.error(e.getMessage(), e);
			return ResponseVo.fail(ErrorType.FAIL.getCode(), e.getErrorMsg());
		}
		return ResponseVo.success("");
	}

	/**
	 * 统计行性质为2的明细行数（分录按rowtype，单据明细按lineProperty）
	 */
	public static int countItemNumMethod(DynamicObjectCollection itemObjectCollection, List<BillDetailVo> billDetailList) {
		int count = 0;
		if (itemObjectCollection != null && !itemObjectCollection.isEmpty()) {
			for (DynamicObject itemObject : itemObjectCollection) {
				String rowtype  = itemObject.getString("rowtype");
				if("2".equals(rowtype)) {
					count++;
				}
			}
		}
		if (billDetailList != null && !billDetailList.isEmpty()) {
			for (BillDetailVo billDetailVo : billDetailList) {
				int lineProperty =billDetailVo.getLineProperty();
				if(lineProperty==2) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * 补充特殊行业信息
	 * 
	 * 
	 * 建筑服务：simpleAddress buildingName crossCitySign detailAddress landTaxNo
	 * 不动产经营服务：simpleAddress areaunit crossCitySign detailAddress estateId
	 * 不动产销售：以单据相关字段全部为空为前提，按特殊行业编号补充以下信息 estateCode detailAddress crossCitySign
	 * landTaxNo areaunit estateId onLineContracteNo
	 */
	public static BillVo supplementSpecialIndustryInfo(BillVo bill) {
		if ("E03".equals(bill.getSpecialType())) {
			if (StringUtils.isNotBlank(bill.getBuildInfo().getSpecialIndustryNumber())) {
				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bdm_estatelease_info",
						PropertieUtil.getAllPropertiesSplitByComma("bdm_estatelease_info"),
						new QFilter("number", "=", bill.getBuildInfo().getSpecialIndustryNumber()).toArray());
				if (dynamicObject != null && dynamicObject.get("estatetype").equals("buildInfo")) {
					if (isAllBlank(new String[] {bill.getBuildInfo().getBuildingName(),
							bill.getBuildInfo().getCrossCitySign(), bill.getBuildInfo().getDetailAddress(),
							bill.getBuildInfo().getLandTaxNo(), bill.getBuildInfo().getSimpleAddress()})) {
						bill.getBuildInfo().setSimpleAddress(
								((DynamicObject) dynamicObject.get("simpleaddress")).getString("name"));
						bill.getBuildInfo().setBuildingName(dynamicObject.getString("buildingname"));
						bill.getBuildInfo().setCrossCitySign(dynamicObject.getString("crosscitysign"));
						bill.getBuildInfo().setDetailAddress(dynamicObject.getString("detailaddress"));
						bill.getBuildInfo().setLandTaxNo(dynamicObject.getString("landtaxno"));
					}
				}
			}
		} else if ("E06".equals(bill.getSpecialType())) {
			if (StringUtils.isNotBlank(bill.getEstateLeaseInfo().getSpecialIndustryNumber())) {
				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bdm_estatelease_info",
						PropertieUtil.getAllPropertiesSplitByComma("bdm_estatelease_info"),
						new QFilter("number", "=", bill.getEstateLeaseInfo().getSpecialIndustryNumber()).toArray());
				if (dynamicObject != null && dynamicObject.get("estatetype").equals("estateLeaseInfo")) {
					if (isAllBlank(new String[] {bill.getEstateLeaseInfo().getSimpleAddress(),
							bill.getEstateLeaseInfo().getAreaunit(), bill.getEstateLeaseInfo().getCrossCitySign(),
							bill.getEstateLeaseInfo().getDetailAddress(), bill.getEstateLeaseInfo().getEstateId()})) {
						bill.getEstateLeaseInfo().setSimpleAddress(
								((DynamicObject) dynamicObject.get("simpleaddress")).getString("name"));
						bill.getEstateLeaseInfo().setAreaunit(dynamicObject.getString("areaunit"));
						bill.getEstateLeaseInfo().setCrossCitySign(dynamicObject.getString("crosscitysign"));
						bill.getEstateLeaseInfo().setDetailAddress(dynamicObject.getString("detailaddress"));
						bill.getEstateLeaseInfo().setEstateId(dynamicObject.getString("estateid"));
					}
				}
			}
		} else if ("E05".equals(bill.getSpecialType())) {
			if (!CollectionUtils.isEmpty(bill.getEstateSaleItems())) {// 多发生地
				for (int i = 0; i < bill.getEstateSaleItems().size(); i++) {
					if (StringUtils
							.isNotBlank(bill.getEstateSaleItems().get(i).getSpecialIndustryNumber())) {
						DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bdm_estatelease_info",
								PropertieUtil.getAllPropertiesSplitByComma("bdm_estatelease_info"),
								new QFilter("number", "=", bill.getEstateSaleItems().get(i)
										.getSpecialIndustryNumber()).toArray());
						if (dynamicObject != null && dynamicObject.get("estatetype").equals("estateSaleInfo")) {
							if (isAllBlank(new String[] {bill.getEstateSaleItems().get(i).getProvinceAdress(),
									bill.getEstateSaleItems().get(i).getEstateCode(),
									bill.getEstateSaleItems().get(i).getDetailAddress(),
									bill.getEstateSaleItems().get(i).getCrossCitySign(),
									bill.getEstateSaleItems().get(i).getLandTaxNo(),
									bill.getEstateSaleItems().get(i).getAreaunit(),
									bill.getEstateSaleItems().get(i).getEstateId()})) {
								String simpleAddress = ((DynamicObject) dynamicObject.get("simpleaddress"))
										.getString(
										"name");
								Map<String, String> adrressMap = AllEleLqAddressSplitUtil.split(simpleAddress);
								String provinceName = adrressMap.get("province");
								String cityName = adrressMap.get("city");
								bill.getEstateSaleItems().get(i).setProvinceAdress(provinceName);
								bill.getEstateSaleItems().get(i).setCityAdreess(cityName);

								bill.getEstateSaleItems().get(i)
										.setEstateCode(dynamicObject.getString("estatecode"));
								bill.getEstateSaleItems().get(i)
										.setDetailAddress(dynamicObject.getString("detailaddress"));
								bill.getEstateSaleItems().get(i)
										.setCrossCitySign(dynamicObject.getString("crosscitysign"));
								bill.getEstateSaleItems().get(i).setLandTaxNo(dynamicObject.getString("landtaxno"));
								bill.getEstateSaleItems().get(i).setApprovedPrice(
										new BigDecimal(dynamicObject.getString("approvedprice")));
								bill.getEstateSaleItems().get(i).setActualTurnover(
										new BigDecimal(dynamicObject.getString("actualturnover")));
								bill.getEstateSaleItems().get(i).setAreaunit(dynamicObject.getString("areaunit"));
								bill.getEstateSaleItems().get(i).setEstateId(dynamicObject.getString("estateid"));
								bill.getEstateSaleItems().get(i)
										.setOnLineContracteNo(dynamicObject.getString("onlinecontracteno"));
							}
						}
					}
				}
			} else {
				if (StringUtils.isNotBlank(bill.getEstateSaleInfo().getSpecialIndustryNumber())) {
					DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bdm_estatelease_info",
							PropertieUtil.getAllPropertiesSplitByComma("bdm_estatelease_info"),
							new QFilter("number", "=", bill.getEstateSaleInfo().getSpecialIndustryNumber()).toArray());
					if (dynamicObject != null) {
						if (dynamicObject.get("estatetype").equals("estateSaleInfo")) {
							if (isAllBlank(new String[] {bill.getEstateSaleInfo().getSimpleAddress(),
									bill.getEstateSaleInfo().getEstateCode(),
									bill.getEstateSaleInfo().getDetailAddress(),
									bill.getEstateSaleInfo().getCrossCitySign(),
									bill.getEstateSaleInfo().getLandTaxNo(), bill.getEstateSaleInfo().getAreaunit(),
									bill.getEstateSaleInfo().getEstateId()})) {
								bill.getEstateSaleInfo().setSimpleAddress(
										((DynamicObject) dynamicObject.get("simpleaddress")).getString("name"));
								bill.getEstateSaleInfo().setEstateCode(dynamicObject.getString("estatecode"));
								bill.getEstateSaleInfo().setDetailAddress(dynamicObject.getString("detailaddress"));
								bill.getEstateSaleInfo().setCrossCitySign(dynamicObject.getString("crosscitysign"));
								bill.getEstateSaleInfo().setLandTaxNo(dynamicObject.getString("landtaxno"));
								bill.getEstateSaleInfo()
										.setApprovedPrice(new BigDecimal(dynamicObject.getString("approvedprice")));
								bill.getEstateSaleInfo()
										.setActualTurnover(new BigDecimal(dynamicObject.getString("actualturnover")));
								bill.getEstateSaleInfo().setAreaunit(dynamicObject.getString("areaunit"));
								bill.getEstateSaleInfo().setEstateId(dynamicObject.getString("estateid"));
							}
						}
					}
				}
			}
		}
		return bill;
	}

	public static boolean isAllBlank(String[] strings) {
		boolean flag = true;
		for (String string : strings) {
			if (StringUtils.isNotBlank(string)) {
				flag = false;
			}
		}
		return flag;
	}

}
