/*
 * Pulls an order's invoicing data from an external system by the extraction code in the request,
 * and stores it as a bill center record with one item row per product. It also sends invoice
 * results and other status notices back to that system. getData runs under a distributed lock: it
 * checks the code, skips orders that are already invoiced or pushed, and then calls the remote
 * query. It logs the exchange, turns the reply into a saved record and returns the formatted
 * bills. Every outbound call builds the same signed query string from the system's mapping record,
 * and each exchange is saved to the interface log.
 */
package kd.imc.sim.billcenter.sys.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import kd.bos.util.HttpClientUtils;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.openapi.InvoiceVo;
import kd.imc.bdm.common.util.Base64Util;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.billcenter.BillCenterInvoiceCommonService;
import kd.imc.sim.billcenter.BillCenterInvoiceLogService;
import kd.imc.sim.billcenter.BillCenterOrgMappingService;
import kd.imc.sim.billcenter.domain.NewTaxQueryOrderDataDetailVO;
import kd.imc.sim.billcenter.domain.NewTaxQueryOrderDataVO;
import kd.imc.sim.billcenter.domain.NewTaxQueryOrderVO;
import kd.imc.sim.billcenter.sys.ExternalSystemsDataService;
import kd.imc.sim.common.constant.BillCenterLogEnum;
import kd.imc.sim.common.constant.BillCenterSystemEnum;
import kd.imc.sim.common.constant.ErrorType;
import kd.imc.sim.common.model.billcenter.BillErrorVo;
import kd.imc.sim.common.utils.SignatureUtils;
import kd.imc.sim.common.utils.TaxCalcUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 新票务系统拉单接口服务对接
 **/
public class NewTaxSysDataImpl implements ExternalSystemsDataService
{
    /**
     * One static logger shared by every method; request URLs, signatures and response bodies are
     * written at info level.
     */
    private static final Log logger = LogFactory.getLog(OperaDataImpl.class);

