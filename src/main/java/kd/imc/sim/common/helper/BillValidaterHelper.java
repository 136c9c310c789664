/*
 * Checks and normalizes invoice-request bills (BillVo) before they are saved or issued.
 * validBillInvoice turns a stored bill entity into a BillVo, then runs the common, buyer, seller,
 * special-type, deduction-voucher and detail checks in that order, returning the first failed
 * ApiResult. Many checks also change the bill: they set the sign flag, fill defaults and seller
 * address or bank from invoice settings, round amounts, and insert discount lines. Later steps
 * rely on the state earlier ones leave. Private helpers throw MsgException or KDBizException,
 * which public entry points mostly turn into ResponseVo.fail. ValidTypeEnum.BILL means save-time
 * normalization; INVOICE means strict issue-time comparison.
 */
package kd.imc.sim.common.helper;

import static kd.imc.bdm.common.constant.ApiErrCodeEnum.BILL_PUSH_BILL_ERROR;
import static kd.imc.bdm.common.constant.ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR;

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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.dto.BillDeductionItemVo;
import kd.imc.bdm.common.dto.BillFreightItemVo;
import kd.imc.bdm.common.dto.allelespecial.BillBuildInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateLeaseInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleInfoVo;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.model.BaseInvoiceItem;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.constant.ValidTypeEnum;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import java.util.Set;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.sim.common.service.CheckBillService;
import java.text.ParseException;
import kd.imc.bdm.common.constant.CheckPhoneEnum;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.InvoiceValidHelper;
import kd.imc.bdm.common.helper.cache.MsgAuthSettingCacheHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.GBKUtils;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.imc.bdm.common.dto.SaleAddrAndPayeeDTO;
import kd.imc.bdm.common.helper.IssueInvSettingHelper;
import kd.imc.sim.formplugin.match.BillMatchHelper;
import kd.imc.bdm.common.constant.table.BdmIssueInvSettingConstant;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.enums.AllEPrivilegeTypeEnum;
import kd.imc.bdm.common.helper.ReducedHelper;
import kd.imc.bdm.common.helper.invoice.ReduceOnePoint5Helper;
import kd.imc.bdm.file.fpy.enums.BusinessSectorTypeEnum;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.utils.TaxCalcUtil;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.TextProp;
import kd.imc.sim.common.constant.OpenApiInterfaceCodeEnum;
import kd.imc.sim.common.model.invoice.CoalTypeCodeEnum;

/**
 * Stateless static helper: the logger is its only shared state, and every method works on the bill
 * or entity passed in.
 */
public class BillValidaterHelper {
	private static final Log LOGGER = LogFactory.getLog(BillValidaterHelper.class);
	private static final String billNoReg = "^[0-9a-zA-Z_\\-]+$";

