/*
 * Shared helpers for the bill-center invoicing flow over sim_isomerism_bill_data records: loading
 * bills with their org, payment, product and tax configuration, filling bill items and buyer data,
 * and totalling item amounts per invoice type. Several lookups either throw KDBizException or,
 * when the caller passes a subErrorMsgMap, record the failing code under an error key and
 * continue, so batch callers can gather every problem in one pass. dealSplitDimensionMethod and
 * dealSetDefaultOrgMethod set an item's org, tax number and split key, and
 * dealGruopItemAmountMethod later reads the item's invoicable switch and tax code. Only static
 * final fields exist, so no state is shared between calls.
 */
package kd.imc.sim.billcenter;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.model.billcenter.BillCenterVo;
import kd.imc.sim.common.model.billcenter.BillErrorVo;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 账单中心开票公共服务
 */
public class BillCenterInvoiceCommonService {
	private static final Log logger = LogFactory.getLog(BillCenterInvoiceCommonService.class);
	
	/** 换行标志 **/
	private static final String ENTER_FLAG = "\n";
	/** 特殊字符标志 **/
	private static final String SPECIAL_FLAG = "~";
	
	/**
	 * 单个对象加载
	 * @param pkId
	 * @return
	 */
	public DynamicObject dealLoadSingleObject(Long pkId) {
		// Loads the full record by primary key in one call; unlike the filter-based loaders below,
		// no id-only query runs first.
		return BusinessDataServiceHelper.loadSingle(pkId, "sim_isomerism_bill_data");
	}
	