    /**
     * Returns a list that holds either formatted bills or a single BillErrorVo with failNum 1. Two
     * cases throw instead of returning an entry: missing systemCode or paramContent, and a lock
     * that another caller already holds. After the lock is taken, any exception becomes an error
     * entry and the lock is released in finally, including on the early returns.
     */
    @Override
    public List<BillVo> getData(JSONObject paramObject) {
        List<BillVo> applyBillList = new ArrayList<>();
        // Both values come from the caller's JSON; paramContent is itself a JSON string that must
        // carry billNo.
        String systemCode = paramObject.getString("systemCode");
        String paramContent = paramObject.getString("paramContent");
        logger.info("NewTaxSysDataImpl, paramContent:{}, systemCode:{}",paramContent, systemCode);
        if(StringUtils.isEmpty(paramContent) || StringUtils.isEmpty(systemCode)){
            // This is checked before the lock is taken, so a bad request never blocks other
            // callers.
            throw new KDBizException(new ErrorCode(ErrorType.PARAM_IS_NULL.getErrcode(), ErrorType.PARAM_IS_NULL.getDescription()), systemCode);
        }

        // 分布式锁解决并发
        try(DLock lock = DLock.create("getNewTaxOrderThread", "getNewTaxOrderLogic")){
            // 判断是否已经加锁
            if (!lock.tryLock()) {
                // Uses tryLock rather than a blocking wait, so a second concurrent pull fails at
                // once with this message instead of queuing.
                String errorMsg = ResManager.loadKDString("\u5f53\u524d\u6b63\u5728\u626b\u7801\u62c9\u5355\u5904\u7406\uff0c\u8bf7\u7a0d\u5019\u91cd\u8bd5!", "GalaSysDataImpl_5", "imc-sim-service", new Object[0]);
                throw new KDBizException(errorMsg);
            }
            try {
                // 根据参数内容，动态获取系统编码
                String systemSource = dealGetSystemSourceMethod(paramContent);
                logger.info("NewTaxSysDataImpl, dealGetSystemCodeMethod, systemSource:{}",systemSource);
                if(StringUtils.isBlank(systemSource)){
                    String errorMsg = ResManager.loadKDString("\u5f53\u524d\u7cfb\u7edf\u6765\u6e90\u7f16\u7801\u4e0d\u6b63\u786e\uff0c\u4e0d\u80fd\u591f\u67e5\u8be2\u76f8\u5173\u7684\u8ba2\u5355\u6570\u636e\uff01", "NewTaxSysDataImpl_0", "imc-sim-service", new Object[0]);
                    throw new KDBizException(errorMsg);
                }
                BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
                QFilter qFilter = new QFilter("number", "=", systemSource);
                // The mapping record found by number supplies system_url, the client credentials
                // and the client_enc_key switch used below.
                DynamicObject frontSystemObject = orgMappingService.loadSingle(qFilter);
                if(frontSystemObject == null){
                    String errorMsg = ResManager.loadKDString("\u672a\u5339\u914d\u5230\u65b0\u7968\u52a1\u7cfb\u7edf\u7684\u914d\u7f6e\u6570\u636e\uff01", "NewTaxSysDataImpl_6", "imc-sim-service", new Object[0]);
                    throw new KDBizException(errorMsg);
                }
                BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
                String client_enc_key = frontSystemObject.getString("client_enc_key");
                // The billNo from paramContent serves as the extraction code; it is stored on the
                // record and used to look up earlier pulls.
                String extractedCode  = getBillNoParamMethod(paramContent);
                boolean flag = false;
                if(StringUtils.isNotEmpty(client_enc_key)){
                    // Boolean.parseBoolean is true only for the text "true" in any case, so any
                    // other non-empty value leaves the remote call path on.
                    flag = Boolean.parseBoolean(client_enc_key);
                }
                String result;
                if(flag){
                    // The fixed reply has an empty products array, so
                    // dealCreateBillCenterDataMethod later throws its empty-products error, which
                    // ends up as an error entry.
                    result = getTestDemo();
                }else{
                    // 查询提取码是否开票
                    DynamicObject dynamicObject = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod("extracted_code", extractedCode, systemSource);
                    if(dynamicObject == null){
                        result = doGetDataService(frontSystemObject, paramContent);
                    }else{
                        String  billno = dynamicObject.getString("billno");
                        String  invoice_status = dynamicObject.getString("invoice_status");
                        String push_status = dynamicObject.getString("pushstatus");
                        logger.info("NewTaxSysDataImpl, \u539f\u59cb\u8ba2\u5355\u7f16\u53f7:{}, \u53d1\u7968\u72b6\u6001:{}, \u4e0b\u63a8\u72b6\u6001\uff1a{}", billno, invoice_status, push_status);
                        // 判断发票信息
                        if("1".equals(invoice_status) || "5".equals(invoice_status)){
                            BillErrorVo billErrorVo = new BillErrorVo();
                            String errorMsg = String.format(ResManager.loadKDString("\u5f53\u524d\u63d0\u53d6\u7801:%1$s\uff0c\u5df2\u7ecf\u5b8c\u6210\u5f00\u7968\u64cd\u4f5c\uff01", "NewTaxSysDataImpl_8", "imc-sim-service", new Object[0]), extractedCode);
                            billErrorVo.setErrorMsg(errorMsg);
                            billErrorVo.setFailNum(1);
                            ((List) applyBillList).add(billErrorVo);
                            return applyBillList;
                        }else if("2".equals(invoice_status)){
                            BillErrorVo billErrorVo = new BillErrorVo();
                            String errorMsg = ResManager.loadKDString("\u6b64\u8ba2\u5355\u5df2\u90e8\u5206\u5f00\u7968\uff0c\u8bf7\u8054\u7cfb\u5ba2\u670d\u5f00\u5177\u5269\u4f59\u53d1\u7968\u91d1\u989d\uff01", "NewTaxSysDataImpl_7", "imc-sim-service", new Object[0]);
                            billErrorVo.setErrorMsg(errorMsg);
                            billErrorVo.setFailNum(1);
                            ((List) applyBillList).add(billErrorVo);
                            return applyBillList;
                        }
                        // 判断处理状态
                        if("1".equals(push_status) || "0".equals(push_status)){
                            BillErrorVo billErrorVo = new BillErrorVo();
                            String errorMsg = ResManager.loadKDString("\u6b64\u8ba2\u5355\u5df2\u4e0b\u63a8\u6216\u90e8\u5206\u4e0b\u63a8\u5904\u7406\uff0c\u4e0d\u80fd\u91cd\u590d\u62c9\u53d6\u8d26\u5355\u6570\u636e!", "GalaSysDataImpl_13", "imc-sim-service", new Object[0]);
                            billErrorVo.setErrorMsg(errorMsg);
                            billErrorVo.setFailNum(1);
                            ((List) applyBillList).add(billErrorVo);
                            return applyBillList;
                        }
                        result = doGetDataService(frontSystemObject, paramContent);
                    }
                }
                // 保存接口日志
                dealSaveInterfaceLogDataByType(systemCode, "1", extractedCode, paramContent, result);
                // 生成账单中心的待开发票数据
                dealCreateBillCenterDataMethod(result, systemSource, extractedCode, applyBillList);

                // 校验商品信息是否超过30行数据
                flag = billCenterInvoiceCommonService.dealCheckAppOpKeyMethod(paramContent);
                if(flag){
                    billCenterInvoiceCommonService.dealCheckMoreThan30Method(applyBillList);
                }
            }catch (Exception e){
                // Every failure inside the lock, whether a parse error, a remote error or a
                // business check, is reported the same way with the exception message.
                String errorMsg = e.getMessage();
                logger.error("\u83b7\u53d6\u65b0\u7968\u52a1\u7cfb\u7edf\u7684\u5f85\u7533\u8bf7\u5f00\u7968\u6570\u636e\u51fa\u73b0\u5f02\u5e38:{}", errorMsg);
                BillErrorVo billErrorVo = new BillErrorVo();
                billErrorVo.setErrorMsg(errorMsg);
                billErrorVo.setFailNum(1);
                ((List) applyBillList).add(billErrorVo);
            } finally {
                // 解锁
                lock.unlock();
            }
        }
        // A successful pull returns whatever dealFormatBillDataMethod added; a failure returns the
        // one error entry.
        return applyBillList;
    }

    /**
     * 本方法是测试使用
     * @return
     */
    private String getTestDemo() {
        // 测试生成订单中心的待开发票数据
        String result = "{\"code\":200,\"message\":\"success\",\"traceId\":\"e7609159ccbb40db808acf52a1f1a230.105.17024571355120129\",\"data\":{\"orderTime\":\"2023-12-13 09:25:05\",\"dealCode\":\"202312131015001685\",\"products\":[]}}";
        // The reply has code 200 and data with orderTime and dealCode but no products.
        return result;
    }

    /**
     * 动态获取系统编码
     * @param paramContent
     * @return
     */
    private String dealGetSystemSourceMethod(String paramContent){
        // If paramContent is not valid JSON the parse throws, and getData reports it as an error
        // entry. Example: billNo "41000123" gives the SYSTEM_NEW_TAX code, "42000123" gives null.
        JSONObject paramObject = JSONObject.parseObject(paramContent);
        String billNo = paramObject.getString("billNo");
        if(StringUtils.isNotEmpty(billNo) && billNo.startsWith("41")){
            return BillCenterSystemEnum.SYSTEM_NEW_TAX.getCode();
        }
        return null;
    }

    /**
     * 获取账单编号数据
     * @param paramContent
     * @return
     */
    private String getBillNoParamMethod(String paramContent){
        // Parses paramContent again instead of reusing the earlier parse; a missing key gives
        // null.
        JSONObject paramObject = JSONObject.parseObject(paramContent);
        String billNo = paramObject.getString("billNo");
        return billNo;
    }