	/**
	 * Returns success at the first rule that settles the case, or a failed result carrying the
	 * bill number. Some E-type rules throw instead of returning, so callers must handle both. For
	 * E03, E05 and E06 it also writes the resolved admin-division primary key back into the bill's
	 * special-info block.
	 */
	public static ApiResult validAllESpecial(BillVo bill) {
		// Bills that are neither all-electronic nor electronic-paper take only a short check. They
		// may not carry an all-electronic-only special type, except "02".
		if (!InvoiceUtils.isAllEInvoice(bill.getInvoiceType())
				&& !AllEleAuthHelper.isElePaper(bill.getIsElePaper())) {// 如果不是数电
			// "02" is exempt here, so a non-all-electronic bill with special type "02" still
			// reaches the success below.
			if (InvoiceSpecialType.allEleSpecialType(bill.getSpecialType()) && !"02".equals(bill.getSpecialType())) {
				return ResponseVo.fail(ErrorType.FAIL.getCode(),
						String.format(
								ResManager.loadKDString("当前发票种类为【%1$s】,不支持数电的特殊票种【%2$s】", "BillValidaterHelper_0",
										"imc-sim-service", new Object[0]),
								InvoiceType.getDescription(bill.getInvoiceType()),
								InvoiceSpecialType.InvoiceSpecialTypeEnum.getDescriptionByCode(bill.getSpecialType())));
			}
			// Nothing else here applies to non-all-electronic bills; their special-type rules live
			// in validSpecialType and InvoiceCheckService.
			return ResponseVo.success("");
		}
		// 控制减按征收,只有数电房租和普票才能用
		if ("3".equals(bill.getTaxationStyle()) && StringUtils.isNotEmpty(bill.getSpecialType())
				&& !InvoiceSpecialType.InvoiceSpecialTypeEnum.ESTATE_LEASE.getCode().equals(bill.getSpecialType())
				&& !"00".equals(bill.getSpecialType())) {
			// Per the comment above, taxation style "3" is reduced collection. With a non-empty
			// special type it is allowed only for ESTATE_LEASE or "00". For example, style "3"
			// with E03 fails here, while style "3" with a blank special type passes on.
			return ResponseVo.fail(ErrorType.FAIL.getCode(), String.format(
					InvoiceCheckService.BILL_ERROR_TEMPLATE(), bill.getBillNo(),
					ResManager.loadKDString("特殊票种只有数电不动产经营租赁服务支持减按征税", "BillValidaterHelper_127",
							"imc-sim-service", new Object[0])));
		}
		// 检查采购发票票种类型
		if (TaxUtils.isPurchaseInvoice(bill.getSpecialType())) {
			// A purchase-type special type is accepted only on the all-electronic normal invoice
			// type. It then returns at once, skipping every later rule, including the
			// admin-division lookup and checkEleSpecialType.
			if (InvoiceType.ALL_E_NORMAL.getTypeCode().equals(bill.getInvoiceType())) {
				return ResponseVo.success("");
			}
			return ResponseVo.fail(ErrorType.FAIL.getCode(),
					String.format(InvoiceCheckService.BILL_ERROR_TEMPLATE(), bill.getBillNo(),
							ResManager.loadKDString("发票类型不支持数电农产品收购发票", "BillValidaterHelper_128",
									"imc-sim-service", new Object[0])));
		} else if (!InvoiceSpecialType.allEleSpecialType(bill.getSpecialType())) {// 不是数电特殊票种
			// Any other special type that is not an all-electronic one needs no further
			// special-type checks.
			return ResponseVo.success("");
		}

		if ("E03".equals(bill.getSpecialType()) || "E06".equals(bill.getSpecialType())
				|| "E05".equals(bill.getSpecialType())) {
			// Archived data is filled into blank info blocks before the presence checks and
			// address resolution below read those blocks.
			supplementSpecialIndustryInfo(bill);
		}

		// 检查建筑服务信息
		if ("E03".equals(bill.getSpecialType()) && bill.getBuildInfo() == null) {
			// Construction-service bills (E03) must carry a build-info block.
			return ResponseVo.fail(ErrorType.FAIL.getCode(),
					String.format(InvoiceCheckService.BILL_ERROR_TEMPLATE(), bill.getBillNo(),
							ResManager.loadKDString("建筑服务信息不能为空", "BillValidaterHelper_1",
									"imc-sim-service", new Object[0])));
		}

		// 检查不动产经营租赁信息
		if ("E06".equals(bill.getSpecialType()) && bill.getEstateLeaseInfo() == null) {
			// Estate-lease bills (E06) must carry a lease-info block.
			return ResponseVo.fail(ErrorType.FAIL.getCode(),
					String.format(InvoiceCheckService.BILL_ERROR_TEMPLATE(), bill.getBillNo(),
							ResManager.loadKDString("不动产经营租赁信息不能为空", "BillValidaterHelper_2", "imc-sim-service",
									new Object[0])));
		}

		// 检查货物运输信息
		if ("E04".equals(bill.getSpecialType()) && bill.getFreightItems().size() == 0) {
			// Freight bills (E04) need at least one freight item.
			return ResponseVo.fail(ErrorType.FAIL.getCode(),
					String.format(InvoiceCheckService.BILL_ERROR_TEMPLATE(), bill.getBillNo(),
							ResManager.loadKDString("货物运输信息不能为空", "BillValidaterHelper_4", "imc-sim-service",
									new Object[0])));
		}
		//农产品收购定制化校验
		if ("E12".equals(bill.getSpecialType())){
			// The E12 rules throw KDBizException rather than returning a failed result. Callers of
			// this method therefore see an exception for these bills.
			if (!InvoiceType.ALL_E_NORMAL.getTypeCode().equals(bill.getInvoiceType())) {
				throw new KDBizException(String.format("单据：%s的发票类型不支持数电农产品收购发票", bill.getBillNo()));
			}
			List<BillDetailVo> details = bill.getBillDetail();
			for (int i = 0; i < details.size(); i++) {
				String privilegeContent = details.get(i).getPrivilegeContent();
				int privilegeFlag = details.get(i).getPrivilegeFlag();
				String taxRate = details.get(i).getTaxRate();
				// TEN is the fallback when the rate string is missing or unparsable, so such a
				// line fails the zero test below. For example, taxRate "abc" stays 10 and the line
				// is rejected.
				BigDecimal taxRateDecimalValue = BigDecimal.TEN;
				try {
					taxRateDecimalValue = new BigDecimal(taxRate);
				} catch (Exception e) {
					//DO NOTHING
				}
				// Each line must have privilege flag 1, privilege content "免税" and a rate equal to
				// zero by compareTo. So "0", "0.00" and "0E-2" all pass, while "0.03" fails.
				if (!(privilegeFlag == 1 && "免税".equals(privilegeContent)
						&& taxRateDecimalValue.compareTo(BigDecimal.ZERO) == 0)) {
					// The reported row number is 1-based (i+1).
					throw new KDBizException(String.format("单据：%s"
							+ "第%s行明细明细税率必须为：0,是否享受优惠政策标识为：享受，优惠政策内容为：免税（自产农产品销售发票明细税率要求必须为免税）"
							, bill.getBillNo(),i+1));
				}
			}

		}
		if ("E09".equals(bill.getSpecialType())) {
			List<BillDetailVo> billDetailList = bill.getBillDetail();
			// Only lines with line property 2 are counted, so a goods line followed by its
			// discount line (property 1) counts as 1 and passes.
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
				// For E07, every property-2 line must use unit "辆". Discount lines (property 1)
				// are not checked. The failure is thrown as MsgException, not returned.
				if(2==lineProperty&&!"辆".equals(unit)) {
					String errorMsg=String.format(ResManager.loadKDString("单据编号：%s,单位栏必须为:辆", "BillValidaterHelper_124",
							"imc-sim-service", new Object[0]),bill.getBillNo());
					throw new MsgException(errorMsg);
				}
			}
		}
		DynamicObject adminDivision;
		// The conversion can also change the bill. For E05 with no sale items, it builds one item
		// from estateSaleInfo and clears the co-buyer data on the bill itself.
		BaseInvoice baseInvoice = convertBillVo2BaseInvoice(bill);
		String simpleaddress = baseInvoice.getSimpleaddress();
		if (StringUtils.isNotBlank(simpleaddress)) {
			// A numeric simple address is treated as a bdm_admindivision primary key. Any other
			// text is looked up by division name. Both lookups go through the cache.
			if (BigDecimalUtil.isNumber(simpleaddress)) {
				adminDivision = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(simpleaddress),
						"bdm_admindivision");
			} else {
				adminDivision = BusinessDataServiceHelper.loadSingleFromCache("bdm_admindivision",
						new QFilter("name", "=", simpleaddress).toArray());
			}
			// An unresolved division fails the bill. The message names the construction place for
			// E03 and the real-estate address for every other type.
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
			// The BaseInvoice gets the division name while the bill's info block gets the primary
			// key as a string. After this call the bill holds the id, not the name.
			baseInvoice.setSimpleaddress(adminDivision.getString("name"));
			// Only the block that matches the special type is updated; no other info block is
			// touched.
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
		// The remaining all-electronic special-type rules are delegated to InvoiceCheckService.
		// Its MsgException is logged and returned as a failed result.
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
		// The counts from the entity rows (field rowtype "2") and from the bean lines
		// (lineProperty 2) are added together. Either source may be null or empty. For example,
		// two entity rows of type "2" plus one bean line of property 2 give 3.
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
		// Each branch looks up a bdm_estatelease_info record by the special industry number. It
		// fills the bill only when the record's estatetype matches the branch and every listed
		// target field is blank. Partially filled input is never merged with archived data.
		if ("E03".equals(bill.getSpecialType())) {
			// E03 requires a non-null build-info block; only a non-blank special industry number
			// triggers a lookup.
			if (StringUtils.isNotBlank(bill.getBuildInfo().getSpecialIndustryNumber())) {
				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bdm_estatelease_info",
						PropertieUtil.getAllPropertiesSplitByComma("bdm_estatelease_info"),
						new QFilter("number", "=", bill.getBuildInfo().getSpecialIndustryNumber()).toArray());
				// A record of another estate type, or no record at all, leaves the bill unchanged.
				if (dynamicObject != null && dynamicObject.get("estatetype").equals("buildInfo")) {
					if (isAllBlank(new String[] {bill.getBuildInfo().getBuildingName(),
							bill.getBuildInfo().getCrossCitySign(), bill.getBuildInfo().getDetailAddress(),
							bill.getBuildInfo().getLandTaxNo(), bill.getBuildInfo().getSimpleAddress()})) {
						// The simple address is filled with the division's name, which
						// validAllESpecial later resolves back to a division.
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
			// Same pattern for E06, filling address, area unit, cross-city sign, detail address
			// and estate id.
			if (StringUtils.isNotBlank(bill.getEstateLeaseInfo().getSpecialIndustryNumber())) {
				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bdm_estatelease_info",
						PropertieUtil.getAllPropertiesSplitByComma("bdm_estatelease_info"),
						new QFilter("number", "=", bill.getEstateLeaseInfo().getSpecialIndustryNumber()).toArray());
				// The record must be of type estateLeaseInfo; a construction or sale record with
				// the same number is ignored.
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
			// With sale items present, each item is handled on its own with its own special
			// industry number. A blank number skips only that item.
			if (!CollectionUtils.isEmpty(bill.getEstateSaleItems())) {// 多发生地
				for (int i = 0; i < bill.getEstateSaleItems().size(); i++) {
					if (StringUtils
							.isNotBlank(bill.getEstateSaleItems().get(i).getSpecialIndustryNumber())) {
						DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bdm_estatelease_info",
								PropertieUtil.getAllPropertiesSplitByComma("bdm_estatelease_info"),
								new QFilter("number", "=", bill.getEstateSaleItems().get(i)
										.getSpecialIndustryNumber()).toArray());
						if (dynamicObject != null && dynamicObject.get("estatetype").equals("estateSaleInfo")) {
							// Province address, rather than a simple address, is one of the fields
							// that must be blank, because items hold the address split into
							// province and city.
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
								// The archived division name is split into province and city by
								// AllEleLqAddressSplitUtil; the two parts fill the item's province
								// and city fields.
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
								// Approved price and actual turnover are parsed from the archived
								// strings with new BigDecimal. A blank or non-numeric archived
								// value raises NumberFormatException here.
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
				// Without sale items, the single estateSaleInfo block is filled. Its simple
				// address stays a whole division name; convertBillVo2BaseInvoice splits it into
				// province and city later.
				if (StringUtils.isNotBlank(bill.getEstateSaleInfo().getSpecialIndustryNumber())) {
					DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bdm_estatelease_info",
							PropertieUtil.getAllPropertiesSplitByComma("bdm_estatelease_info"),
							new QFilter("number", "=", bill.getEstateSaleInfo().getSpecialIndustryNumber()).toArray());
					// A missing record leaves the block untouched.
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
		// Returns the same bill instance, now changed in place.
		return bill;
	}

	/**
	 * Returns true for an empty array. All entries are checked, with no early exit. For example,
	 * {null, "", "  "} gives true and {null, "a"} gives false.
	 */
	public static boolean isAllBlank(String[] strings) {
		boolean flag = true;
		for (String string : strings) {
			if (StringUtils.isNotBlank(string)) {
				flag = false;
			}
		}
		return flag;
	}

	/**
	 * Builds the BaseInvoice model that InvoiceCheckService validates. It copies the header, the
	 * special-type info and a reduced item list with row type, quantity, prices and unit. Only
	 * E03, E06 and E05 carry special-info fields.
	 */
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
		// A blank special type skips the switch, so no special-info fields are set.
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
					// An E05 bill with no sale items gets one synthetic item built from
					// estateSaleInfo. The item, co-buyer flag "0" and cleared co-buyers are
					// written back to the bill. A second call therefore finds the item list
					// non-empty and skips this block.
					if (CollectionUtils.isEmpty(bill.getEstateSaleItems())) {
						baseInvoice.setAreaunit(bill.getEstateSaleInfo().getAreaunit());
						List<BillEstateSaleItemVo> estateSaleItemVos = new ArrayList<>(1);
						BillEstateSaleItemVo itemVo = new BillEstateSaleItemVo();
						itemVo.setEstateCode(bill.getEstateSaleInfo().getEstateCode());
						// The single block's simple address is split into the province and city
						// that items require.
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
						// The synthetic single-item path drops any co-buyers supplied with the
						// bill.
						bill.setCoBuyerFlag("0");
						bill.setCoBuyerItems(null);
						bill.setEstateSaleItems(estateSaleItemVos);
					}
					// For E05 the co-buyer data is copied from the bill after the possible rewrite
					// above.
					baseInvoice.setCoBuyerFlag(bill.getCoBuyerFlag());
					baseInvoice.setCoBuyerItems(bill.getCoBuyerItems());
					baseInvoice.setEstateSaleItems(bill.getEstateSaleItems());
					break;
				default:
					break;
			}
		}

		// Assumes a non-null detail list; callers such as validBillCommon reject bills without
		// details first.
		List<BillDetailVo> billDetails = bill.getBillDetail();
		List<BaseInvoiceItem> items = new ArrayList<>(billDetails.size());
		for (BillDetailVo billDetail : billDetails) {
			BaseInvoiceItem item = new BaseInvoiceItem();
			// Line property becomes the string row type ("1" or "2"), matching the rowtype
			// convention of entity rows.
			item.setRowtype(String.valueOf(billDetail.getLineProperty()));
			// Blank numeric strings become null; non-blank but non-numeric strings raise
			// NumberFormatException from new BigDecimal.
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
		// Only taxation styles accepted by TaxedTypeEnum.alleTaxedTypeDeduction are checked; every
		// other style passes at once.
		if (!TaxedTypeEnum.alleTaxedTypeDeduction(bill.getTaxationStyle())) {
			return ResponseVo.success("");
		}
		try {
			//保存单据时，根据已开发票回填抵扣凭证的金额和开票日期
			if(ValidTypeEnum.BILL == validType){
				for (BillDeductionItemVo deductionItem : bill.getDeductionItems()) {
					QFilter qFilter = null;
					// Evidence type "01" is matched by the e-tax invoice number alone, with an
					// empty code. Types "02" and "03" need both code and number. Any other type,
					// or missing numbers, leaves the filter null and skips the lookup.
					if ("01".equals(deductionItem.getEvidenceType()) && StringUtils.isNotBlank(deductionItem.getEtaxInvoiceNo())) {
						qFilter = InvoiceQFilterUtil.getInvoiceByCodeAndNo("", deductionItem.getEtaxInvoiceNo());
					} else if (("02".equals(deductionItem.getEvidenceType()) || "03".equals(deductionItem.getEvidenceType())) && StringUtils.isNotBlank(deductionItem.getInvoiceCode()) && StringUtils.isNotBlank(deductionItem.getInvoiceNo())) {
						qFilter = InvoiceQFilterUtil.getInvoiceByCodeAndNo(deductionItem.getInvoiceCode(), deductionItem.getInvoiceNo());
					}
					if (qFilter != null) {
						// The search is narrowed to the bill's organization, so an invoice of
						// another org with the same number is not used.
						qFilter.and(new QFilter("orgid", "=", bill.getOrgId()));
						// Only the total amount and issue time are loaded.
						DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", String.join(",", "totalamount", "issuetime"), qFilter.toArray());
						if (invoice != null) {
							// The original evidence amount and invoice date are always replaced by
							// the issued invoice's values. The evidence amount is filled only when
							// it is null or zero. For example, an item with evidenceAmount 0
							// matched to a 1000 invoice ends with both amounts at 1000.
							deductionItem.setOriEvidenceAmount(invoice.getBigDecimal("totalamount"));
							deductionItem.setInvoiceDate(DateUtils.format(invoice.getDate("issuetime")));
							if(MathUtils.isNullOrZero(deductionItem.getEvidenceAmount())){
								deductionItem.setEvidenceAmount(invoice.getBigDecimal("totalamount"));
							}
						}
					}
				}
			}
			// Conversion runs after the backfill, so the check reads the filled-in amounts and
			// dates.
			BaseInvoice baseInvoice = convertBillVo2BaseInvoice(bill);
			// The second argument is true when autoInvoice is 1.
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
		// A null entity, or one that does not convert, gives the BILL_PUSH_NO_DATA failure.
		if (null == confirmBill) {
			return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_DATA.getCode(), ResManager.loadKDString("单据信息未传入",
					"BillValidaterHelper_8", "imc-sim-service", new Object[0]));
		}

		// The stored bill is turned into a BillVo; dates, autoInvoice and special-type blocks are
		// then set again below from the entity and the caller's flag.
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
			// Each special type's info block is read again straight from the entity header, or
			// from the freights rows for E04. Other types, and no special type, keep what the
			// conversion produced.
			case "E06": // 不动产经营租赁
				// For E06 the lease fields are read from the entity header itself, not from a
				// child collection.
				bill.setEstateLeaseInfo(DynamicObjectUtil.dynamicObject2Bean(BillEstateLeaseInfoVo.class, confirmBill));
				break;
			case "E03": // 建筑服务
				bill.setBuildInfo(DynamicObjectUtil.dynamicObject2Bean(BillBuildInfoVo.class, confirmBill));
				break;
			case "E05": // 不动产销售
				// For E05, the single sale-info block is read only when the entity has an
				// estatesales collection and it is empty. Multi-item bills keep their converted
				// items.
				if (DynamicObjectUtil.checkDynamicObjectHasField(confirmBill, "estatesales") && CollectionUtils.isEmpty(confirmBill.getDynamicObjectCollection("estatesales"))) {
					bill.setEstateSaleInfo(
							DynamicObjectUtil.dynamicObject2Bean(BillEstateSaleInfoVo.class, confirmBill));
				}
				break;
			case "E04": // 运输经营发票
				// Each freights row becomes one BillFreightItemVo, replacing any freight items the
				// conversion set.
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

		// Red-invoice checks run only when the bill does not come from a plugin save (needCheckRed
		// is !isPluginSave). validBillCommon must run first because it sets billProperty and
		// normalizes the taxation style that later steps read.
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
		// Special-type checks run after the buyer and seller checks, and may change the
		// special-info blocks before the deduction check converts the bill again.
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
			// A plugin save that BotpHelper marks as submit-only returns here, so its detail lines
			// are not validated.
			return validResult;
		}

		// Detail validation runs last because it reads the taxation style, deduction and sign flag
		// fixed by the steps above.
		validResult = validBillDetailEntrance(bill, ValidTypeEnum.INVOICE);

		return validResult;
	}

	/**
	 * Re-reads the date fields from the entity and formats them as yyyy-MM-dd, overwriting the
	 * values the bean conversion left.
	 */
	private static void fillDateType(BillVo bill, DynamicObject confirmBill) {
		// A new SimpleDateFormat is made on each call; that class is not thread-safe, so it is not
		// shared.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		// Each date is copied only when present; an absent date keeps the bean value.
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
		// Deduction-voucher dates are refreshed only for the all-electronic deduction taxation
		// style.
		if (!TaxedTypeEnum.all_e_deduction.getValue().equals(confirmBill.getString("taxationstyle"))) {
			return;
		}
		// Pairs entity rows with bean items by index. The bean list must be at least as long as
		// the entity collection, or get(i) throws IndexOutOfBoundsException.
		DynamicObjectCollection deductions = confirmBill.getDynamicObjectCollection("deductions");
		List<BillDeductionItemVo> deductionItems = bill.getDeductionItems();
		for (int i = 0; i < deductions.size(); i++) {
			DynamicObject deduction = deductions.get(i);
			// A row with no invoice date keeps the bean item's existing date.
			BillDeductionItemVo billDeductionItemVo = deductionItems.get(i);
			Date date = deduction.getDate("invoicedate");
			if (date != null) {
				billDeductionItemVo.setInvoiceDate(format.format(date));
			}
		}
	}

    /**
     * 单据公共校验
     *
     * @param bill
     */
    public static ApiResult validBillCommon(BillVo bill, Set<String> billNos, ValidTypeEnum validType, boolean needCheckRed, BillCheckProcessDto process) {
        // 校验单据编号、发票类型、金额及购方属性
        try {
            // Bill number, invoice type, total amount and buyer property are checked in this fixed
            // order. The first MsgException stops the chain and its code and message are returned.
            new CheckBillService(bill).checkBillNO().checkInvoiceType(process).checkTotalAmount().checkBuyerProperty();
        } catch (MsgException e) {
            LOGGER.error(e.getMessage(), e);
            return ResponseVo.fail(e.getErrorCode(), e.getErrorMsg());
        }

        //正红冲处理
        int billProperty = bill.getTotalAmount().compareTo(BigDecimal.ZERO);
        // A zero total counts as a positive bill here.
        if (billProperty >= 0) {
            bill.setBillProperty(1);
        } else {
            bill.setBillProperty(-1);
        }
        // 处理默认值
        if (bill.getAutoInvoice() != 1) {
            bill.setAutoInvoice(0);
        }
        if (bill.getIncludeTaxFlag() != 1) {
            bill.setIncludeTaxFlag(0);
        }
        if (bill.getPriority() != 1) {
            bill.setPriority(0);
        }

        ApiResult apiResult;
        // Red-invoice checks run only when the caller asks for them; a non-null result is a
        // failure.
        if (needCheckRed) {
            apiResult = checkRedNormalInfo(bill);
            if (apiResult != null) {
                return apiResult;
            }
        }

        // 校验手机号、邮箱
        apiResult = checkPhoneAndEmail(bill, validType);
        if (apiResult != null) {
            return apiResult;
        }
        // 发票金额和扣除额校验
        apiResult = checkDeduction(bill, validType);
        if (apiResult != null) {
            return apiResult;
        }
        // 校验单据开票日期
        apiResult = checkBillDate(bill);
        if (apiResult != null) {
            return apiResult;
        }

        // The seller tax id is required before the duplicate lookup, which filters on it.
        if (StringUtils.isBlank(bill.getSellerTaxpayerId())) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_TAXPAYERID_ERROR.getCode(), String.format(ResManager.loadKDString("\u5355\u636e\u7f16\u53f7[%s]\u9500\u65b9\u7eb3\u7a0e\u4eba\u8bc6\u522b\u53f7\u672a\u4f20\u5165",
                    "BillValidaterHelper_9", "imc-sim-service"),
                    bill.getBillNo()));
        }

        // A bill without detail lines fails here, before any detail rule runs.
        if (null == bill.getBillDetail() || bill.getBillDetail().isEmpty()) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("\u5355\u636e\u7f16\u53f7[%s]\u660e\u7ec6\u6570\u636e\u672a\u4f20\u5165",
                    "BillValidaterHelper_10", "imc-sim-service"),
                    bill.getBillNo()));
        }
        // 校验编码唯一 (发票接口不需要判断重复单据)
        if (validType == ValidTypeEnum.BILL) {
            // 编号去重校验
            if (null != billNos && billNos.contains(bill.getBillNo())) {
                // billNos holds bill numbers already accepted in the same batch, supplied by the
                // caller. A null set skips this check.
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("\u5355\u636e\u7f16\u53f7[%s]\u91cd\u590d\u63a8\u9001",
                        "BillValidaterHelper_11", "imc-sim-service"),
                        bill.getBillNo()));
            }
            // 查询当前推送的单据编号是否存在
            QFilter qfilter = new QFilter("billno", "=", bill.getBillNo())
                    .and("salertaxno", "=", bill.getSellerTaxpayerId());
            // A stored sim_original_bill with the same bill number and seller tax id means the
            // bill was already pushed.
            boolean exists = QueryServiceHelper.exists("sim_original_bill",
                    qfilter.toArray());
            if (exists) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("\u5355\u636e\u7f16\u53f7[%s]\u5df2\u5b58\u5728",
                        "BillValidaterHelper_12", "imc-sim-service"),
                        bill.getBillNo()));
            }
        } else if(validType == ValidTypeEnum.INVOICE){
            //票面金额校验
            BigDecimal extra = bill.getOriginalIncludeTaxAmount().subtract(bill.getIncludeTaxAmount()).setScale(2, BigDecimal.ROUND_HALF_UP).abs();
            if(extra.compareTo(new BigDecimal("10")) > 0){
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("\u5355\u636e\u7f16\u53f7[%s]\u539f\u59cb\u4ef7\u7a0e\u5408\u8ba1\u4e0e\u4ef7\u7a0e\u5408\u8ba1\u76f8\u5dee\u4e0d\u80fd\u8d85\u8fc710",
                        "BillValidaterHelper_13", "imc-sim-service"), bill.getBillNo()));
            }

        }
        // 校验抬头和备注
        apiResult = drawerAndRemarkCheck(bill, validType);
        if (apiResult != null) {
            return apiResult;
        }

        //校验扩展字段是否过长
        apiResult = checkExtNoUseField(bill);
        if (apiResult != null) {
            return apiResult;
        }

        // 减按征税校验
        if (TaxedTypeEnum.all_e_reduced_tax.getValue().equals(bill.getTaxationStyle())){
            // The reduced-tax style needs a reduction tax type, except for sellers on the lqpt
            // channel, and must use an all-electronic invoice type.
            if (StringUtils.isEmpty(bill.getReductionTaxType()) && !EnterpriseHelper.isLqptChannel(bill.getSellerTaxpayerId())){
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), "\u5355\u636e\u7f16\u53f7" + bill.getBillNo() +"\u5f81\u7a0e\u65b9\u5f0f\u4e3a\u51cf\u6309\u5f81\u7a0e-\u6570\u7535\u65f6\uff0c\u51cf\u6309\u5f81\u7a0e\u7c7b\u578b\u4e0d\u80fd\u4e3a\u7a7a");
            }
            if (!InvoiceUtils.isAllEInvoice(bill.getInvoiceType())){
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), "\u5355\u636e\u7f16\u53f7" + bill.getBillNo() +"\u5f81\u7a0e\u65b9\u5f0f\u4e3a\u51cf\u6309\u5f81\u7a0e-\u6570\u7535\u65f6\uff0c\u53d1\u7968\u7c7b\u578b\u9700\u4e3a\u6570\u7535");
            }
        }
        // The reverse rule: a reduction tax type is accepted only with taxation style "3".
        if (StringUtils.isNotEmpty(bill.getReductionTaxType()) && !"3".equals(bill.getTaxationStyle())){
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), "\u5355\u636e\u7f16\u53f7" + bill.getBillNo() +"\u51cf\u6309\u5f81\u7a0e\u7c7b\u578b\u4e0d\u4e3a\u7a7a\u65f6\uff0c\u5f81\u7a0e\u65b9\u5f0f\u9700\u586b\u51cf\u6309\u5f81\u7a0e 3");
        }

        // Returns success with an empty message only when every check above has passed.
        return ResponseVo.success("");
    }

    /**
     * 校验扩展字段长度是否过长
     * @param bill
     * @return
     */
    private static ApiResult checkExtNoUseField(BillVo bill) {
        // Lengths come from the sim_original_bill metadata, so changing a field's maximum length
        // in the entity changes this limit.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("sim_original_bill");
        DataEntityPropertyCollection properties = entityType.getProperties();
        // checkLength throws KDBizException for the first field that is too long; it is turned
        // into a BILL_PUSH_BILL_ERROR result below.
        try {
            //合同
            String key = "contractno";
            // Each field is checked in turn against the property with the same key.
            String val = bill.getContractNo();
            checkLength(properties, key, bill, val);

            //客户名称
            key = "purchasername";
            val = bill.getPurchaserName();
            checkLength(properties, key, bill, val);

            // 客户联系方式
            key = "purchasercontact";
            val = bill.getPurchaserContact();
            checkLength(properties, key, bill, val);

            key = "purchaserphone";
            val = bill.getPurchaserPhone();
            checkLength(properties, key, bill, val);

            //发票备注
            key = "billremark";
            val = bill.getNote();
            checkLength(properties, key, bill, val);


            // null means every field fits.
            return null;
        } catch (KDBizException e) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), e.getMessage());
        }
    }

    /**
     * Validates the red (negative) side of normal-invoice bills. It can also fill the blue invoice
     * type, the original issue time and the red reason on the bill. Returns null when the bill
     * passes or is out of scope.
     */
    public static ApiResult checkRedNormalInfo(BillVo bill){
        // Only normal invoice types are checked here.
        if (!InvoiceUtils.isNormalInvoice(bill.getInvoiceType())){
            return null;
        }

        // Positive bills skip every red rule.
        if (-1 == bill.getBillProperty()) {
            // 待冲发票代码
            if (StringUtils.isNotBlank(bill.getBlueinvoiceCode()) && StringUtils.isNotBlank(bill.getBlueinvoiceNo())) {
                //校验待冲发票代码
                if (!RegexUtil.isInvoiceCode(bill.getBlueinvoiceCode())) {
                    // The code and number must both pass RegexUtil format checks before the
                    // database lookup.
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("\u5355\u636e\u7f16\u53f7[%1$s]\u7684\u5f85\u51b2\u84dd\u7968\u4ee3\u7801[%2$s]\u683c\u5f0f\u4e0d\u6b63\u786e",
                            "BillValidaterHelper_14", "imc-sim-service"),
                            bill.getBillNo(), bill.getBlueinvoiceCode()));
                }
                //校验待冲发票号码
                if (!RegexUtil.isInvoiceNo(bill.getBlueinvoiceNo())) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("\u5355\u636e\u7f16\u53f7[%1$s]\u7684\u5f85\u51b2\u84dd\u7968\u53f7\u7801[%2$s]\u683c\u5f0f\u4e0d\u6b63\u786e",
                            "BillValidaterHelper_15", "imc-sim-service"),
                            bill.getBillNo(), bill.getBlueinvoiceNo()));
                }
                //校验是否存在sim_vatinvoice
                QFilter filter1 = new QFilter("invoicecode", "=", bill.getBlueinvoiceCode())
                        .and("invoiceno", "=", bill.getBlueinvoiceNo())
                        .and("issuestatus", "=", "0")
                        .and("issuetype", "=", "0");
                // 卷票只查卷票，其他发票类型排除专票
                if (InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getInvoiceType())){
                    // Volume bills search only volume invoices; every other type searches all
                    // types except the special invoice types.
                    filter1.and("invoicetype", "=", InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode());
                } else {
                    filter1.and("invoicetype", "not in", InvoiceUtils.getSpecialInvoiceType().toArray());
                }
                // The lookup also requires issue status "0" and issue type "0". Only the first
                // match is used.
                DynamicObject[] vatArray = BusinessDataServiceHelper.load("sim_vatinvoice",
                        PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), new QFilter[]{filter1});
                if (vatArray.length > 0) {
                    // A found invoice with status "6" or "3" is rejected. Otherwise its invoice
                    // type and issue date replace whatever the bill carried.
                    if ("6".equals(vatArray[0].getString("invoicestatus")) || "3".equals(vatArray[0].getString("invoicestatus"))) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("\u5355\u636e\u7f16\u53f7[%s]\u5f85\u51b2\u53d1\u7968\u5df2\u7ea2\u51b2\u6216\u5df2\u4f5c\u5e9f",
                                "BillValidaterHelper_16", "imc-sim-service"),
                                bill.getBillNo()));
                    }
                    // 发票冲负取发票表的数据
                    bill.setBlueInvoiceType(vatArray[0].getString("invoicetype"));
                    // 取原蓝字票代码、号码的发票数据，自动填充蓝票开票日期
                    bill.setOriginalIssueTime(new SimpleDateFormat("yyyy-MM-dd").format(vatArray[0].getDate("issuetime")));
                } else {
                    //是否自动寻源
                    if (bill.getAutoInvoice() == 0) {
                        //指定待冲蓝票
                        return checkUnAutoInvoiceNormalRed(bill);
                    } else {
                        //自动寻源，待冲票种与时间必填
                        if (StringUtils.isBlank(bill.getBlueInvoiceType()) || StringUtils.isBlank(bill.getOriginalIssueTime())) {
                            // If no blue invoice is found and autoInvoice is 1, the bill must
                            // carry both the blue invoice type and the original issue time. If
                            // autoInvoice is 0, checkUnAutoInvoiceNormalRed's result is returned
                            // directly, so the default red reason and blue-type checks below do
                            // not run.
                            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("\u5355\u636e\u7f16\u53f7[%s]\u5f85\u51b2\u53d1\u7968\u79cd\u7c7b \u6216 \u5f85\u51b2\u84dd\u7968\u5f00\u7968\u65e5\u671f\u8bf7\u8865\u5145\u5b8c\u6574",
                                    "BillValidaterHelper_17", "imc-sim-service"),
                                    bill.getBillNo()));
                        }
                    }
                }
                // 红冲原因为空或不在标准集时取默认值
                if (StringUtils.isBlank(bill.getRedReason()) || !RedReasonEnum.getAllTypeCode().contains(bill.getRedReason())) {
                    // A blank red reason, or one outside RedReasonEnum's codes, becomes
                    // INVOICE_ERR.
                    bill.setRedReason(RedReasonEnum.INVOICE_ERR.getTypeCode());
                }

                // The blue invoice type must be a normal or volume type.
                if (!InvoiceUtils.isNormalInvoice(bill.getBlueInvoiceType())) {
                    if (!InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getBlueInvoiceType())) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("\u5355\u636e\u7f16\u53f7[%s]\u5f85\u51b2\u53d1\u7968\u79cd\u7c7b\u53ea\u80fd\u662f\u666e\u7968\u6216\u5377\u7968",
                                "BillValidaterHelper_18", "imc-sim-service"),
                                bill.getBillNo()));
                    }
                }
                // 正数发票的发票类型是卷票时
                if (InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getBlueInvoiceType())) {
                    if (!InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getBlueInvoiceType())) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("\u5355\u636e\u7f16\u53f7[%s]\u5377\u7968\u7684\u5f85\u51b2\u53d1\u7968\u79cd\u7c7b\u53ea\u80fd\u662f\u5377\u7968",
                                "BillValidaterHelper_19", "imc-sim-service"),
                                bill.getBillNo()));
                    }
                }
            } else {
                // Blue code and number must be given together or left out together. For example, a
                // code with no number fails.
                if ((StringUtils.isBlank(bill.getBlueinvoiceCode()) && StringUtils.isNotBlank(bill.getBlueinvoiceNo())) || (StringUtils.isNotBlank(bill.getBlueinvoiceCode()) && StringUtils.isBlank(bill.getBlueinvoiceNo()))) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("\u5355\u636e\u7f16\u53f7[%s]\u7684\u5f85\u51b2\u84dd\u7968\u4ee3\u7801\u548c\u5f85\u51b2\u84dd\u7968\u53f7\u7801\u9700\u540c\u65f6\u586b\u6216\u8005\u4e0d\u586b",
                            "BillValidaterHelper_20", "imc-sim-service"),
                            bill.getBillNo()));
                }
                //原发票开票时间、原发票类型、蓝字发票冲红原因置空
                bill.setOriginalIssueTime(null);
                // With neither code nor number, the blue type, red reason and original issue time
                // are cleared so no leftover values reach issuing.
                bill.setBlueInvoiceType("");
                bill.setRedReason("");
            }
        }
        // null tells the caller to continue.
        return null;
    }

    /**
     * Rules for a red bill whose blue invoice was not found and that is not auto-issued.
     */
    private static ApiResult checkUnAutoInvoiceNormalRed(BillVo bill){
        //红冲原因不在标准集时取默认值
        if (StringUtils.isNotBlank(bill.getRedReason()) && !RedReasonEnum.getAllTypeCode().contains(bill.getRedReason())) {
            // Unlike the caller, a blank red reason stays blank here; only a non-blank reason
            // outside RedReasonEnum's codes is replaced.
            bill.setRedReason(RedReasonEnum.INVOICE_ERR.getTypeCode());
        }
        //普票
        if(StringUtils.isNotBlank(bill.getBlueInvoiceType())
                && !InvoiceUtils.isNormalInvoice(bill.getBlueInvoiceType())
                && !InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getBlueInvoiceType())){
            // A non-blank blue type must be a normal or volume type; a blank type passes.
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                    String.format(ResManager.loadKDString("\u5355\u636e\u7f16\u53f7[%s]\u5f85\u51b2\u53d1\u7968\u79cd\u7c7b\u53ea\u80fd\u662f\u666e\u7968\u6216\u5377\u7968",
                            "BillValidaterHelper_18", "imc-sim-service"), bill.getBillNo()));

        }
        //卷票
        if (StringUtils.isNotBlank(bill.getBlueInvoiceType())
                && InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getBlueInvoiceType())
                && !InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getBlueInvoiceType())) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                    String.format(ResManager.loadKDString("\u5355\u636e\u7f16\u53f7[%s]\u5377\u7968\u7684\u5f85\u51b2\u53d1\u7968\u79cd\u7c7b\u53ea\u80fd\u662f\u5377\u7968",
                            "BillValidaterHelper_19", "imc-sim-service"), bill.getBillNo()));
        }
        return null;
    }

    /**
     * 统一校验电子发票的收票人邮箱、电话号码.
     * 注意：需要开票使用的收票人手机号、邮箱先暂时兼容，若入参存在则校验是否规范，然后使用，供出票时获取；
     */
    public static ApiResult checkPhoneAndEmail(BillVo bill, ValidTypeEnum validType) {
        //如果是电子发票、普通纸质发票等吐票类的发票才校验该两项内容的格式合法性。
        if (InvoiceUtils.isEtcInvoice(bill.getInvoiceType())) {
            // For ETC invoice types, a malformed recipient phone fails only when the org's message
            // setting turns phone checking on. The whole field, semicolons included, is passed to
            // isMobile.
            if (StringUtils.isNotBlank(bill.getBuyerRecipientPhone()) && !InvoiceValidHelper.isMobile(bill.getBuyerRecipientPhone()) && MsgAuthSettingCacheHelper.isCheckPhone(bill.getOrgId())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYERRPHONE_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]收票人手机号[%2$s]格式不正确", "BillValidaterHelper_21", "imc-sim-service"), bill.getBillNo(), bill.getBuyerRecipientPhone()));
            }
        } else {
            // 开具纸质版销货清单时，允许传入手机号和邮箱，并进行格式校验。
            boolean volumeCreatePdf = "1".equals(ImcConfigUtil.getValue(CacheKeyEnum.VOLUME_INVOICE_CREATE_PDF));
            // Volume invoices keep phone and mail only when the volume-PDF config is "1".
            // checkVolumePhoneEmail then clears any malformed field.
            if (volumeCreatePdf && InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getInvoiceType())) {
                checkVolumePhoneEmail(bill);
            } else {
                // 非电票，一律不支持消费者地址、电话以及邮箱等信息，若有传入，则清空不使用。
                bill.setBuyerRecipientMail("");
                // All other non-ETC types lose both recipient phone and mail.
                bill.setBuyerRecipientPhone("");
            }
        }

        // 允许传入多个手机号、邮箱，以分号分隔，最多3个
        if (StringUtils.isNotBlank(bill.getBuyerRecipientPhone())) {
            // Entries are split on ";" with a limit of 3. String.split drops trailing empty
            // strings, so "a;b;c;" counts 3 and passes, while "a;b;c;d" counts 4 and fails.
            String[] phones = bill.getBuyerRecipientPhone().split(";");
            if (phones.length > 3) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYERRPHONE_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]收票人手机号[%2$s]最多支持传入3个手机号", "BillValidaterHelper_22", "imc-sim-service"), bill.getBillNo(), bill.getBuyerRecipientPhone()));
            }
        }
        if (StringUtils.isNotBlank(bill.getBuyerRecipientMail())) {
            // Mail uses the same split and the same limit of 3.
            String[] mail = bill.getBuyerRecipientMail().split(";");
            if (mail.length > 3) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYERREMAIL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]收票人邮箱[%2$s]最多支持传入3个邮箱", "BillValidaterHelper_23", "imc-sim-service"),
                                bill.getBillNo(), bill.getBuyerRecipientMail()));
            }
            // Every mail entry must pass RegexUtil.isEmail. The first bad one is reported.
            for (String m : mail) {
                if (!RegexUtil.isEmail(m)) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYERREMAIL_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号[%1$s]收票人邮箱[%2$s]格式不正确", "BillValidaterHelper_24", "imc-sim-service"),
                                    bill.getBillNo(), m));
                }
            }
        }
        //校验是否同时未传邮箱和手机号
        //这是收票的时候，手机与邮箱不能同时为空
        if ((validType == ValidTypeEnum.INVOICE || bill.getAutoInvoice() == 1) && InvoiceUtils.isEtcInvoice(bill.getInvoiceType()) && bill.getBillProperty() == 1) {
            // At least one contact is required only when all of these hold: the bill is being
            // issued or auto-issued, the type is ETC, the bill is positive, and the org's setting
            // equals CheckPhoneEnum.DEFAULT.
            String checkPhone = MsgAuthSettingCacheHelper.getCacheCheckPhoneByOrgId(bill.getOrgId());
            if (CheckPhoneEnum.DEFAULT.getCode().equals(checkPhone) && StringUtils.isBlank(bill.getBuyerRecipientMail()) && StringUtils.isBlank(bill.getBuyerRecipientPhone())) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_EMAIL_OR_PHONE_NEW.getCode(), String.format(ResManager.loadKDString("单据编号:%1$s,%2$s", "BillValidaterHelper_25", "imc-sim-service"), bill.getBillNo(), ApiErrCodeEnum.INVOICE_OPEN_EMAIL_OR_PHONE_NEW.getMsg()));
            }
        }
        // null means the contact fields are acceptable, possibly after being cleared above.
        return null;
    }

    /**
     * 开具纸质版销货清单单据时，允许传入手机号和邮箱，并进行格式校验。
     * 只要格式不对则全部不使用，不做其他处理。
     */
    private static void checkVolumePhoneEmail(BillVo bill) {
        // One malformed entry clears the whole phone field. For example, "valid;bad" becomes "".
        // No error is raised.
        if (StringUtils.isNotBlank(bill.getBuyerRecipientPhone())) {
            String[] phones = bill.getBuyerRecipientPhone().split(";");
            for (String p : phones) {
                if (!InvoiceValidHelper.isMobile(p)) {
                    bill.setBuyerRecipientPhone("");
                }
            }
        }
        // Mail follows the same rule: any bad entry empties the field.
        if (StringUtils.isNotBlank(bill.getBuyerRecipientMail())) {
            String[] mails = bill.getBuyerRecipientMail().split(";");
            for (String m : mails) {
                if (!RegexUtil.isEmail(m)) {
                    bill.setBuyerRecipientMail("");
                }
            }
        }
    }

    /**
     * Only bill date and contract date are checked, and only when present. Returns null when both
     * parse.
     */
    public static ApiResult checkBillDate(BillVo bill) {
        if (StringUtils.isNotBlank(bill.getBillDate())) {
            // SimpleDateFormat is lenient by default, and parse reads only a leading match.
            // Out-of-range month or day values roll over, and trailing text is ignored; only text
            // with no parsable date prefix fails.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                sdf.parse(bill.getBillDate());
            } catch (ParseException e) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]对应单据日期[%2$s]格式不正确(yyyy-MM-dd)", "BillValidaterHelper_26", "imc-sim-service"), bill.getBillNo(), bill.getBillDate()));
            }
        }
        // The contract date uses the same pattern and leniency.
        if (StringUtils.isNotBlank(bill.getContractDate())) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                sdf.parse(bill.getContractDate());
            } catch (ParseException e) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]对应合同日期[%2$s]格式不正确(yyyy-MM-dd)", "BillValidaterHelper_27", "imc-sim-service"), bill.getBillNo(), bill.getContractDate()));
            }
        }
        return null;
    }

    /**
     * 校验扣除额相关数据正确性
     */
    public static ApiResult checkDeduction(BillVo bill, ValidTypeEnum validType) {
        // A blank taxation style defaults to normal before any check, so later code never sees a
        // blank style.
        if (StringUtils.isBlank(bill.getTaxationStyle())) {
            bill.setTaxationStyle(TaxedTypeEnum.normal.getValue());
        }
        // 数电票分支
        if (InvoiceUtils.isAllEInvoice(bill.getInvoiceType())) {
            // All-electronic bills must use a style accepted by alleTaxedType. Other bills must
            // use a style accepted by taxControlTaxedType.
            if (!TaxedTypeEnum.alleTaxedType(bill.getTaxationStyle())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]数电票征税方式有误，只能为0普通征税,01差额征税-全额开票,02差额征税-差额开票,3减按征税", "BillValidaterHelper_28", "imc-sim-service"), bill.getBillNo()));
            }
        }
        //非数电票
        else
            if (!TaxedTypeEnum.taxControlTaxedType(bill.getTaxationStyle())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]税控发票征税方式有误，只能为0普通征税,1减按计增,2差额征税", "BillValidaterHelper_29", "imc-sim-service"), bill.getBillNo()));
            }
        //如果是差额征税（数电）,判断扣除额
        if (TaxedTypeEnum.all_e_deduction.getValue().equals(bill.getTaxationStyle())) {
            // The items list is read once here, before the negative-bill branch below may replace
            // the bill's list.
            List<BillDeductionItemVo> dedectionItems = bill.getDeductionItems();
            // 自动开票的单据，差额开票时必须有差额开票明细
            // 单据金额为负时不使用差额开票的明细，且不纳入下面的自动开票的必须校验
            if (bill.getAutoInvoice() == 1) {
                // A negative auto-issued bill gets an empty deduction-item list. A positive or
                // zero auto-issued bill must supply at least one item.
                if (bill.getTotalAmount().compareTo(BigDecimal.ZERO) < 0) {
                    bill.setDeductionItems(new ArrayList<>(1));
                } else if (CollectionUtils.isEmpty(dedectionItems)) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]差额征税-差额开票差额明细不能为空", "BillValidaterHelper_30", "imc-sim-service"), bill.getBillNo()));
                }
            }
            // 如果差额明细不为空，而扣除额没传，则需要汇总差额扣除额
            if (!CollectionUtils.isEmpty(dedectionItems) && MathUtils.isNullOrZero(bill.getDeduction())) {
                // A header deduction that is null or zero is replaced by the sum of the item
                // deductions. For example, items of 30.5 and 20 give 50.5.
                bill.setDeduction(dedectionItems.stream().map(BillDeductionItemVo::getDeduction).reduce(BigDecimal.ZERO, BigDecimal::add));
            }
            // 在备注中补充打印说明语
            if (!MathUtils.isNullOrZero(bill.getDeduction())) {
                // A nonzero deduction is prepended to the remark, rounded to 2 places with
                // trailing zeros stripped. For example, 50.50 prints as "50.5" and 100 prints as
                // "100", because toPlainString avoids exponent form. An existing remark follows on
                // a new line.
                String remark = String.format("扣除额：%s。", bill.getDeduction().setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString());
                bill.setRemark(remark + (bill.getRemark() == null ? "" : System.lineSeparator() + bill.getRemark()));
            }
        }
        // 其他处理
        else {
            // 非差额开票时不使用差额开票明细
            bill.setDeductionItems(null);
            // 说明差额征税全额开票，扣除额为0
            if (TaxedTypeEnum.all_e_deduction_full.getValue().equals(bill.getTaxationStyle())) {
                // Full-amount deduction invoicing uses a deduction of zero. For every
                // non-deduction style, the deduction items are dropped first.
                bill.setDeduction(BigDecimal.ZERO);
            }
        }
        // A zero or null deduction fails under either deduction style. Under any other style it
        // passes unchanged.
        if (MathUtils.isNullOrZero(bill.getDeduction())) {
            // 如果没有扣除额但已经强制要求是差额征税时，则报错，不再自动调整为普通征税
            if (TaxedTypeEnum.deduction.getValue().equals(bill.getTaxationStyle())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]差额征税扣除额不能为0", "BillValidaterHelper_31", "imc-sim-service"), bill.getBillNo()));
            }
            // 差额征税-差额开票时扣除额不能为0
            if (TaxedTypeEnum.all_e_deduction.getValue().equals(bill.getTaxationStyle())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]差额征税-差额开票扣除额不能为0", "BillValidaterHelper_32", "imc-sim-service"), bill.getBillNo()));
            }
        } else {
            // 不是数电发票，当扣除额不为0时，设置为差额征税
            if (!InvoiceUtils.isAllEInvoice(bill.getInvoiceType())) {
                // For non-all-electronic bills, any nonzero deduction turns the taxation style
                // into deduction style.
                bill.setTaxationStyle(TaxedTypeEnum.deduction.getValue());
            }
            // 单据金额为负数，扣除额不能大于0
            if (bill.getBillProperty() == -1 && bill.getDeduction().compareTo(BigDecimal.ZERO) > 0) {
                // The deduction's sign must match the bill: a negative bill may not have a
                // positive deduction, and a positive bill may not have a negative one. A
                // zero-total bill counts as positive.
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]为负数单据，差额不允许大于0", "BillValidaterHelper_33", "imc-sim-service"), bill.getBillNo()));
            }
            // 单据金额为正数，扣除额不能小于0
            else if (bill.getBillProperty() == 1 && bill.getDeduction().compareTo(BigDecimal.ZERO) < 0) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]为正数单据，差额不允许小于0", "BillValidaterHelper_34", "imc-sim-service"), bill.getBillNo()));
            }
            // 开票校验时扣除额不能大于发票金额
            if (validType == ValidTypeEnum.INVOICE && bill.getTotalAmount().abs().compareTo(bill.getDeduction().abs()) < 0) {
                // At issue time the deduction may not exceed the total in absolute value. For
                // example, a total of 100 with a deduction of 120 fails.
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]差额大于发票金额", "BillValidaterHelper_35", "imc-sim-service"), bill.getBillNo()));
            }
        }
        // null means the deduction data is consistent.
        return null;
    }

    /**
     * 单据开票人、收款人、复核人及备注校验
     *
     * @param bill 单据
     * @return ApiResult
     */
    public static ApiResult drawerAndRemarkCheck(BillVo bill, ValidTypeEnum validType) {
        // A drawer, when given, must be valid GBK and at most 16 GBK bytes for every invoice type.
        if (StringUtils.isNotBlank(bill.getDrawer()) && (!GBKUtils.checkValidGbk(bill.getDrawer()) || (GBKUtils.getGBKLength(bill.getDrawer())) > 16)) {
            return ResponseVo.fail(BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]开票人[%2$s]不合法-包含非GBK编码或是超最大长度[%3$s]字节", "BillValidaterHelper_36", "imc-sim-service"), bill.getBillNo(), bill.getDrawer(), 16));
        } else if ((!(validType == ValidTypeEnum.INVOICE || bill.getAutoInvoice() == 1))
                || InvoiceUtils.isAllEInvoice(bill.getInvoiceType())
                || AllEleAuthHelper.isElePaper(bill.getIsElePaper())
                || !StringUtils.isBlank(bill.getDrawer())) {
            // This branch runs when a drawer is present or not required. The drawer is not
            // required at save time without auto-issue, or for all-electronic or electronic-paper
            // bills. The final else reports a missing drawer.
            String invoiceType = bill.getInvoiceType();
            // All-electronic bills limit payee and reviewer to 16 characters; other types use 16
            // GBK bytes as measured by GBKUtils.
            if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                if (StringUtils.isNotBlank(bill.getPayee()) && (!GBKUtils.checkValidGbk(bill.getPayee()) || String.valueOf(bill.getPayee()).length() > 16)) {
                    return ResponseVo.fail(BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]收款人[%2$s]不合法-包含非GBK编码或是超最大长度[%3$s]字符", "BillValidaterHelper_38", "imc-sim-service"), bill.getBillNo(), bill.getPayee(), 16));
                }
                if (StringUtils.isNotBlank(bill.getReviewer()) && (!GBKUtils.checkValidGbk(bill.getReviewer()) || (String.valueOf(bill.getReviewer()).length()) > 16)) {
                    return ResponseVo.fail(BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]复核人[%2$s]不合法-包含非GBK编码或是超最大长度[%3$s]字符", "BillValidaterHelper_39", "imc-sim-service"), bill.getBillNo(), bill.getReviewer(), 16));
                }
            } else {
                if (StringUtils.isNotBlank(bill.getPayee()) && (!GBKUtils.checkValidGbk(bill.getPayee()) || (GBKUtils.getGBKLength(bill.getPayee())) > 16)) {
                    return ResponseVo.fail(BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]收款人[%2$s]不合法-包含非GBK编码或是超最大长度[%3$s]字节", "BillValidaterHelper_40", "imc-sim-service"), bill.getBillNo(), bill.getPayee(), 16));
                }
                if (StringUtils.isNotBlank(bill.getReviewer()) && (!GBKUtils.checkValidGbk(bill.getReviewer()) || (GBKUtils.getGBKLength(bill.getReviewer())) > 16)) {
                    return ResponseVo.fail(BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]复核人[%2$s]不合法-包含非GBK编码或是超最大长度[%3$s]字节", "BillValidaterHelper_41", "imc-sim-service"), bill.getBillNo(), bill.getReviewer(), 16));
                }
            }
            // Remark limits: all-electronic bills allow 200 characters; other types allow 230 GBK
            // bytes. Both reject non-GBK characters.
            if (StringUtils.isNotBlank(bill.getRemark())) {
                if (!GBKUtils.checkValidGbk(bill.getRemark())) {
                    return ResponseVo.fail(BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]发票备注包含非GBK编码字符", "BillValidaterHelper_42", "imc-sim-service"), bill.getBillNo()));
                } else if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                    if (String.valueOf(bill.getRemark()).length() > 200) {
                        return ResponseVo.fail(BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]发票备注超过发票可开具最大长度[%2$s]字符", "BillValidaterHelper_43", "imc-sim-service"), bill.getBillNo(), 200));
                    }
                } else if (GBKUtils.getGBKLength(bill.getRemark()) > 230) {
                    return ResponseVo.fail(BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]发票备注超过发票可开具最大长度[%2$s]字节", "BillValidaterHelper_44", "imc-sim-service"), bill.getBillNo(), 230));
                }
            }
        } else {
            // Reached only when a drawer is required and blank.
            return ResponseVo.fail(BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]开票人必填", "BillValidaterHelper_37", "imc-sim-service"), bill.getBillNo()));
        }
        return null;
    }

    /**
     * 校验单据购方信息
     *
     * @param bill 单据
     * @return ApiResult
     */
    public static ApiResult validBillBuyer(BillVo bill, ValidTypeEnum validType) {
        // The buyer name is required only when autoInvoice is 1 and the bill source is not "5".
        // The GBK and 100-byte checks still run on whatever value is present.
        if (StringUtils.isBlank(bill.getBuyerName()) && !"5".equals(bill.getBillSource()) && bill.getAutoInvoice() == 1) {
            return ResponseVo.fail(BILL_PUSH_BUYER_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]购方名称未传入", "BillValidaterHelper_50", "imc-sim-service"), bill.getBillNo()));
        } else if (!GBKUtils.checkValidGbk(bill.getBuyerName())) {
            return ResponseVo.fail(BILL_PUSH_BUYER_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]购方名称[%2$s]包含非GBK编码字符", "BillValidaterHelper_51", "imc-sim-service"), bill.getBillNo(), bill.getBuyerName()));
        } else if (GBKUtils.getGBKLength(bill.getBuyerName()) > 100) {
            return ResponseVo.fail(BILL_PUSH_BUYER_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]购方名称[%2$s]超过发票可开具最大长度[%3$s]字节", "BillValidaterHelper_52", "imc-sim-service"), bill.getBillNo(), bill.getBuyerName(), 100));
        }
        // Buyer property 0 is the case where special invoices need bank and address details.
        int buyerProperty = bill.getBuyerProperty();//购货方性质类型
        String invoiceType = bill.getInvoiceType();//发票类型

        // Bank and account limit: 150 characters on all-electronic types, 100 GBK bytes otherwise.
        if (StringUtils.isNotBlank(bill.getBuyerBankAndAccount())) {
            if (!GBKUtils.checkValidGbk(bill.getBuyerBankAndAccount())) {
                return ResponseVo.fail(BILL_PUSH_BUYER_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]购方银行账号[%2$s]包含非GBK编码字符", "BillValidaterHelper_55", "imc-sim-service"), bill.getBillNo(), bill.getBuyerBankAndAccount()));
            } else if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                if (String.valueOf(bill.getBuyerBankAndAccount()).length() > 150) {
                    return ResponseVo.fail(BILL_PUSH_BUYER_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]购方银行账号[%2$s]超过发票可开具最大长度[%3$s]字符", "BillValidaterHelper_56", "imc-sim-service"), bill.getBillNo(), bill.getBuyerBankAndAccount(), 150));
                }
            } else if (GBKUtils.getGBKLength(bill.getBuyerBankAndAccount()) > 100) {
                return ResponseVo.fail(BILL_PUSH_BUYER_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]购方银行账号[%2$s]超过发票可开具最大长度[%3$s]字节", "BillValidaterHelper_57", "imc-sim-service"), bill.getBillNo(), bill.getBuyerBankAndAccount(), 100));
            }
        } else if (((validType == ValidTypeEnum.INVOICE || bill.getAutoInvoice() == 1)) && (buyerProperty == 0)) {
            // 专用发票必须填写购方银行账号
            if (InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(bill.getInvoiceType())
                    || InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(bill.getInvoiceType())) {
                // A blank bank field fails only for paper or electronic special invoices, with
                // buyer property 0, when the bill is being issued or auto-issued.
                return ResponseVo.fail(BILL_PUSH_BUYER_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]开具专用发票购方银行账号不能为空", "BillValidaterHelper_58", "imc-sim-service"), bill.getBillNo()));
            }
        }

        // The address and phone field follows the same pattern, with a 120-character
        // all-electronic limit.
        if (StringUtils.isNotBlank(bill.getBuyerAddressAndTel())) {
            if (!GBKUtils.checkValidGbk(bill.getBuyerAddressAndTel())) {
                return ResponseVo.fail(BILL_PUSH_BUYER_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]购方地址电话[%2$s]包含非GBK编码字符", "BillValidaterHelper_59", "imc-sim-service"), bill.getBillNo(), bill.getBuyerAddressAndTel()));
            } else if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                if (String.valueOf(bill.getBuyerAddressAndTel()).length() > 120) {
                    return ResponseVo.fail(BILL_PUSH_BUYER_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]购方地址电话[%2$s]超过发票可开具最大长度[%3$s]字符", "BillValidaterHelper_60", "imc-sim-service"), bill.getBillNo(), bill.getBuyerAddressAndTel(), 120));
                }
            } else if (GBKUtils.getGBKLength(bill.getBuyerAddressAndTel()) > 100) {
                return ResponseVo.fail(BILL_PUSH_BUYER_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]购方地址电话[%2$s]超过发票可开具最大长度[%3$s]字节", "BillValidaterHelper_61", "imc-sim-service"), bill.getBillNo(), bill.getBuyerAddressAndTel(), 100));
            }
        } else if (((validType == ValidTypeEnum.INVOICE || bill.getAutoInvoice() == 1)) && (buyerProperty == 0)) {
            // 专用发票必须填写购方地址电话
            if (InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(bill.getInvoiceType())
                    || InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(bill.getInvoiceType())) {
                return ResponseVo.fail(BILL_PUSH_BUYER_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]开具专用发票购方地址电话不能为空", "BillValidaterHelper_62", "imc-sim-service"), bill.getBillNo()));
            }
        }
        // Success means the buyer fields fit their limits; nothing on the bill was changed here.
        return ResponseVo.success("");
    }

    /**
     * seller and sellerInvoiceSetting are optional. They are read only at save time (BILL) to fill
     * the name, address and bank.
     */
    public static ApiResult validBillSeller(BillVo bill,  DynamicObject seller, DynamicObject sellerInvoiceSetting, ValidTypeEnum validType) {
        if (StringUtils.isBlank(bill.getSellerTaxpayerId())) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_TAXPAYERID_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]销方纳税人识别号不能为空", "BillValidaterHelper_63", "imc-sim-service"), bill.getBillNo()));
        }

        // 制单时以销方档案中的名称作为销方名称
        if (validType == ValidTypeEnum.BILL && null != seller && StringUtils.isNotBlank(seller.getString("name"))) {
            // At save time a non-blank name from the seller archive replaces the bill's seller
            // name.
            bill.setSellerName(seller.getString("name"));
        }

        // A seller name must be valid GBK and at most 100 GBK bytes. A blank name fails only when
        // issuing or auto-issuing.
        if (StringUtils.isNotBlank(bill.getSellerName())) {
            if(!GBKUtils.checkValidGbk(bill.getSellerName())){
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),String.format(ResManager.loadKDString("单据编号[%1$s]销方名称[%2$s]包含非GBK编码字符", "BillValidaterHelper_64", "imc-sim-service"),bill.getBillNo(),bill.getSellerName()));
            }
            if(GBKUtils.getGBKLength(bill.getSellerName()) > 100){
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),String.format(ResManager.loadKDString("单据编号[%1$s]销方名称[%2$s]超过发票可开具最大长度[%3$s]字节", "BillValidaterHelper_65", "imc-sim-service"),bill.getBillNo(),bill.getSellerName(),100));
            }
        } else {
            if (validType == ValidTypeEnum.INVOICE || bill.getAutoInvoice() == 1) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]销方名称不能为空", "BillValidaterHelper_66", "imc-sim-service"), bill.getBillNo()));
            }
        }

        // At save time a blank seller address or bank is filled from the invoice setting. A blank
        // setting value becomes "", which still counts as blank in the checks below.
        if (validType == ValidTypeEnum.BILL && StringUtils.isBlank(bill.getSellerAddressAndTel()) && null != sellerInvoiceSetting) {
            bill.setSellerAddressAndTel(StringUtils.isBlank(sellerInvoiceSetting.getString("invoiceaddr")) ? "" : sellerInvoiceSetting.getString("invoiceaddr"));
        }
        if (validType == ValidTypeEnum.BILL && StringUtils.isBlank(bill.getSellerBankAndAccount()) && null != sellerInvoiceSetting) {
            bill.setSellerBankAndAccount(StringUtils.isBlank(sellerInvoiceSetting.getString("openuserbank")) ? "" : sellerInvoiceSetting.getString("openuserbank"));
        }
        // The bank and account field allows at most 100 GBK bytes.
        if (StringUtils.isNotBlank(bill.getSellerBankAndAccount())) {
            if(!GBKUtils.checkValidGbk(bill.getSellerBankAndAccount())){
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]销方银行账号[%2$s]包含非GBK编码字符", "BillValidaterHelper_67", "imc-sim-service"), bill.getBillNo(), bill.getSellerBankAndAccount()));
            }
            if(GBKUtils.getGBKLength(bill.getSellerBankAndAccount()) > 100){
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]销方银行账号[%2$s]超过发票可开具最大长度[%3$s]字节", "BillValidaterHelper_68", "imc-sim-service"), bill.getBillNo(), bill.getSellerBankAndAccount(), 100));
            }
        } else {
            // 全电发票且走lqpt通道时允许为空
            if (bill.getAutoInvoice() == 1 && !(InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) && EnterpriseHelper.isLqptChannel(bill.getSellerTaxpayerId()))) {
                // A blank seller bank fails when autoInvoice is 1, unless the bill is
                // all-electronic and the seller uses the lqpt channel. An INVOICE-type check with
                // autoInvoice 0 does not trigger this.
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]销方名称银行账号不能为空", "BillValidaterHelper_69", "imc-sim-service"), bill.getBillNo()));
            }
        }
        // The address limit is also 100 GBK bytes. Unlike the bank rule, a blank address is also
        // required at issue time, with the same all-electronic lqpt exemption.
        if (StringUtils.isNotBlank(bill.getSellerAddressAndTel())) {
            if(!GBKUtils.checkValidGbk(bill.getSellerAddressAndTel())){
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),String.format(ResManager.loadKDString("单据编号[%1$s]销方地址电话[%2$s]包含非GBK编码字符", "BillValidaterHelper_70", "imc-sim-service"),bill.getBillNo(),bill.getSellerAddressAndTel()));
            }
            if(GBKUtils.getGBKLength(bill.getSellerAddressAndTel()) > 100){
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),String.format(ResManager.loadKDString("单据编号[%1$s]销方地址电话[%2$s]超过发票可开具最大长度[%3$s]字节", "BillValidaterHelper_71", "imc-sim-service"),bill.getBillNo(),bill.getSellerAddressAndTel(),100));
            }
        }else if (validType == ValidTypeEnum.INVOICE || bill.getAutoInvoice() == 1) {

            if(!(InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) && EnterpriseHelper.isLqptChannel(bill.getSellerTaxpayerId()))) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),String.format(ResManager.loadKDString("单据编号[%s]销方地址电话不能为空", "BillValidaterHelper_72", "imc-sim-service"),bill.getBillNo()));
            }
        }
        // Success can mean the name, address and bank were filled from the archive or setting
        // above.
        return  ResponseVo.success("");
    }

    public static ApiResult validBillDetailEntrance(BillVo bill, ValidTypeEnum validType) {
        // Validates every detail line, then compares the summed line totals with the header. BILL
        // overwrites the header totals; INVOICE requires an exact match.
        if (null != bill.getBillDetail() && !bill.getBillDetail().isEmpty()) {
            // Running sums of rounded line amounts. Gift lines are not added to them.
            BigDecimal totalAmount = BigDecimal.ZERO;
            BigDecimal totalTaxAmount = BigDecimal.ZERO;
            BigDecimal includeTaxAmount = BigDecimal.ZERO;
            // inx is the 1-based row number passed to line checks. It counts original lines, so it
            // does not advance for discount lines inserted below.
            int inx = 1;

            // The issue-invoice setting decides whether over-long name, specification and unit
            // values are truncated or rejected. BILL uses the org's setting; INVOICE uses the
            // org's default setting.
            DynamicObject issueInvSetting;
            if (validType == ValidTypeEnum.BILL) {
                issueInvSetting = IssueInvSettingHelper.getIssueInvSetting(bill.getOrgId());
            } else {
                issueInvSetting = IssueInvSettingHelper.getDefaultIssueInvSetting(bill.getOrgId());
            }

            // These flags are stored on the bill so per-line checks can read them without looking
            // the config up again.
            bill.setNormalRowCheck(InvoiceUtils.normalRowCheck());
            //是否校验金额误差范围内
            bill.setCheckAmountDiff(isCheckAmountDiff001(bill));
            // A true notCheckTaxDiff makes checkZSFS skip its tolerance test.
            bill.setNotCheckTaxDiff(isCheckTaxDiff006(bill));
            // The list can grow during the loop because discount lines are inserted, so size() is
            // read on each pass.
            for (int i = 0; i < bill.getBillDetail().size(); ++i) {
                BillDetailVo detail = bill.getBillDetail().get(i);
                // 校验明细行规则
                if (validType == ValidTypeEnum.BILL) {
                    // At save time each line records its position in the list.
                    detail.setDetailRowNo(i);
                }
                // The first failing line stops the loop and its result is returned.
                ApiResult validResult = validBillDetail(bill, detail, i, inx, validType, issueInvSetting);
                if (!validResult.getSuccess()) {
                    return validResult;
                }
                // 赠品行必须有数量
                if (null != detail.getGift() && detail.getGift()) {
                    // Gift lines must carry a quantity and are left out of the header sums.
                    if (StringUtils.isBlank(detail.getQuantity())) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString(" 第%d行赠品行数量不能为0", "BillValidaterHelper_73", "imc-sim-service"), i + 1));
                    }
                    // Gift lines still advance the row number.
                    ++inx;
                } else {
                    // 制单时明细带折扣金额，则在主行之后插入折扣行
                    if (validType == ValidTypeEnum.BILL && null != detail.getDiscountAmount() && detail.getDiscountAmount().compareTo(BigDecimal.ZERO) != 0) {
                        // At save time a line with a nonzero discount amount produces a separate
                        // discount line. It is built from the discount amount and discount tax,
                        // and takes the tax code and source id of the line it discounts.
                        BillDetailVo discountLine = new BillDetailVo(detail.getGoodsName(), detail.getDiscountAmount(), detail.getTaxRate(), detail.getDiscountTaxAmount(), detail.getRevenueCode(), detail.getRevenueName(), detail.getPrivilegeFlag(), detail.getPrivilegeContent(), bill.getIncludeTaxFlag());
                        discountLine.setTaxCodeId(detail.getTaxCodeId());
                        discountLine.setBillSourceId(detail.getBillSourceId());
                        // The inserted line's row number is the next list position.
                        discountLine.setDetailRowNo(i + 1);
                        // 折扣行添加在主行下面，下标加1
                        bill.getBillDetail().add(i + 1, discountLine);
                        // Skips the inserted line so it is not validated in this loop; only its
                        // amounts are added.
                        ++i;
                        // Discount line amounts are added without rounding, unlike the main line
                        // below.
                        totalAmount = totalAmount.add(discountLine.getAmount());
                        totalTaxAmount = totalTaxAmount.add(discountLine.getTaxAmount());
                        includeTaxAmount = includeTaxAmount.add(discountLine.getIncludeTaxAmount());

                        // The main line's discount is cleared so the same discount is not counted
                        // twice when it is issued.
                        detail.setDiscountAmount(BigDecimal.ZERO);
                        detail.setDiscountTaxAmount(BigDecimal.ZERO);
                        detail.setDiscountRate("");
                    }
                    // Each line's amount, tax and tax-inclusive amount are rounded to 2 places
                    // before being added.
                    totalAmount = totalAmount.add(detail.getAmount().setScale(2, RoundingMode.HALF_UP));
                    totalTaxAmount = totalTaxAmount.add(detail.getTaxAmount().setScale(2, RoundingMode.HALF_UP));
                    includeTaxAmount = includeTaxAmount.add(detail.getIncludeTaxAmount().setScale(2, RoundingMode.HALF_UP));

                    // The goods name is trimmed after validation.
                    detail.setGoodsName(detail.getGoodsName().trim());
                    // inx advances once per original line.
                    ++inx;
                }
            }
            // The sums are rounded again so the comparisons below use 2 decimal places.
            totalTaxAmount = totalTaxAmount.setScale(2, RoundingMode.HALF_UP);
            includeTaxAmount = includeTaxAmount.setScale(2, RoundingMode.HALF_UP);
            totalAmount = totalAmount.setScale(2, RoundingMode.HALF_UP);

            if (validType == ValidTypeEnum.BILL) {
                // Tax-inclusive bills compare tax-inclusive totals.
                if (bill.getIncludeTaxFlag() == 1) {
                    // 未传含税合计金额时，以传入的合计金额作为含税合计金额
                    if (MathUtils.isZero(bill.getIncludeTaxAmount())) {
                        // With no tax-inclusive total supplied, the given total is treated as
                        // tax-inclusive and the net total is derived. For example, a total of 113
                        // with computed tax 13 becomes tax-inclusive 113 and net 100.
                        bill.setIncludeTaxAmount(bill.getTotalAmount());
                        // The derived net total is not compared against the line sum; it is
                        // overwritten at the end of this block.
                        bill.setTotalAmount(bill.getIncludeTaxAmount().subtract(totalTaxAmount));
                    }
                    // A supplied tax-inclusive total must equal the line sum exactly; compareTo
                    // ignores scale, so 113 equals 113.00.
                    if (!MathUtils.isZero(bill.getIncludeTaxAmount()) && bill.getIncludeTaxAmount().compareTo(includeTaxAmount) != 0) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]明细合计含税金额与传入单据合计含税金额不一致", "BillValidaterHelper_74", "imc-sim-service"), bill.getBillNo()));
                    }
                }
                // For tax-exclusive bills, a nonzero header total must equal the line sum.
                if (bill.getIncludeTaxFlag() == 0 && !MathUtils.isZero(bill.getTotalAmount()) && bill.getTotalAmount().compareTo(totalAmount) != 0) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]明细合计金额与传入单据合计金额不一致", "BillValidaterHelper_75", "imc-sim-service"), bill.getBillNo()));
                }
                // A nonzero header tax must equal the summed tax. A zero header tax is never
                // compared.
                if (!MathUtils.isZero(bill.getTotalTaxAmount()) && bill.getTotalTaxAmount().compareTo(totalTaxAmount) != 0) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]明细合计税额与传入单据合计税额不一致", "BillValidaterHelper_76", "imc-sim-service"), bill.getBillNo()));
                }
                // At save time the header totals are always replaced by the line sums. The
                // original tax-inclusive total is set to the same sum, and validBillCommon
                // compares it at issue time.
                bill.setTotalAmount(totalAmount);
                bill.setTotalTaxAmount(totalTaxAmount);
                // The tax-inclusive total now reflects inserted discount lines and rounding.
                bill.setIncludeTaxAmount(includeTaxAmount);
                // 存储原始含税合计金额
                bill.setOriginalIncludeTaxAmount(includeTaxAmount);
            } else {
                // At issue time all three header totals must equal the line sums exactly. Nothing
                // is overwritten.
                if (bill.getTotalAmount().compareTo(totalAmount) != 0 || bill.getIncludeTaxAmount().compareTo(includeTaxAmount) != 0 || bill.getTotalTaxAmount().compareTo(totalTaxAmount) != 0) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]明细合计金额与传入合计金额不一致", "BillValidaterHelper_77", "imc-sim-service"), bill.getBillNo()));
                }
            }

            return ResponseVo.success("");
        } else {
            // The same message key as validBillCommon's empty-detail check.
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]明细数据未传入", "BillValidaterHelper_10", "imc-sim-service"), bill.getBillNo()));
        }
    }

    /**
     * Returns the invoice settings of the given tax numbers, grouped by taxno. Each group is
     * sorted by the string value of ischeck in ascending order, for BillMatchHelper to use.
     */
    public static Map<Object, List<DynamicObject>> getSettingByTaxNo(Set<String> taxNoSet) {
        // 查询这些销售方纳税人识别号的开票资料，并按ischeck排序
        QFilter qFilter = new QFilter("taxno", "in", taxNoSet);
        // Only the columns needed for address, bank and shop matching are loaded.
        DynamicObject[] settings = BusinessDataServiceHelper.load("sim_invoice_setting",
                String.join(",", "taxno", "invoiceaddr", "openuserbank", "filter_tag", "ischeck", "shop_no"), qFilter.toArray());
        // key:纳税人识别号   value:相同纳税人识别号的相关销售资料   排序ischeck
        Map<Object, List<DynamicObject>> settingMap =
                Stream.of(settings).collect(Collectors.groupingBy((e) -> e.get("taxno")));
        // Each group list is sorted in place after grouping.
        settingMap.forEach((k, v) ->
                v.sort(Comparator.comparing(o -> o.getString("ischeck"))));
        // Tax numbers with no setting have no key. Callers use getOrDefault with an empty list for
        // them.
        return settingMap;
    }

    /**
     * 发票列表设置相同销方税号开票资料信息
     */
    public static void setSaleInfoByTaxNo(Map<String, List<Map<String, Object>>> invoiceListMap, SaleAddrAndPayeeDTO saleAddrAndPayee) {

        // Every group in the map uses the DTO's single seller tax number for the lookup.
        Set<String> taxNoSet = new HashSet<>(Collections.singletonList(saleAddrAndPayee.getSaleTaxNo()));
        // One query covers every group.
        Map<Object, List<DynamicObject>> settingByTaxNo = getSettingByTaxNo(taxNoSet);
        // One matcher instance serves all groups.
        BillMatchHelper billMatchHelper = new BillMatchHelper();

        Set<Map.Entry<String, List<Map<String, Object>>>> entries = invoiceListMap.entrySet();

        for (Map.Entry<String, List<Map<String, Object>>> entry : entries) {
            List<Map<String, Object>> bills = entry.getValue();

            // The first bill of each group is the template for matching, so every group list must
            // be non-empty, or get(0) throws.
            Map<String, Object> billMap = bills.get(0);

            // 通过纳税人识别号匹配销方开票资料
            DynamicObject billHead =
                    BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
            // The map is copied onto a fresh sim_original_bill entity, which the matcher fills.
            // The result is read back from its salerbank and saleraddr fields.
            DynamicObjectUtil.map2DynamicObject(billMap, billHead);
            // A tax number with no settings yields an empty array for the matcher.
            List<DynamicObject> settings = settingByTaxNo.getOrDefault(saleAddrAndPayee.getSaleTaxNo(), new ArrayList<>(1));
            // Matching runs once per group, not once per bill.
            billMatchHelper.matchSalerAddrAndBank(billHead, settings.toArray(new DynamicObject[0]));

            for (Map<String, Object> bill : bills) {
                // Seller tax number and name are overwritten on every bill. Bank and address are
                // filled only where blank, so values already on a bill are kept.
                bill.put("salertaxno", saleAddrAndPayee.getSaleTaxNo());
                bill.put("salername", saleAddrAndPayee.getSaleName());
                // The group's matched bank is used for every bill in the group whose own bank is
                // blank.
                if (StringUtils.isBlank(bill.get("salerbank"))) {
                    bill.put("salerbank", billHead.getString("salerbank"));
                }
                if (StringUtils.isBlank(bill.get("saleraddr"))) {
                    bill.put("saleraddr", billHead.getString("saleraddr"));
                }
            }
        }
    }

    /**
     * 根据纳税人识别号设置销售抬头
     */
    public static void setSaleInfoByTaxNo(List<BillVo> bills){

        // Matching runs once per bill. Any exception is only logged, so bills handled before the
        // failure keep their filled values and the rest stay as they were.
        try{
            // Seller tax ids are gathered so one query loads the settings for the whole list.
            Set<String> taxNoSet = new HashSet<>(bills.size());

            for(BillVo billVo : bills){
                taxNoSet.add(billVo.getSellerTaxpayerId());
            }
            // An empty bill list still runs the query, with an empty "in" set.
            Map<Object, List<DynamicObject>> settingByTaxNo =
                    getSettingByTaxNo(taxNoSet);
            // Logs the loaded settings and tax numbers as JSON at info level.
            LOGGER.info(String.format("BillValidaterHelper setSaleInfoByTaxNo settingByTaxNo:%s ,taxNoSet:%s",
                    SerializationUtils.toJsonString(settingByTaxNo),SerializationUtils.toJsonString(taxNoSet)));
            BillMatchHelper billMatchHelper = new BillMatchHelper();

            for (BillVo billVo : bills) {
                DynamicObject bill =
                        BusinessDataServiceHelper.newDynamicObject("sim_original_bill");

                // Each bean is copied onto a fresh entity that the matcher fills.
                DynamicObjectUtil.bean2DynamicObject(billVo, bill);
                // A seller with no settings gets an empty settings array.
                List<DynamicObject> settings = settingByTaxNo.getOrDefault(billVo.getSellerTaxpayerId(), new ArrayList<>(1));
                billMatchHelper.matchSalerAddrAndBank(bill, settings.toArray(new DynamicObject[0]));
                // Bank and address are copied back only when the bean's own value is blank.
                if(StringUtils.isBlank(billVo.getSellerBankAndAccount())){
                    billVo.setSellerBankAndAccount(bill.getString("salerbank"));
                }
                if(StringUtils.isBlank(billVo.getSellerAddressAndTel())){
                    billVo.setSellerAddressAndTel(bill.getString("saleraddr"));
                }
            }
        }catch (Exception e){
            // Errors are logged at info level and not rethrown.
            LOGGER.info(String.format("匹配销方抬头出错:%s", e));
        }


    }

    /**
     * 按销方税号取开票配置，匹配销方地址电话及银行账号
     * @param bill 单据实体
     */
    public static void setSaleInfo(DynamicObject bill) {
        // Single-entity variant that acts on the given bill entity directly, with no copy back.
        Set<String> taxNoSet = new HashSet<>(1);
        taxNoSet.add(bill.getString("salertaxno"));
        Map<Object, List<DynamicObject>> settingByTaxNo = getSettingByTaxNo(taxNoSet);
        List<DynamicObject> settings = settingByTaxNo.getOrDefault(bill.getString("salertaxno"), new ArrayList<>(1));
        BillMatchHelper billMatchHelper = new BillMatchHelper();
        // A seller tax number with no settings passes an empty array to the matcher.
        billMatchHelper.matchSalerAddrAndBank(bill, settings.toArray(new DynamicObject[0]));
    }

    /**
     * 从商品信息中取税收分类编码、优惠政策及规格型号填入明细
     */
    private static void setDetailGoods(BillDetailVo detailGoods, DynamicObject goods) {
        // 税收分类编码
        if (null != goods.get("taxcode.number")) {
            detailGoods.setRevenueCode(goods.getString("taxcode.number"));
        }

        //优惠政策标志
        if (null != goods.get("privilegeflag")) {
            detailGoods.setPrivilegeFlag(goods.getInt("privilegeflag"));
        }

        // 优惠政策类型
        if (null != goods.get("privilegetype")) {
            detailGoods.setPrivilegeContent(goods.getString("privilegetype"));
        }

        //规格型号
        if (null != goods.get("specifications")) {
            detailGoods.setSpecification(goods.getString("specifications"));
        }
    }


    /**
     * 开具页面、外部接口，校验明细
     * 根据规则推测明细特殊字段
     *
     * @param bill 单据
     * @param detail 明细
     * @param detailIdx 明细序号
     * @param index 明细行号
     * @param validType 校验类型
     * @param issueInvSetting 开票配置
     * @return 校验结果
     */
    public static ApiResult validBillDetail(BillVo bill, BillDetailVo detail, int detailIdx, int index, ValidTypeEnum validType, DynamicObject issueInvSetting) {

        // Returns a failed result instead of throwing for every MsgException raised by the helper
        // checks. KDBizException from checkDiscountRow is caught separately below. The line is
        // changed along the way: rounded amounts, padded tax code, derived price or quantity, and
        // truncated text.
        try {
            // index is the 1-based row number for messages; detailIdx is the 0-based list
            // position.
            if (detail == null) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细不能为空", "BillValidaterHelper_78", "imc-sim-service"), bill.getBillNo(), index));
            }
            // Line property 0 is rejected here, before any other line rule.
            if (detail.getLineProperty() == 0) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行性质不支持", "BillValidaterHelper_79", "imc-sim-service"), bill.getBillNo(), index));
            }
            // The source line id allows at most 50 characters, using only letters, digits,
            // underscore and hyphen. Length is reported before the pattern.
            if (StringUtils.isNotBlank(detail.getBillSourceId())
                    && (detail.getBillSourceId().length() > 50 || !detail.getBillSourceId().matches("^[0-9a-zA-Z_\\-]+$"))) {
                // A value that is both too long and badly formed reports the length error.
                if (detail.getBillSourceId().length() > 50) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_DETAILID_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细编号超过最大长度[%3$s]", "BillValidaterHelper_80", "imc-sim-service"), bill.getBillNo(), index, 50));
                }

                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_DETAILID_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细编号传入不合法，只能包含数字、字符及下划线", "BillValidaterHelper_81", "imc-sim-service"), bill.getBillNo(), index));
            }
            // A line remark must be valid GBK and at most 200 GBK bytes.
            if (StringUtils.isNotBlank(detail.getLineRemark())
                    && (!GBKUtils.checkValidGbk(detail.getLineRemark()) || GBKUtils.getGBKLength(detail.getLineRemark()) > 200)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_DETAILID_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细行备注[%3$s]包含非GBK编码或超过最大字节长度[%4$s]", "BillValidaterHelper_82",
                                "imc-sim-service"), bill.getBillNo(), index, detail.getLineRemark(), 200));
            }

            // checkGoodsName throws on a combined name over 92 GBK bytes whatever the fieldtolong
            // setting is. It runs before the truncation logic further down.
            checkGoodsName(bill, detail, index);
            // May truncate the specification or unit in place, depending on the issue setting.
            checkSpecificationAndUnit(bill, detail, index, issueInvSetting);

            // Receives the 0-based detailIdx, not the 1-based row number.
            checkVehicleItem(bill, detail, detailIdx);
            // The tax rate must be present; BillPushSetValueHelper then converts it on the line.
            // checkZSFS and checkPrivilegeFlag read the converted value.
            checkTaxRate(bill, detail, index);
            // Privilege checks run on the converted rate.
            checkPrivilegeFlag(bill, detail, index);

            // At save time, nonzero amount, tax and discount are rounded to 2 places before the
            // discount and amount checks use them.
            if (validType == ValidTypeEnum.BILL) {
                if (!MathUtils.isNullOrZero(detail.getAmount())) {
                    detail.setAmount(detail.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP));
                }
                if (!MathUtils.isNullOrZero(detail.getTaxAmount())) {
                    detail.setTaxAmount(detail.getTaxAmount().setScale(2, BigDecimal.ROUND_HALF_UP));
                }
                if (!MathUtils.isNullOrZero(detail.getDiscountAmount())) {
                    detail.setDiscountAmount(detail.getDiscountAmount().setScale(2, BigDecimal.ROUND_HALF_UP));
                }

            }

            // Discount lines are checked against the line above, then their discount data is
            // cleared and filled by BillPushSetValueHelper.
            if (detail.getLineProperty() == 1) {
                try {
                    // checkDiscountRow throws KDBizException, which is reported with the generic
                    // ERROR code.
                    checkDiscountRow(bill, detail, detailIdx, index, validType);
                } catch (KDBizException e) {
                    LOGGER.error(e.getMessage(), e);
                    return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), e.getMessage());
                }
                // Runs only after the discount row has passed checkDiscountRow.
                BillPushSetValueHelper.clearAndFillDiscountData(bill, detail, detailIdx);
            }
            // Derives a missing amount, price or quantity, and aligns the quantity's sign with the
            // amount.
            checkAmountPriceQuanlity(bill, detail, index);

            // At save time a discount given as a rate is converted into an amount, and the amount
            // is bounded by the line amount.
            if (validType == ValidTypeEnum.BILL) {
                if ((null != detail.getDiscountAmount() && detail.getDiscountAmount().compareTo(BigDecimal.ZERO) != 0)
                        || (StringUtils.isNotBlank(detail.getDiscountRate()) && !"0E-10".equals(detail.getDiscountRate())
                                && !"0".equals(detail.getDiscountRate()))) {
                    // A rate is used only when no discount amount was given. "0" and "0E-10" count
                    // as no rate.
                    if ((null == detail.getDiscountAmount() || detail.getDiscountAmount().compareTo(BigDecimal.ZERO) == 0)
                            && !"0E-10".equals(detail.getDiscountRate()) && !"0".equals(detail.getDiscountRate())) {
                        // The rate, with any "%" removed, must be a positive number.
                        if (!RegexUtil.isFloatLargeZero(detail.getDiscountRate().replaceAll("%", ""))) {
                            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                                    String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细折扣率[%3$s]不合法", "BillValidaterHelper_83",
                                        "imc-sim-service"), bill.getBillNo(), index, detail.getDiscountRate()));
                        }
                        BigDecimal discountAmount;
                        // A rate with "%" or an integer rate is a percentage; otherwise it is a
                        // fraction. For example, with amount 200, "10%" and "10" both give
                        // 200×10/100 = 20.00, and "0.1" gives 200×0.1 = 20.00.
                        if (detail.getDiscountRate().contains("%") || RegexUtil.isInteger(detail.getDiscountRate())) {
                            discountAmount =
                                    detail.getAmount().multiply(new BigDecimal(detail.getDiscountRate().replaceAll("%", ""))).divide(
                                            new BigDecimal("100"), 2, BigDecimal.ROUND_HALF_UP);
                        } else {
                            discountAmount = detail.getAmount().multiply(new BigDecimal(detail.getDiscountRate())).setScale(2,
                                    BigDecimal.ROUND_HALF_UP);
                        }
                        // The rate is cleared once it has become an amount, so it is not applied
                        // again.
                        detail.setDiscountRate("");
                        detail.setDiscountAmount(discountAmount);
                    }
                    // A discount larger in absolute value than the line amount fails. A zero
                    // amount gets its own message.
                    if (detail.getAmount().compareTo(detail.getDiscountAmount().abs()) < 0) {
                        if (MathUtils.isZero(detail.getAmount())) {
                            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                                    String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细金额为0时，不能填写折扣", "BillValidaterHelper_84", "imc-sim-service"),
                                            bill.getBillNo(), index));
                        }
                        throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                                String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细折扣金额大于商品金额", "BillValidaterHelper_85", "imc-sim-service"),
                                        bill.getBillNo(), index));
                    }
                }
            }

            if (StringUtils.isNotBlank(detail.getRevenueCode())) {
                // Codes of 19 characters or fewer are padded with trailing zeros to 19. For
                // example, "1010101" becomes "1010101000000000000".
                if (detail.getRevenueCode().length() <= 19) {
                    detail.setRevenueCode(paddingRevenueCode(detail.getRevenueCode()));
                }
                //设置分类名称
                DynamicObject revenueCode = TaxClassCodeCheckHelper.geTaxCode(detail.getRevenueCode());
                if (null == revenueCode) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细分类编码[%3$s]不正确", "BillValidaterHelper_86", "imc-sim-service"),
                                    bill.getBillNo(), index, detail.getRevenueCode()));
                }
                // The revenue name is overwritten from the code table, so the prefixed name checks
                // below use the official short name.
                detail.setRevenueName(revenueCode.getString("simplename"));
                detail.setTaxCodeId(DynamicObjectUtil.getDynamicObjectLongValue(revenueCode));
            } else if (validType == ValidTypeEnum.INVOICE) {
                // At issue time a tax class code is required; at save time a blank code is
                // allowed.
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细分类编码未传入或不正确", "BillValidaterHelper_87", "imc-sim-service"),
                                bill.getBillNo(), index));
            }

            // 商品名称
            if (validType == ValidTypeEnum.INVOICE || bill.getIncludeTaxFlag() == 1) {
                // The check covers the name as printed, "*" + revenue name + "*" + goods name.
                if (!GBKUtils.checkValidGbk("*" + detail.getRevenueName() + "*" + detail.getGoodsName())) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细商品名称[%3$s]包含非GBK编码字符", "BillValidaterHelper_88",
                                "imc-sim-service"), bill.getBillNo(), index, "*" + detail.getRevenueName() + "*" + detail.getGoodsName()));
                }
                String gName = "*" + detail.getRevenueName() + "*" + detail.getGoodsName();
                // All-electronic special and normal types limit the bare goods name to 100
                // characters.
                if (InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(bill.getInvoiceType()) || InvoiceType.ALL_E_NORMAL.getTypeCode()
                        .equals(bill.getInvoiceType())){
                    if (detail.getGoodsName() != null && detail.getGoodsName().length() > 100 ){
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                                String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细商品名称[%3$s]超过最大字符数[%4$s]",
                                                "BillValidaterHelper_139",
                                                "imc-sim-service"),
                                        bill.getBillNo(), index, gName, 100));
                    }
                } else if (GBKUtils.getGBKLength(gName) > 92
                        && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    // On other types, a prefixed name over 92 GBK bytes is truncated when the
                    // setting is split. The goods name then holds the cut prefixed string, not the
                    // bare name.
                    detail.setGoodsName(GBKUtils.cutGBKString(gName, 92));
                } else if (GBKUtils.getGBKLength(gName) > 92
                        && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    // With the hint setting the over-long prefixed name fails. Any other setting
                    // leaves it untouched.
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细商品名称[%3$s]超过最大字节数[%4$s]", "BillValidaterHelper_89",
                                    "imc-sim-service"), bill.getBillNo(), index, gName, 92));
                }
            }

            // Under the deduction style (except from system source KINGDEE_FI), a bill may have
            // one goods line, optionally followed by one discount line. Row 2 passes only with
            // property 1; row 3 or later always fails.
            if (TaxedTypeEnum.deduction.getValue().equals(bill.getTaxationStyle()) && !"KINGDEE_FI".equals(bill.getSystemSource()) && (index > 2
                    || (index == 2 && detail.getLineProperty() != 1))) {

                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%s]差额发票明细只能有一行", "BillValidaterHelper_90", "imc-sim-service"), bill.getBillNo()));
            }

            // Only properties 1 (discount) and 2 (goods) get past this point.
            if (detail.getLineProperty() != 1 && detail.getLineProperty() != 2) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细行性质不合法[1-折扣行，2-正常商品行]",
                                "BillValidaterHelper_91", "imc-sim-service"), bill.getBillNo(), index));
            }

            // 折扣行不能为首行，且其上一行须为正常商品行
            if (bill.isNormalRowCheck() && validType == ValidTypeEnum.INVOICE && detail.getLineProperty() == 1) {
                // At issue time, with normal row checks on, a discount line may not be the first
                // row.
                if (index <= 1) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号[%s]首行明细不能为折扣行",
                                    "BillValidaterHelper_92", "imc-sim-service"), bill.getBillNo()));
                }
                // index is 1-based, so get(index-2) is the row above. For example, row 3 reads
                // list position 1, which must be a goods line.
                if (bill.getBillDetail().get(index - 2).getLineProperty() != 2) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号[%s]为折扣行对应的被折扣行行性质不正确",
                                    "BillValidaterHelper_93", "imc-sim-service"), bill.getBillNo()));
                }
            }

            if (validType == ValidTypeEnum.BILL) {
                // The caller's unit price is kept before the set-value helpers recompute price and
                // amounts.
                detail.setOriUnitPrice(detail.getPrice());
                // Tax-inclusive and tax-exclusive bills get their amounts filled by different
                // helpers.
                if (bill.getIncludeTaxFlag() == 1) {
                    BillPushSetValueHelper.setDetailHS(bill, detail, index);
                } else {
                    BillPushSetValueHelper.setDetailBHS(bill, detail, index);
                }
            } else {
                // At issue time a missing tax counts as zero.
                if (null == detail.getTaxAmount()) {
                    detail.setTaxAmount(BigDecimal.ZERO);
                }
                // The tax-inclusive amount minus tax, rounded to 2 places, must equal the amount
                // exactly. For example, 113.00 − 13.00 = 100.00 matches 100.00, while an amount of
                // 100.01 fails.
                if (detail.getIncludeTaxAmount().subtract(detail.getTaxAmount()).setScale(2, RoundingMode.HALF_UP).compareTo(detail.getAmount()) != 0
                ) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细金额+税额与价税合计不一致", "BillValidaterHelper_94",
                                    "imc-sim-service"), bill.getBillNo(), index));
                }
            }

            // A negative bill may not have a discount amount or a property 0 or 1 line.
            if (bill.getBillProperty() == -1 && ((null != detail.getDiscountAmount() && detail.getDiscountAmount().compareTo(BigDecimal.ZERO) != 0)
                    || detail.getLineProperty() == 0 || detail.getLineProperty() == 1)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%s]为负数单据，不允许有折扣行", "BillValidaterHelper_95", "imc-sim-service"), bill.getBillNo()));
            }
            // The three amounts are rounded to 2 places before the tax check and the
            // remaining-amount step.
            detail.setAmount(detail.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP));
            detail.setTaxAmount(detail.getTaxAmount().setScale(2, BigDecimal.ROUND_HALF_UP));
            detail.setIncludeTaxAmount(detail.getIncludeTaxAmount().setScale(2, BigDecimal.ROUND_HALF_UP));
            // Checks the tax against the amount for this line's taxation style.
            checkZSFS(bill, detail, index);
            // Coal type codes are checked after the revenue code has been padded and verified.
            checkcoalTypeCode(bill, detail, index);
            // The remaining amount is based on the tax-inclusive amount for tax-inclusive bills
            // and on the net amount otherwise.
            if (bill.getIncludeTaxFlag() == 1) {
                BillPushSetValueHelper.setRemainAmount(detail, detail.getIncludeTaxAmount());
            } else {
                BillPushSetValueHelper.setRemainAmount(detail, detail.getAmount());
            }
        } catch (MsgException msgException) {
            LOGGER.error(msgException.getErrorMsg(), msgException);
            // The error code and message of the MsgException are passed through unchanged.
            return ResponseVo.fail(msgException.getErrorCode(), msgException.getErrorMsg());
        }
        return ResponseVo.success("");
    }

    /**
     * Nothing changes unless quantity and price are both present, or the amount is nonzero with
     * one of them present. A zero amount with only one of them leaves the line as it is.
     */
    private static void checkAmountPriceQuanlity(BillVo billVo, BillDetailVo billDetailVo, int detailIndex) {
        String quantityStr = billDetailVo.getQuantity();
        String priceStr = billDetailVo.getPrice();
        // Amount missing or zero with both quantity and price present: the amount is
        // price×quantity rounded to 2 places. For example, 2.5 × 3 = 7.50.
        if (MathUtils.isNullOrZero(billDetailVo.getAmount()) && StringUtils.isNotBlank(quantityStr) && StringUtils.isNotBlank(priceStr)) {
            // 数量 x 单价
            billDetailVo.setAmount(new BigDecimal(priceStr).multiply(new BigDecimal(quantityStr)).setScale(2, BigDecimal.ROUND_HALF_UP));
        } else if (!MathUtils.isNullOrZero(billDetailVo.getAmount()) && StringUtils.isNotBlank(quantityStr) && StringUtils.isNotBlank(priceStr)) {
            // 数量 x 单价 = 金额
            billDetailVo.setQuantity(getQuantityByAmount(billDetailVo.getAmount(), quantityStr));
            // With all three present, the quantity's sign is first aligned with the amount, then
            // price×quantity is recomputed. For example, amount −7.50, quantity "3" and price
            // "2.5" become quantity "-3" and −7.50, a difference of 0.
            BigDecimal amount = new BigDecimal(billDetailVo.getQuantity()).multiply(new BigDecimal(priceStr)).setScale(2, BigDecimal.ROUND_HALF_UP);
            BigDecimal abs = amount.subtract(billDetailVo.getAmount()).abs();
            // The tolerance test runs only when checkAmountDiff is on; otherwise any difference is
            // accepted.
            if (billVo.isCheckAmountDiff() && abs.compareTo(InvoiceConstant.DIFF_01) > 0) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(
                        ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细商品单价*数量[%3$s]与金额[%4$s]误差大于0.01",
                                "BillValidaterHelper_96", "imc-sim-service"),
                        billVo.getBillNo(), detailIndex, amount, billDetailVo.getAmount()));
            }
        } else if (!MathUtils.isNullOrZero(billDetailVo.getAmount()) && StringUtils.isNotBlank(quantityStr) && StringUtils.isBlank(priceStr)) {
            // 计算单价
            try {
                // With no price, the quantity's sign is aligned and the price is derived as amount
                // over quantity by UnitPriceHelper. Its KDBizException is rethrown with the bill
                // and row.
                billDetailVo.setQuantity(getQuantityByAmount(billDetailVo.getAmount(), quantityStr));
                // Assumes the quantity string is numeric; otherwise new BigDecimal throws
                // NumberFormatException.
                BigDecimal price = UnitPriceHelper.calcPriceOrNum(billDetailVo.getAmount(), new BigDecimal(billDetailVo.getQuantity()));
                billDetailVo.setPrice(price.toPlainString());
            } catch (KDBizException kdBizException) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(
                        ResManager.loadKDString("单据编号[%1$s]第[%2$s]行[%3$s]",
                                "BillValidaterHelper_97", "imc-sim-service"),
                        billVo.getBillNo(), detailIndex, kdBizException.getMessage()));
            }
        } else if (!MathUtils.isNullOrZero(billDetailVo.getAmount()) && StringUtils.isBlank(quantityStr) && StringUtils.isNotBlank(priceStr)) {
            // 计算数量
            try {
                // With no quantity, the quantity is derived from the amount and price by
                // UnitPriceHelper. Its sign comes from that helper.
                BigDecimal quantity = UnitPriceHelper.calcPriceOrNum(billDetailVo.getAmount(), new BigDecimal(priceStr));
                billDetailVo.setQuantity(quantity.toPlainString());
            } catch (KDBizException kdBizException) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(
                        ResManager.loadKDString("单据编号[%1$s]第[%2$s]行[%3$s]",
                                "BillValidaterHelper_97", "imc-sim-service"),
                        billVo.getBillNo(), detailIndex, kdBizException.getMessage()));
            }
        }
    }

    /**
     * Gives the quantity string the sign of the amount.
     */
    private static String getQuantityByAmount(BigDecimal amount, String quantityStr) {
        // A positive amount strips one leading "-". For example, "-3" becomes "3".
        if (amount.compareTo(BigDecimal.ZERO) > 0) {
            if (quantityStr.startsWith("-")) {
                return quantityStr.replaceFirst("-", "");
            }
            return quantityStr;
        } else {
            // A zero or negative amount adds a leading "-" when missing. For example, "3" becomes
            // "-3" and "-3" is unchanged.
            if (!quantityStr.startsWith("-")) {
                return "-" + quantityStr;
            }
            return quantityStr;
        }
    }

    /**
     * parIndex is the 0-based position and childIndex the 1-based row in messages. With normal row
     * checks off, only the line's own amount rules apply: nonzero and not positive.
     */
    private static void checkDiscountRow(BillVo billVo, BillDetailVo billDetailVo, int parIndex, int childIndex, ValidTypeEnum validType) {
        //是否按照正常业务检查
        boolean normalRowCheck = billVo.isNormalRowCheck();
        //正常的检查，不允许第一行为折扣行
        if (normalRowCheck && parIndex == 0) {
            // A discount line may not be at position 0 when normal row checks are on.
            throw new KDBizException(
                    String.format(ResManager.loadKDString("单据编号[%s]第一行不允许为折扣行", "BillValidaterHelper_98", "imc-sim-service"), billVo.getBillNo()));
        }
        //正常检查时获取前一行数据，否则为空
        BillDetailVo preBillDetailVo = null;
        // The row above is read only with normal row checks on; every rule that uses it also
        // checks that flag.
        if (normalRowCheck) {
            // Safe only because position 0 was rejected above.
            preBillDetailVo = billVo.getBillDetail().get(parIndex - 1);
        }
        //判断前一行是否为折扣行，折扣行的上一行不能为折扣行
        if (normalRowCheck && preBillDetailVo.getLineProperty() == 1) {
            // Two discount lines in a row are rejected.
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行折扣行上一行不能为折扣行",
                    "BillValidaterHelper_99", "imc-sim-service"), billVo.getBillNo(), childIndex));
        }
        //折扣行上一行折扣金额不能有值
        if (normalRowCheck && validType == ValidTypeEnum.BILL && !MathUtils.isNullOrZero(preBillDetailVo.getDiscountAmount())) {
            // At save time the line above may not carry its own discount amount together with a
            // separate discount line.
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行折扣行上一行折扣金额不能有值",
                    "BillValidaterHelper_100", "imc-sim-service"), billVo.getBillNo(), childIndex));
        }
        //折扣金额不能为0
        if (MathUtils.isNullOrZero(billDetailVo.getAmount())) {
            // The discount amount must be nonzero.
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行折扣行金额不能为0",
                    "BillValidaterHelper_101", "imc-sim-service"), billVo.getBillNo(), childIndex));
        }
        //折扣行金额不能大于0
        if (billDetailVo.getAmount().compareTo(BigDecimal.ZERO) > 0) {
            // Combined with the rule above, a discount amount must be strictly negative.
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行折扣行金额不能大于0",
                    "BillValidaterHelper_102", "imc-sim-service"), billVo.getBillNo(), childIndex));
        }
        //上一行的金额也不能为0
        if (normalRowCheck && MathUtils.isNullOrZero(preBillDetailVo.getAmount())) {
            // The line above must have a nonzero amount.
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行折扣行上一行金额不能为0",
                    "BillValidaterHelper_103", "imc-sim-service"), billVo.getBillNo(), childIndex));
        }
        //按含税标志判断折扣行金额，折扣行金额绝对值不能大于上一行
        if (billVo.getIncludeTaxFlag() == 1) {
            // The bound comes from the line above: its tax-inclusive amount when the bill is
            // tax-inclusive, its net amount otherwise. For example, against 100, a discount of
            // −100 passes and −120 fails.
            if (normalRowCheck && billDetailVo.getAmount().abs().compareTo(preBillDetailVo.getIncludeTaxAmount().abs()) > 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行折扣行金额不能大于上一行",
                        "BillValidaterHelper_104", "imc-sim-service"), billVo.getBillNo(), childIndex));
            }
        } else {
            // Same bound on the tax-exclusive side.
            if (normalRowCheck && billDetailVo.getAmount().abs().compareTo(preBillDetailVo.getAmount().abs()) > 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行折扣行金额不能大于上一行",
                        "BillValidaterHelper_104", "imc-sim-service"), billVo.getBillNo(), childIndex));
            }
        }

    }

    /**
     * 检查优惠政策标志及优惠内容
     */
    private static void checkPrivilegeFlag(BillVo bill, BillDetailVo billDetail, int detailIndex) {
        // With flag 0, privilege content is allowed only when blank or "普通零税率".
        if (billDetail.getPrivilegeFlag() == 0 && StringUtils.isNotBlank(billDetail.getPrivilegeContent()) && !"普通零税率".equals(billDetail.getPrivilegeContent())) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(
                    ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细不享受优惠不允许有享受优惠内容",
                            "BillValidaterHelper_105", "imc-sim-service"),
                    bill.getBillNo(), detailIndex));
        }
        // With flag 1, privilege content is required.
        if (billDetail.getPrivilegeFlag() == 1 && StringUtils.isBlank(billDetail.getPrivilegeContent())) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(
                    ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细享受优惠时享受优惠内容不能为空",
                            "BillValidaterHelper_106", "imc-sim-service"),
                    bill.getBillNo(), detailIndex));
        }
        //收购发票
        if (TaxUtils.isPurchaseInvoice(bill.getSpecialType())) {
            // Purchase-type bills need the rate string to equal "0" exactly, so "0.00" fails here.
            if (!StringUtils.equals(billDetail.getTaxRate(), "0")) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(
                        ResManager.loadKDString("单据编号[%1$s]第[%2$s]行农产品收购发票的税率须为0",
                                "BillValidaterHelper_107", "imc-sim-service"),
                        bill.getBillNo(), detailIndex));
            }
            // They also need flag 1 with content "免税".
            if (!StringUtils.equals(billDetail.getPrivilegeContent(), "免税") || billDetail.getPrivilegeFlag() != 1) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(
                        ResManager.loadKDString("单据编号[%1$s]第[%2$s]行收购票商品必须为享受优惠政策和免税",
                                "BillValidaterHelper_108", "imc-sim-service"),
                        bill.getBillNo(), detailIndex));
            }
        }
        //全电减按征税
        if (TaxedTypeEnum.all_e_reduced_tax.getValue().equals(bill.getTaxationStyle())) {
            // Under all-electronic reduced tax, the 1.5% privilege content needs the rate string
            // "0.015" exactly.
            if ("按5%简易征收减按1.5%计征".equals(billDetail.getPrivilegeContent()) && !"0.015".equals(billDetail.getTaxRate())) {
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), "明细优惠政策按5%简易征收减按1.5%计征时，税率需传0.015");
            }
            // Every line of a reduced-tax bill must use AllEPrivilegeTypeEnum.T_10's name as its
            // privilege content.
            if (!AllEPrivilegeTypeEnum.T_10.getName().equals(billDetail.getPrivilegeContent())) {
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), "减按征税，优惠政策必须是按5%简易征收减按1.5%计征");
            }
        }
    }


    private static void checkTaxRate(BillVo billVo, BillDetailVo billDetailVo, int detailIndex) {
        // A blank rate fails before conversion.
        if (StringUtils.isBlank(billDetailVo.getTaxRate())) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(
                    ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细税率未传入",
                            "BillValidaterHelper_109", "imc-sim-service"),
                    billVo.getBillNo(), detailIndex));
        }
        // 转换
        BillPushSetValueHelper.setDetailTaxRate(billVo, billDetailVo, detailIndex);
    }

    private static void checkZSFS(BillVo bill, BillDetailVo billDetailVo, int detailIndex) {
        // result holds the gap between the computed and given values. In every branch except
        // deduction, that is the computed net plus tax minus the given tax-inclusive amount. A
        // non-numeric rate throws NumberFormatException here.
        BigDecimal taxRate = new BigDecimal(billDetailVo.getTaxRate());
        String policyConstants = billDetailVo.getPrivilegeContent();
        // 明细税额误差
        BigDecimal result = null;
        // Both the tax-control and the all-electronic deduction styles take the deduction branch.
        boolean isCezs=TaxedTypeEnum.deduction.getValue().equals(bill.getTaxationStyle())
                ||TaxedTypeEnum.all_e_deduction.getValue().equals(bill.getTaxationStyle());
        if (isCezs) {
            // The deduction for this line comes from BillPushSetValueHelper.
            BigDecimal deduction = BillPushSetValueHelper.getDeduction(bill, billDetailVo);
            LOGGER.info("BillPush 差额征税明细 原税额： " + billDetailVo.getTaxAmount());
            LOGGER.info("BillPush 差额征税明细 扣除额： " + deduction);
            // The expected tax is computed from the tax-inclusive or net side, by the bill's flag.
            if (bill.getIncludeTaxFlag() == 1) {
                result = BillPushSetValueHelper.getCETaxHS(billDetailVo, deduction, taxRate);
            } else {
                result = BillPushSetValueHelper.getCETaxBHS(billDetailVo, deduction, taxRate);
            }
            // For deduction styles, result is the expected tax minus the given tax.
            result = result.subtract(billDetailVo.getTaxAmount());
        } else if (TaxedTypeEnum.subtract.getValue().equals(bill.getTaxationStyle()) && ReducedHelper.isSpecialCalc(policyConstants)) {
            // The subtract style with a privilege that ReducedHelper treats as special uses
            // ReducedHelper's own formulas.
            int hsbz = bill.getIncludeTaxFlag();
            if (0 == hsbz) {
                // Tax-exclusive: tax from the net amount; the gap is net + tax − tax-inclusive
                // amount.
                BigDecimal taxBHS = ReducedHelper.calcTaxWithoutTax(policyConstants, billDetailVo.getAmount());
                result = taxBHS.add(billDetailVo.getAmount()).subtract(billDetailVo.getIncludeTaxAmount());
            } else {
                // Tax-inclusive: tax from the tax-inclusive amount, with the same gap formula.
                BigDecimal taxHS = ReducedHelper.calcTaxWithTax(policyConstants, billDetailVo.getIncludeTaxAmount());
                result = taxHS.add(billDetailVo.getAmount()).subtract(billDetailVo.getIncludeTaxAmount());
            }
        }else if(InvoiceUtils.isAllEInvoice(bill.getInvoiceType())&&"0.015".equals(billDetailVo.getTaxRate())){
            // All-electronic lines with rate string "0.015" use ReduceOnePoint5Helper.
            if (0 == bill.getIncludeTaxFlag()){
                BigDecimal taxBHS = ReduceOnePoint5Helper.rpaGetTaxAmountBHS(billDetailVo.getAmount(),new BigDecimal(billDetailVo.getTaxRate()));
                // On the lqpt channel, ReduceOnePoint5Helper's lq formula replaces the rpa formula
                // unless the org's enterprise info marks it as a housing-leasing company.
                if (EnterpriseHelper.isLqptChannel(bill.getSellerTaxpayerId())) {
                    //查询房屋租赁企业
                    DynamicObject epInfoByOrg = TaxUtils.getEpInfoByOrg(bill.getOrgId());
                    // A null industry code counts as not housing leasing.
                    if (epInfoByOrg.getString("qyhyxzdm")==null || !epInfoByOrg.getString("qyhyxzdm").contains(BusinessSectorTypeEnum.HOUSING_LEASING_COMPANIES.getValue())) {
                        taxBHS = ReduceOnePoint5Helper.lqGetTaxAmountBHS(billDetailVo.getAmount());
                    }
                }
                result = taxBHS.add(billDetailVo.getAmount()).subtract(billDetailVo.getIncludeTaxAmount());
            }else{
                // Same choice on the tax-inclusive side.
                BigDecimal taxHS = ReduceOnePoint5Helper.rpaGetTaxAmountHS(billDetailVo.getIncludeTaxAmount(),new BigDecimal(billDetailVo.getTaxRate()));
                if (EnterpriseHelper.isLqptChannel(bill.getSellerTaxpayerId())) {
                    //查询房屋租赁企业
                    DynamicObject epInfoByOrg = TaxUtils.getEpInfoByOrg(bill.getOrgId());
                    if (epInfoByOrg.getString("qyhyxzdm")==null || !epInfoByOrg.getString("qyhyxzdm").contains(BusinessSectorTypeEnum.HOUSING_LEASING_COMPANIES.getValue())) {
                        taxHS = ReduceOnePoint5Helper.lqGetTaxAmountHS(billDetailVo.getIncludeTaxAmount());
                    }
                }
                result = taxHS.add(billDetailVo.getAmount()).subtract(billDetailVo.getIncludeTaxAmount());
            }
        } else {
            // Default: TaxCalcUtil computes the tax from the net amount and the rate. For example,
            // 100 at 0.13 gives 13, and against a tax-inclusive 113.00 the gap is 0.
            BigDecimal tax = TaxCalcUtil.calTax(billDetailVo.getAmount(), BigDecimal.ZERO, billDetailVo.getTaxRate(), false, 6);
            result = billDetailVo.getAmount().add(tax).subtract(billDetailVo.getIncludeTaxAmount());
        }
        // The gap is computed before this skip, so the enterprise lookups above still run when the
        // check is off.
        if (bill.isNotCheckTaxDiff()) {
            return;
        }
        // A gap larger than InvoiceConstant.DIFFF_06 in absolute value fails. The message shows
        // the amount and tax rounded to 2 places.
        if (result.abs().compareTo(InvoiceConstant.DIFFF_06) > 0) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细金额与税额计算有误，存在误差，请查正，商品名称[%3$s]，金额[%4$s]，税额[%5$s]!",
                            "BillValidaterHelper_110", "imc-sim-service"),
                            bill.getBillNo(), detailIndex, billDetailVo.getGoodsName(),
                            billDetailVo.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP),
                            billDetailVo.getTaxAmount().setScale(2, BigDecimal.ROUND_HALF_UP)));
        }
    }

    // 明细行规格、单位
    private static void checkSpecificationAndUnit(BillVo bill, BillDetailVo detail, int lineNum, DynamicObject item) {
        // item is the issue-invoice setting; its fieldtolong value chooses between truncation
        // (split) and rejection (hint). Any other value leaves over-long text as it is.
        String invoiceType = bill.getInvoiceType();
        // The specification must be valid GBK before any length rule applies.
        if (StringUtils.isNotBlank(detail.getSpecification())) {
            if (!GBKUtils.checkValidGbk(detail.getSpecification())) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细规格型号[%3$s]包含非GBK编码字符",
                        "BillValidaterHelper_111", "imc-sim-service"),
                        bill.getBillNo(), lineNum, detail.getSpecification()));
            }
            // All-electronic types count characters against 40; other types count GBK bytes
            // against 40.
            if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                // 全电
                if (String.valueOf(detail.getSpecification()).length() > 40
                    && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(item.getString("fieldtolong"))) {
                    // Truncation on all-electronic types keeps the first 39 characters. For
                    // example, a 45-character specification becomes 39 characters.
                    detail.setSpecification(detail.getSpecification().substring(0, 39));
                } else if (String.valueOf(detail.getSpecification()).length() > 40
                    && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(item.getString("fieldtolong"))) {
                    throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(
                        ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细规格型号[%3$s]超过最大字节数[%4$s]",
                            "BillValidaterHelper_112", "imc-sim-service"),
                        bill.getBillNo(), lineNum, detail.getSpecification(), 40));
                }
            } else if (GBKUtils.getGBKLength(detail.getSpecification()) > 40
                && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue()
                .equals(item.getString("fieldtolong"))) {
                // Other types are cut to 40 GBK bytes by GBKUtils.
                detail.setSpecification(GBKUtils.cutGBKString(detail.getSpecification(), 40));
            } else if (GBKUtils.getGBKLength(detail.getSpecification()) > 40
                && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue()
                .equals(item.getString("fieldtolong"))) {
                // The hint setting rejects the over-long specification instead.
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(
                    ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细规格型号[%3$s]超过最大字节数[%4$s]",
                        "BillValidaterHelper_112", "imc-sim-service"),
                    bill.getBillNo(), lineNum, detail.getSpecification(), 40));
            }
        }

        // Units follow the same pattern with a limit of 22.
        if (StringUtils.isNotBlank(detail.getUnits())) {
            if (!GBKUtils.checkValidGbk(detail.getUnits())) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细计量单位[%3$s]包含非GBK编码字符",
                        "BillValidaterHelper_113", "imc-sim-service"),
                        bill.getBillNo(), lineNum, detail.getUnits()));
            }
            if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                // 全电
                if (detail.getUnits().length() > 22
                    && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(item.getString("fieldtolong"))) {
                    // All-electronic truncation keeps the first 21 characters.
                    detail.setUnits(detail.getUnits().substring(0, 21));
                } else if (detail.getUnits().length() > 22
                    && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(item.getString("fieldtolong"))) {
                    throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(
                        ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细计量单位[%3$s]超过最大字符数[%4$s]",
                            "BillValidaterHelper_114", "imc-sim-service"),
                        bill.getBillNo(), lineNum, detail.getUnits(), 22));
                }
            } else if (GBKUtils.getGBKLength(detail.getUnits()) > 22
                && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue()
                .equals(item.getString("fieldtolong"))) {
                // Other types are cut to 22 GBK bytes.
                detail.setUnits(GBKUtils.cutGBKString(detail.getUnits(), 22));
            } else if (GBKUtils.getGBKLength(detail.getUnits()) > 22
                && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(item.getString("fieldtolong"))) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(
                    ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细计量单位[%3$s]超过最大字节数[%4$s]",
                        "BillValidaterHelper_115", "imc-sim-service"),
                    bill.getBillNo(), lineNum, detail.getUnits(), 22));
            }
        }
    }

    /**
     * 车辆明细行校验
     */
    private static void checkVehicleItem(BillVo bill, BillDetailVo detail, int lineNum) {
        // Passes the line's fields as strings to InvoiceCheckService.
        String specialType = bill.getSpecialType();
        String invoiceType = bill.getInvoiceType();
        String lineProperty = String.valueOf(detail.getLineProperty());
        String num = detail.getQuantity();
        String price = detail.getPrice();
        String unit = detail.getUnits();
        // Any exception from the service is turned into an item-error MsgException with the same
        // message.
        try {
            // lineNum here is the 0-based list position passed by validBillDetail.
            InvoiceCheckService.checkVehicleItem(specialType, invoiceType, lineProperty, lineNum, num, price, unit);
        } catch (Exception e) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), e.getMessage());
        }

    }

    /**
     * 单据规格、单位、行备注校验方法
     */
    public static void checkSpecificationAndUnitAndRemark(BillVo bill, int lineNum, DynamicObject issueInvSetting, BillDetailVo detail) {
        // Same specification and unit rules as checkSpecificationAndUnit, plus a line-remark rule.
        // Unlike that method, the all-electronic specification length is read without
        // String.valueOf.
        String invoiceType = bill.getInvoiceType();
        if (StringUtils.isNotBlank(detail.getSpecification())) {
            if (!GBKUtils.checkValidGbk(detail.getSpecification())) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细规格型号[%3$s]包含非GBK编码字符",
                        "BillValidaterHelper_111", "imc-sim-service"),
                        bill.getBillNo(), lineNum, detail.getSpecification()));
            }
            // All-electronic specification limit is 40 characters, truncated to 39 when split.
            if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                // 全电
                if (detail.getSpecification().length() > 40
                    && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    // Keeps the first 39 characters, as in checkSpecificationAndUnit.
                    detail.setSpecification(detail.getSpecification().substring(0, 39));
                } else if (detail.getSpecification().length() > 40
                    && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(
                        ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细规格型号[%3$s]超过最大字符数[%4$s]",
                            "BillValidaterHelper_116", "imc-sim-service"),
                        bill.getBillNo(), lineNum, detail.getSpecification(), 40));
                }
            } else if (GBKUtils.getGBKLength(detail.getSpecification()) > 40
                && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue()
                .equals(issueInvSetting.getString("fieldtolong"))) {
                // Other types are cut to 40 GBK bytes.
                detail.setSpecification(GBKUtils.cutGBKString(detail.getSpecification(), 40));
            } else if (GBKUtils.getGBKLength(detail.getSpecification()) > 40
                && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(
                    ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细规格型号[%3$s]超过最大字节数[%4$s]",
                        "BillValidaterHelper_112", "imc-sim-service"),
                    bill.getBillNo(), lineNum, detail.getSpecification(), 40));
            }
        }

        if (StringUtils.isNotBlank(detail.getUnits())) {
            if (!GBKUtils.checkValidGbk(detail.getUnits())) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细计量单位[%3$s]包含非GBK编码字符",
                        "BillValidaterHelper_113", "imc-sim-service"),
                        bill.getBillNo(), lineNum, detail.getUnits()));
            }
            // Units: 22 characters on all-electronic types, truncated to 21 characters when split.
            if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                // 全电
                if (detail.getUnits().length() > 22
                    && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    // Keeps the first 21 characters.
                    detail.setUnits(detail.getUnits().substring(0, 21));
                } else if (detail.getUnits().length() > 22
                    && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(
                        ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细计量单位[%3$s]超过最大字符数[%4$s]",
                            "BillValidaterHelper_114", "imc-sim-service"),
                        bill.getBillNo(), lineNum, detail.getUnits(), 22));
                }
            } else if (GBKUtils.getGBKLength(detail.getUnits()) > 22
                && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue()
                .equals(issueInvSetting.getString("fieldtolong"))) {
                detail.setUnits(GBKUtils.cutGBKString(detail.getUnits(), 22));
            } else if (GBKUtils.getGBKLength(detail.getUnits()) > 22
                && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细计量单位[%3$s]超过最大字节数[%4$s]",
                        "BillValidaterHelper_115", "imc-sim-service"),
                        bill.getBillNo(), lineNum, detail.getUnits(), 22));
            }
        }

        // 明细行备注校验
        if (StringUtils.isNotBlank(detail.getLineRemark())) {
            // The line remark must be valid GBK.
            if (!GBKUtils.checkValidGbk(detail.getLineRemark())) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细行备注[%3$s]包含非GBK编码字符",
                        "BillValidaterHelper_117", "imc-sim-service"),
                        bill.getBillNo(), lineNum, detail.getLineRemark()));
            }
            // A line remark over 100 GBK bytes is truncated with the split setting and rejected
            // with the hint setting.
            if (GBKUtils.getGBKLength(detail.getLineRemark()) > 100
                && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue()
                .equals(issueInvSetting.getString("fieldtolong"))) {
                // Cut to 100 GBK bytes by GBKUtils.
                detail.setLineRemark(GBKUtils.cutGBKString(detail.getLineRemark(), 100));
            } else if (GBKUtils.getGBKLength(detail.getLineRemark()) > 100
                && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                // The hint setting reports the remark and the 100-byte limit.
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细行备注[%3$s]超过最大字节数[%4$s]",
                        "BillValidaterHelper_118", "imc-sim-service"),
                        bill.getBillNo(), lineNum, detail.getLineRemark(), 100));
            }
        }
    }

    /**
     * Validates the goods name before the tax class code is verified, so the revenue name in the
     * prefix is whatever the line carries at that point.
     */
    private static void checkGoodsName(BillVo bill, BillDetailVo detail, int lineNum) {
        // A blank goods name fails first.
        if (StringUtils.isBlank(detail.getGoodsName())) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细商品名称不能为空",
                    "BillValidaterHelper_119", "imc-sim-service"), bill.getBillNo(), lineNum));
        }

        if (StringUtils.isNotBlank(detail.getGoodsName())) {
            // The bare goods name must be valid GBK.
            if (!GBKUtils.checkValidGbk(detail.getGoodsName())) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细商品名称[%3$s]包含非GBK编码字符",
                        "BillValidaterHelper_88", "imc-sim-service"),
                        bill.getBillNo(), lineNum, detail.getGoodsName()));
            }
            // Builds the printed form "*" + revenue name + "*" + goods name for the length rule on
            // other types.
            String tempGoodsName = '*' + detail.getRevenueName() + '*' + detail.getGoodsName();
            // All-electronic special and normal types limit the bare goods name to 100 characters.
            if (InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(bill.getInvoiceType())
                || InvoiceType.ALL_E_NORMAL.getTypeCode().equals(bill.getInvoiceType())) {
                if (detail.getGoodsName() != null && detail.getGoodsName().length() > 100) {
                    throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细商品名称[%3$s]超过最大字符数[%4$s]",
                            "BillValidaterHelper_139", "imc-sim-service"),
                            bill.getBillNo(), lineNum, detail.getGoodsName(), 100));
                }
            } else {
                // Other types reject a prefixed name over 92 GBK bytes, with no truncation option
                // here.
                if (GBKUtils.getGBKLength(tempGoodsName) > 92) {
                    throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细简称+商品名称[%3$s]超过最大字节数[%4$s]",
                            "BillValidaterHelper_120", "imc-sim-service"),
                            bill.getBillNo(), lineNum, tempGoodsName, 92));
                }
            }
        } else {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(
                ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细商品名称不能为空",
                    "BillValidaterHelper_119", "imc-sim-service"),
                bill.getBillNo(), lineNum));
        }
    }

    /**
     * Pads a tax class code with trailing zeros to 19 characters, one zero per recursive call.
     */
    private static String paddingRevenueCode(String code) {
        // A blank code becomes "".
        if (StringUtils.isBlank(code)) {
            return "";
        }
        // Codes of 19 characters or more are returned unchanged.
        if (code.length() >= 19) {
            return code;
        }
        // For example, "10101" (5 characters) gets 14 zeros appended.
        return paddingRevenueCode(code + "0");
    }

    /**
     * Decides whether the price×quantity versus amount tolerance is enforced.
     */
    private static boolean isCheckAmountDiff001(BillVo vo) {
        // Bills from AR issuing never enforce it.
        if (CallbackHelperUtil.isFromArIssueBill(vo.getSystemSource())) {
            return false;
        }
        // The config value is read per seller tax id.
        String isCheckAmountDiff = ImcConfigUtil.getValue("sim_bill_save_check_amount", vo.getSellerTaxpayerId());
        // The check is on only when the config is blank; any non-blank value turns it off.
        return StringUtils.isBlank(isCheckAmountDiff);
    }

    /**
     * Returns the value stored as notCheckTaxDiff, so true turns the tax tolerance check off.
     */
    private static boolean isCheckTaxDiff006(BillVo vo) {
        // The config value is read per seller tax id.
        String isChecksTaxDiff = ImcConfigUtil.getValue("sim_bill_save_check_tax", vo.getSellerTaxpayerId());
        // Only the exact value "1" turns the tax tolerance check off.
        return StringUtils.isNotEmpty(isChecksTaxDiff) && "1".equals(isChecksTaxDiff);
    }

    /**
     * 校验减免税原因
     *
     * @param invoiceDTO
     */

    public static void checkReductionTaxType(BillVo invoiceDTO) {
        // A blank reduction tax type passes unchecked.
        if (StringUtils.isNotEmpty(invoiceDTO.getReductionTaxType())) {
            // Only these eight codes are accepted.
            Set<String> stringSet = ImmutableSet.of("01", "02", "03", "04", "05", "51", "52", "53");
            if (!stringSet.contains(invoiceDTO.getReductionTaxType())) {
                throw new MsgException(ApiErrCodeEnum.REDUCTIONTAXTYPE_ERROR.getCode(), ApiErrCodeEnum.REDUCTIONTAXTYPE_ERROR.getMsg());
            }
            // A reduction tax type is allowed only with no special type or with E06.
            if (StringUtils.isNotEmpty(invoiceDTO.getSpecialType()) && !"E06".equals(invoiceDTO.getSpecialType())) {
                throw new MsgException(ApiErrCodeEnum.REDUCTIONTAXTYPE_ERROR2.getCode(), ApiErrCodeEnum.REDUCTIONTAXTYPE_ERROR2.getMsg());
            }
        }
    }

    /**
     * Special-type rules for the tax-control path. Failures throw KDBizException and are not
     * returned.
     */
    public static void validSpecialType(BillVo bill) {
        String specialType = bill.getSpecialType();
        String billNo = bill.getBillNo();
        // Per the comment below, "18" is the motor-vehicle invoice; it needs a special invoice
        // type.
        if ("18".equals(specialType)) {
            // 机动车发票
            List<BillDetailVo> details = bill.getBillDetail();
            String invoiceType = bill.getInvoiceType();
            // Any non-special invoice type is rejected before the lines are read.
            if (!InvoiceUtils.isSpecialInvoice(invoiceType)) {
                // 不是专票
                throw new KDBizException(
                        String.format(ResManager.loadKDString("单据编号：%s,机动车增值税发票的发票类型必须专票", "BillValidaterHelper_121", "imc-sim-service", new Object[0]), billNo));
            }

            // Discount lines (property 1) are skipped; every other line must meet all three rules
            // below.
            for (BillDetailVo detail : details) {
                int lineProperty = detail.getLineProperty();
                // Property-1 lines carry no quantity, price or unit of their own.
                if (1 == lineProperty) {
                    continue;
                }
                // 数量
                String num = detail.getQuantity();
                // The quantity must be a positive integer.
                if (!RegexUtil.isIntegerLargeZero(num)) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("单据编号：%s,机动车增值税发票数量必须为正整数", "BillValidaterHelper_122", "imc-sim-service", new Object[0]), billNo));
                }

                // 单价
                String price = detail.getPrice();
                // The price must be a positive number.
                if (!RegexUtil.isFloatLargeZero(price)) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("单据编号：%s,机动车增值税发票单价必须为正数", "BillValidaterHelper_123", "imc-sim-service", new Object[0]), billNo));
                }

                // 单位必须是辆
                String unit = detail.getUnits();
                // The unit must be "辆" exactly.
                if (!"辆".equals(unit)) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("单据编号：%s,单位栏必须为:辆", "BillValidaterHelper_124", "imc-sim-service", new Object[0]), billNo));
                }
            }
        } else if ("02".equals(specialType)) {
            // 农产品收购发票
            // 发票类型必须为普票,或全电普票
            if (!InvoiceUtils.isNormalInvoice(bill.getInvoiceType()) && !InvoiceType.ALL_E_NORMAL.getTypeCode().equals(bill.getInvoiceType())) {
                // 不是普票
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号：%s, 农产品收购发票的发票类型必须为普票", "BillValidaterHelper_125", "imc-sim-service", new Object[0]),
                        billNo));
            }

            // For "02" the type must be a normal invoice or the all-electronic normal type, and
            // all-electronic bills also need a card type.
            if (InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) && StringUtils.isEmpty(bill.getCardType())) {
                // 数电票农产品收购发票证件类型必填
                throw new KDBizException(
                        String.format(ResManager.loadKDString("单据编号：%s, 数电票农产品收购发票证件类型必填", "BillValidaterHelper_126", "imc-sim-service", new Object[0]), billNo));
            }
        } else if ("E07".equals(specialType)) {
            // 代收车船税
            dealCheckVesselVehicheMethod(bill);
        }
    }

    /**
     * Bean-side E07 rule used by validSpecialType.
     */
    private static void dealCheckVesselVehicheMethod(BillVo bill) {
        String billNo = bill.getBillNo();
        List<BillDetailVo> details = bill.getBillDetail();
        for (BillDetailVo detail : details) {
            // 单位必须是辆
            String unit = detail.getUnits();
            int lineProperty = detail.getLineProperty();
            // Every non-discount line, property 0 included, must use unit "辆".
            if (lineProperty != 1 && !"辆".equals(unit)) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号：%s,单位栏必须为:辆", "BillValidaterHelper_124", "imc-sim-service", new Object[0]), billNo));
            }
        }
    }

    /**
     * Entity-side E07 rules: E07 with vehicle rows is rejected on tax-control invoices. On
     * all-electronic invoices it must be the normal type, with "辆" on goods rows and at least one
     * vehicle row.
     */
    public static void dealCheckVessalVehicheMethod(DynamicObject originBillDynamicObject) {
        //单据编号
        String billNo = originBillDynamicObject.getString("billno");
        //发票类型
        String invoiceType = originBillDynamicObject.getString("invoicetype");
        //特殊票种类型
        String specialType = originBillDynamicObject.getString("specialtype");

        // checkIsTaxInvoice decides which invoice types count as tax-control here.
        boolean flag = InvoiceType.checkIsTaxInvoice(invoiceType);
        //车船税信息
        DynamicObjectCollection dynamicObjectCollection = originBillDynamicObject.getDynamicObjectCollection("vehichevesselships");
        // A tax-control E07 bill with no vehicle rows is not rejected here.
        if (flag && "E07".equals(specialType) && dynamicObjectCollection != null && dynamicObjectCollection.size() > 0) {
            //开具税控发票时，不能支持代收车船税服务
            String errorMsg = ResManager.loadKDString("开具税控发票时，不能够支持代收车船税服务", "BillValidaterHelper_132", "imc-sim-service", new Object[0]);
            throw new KDBizException(errorMsg);
        }
        // Only all-electronic E07 bills go through the remaining rules.
        if (InvoiceUtils.isAllEInvoice(invoiceType) && "E07".equals(specialType)) {
            // The all-electronic special type is rejected for E07.
            if (InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType)) {
                //代收车船税只允许开具数电普票
                String errorMsg = ResManager.loadKDString("代收车船税特殊票种只允许开具数电票（普通发票）", "BillValidaterHelper_131", "imc-sim-service", new Object[0]);
                throw new KDBizException(errorMsg);
            }
            // The item collection must exist on the entity, or the loop throws a
            // NullPointerException.
            DynamicObjectCollection itemObjectCollection = originBillDynamicObject.getDynamicObjectCollection("sim_original_bill_item");
            for(DynamicObject itemObject : itemObjectCollection){
                String unit = itemObject.getString("unit");
                String rowtype = itemObject.getString("rowtype");
                // Only rowtype "2" rows are checked for the unit.
                if ("2".equals(rowtype) && !"辆".equals(unit)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据编号：%s,单位栏必须为:辆", "BillValidaterHelper_124", "imc-sim-service", new Object[0]), billNo));
                }
            }
            // The vehicle-row check comes after the unit check, so a bad unit is reported first.
            if (dynamicObjectCollection == null || dynamicObjectCollection.isEmpty()) {
                //代收车船税时，明细分录数据不能为空! 
                throw new KDBizException(String.format(ResManager.loadKDString("特殊票种类型为：代收车船税时，明细分录数据不能为空!", "BillValidaterHelper_134", "imc-sim-service", new Object[0]), billNo));
            }

        }
    }

    /**
     * Builds the display period for E07 vehicle rows from their start and end dates.
     */
    public static void dealSetPeriodDateMethod(DynamicObject originBillDynamicObject) {
        //特殊票种类型
        String specialType = originBillDynamicObject.getString("specialtype");
        // Other special types are left untouched.
        if ("E07".equals(specialType)) {
            DynamicObjectCollection vesselShipCollection = originBillDynamicObject.getDynamicObjectCollection("vehichevesselships");
            for (DynamicObject vesselShipItem : vesselShipCollection) {
                Date periodStartDate = vesselShipItem.getDate("periodstartdate");
                Date peroidEndDate = vesselShipItem.getDate("periodenddate");
                // A row missing either date keeps its existing perioddate.
                if (periodStartDate != null && peroidEndDate != null) {
                    // Format "yyyy-MM yyyy-MM", start then end, separated by one space.
                    String periodDate = DateUtils.format(periodStartDate, "yyyy-MM") + " " + DateUtils.format(peroidEndDate, "yyyy-MM");
                    vesselShipItem.set("perioddate", periodDate);
                }
            }
        }
    }

    /**
     * Checks the tax-period date format in raw open-API payloads before they are parsed into
     * bills.
     */
    public static void dealCheckVessalShipPeriodMethod(String interfaceCode, String data) {
        //单据推送的
        if (OpenApiInterfaceCodeEnum.BILL_PUSH.getCode().equals(interfaceCode)) {
            // A bill-push payload is a JSON array of bills, each checked in turn. A null or empty
            // array passes.
            JSONArray jsonArray = JSONArray.parseArray(data);
            if (jsonArray != null && !jsonArray.isEmpty()) {
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    dealCheckVessalShipPeriodMethod(jsonObject);
                }
            }
        } else if (OpenApiInterfaceCodeEnum.ALLE_INVOICE_OPEN.getCode().equals(interfaceCode)) {
            //数电开票
            JSONObject jsonObject = JSONObject.parseObject(data);
            // An all-electronic issue payload is a single bill object. Any other interface code is
            // not checked.
            dealCheckVessalShipPeriodMethod(jsonObject);
        }
    }

    /**
     * Checks each vehicle row's start and end period dates with
     * InvoiceCheckService.isValidDateFormat.
     */
    private static void dealCheckVessalShipPeriodMethod(JSONObject jsonObject) {
        // Payloads without vehicheVesselShipList, or with a blank value, pass.
        if (jsonObject.containsKey("vehicheVesselShipList")) {
            //车船税信息
            String vehicheVesselShipList = jsonObject.getString("vehicheVesselShipList");
            if (StringUtils.isNotBlank(vehicheVesselShipList)) {
                // The list is read as a string and parsed again as a JSON array.
                JSONArray subArray = JSONArray.parseArray(vehicheVesselShipList);
                for (int j = 0; j < subArray.size(); j++) {
                    JSONObject subObject = subArray.getJSONObject(j);
                    //税款所属期起始日期
                    String periodStartDate = subObject.getString("periodStartDate");
                    //税款所属期结束日期
                    String periodEndDate = subObject.getString("periodEndDate");
                    // Both dates are validated before the check, so either one failing rejects the
                    // payload.
                    boolean flag1 = InvoiceCheckService.isValidDateFormat(periodStartDate);
                    boolean flag2 = InvoiceCheckService.isValidDateFormat(periodEndDate);
                    // The first bad row throws; later rows are not checked.
                    if (!flag1 || !flag2) {
                        //税款所属期起止日期的格式必须为:yyyy-MM
                        throw new KDBizException(ResManager.loadKDString("特殊票种类型为：代收车船税时，税款所属期起止日期的格式必须为:yyyy-MM", "BillValidaterHelper_138", "imc-sim-service", new Object[0]));
                    }
                }
            }
        }
    }

    /**
     * 校验长度
     */
    public static void checkLength(DataEntityPropertyCollection properties, String key, BillVo bill, String val) {
        // Only text properties have a length limit; a missing or non-text property skips the check
        // because instanceof is false.
        IDataEntityProperty property = (IDataEntityProperty) properties.get(key);
        // Other property kinds pass with no check.
        if (property instanceof TextProp) {
            int maxLenth = ((TextProp) property).getMaxLenth();
            // Length is measured in GBK bytes against the property's maximum length, with the
            // field's display name in the message.
            if (GBKUtils.getGBKLength(val) > maxLenth) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("单据：%1$s的%2$s超长", "BillPushServiceImpl_36", "imc-sim-webapi", new Object[] {}), bill.getBillNo(), property.getDisplayName().getLocaleValue()));
            }
        }
    }

    /**
     * 校验煤炭种类代码
     */
    private static void checkcoalTypeCode(BillVo bill, BillDetailVo detail, int index) {
        // Sellers on the lqpt channel skip the coal check.
        if (EnterpriseHelper.isLqptChannel(bill.getSellerTaxpayerId())) {
            return;
        }
        // Negative bills skip it too.
        if (-1 == bill.getBillProperty()) {
            // 红字不校验
            return;
        }

        // Only revenue codes listed in CoalTypeCodeEnum.coalTypeGoodsCode are checked;
        // validBillDetail has already padded the code.
        if (!CoalTypeCodeEnum.coalTypeGoodsCode.contains(detail.getRevenueCode())) {
            // 只校验煤炭类税收分类编码
            return;
        }

        // Coal lines must carry a coal type code.
        if (StringUtils.isEmpty(detail.getCoalTypeCode())) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行煤炭种类代码必填", "BillValidaterHelper_163", "imc-sim-service", new Object[0]), bill.getBillNo(), index));
        }
        // The code must be one of CoalTypeCodeEnum.coalTypeCodeSet.
        if (!CoalTypeCodeEnum.coalTypeCodeSet.contains(detail.getCoalTypeCode())) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行煤炭种类代码填写有误，正确值为【0100，0201，0202，0203，0204，0300】其中之一", "BillValidaterHelper_164",
                            "imc-sim-service", new Object[0]), bill.getBillNo(), index));
        }
    }
}