	/**
	 * 加载账单中心类型对象
	 * @param qFilter
	 * @return
	 */
	public DynamicObject dealLoadIsomerismBillDataMethod(QFilter qFilter) {
		// Two-step load: the first query selects only the id of a single match, and the second
		// loads every field of that record by id. If several records match, only the one
		// loadSingle returns is used; with no match the method returns null without a second
		// query.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
				"sim_isomerism_bill_data", "id", new QFilter[] { qFilter });
		if (dynamicObject != null) {
			Long pkId = dynamicObject.getLong("id");
			return BusinessDataServiceHelper.loadSingle(pkId, "sim_isomerism_bill_data");
		}
		return null;
	}
	
	/**
	 * 根据外系统编码获取发票云中的组织对象
	 * @param systemCode
	 * @return
	 */
	public DynamicObject getOrgMethod(String systemCode) {
		// Matches the mapping on system_code alone, so any mapping row of that system is accepted;
		// the QFilter overload then takes the first row returned.
		QFilter qFilter = new QFilter("system_code", QCP.equals, systemCode);
		DynamicObject orgObject = getOrgMethod(qFilter);
		if(orgObject == null) {
			String errorMsg = ResManager.loadKDString("当前业务系统的组织映射关系未匹配到，请联系管理员配置！", 
					"BillCenterInvoiceCommonService_5", "imc-sim-service");
			// Unlike the QFilter overload, a missing mapping is an error here rather than a null
			// result, so callers of this overload never receive null.
			throw new KDBizException(errorMsg);
		}
		return orgObject;
	}
	
	/**
	 * 根据外系统编码获取发票云中的组织对象
	 * @param qFilter
	 * @return
	 */
	public DynamicObject getOrgMethod(QFilter qFilter) {
		BillCenterOrgMappingService billCenterOrgMappingService = new BillCenterOrgMappingService();
		DynamicObjectCollection dynamicObjectCollection = 
				billCenterOrgMappingService.loadSourceTargetOrgMapping(qFilter);
		// Only the first mapping row is used, and its target_org_id reference is returned as the
		// org. The result is null when the collection is null or empty, and also when that row has
		// no target org set.
		if (dynamicObjectCollection != null && dynamicObjectCollection.size() > 0) {
			DynamicObject dynamicObject = dynamicObjectCollection.get(0);
			return dynamicObject.getDynamicObject("target_org_id");
		}
		return null;
	}
	
	/**
	 * 根据外系统编码获取外系统组织名称
	 * @param orgCode 外系统组织编码
	 * @param systemCode 外系统编码
	 * @return
	 */
	public String getOrgNameMethod(String orgCode, String systemCode) {
		// The filter selects the front-system config by system number whose source-org entries
		// include orgCode, but the loaded object still carries all its entries, so the loop below
		// must find the exact entry to read its name.
		QFilter qFilter = new QFilter("number", QCP.equals, systemCode).and(
				"sim_front_system_cfg.system_source_org.source_org_code", QCP.equals, orgCode);
		BillCenterOrgMappingService billCenterOrgMappingService = new BillCenterOrgMappingService();
		DynamicObject dynamicObject = billCenterOrgMappingService.loadSingle(qFilter);
		logger.info("根据系统编码：{}, 组织编码:{}, 查询发票云组织信息对象是否存在：{}", systemCode, orgCode, (dynamicObject != null));
		if(dynamicObject != null) {
			DynamicObjectCollection dynamicObjectCollection =
					dynamicObject.getDynamicObjectCollection("system_source_org");
			// Returns the name of the first entry whose code equals orgCode exactly,
			// case-sensitive; null when no system or no entry matches.
			for(DynamicObject orgObject : dynamicObjectCollection) {
				String source_org_code = orgObject.getString("source_org_code");
				if(orgCode.equals(source_org_code)) {
					return orgObject.getString("source_org_name");
				}
			}
		}
		return null;
	}
	
	/**
	 * 根据外系统编码获取系统名称
	 * @param systemCode 外系统编码
	 * @return
	 */
	public String getSystemNameMethod(String systemCode) {
		// Looks up the front-system config by its number and returns its name field, or null when
		// no config has that number.
		QFilter qFilter = new QFilter("number", QCP.equals, systemCode);
		BillCenterOrgMappingService billCenterOrgMappingService = new BillCenterOrgMappingService();
		DynamicObject dynamicObject = billCenterOrgMappingService.loadSingle(qFilter);
		logger.info("根据系统编码：{}, 查询发票云组织信息对象是否存在：{}", systemCode, (dynamicObject != null));
		if(dynamicObject != null) {
			return dynamicObject.getString("name");
		}
		return null;
	}
	
	/**
	 * 根据支付编码获取支付对象
	 * @param paymentMethod
	 * @param subErrorMsgMap
	 * @param systemCode
	 * @return
	 */
	public DynamicObject getPaymentObjectMethod(String paymentMethod, 
			Map<String, Set<String>> subErrorMsgMap, String systemCode) {
		// The payment type must match both its number and the calling system, so the same payment
		// code can exist separately for each external system.
		QFilter qFilter = new QFilter("number", QCP.equals, paymentMethod)
				.and("system_code", QCP.equals, systemCode);
		DynamicObject simPayObject = BusinessDataServiceHelper.loadSingle(
				"sim_pay_type", "id", new QFilter[] { qFilter });
		if(simPayObject != null) {
			Long pkId = simPayObject.getLong("id");
			// Reload by id to get every field, since the first query selected only id.
			simPayObject = BusinessDataServiceHelper.loadSingle(pkId, "sim_pay_type");
			// Two checks run independently: a status other than C is reported as not approved, and
			// an enable value of 0 as disabled. With a null map the first failing check throws;
			// with a map both can be recorded, under approvalCode and disableCode with the payment
			// code as value, and the object is still returned.
			if(!"C".equals(simPayObject.getString("status"))) {
				if(subErrorMsgMap == null) {
					String errorMsg = String.format(ResManager.loadKDString("当前支付编码:%1$s，未审核！", 
							"BillCenterInvoiceCommonService_4", "imc-sim-service"), paymentMethod);
					throw new KDBizException(errorMsg);
				}
				dealAddErrorMsgMethod("approvalCode", paymentMethod, subErrorMsgMap);
			}
			if("0".equals(simPayObject.getString("enable"))) {
				if(subErrorMsgMap == null) {
					String errorMsg = String.format(ResManager.loadKDString("当前支付编码:%1$s，已禁用！", 
							"BillCenterInvoiceCommonService_3", "imc-sim-service"), paymentMethod);
					throw new KDBizException(errorMsg);
				}
				// 添加支付已禁用信息
				dealAddErrorMsgMethod("disableCode", paymentMethod, subErrorMsgMap);
			}
		}
		// Returns null only when no payment type matched; a found but unapproved or disabled one
		// is also returned whenever errors go into the map.
		return simPayObject;
	}
	
	/**
	 * 验证当前账单中心数据是否已存在
	 * @param key
	 * @param value
	 * @param systemCode
	 * @return
	 */
	public DynamicObject dealCheckBillCenterDataMethod(String key, String value, String systemCode) {
		logger.info("dealCreateBillCenterDataMethod, systemCode:{}, key:{}, value:{}",
				systemCode, key, value);
		// Any field name can serve as key, combined with system_code, so the same bill number from
		// two systems stays separate; e.g. key billno, value B001 and system S1 match only the S1
		// record B001.
		QFilter qFilter = new QFilter(key, QCP.equals, value).and("system_code", QCP.equals, systemCode);
		DynamicObject dynamicObject = dealLoadIsomerismBillDataMethod(qFilter);
		return dynamicObject;
	}
	
	/**
	 * 根据自定义查询方式获取异构账单数据
	 * @param qFilter
	 * @return
	 */
	public DynamicObjectCollection dealCheckBillCenterDataMethod(QFilter qFilter) {
		DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
		// Loads ids first, then each record in full by id, so a filter matching n records costs
		// n+1 queries; the result keeps the order of the id query and is an empty collection, not
		// null, when nothing matches.
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(
				"sim_isomerism_bill_data", "id", new QFilter[] { qFilter });
		for(DynamicObject dynamicObject : dynamicObjects) {
			Long pkId = dynamicObject.getLong("id");
			dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, "sim_isomerism_bill_data");
			dynamicObjectCollection.add(dynamicObject);
		}
		return dynamicObjectCollection;
	}
	
	/**
	 * 根据过滤条件获取账单中心数据
	 * @param qFilter 过滤条件
	 * @return
	 */
	public DynamicObject[] getBillCenterData(QFilter qFilter) {
		// Loads every property of the bill entity, as listed by PropertieUtil, in one query
		// instead of an id query followed by full reloads.
		return BusinessDataServiceHelper.load("sim_isomerism_bill_data", 
				PropertieUtil.getAllPropertiesSplitByComma("sim_isomerism_bill_data", true), new QFilter[] { qFilter });
	}
	
	/**
	 * 根据参数对象检查当前操作标识是否为APP
	 * @param paramContent
	 * @return
	 */
	public boolean dealCheckAppOpKeyMethod(String paramContent) {
		// Expects paramContent to be a JSON object; the check is an exact, case-sensitive match on
		// opKey, so app or a missing opKey gives false.
		JSONObject jsonObject = JSONObject.parseObject(paramContent);
		String opKey = jsonObject.getString("opKey");
		return "APP".equals(opKey);
	}
	
	/**
	 * 检查是否超过30天，处理从原订单编号获取发票信息数据时
	 * @param applyBillList
	 */
	public void dealCheckMoreThan30Method(List<BillVo> applyBillList) {
		// One BillErrorVo is collected per expired bill; since it is added to a List of BillVo,
		// BillErrorVo is a BillVo subtype.
		List<BillErrorVo> billErrorVoList = new ArrayList<>(applyBillList.size());
		Date nowDate = new Date();
		for(BillVo billVo : applyBillList) {
			String billNo = billVo.getBillNo();
			String billDate = billVo.getBillDate();
			Date bill_date;
			// A bill without a date is given the current time, so its gap is measured from now
			// rather than from a stored date.
			if(StringUtils.isEmpty(billDate)) {
				bill_date = new Date();
			}else {
				bill_date = DateUtils.stringToDate(billDate);
			}
			int disDays = DateUtils.timeDifferenceDay(bill_date, nowDate);
			logger.info("dealRecentlyOrderDataMethod, billNo:{}, disDays:{}", billNo, disDays);
			// Only a difference strictly above 30 fails: a value of 30 still passes, 31 is
			// rejected.
			if(disDays > 30) {
				BillErrorVo billErrorVo = new BillErrorVo();
				billErrorVo.setBillNo(billNo);
				billErrorVo.setFailNum(1);
				String errorMsg = ResManager.loadKDString("该订单已经过30天有效期，无法自助开票，如需帮助请联系客服手工处理!", 
						"BillCenterInvoiceCommonService_2", "imc-sim-service");
				billErrorVo.setErrorMsg(errorMsg);
				billErrorVoList.add(billErrorVo);
			}
		}
		logger.info("dealCheckMoreThan30Method, billErrorVoList大小:{}", billErrorVoList.size());
		// If even one bill expired, the caller's list is replaced in place by only the error
		// entries, dropping the valid bills too; e.g. three bills with one expired leave a list
		// holding one BillErrorVo. When none expired the list is left unchanged.
		if(billErrorVoList.size() > 0) {
			applyBillList.clear();
			applyBillList.addAll(billErrorVoList);
		}
	}
	
	/**
	 * 处理格式化账单数据并获取最新的订单列表
	 * @param dynamicObject
	 * @param applyBillList
	 */
	public void dealFormatBillDataMethod(DynamicObject dynamicObject, List<BillVo> applyBillList) {
		BillCenterVo billVo = new BillCenterVo();
		String billNo = dynamicObject.getString("billno");
		// A bill whose number is already in the list is skipped, so calling this twice for the
		// same record adds it once.
		boolean flag = checkBillIsExistMethod(applyBillList, billNo);
		if(flag) {
			logger.error("当前订单号:{}，已经在账单订单列表中！", billNo);
			return;
		}
		billVo.setBillNo(billNo);
		Date bill_date = dynamicObject.getDate("bill_date");
		billVo.setBillDate(DateUtils.format(bill_date));
		BigDecimal totalAmount = dynamicObject.getBigDecimal("total_amount");
		billVo.setIncludeTaxAmount(totalAmount);
		// 可开票金额
		BigDecimal invoicable_amount = dynamicObject.getBigDecimal("invoicable_amount");
		logger.info("dealFormatBillDataMethod, billNo:{}, billDate:{}, totalAmount:{}, invoicable_amount:{}",
				billNo, bill_date, totalAmount, invoicable_amount);
		// 若可开票金额为空或为0（无效数据），则不处理。
		if (invoicable_amount == null || invoicable_amount.compareTo(BigDecimal.ZERO) == 0) {
			return;
		}
		// The confirm amount is the invoicable amount while includeTaxAmount keeps the bill total;
		// e.g. total 200 and invoicable 150 give includeTaxAmount 200 and confirmAmount 150.
		billVo.setConfirmAmount(invoicable_amount);
		DynamicObjectCollection dynamicObjectCollection =
				dynamicObject.getDynamicObjectCollection("sim_isomerism_item_data");
		if (dynamicObjectCollection != null && !dynamicObjectCollection.isEmpty()) {
			// Only the first item's product name becomes the goods name; with no items the goods
			// name stays unset but the bill is still added.
			billVo.setGoodsName(((DynamicObject)dynamicObjectCollection.get(0)).getString("product_name"));
		}
		// Results leave this method only by being appended to the caller's list.
		applyBillList.add(billVo);
	}
	
	/**
	 * 检查当前账单是否存在订单列表中
	 * @param applyBillList 账单订单列表
	 * @param billNo 账单号
	 * @return
	 */
	private boolean checkBillIsExistMethod(List<BillVo> applyBillList, String billNo) {
		// An empty billNo never counts as present, so bills without a number are never treated as
		// duplicates.
		if (!applyBillList.isEmpty()) {
			for (BillVo billVo : applyBillList) {
				if (StringUtils.isNotEmpty(billNo) && billNo.equals(billVo.getBillNo())) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 根据错误code与错误信息添加到Map中
	 * @param key 错误code
	 * @param value 错误消息
	 * @param subErrorMsgMap
	 */
	public void dealAddErrorMsgMethod(String key, String value, Map<String, Set<String>> subErrorMsgMap) {
		// A null map makes this a no-op, so the dimension helpers drop their errors silently when
		// no map is given.
		if(subErrorMsgMap == null) {
			return;
		}
		// Values are kept in a HashSet per key, so repeats merge and order is not guaranteed; e.g.
		// adding orgCode/A01 twice and orgCode/B02 once gives orgCode mapped to the set of A01 and
		// B02.
		if(subErrorMsgMap.containsKey(key)) {
			Set<String> errorMsgSet = subErrorMsgMap.get(key);
			errorMsgSet.add(value);
		}else {
			Set<String> errorMsgSet = new HashSet<>();
			errorMsgSet.add(value);
			subErrorMsgMap.put(key, errorMsgSet);
		}
	}
	
	/**
	 * 账单中心分拆维度数据
	 * @param systemCode
	 * @param orgCode
	 * @param productCode
	 * @param itemObject
	 * @param subErrorMsgMap
	 */
	public void dealSplitDimensionMethod(String systemCode, String orgCode, String productCode,
			DynamicObject itemObject, Map<String, Set<String>> subErrorMsgMap) {
		logger.info("getSplitDimensionMethod, systemCode:{}, orgCode:{}, productCode:{}",
				systemCode, orgCode, productCode);
		// Resolves the platform org through the org mapping by system and external org number;
		// without it nothing is set on the item and only an orgCode error is recorded.
		QFilter qFilter = new QFilter("system_code", QCP.equals, systemCode)
				.and("number", QCP.equals, orgCode);
		DynamicObject dynamicObject = getOrgMethod(qFilter);
		if(dynamicObject != null) {
			// 获取组织Id
			Long orgId = dynamicObject.getLong("id");
			// 获取商品基础信息过滤条件
			QFilter orgFilter = ImcBaseDataHelper.getGoodsInfoFilter(orgId);
			logger.info("getSplitDimensionMethod, orgid:{}, qFilter:{}", orgId, orgFilter);
			// 根据商品编码找到对应的商品基础对象
			QFilter qFilter2 = new QFilter("number", QCP.equals, productCode)
					.and("enable", QCP.equals, "1")
					.and("lbsv_system_code", QCP.equals, systemCode);
			// The product must pass the org's goods filter and match the code, an enable value of
			// 1 and the calling system; the id-only query is followed by a full reload.
			DynamicObject productObject = BusinessDataServiceHelper.loadSingle(
					"bdm_goods_info", "id", new QFilter[] { orgFilter, qFilter2 });
			if(productObject != null) {
				Long pkId = productObject.getLong("id");
				productObject = BusinessDataServiceHelper.loadSingle(pkId, "bdm_goods_info");
				String saleFlag = productObject.getString("sale_flag");
				String saleTaxNo = productObject.getString("sale_tax_no");
				// 设置税率
				if(StringUtils.isEmpty(productObject.getString("taxrate"))) {
					// 添加添加错误信息
					dealAddErrorMsgMethod("taxRate", productCode, subErrorMsgMap);
				}else {
					// The rate string is parsed with new BigDecimal, so a non-numeric value throws
					// NumberFormatException instead of being recorded as a taxRate error.
					itemObject.set("tax_rate", new BigDecimal(productObject.getString("taxrate")));
				}
				// 若是能销售 -- 设置销售组织
				if("1".equals(saleFlag)) {
					// When sale_flag is 1 the product's sale org replaces the mapped org as the
					// item's orgid; if none is set, a saleOrg error is recorded and the mapped org
					// is kept.
					DynamicObject saleOrgObject = productObject.getDynamicObject("sale_org");
					if(saleOrgObject == null) {
						// 添加添加错误信息
						dealAddErrorMsgMethod("saleOrg", productCode, subErrorMsgMap);
					}else {
						orgId = saleOrgObject.getLong("id");
					}
				}
				// 设置开票开关
				if("1".equals(productObject.getString("isopeninvoice"))) {
					// Any isopeninvoice value other than 1, including null, switches the item off,
					// and dealGruopItemAmountMethod skips items whose switch is 0.
					itemObject.set("invoicable_switch", "1");
				}else {
					itemObject.set("invoicable_switch", "0");
				}
				String taxNo;
				// 是否设置销售方税号
				if(StringUtils.isNotEmpty(saleTaxNo)) {
					taxNo = saleTaxNo;
				}else {
					taxNo = getTaxNoByOrgCode(systemCode, orgCode, subErrorMsgMap);
				}
				itemObject.set("orgid", orgId);
				itemObject.set("tax_no", taxNo);
				// The split key is set to the same value as the tax number, so items with equal
				// seller tax numbers share a split key.
				itemObject.set("splitkey", taxNo);
				itemObject.set("specification", productObject.getString("specifications"));
				itemObject.set("product_unit", productObject.getString("unit"));
				// 设置税收分类编码
				DynamicObject taxCodeObject = productObject.getDynamicObject("taxcode");
				if(taxCodeObject != null) {
					itemObject.set("tax_code", taxCodeObject.getString("number"));
				}else {
					// tax_code is cleared explicitly when the product has no tax code, so no
					// earlier value stays on the item.
					itemObject.set("tax_code", null);
				}
				// 设置项目分类所属账单中心
				DynamicObject itemTypeObject = getBillCenterItemType(productObject);
				// The item type comes from the product's tax code with a fallback to the other
				// category; it is null only when the product has no tax code or neither category
				// exists, and then an itemType error is recorded.
				if(itemTypeObject == null) {
					// 添加错误信息
					dealAddErrorMsgMethod("itemType", productCode, subErrorMsgMap);
				}else {
					itemObject.set("itemtype", itemTypeObject);
				}
			}else {
				// 添加商品编码信息有误
				dealAddErrorMsgMethod("productCode", productCode, subErrorMsgMap);
			}
		}else {
			// 添加组织编码信息有误
			dealAddErrorMsgMethod("orgCode", orgCode, subErrorMsgMap);
		}
	}
	
	/**
	 * 获取系统组织所关联的纳税人税号
	 * @param systemCode 系统编码
	 * @param orgCode 系统组织编码
	 * @return
	 */
	private String getTaxNoByOrgCode(String systemCode, String orgCode, Map<String, Set<String>> subErrorMsgMap) {
		// Two lookups must both succeed: the front-system config must list orgCode as a source
		// org, and a target mapping must exist for that org number and system; failure of either
		// records an orgCode error and returns null.
		QFilter qFilter = new QFilter("number", QCP.equals, systemCode)
				.and("sim_front_system_cfg.system_source_org.source_org_code", QCP.equals, orgCode);
		BillCenterOrgMappingService billCenterOrgMappingService = new BillCenterOrgMappingService();
		DynamicObject dynamicObject = billCenterOrgMappingService.loadSingle(qFilter);
		logger.info("根据系统编码：{}, 组织编码:{}, 查询发票云组织信息对象是否存在：{}", systemCode, orgCode, (dynamicObject != null));
		if(dynamicObject == null) {
			dealAddErrorMsgMethod("orgCode", orgCode, subErrorMsgMap);
		}else {
			QFilter qFilter2 = new QFilter("number", QCP.equals, orgCode)
					.and("system_code", QCP.equals, systemCode);
			DynamicObject dynamicObject2 = 
					billCenterOrgMappingService.loadSingleTargetOrgMapping(qFilter2);
			if(dynamicObject2 == null) {
				dealAddErrorMsgMethod("orgCode", orgCode, subErrorMsgMap);
			}else {
				// The tax number is the number field of the enterprise object TaxUtils gives for
				// the mapped target org; a mapping without a target org returns null without
				// adding an error.
				DynamicObject epInfoObject = dynamicObject2.getDynamicObject("target_org_id");
				if(epInfoObject != null) {
					return TaxUtils.getEnterpriseDynamicObjectByOrg(
							epInfoObject.getLong("id")).getString("number");
				}
			}
		}
		return null;
	}
	
	/**
	 * 一键开票异构数据-更新发票数据
	 * @param billDataCollection
	 */
	public void dealUpdateBillInvoiceDataMethod(DynamicObject[] billDataCollection, 
			JSONObject paramObject, String actual_invoiceType) {
		// All buyer fields come from paramObject and are applied identically to every bill in the
		// array.
		String wxOpenId = paramObject.getString("userId");
		String buyerName = paramObject.getString("buyerName");
		String buyerTaxpayerId = paramObject.getString("buyerTaxpayerId");
		// 购方税号去除空格
		if(StringUtils.isNotEmpty(buyerTaxpayerId)) {
			buyerTaxpayerId = buyerTaxpayerId.trim();
		}
		String buyerAddressAndTel = paramObject.getString("buyerAddressAndTel");
		String buyerBankAndAccount = paramObject.getString("buyerBankAndAccount");
		String buyerRecipientPhone = paramObject.getString("buyerRecipientPhone");
		// 购方手机号去除空格
		if(StringUtils.isNotEmpty(buyerRecipientPhone)) {
			buyerRecipientPhone = buyerRecipientPhone.trim();
			// After trimming, the +86- prefix is removed; replace drops every occurrence, e.g.
			// +86-5550100 becomes 5550100.
			if(buyerRecipientPhone.startsWith("+86-")) {
				buyerRecipientPhone = buyerRecipientPhone.replace("+86-", "");
			}
		}
		String buyerRecipientMail = paramObject.getString("buyerRecipientMail");
		// getIntValue gives 0 when buyerProperty is absent.
		int buyerProperty = paramObject.getIntValue("buyerProperty");
		for(DynamicObject billDataObject : billDataCollection) {
			// 设置开票人微信open_Id
			billDataObject.set("wx_open_id", wxOpenId);
			// 设置购方名称
			billDataObject.set("buyername", buyerName);
			// 设置购方税号
			billDataObject.set("buyertaxno", buyerTaxpayerId);
			// 设置购方地址及电话
			if(StringUtils.isNotEmpty(buyerAddressAndTel)) {
				// Address and phone are split on commas: one part sets only the address, two parts
				// set address then phone, three or more set neither; e.g. Road 1,5550100 gives
				// address Road 1 and phone 5550100, and a trailing comma leaves one part because
				// split drops trailing empty strings.
				String[] addressAndTelArray = buyerAddressAndTel.split(",");
				if(addressAndTelArray != null) {
					if(addressAndTelArray.length == 1) {
						billDataObject.set("buyeraddr", addressAndTelArray[0]);
					}else if(addressAndTelArray.length == 2) {
						billDataObject.set("buyeraddr", addressAndTelArray[0]);
						billDataObject.set("buyertelno", addressAndTelArray[1]);
					}
				}
			}
			// 设置购方开户行与银行账号
			if(StringUtils.isNotEmpty(buyerBankAndAccount)) {
				// Bank and account follow the same comma rule: one part sets the bank, two set
				// bank and account, more set nothing.
				String[] bankAndAccountArray = buyerBankAndAccount.split(",");
				if(bankAndAccountArray != null) {
					if(bankAndAccountArray.length == 1) {
						billDataObject.set("buyerbank", bankAndAccountArray[0]);
					}else if(bankAndAccountArray.length == 2) {
						billDataObject.set("buyerbank", bankAndAccountArray[0]);
						billDataObject.set("buyerbankacc", bankAndAccountArray[1]);
					}
				}
			}
			// 收件人邮箱
			billDataObject.set("user_email", buyerRecipientMail);
			// 发票类型
			billDataObject.set("invoicetype", actual_invoiceType);
			// 购方属性
			billDataObject.set("buyerproperty", buyerProperty);
			// 账单状态, 更新为待开
			billDataObject.set("billstatus", "C");
			// 收票人手机号
			if(StringUtils.isNotEmpty(buyerRecipientPhone)) {
				// The phone is written only when non-empty, unlike name, tax number and email,
				// which are overwritten even with null.
				billDataObject.set("user_phone", buyerRecipientPhone);
			}
			// The remark is rebuilt per bill because the hotel name depends on each bill's own
			// system_code.
			warpHotelNameRemark(paramObject, billDataObject);
		}
		// All bills are saved in one update after the loop, so an exception while preparing any
		// bill leaves all of them unsaved.
		SaveServiceHelper.update(billDataCollection);
	}
	
	/**
	 * 组装酒店名称备注
	 * @param paramObject 参数对象
	 * @param billDataObject 账单中心对象
	 */
	private void warpHotelNameRemark(JSONObject paramObject, DynamicObject billDataObject) {
		// 备注字符串，含有换行符
		StringBuilder stringBuilder = new StringBuilder();
		// 酒店名称
		if("1".equals(paramObject.getString("remarkHotelName"))) {
			// The hotel name comes from the front system of the bill's system_code; when the code
			// or config is missing the label is still written with an empty name.
			String systemCode = billDataObject.getString("system_code");
			String hotelName = "";
			if(StringUtils.isNotEmpty(systemCode)) {
				BillCenterOrgMappingService billCenterOrgMappingService = new BillCenterOrgMappingService();
				DynamicObject frontSystemObject = billCenterOrgMappingService.loadSingleBySystemCode(systemCode);
				if(frontSystemObject != null) {
					hotelName = frontSystemObject.getString("lbsv_company_name");
				}
			}
			String tipMsg = ResManager.loadKDString("酒店名称：", "BillCenterInvoiceCommonService_0", "imc-sim-service");
			stringBuilder.append(tipMsg).append(hotelName).append(ENTER_FLAG);
		}
		// 入离时间
		if("1".equals(paramObject.getString("remarkHotelTime"))) {
			Date startDate = billDataObject.getDate("begin_date");
			Date endDate = billDataObject.getDate("end_date");
			// The stay line is added only when both dates exist, formatted yyyyMMdd and joined by
			// ~ with no trailing line break.
			if(startDate != null && endDate != null) {
				SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
				String tipMsg = ResManager.loadKDString("入离时间：", "BillCenterInvoiceCommonService_1", "imc-sim-service");
				stringBuilder.append(tipMsg).append(format.format(startDate)).append(SPECIAL_FLAG).append(format.format(endDate));
			}
		}
		// The remark is always replaced, so with neither flag equal to 1 any existing remark
		// becomes an empty string.
		billDataObject.set("remark", stringBuilder.toString());
	}
	
	/**
	 * 检查当前外系统组织编码是否存在商品信息
	 * @param filterStr
	 * @param conditionStr
	 * @return
	 */
	public boolean dealCheckGoodsIsNotExistMethod(String filterStr, String conditionStr) {
		// An empty condition is treated as present and returns false, while a filter without rows
		// is treated as absent and returns true.
		if (StringUtils.isEmpty(conditionStr)) {
			return false;
		}
		// filterStr must hold a FilterCondition in JSON; the scan then checks every value of every
		// row.
		FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
		List<SimpleFilterRow> listFilterRow = filterCondition.getFilterRow();
		if (CollectionUtils.isEmpty(listFilterRow)) {
			return true;
		}
		for (int i = 0; i < listFilterRow.size(); i++) {
			SimpleFilterRow simpleFilterRow = (SimpleFilterRow) listFilterRow.get(i);
			List<FilterValue> filterValueList = simpleFilterRow.getValue();
			if (filterValueList != null && filterValueList.size() > 0) {
				for (FilterValue filterValue : filterValueList) {
					Object value = filterValue.getValue();
					// Values are compared with String.equals, so only a string equal to
					// conditionStr counts; e.g. condition A01 with row values A01 returns false,
					// with only B02 it returns true.
					if (conditionStr.equals(value)) {
						return false;
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * 商品编码为空，则默认获取外系统组织编码设置组织与纳税人
	 * @param systemCode
	 * @param orgCode
	 * @param itemObject
	 * @param subErrorMsgMap
	 */
	public void dealSetDefaultOrgMethod(String systemCode, String orgCode, 
			DynamicObject itemObject, Map<String, Set<String>> subErrorMsgMap) {
		logger.info("dealSetDefaultOrgMethod, systemCode:{}, orgCode:{}",
				systemCode, orgCode);
		QFilter qFilter = new QFilter("system_code", QCP.equals, systemCode)
				.and("number", QCP.equals, orgCode);
		// Used when an item has no product code: only orgid, tax_no and splitkey are set from the
		// org mapping, with no rate, tax code or item type.
		DynamicObject dynamicObject = getOrgMethod(qFilter);
		if(dynamicObject != null) {
			Long orgId = dynamicObject.getLong("id");
			itemObject.set("orgid", orgId);
			String taxNo = getTaxNoByOrgCode(systemCode, orgCode, subErrorMsgMap);
			itemObject.set("tax_no", taxNo);
			itemObject.set("splitkey", taxNo);
		}else {
			// 添加错误信息
			dealAddErrorMsgMethod("orgCode", orgCode, subErrorMsgMap);
		}
	}
	
	/**
	 * 获取账单中心中的项目分类
	 * @param bdmGoodsInfo
	 * @return
	 */
	public DynamicObject getBillCenterItemType(DynamicObject bdmGoodsInfo) {
		// Returns null without any query when the goods record has no tax code.
		DynamicObject taxCodeObject = bdmGoodsInfo.getDynamicObject("taxcode");
		if (taxCodeObject != null) {
			String taxCode = taxCodeObject.getString("number");
			// The code is padded to 19 characters before matching the category entries' mergecode.
			taxCode = fillInTaxCode(taxCode);
			logger.info("getBillCenterItemType, taxCode:{}", taxCode);
			QFilter qFilter = new QFilter("sim_bill_center_category.entryentity.mergecode", QCP.equals, taxCode);
			logger.info("getBillCenterItemType, qFilter:{}", qFilter);
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("sim_bill_center_category", qFilter.toArray());
			// With no matching category the one numbered other is used; null results only if that
			// one is missing too.
			if (dynamicObject == null) {
				QFilter qFilter2 = new QFilter("number", QCP.equals, "other");
				dynamicObject = BusinessDataServiceHelper.loadSingle("sim_bill_center_category", qFilter2.toArray());
			}
			return dynamicObject;
		}
		return null;
	}
	
	/**
	 * 补全 税收分类编码 19 位
	 * 
	 * @param taxCode 
	 * @return
	 */
	private String fillInTaxCode(String taxCode) {
		// Right-pads with zeros to 19 characters, and codes of 19 or more pass through unchanged;
		// e.g. 1010101 has 7 characters, gains 12 zeros and becomes 1010101000000000000. A null
		// taxCode throws here.
		int length = taxCode.length();
		if (length >= 19) {
			return taxCode;
		}
		StringBuilder mergeCodeSb = new StringBuilder(taxCode);
		for (int i = 0; i < (19 - length); i++) {
			mergeCodeSb.append('0');
		}
		if (logger.isInfoEnabled()) {
			logger.info(String.format("税收分类编码不为空，开始进行补0操作，原税收分类编码[%s],补全后的税收分类编码[%s]",
					taxCode, mergeCodeSb.toString()));
		}
		return mergeCodeSb.toString();
	}
	
	/**
	 * 根据税收分类编码获取账单中心中的项目分类
	 * @param taxCode 税收分类编码
	 * @return
	 */
	public DynamicObject getBillCenterItemType(String taxCode) {
		// Same lookup as the DynamicObject overload but for a raw code; a null code throws in
		// fillInTaxCode.
		taxCode = fillInTaxCode(taxCode);
		logger.info("getBillCenterItemType, taxCode:{}", taxCode);
		QFilter qFilter = new QFilter("sim_bill_center_category.entryentity.mergecode", QCP.equals, taxCode);
		logger.info("getBillCenterItemType, qFilter:{}", qFilter);
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("sim_bill_center_category", qFilter.toArray());
		// 若查询出来为空，就查询一下其它项目分类
		if (dynamicObject == null) {
			QFilter qFilter2 = new QFilter("number", QCP.equals, "other");
			dynamicObject = BusinessDataServiceHelper.loadSingle("sim_bill_center_category", qFilter2.toArray());
		}
		return dynamicObject;
	}
	
	/**
	 * 若可开票金额为空或为0（无效数据），则设置不可开票。
	 */
	public void dealSetNoCanOpenInvoiceMethod(DynamicObject dynamicObject) {
		BigDecimal invoicable_amount = dynamicObject.getBigDecimal("invoicable_amount");
		// Sets invoice_status -1 and pushstatus -2, the values dealGruopItemAmountMethod skips;
		// any non-zero amount, negative ones included, leaves both fields untouched.
		if (invoicable_amount == null || invoicable_amount.compareTo(BigDecimal.ZERO) == 0) {
			dynamicObject.set("invoice_status", "-1");
			dynamicObject.set("pushstatus", "-2");
		}
	}
	
	/**
	 * 统计账单中心开票回掉次数与回调情况
	 * @param billNo
	 * @param systemCode
	 * @param callbackNum
	 * @param callbackStatus
	 */
	public void dealStaticsCallbackMethod(String billNo, String systemCode, int callbackNum, String callbackStatus) {
		DynamicObject billCenterObject = dealCheckBillCenterDataMethod("billno", billNo, systemCode);
		if(billCenterObject != null) {
			// Adds callbackNum to the stored count, e.g. stored 2 plus 1 gives 3; a bill not found
			// by billno and system is ignored without error.
			billCenterObject.set("callback_num", (billCenterObject.getInt("callback_num") + callbackNum));
			billCenterObject.set("callback_status", callbackStatus);
			SaveServiceHelper.update(billCenterObject);
		}
	}
	
	/**
	 * 账单中心开票统计回调的结果状态处理
	 * @param billNo
	 * @param systemCode
	 * @param callbackStatus
	 */
	public void dealStaticsCallbackMethod(String billNo, String systemCode, String callbackStatus) {
		DynamicObject billCenterObject = dealCheckBillCenterDataMethod("billno", billNo, systemCode);
		if(billCenterObject != null) {
			// This overload resets the count to 0 instead of adding, while still saving the given
			// status.
			billCenterObject.set("callback_num", 0);
			billCenterObject.set("callback_status", callbackStatus);
			SaveServiceHelper.update(billCenterObject);
		}
	}
	
	/**
	 * 根据商品编码与组织Id, 获取对应的开具专票配置
	 * @param systemCode 外系统编码
	 * @param orgId 组织Id
	 * @param productCode 商品编码
	 * @param taxCode 税收分类编码
	 * @return DynamicObject(bdm_special_invoice_cfg)
	 */
	public DynamicObject dealGetSpecialInvoiceMethod(String systemCode, 
			Long orgId, String productCode, String taxCode) {
		// The product code wins over the tax code: with a non-blank product code the tax code is
		// ignored, and with both blank a KDBizException is thrown.
		DynamicObject specialInvoiceObject = null;
		// 先通过商品编码去查询
		if(StringUtils.isNotBlank(productCode)) {
			// 获取商品基础信息过滤条件
			QFilter orgFilter = ImcBaseDataHelper.getGoodsInfoFilter(orgId);
			// 根据商品编码找到对应的商品基础对象
			QFilter qFilter2 = new QFilter("number", QCP.equals, productCode)
					.and("enable", QCP.equals, "1");
			// The system code is not part of this filter; getSpecialInvoceObject checks it for
			// each product.
			DynamicObject[] productObjectArray = BusinessDataServiceHelper.load(
					"bdm_goods_info", "id", new QFilter[] { orgFilter, qFilter2 });
			if(productObjectArray == null) {
				String errorMsg = String.format(ResManager.loadKDString("当前商品编码:%1$s，未匹配到开票项配置！", 
						"BillCenterInvoiceCommonService_6", "imc-sim-service"), productCode);
				throw new KDBizException(errorMsg);
			}
			logger.info("dealGetSpecialInvoiceMethod, 大小:{}", productObjectArray.length);
			// 可能存在商品编码一样的数据
			specialInvoiceObject = getSpecialInvoceObject(systemCode, productObjectArray);
		}else if(StringUtils.isNotBlank(taxCode)) {
			// 若商品编码为空，通过税收分类编码
			QFilter qFilter;
			// A code of 19 or more characters is matched on mergecode, a shorter one on number;
			// unlike getBillCenterItemType, no zero padding happens here.
			if (taxCode.length() >= 19) {
				qFilter = new QFilter("mergecode", QCP.equals, taxCode);
			} else {
				qFilter = new QFilter("number", QCP.equals, taxCode);
			}
			DynamicObject taxClassCodeObject = BusinessDataServiceHelper.loadSingle(
					"er_taxclasscode", PropertieUtil.getAllPropertiesSplitByComma("er_taxclasscode", true), 
					qFilter.toArray());
			if(taxClassCodeObject != null) {
				String selectProperties = PropertieUtil.getAllPropertiesSplitByComma("bdm_special_invoice_cfg", true);
				// Only an enabled special-invoice config for that tax classification id is
				// returned; no config or no tax classification gives null.
				qFilter = new QFilter("taxcode", QCP.equals, taxClassCodeObject.getLong("id"))
						.and("enable", QCP.equals, "1");
				specialInvoiceObject = BusinessDataServiceHelper.loadSingle("bdm_special_invoice_cfg", 
						selectProperties, qFilter.toArray());
			}
		}else {
			String errorMsg = ResManager.loadKDString("获取税收分类开具专票配置，参数不正确！", "BillCenterInvoiceCommonService_9", "imc-sim-service");
			throw new KDBizException(errorMsg);
		}
		return specialInvoiceObject;
	}
	
	/**
	 * 获取当前商品编码对应的专票配置
	 * @param systemCode
	 * @param productObjectArray
	 * @return
	 */
	private DynamicObject getSpecialInvoceObject(String systemCode, DynamicObject[] productObjectArray) {
		// Returns the config of the first product whose system matches and that has a tax code,
		// even when that config is null; products without a tax code or from another system are
		// passed over.
		for(DynamicObject productObject : productObjectArray) {
			Long pkId = productObject.getLong("id");
			productObject = BusinessDataServiceHelper.loadSingle(pkId, "bdm_goods_info");
			// 匹配到对应的纳税人与税收分类编码，系统编码
			DynamicObject goodsInfoObject = dealMatchGoodsInfoMethod(productObject, systemCode, productObject);
			if(goodsInfoObject != null) {
				// 获取税收分类编码
				DynamicObject taxCodeObject = goodsInfoObject.getDynamicObject("taxcode");
				if(taxCodeObject != null) {
					// 获取税收分类主键
					Long taxCodeId = taxCodeObject.getLong("id");
					QFilter qFilter = new QFilter("taxcode.id", QCP.equals, taxCodeId)
							.and("enable", QCP.equals, "1");
					DynamicObject specialInvoiceObject = BusinessDataServiceHelper.loadSingle(
							"bdm_special_invoice_cfg", "id", qFilter.toArray());
					// The id-only match is reloaded by id to get every field.
					if (specialInvoiceObject != null) {
						specialInvoiceObject = BusinessDataServiceHelper.loadSingle(
								specialInvoiceObject.getLong("id"), "bdm_special_invoice_cfg");
					}
					return specialInvoiceObject;
				}
			}
		}
		return null;
	}
	
	/**
	 * 处理匹配到的商品数据，进行后续处理
	 * @param goodsInfoObject
	 * @param systemCode
	 * @return
	 */
	private DynamicObject dealMatchGoodsInfoMethod(DynamicObject goodsInfoObject, 
			String systemCode, DynamicObject productObject) {
		// The system-code check applies only when the goods entity has the lbsv_system_code field;
		// without it every product is accepted.
		boolean hasField = DynamicObjectUtil.checkDynamicObjectHasField(goodsInfoObject, "lbsv_system_code");
		if(hasField) {
			String lbsv_system_code = goodsInfoObject.getString("lbsv_system_code");
			logger.info("dealMatchGoodsInfoMethod，systemCode:{}, lbsv_system_code:{}", 
					systemCode, lbsv_system_code);
			// A product with an empty system code aborts the whole search with an exception
			// instead of being skipped.
			if(StringUtils.isEmpty(lbsv_system_code)) {
				String errorMsg = ResManager.loadKDString("当前匹配到开票项配置数据，系统编码字段为空！", 
						"IsomerismBill2OriginalPlugin_2", "imc-sim-formplugin");
				throw new KDBizException(errorMsg);
			}else if(lbsv_system_code.equals(systemCode)) {
				return goodsInfoObject;
			}
			return null;
		}else {
			return productObject;
		}
	}
	
	/**
	 * 分组处理账单中心项目明细的合计金额
	 */
	public void dealGruopItemAmountMethod(DynamicObject[] dynamicObjects, Map<String, String> errorMsgMap,
			Map<String, BigDecimal> groupAmountMap) {
		// One running total covers every switched-on item of every processed bill, special or
		// normal alike.
		BigDecimal totalAmount = BigDecimal.ZERO;
		for(DynamicObject billCenterObject : dynamicObjects) {
			String systemCode = billCenterObject.getString("system_code");
			String billNo = billCenterObject.getString("billno");
			String invoice_status = billCenterObject.getString("invoice_status");
			String pushstatus = billCenterObject.getString("pushstatus");
			// Bills marked by dealSetNoCanOpenInvoiceMethod are skipped before the org and item
			// checks.
			if("-1".equals(invoice_status) || "-2".equals(pushstatus)) {
				logger.error("订单编号：{}，不可下推或不可开票！", billNo);
				continue;
			}
			DynamicObject orgObject = billCenterObject.getDynamicObject("org");
			if(orgObject == null) {
				String errorMsg = String.format(ResManager.loadKDString("当前账单编号:%1$s，关联的组织对象不存在！", 
						"BillCenterInvoiceCommonService_7", "imc-sim-service"), billNo);
				errorMsgMap.put("errorMsg", errorMsg);
				// A bill without an org stops the whole method: later bills are not processed and
				// totalAmount is not written, while per-type sums already added stay in
				// groupAmountMap.
				return;
			}
			Long orgId = orgObject.getLong("id");
			DynamicObjectCollection itemObjectCollection =
					billCenterObject.getDynamicObjectCollection("sim_isomerism_item_data");
			if(itemObjectCollection == null || itemObjectCollection.isEmpty()) {
				String errorMsg = String.format(ResManager.loadKDString("当前账单编号:%1$s，商品明细区数据不存在！", 
						"BillCenterInvoiceCommonService_8", "imc-sim-service"), billNo);
				errorMsgMap.put("errorMsg", errorMsg);
				// Same early exit for a bill without items; errorMsg holds only the text of this
				// last failure.
				return;
			}
			for(DynamicObject itemObject : itemObjectCollection) {
				String invoicable_switch = itemObject.getString("invoicable_switch");
				// 不可开票，不处理
				if(StringUtils.isBlank(invoicable_switch) || "0".equals(invoicable_switch)) {
					// Such items add nothing to totalAmount either, since the total is summed
					// after this check.
					continue;
				}
				// 商品编码
				String productCode = itemObject.getString("product_code");
				// 税收分类编码
				String taxCode = itemObject.getString("tax_code");
				// 均摊金额
				BigDecimal avgAmount = itemObject.getBigDecimal("avg_amount");
				// 合计所有金额
				totalAmount = totalAmount.add(avgAmount);
				// 调用通用服务获取专票配置
				DynamicObject specialInvoiceObject = dealGetSpecialInvoiceMethod(systemCode, orgId, productCode, taxCode);
				// 当前项明细不是专票则累加到普票金额
				if(specialInvoiceObject == null) {
					// Items without a config count as normal; e.g. an item of 100 without config
					// and one of 50 with is_special_invoice 1 give 100 under the ALL_E_NORMAL
					// code, 50 under the ALL_E_SPECIAL code and totalAmount 150.
					dealGroupSpecialInvoiceAmountMethod(groupAmountMap, avgAmount, InvoiceType.ALL_E_NORMAL.getTypeCode());
					continue;
				}
				String is_special_invoice = specialInvoiceObject.getString("is_special_invoice");
				// 若当前项明细不是专票，则累加到普票金额
				if(StringUtils.isBlank(is_special_invoice) || "0".equals(is_special_invoice)) {
					dealGroupSpecialInvoiceAmountMethod(groupAmountMap, avgAmount, InvoiceType.ALL_E_NORMAL.getTypeCode());
				}else {
					// 当前项明细是专票，累加到专票金额中
					dealGroupSpecialInvoiceAmountMethod(groupAmountMap, avgAmount, InvoiceType.ALL_E_SPECIAL.getTypeCode());
				}
			}
		}
		// totalAmount is written only when the loop finishes, beside the per-type keys in the same
		// map.
		groupAmountMap.put("totalAmount", totalAmount);
	}
	
	/**
	 * 分组统计专票与普票的金额
	 * @param groupAmountMap
	 * @param avgAmount
	 */
	private void dealGroupSpecialInvoiceAmountMethod(Map<String, BigDecimal> groupAmountMap, 
			BigDecimal avgAmount, String invoiceType) {
		// The first amount for a type is stored as is, and later ones are added to it.
		if(groupAmountMap.containsKey(invoiceType)) {
			BigDecimal totalAmount = groupAmountMap.get(invoiceType);
			totalAmount = totalAmount.add(avgAmount);
			groupAmountMap.put(invoiceType, totalAmount);
		}else {
			groupAmountMap.put(invoiceType, avgAmount);
		}
	}
	
	/**
	 * 验证专票类型与单据中明细项的专普票关键是否一致。
	 * @param billObject 异构对象
	 * @return
	 */
	public Map<Integer, String> dealCheckBillIsMatchSpecialMethod(DynamicObject billObject) {
		// Returns null for a null bill; otherwise a map from 1-based row number to 01 or 02,
		// following the order of sim_original_bill_item.
		if(billObject == null) {
			logger.error("传入的参数对象不存在！");
			return null;
		}
		// 第几行
		int rowIdx = 1;
		// 原始平台账单项子表
		DynamicObjectCollection dynamicObjectCollection = 
				billObject.getDynamicObjectCollection("sim_original_bill_item");
		// 初始化map集合
		Map<Integer, String> originalBillMap = new HashMap<>(dynamicObjectCollection.size());
		// 进行遍历匹配
		for (DynamicObject itemObject : dynamicObjectCollection) {
			// 获取税收分类编码
			DynamicObject taxCodeObject = itemObject.getDynamicObject("taxratecodeid");
			// A row without tax classification gets 02, like a row whose config is missing or has
			// a blank or 0 flag; only a flag other than blank or 0 gives 01.
			if(taxCodeObject == null) {
				originalBillMap.put(rowIdx, "02");
			}else {
				String taxCode = taxCodeObject.getString("number");
				// 调用服务根据税收分类编码获取专票配置
				DynamicObject specialInvoiceObject = dealGetSpecialInvoiceMethod(null, null, null, taxCode);
				if(specialInvoiceObject == null) {
					originalBillMap.put(rowIdx, "02");
				}else {
					// 获取是否专票
					String is_special_invoice = specialInvoiceObject.getString("is_special_invoice");
					if(StringUtils.isBlank(is_special_invoice) || "0".equals(is_special_invoice)){
						originalBillMap.put(rowIdx, "02");
					}else {
						originalBillMap.put(rowIdx, "01");
					}
				}
			}
			rowIdx++;
		}
		logger.info("返回的专普票结果值：{}", originalBillMap);
		return originalBillMap;
	}
	
	/**
	 * 更新账单项明细开专票标志
	 * @param billDataCollection
	 */
	public void dealUpdateBillItemOpenInvoiceMethod(DynamicObject[] billDataCollection) {
		for (DynamicObject billDataObject : billDataCollection) {
			DynamicObjectCollection itemObjectCollection =
					billDataObject.getDynamicObjectCollection("sim_isomerism_item_data");
			for(DynamicObject itemObject : itemObjectCollection) {
				// Every item of every bill gets 02, the same code
				// dealCheckBillIsMatchSpecialMethod uses for rows that are not special; all bills
				// are saved together afterwards.
				itemObject.set("openinvoicetype", "02");
			}
		}
		SaveServiceHelper.update(billDataCollection);
	}
}
