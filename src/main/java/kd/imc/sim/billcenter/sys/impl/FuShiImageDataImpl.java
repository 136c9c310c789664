/*
 * Pulls orders awaiting invoices from an external front system over HTTP, stores them as bill
 * center records, and sends invoice results back to that system. getData checks the parameters and
 * takes a named lock. It then consults any existing bill center record to refuse orders already
 * invoiced or pushed, fetches the order JSON or uses a configured fixed payload, and logs the
 * exchange. The JSON is then parsed and header and item rows are upserted, and each saved record
 * is handed to the common service, which fills the caller's list. The result-notification paths
 * build or reuse a JSON body, post it to the notify endpoint, and write an interface log entry in
 * a finally block; blue-invoice results also update callback statistics.
 */
package kd.imc.sim.billcenter.sys.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.openapi.InvoiceVo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.MD5;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.billcenter.BillCenterInvoiceCommonService;
import kd.imc.sim.billcenter.BillCenterInvoiceLogService;
import kd.imc.sim.billcenter.BillCenterOrgMappingService;
import kd.imc.sim.billcenter.domain.FuShiImageDataVO;
import kd.imc.sim.billcenter.domain.FuShiImageDetailVO;
import kd.imc.sim.billcenter.domain.FuShiImageOrderVO;
import kd.imc.sim.billcenter.sys.ExternalSystemsDataService;
import kd.imc.sim.common.constant.BillCenterLogEnum;
import kd.imc.sim.common.constant.ErrorType;
import kd.imc.sim.common.model.billcenter.BillErrorVo;
import kd.imc.sim.common.utils.TaxCalcUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 富士影像子系统数据支持类
 */
public class FuShiImageDataImpl implements ExternalSystemsDataService {

	private static final Log logger = LogFactory.getLog(FuShiImageDataImpl.class);

	/**
	 * 获取富士影像子系统数据处理
	 */
	@Override
	public List<BillVo> getData(JSONObject paramObject) {

		// Holds the caller's result: entries added by the common service for each saved bill, or a
		// single BillErrorVo when a check or step fails inside the locked section.
		List<BillVo> applyBillList = new ArrayList<>();
		String paramContent = paramObject.getString("paramContent");
		String systemCode = paramObject.getString("systemCode");
		logger.info("FuShiImageDataImpl, paramContent:{}, systemCode:{}", paramContent, systemCode);
		// This check runs before the lock and outside any catch, so a missing parameter reaches
		// the caller as a thrown KDBizException, not as an error entry in the list.
		if (StringUtils.isEmpty(paramContent) || StringUtils.isEmpty(systemCode)) {

			throw new KDBizException(new ErrorCode(ErrorType.PARAM_IS_NULL.getErrcode(), ErrorType.PARAM_IS_NULL.getDescription()), systemCode);
		}

		// The lock key is a fixed name, so every pull shares it regardless of bill number or
		// system code; try-with-resources releases it again after the explicit unlock below.
		try (DLock lock = DLock.create("getFuShiImageOrderThread", "getFuShiImageOrderLogic")) {
			// tryLock does not wait. This throw happens before the inner try, so a busy lock
			// propagates to the caller rather than becoming a BillErrorVo.
			if (!lock.tryLock()) {
				String errorMsg = ResManager.loadKDString("当前正在拉取订单数据，请稍候重试!", "CenterElectronicsDataImpl_14", "imc-sim-service");
				throw new KDBizException(errorMsg);
			}
			try {
				// 校验数据是否存在(前系统参数数据,有效性检查 )
				BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
				// The configuration record supplies client_enc_key here, and system_url and
				// client_secret in doGetDataService; without it the pull cannot proceed.
				DynamicObject frontSystemObject = orgMappingService.loadSingleBySystemCode(systemCode);
				if (frontSystemObject == null) {
					throw new KDBizException(
							String.format(ResManager.loadKDString("当前未匹配到富士影像系统%1$s参数配置", "FuShiImageDataImpl_1", "imc-sim-service"), systemCode));
				}
				// This configuration field is reused as an on/off switch. Boolean.parseBoolean
				// yields true only for "true", ignoring case, so "TRUE" enables it while "1",
				// "yes" or an empty value leave it off.
				String client_enc_key = frontSystemObject.getString("client_enc_key");
				// 获取单据编号
				String billNoParam = getBillNoParamMethod(paramContent, null);
				boolean flag = false;
				if (StringUtils.isNotEmpty(client_enc_key)) {
					flag = Boolean.parseBoolean(client_enc_key);
				}
				// 开关打开时使用固定的测试数据
				String result = "";
				if (flag) {
					// When the switch is on, a fixed JSON string is taken from the resource
					// bundle. The duplicate check and the HTTP call are skipped, but the payload
					// still goes through logging, parsing and saving. The string uses single
					// quotes, which fastjson's default parser features accept.
					result = ResManager.loadKDString(
							"{'err_no': 0,'message': 'success','data': [{'id': '00000000021','noticeSn': '2023102490442705F8','tradeTime': "
									+ "'1696819467','details': [{'oid': '2023100910902EB82D','name': 'mini照片书','price': '','quantity': '','amount': 50,'taxrate': "
									+ "0.13,'hastax': '1','taxcode': '1060201050000000000'}],'sellerName': '示例销售方','sellerTaxId': '91000000MA00000000','sellerAddrTel': "
									+ "'示例市示例路1号 000-0000000','sellerBankAcct': '示例银行示例支行 6200000000000000000'}]}",
									"FuShiImageDataImpl_0", "imc-sim-service");
				} else {
					BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
					// Finds the existing bill center record for this bill number and system code;
					// a null result means the order was never pulled, so it is fetched directly.
					DynamicObject dynamicObject = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod("billno", billNoParam, systemCode);
					if (dynamicObject == null) {
						// 去前系统获取订单数据、已开票数据等
						result = doGetDataService(frontSystemObject, paramContent);
					} else {
						String billno = dynamicObject.getString("billno");
						// "0":未开票，"1"：全部开票，"2”部分开票,"5":无需开票
						String invoice_status = dynamicObject.getString("invoice_status");
						String push_status = dynamicObject.getString("pushstatus");
						logger.info("FuShiImageDataImpl, 原始订单编号:{}, 发票状态:{}, 下推状态:{}", billno, invoice_status, push_status);
						// Invoice status is checked before push status, so a fully invoiced ("1")
						// or no-invoice ("5") order is rejected with this message even when it was
						// also pushed.
						if ("1".equals(invoice_status) || "5".equals(invoice_status)) {

							BillErrorVo billErrorVo = new BillErrorVo();
							String errorMsg = String.format(ResManager.loadKDString("当前订单编号:%1$s，已经完成开票操作！", "FuShiImageDataImpl_2", "imc-sim-service"), billNoParam);
							billErrorVo.setErrorMsg(errorMsg);
							billErrorVo.setFailNum(1);
							applyBillList.add(billErrorVo);
							// Returning from inside the try still runs the finally below, so the
							// lock is released on these early exits.
							return applyBillList;
						}
						// 已经部分开票了,不可以进行重复下推请求
						else if ("2".equals(invoice_status)) {

							BillErrorVo billErrorVo = new BillErrorVo();
							String errorMsg = ResManager.loadKDString("此订单已部分开票，请联系客服开具剩余发票金额!", "FuShiImageDataImpl_3", "imc-sim-service");
							billErrorVo.setErrorMsg(errorMsg);
							billErrorVo.setFailNum(1);
							applyBillList.add(billErrorVo);
							return applyBillList;

						}
						// 已经下推过了,不可以进行重复下推请求
						else if ("0".equals(push_status) || "1".equals(push_status)) {

							BillErrorVo billErrorVo = new BillErrorVo();
							String errorMsg = ResManager.loadKDString("此订单已下推或部分下推处理，不能重复拉取账单数据!", "GalaSysDataImpl_13", "imc-sim-service");
							billErrorVo.setErrorMsg(errorMsg);
							billErrorVo.setFailNum(1);
							applyBillList.add(billErrorVo);
							return applyBillList;
						} else {
							// 去前系统获取订单数据、已开票数据等
							result = doGetDataService(frontSystemObject, paramContent);
						}
					}
				}
				// 1:业务系统拉取数据
				dealSaveInterfaceLogDataByType(systemCode, "1", billNoParam, paramContent, result);
				// 返回结果数据的处理
				dealFormatBillDataMethod(applyBillList, result, systemCode);
			} catch (Exception e) {
				// Any exception raised inside the locked section becomes a one-element error
				// entry, including configuration, HTTP, parsing and save failures. Entries already
				// added by earlier bills stay in the list ahead of it. getMessage may be null for
				// some exception types.
				String errorMsg = e.getMessage();
				logger.error("获取富基业务系统的待申请开票数据出现异常:{}", errorMsg);
				BillErrorVo billErrorVo = new BillErrorVo();
				billErrorVo.setErrorMsg(errorMsg);
				billErrorVo.setFailNum(1);
				applyBillList.add(billErrorVo);
				return applyBillList;
			} finally {
				// Unlocking here covers the normal path, the early returns and the catch path
				// alike.
				lock.unlock();
			}
		}
		// Reached only after dealFormatBillDataMethod has filled the list without throwing.
		return applyBillList;
	}

