/*
 * Splits each bill's detail lines into invoices that respect a limit on tax-exclusive amount and a
 * limit on line count. doSMSER calls splitBill for each bill and records an outcome. splitBill
 * turns the details into Line objects; group joins discount lines and offsets negative ones, pack
 * fills invoices in order, and toInvoice totals each invoice. Line.cut is the only way amounts
 * move: it splits a line into a piece and a remainder, so the pieces of one detail always add up
 * to the original. group and cutGroup change groups in place, so grouping must come before
 * packing.
 */
package kd.imc.sim.split;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.imc.sim.split.dto.BillDealResultDto;
import kd.imc.sim.split.dto.BillDetailDto;
import kd.imc.sim.split.dto.BillDetailIdDto;
import kd.imc.sim.split.dto.BillSubjectDto;
import kd.imc.sim.split.dto.InvoiceDetailDto;
import kd.imc.sim.split.dto.InvoiceSubjectDto;
import kd.imc.sim.split.dto.SmsRequestDto;
import kd.imc.sim.split.dto.SmsResultDto;

import org.apache.commons.lang3.StringUtils;

/**
 * 拆票引擎：把单据明细按单张发票限额（不含税金额）、最大明细行数拆成多张发票
 * 1. 折扣行（行性质4）与它前面 disRows 行被折扣行成为一组，一组始终开在同一张发票上；
 * 2. 正数单据中的负数行按税率相同的正数行依次冲抵，冲抵部分作为折扣行跟在被冲抵行后，不够冲抵时报错；
 * 3. 按顺序装票：当前发票放得下就放入，放不下另起一张；一组本身超过限额时按金额比例拆开，先填满当前发票；
 * 4. 汇总每张发票的金额、税额，生成清单标志和备注。
 */
public class SMSERN {

    /**
     * Line-property code of a discount line; offset also stamps this code on the pieces it cuts
     * from negative lines.
     */
    private static final int DISCOUNT = 4;

    /**
     * Failed bills do not clear success on the whole result, so callers read bdrList or compare
     * doSucc with totals; only IllegalStateException is caught for a single bill.
     */
    public SmsResultDto doSMSER(SmsRequestDto request) {
        SmsResultDto result = new SmsResultDto();
        result.setBdrList(new ArrayList<>());
        result.setInvoiceSList(new ArrayList<>());
        // With no bills, success stays false and both lists stay empty.
        if (request.getBillSList() == null || request.getBillSList().isEmpty()) {
            result.setErrorMsg(ResManager.loadKDString("待拆分单据为空", "SMSERN_0", "imc-sim-service"));
            return result;
        }
        result.setSuccess(true);
        result.setTotals(request.getBillSList().size());
        for (BillSubjectDto bill : request.getBillSList()) {
            BillDealResultDto deal = new BillDealResultDto();
            try {
                // Invoices of all bills go into one flat list in bill order; a bill that throws
                // adds none.
                result.getInvoiceSList().addAll(splitBill(bill, request));
                deal.setSuccess(true);
                result.setDoSucc(result.getDoSucc() + 1);
            } catch (IllegalStateException e) {
                deal.setErrorMsg(e.getMessage());
            }
            // bdrList gets one entry per bill in input order, with no bill number attached.
            result.getBdrList().add(deal);
        }
        return result;
    }

    private List<InvoiceSubjectDto> splitBill(BillSubjectDto bill, SmsRequestDto request) {
        List<BillDetailDto> details = bill.getBillDList();
        if (details.isEmpty()) {
            throw new IllegalStateException(String.format(ResManager.loadKDString("单据%s没有可拆分的明细", "SMSERN_1", "imc-sim-service"), bill.getBillNO()));
        }
        List<Line> lines = new ArrayList<>(details.size());
        for (BillDetailDto detail : details) {
            lines.add(new Line(detail));
        }
        // A missing, zero or negative limit becomes null, which pack treats as no amount limit.
        BigDecimal limit = request.getLimitAmount() == null || request.getLimitAmount().signum() <= 0 ? null : request.getLimitAmount();
        // A positive maxLines from the request wins; otherwise invoice kinds 51 and 52 get 100
        // lines and every other kind 2000.
        int maxLines = request.getMaxLines() > 0 ? request.getMaxLines() : (bill.getInvKind() == 51 || bill.getInvKind() == 52 ? 100 : 2000);
        List<List<Line>> invoices = pack(group(lines), limit, maxLines);
        List<InvoiceSubjectDto> result = new ArrayList<>(invoices.size());
        for (List<Line> invoiceLines : invoices) {
            // multiple is true for every invoice of a bill split into more than one.
            result.add(toInvoice(invoiceLines, invoices.size() > 1, request.getRemarkRule()));
        }
        return result;
    }

