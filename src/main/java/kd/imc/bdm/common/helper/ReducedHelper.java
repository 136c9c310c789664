/*
 * Decides when an invoice line uses reduced taxation and computes its tax. Taxation style "1" or
 * "3" marks reduced levy. Only a simple-levy privilege or a 3% or 5% tax code qualifies. For
 * privileges in SPECIAL_POLICY, the tax comes from that policy's levy rate and reduced rate,
 * rounded half-up to two decimals.
 */
package kd.imc.bdm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.enums.AllEPrivilegeTypeEnum;

/**
 * 减按计征（征税方式1）及数电减按征税（征税方式3）的判断与税额计算。
 * 减按计征的税额 = 含税金额 / (1 + 征收率) * 减按税率
 */
public class ReducedHelper {

    /** 征税方式：减按计征 */
    private static final String TAXATION_REDUCED = "1";
    /** 征税方式：减按征税（数电） */
    private static final String TAXATION_REDUCED_ALL_E = "3";

    /** 需按减按公式计税的优惠政策：{征收率, 减按税率} */
    private static final Map<String, BigDecimal[]> SPECIAL_POLICY = new HashMap<>(2);

    /** 简易征收的征收率 */
    private static final BigDecimal SIMPLE_LEVY_3 = new BigDecimal("0.03");
    private static final BigDecimal SIMPLE_LEVY_5 = new BigDecimal("0.05");

    static {
        // Only T_10 is registered: levy rate 5%, reduced rate 1.5%.
        SPECIAL_POLICY.put(AllEPrivilegeTypeEnum.T_10.getName(), new BigDecimal[]{SIMPLE_LEVY_5, new BigDecimal("0.015")});
    }

    public static boolean isReduced(Object taxationStyle) {
        // Compared as a string, so both the String "1" and the number 1 match.
        return taxationStyle != null && TAXATION_REDUCED.equals(taxationStyle.toString());
    }

    public static boolean isReducedTaxAllE(Object taxationStyle) {
        return taxationStyle != null && TAXATION_REDUCED_ALL_E.equals(taxationStyle.toString());
    }

    /**
     * 优惠政策是否需按减按计征公式计算税额
     */
    public static boolean isSpecialCalc(Object policyContents) {
        return policyContents != null && SPECIAL_POLICY.containsKey(policyContents.toString());
    }

    /**
     * 开票项的优惠政策不是简易征收时，不能用于减按计征
     */
    public static boolean isPrivilegeTypeNotReduced(Object privilegeType) {
        // Null counts as not reduced; any other value passes only if its text contains 简易征收.
        return privilegeType == null || !privilegeType.toString().contains("简易征收");
    }

    /**
     * 税收分类编码的税率是简易征收的征收率（3%、5%）时才能用于减按计征
     */
    public static boolean isTaxRateCodeisReduced(DynamicObject taxRateCode) {
        String taxRate = taxRateCode.getString("taxrate");
        if (StringUtils.isBlank(taxRate)) {
            return false;
        }
        // compareTo ignores scale, so "0.030" and "0.03" both match.
        BigDecimal rate = new BigDecimal(taxRate.trim());
        return rate.compareTo(SIMPLE_LEVY_3) == 0 || rate.compareTo(SIMPLE_LEVY_5) == 0;
    }

    /**
     * 由含税金额计算减按计征税额
     */
    public static BigDecimal calcTaxWithTax(Object policyContents, BigDecimal taxAmount) {
        // Requires isSpecialCalc to be true for policyContents. For T_10: 105 × 0.015 / 1.05 =
        // 1.50.
        BigDecimal[] rates = SPECIAL_POLICY.get(String.valueOf(policyContents));
        return taxAmount.multiply(rates[1]).divide(BigDecimal.ONE.add(rates[0]), 2, RoundingMode.HALF_UP);
    }

    /**
     * 由不含税金额计算减按计征税额：不含税金额 = 含税金额 - 税额，
     * 故 税额 = 不含税金额 * 减按税率 / (1 + 征收率 - 减按税率)
     */
    public static BigDecimal calcTaxWithoutTax(Object policyContents, BigDecimal amount) {
        BigDecimal[] rates = SPECIAL_POLICY.get(String.valueOf(policyContents));
        // For T_10: 103.50 × 0.015 / (1 + 0.05 − 0.015) = 1.5525 / 1.035 = 1.50, the same tax as
        // the inclusive form gives for 105 = 103.50 + 1.50.
        return amount.multiply(rates[1])
                .divide(BigDecimal.ONE.add(rates[0]).subtract(rates[1]), 2, RoundingMode.HALF_UP);
    }
}