	/**
	 * 获取单据编号参数内容(实体字段名称为billNo)
	 * 
	 * @param paramContent
	 *        请求内容
	 * @param invoiceVo
	 *        开票对象
	 * @return 单据编号参数值
	 */
	private String getBillNoParamMethod(String paramContent, InvoiceVo invoiceVo) {

		// paramContent takes priority over invoiceVo. A non-empty value must be a JSON object, and
		// if it has no billNo key the result is null even when an invoiceVo is supplied.
		if (StringUtils.isNotEmpty(paramContent)) {
			JSONObject paramObject = JSONObject.parseObject(paramContent);
			String noticeSn = paramObject.getString("billNo");
			return noticeSn;
		} else if (invoiceVo != null) {
			return invoiceVo.getBillNo();
		}
		return null;
	}

	/**
	 * 保存接口日志表数据处理
	 * 
	 * @param systemCode
	 *        订单来源系统编码
	 * @param opType
	 *        操作类型(0:上行手工,1:业务系统拉取数据,2:数据消息推送,3:开票结果响应,4:红冲结果响应)
	 * @param billNoParam
	 *        单据编号
	 * @param paramContent
	 *        请求数据内容
	 * @param result
	 *        返回数据内容
	 */
	private void dealSaveInterfaceLogDataByType(String systemCode, String opType, String billNoParam, String paramContent, String result) {

		// Delegates the write of the interface log; opType selects the log category listed in the
		// javadoc above.
		BillCenterInvoiceLogService billCenterInvoiceLogService = new BillCenterInvoiceLogService();
		billCenterInvoiceLogService.dealSaveInterfaceLogDataByType(systemCode, opType, billNoParam, paramContent, result);

	}

