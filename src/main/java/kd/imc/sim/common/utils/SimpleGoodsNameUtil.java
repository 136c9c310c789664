/*
 * Brings an invoice item's goods name into the *short name*name form, either by reading the short
 * name from an existing prefix or by putting the stored short name in front.
 */
package kd.imc.sim.common.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 发票商品名称“*商品简称*商品名称”处理
 */
public class SimpleGoodsNameUtil {

    /**
     * 商品名称开头的“*商品简称*”
     */
    public static final Pattern REGEX_GOODS_NAME = Pattern.compile("^\\*[^*]+\\*");

    /**
     * 发票明细的商品名称已带“*简称*”时，取其作为简称（simplegoodsname）；
     * 否则用明细上的简称（补齐首尾*号）拼到商品名称前
     *
     * @param item 发票明细
     */
    public static void handlerSimpleGoodsName(DynamicObject item) {
        String goodsName = item.getString("goodsname");
        if (goodsName == null) {
            goodsName = "";
        }
        Matcher matcher = REGEX_GOODS_NAME.matcher(goodsName);
        // *电子产品*手机 already has a prefix, so simplegoodsname becomes *电子产品* and goodsname stays
        // unchanged.
        if (matcher.find()) {
            item.set("simplegoodsname", matcher.group());
            return;
        }
        // Surrounding asterisks are stripped first, so **食品 becomes 食品 and then *食品*, and
        // goodsname 面包 becomes *食品*面包. A null or blank short name leaves the item unchanged.
        String simpleName = StringUtils.strip(item.getString("simplegoodsname"), "*");
        if (StringUtils.isBlank(simpleName)) {
            return;
        }
        simpleName = "*" + simpleName + "*";
        item.set("simplegoodsname", simpleName);
        item.set("goodsname", simpleName + goodsName);
    }
}
