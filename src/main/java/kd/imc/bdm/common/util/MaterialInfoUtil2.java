/*
 * Runs the same lookups as MaterialInfoUtil but turns each matched goods-code record into a
 * GoodsInfoVo holding its filter tag, priority, control strategy and the mapping rows that
 * matched. Each public method builds one predicate and uses it twice, first inside
 * MaterialInfoUtil.findGoods to choose records, then in toVo to pick the rows placed in usedItems.
 * Preloading goes through MaterialInfoUtil's per-thread holder, so a getInstance on either class
 * serves lookups on both.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.dto.GoodsInfoItemVo;
import kd.imc.bdm.common.dto.GoodsInfoVo;

/**
 * 物料与商品编码的对应关系（返回商品编码的匹配信息：过滤条件、优先级、管控策略及命中的映射行）。
 * 加载与查找规则同 {@link MaterialInfoUtil}
 */
public class MaterialInfoUtil2 {

    private MaterialInfoUtil2() {
    }

    /**
     * 加载组织下与明细物料名称、物料编码、物料分类相关的商品编码
     */
    public static void getInstance(long orgId, Set<String> nameSet, Set<String> codeSet, Set<String> materialTypeSet,
                                   boolean isBotp) {
        // Fills the same per-thread preload that MaterialInfoUtil's lookups read.
        MaterialInfoUtil.getInstance(orgId, nameSet, codeSet, materialTypeSet, isBotp);
    }

    public static Set<GoodsInfoVo> getGoodsByMater(String code, String name) {
        Predicate<DynamicObject> matcher = MaterialInfoUtil.materMatcher(code, name);
        // The same matcher instance is shared by the record search and the row selection, so the
        // two cannot disagree about which rows match.
        return toVo(MaterialInfoUtil.findGoods(MaterialInfoUtil.materFilter(code, name), matcher), matcher);
    }

    public static Set<GoodsInfoVo> getGoodsByMaterType(String code, String type) {
        Predicate<DynamicObject> matcher = MaterialInfoUtil.materTypeMatcher(code, type);
        return toVo(MaterialInfoUtil.findGoods(MaterialInfoUtil.materTypeFilter(code, type), matcher), matcher);
    }

    public static Set<GoodsInfoVo> getGoodsByExpenseItem(String number, String name) {
        Predicate<DynamicObject> matcher = MaterialInfoUtil.expenseItemMatcher(number, name);
        return toVo(MaterialInfoUtil.findGoods(MaterialInfoUtil.expenseItemFilter(number), matcher), matcher);
    }

    private static Set<GoodsInfoVo> toVo(Set<DynamicObject> goodsInfos, Predicate<DynamicObject> matcher) {
        // LinkedHashSet keeps the order findGoods returned, i.e. by ctrlstrategy and then
        // descending priority.
        Set<GoodsInfoVo> result = new LinkedHashSet<>();
        for (DynamicObject goodsInfo : goodsInfos) {
            GoodsInfoVo vo = new GoodsInfoVo();
            vo.setFilterTag(goodsInfo.getString("filter_tag"));
            vo.setPriority(goodsInfo.getInt("priority"));
            vo.setCtrlstrategy(goodsInfo.getString("ctrlstrategy"));
            List<GoodsInfoItemVo> usedItems = new ArrayList<>();
            // This literal is the same entry name MaterialInfoUtil uses for mapping rows.
            for (DynamicObject item : goodsInfo.getDynamicObjectCollection("bdm_goods_info_item")) {
                // findGoods returns only records with a row passing this same matcher, so
                // usedItems holds at least one row for each record.
                if (matcher.test(item)) {
                    GoodsInfoItemVo itemVo = new GoodsInfoItemVo();
                    itemVo.setSourcetype(item.getString("sourcetype"));
                    itemVo.setMaterial(item.getDynamicObject("material_no"));
                    itemVo.setMaterialName(item.getString("material_name"));
                    itemVo.setBaseUnit(item.getDynamicObject("baseunit"));
                    itemVo.setModelnumRate(item.getString("modelnum_rate"));
                    usedItems.add(itemVo);
                }
            }
            vo.setUsedItems(usedItems);
            result.add(vo);
        }
        return result;
    }
}
