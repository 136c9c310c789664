/*
 * Checks each invoice line's stated tax against a tax recomputed from the line amount and rate,
 * and rejects the invoice when a single line or the sum of all lines drifts too far.
 * checkTailDifference runs checkItems first. checkItems stops at the first row whose rounded
 * absolute difference exceeds 0.06; otherwise it stores the sum of all row differences in the
 * result. Only a successful row pass reaches checkTotal, which fails the same TailCheckResult when
 * that sum is above 1.27.
 */
package kd.imc.sim.formplugin.issuing.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.model.TailCheckResult;

public class TailDifferenceHelper {

    /**
     * 校验尾差
     * @param plugin 插件
     * @param invoiceItems 发票明细
     */
    public static TailCheckResult checkTailDifference(AbstractFormPlugin plugin, JSONArray invoiceItems) {
        // 校验每一行
        TailCheckResult tailCheckResult = checkItems(invoiceItems);
        // Returning early here means checkTotal only ever sees a result whose
        // rowTailDifferenceTotal has been set.
        if (!tailCheckResult.isCheckSuccess()) {
            return tailCheckResult;
        }
        // 校验合计
        return checkTotal(tailCheckResult);
    }

    private static TailCheckResult checkItems(JSONArray invoiceItems) {
        TailCheckResult tailCheckResult = new TailCheckResult();
        BigDecimal itemTaxTotalDifference = BigDecimal.ZERO;
        for (int i = 0; i < invoiceItems.size(); i++) {
            JSONObject itemObj = invoiceItems.getJSONObject(i);
            // 扣除额
            String kce = itemObj.getString("kce");
            // 行金额
            String xmje = itemObj.getString("xmje");
            // xmje must be a numeric string; new BigDecimal throws on null or non-numeric text,
            // and the exception propagates out of the check.
            BigDecimal amount = new BigDecimal(xmje);
            // 扣除额不为空且行金额大于0时，行金额=原行金额-扣除额
            if (StringUtils.isNotBlank(kce) && amount.compareTo(BigDecimal.ZERO) > 0) {
                // The kce subtraction applies only to positive amounts, so zero or negative line
                // amounts are taxed on their full value.
                amount = amount.subtract(new BigDecimal(kce));
            }
            // 税额
            String se = itemObj.getString("se");
            // 税率
            String taxRate = itemObj.getString("slText");
            // 如果税率不为数字则为0
            if (null == taxRate || taxRate.startsWith("0.00")) {
                // A null rate, or a rate text beginning with "0.00", is treated as zero, so that
                // line's recomputed tax is 0.00.
                taxRate = "0";
            }
            BigDecimal editTax = new BigDecimal(se);
            // 开票系统计算行税额
            BigDecimal orginalTaxRate = calculateOriginalTax("0", amount, taxRate);

            // 计算误差
            BigDecimal subtract = orginalTaxRate.subtract(editTax);
            // 计算行尾差
            BigDecimal abs = subtract.abs().setScale(2, BigDecimal.ROUND_HALF_UP);
            itemTaxTotalDifference = itemTaxTotalDifference.add(abs);
            // 单行尾差不能超过0.06
            if (abs.compareTo(new BigDecimal("0.06")) > 0) {
                // rowIndex is zero-based, while the message shows the one-based row number i + 1.
                tailCheckResult.setRowIndex(i);
                tailCheckResult.setFailDescription(String.format(ResManager.loadKDString("发票数据不合法[第%s行，税额误差大于0.06]", "TailDifferenceHelper_0", "imc-sim-service", new Object[0]), i + 1));
                tailCheckResult.setCheckSuccess(Boolean.FALSE);
                return tailCheckResult;
            }
        }
        tailCheckResult.setRowTailDifferenceTotal(itemTaxTotalDifference);
        tailCheckResult.setCheckSuccess(Boolean.TRUE);
        return tailCheckResult;
    }

    private static BigDecimal calculateOriginalTax(String hsbz, BigDecimal amount, String taxRate) {
        BigDecimal rateDecimalValue = new BigDecimal(taxRate);
        if ("1".equals(hsbz)) {
            // Treats amount as tax-inclusive: it divides by (1 + rate) at 8 places, then
            // multiplies by the rate. For example, 113 at 0.13 gives 100.00000000, then 13.00.
            return amount.divide(BigDecimal.ONE.add(rateDecimalValue), 8, BigDecimal.ROUND_HALF_UP)
                    .multiply(rateDecimalValue).setScale(2, BigDecimal.ROUND_HALF_UP);
        } else {
            return amount.multiply(rateDecimalValue).setScale(2, BigDecimal.ROUND_HALF_UP);
        }
    }

    private static TailCheckResult checkTotal(TailCheckResult itemCheckResult) {
        // The comparison is inclusive, so a total of exactly 1.27 still passes.
        boolean totalCheck = new BigDecimal("1.27").compareTo(itemCheckResult.getRowTailDifferenceTotal()) >= 0;
        if (totalCheck) {
            return itemCheckResult;
        }
        itemCheckResult.setCheckSuccess(Boolean.FALSE);
        itemCheckResult.setFailDescription(ResManager.loadKDString("发票数据不合法[合计税额误差大于1.27]", "TailDifferenceHelper_1", "imc-sim-service", new Object[0]));
        return itemCheckResult;
    }
}