    /**
     * 生成账单中心的待开发票数据
     * @param result
     * @param systemSource
     * @param extractedCode
     * @param applyBillList
     */
    private void dealCreateBillCenterDataMethod(String  result, String systemSource, String extractedCode, List<BillVo> applyBillList) {
        // Parses the raw reply into the VO tree; a reply that is not JSON throws here before any
        // checks run.
        NewTaxQueryOrderVO newTaxQueryOrderVO = JSONObject.parseObject(result, NewTaxQueryOrderVO.class);
        if(newTaxQueryOrderVO == null){
            String errorMsg = ResManager.loadKDString("\u5f53\u524d\u65b0\u7968\u52a1\u7cfb\u7edf\u8fd4\u56de\u7684\u5f00\u7968\u6570\u636e\u5bf9\u8c61\u4e3a\u7a7a\uff01", "NewTaxSysDataImpl_5", "imc-sim-service", new Object[0]);
            throw new KDBizException(errorMsg);
        }
        int code = newTaxQueryOrderVO.getCode();
        String message = newTaxQueryOrderVO.getMessage();
        logger.info("dealCreateBillCenterDataMethod, code:{}, message:{}", code, message);
        // Any code other than 200 stops the import, and the remote message becomes the exception
        // text.
        if(code != 200){
            throw new KDBizException(message);
        }
        NewTaxQueryOrderDataVO newTaxQueryOrderDataVO = newTaxQueryOrderVO.getData();
        if(newTaxQueryOrderDataVO == null){
            String errorMsg = ResManager.loadKDString("\u5f53\u524d\u65b0\u7968\u52a1\u7cfb\u7edf\u8fd4\u56de\u7684\u5f00\u7968\u6570\u636e\u5bf9\u8c61\u4e3a\u7a7a\uff01", "NewTaxSysDataImpl_4", "imc-sim-service", new Object[0]);
            throw new KDBizException(errorMsg);
        }
        List<NewTaxQueryOrderDataDetailVO> products = newTaxQueryOrderDataVO.getProducts();
        // Only a non-empty product list creates or updates a record; null or empty throws the
        // error in the else branch.
        if(products != null && !products.isEmpty()){
            boolean flag = false;
            // The record key is the remote dealCode, not the extraction code, so one order maps to
            // one record per source.
            String  billNo = newTaxQueryOrderDataVO.getDealCode();
            BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
            logger.info("dealCreateBillCenterDataMethod, billNo:{}, systemSource:{}", billNo, systemSource);
            QFilter qFilter = new QFilter("billno", "=", billNo).and("system_code", "=", systemSource);
            DynamicObject dynamicObject = billCenterInvoiceCommonService.dealLoadIsomerismBillDataMethod(qFilter);
            // An existing record is reused and rewritten in place, so a re-pull updates the same
            // bill rather than adding a duplicate; flag only records which case happened.
            if(dynamicObject == null){
                dynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_isomerism_bill_data");
            }else{
                flag = true;
            }
            logger.info("dealCreateBillCenterDataMethod, NewTaxSysDataImpl, flag:{}", flag);
            // 设置单据表头数据
            this.dealCreateBillHeaderDataMethod(dynamicObject, billNo, systemSource, extractedCode, newTaxQueryOrderDataVO);
            // 设置商品明细的数据
            this.dealCreateBillItemDataMethod(dynamicObject, newTaxQueryOrderDataVO);

            // Header and rebuilt items are saved in one call; the record is formatted into the
            // return list only after it is saved.
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            // 绑定数据返回
            billCenterInvoiceCommonService.dealFormatBillDataMethod(dynamicObject, applyBillList);
        }else{
            String errorMsg = ResManager.loadKDString("\u5f53\u524d\u65b0\u7968\u52a1\u7cfb\u7edf\u8fd4\u56de\u7684\u5546\u54c1\u660e\u7ec6\u6570\u636e\u4e3a\u7a7a\uff01", "NewTaxSysDataImpl_3", "imc-sim-service", new Object[0]);
            throw new KDBizException(errorMsg);
        }
    }

