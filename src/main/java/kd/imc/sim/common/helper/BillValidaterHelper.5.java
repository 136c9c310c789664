package kd.imc.sim.common.helper;
import static kd.imc.bdm.common.constant.ApiErrCodeEnum.BILL_PUSH_BILL_ERROR;
import static kd.imc.bdm.common.constant.ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.constant.ValidTypeEnum;
import kd.imc.sim.common.vo.openapi.ResponseVo;

public class BillValidaterHelper {


    /**
     * 单据开票人、收款人、复核人及备注校验
     *
     * @param bill 单据
     * @return ApiResult
     */
    public static ApiResult drawerAndRemarkCheck(BillVo bill, ValidTypeEnum validType) {
        if (StringUtils.isNotBlank(bill.getDrawer()) && (!GBKUtils.checkValidGbk(bill.getDrawer()) || (GBKUtils.getGBKLength(bill.getDrawer())) > 16)) {
            return ResponseVo.fail(BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]开票人[%2$s]不合法-包含非GBK编码或是超最大长度[%3$s]字节", "BillValidaterHelper_36", "imc-sim-service"), bill.getBillNo(), bill.getDrawer(), 16));
        } else if ((!(validType == ValidTypeEnum.INVOICE || bill.getAutoInvoice() == 1))
                || InvoiceUtils.isAllEInvoice(bill.getInvoiceType())
                || AllEleAuthHelper.isElePaper(bill.getIsElePaper())
                || !StringUtils.isBlank(bill.getDrawer())) {
            String invoiceType = bill.getInvoiceType();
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
        if (StringUtils.isBlank(bill.getBuyerName()) && !"5".equals(bill.getBillSource()) && bill.getAutoInvoice() == 1) {
            return ResponseVo.fail(BILL_PUSH_BUYER_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]购方名称未传入", "BillValidaterHelper_50", "imc-sim-service"), bill.getBillNo()));
        } else if (!GBKUtils.checkValidGbk(bill.getBuyerName())) {
            return ResponseVo.fail(BILL_PUSH_BUYER_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]购方名称[%2$s]包含非GBK编码字符", "BillValidaterHelper_51", "imc-sim-service"), bill.getBillNo(), bill.getBuyerName()));
        } else if (GBKUtils.getGBKLength(bill.getBuyerName()) > 100) {
            return ResponseVo.fail(BILL_PUSH_BUYER_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]购方名称[%2$s]超过发票可开具最大长度[%3$s]字节", "BillValidaterHelper_52", "imc-sim-service"), bill.getBillNo(), bill.getBuyerName(), 100));
        }
        int buyerProperty = bill.getBuyerProperty();//购货方性质类型
        String invoiceType = bill.getInvoiceType();//发票类型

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
                return ResponseVo.fail(BILL_PUSH_BUYER_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]开具专用发票购方银行账号不能为空", "BillValidaterHelper_58", "imc-sim-service"), bill.getBillNo()));
            }
        }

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
        return ResponseVo.success("");
    }

}