    /**
     * 分组：折扣行并入被折扣行所在组；正数单据的负数行按税率冲抵到正数行的组
     */
    private List<List<Line>> group(List<Line> lines) {
        // Negative lines are held back for offsetting only when the bill total is positive; in a
        // zero or negative bill they form their own groups.
        BigDecimal total = sum(lines);
        List<List<Line>> groups = new ArrayList<>();
        List<Line> negatives = new ArrayList<>();
        for (Line line : lines) {
            // A discount line that comes before any group falls through to the other branches.
            if (line.lineProperty == DISCOUNT && !groups.isEmpty()) {
                // disRows n merges the last n groups into one before the discount joins it; groups
                // [A],[B],[C] with disRows 2 and discount D become [A],[B,C,D]. A value of 0 or 1
                // merges nothing.
                for (int rows = line.src.getDisRows(); rows > 1 && groups.size() > 1; rows--) {
                    groups.get(groups.size() - 2).addAll(groups.remove(groups.size() - 1));
                }
                groups.get(groups.size() - 1).add(line);
            } else if (total.signum() > 0 && line.amount.signum() < 0) {
                negatives.add(line);
            } else {
                List<Line> group = new ArrayList<>();
                group.add(line);
                groups.add(group);
            }
        }
        // Negatives are offset in their original order, each against the groups from the first one
        // onward.
        for (Line negative : negatives) {
            offset(negative, groups);
        }
        return groups;
    }

    /**
     * 按顺序装票：放得下就放入当前发票，放不下另起一张；一组本身超过限额时切出填满当前发票的部分，剩余部分继续装票
     */
    private List<List<Line>> pack(List<List<Line>> groups, BigDecimal limit, int maxLines) {
        List<List<Line>> invoices = new ArrayList<>();
        List<Line> cur = new ArrayList<>();
        for (List<Line> group : groups) {
            while (group != null) {
                // Room is measured on absolute sums, so an invoice with a negative total uses the
                // limit the same way.
                BigDecimal room = limit == null ? null : limit.subtract(sum(cur).abs());
                BigDecimal groupAmount = sum(group).abs();
                // An empty invoice always has line room, so a group with more lines than maxLines
                // is still placed whole; line counts never cause a cut.
                boolean lineRoom = cur.isEmpty() || cur.size() + group.size() <= maxLines;
                if (lineRoom && (room == null || groupAmount.compareTo(room) <= 0)) {
                    cur.addAll(group);
                    group = null;
                    continue;
                }
                // A group is cut only when the invoice is empty, which means the group alone
                // exceeds the limit, or when the group exceeds the limit and the current invoice
                // has line room and amount to spare. With limit 100 and groups 60, 70, 250 the
                // invoices are [60], [70, 30], [100], [100], [20].
                if (cur.isEmpty() || lineRoom && room.signum() > 0 && groupAmount.compareTo(limit) > 0) {
                    cur.addAll(cutGroup(group, room, groupAmount));
                }
                // The invoice is closed in either case; after a cut, the loop continues with the
                // remainder left in group.
                invoices.add(cur);
                cur = new ArrayList<>();
            }
        }
        if (!cur.isEmpty()) {
            invoices.add(cur);
        }
        return invoices;
    }

