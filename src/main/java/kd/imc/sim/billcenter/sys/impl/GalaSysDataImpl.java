/*
 * Pulls one order for invoicing from a SOAP web service, stores it as a bill-center record with
 * item rows, and later reports issued invoice details back to the same service. The two-digit
 * prefix of the extraction code picks the system source. getData loads that source's mapping
 * record, then either refuses the pull because the stored record is already invoiced or pushed, or
 * fetches the order with a GetSign call followed by a GetDealInfo call, both posted by
 * getHttpResult. The JSON inside the GetDealInfoResult element is logged, checked against a
 * configured limit date, and written as the header and items of a sim_isomerism_bill_data object,
 * which is then saved. dealUpdateOpenInvoiceStatus and dealNoticeCallBackStatusToFrontSystem post
 * a Confirm envelope, log the exchange, and update callback statistics for blue-invoice results. A
 * distributed lock with fixed names rejects, rather than queues, a getData call made while another
 * is running.
 */
package kd.imc.sim.billcenter.sys.impl;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.openapi.InvoiceVo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.billcenter.BillCenterInvoiceCommonService;
import kd.imc.sim.billcenter.BillCenterInvoiceLogService;
import kd.imc.sim.billcenter.BillCenterOrgMappingService;
import kd.imc.sim.billcenter.domain.GalaSysQueryOrderDataDetailVO;
import kd.imc.sim.billcenter.domain.GalaSysQueryOrderDataVO;
import kd.imc.sim.billcenter.domain.GalaSysQueryOrderVO;
import kd.imc.sim.billcenter.sys.ExternalSystemsDataService;
import kd.imc.sim.common.constant.BillCenterLogEnum;
import kd.imc.sim.common.constant.BillCenterSystemEnum;
import kd.imc.sim.common.constant.ErrorType;
import kd.imc.sim.common.model.billcenter.BillErrorVo;
import kd.imc.sim.common.service.SimClassMappingService;
import kd.imc.sim.common.utils.TaxCalcUtil;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 石基拉取订单
 */
public class GalaSysDataImpl implements ExternalSystemsDataService {

    private static final Log logger = LogFactory.getLog(GalaSysDataImpl.class);
    /**
     * Sell dates can arrive with slashes, as in 2024/04/11 14:15:56. Each slash is replaced by the
     * hyphen below before DateUtils.stringToDate parses the value, giving 2024-04-11 14:15:56.
     */
    private final static String XIE_GANG_FLAG = "/";
    private final static String HENG_GANG_FLAG = "-";