	/**
	 * 返回结果数据的处理
	 * 
	 * @param applyBillList
	 *        待开票申请实体集合
	 * @param result
	 *        富士影像返回的json数据
	 * @param systemCode
	 *        来源系统编码
	 */
	public void dealFormatBillDataMethod(List<BillVo> applyBillList, String result, String systemCode) {

		// An empty result also covers the null that doGetDataService returns after an IOException,
		// so a failed HTTP call ends in the "no bill data" exception.
		if (StringUtils.isNotEmpty(result)) {
			// 解析返回的结果
			FuShiImageOrderVO fuShiImageOrderVO = JSONObject.parseObject(result, FuShiImageOrderVO.class);
			String err_no = fuShiImageOrderVO.getErr_no();
			String message = fuShiImageOrderVO.getMessage();
			logger.info("dealFormatBillDataMethod, err_no:{}, message:{}", err_no, message);
			// Both fields must match exactly. A numeric err_no of 0 in the JSON becomes the string
			// "0" when fastjson binds it to the String getter, while "Success" with a capital
			// letter is rejected.
			if ("0".equals(err_no) && "success".equals(message)) {
				List<FuShiImageDataVO> fuShiImageDataVOList = fuShiImageOrderVO.getData();
				logger.info("dealFormatBillDataMethod, fuShiImageDataVOList大小是:{}", fuShiImageDataVOList == null ? 0 : fuShiImageDataVOList.size());
				// A success code with a null or empty data array is still treated as an error, so
				// no bill is created.
				if (fuShiImageDataVOList == null || fuShiImageDataVOList.isEmpty()) {
					String errorMsg = ResManager.loadKDString("当前富士影像返回的开票数据结果集内容为空！", "FuShiImageDataImpl_5", "imc-sim-service");
					throw new KDBizException(errorMsg);
				}
				// 对推送的账单平台数据进行反写
				dealCreateBillCenterDataMethod(fuShiImageDataVOList, systemCode, applyBillList);
			} else {
				String errorMsg = ResManager.loadKDString("当前富士影像返回的开票数据，状态码不正确！", "FuShiImageDataImpl_4", "imc-sim-service");
				throw new KDBizException(errorMsg);
			}
		} else {

			String errorMsg = ResManager.loadKDString("富士影像系统获取不到相关的账单数据！", "FuShiImageDataImpl_6", "imc-sim-service");
			throw new KDBizException(errorMsg);
		}
	}

	/**
	 * 将获取回来的富士影像平台的账单数据,生成至参数配置的账单实体中心（如果账单相同编号已经存在,则更新它的值）
	 * 
	 * @param fuShiImageDataVOList
	 *        获取富士影像账单数据
	 * @param systemCode
	 *        前系统编码
	 * @param applyBillList
	 *        待下推账单集合
	 */
	private void dealCreateBillCenterDataMethod(List<FuShiImageDataVO> fuShiImageDataVOList, String systemCode, List<BillVo> applyBillList) {

		// 组装数据到账单中心实体
		BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
		// 遍历所有账单对象,组装账单中心数据
		for (FuShiImageDataVO fuShiImageDataVO : fuShiImageDataVOList) {

			// Only written to the log; the insert and update paths below are otherwise identical.
			boolean flag = false; // 默认数据中心不存在
			String serialNo = fuShiImageDataVO.getId();
			String billNo = fuShiImageDataVO.getNoticeSn();
			logger.info("dealCreateBillCenterDataMethod, serialNo:{}, billNo:{}, systemCode:{}", serialNo, billNo, systemCode);
			// 根据“单据编号+系统编码” 查找账单中心是否存在数据,如果存在则更新；否则新增
			QFilter qFilter = new QFilter("billno", "=", billNo).and("system_code", "=", systemCode);
			DynamicObject dynamicObject = billCenterInvoiceCommonService.dealLoadIsomerismBillDataMethod(qFilter);
			if (dynamicObject == null) {
				// A new sim_isomerism_bill_data record; existing ones are reused so a refetch
				// overwrites the header and replaces the items.
				dynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_isomerism_bill_data");
			} else {
				// 账单中心数据已经存在
				flag = true;
			}
			logger.info("dealCreateBillCenterDataMethod, FuShiImageDataImpl, flag:{}", flag);
			// 直接创建账单中心表头的数据信息
			dealCreateBillHeaderDataMethod(dynamicObject, billNo, systemCode, serialNo, fuShiImageDataVO);

			// 创建账单中心明细的数据信息
			dealCreateBillItemDataMethod(dynamicObject, fuShiImageDataVO);

			// Each bill is saved on its own before being passed on. If a later bill fails, the
			// earlier ones stay saved and their list entries remain.
			SaveServiceHelper.save(new DynamicObject[] { dynamicObject });

			// 推送给后面的开票流转逻辑
			billCenterInvoiceCommonService.dealFormatBillDataMethod(dynamicObject, applyBillList);
		}
	}

