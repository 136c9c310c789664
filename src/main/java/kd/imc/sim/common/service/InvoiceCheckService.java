/*
 * Validates invoice data before issue through static checks of two styles. checkBaseParams and
 * checkParams return the first error message, or "" on success, and leave the reaction to the
 * caller. The other checks throw MsgException or KDBizException at the first failure. checkNull
 * and checkLen are shared guards, and error() prefixes messages with the bill number through a
 * localized template. checkParams runs checkBaseParams first, so header errors are reported before
 * line errors.
 */
package kd.imc.sim.common.service;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.BillDeductionItemVo;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.InvoiceValidHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.BaseInvoice;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;

/**
 * 发票开具前的参数校验：必填、长度、数电特定业务、差额征税抵扣凭证、机动车明细、收票人联系方式
 */
public class InvoiceCheckService {

    private static final String MODULE = "imc-sim-common";

    private InvoiceCheckService() {
    }

    /** 单据错误提示模板：单据编号、错误信息 */
    public static String BILL_ERROR_TEMPLATE() {
        return ResManager.loadKDString("单据编号[%1$s]：%2$s", "InvoiceCheckService_0", MODULE);
    }

    /** 为空时抛出 msg */
    public static void checkNull(Object value, String msg) {
        // Tests the toString text with isBlank, so a whitespace-only string such as "  " counts as
        // empty and throws.
        if (value == null || StringUtils.isBlank(value.toString())) {
            throw new MsgException(msg);
        }
    }

    /** 超过 maxLen 个字符时抛出 msg */
    public static void checkLen(Object value, int maxLen, String msg) {
        // A null value passes. The length is the character count of toString, so "12345" with
        // maxLen 4 throws.
        if (value != null && value.toString().length() > maxLen) {
            throw new MsgException(msg);
        }
    }

