package kd.imc.sim.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.enums.AllEPrivilegeTypeEnum;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ReducedHelper;
import kd.imc.bdm.common.helper.invoice.ReduceOnePoint5Helper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.file.fpy.enums.BusinessSectorTypeEnum;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.constant.ValidTypeEnum;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.TaxCalcUtil;

public class BillValidaterHelper {
    private static final Log LOGGER = LogFactory.getLog(BillValidaterHelper.class);

    private static void checkAmountPriceQuanlity(BillVo billVo, BillDetailVo billDetailVo, int detailIndex) {
        String quantityStr = billDetailVo.getQuantity();
        String priceStr = billDetailVo.getPrice();
        if (MathUtils.isNullOrZero(billDetailVo.getAmount()) && StringUtils.isNotBlank(quantityStr) && StringUtils.isNotBlank(priceStr)) {
            // 数量 x 单价
            billDetailVo.setAmount(new BigDecimal(priceStr).multiply(new BigDecimal(quantityStr)).setScale(2, BigDecimal.ROUND_HALF_UP));
        } else if (!MathUtils.isNullOrZero(billDetailVo.getAmount()) && StringUtils.isNotBlank(quantityStr) && StringUtils.isNotBlank(priceStr)) {
            // 数量 x 单价 = 金额
            billDetailVo.setQuantity(getQuantityByAmount(billDetailVo.getAmount(), quantityStr));
            BigDecimal amount = new BigDecimal(billDetailVo.getQuantity()).multiply(new BigDecimal(priceStr)).setScale(2, BigDecimal.ROUND_HALF_UP);
            BigDecimal abs = amount.subtract(billDetailVo.getAmount()).abs();
            if (billVo.isCheckAmountDiff() && abs.compareTo(InvoiceConstant.DIFF_01) > 0) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(
                        ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细商品单价*数量[%3$s]与金额[%4$s]误差大于0.01",
                                "BillValidaterHelper_96", "imc-sim-service"),
                        billVo.getBillNo(), detailIndex, amount, billDetailVo.getAmount()));
            }
        } else if (!MathUtils.isNullOrZero(billDetailVo.getAmount()) && StringUtils.isNotBlank(quantityStr) && StringUtils.isBlank(priceStr)) {
            // 计算单价
            try {
                billDetailVo.setQuantity(getQuantityByAmount(billDetailVo.getAmount(), quantityStr));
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

    private static String getQuantityByAmount(BigDecimal amount, String quantityStr) {
        if (amount.compareTo(BigDecimal.ZERO) > 0) {
            if (quantityStr.startsWith("-")) {
                return quantityStr.replaceFirst("-", "");
            }
            return quantityStr;
        } else {
            if (!quantityStr.startsWith("-")) {
                return "-" + quantityStr;
            }
            return quantityStr;
        }
    }

    private static void checkDiscountRow(BillVo billVo, BillDetailVo billDetailVo, int parIndex, int childIndex, ValidTypeEnum validType) {
        //是否按照正常业务检查
        boolean normalRowCheck = billVo.isNormalRowCheck();
        //正常的检查，不允许第一行为折扣行
        if (normalRowCheck && parIndex == 0) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("单据编号[%s]第一行不允许为折扣行", "BillValidaterHelper_98", "imc-sim-service"), billVo.getBillNo()));
        }
        //正常检查时获取前一行数据，否则为空
        BillDetailVo preBillDetailVo = null;
        if (normalRowCheck) {
            preBillDetailVo = billVo.getBillDetail().get(parIndex - 1);
        }
        //判断前一行是否为折扣行，折扣行的上一行不能为折扣行
        if (normalRowCheck && preBillDetailVo.getLineProperty() == 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行折扣行上一行不能为折扣行",
                    "BillValidaterHelper_99", "imc-sim-service"), billVo.getBillNo(), childIndex));
        }
        //折扣行上一行折扣金额不能有值
        if (normalRowCheck && validType == ValidTypeEnum.BILL && !MathUtils.isNullOrZero(preBillDetailVo.getDiscountAmount())) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行折扣行上一行折扣金额不能有值",
                    "BillValidaterHelper_100", "imc-sim-service"), billVo.getBillNo(), childIndex));
        }
        //折扣金额不能为0
        if (MathUtils.isNullOrZero(billDetailVo.getAmount())) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行折扣行金额不能为0",
                    "BillValidaterHelper_101", "imc-sim-service"), billVo.getBillNo(), childIndex));
        }
        //折扣行金额不能大于0
        if (billDetailVo.getAmount().compareTo(BigDecimal.ZERO) > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行折扣行金额不能大于0",
                    "BillValidaterHelper_102", "imc-sim-service"), billVo.getBillNo(), childIndex));
        }
        //上一行的金额也不能为0
        if (normalRowCheck && MathUtils.isNullOrZero(preBillDetailVo.getAmount())) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行折扣行上一行金额不能为0",
                    "BillValidaterHelper_103", "imc-sim-service"), billVo.getBillNo(), childIndex));
        }
        //按含税标志判断折扣行金额，折扣行金额绝对值不能大于上一行
        if (billVo.getIncludeTaxFlag() == 1) {
            if (normalRowCheck && billDetailVo.getAmount().abs().compareTo(preBillDetailVo.getIncludeTaxAmount().abs()) > 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行折扣行金额不能大于上一行",
                        "BillValidaterHelper_104", "imc-sim-service"), billVo.getBillNo(), childIndex));
            }
        } else {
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
        if (billDetail.getPrivilegeFlag() == 0 && StringUtils.isNotBlank(billDetail.getPrivilegeContent()) && !"普通零税率".equals(billDetail.getPrivilegeContent())) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(
                    ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细不享受优惠不允许有享受优惠内容",
                            "BillValidaterHelper_105", "imc-sim-service"),
                    bill.getBillNo(), detailIndex));
        }
        if (billDetail.getPrivilegeFlag() == 1 && StringUtils.isBlank(billDetail.getPrivilegeContent())) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(
                    ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细享受优惠时享受优惠内容不能为空",
                            "BillValidaterHelper_106", "imc-sim-service"),
                    bill.getBillNo(), detailIndex));
        }
        //收购发票
        if (TaxUtils.isPurchaseInvoice(bill.getSpecialType())) {
            if (!StringUtils.equals(billDetail.getTaxRate(), "0")) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(
                        ResManager.loadKDString("单据编号[%1$s]第[%2$s]行农产品收购发票的税率须为0",
                                "BillValidaterHelper_107", "imc-sim-service"),
                        bill.getBillNo(), detailIndex));
            }
            if (!StringUtils.equals(billDetail.getPrivilegeContent(), "免税") || billDetail.getPrivilegeFlag() != 1) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(
                        ResManager.loadKDString("单据编号[%1$s]第[%2$s]行收购票商品必须为享受优惠政策和免税",
                                "BillValidaterHelper_108", "imc-sim-service"),
                        bill.getBillNo(), detailIndex));
            }
        }
        //全电减按征税
        if (TaxedTypeEnum.all_e_reduced_tax.getValue().equals(bill.getTaxationStyle())) {
            if ("按5%简易征收减按1.5%计征".equals(billDetail.getPrivilegeContent()) && !"0.015".equals(billDetail.getTaxRate())) {
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), "明细优惠政策按5%简易征收减按1.5%计征时，税率需传0.015");
            }
            if (!AllEPrivilegeTypeEnum.T_10.getName().equals(billDetail.getPrivilegeContent())) {
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), "减按征税，优惠政策必须是按5%简易征收减按1.5%计征");
            }
        }
    }


    private static void checkTaxRate(BillVo billVo, BillDetailVo billDetailVo, int detailIndex) {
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
        BigDecimal taxRate = new BigDecimal(billDetailVo.getTaxRate());
        String policyConstants = billDetailVo.getPrivilegeContent();
        // 明细税额误差
        BigDecimal result = null;
        boolean isCezs=TaxedTypeEnum.deduction.getValue().equals(bill.getTaxationStyle())
                ||TaxedTypeEnum.all_e_deduction.getValue().equals(bill.getTaxationStyle());
        if (isCezs) {
            BigDecimal deduction = BillPushSetValueHelper.getDeduction(bill, billDetailVo);
            LOGGER.info("BillPush 差额征税明细 原税额： " + billDetailVo.getTaxAmount());
            LOGGER.info("BillPush 差额征税明细 扣除额： " + deduction);
            if (bill.getIncludeTaxFlag() == 1) {
                result = BillPushSetValueHelper.getCETaxHS(billDetailVo, deduction, taxRate);
            } else {
                result = BillPushSetValueHelper.getCETaxBHS(billDetailVo, deduction, taxRate);
            }
            result = result.subtract(billDetailVo.getTaxAmount());
        } else if (TaxedTypeEnum.subtract.getValue().equals(bill.getTaxationStyle()) && ReducedHelper.isSpecialCalc(policyConstants)) {
            int hsbz = bill.getIncludeTaxFlag();
            if (0 == hsbz) {
                BigDecimal taxBHS = ReducedHelper.calcTaxWithoutTax(policyConstants, billDetailVo.getAmount());
                result = taxBHS.add(billDetailVo.getAmount()).subtract(billDetailVo.getIncludeTaxAmount());
            } else {
                BigDecimal taxHS = ReducedHelper.calcTaxWithTax(policyConstants, billDetailVo.getIncludeTaxAmount());
                result = taxHS.add(billDetailVo.getAmount()).subtract(billDetailVo.getIncludeTaxAmount());
            }
        }else if(InvoiceUtils.isAllEInvoice(bill.getInvoiceType())&&"0.015".equals(billDetailVo.getTaxRate())){
            if (0 == bill.getIncludeTaxFlag()){
                BigDecimal taxBHS = ReduceOnePoint5Helper.rpaGetTaxAmountBHS(billDetailVo.getAmount(),new BigDecimal(billDetailVo.getTaxRate()));
                if (EnterpriseHelper.isLqptChannel(bill.getSellerTaxpayerId())) {
                    //查询房屋租赁企业
                    DynamicObject epInfoByOrg = TaxUtils.getEpInfoByOrg(bill.getOrgId());
                    if (epInfoByOrg.getString("qyhyxzdm")==null || !epInfoByOrg.getString("qyhyxzdm").contains(BusinessSectorTypeEnum.HOUSING_LEASING_COMPANIES.getValue())) {
                        taxBHS = ReduceOnePoint5Helper.lqGetTaxAmountBHS(billDetailVo.getAmount());
                    }
                }
                result = taxBHS.add(billDetailVo.getAmount()).subtract(billDetailVo.getIncludeTaxAmount());
            }else{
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
            BigDecimal tax = TaxCalcUtil.calTax(billDetailVo.getAmount(), BigDecimal.ZERO, billDetailVo.getTaxRate(), false, 6);
            result = billDetailVo.getAmount().add(tax).subtract(billDetailVo.getIncludeTaxAmount());
        }
        if (bill.isNotCheckTaxDiff()) {
            return;
        }
        if (result.abs().compareTo(InvoiceConstant.DIFFF_06) > 0) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]第[%2$s]行明细金额与税额计算有误，存在误差，请查正，商品名称[%3$s]，金额[%4$s]，税额[%5$s]!",
                            "BillValidaterHelper_110", "imc-sim-service"),
                            bill.getBillNo(), detailIndex, billDetailVo.getGoodsName(),
                            billDetailVo.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP),
                            billDetailVo.getTaxAmount().setScale(2, BigDecimal.ROUND_HALF_UP)));
        }
    }

}
