package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.dto.SaleAddrAndPayeeDTO;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.IssueInvSettingHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.constant.ValidTypeEnum;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.match.BillMatchHelper;

public class BillValidaterHelper {

    private static final Log LOGGER = LogFactory.getLog(BillValidaterHelper.class);

    public static ApiResult validBillSeller(BillVo bill,  DynamicObject seller, DynamicObject sellerInvoiceSetting, ValidTypeEnum validType) {
        if (StringUtils.isBlank(bill.getSellerTaxpayerId())) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_TAXPAYERID_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]销方纳税人识别号不能为空", "BillValidaterHelper_63", "imc-sim-service"), bill.getBillNo()));
        }

        // 制单时以销方档案中的名称作为销方名称
        if (validType == ValidTypeEnum.BILL && null != seller && StringUtils.isNotBlank(seller.getString("name"))) {
            bill.setSellerName(seller.getString("name"));
        }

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

        if (validType == ValidTypeEnum.BILL && StringUtils.isBlank(bill.getSellerAddressAndTel()) && null != sellerInvoiceSetting) {
            bill.setSellerAddressAndTel(StringUtils.isBlank(sellerInvoiceSetting.getString("invoiceaddr")) ? "" : sellerInvoiceSetting.getString("invoiceaddr"));
        }
        if (validType == ValidTypeEnum.BILL && StringUtils.isBlank(bill.getSellerBankAndAccount()) && null != sellerInvoiceSetting) {
            bill.setSellerBankAndAccount(StringUtils.isBlank(sellerInvoiceSetting.getString("openuserbank")) ? "" : sellerInvoiceSetting.getString("openuserbank"));
        }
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
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]销方名称银行账号不能为空", "BillValidaterHelper_69", "imc-sim-service"), bill.getBillNo()));
            }
        }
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
        return  ResponseVo.success("");
    }

    public static ApiResult validBillDetailEntrance(BillVo bill, ValidTypeEnum validType) {
        if (null != bill.getBillDetail() && !bill.getBillDetail().isEmpty()) {
            BigDecimal totalAmount = BigDecimal.ZERO;
            BigDecimal totalTaxAmount = BigDecimal.ZERO;
            BigDecimal includeTaxAmount = BigDecimal.ZERO;
            int inx = 1;

            DynamicObject issueInvSetting;
            if (validType == ValidTypeEnum.BILL) {
                issueInvSetting = IssueInvSettingHelper.getIssueInvSetting(bill.getOrgId());
            } else {
                issueInvSetting = IssueInvSettingHelper.getDefaultIssueInvSetting(bill.getOrgId());
            }

            bill.setNormalRowCheck(InvoiceUtils.normalRowCheck());
            //是否校验金额误差范围内
            bill.setCheckAmountDiff(isCheckAmountDiff001(bill));
            bill.setNotCheckTaxDiff(isCheckTaxDiff006(bill));
            for (int i = 0; i < bill.getBillDetail().size(); ++i) {
                BillDetailVo detail = bill.getBillDetail().get(i);
                // 校验明细行规则
                if (validType == ValidTypeEnum.BILL) {
                    detail.setDetailRowNo(i);
                }
                ApiResult validResult = validBillDetail(bill, detail, i, inx, validType, issueInvSetting);
                if (!validResult.getSuccess()) {
                    return validResult;
                }
                // 赠品行必须有数量
                if (null != detail.getGift() && detail.getGift()) {
                    if (StringUtils.isBlank(detail.getQuantity())) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString(" 第%d行赠品行数量不能为0", "BillValidaterHelper_73", "imc-sim-service"), i + 1));
                    }
                    ++inx;
                } else {
                    // 制单时明细带折扣金额，则在主行之后插入折扣行
                    if (validType == ValidTypeEnum.BILL && null != detail.getDiscountAmount() && detail.getDiscountAmount().compareTo(BigDecimal.ZERO) != 0) {
                        BillDetailVo discountLine = new BillDetailVo(detail.getGoodsName(), detail.getDiscountAmount(), detail.getTaxRate(), detail.getDiscountTaxAmount(), detail.getRevenueCode(), detail.getRevenueName(), detail.getPrivilegeFlag(), detail.getPrivilegeContent(), bill.getIncludeTaxFlag());
                        discountLine.setTaxCodeId(detail.getTaxCodeId());
                        discountLine.setBillSourceId(detail.getBillSourceId());
                        discountLine.setDetailRowNo(i + 1);
                        // 折扣行添加在主行下面，下标加1
                        bill.getBillDetail().add(i + 1, discountLine);
                        ++i;
                        totalAmount = totalAmount.add(discountLine.getAmount());
                        totalTaxAmount = totalTaxAmount.add(discountLine.getTaxAmount());
                        includeTaxAmount = includeTaxAmount.add(discountLine.getIncludeTaxAmount());

                        detail.setDiscountAmount(BigDecimal.ZERO);
                        detail.setDiscountTaxAmount(BigDecimal.ZERO);
                        detail.setDiscountRate("");
                    }
                    totalAmount = totalAmount.add(detail.getAmount().setScale(2, RoundingMode.HALF_UP));
                    totalTaxAmount = totalTaxAmount.add(detail.getTaxAmount().setScale(2, RoundingMode.HALF_UP));
                    includeTaxAmount = includeTaxAmount.add(detail.getIncludeTaxAmount().setScale(2, RoundingMode.HALF_UP));

                    detail.setGoodsName(detail.getGoodsName().trim());
                    ++inx;
                }
            }
            totalTaxAmount = totalTaxAmount.setScale(2, RoundingMode.HALF_UP);
            includeTaxAmount = includeTaxAmount.setScale(2, RoundingMode.HALF_UP);
            totalAmount = totalAmount.setScale(2, RoundingMode.HALF_UP);

            if (validType == ValidTypeEnum.BILL) {
                if (bill.getIncludeTaxFlag() == 1) {
                    // 未传含税合计金额时，以传入的合计金额作为含税合计金额
                    if (MathUtils.isZero(bill.getIncludeTaxAmount())) {
                        bill.setIncludeTaxAmount(bill.getTotalAmount());
                        bill.setTotalAmount(bill.getIncludeTaxAmount().subtract(totalTaxAmount));
                    }
                    if (!MathUtils.isZero(bill.getIncludeTaxAmount()) && bill.getIncludeTaxAmount().compareTo(includeTaxAmount) != 0) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]明细合计含税金额与传入单据合计含税金额不一致", "BillValidaterHelper_74", "imc-sim-service"), bill.getBillNo()));
                    }
                }
                if (bill.getIncludeTaxFlag() == 0 && !MathUtils.isZero(bill.getTotalAmount()) && bill.getTotalAmount().compareTo(totalAmount) != 0) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]明细合计金额与传入单据合计金额不一致", "BillValidaterHelper_75", "imc-sim-service"), bill.getBillNo()));
                }
                if (!MathUtils.isZero(bill.getTotalTaxAmount()) && bill.getTotalTaxAmount().compareTo(totalTaxAmount) != 0) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]明细合计税额与传入单据合计税额不一致", "BillValidaterHelper_76", "imc-sim-service"), bill.getBillNo()));
                }
                bill.setTotalAmount(totalAmount);
                bill.setTotalTaxAmount(totalTaxAmount);
                bill.setIncludeTaxAmount(includeTaxAmount);
                // 存储原始含税合计金额
                bill.setOriginalIncludeTaxAmount(includeTaxAmount);
            } else {
                if (bill.getTotalAmount().compareTo(totalAmount) != 0 || bill.getIncludeTaxAmount().compareTo(includeTaxAmount) != 0 || bill.getTotalTaxAmount().compareTo(totalTaxAmount) != 0) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]明细合计金额与传入合计金额不一致", "BillValidaterHelper_77", "imc-sim-service"), bill.getBillNo()));
                }
            }

            return ResponseVo.success("");
        } else {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]明细数据未传入", "BillValidaterHelper_10", "imc-sim-service"), bill.getBillNo()));
        }
    }

    public static Map<Object, List<DynamicObject>> getSettingByTaxNo(Set<String> taxNoSet) {
        // 查询这些销售方纳税人识别号的开票资料，并按ischeck排序
        QFilter qFilter = new QFilter("taxno", "in", taxNoSet);
        DynamicObject[] settings = BusinessDataServiceHelper.load("sim_invoice_setting",
                String.join(",", "taxno", "invoiceaddr", "openuserbank", "filter_tag", "ischeck", "shop_no"), qFilter.toArray());
        // key:纳税人识别号   value:相同纳税人识别号的相关销售资料   排序ischeck
        Map<Object, List<DynamicObject>> settingMap =
                Stream.of(settings).collect(Collectors.groupingBy((e) -> e.get("taxno")));
        settingMap.forEach((k, v) ->
                v.sort(Comparator.comparing(o -> o.getString("ischeck"))));
        return settingMap;
    }

    /**
     * 发票列表设置相同销方税号开票资料信息
     */
    public static void setSaleInfoByTaxNo(Map<String, List<Map<String, Object>>> invoiceListMap, SaleAddrAndPayeeDTO saleAddrAndPayee) {

        Set<String> taxNoSet = new HashSet<>(Collections.singletonList(saleAddrAndPayee.getSaleTaxNo()));
        Map<Object, List<DynamicObject>> settingByTaxNo = getSettingByTaxNo(taxNoSet);
        BillMatchHelper billMatchHelper = new BillMatchHelper();

        Set<Map.Entry<String, List<Map<String, Object>>>> entries = invoiceListMap.entrySet();

        for (Map.Entry<String, List<Map<String, Object>>> entry : entries) {
            List<Map<String, Object>> bills = entry.getValue();

            Map<String, Object> billMap = bills.get(0);

            // 通过纳税人识别号匹配销方开票资料
            DynamicObject billHead =
                    BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
            DynamicObjectUtil.map2DynamicObject(billMap, billHead);
            List<DynamicObject> settings = settingByTaxNo.getOrDefault(saleAddrAndPayee.getSaleTaxNo(), new ArrayList<>(1));
            billMatchHelper.matchSalerAddrAndBank(billHead, settings.toArray(new DynamicObject[0]));

            for (Map<String, Object> bill : bills) {
                bill.put("salertaxno", saleAddrAndPayee.getSaleTaxNo());
                bill.put("salername", saleAddrAndPayee.getSaleName());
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

        try{
            Set<String> taxNoSet = new HashSet<>(bills.size());

            for(BillVo billVo : bills){
                taxNoSet.add(billVo.getSellerTaxpayerId());
            }
            Map<Object, List<DynamicObject>> settingByTaxNo =
                    getSettingByTaxNo(taxNoSet);
            LOGGER.info(String.format("BillValidaterHelper setSaleInfoByTaxNo settingByTaxNo:%s ,taxNoSet:%s",
                    SerializationUtils.toJsonString(settingByTaxNo),SerializationUtils.toJsonString(taxNoSet)));
            BillMatchHelper billMatchHelper = new BillMatchHelper();

            for (BillVo billVo : bills) {
                DynamicObject bill =
                        BusinessDataServiceHelper.newDynamicObject("sim_original_bill");

                DynamicObjectUtil.bean2DynamicObject(billVo, bill);
                List<DynamicObject> settings = settingByTaxNo.getOrDefault(billVo.getSellerTaxpayerId(), new ArrayList<>(1));
                billMatchHelper.matchSalerAddrAndBank(bill, settings.toArray(new DynamicObject[0]));
                if(StringUtils.isBlank(billVo.getSellerBankAndAccount())){
                    billVo.setSellerBankAndAccount(bill.getString("salerbank"));
                }
                if(StringUtils.isBlank(billVo.getSellerAddressAndTel())){
                    billVo.setSellerAddressAndTel(bill.getString("saleraddr"));
                }
            }
        }catch (Exception e){
            LOGGER.info(String.format("匹配销方抬头出错:%s", e));
        }


    }


}