    /** 是否为 yyyy-MM 格式的年月 */
    public static boolean isValidDateFormat(String date) {
        // The regex requires the whole text to be four digits, a dash and two digits. It is needed
        // because parse alone would accept a matching prefix followed by extra text.
        if (StringUtils.isBlank(date) || !date.matches("^\\d{4}-\\d{2}$")) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
        // Non-lenient parsing rejects month 13 or 00 instead of rolling it into another year. Such
        // input returns false.
        format.setLenient(false);
        try {
            format.parse(date);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    /** 购买方手机号：填写时须为手机号 */
    public static void checkMobile(String phone) {
        // A blank phone is skipped, so the field is optional; only a non-blank value must pass
        // isMobile.
        if (StringUtils.isNotBlank(phone) && !InvoiceValidHelper.isMobile(phone)) {
            throw new KDBizException(String.format(ResManager.loadKDString("购买方手机号[%s]格式不正确", "InvoiceCheckService_1", MODULE), phone));
        }
    }

    /** 购买方邮箱：最多 3 个，以分号分隔，每个须为邮箱 */
    public static void checkBuyerEmail(String email) {
        if (StringUtils.isBlank(email)) {
            return;
        }
        // split drops trailing empty strings, so three addresses followed by a final semicolon
        // still count as three. An empty entry between two semicolons is kept and passed to
        // isEmail.
        String[] mails = email.split(";");
        // Four or more entries throw before any single address is checked.
        if (mails.length > 3) {
            throw new KDBizException(ResManager.loadKDString("购买方邮箱最多支持3个", "InvoiceCheckService_2", MODULE));
        }
        for (String mail : mails) {
            if (!RegexUtil.isEmail(mail)) {
                throw new KDBizException(String.format(ResManager.loadKDString("购买方邮箱[%s]格式不正确", "InvoiceCheckService_3", MODULE), mail));
            }
        }
    }

    /**
     * 发票头必填项
     *
     * @param isCheckDevice 是否校验开票设备（税控发票）
     * @return 错误信息，通过时为空串
     */
    public static String checkBaseParams(DynamicObject invoice, boolean isCheckDevice) {
        // The checks run in a fixed order: invoice type, seller tax number, buyer name, then
        // device. Only the first blank field is reported.
        String invoiceType = invoice.getString("invoicetype");
        if (StringUtils.isBlank(invoiceType)) {
            return ResManager.loadKDString("发票种类不能为空", "InvoiceCheckService_4", MODULE);
        }
        if (StringUtils.isBlank(invoice.getString("salertaxno"))) {
            return ResManager.loadKDString("销方纳税人识别号不能为空", "InvoiceCheckService_5", MODULE);
        }
        if (StringUtils.isBlank(invoice.getString("buyername"))) {
            return ResManager.loadKDString("购方名称不能为空", "InvoiceCheckService_6", MODULE);
        }
        // jqbh is required only when isCheckDevice is set, the type is not all-electronic and
        // iselepaper is not an electronic-paper flag.
        if (isCheckDevice && !InvoiceUtils.isAllEInvoice(invoiceType)
                && !AllEleAuthHelper.isElePaper(invoice.getString("iselepaper"))
                && StringUtils.isBlank(invoice.getString("jqbh"))) {
            return ResManager.loadKDString("开票设备不能为空", "InvoiceCheckService_7", MODULE);
        }
        return "";
    }

    /**
     * 发票头及明细校验
     *
     * @return 错误信息，通过时为空串
     */
    public static String checkParams(DynamicObject invoice, boolean isCheckDevice) {
        String error = checkBaseParams(invoice, isCheckDevice);
        if (StringUtils.isNotEmpty(error)) {
            return error;
        }
        // An empty item collection is reported before any line check. The loop stops at the first
        // bad line and reports a 1-based line number (i + 1).
        List<DynamicObject> items = invoice.getDynamicObjectCollection("items");
        if (items.isEmpty()) {
            return ResManager.loadKDString("发票明细不能为空", "InvoiceCheckService_8", MODULE);
        }
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            if (StringUtils.isBlank(item.getString("goodsname"))) {
                return String.format(ResManager.loadKDString("第%s行明细商品名称不能为空", "InvoiceCheckService_9", MODULE), i + 1);
            }
            if (StringUtils.isBlank(item.getString("taxrate"))) {
                return String.format(ResManager.loadKDString("第%s行明细税率不能为空", "InvoiceCheckService_10", MODULE), i + 1);
            }
        }
        return "";
    }

    /**
     * 机动车发票的商品行：单位须为“辆”，数量须为正整数，单价必填
     *
     * @param lineProperty 行性质（2 正常商品行）
     * @param lineNum      行号
     */
    public static void checkVehicleItem(String specialType, String invoiceType, String lineProperty, int lineNum,
                                        String num, String price, String unit) {
        // The line counts as a vehicle line when the type is an all-electronic vehicle type, the
        // paper vehicle type, or when the special type is E07.
        boolean vehicle = InvoiceUtils.isAllEVehicleInv(invoiceType)
                || InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode().equals(invoiceType) || "E07".equals(specialType);
        // Non-vehicle invoices, and vehicle lines whose property is not "2", return without any
        // check.
        if (!vehicle || !"2".equals(lineProperty)) {
            return;
        }
        if (!"辆".equals(unit)) {
            throw new KDBizException(String.format(ResManager.loadKDString("机动车发票第%s行明细单位必须为：辆", "InvoiceCheckService_11", MODULE), lineNum));
        }
        // stripTrailingZeros and toPlainString turn "2.00" into "2" before RegexUtil checks it, so
        // whole quantities stored with decimals still pass. "2.5" stays "2.5".
        if (StringUtils.isBlank(num) || !RegexUtil.isIntegerLargeZero(new BigDecimal(num).stripTrailingZeros().toPlainString())) {
            throw new KDBizException(String.format(ResManager.loadKDString("机动车发票第%s行明细数量必须为正整数", "InvoiceCheckService_12", MODULE), lineNum));
        }
        if (StringUtils.isBlank(price)) {
            throw new KDBizException(String.format(ResManager.loadKDString("机动车发票第%s行明细单价不能为空", "InvoiceCheckService_13", MODULE), lineNum));
        }
    }

    /**
     * 数电特定业务信息：建筑服务（E03）、货物运输（E04）、不动产销售（E05）、不动产经营租赁（E06）
     */
    public static void checkEleSpecialType(BaseInvoice invoice) {
        // Only E03, E04, E05 and E06 have required fields here; any other special type, or none,
        // passes unchecked. Each branch throws MsgException at the first missing field.
        String specialType = invoice.getSpecialtype();
        String billNo = invoice.getBillno();
        if ("E03".equals(specialType)) {
            checkNull(invoice.getDetailaddress(), error(billNo, ResManager.loadKDString("建筑服务发生地详细地址不能为空", "InvoiceCheckService_14", MODULE)));
            checkNull(invoice.getBuildingname(), error(billNo, ResManager.loadKDString("建筑项目名称不能为空", "InvoiceCheckService_15", MODULE)));
            checkNull(invoice.getCrosscitysign(), error(billNo, ResManager.loadKDString("跨地（市）标志不能为空", "InvoiceCheckService_16", MODULE)));
        } else if ("E04".equals(specialType)) {
            if (invoice.getFreightItems() == null || invoice.getFreightItems().isEmpty()) {
                throw new MsgException(error(billNo, ResManager.loadKDString("货物运输信息不能为空", "InvoiceCheckService_17", MODULE)));
            }
        } else if ("E05".equals(specialType)) {
            checkNull(invoice.getDetailaddress(), error(billNo, ResManager.loadKDString("不动产详细地址不能为空", "InvoiceCheckService_18", MODULE)));
            checkNull(invoice.getAreaunit(), error(billNo, ResManager.loadKDString("面积单位不能为空", "InvoiceCheckService_19", MODULE)));
        } else if ("E06".equals(specialType)) {
            checkNull(invoice.getDetailaddress(), error(billNo, ResManager.loadKDString("不动产详细地址不能为空", "InvoiceCheckService_18", MODULE)));
            checkNull(invoice.getAreaunit(), error(billNo, ResManager.loadKDString("面积单位不能为空", "InvoiceCheckService_19", MODULE)));
            String start = invoice.getStartleasedate();
            String end = invoice.getEndleasedate();
            checkNull(start, error(billNo, ResManager.loadKDString("租赁期起不能为空", "InvoiceCheckService_20", MODULE)));
            checkNull(end, error(billNo, ResManager.loadKDString("租赁期止不能为空", "InvoiceCheckService_21", MODULE)));
            // The checkNull calls above ensure both values are non-null before this comparison.
            // compareTo is lexicographic, so it orders the dates correctly only when both use the
            // same zero-padded pattern, such as yyyy-MM-dd.
            if (start.compareTo(end) > 0) {
                throw new MsgException(error(billNo, ResManager.loadKDString("租赁期起不能晚于租赁期止", "InvoiceCheckService_22", MODULE)));
            }
        }
    }

    /**
     * 数电差额征税-差额开票（02）的扣除额与抵扣凭证
     *
     * @param autoInvoice 是否自动开票（自动开票时正数发票必须有抵扣凭证）
     */
    public static void checkEleDeduction(BaseInvoice invoice, boolean autoInvoice) {
        // Only taxedtype "02" is validated; every other method returns at once.
        if (!TaxedTypeEnum.all_e_deduction.getValue().equals(invoice.getTaxedtype())) {
            return;
        }
        String billNo = invoice.getBillno();
        // Null header amounts are treated as zero, so the later comparisons never see null.
        BigDecimal invoiceAmount = invoice.getInvoiceamount() == null ? BigDecimal.ZERO : invoice.getInvoiceamount();
        BigDecimal deduction = invoice.getDeduction() == null ? BigDecimal.ZERO : invoice.getDeduction();
        List<BillDeductionItemVo> items = invoice.getDeductionItems();
        // Missing vouchers are accepted unless this is automatic invoicing of a positive invoice.
        // Red, zero and manually issued invoices skip to the final amount check.
        if (items == null || items.isEmpty()) {
            if (autoInvoice && invoiceAmount.signum() > 0) {
                throw new MsgException(error(billNo, ResManager.loadKDString("差额征税-差额开票抵扣凭证不能为空", "InvoiceCheckService_23", MODULE)));
            }
        } else {
            BigDecimal sum = BigDecimal.ZERO;
            for (int i = 0; i < items.size(); i++) {
                BillDeductionItemVo item = items.get(i);
                int line = i + 1;
                // Every voucher needs a type. "01" also needs an electronic invoice number, and
                // "02" or "03" need a code and a number. Other types need neither.
                checkNull(item.getEvidenceType(), error(billNo, String.format(ResManager.loadKDString("第%s行抵扣凭证类型不能为空", "InvoiceCheckService_24", MODULE), line)));
                if ("01".equals(item.getEvidenceType())) {
                    checkNull(item.getEtaxInvoiceNo(), error(billNo, String.format(ResManager.loadKDString("第%s行数电发票号码不能为空", "InvoiceCheckService_25", MODULE), line)));
                } else if ("02".equals(item.getEvidenceType()) || "03".equals(item.getEvidenceType())) {
                    checkNull(item.getInvoiceCode(), error(billNo, String.format(ResManager.loadKDString("第%s行发票代码不能为空", "InvoiceCheckService_26", MODULE), line)));
                    checkNull(item.getInvoiceNo(), error(billNo, String.format(ResManager.loadKDString("第%s行发票号码不能为空", "InvoiceCheckService_27", MODULE), line)));
                }
                BigDecimal evidenceAmount = item.getEvidenceAmount() == null ? BigDecimal.ZERO : item.getEvidenceAmount();
                BigDecimal itemDeduction = item.getDeduction() == null ? BigDecimal.ZERO : item.getDeduction();
                // A line's deduction may not exceed its voucher amount; null values count as zero.
                // For example, a deduction of 120 against an amount of 100 throws.
                if (itemDeduction.compareTo(evidenceAmount) > 0) {
                    throw new MsgException(error(billNo, String.format(ResManager.loadKDString("第%s行本次扣除金额不能大于凭证合计金额", "InvoiceCheckService_28", MODULE), line)));
                }
                sum = sum.add(itemDeduction);
            }
            // compareTo ignores scale, so 100 and 100.00 match. With a header deduction of 100,
            // lines of 60 and 40 pass, but 60 and 30 throw.
            if (sum.compareTo(deduction) != 0) {
                throw new MsgException(error(billNo, ResManager.loadKDString("扣除额与抵扣凭证本次扣除金额合计不一致", "InvoiceCheckService_29", MODULE)));
            }
        }
        // Magnitudes are compared so red invoices work too. An amount of -500 with a deduction of
        // -100 passes, while a deduction of 600 against an amount of 500 throws. This check also
        // runs when no vouchers were given.
        if (deduction.abs().compareTo(invoiceAmount.abs()) > 0) {
            throw new MsgException(error(billNo, ResManager.loadKDString("扣除额不能大于发票金额", "InvoiceCheckService_30", MODULE)));
        }
    }

    /**
     * Fills the template with the bill number first and the message second.
     */
    private static String error(String billNo, String msg) {
        return String.format(BILL_ERROR_TEMPLATE(), billNo, msg);
    }
}
