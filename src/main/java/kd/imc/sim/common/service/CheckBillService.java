/*
 * Validates an invoice application bill through chainable checks bound to the bill passed to the
 * constructor. Each check returns this so callers can chain them. The first failing check throws
 * MsgException with a bill error code and a localized message naming the bill number, and the
 * remaining checks in the chain do not run. Only checkInvoiceType takes a process object, and only
 * it may query the seller's enterprise record.
 */
package kd.imc.sim.common.service;

import java.math.BigDecimal;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.InvoiceUtils;

/**
 * 开票申请单公共校验，不通过时抛出MsgException
 */
public class CheckBillService {

    /** 购方性质：自然人 */
    private static final int BUYER_PROPERTY_PERSON = 1;
    /** 购方性质的取值：0企业 1自然人 2其他 */
    private static final int BUYER_PROPERTY_MAX = 2;

    /**
     * The single bill that every check reads; it is never reassigned, so one instance validates
     * exactly one bill.
     */
    private final BillVo bill;

    public CheckBillService(BillVo bill) {
        this.bill = bill;
    }

    /**
     * 单据编号必填
     */
    public CheckBillService checkBillNO() {
        if (StringUtils.isBlank(bill.getBillNo())) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                    ResManager.loadKDString("单据编号不能为空", "CheckBillService_0", "imc-sim-service"));
        }
        return this;
    }

    /**
     * 发票种类必填且为系统支持的发票种类；开票时（自动开票）还须是销方企业已核定的发票种类（企业未维护核定票种时不校验）
     */
    public CheckBillService checkInvoiceType(BillCheckProcessDto process) {
        String invoiceType = bill.getInvoiceType();
        // Tested before the lookup, so a blank type gets the "must not be empty" message rather
        // than the "invalid type" one.
        if (StringUtils.isBlank(invoiceType)) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(
                    ResManager.loadKDString("单据编号[%s]发票种类不能为空", "CheckBillService_1", "imc-sim-service"),
                    bill.getBillNo()));
        }
        boolean isValidType = false;
        // Compares the bill's type with every InvoiceType code by exact string equality; if none
        // matches, the next block throws.
        for (InvoiceType type : InvoiceType.values()) {
            if (type.getTypeCode().equals(invoiceType)) {
                isValidType = true;
                break;
            }
        }
        if (!isValidType) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(
                    ResManager.loadKDString("单据编号[%1$s]发票种类[%2$s]不合法", "CheckBillService_2", "imc-sim-service"),
                    bill.getBillNo(), invoiceType));
        }
        // Boolean.TRUE.equals treats a null flag as false, and a null process also skips the
        // approval check. So the seller's approved types are checked only for automatic invoicing.
        if (process != null && Boolean.TRUE.equals(process.getAutoInvoice())) {
            checkApprovedInvoiceType(invoiceType);
        }
        return this;
    }

    private void checkApprovedInvoiceType(String invoiceType) {
        DynamicObject enterprise = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo", "invoicetypes",
                new QFilter("number", "=", bill.getSellerTaxpayerId()).toArray());
        // No enterprise found for the seller tax number, or an empty invoicetypes value, means
        // nothing is checked and the type passes.
        if (enterprise == null || StringUtils.isBlank(enterprise.getString("invoicetypes"))) {
            return;
        }
        // invoicetypes is a comma-separated list whose entries are compared exactly, without
        // trimming. For example, a stored "026,028" approves "028" but not "02". The error message
        // shows the type's description instead of its code.
        if (!Arrays.asList(enterprise.getString("invoicetypes").split(",")).contains(invoiceType)) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(
                    ResManager.loadKDString("单据编号[%1$s]销方[%2$s]未核定发票种类[%3$s]", "CheckBillService_6", "imc-sim-service"),
                    bill.getBillNo(), bill.getSellerTaxpayerId(), InvoiceType.getInvoiceDescription(invoiceType)));
        }
    }

    /**
     * 价税合计必填且不能为0
     */
    public CheckBillService checkTotalAmount() {
        BigDecimal totalAmount = bill.getTotalAmount();
        // compareTo ignores scale, so 0.00 is rejected just like 0. Negative totals are accepted.
        if (totalAmount == null || totalAmount.compareTo(BigDecimal.ZERO) == 0) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(
                    ResManager.loadKDString("单据编号[%s]价税合计不能为空或0", "CheckBillService_3", "imc-sim-service"),
                    bill.getBillNo()));
        }
        return this;
    }

    /**
     * 购方性质只能为0企业、1自然人、2其他，自然人不能开具专用发票
     */
    public CheckBillService checkBuyerProperty() {
        int buyerProperty = bill.getBuyerProperty();
        // The range 0 to 2 is checked first, so an out-of-range value reports the range error and
        // never reaches the special-invoice rule.
        if (buyerProperty < 0 || buyerProperty > BUYER_PROPERTY_MAX) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(), String.format(
                    ResManager.loadKDString("单据编号[%1$s]购方性质[%2$s]不合法，只能为0企业、1自然人、2其他", "CheckBillService_4", "imc-sim-service"),
                    bill.getBillNo(), buyerProperty));
        }
        // A natural-person buyer (1) is rejected only when InvoiceUtils classes the bill's invoice
        // type as special. Types 0 and 2 pass for any invoice type.
        if (buyerProperty == BUYER_PROPERTY_PERSON && InvoiceUtils.isSpecialInvoice(bill.getInvoiceType())) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(), String.format(
                    ResManager.loadKDString("单据编号[%s]购方为自然人时不能开具专用发票", "CheckBillService_5", "imc-sim-service"),
                    bill.getBillNo()));
        }
        return this;
    }
}