    /**
     * Returns the bills built from one pulled order, or a list holding a single BillErrorVo with
     * failNum 1 that says why nothing was pulled. Only the missing-parameter check and the
     * busy-lock check throw to the caller. Every exception inside the locked section becomes an
     * error item instead, so callers must read failures from the list.
     */
    @Override
    public List<BillVo> getData(JSONObject paramObject) {
        List<BillVo> applyBillList = new ArrayList<>();
        // systemCode is the caller's interface code. It is used later only to find the limit-date
        // configuration. The source that selects the remote system is derived separately from
        // codeNo.
        String systemCode = paramObject.getString("systemCode");

        String paramContent = paramObject.getString("paramContent");

        logger.info("GalaSysDataImpl, paramContent:{}, systemCode:{}", paramContent, systemCode);

        // Both values must be non-empty. The thrown error carries systemCode as its argument, even
        // when only paramContent is missing.
        if(StringUtils.isEmpty(paramContent) || StringUtils.isEmpty(systemCode)){
            throw new KDBizException(new ErrorCode(ErrorType.PARAM_IS_NULL.getErrcode(), ErrorType.PARAM_IS_NULL.getDescription()), systemCode);
        }

        // The lock names are constants, so every getData call, for any system source, competes for
        // the same lock. tryLock returns at once instead of waiting. The try-with-resources closes
        // the lock after the inner finally has unlocked it.
        try(DLock lock = DLock.create("getPwCYOrderThread", "getPwCYOrderLogic")){
            if (!lock.tryLock()) {
                String errorMsg = ResManager.loadKDString("当前正在扫码拉单处理，请稍候重试!", "GalaSysDataImpl_5", "imc-sim-service");
                throw new KDBizException(errorMsg);
            }

            try {
                // Derived from the codeNo prefix. For example, a code starting with 15 gives
                // SYSTEM_GALA_QYCY, and a code with no known prefix gives null, which is rejected
                // below.
                String systemSource = dealGetSystemSourceMethod(paramContent);
                logger.info("GalaSysDataImpl, dealGetSystemCodeMethod, systemSource:{}", systemSource);
                if(StringUtils.isBlank(systemSource)){
                    throw new KDBizException(ResManager.loadKDString("当前系统来源编码不正确，不能够查询相关的订单数据！", "GalaSysDataImpl_0", "imc-sim-service"));
                }

                BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
                QFilter qFilter = new QFilter("number", "=", systemSource);
                // The mapping record is looked up by number equal to the derived system source. If
                // none is found, an empty list is returned with no error item, so the caller sees
                // neither bills nor a failure.
                DynamicObject frontSystemObject = orgMappingService.loadSingle(qFilter);

                if(frontSystemObject == null){
                    return applyBillList;
                }

                BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();

                // client_enc_key is only treated as a switch here. Boolean.parseBoolean is true
                // only for the text true in any letter case, so any other value, or an empty one,
                // leaves flag false and takes the remote or stored path.
                String clientEncKey = frontSystemObject.getString("client_enc_key");
                String extractedCode = getBillNoParamMethod(paramContent);
                // extractedDate is the raw date field from the request. It is copied onto nothing
                // here and is only passed through to the record builder.
                String extractedDate = getBillExtractedDate(paramContent);

                boolean flag = false;
                if(StringUtils.isNotEmpty(clientEncKey)){
                    flag = Boolean.parseBoolean(clientEncKey);
                }

                String result;
                if(flag){
                    // 返回固定的样例开票数据
                    result = "{\"Result\":\"0\",\"ResultMsg\":\"成功\",\"ResultJson\":{\"DealID\":\"QYCY00202404111017\",\"SellDate\":\"2024/04/11 14:15:56\"," +
                            "\"Items\":[{\"Name\":\"门票\",\"Type\":\"件\",\"Price\":245.0,\"Qty\":1.0,\"Amount\":245.0,\"TaxRate\":0.06,\"HasTax\":1,\"TaxCode\":\"3070101\",\"SellerTaxId\":\"915100002063581985\",\"SellerName\":null}]}," +
                            "\"Sign\":\"66745B6564620B6630E28BC1F92DFC57\"}";
                } else {
                    // 按提取码查询账单中心是否已存在该订单数据
                    DynamicObject dynamicObject = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod("extracted_code", extractedCode, systemSource);
                    // A stored record with this extraction code and source means the order was
                    // pulled before. Its statuses decide below whether a new pull is allowed.
                    if(dynamicObject == null){
                        // 通过webService同步，请求石基环企系统，返回账单原始数据；不存在，通过接口拉取；
                        result = doGetDataService(frontSystemObject, paramContent);
                    } else {
                        String billno = dynamicObject.getString("billno");
                        String invoiceStatus = dynamicObject.getString("invoice_status");
                        String pushStatus = dynamicObject.getString("pushstatus");
                        logger.info("GalaSysDataImpl, 原始订单编号:{}, 发票状态:{}, 下推状态:{}", billno, invoiceStatus, pushStatus);

                        // invoice_status is checked before pushstatus. A record that is both
                        // invoiced and pushed therefore reports the invoiced message. Each refusal
                        // returns at once, so no log is written and the remote service is not
                        // called.
                        if("1".equals(invoiceStatus) || "5".equals(invoiceStatus)){
                            BillErrorVo billErrorVo = new BillErrorVo();

                            String errorMsg = String.format(ResManager.loadKDString("当前提取码:%1$s，已经完成开票操作！", "GalaSysDataImpl_6", "imc-sim-service"), extractedCode);
                            billErrorVo.setErrorMsg(errorMsg);
                            billErrorVo.setFailNum(1);
                            applyBillList.add(billErrorVo);
                            return applyBillList;
                        } else if("2".equals(invoiceStatus)){
                            BillErrorVo billErrorVo = new BillErrorVo();
                            String errorMsg = ResManager.loadKDString("此订单已部分开票，请联系客服开具剩余发票金额!", "GalaSysDataImpl_7", "imc-sim-service");
                            billErrorVo.setErrorMsg(errorMsg);
                            billErrorVo.setFailNum(1);
                            applyBillList.add(billErrorVo);
                            return applyBillList;
                        } else if("1".equals(pushStatus) || "0".equals(pushStatus)){
                            BillErrorVo billErrorVo = new BillErrorVo();
                            String errorMsg = ResManager.loadKDString("此订单已下推或部分下推处理，不能重复拉取账单数据!", "GalaSysDataImpl_13", "imc-sim-service");
                            billErrorVo.setErrorMsg(errorMsg);
                            billErrorVo.setFailNum(1);
                            applyBillList.add(billErrorVo);
                            return applyBillList;
                        }
                        // Reached when a stored record exists but matches none of the refusing
                        // statuses, for example invoice_status 0 with pushstatus -1. The order is
                        // fetched again, and dealCreateBillCenterDataMethod overwrites that record
                        // and its items.
                        result = doGetDataService(frontSystemObject, paramContent);
                    }
                }
                // 保存交互过程日志数据
                String dealStatus = BillCenterLogEnum.RECEIVE_DEAL_TYPE.getBillStatus();
                // The exchange is logged with op type 1 before any validation. A response that
                // later fails the limit-date check or cannot be parsed still leaves a receive log
                // entry.
                dealSaveInterfaceLogDataByType(systemSource, "1", extractedCode, paramContent, result, dealStatus);
                // 校验，限制日期及之前的账单不允许拉取
                String errorMsg = dealCheckNoPullBillDataMethod(systemCode, result);
                if(StringUtils.isNotEmpty(errorMsg)) {
                   throw new KDBizException(errorMsg);
                }

                // Parses result a second time, then saves the record and fills applyBillList with
                // the formatted bills.
                dealCreateBillCenterDataMethod(result, systemSource, extractedCode, extractedDate, applyBillList);

                // flag is reused here. It now holds the answer of dealCheckAppOpKeyMethod for the
                // raw request content, not the client_enc_key switch.
                flag = billCenterInvoiceCommonService.dealCheckAppOpKeyMethod(paramContent);
                if(flag){
                    // 自动拉取，校验是否已经超过30分钟未处理的数据。
                    billCenterInvoiceCommonService.dealCheckMoreThan30Method(applyBillList);
                }
            } catch (Exception ex) {
                // Covers both KDBizException thrown above, such as a bad source or the limit date,
                // and unexpected errors. The error item is appended after any bills already added,
                // so a failure in the 30-minute check yields bills plus one error item.
                String errorMsg = ex.getMessage();
                logger.error("获取石基环企业务系统的待申请开票数据出现异常:{}", errorMsg);

                BillErrorVo billErrorVo = new BillErrorVo();
                billErrorVo.setErrorMsg(errorMsg);
                billErrorVo.setFailNum(1);
                applyBillList.add(billErrorVo);
            } finally {
                // Released in finally so that an exception, or an early return for a refused
                // order, never leaves the lock held for later pulls.
                lock.unlock();
            }
        }
        return applyBillList;
    }

    /**
     * Parses paramContent afresh and returns its date field, or null when the field is absent.
     */
    private String getBillExtractedDate(String paramContent) {
        JSONObject paramObject = JSONObject.parseObject(paramContent);
        String date = paramObject.getString("date");
        return date;
    }

    /**
     * Parses paramContent afresh and returns its codeNo field, which serves as the extraction code
     * stored on the bill.
     */
    private String getBillNoParamMethod(String paramContent) {
        JSONObject paramObject = JSONObject.parseObject(paramContent);
        String codeNo = paramObject.getString("codeNo");
        return codeNo;
    }

    /**
     * Returns an error message when the order's sell date is on or before the configured
     * limit_date. It returns null when there is no configuration, no limit date, or a later sell
     * date. Before comparing, it parses the response, so an empty or failed response throws here.
     * For example, with a limit of 2024-04-11 00:00:00, the sell date 2024/04/11 14:15:56 compares
     * as later and passes.
     */
    private String dealCheckNoPullBillDataMethod(String systemCode, String result) {
        QFilter qFilter = new QFilter("number", "=", systemCode);

        SimClassMappingService simClassMappingService = new SimClassMappingService();
        DynamicObject simClassMappingCfg = simClassMappingService.getInterfaceByCondition(qFilter);
        if(simClassMappingCfg != null){
            Date limitDate = simClassMappingCfg.getDate("limit_date");
            if(limitDate == null){
                return null;
            }
            GalaSysQueryOrderDataVO galaSysQueryOrderDataVO = getGalaSysOrderDataMethod(result);
            String sellDate = galaSysQueryOrderDataVO.getSellDate();

            // A missing sell date defaults to the current time, which passes the check unless the
            // limit date lies in the future.
            Date billDate = new Date();
            if(StringUtils.isNotEmpty(sellDate)) {
                if (sellDate.contains(XIE_GANG_FLAG)) {
                    sellDate = sellDate.replace(XIE_GANG_FLAG, HENG_GANG_FLAG);
                }
                billDate = DateUtils.stringToDate(sellDate);
            }
            logger.info("GalaSysDataImpl, limitDate:{}, sellDate:{},  billDate:{}", limitDate, sellDate, billDate);

            // compareTo returns zero or less when the dates are equal, so a sale at exactly the
            // limit instant is also refused.
            if(billDate.compareTo(limitDate) <= 0){
                String errorMsg = String.format(ResManager.loadKDString("当前日期:%1$s前的，为避免重复开票，不允许拉取数据！", "GalaSysDataImpl_CHECK_DATE_0", "imc-sim-service"), DateUtils.format(limitDate));
                return errorMsg;
            }
        }
        return null;
    }