	/**
	 * 创建处理明细数据信息
	 * 
	 * @param dynamicObject
	 *        待组装的实体
	 * @param fuShiImageDataVO
	 *        获取富士影像账单数据
	 */
	private void dealCreateBillItemDataMethod(DynamicObject dynamicObject, FuShiImageDataVO fuShiImageDataVO) {

		// The item entry collection must exist in the entity metadata; without it the bill cannot
		// carry product rows.
		DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("sim_isomerism_item_data");
		if (dynamicObjectCollection == null) {

			String errorMsg = ResManager.loadKDString("当前账单中心商品明细区元数据不存在！", "FuShiImageDataImpl_7", "imc-sim-service");
			throw new KDBizException(errorMsg);
		}
		// 清空原来的明细数据
		if (dynamicObjectCollection.size() > 0) {
			// Clearing first makes a refetch replace the rows instead of appending duplicates to
			// an updated record.
			dynamicObjectCollection.clear();
		}
		// 创建处理基础的数据信息
		List<FuShiImageDetailVO> details = fuShiImageDataVO.getDetails();
		// Row counter written to product_id, starting at 1 for the first detail.
		int row = 1;
		// Read back from the header, so dealCreateBillHeaderDataMethod must run before this method
		// or apply_no stays empty.
		String systemCode = dynamicObject.getString("system_code");
		for (FuShiImageDetailVO fuShiImageDetailVO : details) {

			DynamicObject itemObject = dynamicObjectCollection.addNew();
			itemObject.set("product_id", row);
			itemObject.set("product_name", fuShiImageDetailVO.getName());
			itemObject.set("product_code", fuShiImageDetailVO.getOid());
			itemObject.set("product_type", null);
			BigDecimal productNum = BigDecimal.ONE;
			// 根据真实商品数量来设置;如果没有获取,则进行默认设置为1
			String quantity = fuShiImageDetailVO.getQuantity();
			if (StringUtils.isNotEmpty(quantity)) {
				// The quantity text must be numeric; for example, "3" gives 3, while a non-numeric
				// value throws NumberFormatException, which getData reports as an error entry.
				productNum = new BigDecimal(quantity);
			}
			itemObject.set("product_quantity", productNum);
			Object productAmount = fuShiImageDetailVO.getAmount();
			if (productAmount == null) {
				productAmount = BigDecimal.ZERO;
			}
			itemObject.set("product_amount", productAmount);
			String price = fuShiImageDetailVO.getPrice();
			if (StringUtils.isEmpty(price)) {
				// A missing price is derived as amount divided by quantity, rounded HALF_UP to 2
				// places. Amount 50 with no quantity gives 50/1 = "50.00", and amount 10 with
				// quantity "3" gives "3.33". A quantity of "0" makes the division throw
				// ArithmeticException.
				price = String.valueOf(new BigDecimal(productAmount.toString()).divide(productNum, 2, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP));
			}
			itemObject.set("product_price", price);
			itemObject.set("avg_amount", productAmount);
			// 商品分类编码
			String taxCode = fuShiImageDetailVO.getTaxcode();
			itemObject.set("tax_code", taxCode);
			Object taxRate = fuShiImageDetailVO.getTaxrate();
			if (taxRate == null) {
				taxRate = BigDecimal.ZERO;
			}
			itemObject.set("tax_rate", taxRate);
			// 计算税额
			boolean hasTaxFlag = "1".equals(fuShiImageDetailVO.getHastax());
			// Tax comes from TaxCalcUtil.calTax, given the amount, a zero second amount, the rate
			// as text, and whether hastax equals "1"; any other hastax value, null included,
			// counts as false.
			BigDecimal taxAmount = TaxCalcUtil.calTax(new BigDecimal(productAmount.toString()), BigDecimal.ZERO, taxRate.toString(), hasTaxFlag);
			itemObject.set("tax_amount", taxAmount);
			// 是否开票开关 默认开票
			itemObject.set("invoicable_switch", "1");
			// 获取消费时间日期(tradeTime为秒级时间戳)
			String tradeTime = fuShiImageDataVO.getTradeTime();
			Date billDate;
			if (StringUtils.isEmpty(tradeTime)) {
				billDate = new Date();
			} else {
				// tradeTime is in seconds and Date needs milliseconds, so "1696819467" becomes
				// 1696819467000. The header applies the same conversion, so consume_time matches
				// bill_date.
				tradeTime = String.valueOf(Long.parseLong(tradeTime) * 1000L);
				billDate = new Date(Long.parseLong(tradeTime));
			}
			itemObject.set("consume_time", billDate);
			itemObject.set("folio_no", null);
			// 同城标识字段
			itemObject.set("tc_group", null);
			// The seller tax id fills tax_no and splitkey and also resolves the organisation, so
			// one bill's rows all share one tax subject.
			itemObject.set("tax_no", fuShiImageDataVO.getSellerTaxId());
			// 纳税主体标识
			itemObject.set("splitkey", fuShiImageDataVO.getSellerTaxId());
			// orgid(纳税主体明细上的关联组织)
			DynamicObject orgObject = TaxUtils.getOrgDynamicObjectByTaxNo(fuShiImageDataVO.getSellerTaxId());
			itemObject.set("orgid", orgObject);
			// 根据商品分类编码taxCode,查找自定义的商品分类目录信息
			BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
			// Looks up the item category by tax code; a new service instance is created for every
			// row.
			DynamicObject itemTypeObject = billCenterInvoiceCommonService.getBillCenterItemType(taxCode);
			itemObject.set("itemtype", itemTypeObject);
			// 明细推送相关
			itemObject.set("unpushamount", productAmount);
			itemObject.set("unpushtax", taxAmount);
			itemObject.set("unpushnum", productNum);
			itemObject.set("rowpushstatus", "-1");
			// 设置明细的开票类型
			dealSetItemOpenInvoiceTypeMethod(itemObject, taxCode);
			// 通道标识信息
			itemObject.set("apply_no", systemCode);
			row = row + 1;
		}
	}

