/*
 * Finds goods-code records in bdm_goods_info whose mapping rows match a material, a material
 * category or an expense item. getInstance preloads candidates for one organisation into a
 * per-thread holder; findGoods then filters that list in memory, and when the thread has no
 * preload it queries the entity with a QFilter instead. Each lookup kind pairs a QFilter for the
 * query path with a Predicate that every mapping row is tested against. A preload stays on its
 * thread until the next getInstance replaces it; this class has no method that removes it.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;

/**
 * 物料与商品编码（bdm_goods_info）的对应关系。
 * getInstance 按组织预先加载单据明细涉及的商品编码（本线程内有效），之后按物料、物料分类、费用项目查找；
 * 未加载时按查找条件直接查询。
 */
public class MaterialInfoUtil {

    /**
     * Entity name for goods-code records.
     */
    private static final String GOODS_INFO = "bdm_goods_info";
    /**
     * Name of the mapping-row entry, used both as the prefix of filter paths and as the collection
     * key read from each record.
     */
    private static final String GOODS_INFO_ITEM = "bdm_goods_info_item";

    /**
     * One preloaded instance per thread, so lookups on other threads see no preload and query the
     * database instead.
     */
    private static final ThreadLocal<MaterialInfoUtil> CURRENT = new ThreadLocal<>();

    /** 本次加载的商品编码 */
    private final List<DynamicObject> goodsInfos;

    private MaterialInfoUtil(List<DynamicObject> goodsInfos) {
        this.goodsInfos = goodsInfos;
    }

    /**
     * 加载组织下与明细物料名称、物料编码、物料分类相关的商品编码
     *
     * @param isBotp 是否下推生成（下推与推送的加载方式相同）
     */
    public static void getInstance(long orgId, Set<String> nameSet, Set<String> codeSet, Set<String> materialTypeSet,
                                   boolean isBotp) {
        // load accepts a null organisation filter and then queries without it.
        QFilter orgFilter = ImcBaseDataHelper.getGoodsInfoFilter(orgId);
        // Collects the results of the five queries in first-seen order.
        Set<DynamicObject> loaded = new LinkedHashSet<>();
        loaded.addAll(load(orgFilter, GOODS_INFO_ITEM + ".material_name", nameSet));
        // Each code is matched against both the material number and the model number code of
        // mapping rows.
        loaded.addAll(load(orgFilter, GOODS_INFO_ITEM + ".material_no.number", codeSet));
        loaded.addAll(load(orgFilter, GOODS_INFO_ITEM + ".modelnum_code", codeSet));
        // Category values are matched against both the category name and the category number.
        loaded.addAll(load(orgFilter, GOODS_INFO_ITEM + ".materialtype.name", materialTypeSet));
        loaded.addAll(load(orgFilter, GOODS_INFO_ITEM + ".materialtype.number", materialTypeSet));
        // Replaces any earlier preload on this thread, whichever organisation it was for.
        CURRENT.set(new MaterialInfoUtil(new ArrayList<>(loaded)));
    }

    private static List<DynamicObject> load(QFilter orgFilter, String property, Set<String> values) {
        // An empty or null value set returns an empty list without querying.
        if (values == null || values.isEmpty()) {
            return new ArrayList<>(0);
        }
        QFilter filter = new QFilter(property, "in", new ArrayList<>(values));
        QFilter[] filters = orgFilter == null ? new QFilter[]{filter} : new QFilter[]{orgFilter, filter};
        // Sorted by ctrlstrategy and then by priority, highest first, and findGoods returns
        // matches in this order.
        return Arrays.asList(BusinessDataServiceHelper.load(GOODS_INFO, GoodsInfoConstant.SELECT_PROPERTIES, filters,
                "ctrlstrategy,priority desc"));
    }

    /**
     * 已加载的商品编码（未加载时按条件查询）中，有映射行满足条件的商品编码
     */
    static Set<DynamicObject> findGoods(QFilter queryFilter, Predicate<DynamicObject> itemMatcher) {
        MaterialInfoUtil instance = CURRENT.get();
        // With no preload, only the records matching queryFilter are loaded, with the same sort as
        // the preload.
        List<DynamicObject> candidates = instance != null ? instance.goodsInfos
                : Arrays.asList(BusinessDataServiceHelper.load(GOODS_INFO, GoodsInfoConstant.SELECT_PROPERTIES,
                queryFilter.toArray(), "ctrlstrategy,priority desc"));
        Set<DynamicObject> result = new LinkedHashSet<>();
        for (DynamicObject goodsInfo : candidates) {
            for (DynamicObject item : goodsInfo.getDynamicObjectCollection(GOODS_INFO_ITEM)) {
                if (itemMatcher.test(item)) {
                    result.add(goodsInfo);
                    // break makes a record count once even when several of its mapping rows match.
                    break;
                }
            }
        }
        return result;
    }