    /**
     * Maps the first two characters of codeNo to one of five system codes. The prefixes 11 to 15
     * do not overlap, so the order of the tests does not change the result. An empty code, or any
     * other prefix, returns null.
     */
    private String dealGetSystemSourceMethod(String paramContent) {
        JSONObject paramObject = JSONObject.parseObject(paramContent);
        String codeNo = paramObject.getString("codeNo");
        if(StringUtils.isNotEmpty(codeNo)){
            // 按提取码前缀区分系统来源
            if(codeNo.startsWith("11")){
                return BillCenterSystemEnum.SYSTEM_GALA_GZPW.getCode();
            } else if(codeNo.startsWith("12")) {
                return BillCenterSystemEnum.SYSTEM_GALA_GZCY.getCode();
            } else if(codeNo.startsWith("13")) {
                return BillCenterSystemEnum.SYSTEM_GALA_ZHPW.getCode();
            } else if(codeNo.startsWith("14")) {
                return BillCenterSystemEnum.SYSTEM_GALA_ZHCY.getCode();
            } else if(codeNo.startsWith("15")) {
                return BillCenterSystemEnum.SYSTEM_GALA_QYCY.getCode();
            }
        }
        return null;
    }

    /**
     * Delegates to BillCenterInvoiceLogService. In that call, the systemCode argument receives
     * whatever source or code the caller passes.
     */
    private void dealSaveInterfaceLogDataByType(String systemCode, String opType, String billNoParam, String paramContent, String result, String billStatus) {
        BillCenterInvoiceLogService billCenterInvoiceLogService = new BillCenterInvoiceLogService();
        billCenterInvoiceLogService.dealSaveInterfaceLogDataByType(systemCode, opType, billNoParam, paramContent, result, billStatus);
    }

    /**
     * Returns the ResultJson part of the response. It throws when the response is empty, when the
     * parsed object is null, when Result is anything but the string 0, or when ResultJson is null.
     * For a non-zero Result, the exception message is the remote ResultMsg itself.
     */
    private GalaSysQueryOrderDataVO getGalaSysOrderDataMethod(String result) {
        if(StringUtils.isNotEmpty(result)){
            GalaSysQueryOrderVO galaSysQueryOrderVO = JSONObject.parseObject(result, GalaSysQueryOrderVO.class);
            if(galaSysQueryOrderVO == null){
                String errorMsg = ResManager.loadKDString("当前环企返回的开票数据对象为空！", "GalaSysDataImpl_10", "imc-sim-service");
                throw new KDBizException(errorMsg);
            }
            String resultCode = galaSysQueryOrderVO.getResult();
            String resultMsg = galaSysQueryOrderVO.getResultMsg();
            logger.info("dealFormatBillDataMethod, resultCode:{}, resultMsg:{}", resultCode, resultMsg);

            if(!"0".equals(resultCode)){
                logger.error("当前环企返回的开票数据对象失败！");
                throw new KDBizException(resultMsg);
            }

            GalaSysQueryOrderDataVO galaSysQueryOrderDataVO = galaSysQueryOrderVO.getResultJson();
            if(galaSysQueryOrderDataVO == null){
                String errorMsg = ResManager.loadKDString("当前环企返回的开票数据对象为空！", "GalaSysDataImpl_8", "imc-sim-service");
                throw new KDBizException(errorMsg);
            }
            return galaSysQueryOrderDataVO;
        }
        String errorMsg = ResManager.loadKDString("石基环企系统获取不到相关的账单数据！", "GalaSysDataImpl_9", "imc-sim-service");
        throw new KDBizException(errorMsg);
    }

    /**
     * Inserts or updates the stored bill keyed by DealID together with the system source. An
     * existing record is reused and overwritten, and otherwise a new sim_isomerism_bill_data
     * object is created. flag only records which case happened, for the log.
     */
    private void dealCreateBillCenterDataMethod(String result, String systemSource, String extractedCode, String extractedDate, List<BillVo> applyBillList) {
        GalaSysQueryOrderDataVO galaSysQueryOrderDataVO = getGalaSysOrderDataMethod(result);
        boolean flag = false;

        String billNo = galaSysQueryOrderDataVO.getDealID();
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        logger.info("dealCreateBillCenterDataMethod, billNo:{}, systemSource:{}", billNo, systemSource);
        QFilter qFilter = new QFilter("billno", "=", billNo).and("system_code", "=", systemSource);
        DynamicObject dynamicObject = billCenterInvoiceCommonService.dealLoadIsomerismBillDataMethod(qFilter);
        if(dynamicObject == null) {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_isomerism_bill_data");
        } else {
            flag = true;
        }
        logger.info("dealCreateBillCenterDataMethod, GalaSysDataImpl, flag:{}", flag);
        // The header must be filled before the items, because each item row copies system_code
        // from the object into apply_no.
        dealCreateBillHeaderDataMethod(dynamicObject, billNo, systemSource, extractedCode, extractedDate, galaSysQueryOrderDataVO);

        dealCreateBillItemDataMethod(dynamicObject, galaSysQueryOrderDataVO);
        // Saved before formatting, so the bills handed back in applyBillList come from a record
        // that is already stored.
        SaveServiceHelper.save(new DynamicObject[] { dynamicObject });

        billCenterInvoiceCommonService.dealFormatBillDataMethod(dynamicObject, applyBillList);
    }