	/**
	 * 设置明细实体使用何种开票类型
	 * 
	 * @param itemObject
	 *        商品明细实体
	 * @param taxCode
	 *        税编码
	 */
	private void dealSetItemOpenInvoiceTypeMethod(DynamicObject itemObject, String taxCode) {

		BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
		// Only the tax code is given to the special-invoice lookup; the other criteria are passed
		// as null.
		DynamicObject specialInvoiceObject = billCenterInvoiceCommonService.dealGetSpecialInvoiceMethod(null, null, null, taxCode);
		// 不存在特种发票信息,默认为“02”
		if (specialInvoiceObject == null) {

			itemObject.set("openinvoicetype", "02");
		} else {
			String is_special_invoice = specialInvoiceObject.getString("is_special_invoice");
			// is_special_invoice 非空且不为“0”时赋值为“01”,否则为“02”
			if (StringUtils.isBlank(is_special_invoice) || "0".equals(is_special_invoice)) {
				itemObject.set("openinvoicetype", "02");
			} else {
				itemObject.set("openinvoicetype", "01");
			}
		}
	}

	/**
	 * 直接创建账单中心数据信息
	 * 
	 * @param dynamicObject
	 *        待组装的实体
	 * @param billNo
	 *        单据编号
	 * @param systemCode
	 *        前系统编码
	 * @param serialNo
	 *        请求报文流水号
	 * @param fuShiImageDataVO
	 *        富士影像获取账单参数数据
	 */
	private void dealCreateBillHeaderDataMethod(DynamicObject dynamicObject, String billNo, String systemCode, String serialNo,
			FuShiImageDataVO fuShiImageDataVO) {

		BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();

		// 组装基础数据信息
		dynamicObject.set("billno", billNo);
		// Stores the front system's order id (serialNo). createUpdateResultStatusMethod reads it
		// back as the "id" sent in the invoice notification.
		dynamicObject.set("bill_json_data", serialNo);
		// 默认设置为C
		dynamicObject.set("billstatus", "C");
		// 账单未下推
		dynamicObject.set("pushstatus", "-1");
		dynamicObject.set("system_code", systemCode);
		// 设置名称
		String systemName = billCenterInvoiceCommonService.getSystemNameMethod(systemCode);
		dynamicObject.set("system_name", systemName);
		// 关联前系统参数配置
		BillCenterOrgMappingService billCenterOrgMappingService = new BillCenterOrgMappingService();
		// Reloads the same configuration record per bill to link the header to its front system
		// entry.
		DynamicObject frontSystemObject = billCenterOrgMappingService.loadSingleBySystemCode(systemCode);
		dynamicObject.set("system", frontSystemObject);
		dynamicObject.set("org_code", null);
		dynamicObject.set("org_name", null);

		DynamicObject orgObject = TaxUtils.getOrgDynamicObjectByTaxNo(fuShiImageDataVO.getSellerTaxId());
		dynamicObject.set("org", orgObject);
		dynamicObject.set("custom_name", null);
		// On an update these creation fields are overwritten too, so they reflect the latest pull
		// rather than the first one.
		dynamicObject.set("bill_create_time", new Date());
		dynamicObject.set("createtime", new Date());
		dynamicObject.set("creator", RequestContext.get().getCurrUserId());
		String tradeTime = fuShiImageDataVO.getTradeTime();
		Date billDate;
		if (StringUtils.isEmpty(tradeTime)) {
			billDate = new Date();
		} else {
			tradeTime = String.valueOf(Long.parseLong(tradeTime) * 1000L);
			billDate = new Date(Long.parseLong(tradeTime));
		}
		dynamicObject.set("bill_date", billDate);
		dynamicObject.set("user_phone", null);
		dynamicObject.set("remark", null);
		// The detail total becomes total, invoicable and remaining amount, while invoiced amount
		// and invoice status are reset. A refetch therefore restarts the bill's invoicing figures.
		BigDecimal totalAmount = getBillTotalAmountMethod(fuShiImageDataVO);
		dynamicObject.set("total_amount", totalAmount);
		dynamicObject.set("invoicable_amount", totalAmount);
		dynamicObject.set("invoice_amount", BigDecimal.ZERO);
		dynamicObject.set("remain_amount", totalAmount);
		// 账单开票状态
		dynamicObject.set("invoice_status", "0");
		// 默认金额含税
		dynamicObject.set("hsbz", "1");
	}

	/**
	 * 获取账单总金额数据信息
	 * 
	 * @param fuShiImageDataVO
	 * @return 账单总价税合计
	 */
	private BigDecimal getBillTotalAmountMethod(FuShiImageDataVO fuShiImageDataVO) {

		List<FuShiImageDetailVO> details = fuShiImageDataVO.getDetails();
		// Starts at scale 2 and adds each detail amount; details of 50 and 20.5 give 70.50. Unlike
		// the item rows, a null amount is not defaulted to zero here.
		BigDecimal totalAmount = new BigDecimal("0.00");
		for (FuShiImageDetailVO fuShiImageDetailVO : details) {
			totalAmount = totalAmount.add(new BigDecimal(fuShiImageDetailVO.getAmount()));
		}
		return totalAmount;
	}