    /**
     * 设置商品明细的数据
     * @param dynamicObject
     * @param newTaxQueryOrderDataVO
     */
    private void dealCreateBillItemDataMethod(DynamicObject dynamicObject, NewTaxQueryOrderDataVO newTaxQueryOrderDataVO) {
        // The entry collection is required; without it no item rows can be added.
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("sim_isomerism_item_data");
        if(dynamicObjectCollection == null){
            String errorMsg = ResManager.loadKDString("\u5f53\u524d\u8d26\u5355\u4e2d\u5fc3\u5546\u54c1\u660e\u7ec6\u533a\u5143\u6570\u636e\u4e0d\u5b58\u5728\uff01", "NewTaxSysDataImpl_2", "imc-sim-service", new Object[0]);
            throw new KDBizException(errorMsg);
        }
        if(dynamicObjectCollection.size() > 0){
            // Old rows are cleared so that a re-pull replaces the products rather than adding to
            // them.
            dynamicObjectCollection.clear();
        }
        List<NewTaxQueryOrderDataDetailVO> products = newTaxQueryOrderDataVO.getProducts();
        // Rows are numbered from 1 in the order the remote system sends them.
        int row = 1;
        String systemCode = dynamicObject.getString("system_code");
        for(NewTaxQueryOrderDataDetailVO orderDataDetailVO : products){
            DynamicObject itemObject = dynamicObjectCollection.addNew();
            itemObject.set("product_id", row);
            itemObject.set("product_name", orderDataDetailVO.getName());
            itemObject.set("product_code", null);
            itemObject.set("product_type", orderDataDetailVO.getType());
            int quantity = orderDataDetailVO.getQty();
            // 默认值是1
            if(quantity == 0) quantity = 1;
            itemObject.set("product_quantity", new BigDecimal(quantity));
            Object productAmount = orderDataDetailVO.getAmount();
            // A missing amount counts as zero here; getBillTotalAmountMethod skips such rows, so
            // the header total still matches the sum of the rows.
            if(productAmount == null) productAmount = BigDecimal.ZERO;
            itemObject.set("product_amount", productAmount);
            BigDecimal price = orderDataDetailVO.getPrice();
            if(price == null){
                // 单价并没有值，按照默认规则，单价=金额/数量
                price = new BigDecimal(productAmount.toString()).divide(new BigDecimal(quantity), 2, BigDecimal.ROUND_HALF_UP);
            }
            itemObject.set("product_price", price);
            // The row starts with its full amount as avg_amount and as the unpushed amount.
            itemObject.set("avg_amount", productAmount);
            String taxCode = orderDataDetailVO.getTaxCode();
            itemObject.set("tax_code", taxCode);
            Object taxRate = orderDataDetailVO.getTaxRate();
            if(taxRate == null){
                taxRate = BigDecimal.ZERO;
            }
            // The remote rate is a percentage: 13 becomes 0.13 and 6 becomes 0.06; a missing rate
            // becomes 0.00. Dividing by 100 always ends, so no MathContext is needed.
            BigDecimal tax_rate = new BigDecimal(taxRate.toString()).divide(new BigDecimal(100)).setScale(2, BigDecimal.ROUND_HALF_UP);
            itemObject.set("tax_rate", tax_rate);
            // Only hasTax == 1 treats the amount as tax-inclusive in the tax calculation; every
            // other value treats it as tax-exclusive.
            boolean hasTaxFlag = orderDataDetailVO.getHasTax() == 1;
            BigDecimal taxAmount = TaxCalcUtil.calTax(new BigDecimal(productAmount.toString()), BigDecimal.ZERO, tax_rate.toString(), hasTaxFlag);
            itemObject.set("tax_amount", taxAmount);
            itemObject.set("invoicable_switch", "1");

            // The order time is the same for every row but is parsed again on each pass; an empty
            // value falls back to the current time.
            String orderTime = newTaxQueryOrderDataVO.getOrderTime();
            Date billDate;
            if(StringUtils.isNotEmpty(orderTime)){
                billDate = DateUtils.stringToDate(orderTime);
            }else{
                billDate = new Date();
            }
            itemObject.set("consume_time", billDate);
            itemObject.set("folio_no", null);
            itemObject.set("tc_group", null);
            itemObject.set("tax_no", orderDataDetailVO.getSellerTaxId());

            // 拆票键带出来税号
            itemObject.set("splitkey", orderDataDetailVO.getSellerTaxId());
            // The organisation is resolved from the seller tax id, so each row may belong to a
            // different org.
            DynamicObject orgObject = TaxUtils.getOrgDynamicObjectByTaxNo(orderDataDetailVO.getSellerTaxId());
            itemObject.set("orgid", orgObject);
            BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
            DynamicObject itemTypeObject = billCenterInvoiceCommonService.getBillCenterItemType(taxCode);
            itemObject.set("itemtype", itemTypeObject);
            itemObject.set("unpushamount", productAmount);
            itemObject.set("unpushtax", taxAmount);
            // unpushamount, unpushtax and unpushnum start equal to the row totals, and
            // rowpushstatus "-1" matches the header's unpushed state.
            itemObject.set("unpushnum", quantity);
            itemObject.set("rowpushstatus", "-1");
            // 设置商品行中的开票方式
            dealSetItemOpenInvoiceTypeMethod(itemObject, taxCode);
            itemObject.set("apply_no", systemCode);
            row++;
        }
    }

    /**
     * 设置商品行中的开票方式
     * @param itemObject
     * @param taxCode
     */
    private void dealSetItemOpenInvoiceTypeMethod(DynamicObject itemObject, String taxCode) {
        // The special-invoice rule is looked up by tax code alone. When no rule exists, or its
        // flag is blank or "0", the row gets "02"; any other flag value gives "01".
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        DynamicObject specialInvoiceObject = billCenterInvoiceCommonService.dealGetSpecialInvoiceMethod(null, null, null, taxCode);
        if(specialInvoiceObject == null){
            itemObject.set("openinvoicetype", "02");
        }else{
            String is_special_invoice = specialInvoiceObject.getString("is_special_invoice");
            if(StringUtils.isBlank(is_special_invoice) || "0".equals(is_special_invoice)){
                itemObject.set("openinvoicetype", "02");
            }else{
                itemObject.set("openinvoicetype", "01");
            }
        }
    }