    /**
     * Rebuilds the item rows from the response. Existing rows are cleared first, so a re-pull
     * replaces the items rather than appending to them. Rows are numbered from 1 in product_id, in
     * the order the response lists them.
     */
    private void dealCreateBillItemDataMethod(DynamicObject dynamicObject, GalaSysQueryOrderDataVO galaSysQueryOrderDataVO) {
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("sim_isomerism_item_data");
        if (dynamicObjectCollection == null){
            String errorMsg = ResManager.loadKDString("当前账单中心商品明细区元数据不存在！", "GalaSysDataImpl_11", "imc-sim-service");
            throw new KDBizException(errorMsg);
        }

        if (dynamicObjectCollection.size() > 0){
            dynamicObjectCollection.clear();
        }

        List<GalaSysQueryOrderDataDetailVO> details = galaSysQueryOrderDataVO.getItems();
        DynamicObject itemObject;

        int row = 1;
        String systemCode = dynamicObject.getString("system_code");

        for (GalaSysQueryOrderDataDetailVO orderDataDetailVO : details) {
            itemObject = dynamicObjectCollection.addNew();

            itemObject.set("product_id", row);
            itemObject.set("product_name", orderDataDetailVO.getName());
            itemObject.set("product_code", null);

            itemObject.set("specification", orderDataDetailVO.getType());
            // A quantity of zero is stored as 1. This keeps the price division below from dividing
            // by zero and makes unpushnum at least 1.
            int quantity = orderDataDetailVO.getQty();
            if(quantity == 0) {
                quantity = 1;
            }
            itemObject.set("product_quantity", new BigDecimal(quantity));

            // A missing amount is stored as zero. The amount becomes the row's amount, avg_amount
            // and unpushamount alike.
            Object productAmount = orderDataDetailVO.getAmount();
            if(productAmount == null) {
                productAmount = BigDecimal.ZERO;
            }
            itemObject.set("product_amount", productAmount);
            // 商品含税单价
            BigDecimal price = orderDataDetailVO.getPrice();
            // Used only when the response gives no price. The price is the amount divided by the
            // quantity, rounded half-up to 2 decimals. For example, an amount of 245 with a
            // quantity of 2 gives 122.50.
            if(price == null) {
                price = (new BigDecimal(productAmount.toString())).divide(new BigDecimal(quantity), 2, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
            }
            itemObject.set("product_price", price);

            itemObject.set("avg_amount", productAmount);

            String taxCode = orderDataDetailVO.getTaxCode();
            itemObject.set("tax_code", taxCode);

            // A missing rate becomes zero, and its toString value is what TaxCalcUtil receives.
            Object taxRate = orderDataDetailVO.getTaxRate();
            if(taxRate == null) {
                taxRate = BigDecimal.ZERO;
            }
            itemObject.set("tax_rate", taxRate);

            // hasTaxFlag is true only when HasTax equals 1. Any other value treats the amount as
            // excluding tax in the calculation.
            boolean hasTaxFlag = orderDataDetailVO.getHasTax() == 1;
            BigDecimal taxAmount = TaxCalcUtil.calTax(new BigDecimal(productAmount.toString()), BigDecimal.ZERO, taxRate.toString(), hasTaxFlag);
            itemObject.set("tax_amount", taxAmount);
            itemObject.set("invoicable_switch", "1");
            // The sell date is parsed the same way as for the header, once per row. Every row
            // therefore carries the order's date as consume_time.
            String sellDate = galaSysQueryOrderDataVO.getSellDate();
            Date billDate;
            if(StringUtils.isNotEmpty(sellDate)){
                if(sellDate.contains(XIE_GANG_FLAG)){
                    sellDate = sellDate.replace(XIE_GANG_FLAG, HENG_GANG_FLAG);
                }
                billDate = DateUtils.stringToDate(sellDate);
            }else {
                billDate = new Date();
            }
            itemObject.set("consume_time", billDate);
            itemObject.set("folio_no", null);
            itemObject.set("tc_group", null);

            // The seller tax id is stored both as tax_no and as splitkey, so rows from the same
            // seller share a split key value.
            itemObject.set("tax_no", orderDataDetailVO.getSellerTaxId());
            itemObject.set("splitkey", orderDataDetailVO.getSellerTaxId());

            // 根据税号获取组织
            DynamicObject orgObject = TaxUtils.getOrgDynamicObjectByTaxNo(orderDataDetailVO.getSellerTaxId());
            itemObject.set("orgid", orgObject);

            // 根据税收分类编码获取商品类型
            BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
            DynamicObject itemTypeObject = billCenterInvoiceCommonService.getBillCenterItemType(taxCode);
            itemObject.set("itemtype", itemTypeObject);

            // A newly pulled row has nothing pushed yet. The unpushed amount, tax and quantity
            // therefore start equal to the row's full values.
            itemObject.set("unpushamount", productAmount);
            itemObject.set("unpushtax", taxAmount);
            itemObject.set("unpushnum", quantity);
            // 行下推状态，-1 为未下推
            itemObject.set("rowpushstatus", "-1");

            // 根据特殊票种配置设置开票类型
            dealSetItemOpenInvoiceTypeMethod(itemObject, taxCode);
            // apply_no takes the system code that the header already set on the parent object.
            itemObject.set("apply_no", systemCode);

            row++;
        }
    }

    /**
     * Sets openinvoicetype to 01 only when a special-invoice configuration exists for the tax code
     * and its is_special_invoice value is neither blank nor 0. It sets 02 in every other case,
     * including when there is no configuration.
     */
    private void dealSetItemOpenInvoiceTypeMethod(DynamicObject itemObject, String taxCode) {
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        DynamicObject specialInvoiceObject = billCenterInvoiceCommonService.dealGetSpecialInvoiceMethod(null, null, null, taxCode);
        if(specialInvoiceObject == null){
            itemObject.set("openinvoicetype", "02");
        } else {
            String isSpecialInvoice = specialInvoiceObject.getString("is_special_invoice");
            if(StringUtils.isBlank(isSpecialInvoice) || "0".equals(isSpecialInvoice)){
                itemObject.set("openinvoicetype", "02");
            } else {
                itemObject.set("openinvoicetype", "01");
            }
        }

    }

    /**
     * Fills the header fields. On a re-pull, it also resets the existing record's status and
     * amount fields to those of a fresh pull: billstatus C, pushstatus -1, invoice_status 0,
     * nothing invoiced, and the remaining amount equal to the total. The creator and creation time
     * are reset to the current user and time too.
     */
    private void dealCreateBillHeaderDataMethod(DynamicObject dynamicObject, String billNo, String systemSource, String extractedCode, String extractedDate, GalaSysQueryOrderDataVO galaSysQueryOrderDataVO) {

        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();

        dynamicObject.set("billno", billNo);
        dynamicObject.set("billstatus", "C");
        dynamicObject.set("pushstatus", "-1");
        dynamicObject.set("system_code", systemSource);
        String systemName = billCenterInvoiceCommonService.getSystemNameMethod(systemSource);
        dynamicObject.set("system_name", systemName);

        BillCenterOrgMappingService billCenterOrgMappingService = new BillCenterOrgMappingService();
        // This second lookup, by system code, gives the reference object stored in the system
        // field. The org comes from a separate getOrgMethod call.
        DynamicObject frontSystemObject  = billCenterOrgMappingService.loadSingleBySystemCode(systemSource);
        dynamicObject.set("system", frontSystemObject);

        dynamicObject.set("org_code" , null);
        dynamicObject.set("org_name", null);
        dynamicObject.set("org", billCenterInvoiceCommonService.getOrgMethod(systemSource));
        dynamicObject.set("custom_name", null);  // 客户名称

        dynamicObject.set("bill_create_time", new Date());
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());

        String sellDate = galaSysQueryOrderDataVO.getSellDate();
        Date billDate;
        if(StringUtils.isNotEmpty(sellDate)){
            if(sellDate.contains(XIE_GANG_FLAG)){
                sellDate = sellDate.replace(XIE_GANG_FLAG, HENG_GANG_FLAG);
            }
            billDate = DateUtils.stringToDate(sellDate);
        }else {
            billDate = new Date();
        }
        dynamicObject.set("bill_date", billDate);
        dynamicObject.set("user_phone", null);

        dynamicObject.set("remark", null);

        // The total, the invoicable amount and the remaining amount all start as the same sum of
        // the item amounts.
        BigDecimal totalAmount = getBillTotalAmountMethod(galaSysQueryOrderDataVO);
        dynamicObject.set("total_amount",totalAmount);
        dynamicObject.set("invoicable_amount", totalAmount);
        dynamicObject.set("invoice_amount", BigDecimal.ZERO);
        dynamicObject.set("remain_amount", totalAmount);
        dynamicObject.set("invoice_status", "0");

        dynamicObject.set("extracted_code", extractedCode);
        dynamicObject.set("hsbz", "1");
    }

