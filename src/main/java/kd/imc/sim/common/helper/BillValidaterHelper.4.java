package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.CheckPhoneEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.BillDeductionItemVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.InvoiceValidHelper;
import kd.imc.bdm.common.helper.cache.MsgAuthSettingCacheHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.sim.common.constant.ValidTypeEnum;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.vo.openapi.ResponseVo;

public class BillValidaterHelper {

    /**
     * 统一校验电子发票的收票人邮箱、电话号码.
     * 注意：需要开票使用的收票人手机号、邮箱先暂时兼容，若入参存在则校验是否规范，然后使用，供出票时获取；
     */
    public static ApiResult checkPhoneAndEmail(BillVo bill, ValidTypeEnum validType) {
        //如果是电子发票、普通纸质发票等吐票类的发票才校验该两项内容的格式合法性。
        if (InvoiceUtils.isEtcInvoice(bill.getInvoiceType())) {
            if (StringUtils.isNotBlank(bill.getBuyerRecipientPhone()) && !InvoiceValidHelper.isMobile(bill.getBuyerRecipientPhone()) && MsgAuthSettingCacheHelper.isCheckPhone(bill.getOrgId())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYERRPHONE_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]收票人手机号[%2$s]格式不正确", "BillValidaterHelper_21", "imc-sim-service"), bill.getBillNo(), bill.getBuyerRecipientPhone()));
            }
        } else {
            // 开具纸质版销货清单时，允许传入手机号和邮箱，并进行格式校验。
            boolean volumeCreatePdf = "1".equals(ImcConfigUtil.getValue(CacheKeyEnum.VOLUME_INVOICE_CREATE_PDF));
            if (volumeCreatePdf && InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getInvoiceType())) {
                checkVolumePhoneEmail(bill);
            } else {
                // 非电票，一律不支持消费者地址、电话以及邮箱等信息，若有传入，则清空不使用。
                bill.setBuyerRecipientMail("");
                bill.setBuyerRecipientPhone("");
            }
        }

        // 允许传入多个手机号、邮箱，以分号分隔，最多3个
        if (StringUtils.isNotBlank(bill.getBuyerRecipientPhone())) {
            String[] phones = bill.getBuyerRecipientPhone().split(";");
            if (phones.length > 3) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYERRPHONE_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]收票人手机号[%2$s]最多支持传入3个手机号", "BillValidaterHelper_22", "imc-sim-service"), bill.getBillNo(), bill.getBuyerRecipientPhone()));
            }
        }
        if (StringUtils.isNotBlank(bill.getBuyerRecipientMail())) {
            String[] mail = bill.getBuyerRecipientMail().split(";");
            if (mail.length > 3) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYERREMAIL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]收票人邮箱[%2$s]最多支持传入3个邮箱", "BillValidaterHelper_23", "imc-sim-service"),
                                bill.getBillNo(), bill.getBuyerRecipientMail()));
            }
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
            String checkPhone = MsgAuthSettingCacheHelper.getCacheCheckPhoneByOrgId(bill.getOrgId());
            if (CheckPhoneEnum.DEFAULT.getCode().equals(checkPhone) && StringUtils.isBlank(bill.getBuyerRecipientMail()) && StringUtils.isBlank(bill.getBuyerRecipientPhone())) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_EMAIL_OR_PHONE_NEW.getCode(), String.format(ResManager.loadKDString("单据编号:%1$s,%2$s", "BillValidaterHelper_25", "imc-sim-service"), bill.getBillNo(), ApiErrCodeEnum.INVOICE_OPEN_EMAIL_OR_PHONE_NEW.getMsg()));
            }
        }
        return null;
    }

    /**
     * 开具纸质版销货清单单据时，允许传入手机号和邮箱，并进行格式校验。
     * 只要格式不对则全部不使用，不做其他处理。
     */
    private static void checkVolumePhoneEmail(BillVo bill) {
        if (StringUtils.isNotBlank(bill.getBuyerRecipientPhone())) {
            String[] phones = bill.getBuyerRecipientPhone().split(";");
            for (String p : phones) {
                if (!InvoiceValidHelper.isMobile(p)) {
                    bill.setBuyerRecipientPhone("");
                }
            }
        }
        if (StringUtils.isNotBlank(bill.getBuyerRecipientMail())) {
            String[] mails = bill.getBuyerRecipientMail().split(";");
            for (String m : mails) {
                if (!RegexUtil.isEmail(m)) {
                    bill.setBuyerRecipientMail("");
                }
            }
        }
    }

    public static ApiResult checkBillDate(BillVo bill) {
        if (StringUtils.isNotBlank(bill.getBillDate())) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                sdf.parse(bill.getBillDate());
            } catch (ParseException e) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]对应单据日期[%2$s]格式不正确(yyyy-MM-dd)", "BillValidaterHelper_26", "imc-sim-service"), bill.getBillNo(), bill.getBillDate()));
            }
        }
        if (null != bill.getContractDate()) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                sdf.parse(bill.getBillDate());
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
        if (StringUtils.isBlank(bill.getTaxationStyle())) {
            bill.setTaxationStyle(TaxedTypeEnum.normal.getValue());
        }
        // 数电票分支
        if (InvoiceUtils.isAllEInvoice(bill.getInvoiceType())) {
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
            List<BillDeductionItemVo> dedectionItems = bill.getDeductionItems();
            // 自动开票的单据，差额开票时必须有差额开票明细
            // 单据金额为负时不使用差额开票的明细，且不纳入下面的自动开票的必须校验
            if (bill.getAutoInvoice() == 1) {
                if (bill.getTotalAmount().compareTo(BigDecimal.ZERO) < 0) {
                    bill.setDeductionItems(new ArrayList<>(1));
                } else if (CollectionUtils.isEmpty(dedectionItems)) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]差额征税-差额开票差额明细不能为空", "BillValidaterHelper_30", "imc-sim-service"), bill.getBillNo()));
                }
            }
            // 如果差额明细不为空，而扣除额没传，则需要汇总差额扣除额
            if (!CollectionUtils.isEmpty(dedectionItems) && MathUtils.isNullOrZero(bill.getDeduction())) {
                bill.setDeduction(dedectionItems.stream().map(BillDeductionItemVo::getDeduction).reduce(BigDecimal.ZERO, BigDecimal::add));
            }
            // 在备注中补充打印说明语
            if (!MathUtils.isNullOrZero(bill.getDeduction())) {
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
                bill.setDeduction(BigDecimal.ZERO);
            }
        }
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
                bill.setTaxationStyle(TaxedTypeEnum.deduction.getValue());
            }
            // 单据金额为负数，扣除额不能大于0
            if (bill.getBillProperty() == -1 && bill.getDeduction().compareTo(BigDecimal.ZERO) > 0) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]为负数单据，差额不允许大于0", "BillValidaterHelper_33", "imc-sim-service"), bill.getBillNo()));
            }
            // 单据金额为正数，扣除额不能小于0
            else if (bill.getBillProperty() == 1 && bill.getDeduction().compareTo(BigDecimal.ZERO) < 0) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]为正数单据，差额不允许小于0", "BillValidaterHelper_34", "imc-sim-service"), bill.getBillNo()));
            }
            // 开票校验时扣除额不能大于发票金额
            if (validType == ValidTypeEnum.INVOICE && bill.getTotalAmount().abs().compareTo(bill.getDeduction().abs()) < 0) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]差额大于发票金额", "BillValidaterHelper_35", "imc-sim-service"), bill.getBillNo()));
            }
        }
        return null;
    }

}
