/*
 * Derives a line's zero-tax-rate mark from its tax rate, preference flag and preference content,
 * and writes it back onto the DynamicObject line. The same static rule serves the preview helper,
 * which works on plain maps.
 */
package kd.imc.sim.common.utils;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 零税率标识（zerotaxmark）处理
 * 税率非零：空；税率为零时：
 * 享受优惠政策（taxpremark=1）：出口退税/出口零税=0，免税=1，不征税=2；
 * 不享受优惠政策：普通零税率=3
 */
public class ZeroTaxMarkUtil {

    /**
     * 按明细的税率、优惠政策标识及内容设置零税率标识
     *
     * @param item 发票（红字信息表）明细
     */
    public static void handlerZeroTaxMark(DynamicObject item) {
        item.set("zerotaxmark", getZeroTaxMark(item.getString("taxrate"), item.getString("taxpremark"),
                item.getString("zzstsgl"), item.getString("zerotaxmark")));
    }

    /**
     * 零税率标识；税率为零且享受的优惠内容不是零税率类时保留原标识
     */
    static String getZeroTaxMark(String taxRate, String taxPreMark, String zzstsgl, String oldMark) {
        // A rate such as "0.00" has signum 0 and counts as zero. A blank rate returns "" like any
        // non-zero rate, and a non-numeric rate throws NumberFormatException.
        if (StringUtils.isBlank(taxRate) || new BigDecimal(taxRate.trim()).signum() != 0) {
            return "";
        }
        if (!"1".equals(taxPreMark)) {
            return "3";
        }
        if ("免税".equals(zzstsgl)) {
            return "1";
        }
        if ("不征税".equals(zzstsgl)) {
            return "2";
        }
        // The substring test runs only after the exact matches for 免税 and 不征税, so any content
        // containing 出口 maps to "0".
        if (zzstsgl != null && zzstsgl.contains("出口")) {
            return "0";
        }
        // A preferential zero-rate line whose content matches none of the cases keeps its previous
        // mark, with null turned into "".
        return oldMark == null ? "" : oldMark;
    }
}