    /**
     * Adds every item's Amount to a start value of 0.00. BigDecimal.add keeps the larger scale, so
     * one item of 245.0 gives 245.00. Unlike the item rows, a null Amount is not replaced by zero
     * here.
     */
    private BigDecimal getBillTotalAmountMethod(GalaSysQueryOrderDataVO galaSysQueryOrderDataVO) {
        BigDecimal totalAmount = new BigDecimal("0.00");
        List<GalaSysQueryOrderDataDetailVO> items = galaSysQueryOrderDataVO.getItems();
        for (GalaSysQueryOrderDataDetailVO galaSysQueryOrderDataDetailVO : items) {
            totalAmount = totalAmount.add(galaSysQueryOrderDataDetailVO.getAmount());
        }

        return totalAmount;
    }

    /**
     * Two calls are needed. GetSign first returns a sign for this codeNo and date, and GetDealInfo
     * then sends that sign with the same codeNo and date. The method returns null when the sign is
     * empty, when the response is empty, or when any exception occurs, since exceptions are
     * printed and not rethrown. The later parse then reports that no bill data was found.
     */
    private String doGetDataService(DynamicObject frontSystemObject, String paramContent) throws Exception {
        String sign = getSignMethod(frontSystemObject, paramContent);
        logger.info("GalaSysDataImpl, doGetDataService, sign:{}", sign);
        if(StringUtils.isNotEmpty(sign)){
            String systemUrl = frontSystemObject.getString("system_url");
            // system_url comes from the mapping record. The operation is selected by the op query
            // parameter on the same service path used for GetSign and Confirm.
            String requestUrl = systemUrl + "/Service1.asmx?op=GetDealInfo";
            logger.info("GalaSysDataImpl, doGetDataService, requestUrl{}", requestUrl);

            JSONObject paramObject = JSONObject.parseObject(paramContent);
            String codeNo = paramObject.getString("codeNo");
            String date = paramObject.getString("date");

            try {
                String dataXml = getDataXml(codeNo, date, sign);
                logger.info("GalaSysDataImpl, doGetDataService, dataXml{}", dataXml);

                String result = getHttpResult(requestUrl, dataXml, "text/xml;charset=utf-8");
                logger.info("GalaSysDataImpl, doGetDataService, 获取开票数据，result返回内容是：{}", result);

                if (StringUtils.isNotEmpty(result)) {
                    String beginTag = "<GetDealInfoResult>";
                    String endTag = "</GetDealInfoResult>";

                    // Takes the text from just after the first opening tag up to the first closing
                    // tag. That raw element text is what later gets parsed as the order JSON.
                    int startIndex = result.indexOf(beginTag) + beginTag.length();
                    int endIndex = result.indexOf(endTag);
                    String dealInfo = result.substring(startIndex, endIndex);
                    logger.info("GalaSysDataImpl, doGetDataService, 获取开票数据，GetDealInfoResult返回内容是：{}", dealInfo);
                    return dealInfo;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            logger.error("GalaSysDataImpl，获取sign为空！");
        }

        return null;
    }

    /**
     * Requests a sign for the codeNo and date taken straight from the pull request. The request is
     * posted as a GetSign envelope, and the text inside GetSignResult is returned. Failures are
     * printed, and the method then returns null.
     */
    private String getSignMethod(DynamicObject frontSystemObject, String paramContent) throws Exception {
        String systemUrl = frontSystemObject.getString("system_url");
        String requestUrl = systemUrl + "/Service1.asmx?op=GetSign";
        logger.info("GalaSysDataImpl, getSignMethod, requestUrl{}", requestUrl);

        JSONObject paramObject = JSONObject.parseObject(paramContent);
        String codeNo = paramObject.getString("codeNo");
        String date = paramObject.getString("date");

        try {
            String signXml = getSignXml(codeNo, date);
            logger.info("GalaSysDataImpl, getSignMethod, signXml{}", signXml);

            String result = getHttpResult(requestUrl, signXml, "text/xml;charset=utf-8");
            logger.info("GalaSysDataImpl, getSignMethod, 获取sign数据，result返回内容是：{}", result);

            if (StringUtils.isNotEmpty(result)) {
                String beginTag = "<GetSignResult>";
                String endTag = "</GetSignResult>";

                int startIndex = result.indexOf(beginTag) + beginTag.length();
                int endIndex = result.indexOf(endTag);
                String sign = result.substring(startIndex, endIndex);
                logger.info("GalaSysDataImpl, getSignMethod, 获取sign数据，sign是：{}", sign);
                return sign;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Callback variant of the sign request. codeNo and date come from the stored bill found by
     * billno and system code, so they match the values used when the order was pulled. A missing
     * bill_date falls back to the current time, formatted with DateUtils' default pattern. A
     * missing bill throws before any request is made.
     */
    private String getSignMethod(DynamicObject frontSystemObject, String systemCode, String billNo) throws Exception {
        String systemUrl = frontSystemObject.getString("system_url");
        String requestUrl = systemUrl + "/Service1.asmx?op=GetSign";
        logger.info("GalaSysDataImpl, getSignMethod, requestUrl{}", requestUrl);

        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        DynamicObject billDataObject = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod("billno", billNo, systemCode);
        if(billDataObject == null) {
            String errorMsg = ResManager.loadKDString("回调异构系统时，未匹配到账单中心的原始订单数据！", "GalaSysDataImpl_4", "imc-sim-service");
            throw new KDBizException(errorMsg);
        }

        String codeNo = billDataObject.getString("extracted_code");
        Date billDate = billDataObject.getDate("bill_date");
        if(billDate == null){
            billDate = new Date();
        }
        String date = DateUtils.format(billDate);
        logger.info("GalaSysDataImpl, getSignMethod, codeNo:{}, date:{}", codeNo, date);
        try {
            String signXml = getSignXml(codeNo, date);
            logger.info("GalaSysDataImpl, getSignMethod, signXml{}", signXml);

            String result = getHttpResult(requestUrl, signXml, "text/xml;charset=utf-8");
            logger.info("GalaSysDataImpl, getSignMethod, 获取sign数据，result返回内容是：{}", result);

            if (StringUtils.isNotEmpty(result)) {
                String beginTag = "<GetSignResult>";
                String endTag = "</GetSignResult>";

                int startIndex = result.indexOf(beginTag) + beginTag.length();
                int endIndex = result.indexOf(endTag);
                String sign = result.substring(startIndex, endIndex);
                logger.info("GalaSysDataImpl, getSignMethod, 获取sign数据，sign是：{}", sign);
                return sign;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reports an issued invoice back through the Confirm operation. dealStatus becomes success
     * only when a non-empty response arrives, and becomes fail on an exception. It stays null when
     * there is no mapping, the sign is empty, or the response is empty. The finally block logs the
     * exchange by invoice property and always runs the DaoKong check, even after a failure.
     */
    @Override
    public void dealUpdateOpenInvoiceStatus(DynamicObject dynamicObject, InvoiceVo invoiceVo) {
        if(invoiceVo == null){
            logger.error("GalaSysDataImpl, dealUpdateOpenInvoiceStatus, 回传开票对象为空！");
            return;
        }

        BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
        String systemCode = invoiceVo.getSystemSource();
        String billNo = invoiceVo.getBillNo();
        logger.info("GalaSysDataImpl, dealUpdateOpenInvoiceStatus, systemCode:{}, billNo:{}", systemCode, billNo);
        DynamicObject frontSystemObject = orgMappingService.loadSingleBySystemCode(systemCode);

        // These start empty, so the log written in finally has values even when no request was
        // sent.
        String requestContent = "";
        String result = "";

        String dealStatus = null;
        try {
            if(frontSystemObject != null){
                // Exceptions from the sign lookup, including a missing stored bill, are caught
                // below and mark the exchange as failed.
                String sign = getSignMethod(frontSystemObject, systemCode, billNo);
                logger.info("GalaSysDataImpl, dealUpdateOpenInvoiceStatus, sign:{}", sign);
                if (StringUtils.isNotEmpty(sign)) {
                    String systemUrl = frontSystemObject.getString("system_url");
                    String requestUrl = systemUrl + "/Service1.asmx?op=Confirm";

                    requestContent = createUpdateResultStatusMethod(invoiceVo, sign);
                    logger.info("GalaSysDataImpl, dealUpdateResultStatus, 请求参数内容是:{}", requestContent);
                    String resultXml = getHttpResult(requestUrl, requestContent, "text/xml;charset=utf-8");
                    logger.info("GalaSysDataImpl, dealUpdateResultStatus, resultXml结果返回内容是：{}", resultXml);

                    if(StringUtils.isNotEmpty(resultXml)){
                        String beginTag = "<ConfirmResult>";
                        String endTag = "</ConfirmResult>";

                        // Keeps only the text inside ConfirmResult. That text is what
                        // dealStaticsCallbackMethod later parses as JSON for blue invoices.
                        int startIndex = resultXml.indexOf(beginTag) + beginTag.length();
                        int endIndex = resultXml.indexOf(endTag);
                        result = resultXml.substring(startIndex, endIndex);

                        dealStatus = BillCenterLogEnum.SUCCESS_DEAL_TYPE.getBillStatus();
                        logger.info("GalaSysDataImpl, dealUpdateResultStatus, result：{}", result);
                    }
                }
            } else {
                logger.error("回传结果状态时，未匹配到环企的系统配置数据！");
            }
        } catch (Exception e) {
            dealStatus = BillCenterLogEnum.FAIL_DEAL_TYPE.getBillStatus();
            logger.error("推送石基环企，更新状态与结果处理失败，异常信息是：{}", e.getMessage());
        } finally {
            // Property 0 logs a blue-invoice result and updates callback statistics. Property 1
            // logs a red-invoice result only. Any other value writes no log here.
            int invoiceProperty = invoiceVo.getInvoiceProperty();
            if(0 == invoiceProperty){
                dealSaveInterfaceLogDataByType(systemCode, BillCenterLogEnum.BLUE_INV_RESULT_OP_TYPE.getBillStatus(), invoiceVo.getBillNo(), requestContent, result, dealStatus);
                // 调用自定义回调，处理自定义回调的状态
                dealStaticsCallbackMethod(billNo, systemCode, result);
            } else if(1 == invoiceProperty){
                dealSaveInterfaceLogDataByType(systemCode, BillCenterLogEnum.RED_INV_RESULT_OP_TYPE.getBillStatus(), invoiceVo.getBillNo(), requestContent, result, dealStatus);
            }

            // Runs for every invoice property, whether or not the Confirm call succeeded.
            dealCheckDataSourceByDaoKong(billNo, systemCode, invoiceVo);
        }
    }

    /**
     * Forwards the same InvoiceVo to DaoKongDataImpl only when the stored bill has all three
     * daokong fields non-empty. A missing bill or any empty field just logs and returns. The
     * forwarded call receives a null DynamicObject.
     */
    private void dealCheckDataSourceByDaoKong(String billNo, String systemCode, InvoiceVo invoiceVo) {
        // 检查账单，是否道控数据？如果是，需要处理推送道控数据
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        DynamicObject billDataObject = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod("billno", billNo, systemCode);
        if(billDataObject == null){
            logger.error("dealCheckDataSourceByDaoKong, 账单编号:{}，系统编码:{}, 未匹配到账单数据。", billNo, systemCode);
            return;
        }

        String daoKongOrderNo = billDataObject.getString("daokong_order_no");
        String daoKongAreaNo = billDataObject.getString("daokong_area_no");
        String daoKongOrderSource = billDataObject.getString("daokong_order_source");
        logger.info("dealCheckDataSourceByDaoKong, daoKongOrderNo:{}, daoKongAreaNo:{}, daoKongOrderSource:{}", daoKongOrderNo, daoKongAreaNo, daoKongOrderSource);

        if(StringUtils.isEmpty(daoKongOrderNo) || StringUtils.isEmpty(daoKongAreaNo) || StringUtils.isEmpty(daoKongOrderSource)){
            logger.error("dealCheckDataSourceByDaoKong, 当前账单不含有道控订单的参数。");
            return;
        }

        ExternalSystemsDataService externalSystemsDataService = new DaoKongDataImpl();
        externalSystemsDataService.dealUpdateOpenInvoiceStatus(null, invoiceVo);
    }

    /**
     * Sets the callback status to 1 when Result is 0 with the success message, or when Result is 1
     * with the message that an electronic invoice was already issued. A blank, unparsable or any
     * other result gives 2. Status 2 uses the overload with the extra argument 1, and status 1
     * uses the shorter overload.
     */
    private void dealStaticsCallbackMethod(String billNo, String systemCode, String result) {
        String callbackStatus;
        if(StringUtils.isNotBlank(result)){
            GalaSysQueryOrderVO galaSysQueryOrderVO = null;
            try {
                galaSysQueryOrderVO = JSONObject.parseObject(result,
                    GalaSysQueryOrderVO.class);
            } catch (Exception e) {
                logger.error("dealStaticsCallbackMethod, 回调结果内容解析失败：{}", result);
            }
            if( galaSysQueryOrderVO != null){
                String status = galaSysQueryOrderVO.getResult();
                String resultMsg = galaSysQueryOrderVO.getResultMsg();
                if("0".equals(status) && "成功".equals(resultMsg)){
                    callbackStatus = "1";
                } else if("1".equals(status) && "已开电子发票".equals(resultMsg)) {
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
        if("2".equals(callbackStatus)){
            billCenterInvoiceCommonService.dealStaticsCallbackMethod(billNo, systemCode, 1, callbackStatus);
        } else {
            billCenterInvoiceCommonService.dealStaticsCallbackMethod(billNo, systemCode, callbackStatus);
        }
    }

    /**
     * Builds the Confirm envelope for one invoice. CodeNO and Date come from the stored bill,
     * formatted the same way as in the callback sign request, so they match the values that were
     * signed.
     */
    private String createUpdateResultStatusMethod(InvoiceVo invoiceVo, String sign) {

        logger.info("GalaSysDataImpl, createUpdateResultStatusMethod, billNo:{}, batch:{}, systemCode:{}", invoiceVo.getBillNo(),  invoiceVo.getBatch(), invoiceVo.getSystemSource());
        String systemCode = invoiceVo.getSystemSource();
        String billNo = invoiceVo.getBillNo();
        // 单据编号为空时，以批次号查询
        if(StringUtils.isBlank(billNo)){
            billNo = invoiceVo.getBatch();
        }

        Date date = invoiceVo.getInvoiceDate();
        if(date == null){
            date = new Date();
        }
        // The invoice date is sent as yyyy-MM-dd. A missing date uses the current day.
        String invoiceDate = DateUtils.format(date, "yyyy-MM-dd");

        String invoiceCode = invoiceVo.getInvoiceCode();
        if(StringUtils.isBlank(invoiceCode)){
            invoiceCode = "";
        }
        String invoiceNum = invoiceVo.getInvoiceNum();
        String invType = invoiceVo.getInvoiceType();
        String pdfUrl = invoiceVo.getInvoicePdfFileUrl();
        if(StringUtils.isNotEmpty(pdfUrl)){
            // The PDF link is sent Base64-encoded. getBytes without a charset uses the platform
            // default, so the value abc becomes YWJj. An empty link is sent as it is.
            pdfUrl = Base64.getEncoder().encodeToString(pdfUrl.getBytes());
        }
        String checkCode = invoiceVo.getCheckCode();
        String sellerTaxpayerId = invoiceVo.getSellerTaxpayerId();

        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        // A missing stored bill throws. In dealUpdateOpenInvoiceStatus, that exception is caught
        // and logged as a failed exchange.
        DynamicObject billDataObject = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod("billno", billNo, systemCode);
        if(billDataObject == null) {
            String errorMsg = ResManager.loadKDString("回调异构系统时，未匹配到账单中心的原始订单数据！", "GalaSysDataImpl_3", "imc-sim-service");
            throw new KDBizException(errorMsg);
        }
        String codeNo = billDataObject.getString("extracted_code");
        Date billDate = billDataObject.getDate("bill_date");
        if(billDate == null){
            billDate = new Date();
        }
        String codeDate = DateUtils.format(billDate);
        logger.info("GalaSysDataImpl, createUpdateResultStatusMethod, codeNo:{}, codeDate:{}", codeNo, codeDate);
        String param = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                "  <soap:Body>\n" +
                "    <Confirm xmlns=\"http://tempuri.org/\">\n" +
                "      <CodeNO>" + StringEscapeUtils.escapeXml10(codeNo) + "</CodeNO>\n" +
                "      <Date>" + codeDate + "</Date>\n" +
                "      <InvInfos>\n" +
                "        <InvInfo>\n" +
                "          <InvCode>" + invoiceCode + "</InvCode>\n" +
                "          <InvNumber>" + invoiceNum + "</InvNumber>\n" +
                "          <InvData>" + invoiceDate + "</InvData>\n" +
                "          <InvType>" + invType + "</InvType>\n" +
                "          <PDFURL>" + pdfUrl + "</PDFURL>\n" +
                "          <JYM>" + checkCode + "</JYM>\n" +
                "          <SellerTaxId>" + sellerTaxpayerId + "</SellerTaxId>\n" +
                "        </InvInfo>\n" +
                "      </InvInfos>\n" +
                "      <Sign>" + sign + "</Sign>\n" +
                "    </Confirm>\n" +
                "  </soap:Body>\n" +
                "</soap:Envelope>";
        return param;
    }

    /**
     * Chooses a handler by which key is present, with the first match winning: approvalResult,
     * then approvalProcess, then approvalSuccess. Without any of these keys, the request is
     * treated as a manual confirm push.
     */
    @Override
    public void dealPushCallBackStatusToFrontSystem(JSONObject paramObject) {
        BillCenterInvoiceLogService billCenterInvoiceLogService = new BillCenterInvoiceLogService();
        if(paramObject.containsKey("approvalResult")){
            // 通知审批不通过
            billCenterInvoiceLogService.dealNoticeApprovalRejectMethod(paramObject);
        } else if(paramObject.containsKey("approvalProcess")){
            // 通知审批中
            billCenterInvoiceLogService.dealNoticeApprovalProcessMethod(paramObject);
        } else if(paramObject.containsKey("approvalSuccess")){
            // 审批成功
            billCenterInvoiceLogService.dealNoticeApprovalSuccessMethod(paramObject);
        } else {
            dealNoticeCallBackStatusToFrontSystem(paramObject);
        }
    }

    /**
     * Posts innerParam exactly as given as the Confirm body, with no sign computed here. The log
     * entry is always saved in finally with the caller's opType. Callback statistics are updated
     * only when opType is the blue-invoice result type.
     */
    private void dealNoticeCallBackStatusToFrontSystem(JSONObject paramObject) {
        BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
        String systemCode = paramObject.getString("systemCode");
        String innerParam = paramObject.getString("innerParam");
        String billNo = paramObject.getString("billNo");
        String opType = paramObject.getString("opType");

        logger.info("GalaSysDataImpl, dealPushCallBackStatusToFrontSystem, systemCode:{}, billNo:{}", systemCode, billNo);
        DynamicObject frontSystemObject = orgMappingService.loadSingleBySystemCode(systemCode);

        String result = "";
        String dealStatus = null;

        try {
            if(frontSystemObject != null){
                String systemUrl = frontSystemObject.getString("system_url");
                String requestUrl = systemUrl + "/Service1.asmx?op=Confirm";

                String requestContent = innerParam;
                logger.info("GalaSysDataImpl, dealPushCallBackStatusToFrontSystem, 请求参数内容是:{}", requestContent);
                String resultXml = getHttpResult(requestUrl, requestContent, "text/xml;charset=utf-8");
                logger.info("GalaSysDataImpl, dealPushCallBackStatusToFrontSystem, resultXml结果返回内容是：{}", resultXml);

                if(StringUtils.isNotEmpty(resultXml)){
                    String beginTag = "<ConfirmResult>";
                    String endTag = "</ConfirmResult>";

                    int startIndex = resultXml.indexOf(beginTag) + beginTag.length();
                    int endIndex = resultXml.indexOf(endTag);
                    result = resultXml.substring(startIndex, endIndex);

                    dealStatus = BillCenterLogEnum.SUCCESS_DEAL_TYPE.getBillStatus();
                    logger.info("GalaSysDataImpl, dealPushCallBackStatusToFrontSystem, result：{}", result);
                } else {
                    // An empty response counts as a failure, and a fixed message is stored as the
                    // result so the log entry is not blank.
                    dealStatus = BillCenterLogEnum.FAIL_DEAL_TYPE.getBillStatus();
                    result = ResManager.loadKDString("手工推送回调结果返回的内容为空！", "GalaSysDataImpl_12", "imc-sim-service");
                }
            } else {
                dealStatus = BillCenterLogEnum.FAIL_DEAL_TYPE.getBillStatus();
                // dealStatus is set to fail here and set again by the catch, which also replaces
                // the result with this exception's message.
                throw new KDBizException(String.format(ResManager.loadKDString("当前未匹配到环企餐饮和票务系统%1$s参数配置！", "GalaSysDataImpl_2", "imc-sim-service"), systemCode));
            }
        } catch (Exception e) {
            result =  e.getMessage();
            dealStatus = BillCenterLogEnum.FAIL_DEAL_TYPE.getBillStatus();
            logger.error("手工推送环企餐饮和票务系统，更新状态与结果处理失败，异常信息是：{}", result);
        } finally {
            dealSaveInterfaceLogDataByType(systemCode, opType, billNo, innerParam, result, dealStatus);
            if(BillCenterLogEnum.BLUE_INV_RESULT_OP_TYPE.getBillStatus().equals(opType)){
                // 调用自定义回调，处理自定义回调的状态
                dealStaticsCallbackMethod(billNo, systemCode, result);
            }
        }
    }

    /**
     * Always returns null, because this service produces no QR code content.
     */
    @Override
    public String dealGetQrCodeMethod(JSONObject paramObject) {
        return null;
    }


    /**
     * Builds a SOAP 1.1 GetSign envelope. codeNo and date are escaped with XML 1.0 rules, so a
     * value such as a&b becomes a&amp;b inside the element.
     */
    private static String getSignXml(String codeNo, String date){
        String signXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                "  <soap:Body>\n" +
                "    <GetSign xmlns=\"http://tempuri.org/\">\n" +
                "      <CodeNO>" + StringEscapeUtils.escapeXml10(codeNo) + "</CodeNO>\n" +
                "      <Date>" + StringEscapeUtils.escapeXml10(date) + "</Date>\n" +
                "    </GetSign>\n" +
                "  </soap:Body>\n" +
                "</soap:Envelope>";
        return signXml;
    }

    /**
     * Builds the GetDealInfo envelope with the same escaped codeNo and date as the GetSign
     * request, plus the sign returned by that earlier request.
     */
    private static String getDataXml(String codeNo, String date, String sign){
        String dataXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                "  <soap:Body>\n" +
                "    <GetDealInfo xmlns=\"http://tempuri.org/\">\n" +
                "      <CodeNO>" + StringEscapeUtils.escapeXml10(codeNo) + "</CodeNO>\n" +
                "      <Date>" + StringEscapeUtils.escapeXml10(date) + "</Date>\n" +
                "      <Sign>" + sign + "</Sign>\n" +
                "    </GetDealInfo>\n" +
                "  </soap:Body>\n" +
                "</soap:Envelope>";
        return dataXml;
    }

    /**
     * Posts the body as UTF-8 and returns the whole response read as UTF-8. The connect timeout is
     * 15 seconds and the read timeout is 150 seconds. IOExceptions propagate to the caller,
     * including the one HttpURLConnection raises from getInputStream for error status codes. The
     * connection is disconnected in finally.
     */
    private static String getHttpResult(String sendUrl, String param, String contentType) throws IOException {
        HttpURLConnection conn = null;
        String result = "";
        try {
            URL url = new URL(sendUrl);
            conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", contentType);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(150000);
            conn.connect();
            OutputStream out = conn.getOutputStream();
            try {
                out.write(param.getBytes(StandardCharsets.UTF_8));
                out.flush();
                // Closing the stream completes the request body before the response is read. The
                // close in the finally block covers the case where the write fails.
                out.close();
                InputStream inputStream = conn.getInputStream();
                try{
                    result = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }
}
