/*
 * Links source-bill details to invoice details when bills were first merged and the merged bill
 * was then split. mergeRelation indexes the split relations by merged-detail id and by merged-bill
 * id. It then walks each merge relation and spreads its amount, tax, quantity and tax deviation
 * over the matching invoice details. Rounded shares go to all but the last invoice detail, and the
 * last one takes what is left, so the totals are kept exactly. link builds every output relation,
 * while ratio, share and nvl do the null-tolerant proportional arithmetic.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.imc.bdm.common.dto.BillRelationDTO;

/**
 * 单据与发票的关系
 */
public class BillInvoiceRelationHelper {

    /**
     * 合并关系（原单明细 -> 合并单明细）与拆分关系（合并单明细 -> 发票明细）连成原单明细 -> 发票明细。
     * 合并单明细拆到多张发票时，原单明细的金额、数量、税额按各发票明细的金额、数量、税额占比分摊（税差随金额），最后一张取余数；
     * 没有对应发票明细的原单明细（如零金额行）关联到该合并单拆出的第一张发票。
     *
     * @param mergeRelations 合并关系
     * @param splitRelations 拆分关系
     * @return 原单明细与发票明细的关系
     */
    public static List<BillRelationDTO> mergeRelation(List<BillRelationDTO> mergeRelations, List<BillRelationDTO> splitRelations) {
        // Keyed by the split's source detail, which is the merged-bill detail id; most merged
        // details split into one or two invoice lines, hence the small initial list size.
        Map<Long, List<BillRelationDTO>> splitByDetail = new HashMap<>(splitRelations.size());
        Map<Long, BillRelationDTO> firstByBill = new HashMap<>(splitRelations.size());
        for (BillRelationDTO split : splitRelations) {
            splitByDetail.computeIfAbsent(split.getsDetailId(), k -> new ArrayList<>(2)).add(split);
            // putIfAbsent keeps the first split relation seen for each merged bill, in the input
            // list order; it is the fallback target for merged details with no invoice line.
            firstByBill.putIfAbsent(split.getsBillId(), split);
        }
        List<BillRelationDTO> relations = new ArrayList<>(Math.max(mergeRelations.size(), splitRelations.size()));
        for (BillRelationDTO merge : mergeRelations) {
            List<BillRelationDTO> splits = splitByDetail.get(merge.gettDetailId());
            if (splits == null) {
                BillRelationDTO first = firstByBill.get(merge.gettBillId());
                if (first != null) {
                    // Detail id 0 marks a link to the invoice as a whole rather than to one of its
                    // lines; the merge values are copied unchanged, with no proration.
                    relations.add(link(merge, first, 0L, merge.getAmount(), merge.getTax(), merge.getNum(), merge.getTaxDeviation()));
                }
                continue;
            }
            BigDecimal splitAmount = BigDecimal.ZERO;
            BigDecimal splitTax = BigDecimal.ZERO;
            BigDecimal splitNum = BigDecimal.ZERO;
            for (BillRelationDTO split : splits) {
                splitAmount = splitAmount.add(nvl(split.getAmount()));
                splitTax = splitTax.add(nvl(split.getTax()));
                splitNum = splitNum.add(nvl(split.getNum()));
            }
            BigDecimal amount = nvl(merge.getAmount());
            BigDecimal tax = nvl(merge.getTax());
            BigDecimal num = nvl(merge.getNum());
            BigDecimal taxDeviation = nvl(merge.getTaxDeviation());
            // Remainder method: for example, a merge amount of 100.00 over splits of 30 and 70
            // gives ratio 0.3, so the first share is 30.00 and the last takes 100.00 - 30.00 =
            // 70.00, even when rounding leaves odd cents.
            for (int i = 0; i < splits.size(); i++) {
                BillRelationDTO split = splits.get(i);
                if (i == splits.size() - 1) {
                    relations.add(link(merge, split, split.gettDetailId(), amount, tax, num, taxDeviation));
                    break;
                }
                // The amount ratio is reused for tax deviation below, while tax and quantity use
                // their own ratios; quantity keeps 10 decimals against 2 for money.
                BigDecimal ratio = ratio(split.getAmount(), splitAmount);
                BillRelationDTO relation = link(merge, split, split.gettDetailId(),
                        share(merge.getAmount(), ratio, 2), share(merge.getTax(), ratio(split.getTax(), splitTax), 2),
                        share(merge.getNum(), ratio(split.getNum(), splitNum), 10), share(merge.getTaxDeviation(), ratio, 2));
                amount = amount.subtract(relation.getAmount());
                tax = tax.subtract(relation.getTax());
                num = num.subtract(relation.getNum());
                taxDeviation = taxDeviation.subtract(relation.getTaxDeviation());
                relations.add(relation);
            }
        }
        return relations;
    }

    /**
     * 以合并关系的源（原单明细）和拆分关系的目标（发票明细）生成关系
     */
    private static BillRelationDTO link(BillRelationDTO merge, BillRelationDTO split, Long tDetailId, BigDecimal amount,
                                        BigDecimal tax, BigDecimal num, BigDecimal taxDeviation) {
        // A JSON round trip yields a separate object carrying all of the merge relation's
        // source-side fields, so the setters below leave the input untouched.
        BillRelationDTO relation = JSON.parseObject(JSON.toJSONString(merge), BillRelationDTO.class);
        relation.settBillId(split.gettBillId());
        relation.settBillNo(split.gettBillNo());
        relation.settDetailId(tDetailId);
        relation.settTable(split.gettTable());
        relation.setPushType(split.getPushType());
        relation.setAmount(amount);
        relation.setTax(tax);
        relation.setNum(num);
        relation.setTaxDeviation(taxDeviation);
        return relation;
    }

    private static BigDecimal ratio(BigDecimal part, BigDecimal total) {
        // With a zero total, every non-last split gets a zero share and the last split receives
        // the whole value through the remainder.
        return total.signum() == 0 ? BigDecimal.ZERO : nvl(part).divide(total, 20, RoundingMode.HALF_UP);
    }

    private static BigDecimal share(BigDecimal value, BigDecimal ratio, int scale) {
        return nvl(value).multiply(ratio).setScale(scale, RoundingMode.HALF_UP);
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