    /**
     * 设置单据表头中的数据
     * @param dynamicObject
     * @param billNo
     * @param systemSource
     * @param extractedCode
     * @param newTaxQueryOrderDataVO
     */
    private void dealCreateBillHeaderDataMethod(DynamicObject dynamicObject, String billNo, String systemSource, String extractedCode, NewTaxQueryOrderDataVO newTaxQueryOrderDataVO) {
        // Every header field is overwritten, including on an existing record, so a re-pull resets
        // its status and amounts.
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        dynamicObject.set("billno", billNo);
        // Status "C", push status "-1" and invoice_status "0" put the bill back into the state
        // that getData's re-pull checks let through.
        dynamicObject.set("billstatus", "C");
        dynamicObject.set("pushstatus", "-1");
        dynamicObject.set("system_code", systemSource);
        String systemName = billCenterInvoiceCommonService.getSystemNameMethod(systemSource);
        dynamicObject.set("system_name", systemName);
        BillCenterOrgMappingService billCenterOrgMappingService = new BillCenterOrgMappingService();
        // The system mapping is loaded again by code here, separately from getData's lookup by
        // number.
        DynamicObject frontSystemObject = billCenterOrgMappingService.loadSingleBySystemCode(systemSource);
        dynamicObject.set("system", frontSystemObject);
        dynamicObject.set("org_code", null);
        dynamicObject.set("org_name", null);

        // The header org comes from the source system's mapping, while each item's org comes from
        // its seller tax id.
        DynamicObject orgObject = billCenterInvoiceCommonService.getOrgMethod(systemSource);
        dynamicObject.set("org", orgObject);
        dynamicObject.set("custom_name",null);
        dynamicObject.set("bill_create_time", new Date());
        dynamicObject.set("createtime", new Date());
        // The creator is the user of the current request context.
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());
        String sellDate = newTaxQueryOrderDataVO.getOrderTime();
        Date billDate;
        if(StringUtils.isNotEmpty(sellDate)){
            billDate = DateUtils.stringToDate(sellDate);
        }else{
            billDate = new Date();
        }
        dynamicObject.set("bill_date", billDate);
        dynamicObject.set("user_phone", null);
        dynamicObject.set("remark", null);
        // total_amount, invoicable_amount and remain_amount all start at the same sum, and
        // invoice_amount starts at zero.
        BigDecimal totalAmount = getBillTotalAmountMethod(newTaxQueryOrderDataVO);
        dynamicObject.set("total_amount", totalAmount);
        dynamicObject.set("invoicable_amount", totalAmount);
        dynamicObject.set("invoice_amount", BigDecimal.ZERO);
        dynamicObject.set("remain_amount", totalAmount);
        dynamicObject.set("invoice_status",  "0");
        dynamicObject.set("extracted_code", extractedCode);
        // hsbz is set to "1" on every header written by this code.
        dynamicObject.set("hsbz", "1");
    }

    /**
     * 获取订单总金额
     * @param newTaxQueryOrderDataVO
     * @return
     */
    private BigDecimal getBillTotalAmountMethod(NewTaxQueryOrderDataVO newTaxQueryOrderDataVO) {
        // Sums only non-null row amounts from 0.00. Example: 50.00, null and 30.50 give 80.50.
        BigDecimal totalAmount =new BigDecimal("0.00");
        List<NewTaxQueryOrderDataDetailVO> products = newTaxQueryOrderDataVO.getProducts();
        for(NewTaxQueryOrderDataDetailVO orderDataDetailVO : products){
            if(orderDataDetailVO.getAmount() != null){
                totalAmount =  totalAmount.add(orderDataDetailVO.getAmount());
            }
        }
        return totalAmount;
    }

    /**
     * 保存接口日志信息
     * @param systemCode
     * @param opType
     * @param billNoParam
     * @param paramContent
     * @param result
     */
    private void dealSaveInterfaceLogDataByType(String systemCode, String opType, String billNoParam, String paramContent, String result) {
        // Hands off to the shared log service; opType tells which kind of exchange the entry
        // records.
        BillCenterInvoiceLogService billCenterInvoiceLogService = new BillCenterInvoiceLogService();
        billCenterInvoiceLogService.dealSaveInterfaceLogDataByType(systemCode, opType, billNoParam, paramContent, result);
    }

    /**
     * 新票务系统验签模式
     * @param frontSystemObject
     * @return
     */
    private Map<String, Object> getSignMethod(DynamicObject frontSystemObject) {
        // Both credentials come from the mapping record, and the signature is built over an empty
        // data map. Callers read the keys appKey, sign, nonce and timestamp from the returned map
        // and cast them to String and Long.
        String client_id = frontSystemObject.getString("client_id");
        String client_secret = frontSystemObject.getString("client_secret");
        Map<String, Object> signData = new HashMap<>();
        // 加密处理获取参数信息
        Map<String, Object> signatureInfoMap = SignatureUtils.sign(client_id, client_secret, signData);
        return  signatureInfoMap;
    }

    /**
     * 从新票务系统查询订单的开票数据
     * @param frontSystemObject
     * @param paramContent
     * @return
     * @throws Exception
     */
    private String doGetDataService(DynamicObject frontSystemObject, String paramContent) throws Exception {
        // The signature parts travel in the query string, and system_url is used as the base with
        // this path appended.
        String systemUrl = frontSystemObject.getString("system_url");
        Map<String, Object> signatureInfoMap = getSignMethod(frontSystemObject);
        String appKey = (String)signatureInfoMap.get("appKey");
        String sign = (String)signatureInfoMap.get("sign");
        String nonce = (String)signatureInfoMap.get("nonce");
        long timestamp = (Long) signatureInfoMap.get("timestamp");
        logger.info("doGetDataService, appKey:{}, sign:{}, nonce:{}, timestamp:{}", appKey, sign, nonce, timestamp);
        String requestUrl = systemUrl + "/aggregationapi/invoice/order/query?appKey=" + appKey + "&sign=" + sign + "&nonce=" + nonce +"&timestamp="+timestamp;
        logger.info("doGetDataService, requestUrl:{}", requestUrl);
        // paramContent is parsed once more to build the request body.
        JSONObject paramObject = JSONObject.parseObject(paramContent);
        String billNo = paramObject.getString("billNo");
        Map<String, Object> bodyMap = new HashMap<>();
        // The only body field is the extraction code under invExtractNo.
        bodyMap.put("invExtractNo", billNo);
        logger.info("NewTaxSysDataImpl, doGetDataService, \u8bf7\u6c42\u53c2\u6570\u662f\uff1a{}", billNo);
        // No extra headers are sent, and the raw response body is returned unparsed to getData.
        String result = HttpClientUtils.postAppJson(requestUrl, null , bodyMap);
        logger.info("NewTaxSysDataImpl, doGetDataService, \u83b7\u53d6\u5f00\u7968\u6570\u636e\uff0cresult\u8fd4\u56de\u5185\u5bb9\u662f\uff1a{}", result);
        return result;
    }

    /**
     * Sends one invoice result to the external system. Errors are logged, not thrown, so the
     * caller always carries on. The finally block always writes an interface log entry for blue
     * (0) or red (1) invoices, and only blue invoices update the callback statistics.
     */
    @Override
    public void dealUpdateOpenInvoiceStatus(DynamicObject dynamicObject, InvoiceVo invoiceVo) {
        if(invoiceVo == null){
            logger.error("NewTaxSysDataImpl, dealUpdateOpenInvoiceStatus, \u56de\u4f20\u5f00\u7968\u5bf9\u8c61\u4e3a\u7a7a\uff01");
            return;
        }
        // 获取到对应的前端系统编码的数据
        BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
        String systemCode = invoiceVo.getSystemSource();
        String billNo = invoiceVo.getBillNo();
        logger.info("NewTaxSysDataImpl, dealUpdateOpenInvoiceStatus, systemCode:{}, billNo:{}", systemCode, billNo);
        // result stays empty, and bodyMap stays an empty map, whenever a failure occurs before
        // they are set; the finally block logs them as they are.
        String result = "";
        Map<String, Object> bodyMap = new HashMap<>();
        try{
            DynamicObject frontSystemObject =  orgMappingService.loadSingleBySystemCode(systemCode);
            if(frontSystemObject == null){
                // A missing mapping is thrown only to reach the catch below, which logs it; the
                // log entry is still written in finally.
                throw new KDBizException(String.format(ResManager.loadKDString("\u5f53\u524d\u672a\u5339\u914d\u5230\u65b0\u7968\u52a1\u7cfb\u7edf%1$s\u53c2\u6570\u914d\u7f6e\uff01", "NewTaxSysDataImpl_1", "imc-sim-service", new Object[0]), systemCode));
            }
            String systemUrl = frontSystemObject.getString("system_url");
            Map<String, Object> signatureInfoMap = getSignMethod(frontSystemObject);
            String appKey = (String)signatureInfoMap.get("appKey");
            String sign = (String)signatureInfoMap.get("sign");
            String nonce = (String)signatureInfoMap.get("nonce");
            long timestamp = (Long) signatureInfoMap.get("timestamp");
            String requestUrl = systemUrl + "/aggregationapi/invoice/result/notice?appKey=" + appKey + "&sign=" + sign + "&nonce=" + nonce +"&timestamp="+timestamp;
            logger.info("NewTaxSysDataImpl, dealUpdateResultStatus, requestUrl:{}", requestUrl);
            // 封装请求的参数数据：提取码与发票信息
            bodyMap = createUpdateResultStatusMethod(invoiceVo, systemCode, billNo);
            logger.info("NewTaxSysDataImpl, dealUpdateResultStatus, \u8bf7\u6c42\u53c2\u6570\u5185\u5bb9\u662f:{}", bodyMap);

            result = HttpClientUtils.postAppJson(requestUrl, null , bodyMap);
            logger.info("NewTaxSysDataImpl, dealUpdateResultStatus, \u54cd\u5e94\u8fd4\u56de\u5185\u5bb9\u662f\uff1a{}", result);
        } catch (Exception e) {
            logger.error("\u63a8\u9001\u65b0\u7968\u52a1\u7cfb\u7edf\uff0c\u66f4\u65b0\u72b6\u6001\u4e0e\u7ed3\u679c\u5904\u7406\u5931\u8d25\uff0c\u5f02\u5e38\u4fe1\u606f\u662f\uff1a{}", e.getMessage());
        } finally {
            JSONObject innerParamObject = new JSONObject(bodyMap);
            // Any invoiceProperty other than 0 or 1 writes no log entry and no statistics.
            int invoiceProperty = invoiceVo.getInvoiceProperty();
            if(0 == invoiceProperty){
                this.dealSaveInterfaceLogDataByType(systemCode, BillCenterLogEnum.BLUE_INV_RESULT_OP_TYPE.getBillStatus(), billNo, innerParamObject.toJSONString(), result);
                // 统计开票推送状态
                this.dealStaticsCallbackMethod(billNo, systemCode, result);
            }else if(1 == invoiceProperty){
                this.dealSaveInterfaceLogDataByType(systemCode, BillCenterLogEnum.RED_INV_RESULT_OP_TYPE.getBillStatus(), billNo, innerParamObject.toJSONString(), result);
            }
        }
    }

    /**
     * 开票回传状态统计
     * @param billNo
     * @param systemCode
     * @param result
     */
    private void dealStaticsCallbackMethod(String billNo, String systemCode, String result) {
        // Example: a reply whose code is 200, as a number or as text, reads as "200" and gives
        // status "1". Any other code, unparsable JSON or a blank result gives "2".
        String callbackStatus;
        if(StringUtils.isNotBlank(result)){
            JSONObject jsonObject = null;
            try {
                // A parse failure is only logged; jsonObject stays null and the status falls to
                // "2".
                jsonObject = JSONObject.parseObject(result);
            } catch (Exception e) {
                logger.error("NewTaxSysDataImpl, dealStaticsCallbackMethod, result:{}", result);
            }
            String code = jsonObject == null ? null : jsonObject.getString("code");
            if("200".equals(code)){
                callbackStatus = "1";
            }else{
                callbackStatus = "2";
            }
        } else{
            callbackStatus = "2";
        }
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        if("2".equals(callbackStatus)){
            // A failed callback uses the overload that takes an extra count of 1; a success uses
            // the three-argument overload.
            billCenterInvoiceCommonService.dealStaticsCallbackMethod(billNo, systemCode, 1, callbackStatus);
        }else{
            billCenterInvoiceCommonService.dealStaticsCallbackMethod(billNo, systemCode, callbackStatus);
        }
    }

    /**
     * 推送新票务系统，更新状态信息
     * @param invoiceVo
     * @param systemCode
     * @param billNo
     * @return
     */
    private Map<String, Object> createUpdateResultStatusMethod(InvoiceVo invoiceVo, String systemCode, String billNo) {
        logger.info("NewTaxSysDataImpl, createUpdateResultStatusMethod, billNo:{}, batch:{}", billNo, invoiceVo.getBatch());
        // The extraction code is found through the bill center record; if that record is missing
        // the code is null and is sent as null.
        String codeNo = dealGetCodeNoMethod(systemCode, billNo);
        logger.info("NewTaxSysDataImpl, createUpdateResultStatusMethod, codeNo\u63d0\u53d6\u7801:{}", codeNo);
        Map<String, Object> bodyMap = new HashMap<>();
        bodyMap.put("invExtractNo", codeNo);
        bodyMap.put("invInfos", getInvoiceInfosMethod(invoiceVo));
        return bodyMap;
    }

    /**
     * 新票务系统-处理发票数据一对多
     * @param invoiceVo
     * @return
     */
    private List<Map<String, String>> getInvoiceInfosMethod(InvoiceVo invoiceVo) {
        // The remote API takes a list of invoices, but this always builds exactly one entry from
        // the single InvoiceVo.
        List<Map<String, String>> dataList = new ArrayList<>();
        Map<String, String> dataMap = new HashMap<>();
        // 发票代码
        dataMap.put("invCode", invoiceVo.getInvoiceCode());
        // 发票号码
        dataMap.put("invNumber", invoiceVo.getInvoiceNum());
        // 开票日期
        dataMap.put("invDate", DateUtils.format(invoiceVo.getInvoiceDate(), "yyyy-MM-dd"));
        // 发票版式文件
        String url = invoiceVo.getInvoicePdfFileUrl();
        if(StringUtils.isNotEmpty(url)){
            // The PDF link is sent as Base64 of its UTF-8 bytes, for example "a" becomes "YQ==".
            // The key is left out when the link is empty.
            dataMap.put("pdfUrl", Base64.getEncoder().encodeToString(url.getBytes(StandardCharsets.UTF_8)));
        }
        // 发票校验码
        dataMap.put("invVerCode", invoiceVo.getCheckCode());
        // 销售方税号
        dataMap.put("sellerTaxId", invoiceVo.getSellerTaxpayerId());
        // 发票类型 0 蓝票 1 红冲票
        dataMap.put("invType", String.valueOf(invoiceVo.getInvoiceProperty()));
        // 正数发票代码
        dataMap.put("originalInvCode", invoiceVo.getOriginalInvoiceCode());
        // 正数发票号码
        dataMap.put("originalInvNumber", invoiceVo.getOriginalInvoiceNumber());
        // 状态 0 开票成功 9999开票异常
        if("9999".equals(invoiceVo.getInvoiceStatus())){
            // 开票异常状态返回的时候要显示发票状态是错误的
            dataMap.put("status", "9999");
            // 异常信息
            dataMap.put("errorMsg", invoiceVo.getIssueErrorMessage());
        }else{
            // Every status other than "9999" is reported as "0", and errorMsg is added only for
            // "9999".
            dataMap.put("status", "0");
        }
        dataList.add(dataMap);
        // The list always holds that one map.
        return dataList;
    }

    /**
     * 获取提取码
     * @param systemCode
     * @param billNo
     * @return
     */
    private String dealGetCodeNoMethod(String systemCode, String billNo) {
        // Looks up the bill center record by original order number within the given source system.
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        // 通过原始订单号查询提取码
        DynamicObject billDataObject = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod("billno", billNo, systemCode);
        if(billDataObject != null){
            // Returns the stored extraction code, which may itself be null.
            return billDataObject.getString("extracted_code");
        }else{
            logger.error("NewTaxSysDataImpl, \u672a\u5339\u914d\u5230\u8d26\u5355\u4e2d\u5fc3\u7684\u539f\u59cb\u8ba2\u5355\u6570\u636e\uff01");
        }
        return null;
    }

    /**
     * The dispatch order matters: a payload with both approvalResult and approvalProcess is
     * treated as a rejection, and only payloads with none of the three keys use the generic notice
     * path.
     */
    @Override
    public void dealPushCallBackStatusToFrontSystem(JSONObject paramObject) {
        // 审批不通过、审批进度、审批通过的场景
        BillCenterInvoiceLogService billCenterInvoiceLogService = new BillCenterInvoiceLogService();
        // 审批不通过
        if(paramObject.containsKey("approvalResult")){
            billCenterInvoiceLogService.dealNoticeApprovalRejectMethod(paramObject);
        }else if(paramObject.containsKey("approvalProcess")){
            // 审批进度
            billCenterInvoiceLogService.dealNoticeApprovalProcessMethod(paramObject);
        }else if(paramObject.containsKey("approvalSuccess")){
            billCenterInvoiceLogService.dealNoticeApprovalSuccessMethod(paramObject);
        }else{
            // 通用的处理接口
            this.dealNoticeCallBackStatusToFrontSystem(paramObject);
        }
    }

    /**
     * 推送此接口通知
     * @param paramObject
     */
    private void dealNoticeCallBackStatusToFrontSystem(JSONObject paramObject) {
        // 获取请求回来的参数
        BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
        // innerParam is a JSON string forwarded unchanged as the body; opType decides how the
        // exchange is logged and whether statistics run.
        String systemCode = paramObject.getString("systemCode");
        String billNo = paramObject.getString("billNo");
        String innerParam  = paramObject.getString("innerParam");
        String opType = paramObject.getString("opType");
        logger.info("NewTaxSysDataImpl, dealPushCallBackStatusToFrontSystem, systemCode:{}, billNo:{}", systemCode, billNo);
        // The mapping is loaded before the try, so an error in this lookup propagates to the
        // caller with no log entry.
        DynamicObject frontSystemObject =  orgMappingService.loadSingleBySystemCode(systemCode);
        Map<String, Object> bodyMap = new HashMap<>(8);
        String result = "";
        try{
            // When no mapping is found nothing is sent, result stays empty, and finally still
            // writes the log entry.
            if(frontSystemObject != null){
                Map<String, Object> signatureInfoMap = getSignMethod(frontSystemObject);
                String appKey = (String)signatureInfoMap.get("appKey");
                String sign = (String)signatureInfoMap.get("sign");
                String nonce = (String)signatureInfoMap.get("nonce");
                long timestamp = (Long) signatureInfoMap.get("timestamp");
                String systemUrl = frontSystemObject.getString("system_url");
                String requestUrl = systemUrl + "/aggregationapi/invoice/result/notice?appKey=" + appKey + "&sign=" + sign + "&nonce=" + nonce +"&timestamp="+timestamp;
                logger.info("NewTaxSysDataImpl, dealPushCallBackStatusToFrontSystem, requestUrl:{}", requestUrl);
                // 发送请求数据处理
                logger.info("NewTaxSysDataImpl, dealPushCallBackStatusToFrontSystem, innerParam:{}", innerParam);
                JSONObject jsonObject = JSONObject.parseObject(innerParam);
                // JSONObject is a Map, so the parsed innerParam is posted as the body as it is.
                bodyMap = jsonObject;
                logger.info("NewTaxSysDataImpl, dealPushCallBackStatusToFrontSystem, \u8bf7\u6c42\u53c2\u6570\u5185\u5bb9\u662f\uff1a{}", bodyMap);
                result = HttpClientUtils.postAppJson(requestUrl, null , bodyMap);
                logger.info("NewTaxSysDataImpl, dealPushCallBackStatusToFrontSystem, \u54cd\u5e94\u8fd4\u56de\u5185\u5bb9\u662f\uff1a{}", result);
            }else{
                logger.error("\u5f53\u524d\u7cfb\u7edf\u7f16\u7801\uff1a{}\uff0c\u672a\u5339\u914d\u5230\u76f8\u5173\u7684\u7cfb\u7edf\u914d\u7f6e\u6570\u636e\uff01", systemCode);
            }
        } catch (Exception e) {
            // The exception message replaces the result, so the log entry shows the error, and the
            // statistics step sees text that is not a 200 reply and records "2".
            result = e.getMessage();
            logger.error("\u63a8\u9001\u65b0\u7968\u52a1\uff0c\u66f4\u65b0\u72b6\u6001\u4e0e\u7ed3\u679c\u5904\u7406\u5931\u8d25\uff0c\u5f02\u5e38\u4fe1\u606f\u662f\uff1a{}", result);
        } finally {
            //保存接口日志信息
            dealSaveInterfaceLogDataByType(systemCode, opType, billNo, innerParam, result);
            // Only blue invoice result notices update callback statistics.
            if(BillCenterLogEnum.BLUE_INV_RESULT_OP_TYPE.getBillStatus().equals(opType)){
                this.dealStaticsCallbackMethod(billNo, systemCode, result);
            }
        }
    }

    /**
     * 动态生成小票码
     * @param paramObject
     * @return
     */
    @Override
    public String dealGetQrCodeMethod(JSONObject paramObject) {
        // Builds a receipt QR link for a stored bill; the bill must exist and have an unpaid
        // balance.
        String billNo = paramObject.getString("billNo");
        String systemCode = paramObject.getString("systemCode");
        logger.info("NewTaxSysDataImpl, dealGetQrCodeMethod, billNo:{}, systemCode:{}", billNo, systemCode);
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        DynamicObject billCenterDO = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod("billno", billNo, systemCode);
        if(billCenterDO == null){
            String errorMsg = String.format(ResManager.loadKDString("\u5f53\u524d\u8ba2\u5355\u53f7\uff1a%1$s\uff0c\u8d26\u5355\u4e2d\u5fc3\u7684\u5bf9\u8c61\u4e0d\u5b58\u5728\uff01", "HeroGourmetSysDataImpl_18", "imc-sim-service", new Object[0]), billNo);
            throw new KDBizException(errorMsg);
        }
        BigDecimal remainAmount = billCenterDO.getBigDecimal("remain_amount");
        // A null or exactly zero remaining amount is rejected; the check compares to zero with
        // compareTo rather than equals, so 0.00 is also treated as zero.
        if(remainAmount == null || remainAmount.compareTo(BigDecimal.ZERO) == 0){
            String errorMsg = ResManager.loadKDString("\u8ba2\u5355\u5269\u4f59\u53ef\u5f00\u7968\u91d1\u989d\u5c0f\u4e8e\u7b49\u4e8e0\u7684\u60c5\u51b5\uff0c\u4e0d\u80fd\u591f\u751f\u6210\u5c0f\u7968\u7801!", "HeroGourmetSysDataImpl_19", "imc-sim-service", new Object[0]);
            throw new KDBizException(errorMsg);
        }
        String ddh = billCenterDO.getString("extracted_code");
        logger.info("\u8d26\u5355\u4e2d\u5fc3\u6253\u5370\u7684\u539f\u59cb\u8ba2\u5355\u5185\u5bb9:{}", ddh);
        String pushStatus = billCenterDO.getString("pushstatus");
        BigDecimal invoiceAmount = billCenterDO.getBigDecimal("invoice_amount");
        // 当前订单已经部分下推开票，则不能够返回小票码
        if("1".equals(pushStatus) && remainAmount.compareTo(BigDecimal.ZERO) > 0 && invoiceAmount.compareTo(BigDecimal.ZERO) > 0){
            String errorMsg = ResManager.loadKDString("\u6b64\u8ba2\u5355\u5df2\u90e8\u5206\u5f00\u7968\uff0c\u4e0d\u80fd\u591f\u751f\u6210\u5c0f\u7968\u7801!", "HeroGourmetSysDataImpl_20", "imc-sim-service", new Object[0]);
            throw new KDBizException(errorMsg);
        }
        // 对提取码进行Base64编码
        ddh = Base64Util.encode(ddh.getBytes(StandardCharsets.UTF_8));
        logger.info("\u8d26\u5355\u4e2d\u5fc3\u6253\u5370\u7684\u52a0\u5bc6\u8ba2\u5355\u5185\u5bb9:{}", ddh);
        // 自定义生成二维码小票
        String baseUrl;
        try{
            // The base URL comes from the mobile cloud config; any Throwable, including errors,
            // falls back to the client context path.
            baseUrl = (String)ImcConfigUtil.getValue("bdm_ismc_config_move").get("bdm_ismc_config_move_cloud_url");
        }catch(Throwable ignore){
            baseUrl = RequestContext.get().getClientFullContextPath();
        }
        if(StringUtils.isEmpty(baseUrl)){
            String errorMsg = ResManager.loadKDString("\u6253\u5370\u5c0f\u7968\u7801\u7684\u524d\u7f00\u5730\u5740\u4e3a\u7a7a\uff0c\u4e0d\u5141\u8bb8\u6253\u5370\uff01", "BillCenterPrint_0", "imc-sim-service", new Object[0]);
            throw new KDBizException(errorMsg);
        }
        // Drops everything after the last slash. Example: "a/b/c" becomes "a/b" and "a/b/" becomes
        // "a/b".
        baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf("/"));
        // The link carries the fixed scene 5, the bill center source, the caller's system code and
        // the encoded extraction code as query parameters.
        return String.format("%s?businessScene=5&billSource=billCenter&sysSource=%s&ddh=%s", baseUrl, systemCode, ddh);
    }
}