    /**
     * 负数行冲抵：依次用税率相同、金额为正的组冲抵，冲抵部分作为折扣行加入该组
     */
    private void offset(Line negative, List<List<Line>> groups) {
        for (List<Line> group : groups) {
            if (negative.amount.signum() == 0) {
                return;
            }
            BigDecimal groupAmount = sum(group);
            // Only the rate of the group's first line is compared; groups whose sum is zero or
            // negative, including fully offset ones, are skipped.
            if (groupAmount.signum() <= 0 || !sameRate(group.get(0).src.getTaxRate(), negative.src.getTaxRate())) {
                continue;
            }
            // The piece offsets the smaller of the group sum and what is left of the negative: a
            // -80 line against same-rate groups of 50 and 100 gives pieces -50 and -30, leaving
            // sums of 0 and 70.
            Line piece = negative.cut(groupAmount.min(negative.amount.negate()).negate());
            piece.lineProperty = DISCOUNT;
            group.add(piece);
        }
        // Any amount left after every group has been tried fails the whole bill.
        if (negative.amount.signum() != 0) {
            throw new IllegalStateException(ResManager.loadKDString("负数行冲抵时必须税率一致才允许冲抵。与负数行税率相同的商品明细金额不够冲抵，请调整冲抵金额", "SMSERN_2", "imc-sim-service"));
        }
    }

    /**
     * Rates are compared by value, so 0.13 equals 0.130; a null rate matches only another null.
     */
    private static boolean sameRate(BigDecimal rate1, BigDecimal rate2) {
        return rate1 == null || rate2 == null ? Objects.equals(rate1, rate2) : rate1.compareTo(rate2) == 0;
    }

    /**
     * 按 room/组金额 的比例切出组内每一行，切出部分合计金额正好为 room（首行承担尾差），组内留下剩余部分
     */
    private List<Line> cutGroup(List<Line> group, BigDecimal room, BigDecimal groupAmount) {
        // The ratio uses the absolute group amount, so it is positive for negative groups too.
        BigDecimal ratio = room.divide(groupAmount, 20, RoundingMode.HALF_UP);
        // The part takes the sign of the group, so a negative group gives up -room.
        BigDecimal target = sum(group).signum() < 0 ? room.negate() : room;
        List<Line> part = new ArrayList<>(group.size());
        BigDecimal othersSum = BigDecimal.ZERO;
        // Lines after the first are cut by ratio and rounded to cents: group A 100, D -10 (sum 90)
        // with room 45 gives ratio 0.5, so D yields -5.00.
        for (int i = 1; i < group.size(); i++) {
            Line line = group.get(i);
            Line piece = line.cut(line.amount.multiply(ratio).setScale(2, RoundingMode.HALF_UP));
            othersSum = othersSum.add(piece.amount);
            part.add(piece);
        }
        // The first line takes target minus the others, absorbing rounding so the part totals
        // exactly target: A gives 45 - (-5.00) = 50. It is inserted first to keep line order.
        part.add(0, group.get(0).cut(target.subtract(othersSum)));
        return part;
    }

    /**
     * The invoice amount and tax are sums over its lines, so they equal the totals of its details.
     */
    private InvoiceSubjectDto toInvoice(List<Line> lines, boolean multiple, int remarkRule) {
        InvoiceSubjectDto invoice = new InvoiceSubjectDto();
        List<InvoiceDetailDto> details = new ArrayList<>(lines.size());
        BigDecimal tax = BigDecimal.ZERO;
        Set<String> notes = new LinkedHashSet<>();
        for (Line line : lines) {
            details.add(line.toDetail());
            tax = tax.add(line.tax);
            if (StringUtils.isNotBlank(line.src.getLineNote())) {
                notes.add(line.src.getLineNote());
            }
        }
        invoice.setInvoiceDetailList(details);
        invoice.setAmounts(sum(lines));
        invoice.setTaxAmt(tax);
        // More than eight lines sets the list flag to 1.
        invoice.setListFlag(lines.size() > 8 ? "1" : "0");
        invoice.setOneUnchange(multiple);
        // Notes are the distinct non-blank line notes in first-seen order, joined by commas; any
        // remarkRule other than 1 gives an empty note.
        invoice.setInvoiceNote(remarkRule == 1 ? String.join(",", notes) : "");
        return invoice;
    }

