/*
 * Handles a one-click invoicing request for orders of one source system. It loads the listed
 * orders and groups their item amounts by invoice type. If grouping reports no error, it writes
 * the buyer data and invoice type back and returns the grouped amounts. The common service is
 * called in a fixed order: load, group amounts, optionally update items, then update bill data.
 */
package kd.imc.sim.openapi.service.impl;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.sim.billcenter.BillCenterInvoiceCommonService;

/**
 * 账单中心一键开票（开放接口）：请求 {systemCode 系统编码, billNos 订单编号数组, invoiceType 申请的票种, userId 开票人微信 openId,
 * buyerName、buyerTaxpayerId、buyerAddressAndTel、buyerBankAndAccount、buyerRecipientPhone、buyerRecipientMail、buyerProperty 购方信息}；
 * 按明细的专票配置把订单金额分为专票与普票（申请普票时明细全部按普票开具），回写购方信息与票种，
 * 返回分组金额（票种编码 -> 金额，totalAmount 合计）
 */
public class BillCenterOneClickInvoiceServiceImpl implements IBillWebApiPlugin {

    @Override
    @SuppressWarnings("unchecked")
    public ApiResult doCustomService(Map<String, Object> params) {
        JSONObject paramObject = new JSONObject(params);
        BillCenterInvoiceCommonService commonService = new BillCenterInvoiceCommonService();
        // Only bills whose number is in billNos and whose system code matches are loaded; billNos
        // is cast to a list without a type check.
        DynamicObject[] bills = commonService.getBillCenterData(new QFilter("billno", "in", (List<Object>) params.get("billNos"))
                .and("system_code", "=", params.get("systemCode")));
        Map<String, String> errorMsgMap = new HashMap<>(2);
        Map<String, BigDecimal> groupAmountMap = new HashMap<>(4);
        // Both maps are filled in place; an error is signalled by the key errorMsg in errorMsgMap,
        // not by an exception.
        commonService.dealGruopItemAmountMethod(bills, errorMsgMap, groupAmountMap);
        // On an error nothing is written back, so the items and bill data stay unchanged.
        if (errorMsgMap.containsKey("errorMsg")) {
            return ApiResult.fail(errorMsgMap.get("errorMsg"), ApiErrCodeEnum.ERROR.getCode());
        }
        String invoiceType = paramObject.getString("invoiceType");
        // The item update runs for every requested type except the ALL_E_SPECIAL code; for that
        // code only the bill data is updated.
        if (!InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType)) {
            commonService.dealUpdateBillItemOpenInvoiceMethod(bills);
        }
        commonService.dealUpdateBillInvoiceDataMethod(bills, paramObject, invoiceType);
        return ApiResult.success(groupAmountMap);
    }
}