	/**
	 * 调用前系统数据服务,获取待申请开票的订单数据
	 * 
	 * @param frontSystemObject
	 *        前系统配置参数
	 * @param paramContent
	 *        请求参数内容
	 * @return 返回前系统的数据
	 */
	private String doGetDataService(DynamicObject frontSystemObject, String paramContent) throws Exception {

		// 设置调用的前系统服务地址的参数（系统配置）
		String systemUrl = frontSystemObject.getString("system_url");
		// Appends the order-query path to the configured base URL; a trailing slash in system_url
		// would produce a double slash.
		String requestUrl = systemUrl + "/thirdpart/getOrderInfoByApply";
		// 取得noticeSn是上传参数数据
		JSONObject paramObject = JSONObject.parseObject(paramContent);
		String noticeSn = paramObject.getString("billNo");
		// 签名内容
		String secret = frontSystemObject.getString("client_secret");
		// The timestamp is sent in seconds, and the same value goes into both the signature and
		// the body, so the two must not be computed separately.
		long timestamp = System.currentTimeMillis() / 1000;
		// sign=MD5(<secret>noticeSn<noticeSn>timestamp<timestamp><secret>)
		StringBuilder bs = new StringBuilder();
		// The signed text is secret + "noticeSn" + number + "timestamp" + seconds + secret; for
		// secret S, number A1 and timestamp 100, it is "SnoticeSnA1timestamp100S".
		bs.append(secret).append("noticeSn").append(noticeSn).append("timestamp").append(timestamp).append(secret);
		// The MD5 hex digest is upper-cased before sending.
		String sign = MD5.md5Hex(bs.toString()).toUpperCase();
		logger.info("FuShiImageDataImpl, doGetDataService, 加密内容sign是:{}", sign);
		Map<String, Object> body = new HashMap<>();
		body.put("noticeSn", noticeSn);
		body.put("timestamp", timestamp);
		body.put("sign", sign);
		try {
			// Posts noticeSn, timestamp and sign as a JSON body with no extra headers.
			String result = HttpClientUtils.postAppJson(requestUrl, null, body);
			logger.info("FuShiImageDataImpl, doGetDataService, 返回的结果内容是:{}", result);
			return result;
		} catch (IOException e) {

			// An IOException is only printed, and the method falls through to return null. Other
			// exceptions propagate to getData's catch.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 更新开票信息;(开具完成后,调用前系统通知开票结果)
	 * 
	 * @param dynamicObject
	 *        账单中心平台实体
	 * @param invoiceVo
	 *        开票响应数据
	 */
	@Override
	public void dealUpdateOpenInvoiceStatus(DynamicObject dynamicObject, InvoiceVo invoiceVo) {

		// The record is serialised for the log before the null check below.
		logger.info("FuShiImageDataImpl, dealUpdateOpenInvoiceStatus, dynamicObject：{}", SerializationUtils.toJsonString(dynamicObject));
		// A null record ends the call with no HTTP post and no interface log entry.
		if (dynamicObject == null) {
			logger.error("FuShiImageDataImpl, dealUpdateOpenInvoiceStatus, 回传开票对象为空！");
			return;
		}
		BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
		String systemCode = invoiceVo.getSystemSource();
		String billNo = invoiceVo.getBillNo();
		logger.info("FuShiImageDataImpl, dealUpdateOpenInvoiceStatus, systemCode:{}, billNo:{}", systemCode, billNo);
		DynamicObject frontSystemObject = orgMappingService.loadSingleBySystemCode(systemCode);
		// Starts empty so the finally block can still log a body when configuration lookup or body
		// assembly throws first.
		Map<String, Object> body = new HashMap<String, Object>();
		String result = "";
		try {
			if (frontSystemObject == null) {
				throw new KDBizException(
						String.format(ResManager.loadKDString("当前未匹配到富士影像系统%1$s参数配置", "FuShiImageDataImpl_1", "imc-sim-service"), systemCode));
			}
			// 设置调用的前系统服务地址的参数（系统配置）
			String systemUrl = frontSystemObject.getString("system_url");
			String requestUrl = systemUrl + "/thirdpart/notify/invoice";
			// 组装请求参数
			body = createUpdateResultStatusMethod(dynamicObject, invoiceVo);
			logger.info("FuShiImageDataImpl, dealUpdateResultStatus, 请求参数内容是：{}", body);
			// result stays "" if anything above throws, which dealStaticsCallbackMethod records as
			// a failed callback.
			result = HttpClientUtils.postAppJson(requestUrl, null, body);
			logger.info("FuShiImageDataImpl, dealUpdateResultStatus, 结果返回内容是：{}", result);
		} catch (Exception e) {
			// Failures are logged and not rethrown, so the caller never sees a notification error.
			logger.error("推送富士影像系统，更新状态与结果处理失败，异常信息是：{}", e.getMessage());
		} finally {
			// The log entry depends on the invoice property: 0 writes a blue-result log and
			// updates statistics, 1 writes a red-result log, and any other value writes nothing.
			JSONObject innerParamObject = new JSONObject(body);
			// 获取单据编号参数
			String billNoParam = getBillNoParamMethod(null, invoiceVo);
			// 开票属性(0:蓝字，1:红字)
			int invoiceProperty = invoiceVo.getInvoiceProperty();
			// 蓝字开票
			if (0 == invoiceProperty) {
				// 保存接口日志信息,操作类型(0:上行手工,1:业务系统拉取数据,2:数据消息推送,3:开票结果响应,4:红冲结果响应)
				dealSaveInterfaceLogDataByType(systemCode, BillCenterLogEnum.BLUE_INV_RESULT_OP_TYPE.getBillStatus(), billNoParam,
						innerParamObject.toJSONString(), result);
				// 针对数据统计模块的统计账单回传状态更新
				dealStaticsCallbackMethod(billNo, systemCode, result);
			} else if (1 == invoiceProperty) {
				// 保存接口日志信息,操作类型(0:上行手工,1:业务系统拉取数据,2:数据消息推送,3:开票结果响应,4:红冲结果响应)
				dealSaveInterfaceLogDataByType(systemCode, BillCenterLogEnum.RED_INV_RESULT_OP_TYPE.getBillStatus(), billNoParam,
						innerParamObject.toJSONString(), result);
			}
		}
	}

	/**
	 * 针对数据统计模块的统计账单回传状态更新
	 * 
	 * @param billNo
	 *        单据编号
	 * @param systemCode
	 *        前置系统编码
	 * @param result
	 *        推送调用返回的内容
	 */
	private void dealStaticsCallbackMethod(String billNo, String systemCode, String result) {

		// Status "1" is reached only when the response parses with err_no "0" and message
		// "success". Blank, unparsable or other responses give "2", and a "2" goes through the
		// overload that also passes a count of 1.
		String callbackStatus;
		// 根据返回的结果判断状态 (1-成功、2-失败)
		if (StringUtils.isNotBlank(result)) {
			FuShiImageOrderVO fuShiImageOrderVO = null;
			try {
				fuShiImageOrderVO = JSONObject.parseObject(result, FuShiImageOrderVO.class);
			} catch (Exception e) {
				logger.error("FuShiImageDataImpl, dealStaticsCallbackMethod, 返回内容解析失败：{}", e.getMessage());
			}
			if (fuShiImageOrderVO != null) {
				String err_no = fuShiImageOrderVO.getErr_no();
				String message = fuShiImageOrderVO.getMessage();
				if ("0".equals(err_no) && "success".equals(message)) {
					callbackStatus = "1";
				} else {
					callbackStatus = "2";
				}
			} else {
				callbackStatus = "2";
			}
		} else {
			callbackStatus = "2";
		}
		BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
		// 账单推送前系统失败后,更新失败次数等数据信息
		if ("2".equals(callbackStatus)) {
			billCenterInvoiceCommonService.dealStaticsCallbackMethod(billNo, systemCode, 1, callbackStatus);
		} else {
			billCenterInvoiceCommonService.dealStaticsCallbackMethod(billNo, systemCode, callbackStatus);
		}
	}

	/**
	 * 同步处理回传富士影像系统的开票结果
	 * 
	 * @param paramObject
	 *        前系统传递的参数对象
	 */
	@Override
	public void dealPushCallBackStatusToFrontSystem(JSONObject paramObject) {
		BillCenterInvoiceLogService billCenterInvoiceLogService = new BillCenterInvoiceLogService();
		// Routing depends on which key is present, checked in this order; if several keys are
		// present, the first match wins. Only payloads with none of them are posted to the front
		// system.
		if (paramObject.containsKey("approvalResult")) {
			billCenterInvoiceLogService.dealNoticeApprovalRejectMethod(paramObject);
		} else if (paramObject.containsKey("approvalProcess")) {
			billCenterInvoiceLogService.dealNoticeApprovalProcessMethod(paramObject);
		} else if (paramObject.containsKey("approvalSuccess")) {
			billCenterInvoiceLogService.dealNoticeApprovalSuccessMethod(paramObject);
		} else {
			dealNoticeCallBackStatusToFrontSystem(paramObject);
		}
	}

	/**
	 * 处理回传富士影像系统的开票结果
	 * 
	 * @param paramObject
	 *        前系统传递的参数对象
	 */
	private void dealNoticeCallBackStatusToFrontSystem(JSONObject paramObject) {

		// The manual re-push path re-sends innerParam, a JSON body stored earlier, to the notify
		// endpoint without rebuilding it.
		BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
		String systemCode = paramObject.getString("systemCode");
		String innerParam = paramObject.getString("innerParam");
		String billNo = paramObject.getString("billNo");
		String opType = paramObject.getString("opType");
		logger.info("FuShiImageDataImpl, dealPushCallBackStatusToFrontSystem, systemCode:{}, billNo:{}", systemCode, billNo);
		DynamicObject frontSystemObject = orgMappingService.loadSingleBySystemCode(systemCode);
		String result = "";
		try {
			if (frontSystemObject == null) {
				throw new KDBizException(
						String.format(ResManager.loadKDString("当前未匹配到富士影像系统%1$s参数配置", "FuShiImageDataImpl_1", "imc-sim-service"), systemCode));
			}
			// 设置调用的前系统服务地址的参数（系统配置）
			String systemUrl = frontSystemObject.getString("system_url");
			String requestUrl = systemUrl + "/thirdpart/notify/invoice";
			// Returns null when innerParam is empty; otherwise the parsed object is sent as is.
			Map<String, Object> bodyMap = dealFormatBodyContentMethod(innerParam);
			logger.info("FuShiImageDataImpl, dealPushCallBackStatusToFrontSystem, 请求参数内容是：{}", bodyMap);
			result = HttpClientUtils.postAppJson(requestUrl, null, bodyMap);
			logger.info("FuShiImageDataImpl, dealPushCallBackStatusToFrontSystem, 结果返回内容是：{}", result);
		} catch (Exception e) {
			// result holds the exception message, so the log records the error, and statistics
			// treat it as a failure because it does not parse as a success response.
			result = e.getMessage();
			logger.error("手工推送富士影像系统，更新状态与结果处理失败，异常信息是：{}", result);
		} finally {
			// 保存接口日志信息,操作类型(0:上行手工,1:业务系统拉取数据,2:数据消息推送,3:开票结果响应,4:红冲结果响应)
			dealSaveInterfaceLogDataByType(systemCode, opType, billNo, innerParam, result);
			// 针对数据统计模块的统计账单回传状态更新
			if (BillCenterLogEnum.BLUE_INV_RESULT_OP_TYPE.getBillStatus().equals(opType)) {
				// Only an opType equal to the blue-result code updates statistics; red results and
				// other operations are only logged.
				dealStaticsCallbackMethod(billNo, systemCode, result);
			}
		}
	}

	/**
	 * 获取二维码数据内容
	 * 
	 * @param paramObject
	 *        前系统传递的参数对象
	 * @return 二维码内容
	 */
	@Override
	public String dealGetQrCodeMethod(JSONObject paramObject) {

		return null;
	}

	/**
	 * 格式化处理请求参数的内容
	 * 
	 * @param innerParam
	 *        请求参数内容
	 * @return 对象Map数据
	 */
	private Map<String, Object> dealFormatBodyContentMethod(String innerParam) {

		if (StringUtils.isNotEmpty(innerParam)) {
			// fastjson's JSON.parseObject returns a JSONObject, which implements Map<String,
			// Object>, so the body is posted with its original keys.
			Map<String, Object> bodyMap = JSON.parseObject(innerParam);
			return bodyMap;
		}
		return null;
	}

	/**
	 * 创建更新状态结果内容 String json =
	 * "{'status':'success', 'message':'错误原因', 'data':[{'id':'账单编号'，'code':'0', 'type':'1', "
	 * + "'invoicecode':'发票代码'，'invoiceno':'发票号码', 'applyinvoicecode':'原发票代码', 'applyinvoiceno':'原发票号码',"
	 * +
	 * "'invoicetype':'0', 'invoicetime':'开票时间'，'message':'开票信息', 'pdfurl':'pdf文件地址'，'ofdurl':'ofd文件地址'，'xmlurl':'xml文件地址'}]}"
	 * ;
	 * 
	 * @param dynamicObject
	 *        账单中心数据
	 * @param invoiceVo
	 *        开票响应数据
	 * @return Json数据
	 */
	private Map<String, Object> createUpdateResultStatusMethod(DynamicObject dynamicObject, InvoiceVo invoiceVo) {

		logger.info("FuShiImageDataImpl, createUpdateResultStatusMethod, invoiceVo：{}", SerializationUtils.toJsonString(invoiceVo));
		// Starts as "success" and changes to "error" only when issuestatus equals the failed code.
		String status = "success";
		// 根据开票状态返回至一个状态
		if (IssueStatusEnum.underway.getCode().equals(dynamicObject.getString("issuestatus")) || StringUtils.isEmpty(dynamicObject.getString("invoicestatus"))) {
			// "0":未开票，"1"：全部开票，"2”部分开票
			invoiceVo.setInvoiceStatus("1");
		} else if (IssueStatusEnum.failed.getCode().equals(dynamicObject.getString("issuestatus"))) {
			// For an underway issue or an empty invoicestatus, the earlier branch instead sets the
			// caller's invoiceVo status to "1", which becomes the "code" sent below.
			status = "error";
		}
		// 获取单据编号与前系统编码
		String billNo = invoiceVo.getBillNo();
		String systemCode = invoiceVo.getSystemSource();
		logger.info("FuShiImageDataImpl, createUpdateResultStatusMethod, billNo:{}, systemCode:{}", billNo, systemCode);
		BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
		// Reloads the bill center record to recover the front system order id. A missing record
		// throws, and dealUpdateOpenInvoiceStatus catches this and logs an empty body.
		DynamicObject billCenterObject = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod("billno", billNo, systemCode);
		if (billCenterObject == null) {
			String errorMsg = String.format(ResManager.loadKDString("当前订单编号:%1$s，无法匹配到账单中心的订单数据！", "FuShiImageDataImpl_8", "imc-sim-service"), billNo);
			throw new KDBizException(errorMsg);
		}
		// The order id stored in bill_json_data by dealCreateBillHeaderDataMethod.
		String serialNo = billCenterObject.getString("bill_json_data");
		logger.info("FuShiImageDataImpl, createUpdateResultStatusMethod, serialNo:{}", serialNo);
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("status", status);
		// The top-level message is the record's result field, while the item's message is always
		// empty.
		body.put("message", dynamicObject.getString("result"));
		List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
		Map<String, String> dataMap = new HashMap<String, String>();
		dataMap.put("id", serialNo);
		dataMap.put("code", invoiceVo.getInvoiceStatus());
		dataMap.put("message", "");
		dataMap.put("invoicecode", invoiceVo.getInvoiceCode());
		dataMap.put("invoiceno", invoiceVo.getInvoiceNum());
		dataMap.put("invoicetime", DateUtils.format(invoiceVo.getInvoiceDate(), "yyyy-MM-dd HH:mm:ss"));
		dataMap.put("pdfurl", invoiceVo.getInvoicePdfFileUrl());
		dataMap.put("ofdurl", invoiceVo.getInvoiceFileUrl());
		dataMap.put("xmlurl", invoiceVo.getInvoiceXmlFileUrl());
		// 开票属性(0:蓝字，1:红字)
		String type = "";
		// Invoice property 0 maps to type "1" and 1 maps to "2"; any other value sends an empty
		// type.
		if (invoiceVo.getInvoiceProperty() == 0) {
			type = "1";
		} else if (invoiceVo.getInvoiceProperty() == 1) {
			type = "2";
		}
		dataMap.put("type", type);
		// 发票类型
		String invoicetype = "";
		// Invoice type "028" or "026" maps to "0" and "004" or "007" maps to "1"; any other code
		// sends an empty invoicetype.
		if (StringUtils.equalsAny(invoiceVo.getInvoiceType(), "028", "026")) {
			invoicetype = "0";
		} else if (StringUtils.equalsAny(invoiceVo.getInvoiceType(), "004", "007")) {
			invoicetype = "1";
		}
		dataMap.put("invoicetype", invoicetype);
		// The original invoice code and number are taken from invoiceVo as they are, and may be
		// null.
		dataMap.put("applyinvoicecode", invoiceVo.getOriginalInvoiceCode());
		dataMap.put("applyinvoiceno", invoiceVo.getOriginalInvoiceNumber());
		dataList.add(dataMap);
		body.put("data", dataList);
		return body;
	}
}