    private static BigDecimal sum(List<Line> lines) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Line line : lines) {
            sum = sum.add(line.amount);
        }
        return sum;
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * 单据明细（或其拆出的一部分）：不含税金额、税额、数量
     */
    private static class Line {
        /**
         * All pieces cut from one detail share this source, so their identifiers, names and rate
         * are the same.
         */
        private final BillDetailDto src;
        /**
         * Copied from the source, but set to 4 on pieces made by offset.
         */
        private int lineProperty;
        /**
         * Tax-exclusive amount still held by this line.
         */
        private BigDecimal amount;
        private BigDecimal tax;
        private BigDecimal num;

        Line(BillDetailDto src) {
            this.src = src;
            this.lineProperty = src.getLineProperty();
            this.tax = nvl(src.getTaxAmt());
            // For tax-inclusive details, amounts is the total with tax, so tax is subtracted: 113
            // with tax 13 gives 100.
            this.amount = src.getIncludeTax() == 1 ? nvl(src.getAmounts()).subtract(tax) : nvl(src.getAmounts());
            this.num = nvl(src.getAmts());
        }

        /**
         * Leaves amount, tax and num null; cut sets them right after.
         */
        private Line(Line line) {
            this.src = line.src;
            this.lineProperty = line.lineProperty;
        }

        /**
         * 切出金额为 part 的部分，税额、数量按金额比例分摊，本行留下剩余部分
         */
        Line cut(BigDecimal part) {
            Line piece = new Line(this);
            // Taking the whole amount moves tax and quantity as they are, with no rounding, and
            // leaves zeros behind.
            if (part.compareTo(amount) == 0) {
                piece.amount = amount;
                piece.tax = tax;
                piece.num = num;
            } else {
                // Tax is prorated to 2 decimals and quantity to 10: cutting 30 from amount 100,
                // tax 13, quantity 4 gives 30, 3.90, 1.2000000000.
                BigDecimal ratio = part.divide(amount, 20, RoundingMode.HALF_UP);
                piece.amount = part;
                piece.tax = tax.multiply(ratio).setScale(2, RoundingMode.HALF_UP);
                piece.num = num.signum() == 0 ? num : num.multiply(ratio).setScale(10, RoundingMode.HALF_UP);
            }
            // The remainder is found by subtraction, so piece plus remainder equals the values
            // before the cut.
            amount = amount.subtract(piece.amount);
            tax = tax.subtract(piece.tax);
            num = num.subtract(piece.num);
            return piece;
        }

        InvoiceDetailDto toDetail() {
            InvoiceDetailDto detail = new InvoiceDetailDto();
            BillDetailIdDto id = new BillDetailIdDto();
            id.setBillNO(src.getBillNO());
            id.setBillDetailNO(src.getBillDetailNO());
            detail.setDetailIdSet(Collections.singleton(id));
            detail.setGoodsName(src.getGoodsName());
            detail.setGoodsCode(src.getGoodsCode());
            detail.setGoodsModel(src.getGoodsModel());
            detail.setGoodsUnit(src.getGoodsUnit());
            detail.setAmts(num);
            detail.setAmounts(amount);
            detail.setTaxAmt(tax);
            // 单价：来源单价按含税标志落在含税或不含税一侧，另一侧由金额除以数量得出
            boolean includeTax = src.getIncludeTax() == 1;
            detail.setPrice(includeTax ? price(amount) : src.getPrice());
            detail.setPriceIncTax(includeTax ? src.getPrice() : price(amount.add(tax)));
            detail.setTaxRate(src.getTaxRate() == null ? null : src.getTaxRate().toPlainString());
            detail.setIncludeTax(String.valueOf(src.getIncludeTax()));
            detail.setLineProperty(lineProperty);
            detail.setTaxPre(String.valueOf(src.getTaxPre()));
            detail.setTaxPreCon(src.getTaxPreCon());
            boolean zeroRate = src.getTaxRate() != null && src.getTaxRate().signum() == 0;
            // Zero-rate lines whose taxPre is not 1 get zeroTax 3; every other line gets an empty
            // string.
            detail.setZeroTax(zeroRate && src.getTaxPre() != 1 ? "3" : "");
            detail.setBy1(src.getBy1());
            return detail;
        }

        private BigDecimal price(BigDecimal total) {
            // With no quantity no unit price can be derived, so the price is null.
            if (num.signum() == 0) {
                return null;
            }
            BigDecimal price = total.divide(num, 8, RoundingMode.HALF_UP).stripTrailingZeros();
            // The price keeps at most 8 decimals with trailing zeros stripped, and a negative
            // scale is reset to 0: 200 / 2 gives 1E+2, returned as 100.
            return price.scale() < 0 ? price.setScale(0) : price;
        }
    }
}