    private static String basedataField(DynamicObject item, String basedata, String field) {
        DynamicObject obj = item.getDynamicObject(basedata);
        // A missing base-data reference yields null, which never equals a search value in the
        // matchers.
        return obj == null ? null : obj.getString(field);
    }

    private static boolean notBlank(String str) {
        return str != null && !str.trim().isEmpty();
    }

    /** 映射行的物料编码等于 code 或物料（商品）名称等于 name */
    static Predicate<DynamicObject> materMatcher(String code, String name) {
        // The code matches the material number; the name matches either the row's material_name or
        // the material's own name. A blank code or name turns its branch off, and unlike the other
        // two matchers there is no sourcetype test.
        return item -> (notBlank(code) && code.equals(basedataField(item, "material_no", "number")))
                || (notBlank(name) && (name.equals(item.getString("material_name"))
                || name.equals(basedataField(item, "material_no", "name"))));
    }

    /**
     * The query filter is a coarse pre-selection; on the query path the matcher then drops records
     * whose rows fail its stricter checks.
     */
    static QFilter materFilter(String code, String name) {
        return new QFilter(GOODS_INFO_ITEM + ".material_no.number", "=", code)
                .or(GOODS_INFO_ITEM + ".material_name", "=", name);
    }

    /** 物料分类映射行：分类编码等于 code 或分类名称等于 type */
    static Predicate<DynamicObject> materTypeMatcher(String code, String type) {
        // A row must have the material-category source type and match by category number or
        // category name, each branch skipped when its value is blank.
        return item -> GoodsInfoConstant.SourceTypeEnum.MATERIAL_TYPE.getCode().equals(item.getString("sourcetype"))
                && ((notBlank(code) && code.equals(basedataField(item, "materialtype", "number")))
                || (notBlank(type) && type.equals(basedataField(item, "materialtype", "name"))));
    }

    static QFilter materTypeFilter(String code, String type) {
        return new QFilter(GOODS_INFO_ITEM + ".materialtype.number", "=", code)
                .or(GOODS_INFO_ITEM + ".materialtype.name", "=", type);
    }

    /** 费用项目映射行：编码与名称都相同 */
    static Predicate<DynamicObject> expenseItemMatcher(String number, String name) {
        // Both number and name must equal the expense item's, so both must be non-null; equals is
        // called on them directly.
        return item -> GoodsInfoConstant.SourceTypeEnum.EXPENSE_ITEM.getCode().equals(item.getString("sourcetype"))
                && number.equals(basedataField(item, "expenseitem", "number"))
                && name.equals(basedataField(item, "expenseitem", "name"));
    }

    static QFilter expenseItemFilter(String number) {
        // Only the number goes into the filter; the name is checked later by expenseItemMatcher.
        return new QFilter(GOODS_INFO_ITEM + ".expenseitem.number", "=", number);
    }

    /**
     * Public lookups pass one filter and one matcher to findGoods and return the goods-code
     * records in findGoods' order.
     */
    public static Set<DynamicObject> getGoodsByMater(String code, String name) {
        return findGoods(materFilter(code, name), materMatcher(code, name));
    }

    public static Set<DynamicObject> getGoodsByMaterType(String code, String type) {
        return findGoods(materTypeFilter(code, type), materTypeMatcher(code, type));
    }

    public static Set<DynamicObject> getGoodsByExpenseItem(String number, String name) {
        return findGoods(expenseItemFilter(number), expenseItemMatcher(number, name));
    }

    /**
     * 物料的计量单位换算（bd_multimeasureunit）
     */
    public static DynamicObject[] querySourceUnitByMater(Object materialId, List<QFilter> filters) {
        // Copies the caller's filters so their list stays unchanged; filters itself must not be
        // null.
        List<QFilter> all = new ArrayList<>(filters);
        all.add(new QFilter("materialid", "=", materialId));
        return BusinessDataServiceHelper.load("bd_multimeasureunit", "materialid,measureunitid,numerator,denominator",
                all.toArray(new QFilter[0]));
    }
}
