/*
 * Maps source bill lines to invoicing goods-info records (bdm_goods_info) and copies the chosen
 * record's name, number, tax code, specification, unit, tax rate and preferential-policy data onto
 * invoice details or bill-item maps. For push, loadPushGoodsInfoData batch-loads candidates
 * according to the first bill's push match rule and indexes them under '&'-joined keys.
 * getMappingGoodsInfo rebuilds the same key from a detail to fetch the match, and fillInGoodsInfo
 * or setDetail then write it onto the detail. The getGoodBy* lookups take candidate sets from
 * MaterialInfoUtil and sort them by control strategy and priority, then return either the first
 * candidate or the first whose filter condition passes against the bill. Per-org completion
 * switches are cached as JSON, and setUnitConversion with setInvoiceUintPrice rescales quantity
 * and prices by a goods-info conversion rate.
 */
package kd.imc.sim.common.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.model.GoodsInfo;
import kd.imc.bdm.common.service.OpenInvoiceService;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.MaterialInfoUtil;
import kd.imc.sim.common.dto.GoodsInfoQueryDTO;
import kd.imc.sim.common.dto.goodsinfo.UnitConversionConfig;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.formplugin.match.ConditionMatchHelper;

import org.apache.commons.collections4.CollectionUtils;

public class MaterialToGoodsInfoHelp {
    private static final Log LOGGER = LogFactory.getLog(MaterialToGoodsInfoHelp.class);
    /**
     * Largest number of values placed in one "in" filter by loadGoodsInfo; larger sets are split
     * into successive queries of this size.
     */
    private static final int MAX_SIZE = 1000;
    /**
     * Cache key prefix for the per-org completion settings; the org id is appended directly, so
     * org 100 is cached under "GOODSINFO_COMPLETION100".
     */
    public static final String GOODSINFO_COMPLETION = "GOODSINFO_COMPLETION";
    /**
     * Name passed as both arguments to ImcConfigUtil.getValue to read the switch that allows price
     * recalculation after unit conversion.
     */
    public static final String CALCULATION_UNIT_CONVERSION_RATE = "calculation_unit_conversion_rate";

    /**
     * Gathers the distinct non-blank goods codes, goods names and material types of every detail
     * of every bill and hands them to MaterialInfoUtil.getInstance with the org and botp flag; the
     * returned value is discarded, so the call is made only for its effect on MaterialInfoUtil.
     */
    @Deprecated
    public static void instanceMaterialInfoUtilByBillList(List<BillVo> bills, long orgId, boolean isBotp) {
        Set<String> codeSet = Sets.newHashSet();
        Set<String> nameSet = Sets.newHashSet();
        Set<String> materialTypeSet = Sets.newHashSet();
        for (BillVo bill : bills) {
            for (BillDetailVo detailVo : bill.getBillDetail()) {
                String goodsCode = detailVo.getGoodsCode();
                String goodsName = detailVo.getGoodsName();
                String materialType = detailVo.getMaterialType();
                if (StringUtils.isNotBlank(goodsCode)) {
                    codeSet.add(goodsCode);
                }
                if (StringUtils.isNotBlank(goodsName)) {
                    nameSet.add(goodsName);
                }
                if (StringUtils.isNotBlank(materialType)) {
                    materialTypeSet.add(materialType);
                }
            }
        }
        MaterialInfoUtil.getInstance(orgId, nameSet, codeSet, materialTypeSet, isBotp);
    }

    /**
     * Builds the lookup index used by getMappingGoodsInfo: every item of every loaded goods info
     * is keyed as sourceType followed by '&'-joined item fields, and the goods info is the value.
     * Because a later put replaces an earlier one, when two goods infos yield the same key the one
     * loaded last wins.
     */
    public static Map<String, DynamicObject> loadPushGoodsInfoData(long orgId, List<BillVo> bills) {
        List<DynamicObject> goodsInfoList = loadBatchesGoodsInfo(orgId, bills);
        // 初始化 HashMap 的长度
        HashMap<String, DynamicObject> goodsInfoMap = Maps.newHashMapWithExpectedSize(goodsInfoList.size());
        for (DynamicObject goodsInfo : goodsInfoList) {
            // A goods info can carry several items of different source types, so one record may be
            // indexed under keys of several kinds.
            DynamicObjectCollection items = goodsInfo.getDynamicObjectCollection("bdm_goods_info_item");
            for (DynamicObject item : items) {
                // A blank source type is treated as the material source type, so legacy items
                // without a type still get material keys.
                String sourceType = StringUtils.isBlank(item.getString("sourcetype")) ? GoodsInfoConstant.SourceTypeEnum.MATERIAL.getCode() : item.getString("sourcetype");
                GoodsInfoConstant.SourceTypeEnum sourceTypeEnum = GoodsInfoConstant.SourceTypeEnum.getValueByCode(sourceType);
                switch (sourceTypeEnum) {
                    case MATERIAL:
                        String materialNo = item.getString("material_no".concat(".number"));
                        String materialName = item.getString("material_name");
                        String materialModelNum = item.getString("material_modelnum");
                        // Four keys are written for a material item so a detail can be found by
                        // code alone, name alone, code and name, or code, name and model; for code
                        // M01, name Bolt and model M6 the keys end in "&M01", "&Bolt", "&M01&Bolt"
                        // and "&M01&Bolt&M6".
                        goodsInfoMap.put(sourceType + '&' + materialNo, goodsInfo);
                        goodsInfoMap.put(sourceType + '&' + materialName, goodsInfo);
                        goodsInfoMap.put(sourceType + '&' + materialNo + '&' + materialName, goodsInfo);
                        goodsInfoMap.put(sourceType + '&' + materialNo + '&' + materialName + '&' + materialModelNum, goodsInfo);
                        break;
                    case MATERIAL_TYPE:
                        // Material-type items are keyed by type number, by type name and by both,
                        // matching the single "&type" key that getMappingGoodsInfo builds from the
                        // detail's material type.
                        String materialTypeNumber = item.getString("materialtype".concat(".number"));
                        String materialTypeName = item.getString("materialtype".concat(".name"));
                        goodsInfoMap.put(sourceType + '&' + materialTypeNumber, goodsInfo);
                        goodsInfoMap.put(sourceType + '&' + materialTypeName, goodsInfo);
                        goodsInfoMap.put(sourceType + '&' + materialTypeNumber + '&' + materialTypeName, goodsInfo);
                        break;
                    case GOODS_NAME:
                        String materialName2 = item.getString("material_name");
                        String materialModelNum2 = item.getString("material_modelnum");
                        // Goods-name items are keyed by name plus model number, which
                        // getMappingGoodsInfo matches with the detail's name and specification.
                        goodsInfoMap.put(sourceType + '&' + materialName2 + '&' + item.getString("material_modelnum"), goodsInfo);
                        if (StringUtils.isNotBlank(materialModelNum2)) {
                            goodsInfoMap.put(sourceType + '&' + materialName2 + '&' + materialModelNum2, goodsInfo);
                        }
                        // The model code gets its own key so getMappingGoodsInfo can find the
                        // record from the detail's goods code before trying name and
                        // specification.
                        String modelCode = item.getString("modelnum_code");
                        if (StringUtils.isNotBlank(modelCode)) {
                            goodsInfoMap.put(sourceType + '&' + modelCode, goodsInfo);
                        }
                        break;
                    case EXPENSE_ITEM:
                        // Expense items are stored only under the combined number and name key, so
                        // getMappingGoodsInfo needs both values from the detail to match.
                        String expenseItemNumber = item.getString("expenseitem".concat(".number"));
                        String expenseItemName = item.getString("expenseitem".concat(".name"));
                        goodsInfoMap.put(sourceType + '&' + expenseItemNumber + '&' + expenseItemName, goodsInfo);
                        break;
                    default:
                        break;
                }
            }
        }
        return goodsInfoMap;
    }

    /**
     * Collects distinct non-blank codes, names and material types from all bill details and loads
     * candidate goods infos with queries chosen by the push match rule. Only the first bill's rule
     * is read, so the bills list must not be empty and every bill is treated as using that rule.
     */
    private static List<DynamicObject> loadBatchesGoodsInfo(Long org, List<BillVo> bills) {
        Set<String> nameSet = Sets.newHashSet();
        Set<String> codeSet = Sets.newHashSet();
        Set<String> materialTypeSet = Sets.newHashSet();
        for (BillVo bill : bills) {
            for (BillDetailVo detailVo : bill.getBillDetail()) {
                String goodsCode = detailVo.getGoodsCode();
                String goodsName = detailVo.getGoodsName();
                String materialType = detailVo.getMaterialType();
                if (StringUtils.isNotBlank(goodsCode)) {
                    codeSet.add(goodsCode);
                }
                if (StringUtils.isNotBlank(goodsName)) {
                    nameSet.add(goodsName);
                }
                if (StringUtils.isNotBlank(materialType)) {
                    materialTypeSet.add(materialType);
                }
            }
        }
        // A goods info matched by more than one query (for example by name and by code) is added
        // once per query; duplicates are harmless because loadPushGoodsInfoData only overwrites
        // identical keys.
        List<DynamicObject> goodsInfoBatchesList = Lists.newArrayListWithCapacity(nameSet.size());
        String pushMatchRules = bills.get(0).getPushMatchRules();
        GoodsInfoConstant.PushMatchRulesEnum valueByCode = GoodsInfoConstant.PushMatchRulesEnum.getValueByCode(pushMatchRules);
        switch (valueByCode) {
            // Default material matching queries both by item material name and by material number,
            // mirroring the code, name and combined keys built for material items.
            case DEFAULT_MATERIAL:
                goodsInfoBatchesList.addAll(loadGoodsInfo(nameSet, "bdm_goods_info_item.material_name", org));
                goodsInfoBatchesList.addAll(loadGoodsInfo(codeSet, "bdm_goods_info_item.material_no.number", org));
                break;
            case MATERIAL_TYPE:
                goodsInfoBatchesList.addAll(loadGoodsInfo(materialTypeSet, "bdm_goods_info_item.materialtype.name", org));
                break;
            case GOODS_NAME:
                // Model-code lookup runs only when codes exist, avoiding a query with an empty
                // value list; names are always queried.
                if (!codeSet.isEmpty()) {
                    goodsInfoBatchesList.addAll(loadGoodsInfo(codeSet, "bdm_goods_info_item.modelnum_code", org));
                }
                goodsInfoBatchesList.addAll(loadGoodsInfo(nameSet, "bdm_goods_info_item.material_name", org));
                break;
            case EXPENSE_ITEM:
                goodsInfoBatchesList.addAll(loadGoodsInfo(codeSet, "bdm_goods_info_item.expenseitem.number", org));
                break;
            default:
                break;
        }
        return goodsInfoBatchesList;
    }

    /**
     * Loads goods infos of the org whose property is in fieldSet, in slices of MAX_SIZE values.
     * With 2500 values the slices are 0-1000, 1000-2000 and 2000-2500, giving three loads; an
     * empty set runs no query and returns an empty list.
     */
    private static List<DynamicObject> loadGoodsInfo(Set<String> fieldSet, String property, long org) {
        QFilter orgFilter = ImcBaseDataHelper.getGoodsInfoFilter(org);
        List<DynamicObject> goodsInfoBatchesList = Lists.newArrayListWithCapacity(fieldSet.size());
        List<String> codeList = Lists.newArrayList(fieldSet);
        for (int begin = 0; begin < fieldSet.size(); begin += MAX_SIZE) {
            // end is capped at the set size so the last slice holds only the remaining values.
            int end = (begin + MAX_SIZE) > fieldSet.size() ? fieldSet.size() : (begin + MAX_SIZE);
            List<String> tempList = codeList.subList(begin, end);
            QFilter tempFilter = new QFilter(property, "in", tempList);
            // Each load is ordered by control strategy and then priority descending, and each
            // slice's results are appended in that order.
            goodsInfoBatchesList.addAll(Lists.newArrayList(BusinessDataServiceHelper.load("bdm_goods_info", GoodsInfoConstant.SELECT_PROPERTIES, new QFilter[]{orgFilter, tempFilter}, "ctrlstrategy ,priority desc")));
        }
        return goodsInfoBatchesList;
    }

    /**
     * 单源单号匹配商品编码 获取物料是否需要批量匹配的标记 仅是源单物料名称-单号对应的匹配规则不需要批量查询
     *
     * @param bills 单据列表
     * @return 是否需要加载 商品编码、物料编码 true:加载物料名称
     */
    public static boolean getLoadTag(List<BillVo> bills) {
        //单号对应的规则不批量加载
        for (BillVo bill : bills) {
            // Returns true as soon as one bill uses any rule other than the source-material-name
            // rule; an empty list or a list where every bill uses that rule returns false.
            if (!GoodsInfoConstant.PushMatchRulesEnum.SOURCE_MATERIAL_NAME.getCode().equals(bill.getPushMatchRules())) {
                // 需要批量加载
                return true;
            }
        }
        return false;
    }

    /**
     * 从已加载的识别商品编码中获取映射的商品编码
     *
     * @param detail 发票明细Vo
     * @return GoodsInfoMapping
     */
    public static DynamicObject getMappingGoodsInfo(BillDetailVo detail, String matchRules, Map<String, DynamicObject> goodsInfoMap) {
        // Builds the same '&'-joined key that loadPushGoodsInfoData stored, starting from the
        // rule's source type, and returns the indexed goods info or null.
        GoodsInfoConstant.PushMatchRulesEnum pushMatchRulesEnum = GoodsInfoConstant.PushMatchRulesEnum.getValueByCode(matchRules);
        StringBuilder key = new StringBuilder(pushMatchRulesEnum.getSourceType());
        switch (pushMatchRulesEnum) {
            case DEFAULT_MATERIAL:
                // Blank parts are left out, so a detail with code M01 and name Bolt yields
                // "type&M01&Bolt", while one with only the name yields "type&Bolt"; each matches
                // one of the keys stored for material items.
                if (StringUtils.isNotBlank(detail.getGoodsCode())) {
                    key.append('&').append(detail.getGoodsCode());
                }
                if (StringUtils.isNotBlank(detail.getGoodsName())) {
                    key.append('&').append(detail.getGoodsName());
                }
                break;
            case MATERIAL_TYPE:
                // The material type is appended even when blank, so such a detail looks up a key
                // that ends in '&' followed by that value.
                key.append('&').append(detail.getMaterialType());
                break;
            case GOODS_NAME:
                // The goods code is first tried as a model code; a hit returns immediately and the
                // name and specification key is not used.
                if (StringUtils.isNotBlank(detail.getGoodsCode())) {
                    StringBuilder modelCodeBuilder = new StringBuilder(pushMatchRulesEnum.getSourceType());
                    modelCodeBuilder.append('&').append(detail.getGoodsCode());
                    if (goodsInfoMap.get(modelCodeBuilder.toString()) != null) {
                        return goodsInfoMap.get(modelCodeBuilder.toString());
                    }
                }
                // Falls back to name plus specification, which corresponds to the name plus
                // model-number key stored for goods-name items.
                key.append('&').append(detail.getGoodsName()).append('&').append(detail.getSpecification());
                break;
            case EXPENSE_ITEM:
                key.append('&').append(detail.getGoodsCode()).append('&').append(detail.getGoodsName());
                break;
            case SOURCE_MATERIAL_NAME:
                // Source-material-name matching is never answered from the map; getLoadTag does
                // not request batch loading for bills that all use this rule.
                return null;
            default:
                break;
        }
        return goodsInfoMap.get(key.toString());
    }

    /**
     * 封装查询str
     *
     * @param codeSet         编码
     * @param nameSet         名称
     * @param materialTypeSet 物料类型
     * @param items           分录
     */
    public static void intiQuerySet(Set<String> codeSet, Set<String> nameSet, Set<String> materialTypeSet, List<Map<String, Object>> items) {
        // Fills the three caller-owned sets with the non-blank goods code ("spbm"), goods name and
        // material type of each item; items whose rowtype is the string "0" are skipped, and
        // values are added as strings.
        Object goodsCode;
        Object goodsName;
        Object materialType;
        for (Map<String, Object> item : items) {
            if ("0".equals(item.get("rowtype"))) {
                continue;
            }
            //商品编码
            goodsCode = item.get("spbm");
            //商品名称
            goodsName = item.get("goodsname");
            //物料类型
            materialType = item.get("materialtype");
            if (StringUtils.isNotBlank(goodsCode)) {
                codeSet.add(goodsCode.toString());
            }
            if (StringUtils.isNotBlank(goodsName)) {
                nameSet.add(goodsName.toString());
            }
            if (StringUtils.isNotBlank(materialType)) {
                materialTypeSet.add(materialType.toString());
            }
        }
    }

    /**
     * Convenience overload that takes the goods info's specification and unit when not completing,
     * applies no filter condition, and passes no bill.
     */
    public static void fillInGoodsInfo(BillDetailVo detailVo, Map<String, DynamicObject> goodsNameMap,
                                       Map<String, DynamicObject> goodsCodeMap, boolean completion,
                                       boolean isCompletionPolicylogo) {
        fillInGoodsInfo(detailVo, goodsNameMap, goodsCodeMap, completion, isCompletionPolicylogo, true, false, null);
    }

    /**
     * 商品信息补全
     */
    public static void fillInGoodsInfo(BillDetailVo detailVo, Map<String, DynamicObject> goodsNameMap,
                                       Map<String, DynamicObject> goodsCodeMap, boolean completion,
                                       boolean isCompletionPolicylogo, boolean isUseGodsSpecAndUnit, boolean isUseFilter, DynamicObject bill) {
        // Looks up the goods info by goods code first and by goods name only when the code gives
        // no hit; no hit in either map leaves the detail untouched.
        String goodsCode = detailVo.getGoodsCode();
        String goodsName = detailVo.getGoodsName();
        //商品编码优先匹配
        DynamicObject obj = goodsCodeMap.get(goodsCode);
        if (obj == null) {
            obj = goodsNameMap.get(goodsName);
        }
        if (obj == null) {
            return;
        }

        // With filtering on, a record whose non-blank filter_tag does not pass
        // ConditionMatchHelper.verify against the bill is not applied; a blank filter always
        // passes.
        if (isUseFilter) {
            String filterStr = obj.getString("filter_tag");
            if (StringUtils.isNotBlank(filterStr) && !ConditionMatchHelper.verify(filterStr, bill)) {
                return;
            }
        }

        // The original name, specification, unit and quantity must be recorded before the name and
        // code below are overwritten.
        setGoodsOriInfo(detailVo);
        detailVo.setGoodsName(obj.getString("name"));
        detailVo.setGoodsCode(obj.getString("number"));
        // An existing tax rate on the detail is kept; only a blank one is taken from the goods
        // info.
        if (StringUtils.isBlank(detailVo.getTaxRate())) {
            detailVo.setTaxRate(obj.getString("taxrate"));
        }
        detailVo.setGoodsId(Long.valueOf(String.valueOf(obj.get("id"))));
        // The line property is turned into a string before comparing, so only a value whose text
        // is "2" counts as a normal line; specification and unit are taken only for such lines.
        boolean isNormal = "2".equals(detailVo.getLineProperty() + "");
        detailVo.setTaxCodeId(DynamicObjectUtil.getDynamicObjectLongValue(obj.get("taxcode")));
        // Completion mode fills only blank fields of the detail; the else branch overwrites
        // revenue code and policy data, and specification and unit when isUseGodsSpecAndUnit is
        // set.
        if (completion) {
            if (StringUtils.isBlank(detailVo.getSpecification()) && isNormal) {
                detailVo.setSpecification(obj.getString("specifications"));
            }
            if (StringUtils.isBlank(detailVo.getUnits()) && isNormal) {
                detailVo.setUnits(obj.getString("unit"));
            }
            if (StringUtils.isBlank(detailVo.getRevenueCode())) {
                detailVo.setRevenueCode(obj.getString("taxcode".concat(".").concat("mergecode")));
            }
            if (isCompletionPolicylogo) {
                // A flag already on the detail is kept; otherwise it comes from the goods info,
                // defaulting to 0 when blank.
                if (detailVo.getPrivilegeFlag() == null) {

                    String privilegeFlag = obj.getString("privilegeflag");
                    if (StringUtils.isNotBlank(privilegeFlag)) {
                        detailVo.setPrivilegeFlag(Integer.valueOf(privilegeFlag));
                    } else {
                        detailVo.setPrivilegeFlag(Integer.valueOf("0"));
                    }
                }
                // The flag is non-null here because the block above set it when missing; a flag of
                // 1 with no content takes the goods info's privilege type.
                if ("1".equals(detailVo.getPrivilegeFlag().toString()) && StringUtils.isBlank(detailVo.getPrivilegeContent())) {
                    detailVo.setPrivilegeContent(obj.getString("privilegetype"));
                }
            }
        } else {
            detailVo.setRevenueCode(obj.getString("taxcode".concat(".").concat("mergecode")));
            // Specification and unit are overwritten only when the caller asks for the goods
            // info's values and the line is normal.
            if (isUseGodsSpecAndUnit && isNormal) {
                detailVo.setSpecification(obj.getString("specifications"));
                detailVo.setUnits(obj.getString("unit"));
            }
            String privilegeFlag = obj.getString("privilegeflag");
            // A blank privilege flag on the goods info becomes 0, and the privilege content is
            // always replaced, even with a blank value.
            detailVo.setPrivilegeFlag(StringUtils.isBlank(privilegeFlag) ? 0 : Integer.parseInt(privilegeFlag));
            detailVo.setPrivilegeContent(obj.getString("privilegetype"));
        }
    }

    /**
     * 记录明细匹配前的原始名称、规格、计量单位和数量
     *
     * @param detailVo
     */
    private static void setGoodsOriInfo(BillDetailVo detailVo) {
        // Copies the pre-match name, specification, unit and quantity into the ori fields so the
        // source values stay available after fillInGoodsInfo replaces them.
        detailVo.setOriGoodsName(detailVo.getGoodsName());
        detailVo.setOriSpecification(detailVo.getSpecification());
        detailVo.setOriUnit(detailVo.getUnits());
        detailVo.setOriNum(detailVo.getQuantity());
    }

    /**
     * 根据开票项信息设置明细信息
     * <p>
     * 商品名称设置逻辑:有取值规则时取明细对应字段的值，否则取开票项名称
     * 无取值规则时规格、计量单位、优惠政策取开票项的值
     * 税收分类编码设置逻辑:填充税收分类编码;
     *
     * @param detail 待填入数据的发票明细
     * @param goodsInfo 商品信息表，补充来源数据
     * @param fillValueRule 取值规则
     *
     */
    public static void setDetail(BillDetailVo detail, DynamicObject goodsInfo, String fillValueRule) {
        // Records the original unit, name and code before they are replaced; the name is set by
        // setGoodsName before the code is overwritten, so a fill rule naming the code field still
        // reads the source code.
        detail.setOriUnit(detail.getUnits());
        detail.setOriGoodsName(detail.getGoodsName());
        detail.setOriGoodsCode(detail.getGoodsCode());
        // 商品名称设置逻辑 ：优先使用取值设置规则中的字段值，若无设置规则则沿用之前逻辑
        setGoodsName(detail, goodsInfo, fillValueRule);
        DynamicObject taxClassCode = goodsInfo.getDynamicObject("taxcode");
        // A goods info without a tax code cannot supply a revenue code, so the method stops with
        // an error naming the goods info number.
        if (Objects.isNull(taxClassCode)) {
            throw new KDBizException(String.format(ResManager.loadKDString("获取税分编码失败，请检查开票项：%s", "MaterialToGoodsInfoHelp_0", "imc-sim-service", new Object[0]), goodsInfo.getString("number")));
        }
        String number = taxClassCode.getString("mergecode");
        // The tax class found by merge code, if any, supplies the tax code id; otherwise the goods
        // info's own tax code id is used.
        DynamicObject taxClassCodeByNumber = TaxClassCodeCheckHelper.geTaxCode(number);
        // Without a fill rule the specification, unit and privilege data all come from the goods
        // info, with a blank flag becoming 0 and a tax rate filled only when blank; with a rule
        // these fields keep the detail's values.
        if (StringUtils.isBlank(fillValueRule)) {
            detail.setSpecification(goodsInfo.getString("specifications"));
            detail.setUnits(goodsInfo.getString("unit"));
            String privilegeFlag = goodsInfo.getString("privilegeflag");
            if (StringUtils.isBlank(privilegeFlag)) {
                detail.setPrivilegeFlag(0);
            } else {
                detail.setPrivilegeFlag(Integer.parseInt(privilegeFlag));
            }
            detail.setPrivilegeContent(goodsInfo.getString("privilegetype"));
            if (StringUtils.isBlank(detail.getTaxRate())) {
                detail.setTaxRate(goodsInfo.getString("taxrate"));
            }
        }
        if (null == taxClassCodeByNumber) {
            detail.setTaxCodeId(goodsInfo.getDynamicObject("taxcode").getLong("id"));
        } else {
            detail.setTaxCodeId(taxClassCodeByNumber.getLong("id"));
        }
        // Goods code, revenue code and goods id are always replaced, whatever the fill rule.
        detail.setGoodsCode(goodsInfo.getString("number"));
        detail.setRevenueCode(goodsInfo.getDynamicObject("taxcode").getString("mergecode"));
        detail.setGoodsId(Long.valueOf(String.valueOf(goodsInfo.get("id"))));
    }

    /**
     * 商品名称 设置逻辑 ：优先使用取值设置规则中的字段值，若无设置规则则沿用之前逻辑
     *
     * @param detail      票据明细
     * @param goodsInfo   商品信息
     * @param fillValueRule 取值设置规则
     */
    private static void setGoodsName(BillDetailVo detail, DynamicObject goodsInfo, String fillValueRule) {
        // With a fill rule the name is read from the detail field the rule names; without one the
        // goods info's name is used.
        String goodsName;
        if (StringUtils.isNotBlank(fillValueRule)){
            goodsName = getGoodNameByField(detail, fillValueRule);
        }else {
            goodsName = goodsInfo.getString("name");
        }
        detail.setGoodsName(goodsName);
    }

    /**
     * 返回票据对象中对应字段名的值
     *
     * @param detail   票据明细
     * @param field    字段名
     * @return 字段值
     */
    private static String getGoodNameByField(BillDetailVo detail, String field) {
        // Calls the no-argument getter named "get" plus the capitalised field, so the rule
        // "specification" calls getSpecification(). A missing getter, an invocation error or a
        // null result (through toString) is turned into a business exception asking for a correct
        // rule.
        try {
            String s = "get" + captureName(field);
            Class<? extends BillDetailVo> clazz = detail.getClass();
            Method getMethod = clazz.getMethod(s);
            return getMethod.invoke(detail).toString();
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("获取原单数据失败,请正确填写取值规则", "MaterialToGoodsInfoHelp_1", "imc-sim-service", new Object[0]));
        }
    }

    /**
     * 首字母大写
     *
     * @param field 字符串
     * @return 首字母大写后的字符串
     */
    private static String captureName(String field) {
        // Subtracting 32 from the first character turns a lowercase ASCII letter into its
        // uppercase form, so "goodsName" becomes "GoodsName"; the field must be non-empty and
        // start with such a letter.
        char[] cs = field.toCharArray();
        cs[0] -= 32;
        return String.valueOf(cs);
    }

    /**
     * 根据名称和编码获取物料对应的开票关系
     * 先按名称
     * 如果名称再取不到则按物料取
     * 如有取不到则按类别取
     *
     * @param code 代码
     * @param name 名称
     * @return DynamicObject
     */
    @Deprecated
    public static DynamicObject getGoodInfoByMaterial(BillVo bill, String code, String name, Long org) {
        //校验物料
        DynamicObject goodByMaterial = getGoodByGoodName(bill, code, name);
        // Falls back from goods-name matching to material matching and then to material-type
        // matching; the name is passed as the type for the last step.
        if (null == goodByMaterial) {
            goodByMaterial = getGoodByMaterial(bill, code, name);
        }
        if (null == goodByMaterial) {
            goodByMaterial = getGoodByType(bill, code, name);
        }
        return goodByMaterial;
    }

    /**
     * 根据名称获取物料对应的开票关系 校验bill对应的物料的属性，如果满足就返回，不满足就校验下一个
     *
     * @param bill invoice 发票数据
     * @param code 代码
     * @param name 名称
     * @return DynamicObject
     */
    public static DynamicObject getGoodByGoodName(BillVo bill, String code, String name) {
        // Keeps, in sorted order, each candidate that has a goods-name item (source type "2")
        // whose material name equals the given name, then returns the first kept candidate whose
        // filter passes against the bill.
        Set<DynamicObject> goodsByMaterSet = MaterialInfoUtil.getGoodsByMater(code, name);
        List<DynamicObject> goodsByMaterList = sortedGoodsInfo(goodsByMaterSet);
        ArrayList<DynamicObject> objects = Lists.newArrayListWithExpectedSize(goodsByMaterList.size());
        for (DynamicObject dynamicObject : goodsByMaterList) {
            DynamicObjectCollection infoItem = dynamicObject.getDynamicObjectCollection("bdm_goods_info_item");
            for (DynamicObject item : infoItem) {
                if ("2".equals(item.getString("sourcetype"))
                        && item.getString("material_name").equals(name)) {
                    objects.add(dynamicObject);
                    // Stops at the first matching item so a goods info is added at most once.
                    break;
                }
            }
        }
        return getDynamicObject(bill, objects);
    }

    /**
     * Filter conditions are evaluated against a DynamicObject; any other bill object is copied
     * into a new sim_original_bill object first. Returns the first goods info, in list order,
     * whose filter passes, or null for an empty list or when none passes.
     */
    private static DynamicObject getDynamicObject(Object billObj, List<DynamicObject> goodsByMaterList) {
        DynamicObject bill;
        if (billObj instanceof DynamicObject) {
            bill = (DynamicObject) billObj;
        } else {
            bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
            DynamicObjectUtil.bean2DynamicObject(billObj, bill);
        }
        for (DynamicObject good : goodsByMaterList) {
            String filterStr = good.getString("filter_tag");
            if (ConditionMatchHelper.verify(filterStr, bill)) {
                LOGGER.info(String.format("开票项已匹配到，策略id为[%s]，策略条件为[%s]", good.getPkValue(), filterStr));
                return good;
            }
        }
        return null;
    }

    public static DynamicObject getGoodByMaterial(Object bill, String code, String name) {
        Set<DynamicObject> goodsByMaterSet = MaterialInfoUtil.getGoodsByMater(code, name);
        List<DynamicObject> goodsByMaterList = sortedGoodsInfo(goodsByMaterSet);
        ArrayList<DynamicObject> objects = Lists.newArrayListWithExpectedSize(goodsByMaterList.size());
        for (DynamicObject goodsInfo : goodsByMaterList) {
            DynamicObjectCollection infoItem = goodsInfo.getDynamicObjectCollection("bdm_goods_info_item");
            for (DynamicObject item : infoItem) {
                // An item with source type "0" or a blank source type counts as a material item.
                boolean isMaterial = "0".equals(item.getString("sourcetype"))
                        || StringUtils.isBlank(item.getString("sourcetype"));
                // A material item matches when its material number equals the code or its
                // material's name equals the name; either one is enough.
                if (isMaterial && (item.getString("material_no".concat(".number")).equals(code)
                        || item.getString("material_no".concat(".name")).equals(name))) {
                    objects.add(goodsInfo);
                    break;
                }
            }
        }
        return getDynamicObject(bill, objects);
    }

    /**
     * Returns null without a lookup unless both number and name are non-blank. The candidates are
     * not sorted here, so the set's iteration order decides which passing goods info is returned.
     */
    public static DynamicObject getGoodByExpenseItem(Object bill, String number, String name) {
        LOGGER.info(String.format("MaterialToGoodsInfoHelp getGoodByExpenseItem bill:%s code:%s name:%s", SerializationUtils.toJsonString(bill), number, name));
        if (StringUtils.isBlank(number) || StringUtils.isBlank(name)) {
            LOGGER.info("getGoodByExpenseItem 费用项目名称或者编码为空，不进行匹配");
            return null;
        }
        Set<DynamicObject> goodsByMaterSet = MaterialInfoUtil.getGoodsByExpenseItem(number, name);
        return getDynamicObject(bill, Lists.newArrayList(goodsByMaterSet));
    }

    /**
     * Gets candidates by code and material type, returning null when there are none; otherwise the
     * first in sorted order whose filter passes is returned.
     */
    public static DynamicObject getGoodByType(Object bill, String code, String type) {
        Set<DynamicObject> goodsByMaterSet = MaterialInfoUtil.getGoodsByMaterType(code, type);
        if (CollectionUtils.isEmpty(goodsByMaterSet)) {
            return null;
        }
        List<DynamicObject> goodsByMaterList = sortedGoodsInfo(goodsByMaterSet);
        return getDynamicObject(bill, goodsByMaterList);
    }

    /**
     * 根据物料编码或名称获取物料来源的开票关系，不校验过滤条件
     *
     * @param code 代码
     * @param name 名称
     * @return DynamicObject
     */
    public static DynamicObject getGoodByMaterialNotFilter(String code, String name) {
        // Unlike getGoodByMaterial, only source type "0" is accepted here, a blank type does not
        // count, and the first sorted match is returned with no filter check.
        Set<DynamicObject> goodsByMaterSet = MaterialInfoUtil.getGoodsByMater(code, name);
        List<DynamicObject> goodsByMaterList = sortedGoodsInfo(goodsByMaterSet);
        for (DynamicObject dynamicObject : goodsByMaterList) {
            DynamicObjectCollection infoItem = dynamicObject.getDynamicObjectCollection("bdm_goods_info_item");
            for (DynamicObject item : infoItem) {
                if ("0".equals(item.getString("sourcetype"))
                        && (item.getString("material_no".concat(".number")).equals(code)
                        || item.getString("material_no".concat(".name")).equals(name))) {
                    return dynamicObject;
                }
            }
        }
        return null;
    }

    private static List<DynamicObject> sortedGoodsInfo(Set<DynamicObject> goodsByMaterSet) {

        // The second sort is stable over the ordered result of the first, so the list ends up
        // ordered by control strategy descending, ties by priority ascending. For A(strategy "2",
        // priority 5), B("1", 1) and C("2", 3) the result is C, A, B.
        return goodsByMaterSet.stream().sorted(Comparator.comparing(o -> o.getInt("priority")))
                .sorted(Comparator.comparing(o -> o.getString("ctrlstrategy"), Comparator.reverseOrder()))
                .collect(Collectors.toList());

    }

    /**
     * Returns the first sorted goods info with a goods-name item whose model code equals the code
     * or whose material name equals the name, without evaluating filters.
     */
    public static DynamicObject getGoodByNameNotFilter(String code, String name) {
        Set<DynamicObject> goodsByMaterSet = MaterialInfoUtil.getGoodsByMater(code, name);
        List<DynamicObject> goodsByMaterList = sortedGoodsInfo(goodsByMaterSet);
        for (DynamicObject dynamicObject : goodsByMaterList) {
            DynamicObjectCollection infoItem = dynamicObject.getDynamicObjectCollection("bdm_goods_info_item");
            for (DynamicObject item : infoItem) {
                if ("2".equals(item.getString("sourcetype"))
                        && (item.getString("modelnum_code").equals(code)
                        || item.getString("material_name").equals(name))) {
                    return dynamicObject;
                }
            }
        }
        return null;
    }

    /**
     * Returns the highest-ranked goods info by control strategy and priority for the code and
     * type, or null when there is none; filters are not evaluated.
     */
    public static DynamicObject getGoodByTypeNotFilter(String code, String type) {
        Set<DynamicObject> goodsByMaterSet = MaterialInfoUtil.getGoodsByMaterType(code, type);
        if (CollectionUtils.isEmpty(goodsByMaterSet)) {
            return null;
        }
        List<DynamicObject> goodsByMaterList = sortedGoodsInfo(goodsByMaterSet);
        return goodsByMaterList.get(0);
    }

    /**
     * 根据物料的code和name 获取物料的类别名称
     *
     * @param dtos
     * @return 物料（code:name）和 DynamicObject
     */
    public static Map<String, DynamicObject> initMaterialTypeName(Set<GoodsInfoQueryDTO> dtos) {
        // Only enabled materials in status "C" are loaded, restricted to the OR of one (number and
        // name) pair per dto.
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and("status", "=", "C");
        QFilter qFilter = null;
        for (GoodsInfoQueryDTO dto : dtos) {
            if (null == qFilter) {
                qFilter = new QFilter("number", "=", dto.getCode());
                qFilter.and("name", "=", dto.getName());
            } else {
                QFilter qFilter1 = new QFilter("number", "=", dto.getCode());
                qFilter1.and("name", "=", dto.getName());
                qFilter.or(qFilter1);
            }
        }
        filter.and(qFilter);
        DynamicObject[] materialsDO = BusinessDataServiceHelper.load("bd_material", "number,name,group", filter.toArray());
        Map<String, DynamicObject> materialType = new HashMap<>(materialsDO.length);
        for (DynamicObject material : materialsDO) {
            String number = material.getString("number");
            String name = material.getString("name");
            // Keys are built as name, colon, number, so a material Bolt with number M01 is stored
            // under "Bolt:M01".
            materialType.put(name + ':' + number, material);
        }
        return materialType;
    }

    /**
     * 根据名称和编码获取费用项目对应的开票关系
     *
     * @param number 编码
     * @param name   费用项目
     * @return DynamicObject
     */
    public static DynamicObject getGoodByExpenseItemNotFilter(String number, String name) {
        // Takes the highest-ranked expense-item goods info after sorting, without evaluating
        // filters; when none is found a log line records the number and name.
        LOGGER.info(String.format("MaterialToGoodsInfoHelp getGoodByExpenseItemNotFilter number:%s ,name:%s", number, name));
        Set<DynamicObject> goodsInfos = MaterialInfoUtil.getGoodsByExpenseItem(number, name);
        if (CollectionUtils.isNotEmpty(goodsInfos)) {
            List<DynamicObject> goodsByMaterList = sortedGoodsInfo(goodsInfos);
            return goodsByMaterList.get(0);
        }
        LOGGER.info(String.format("ExpenseItem Mapping is null number:%s ,name:%s", number, name));
        return null;
    }

    /**
     * Reads the completion switch from the per-org settings, which come from the cache when
     * present.
     */
    public static boolean getCompletion(long orgId) {
        Map<String, Object> goodsInfoCompletion = getGoodsInfoCompletion(orgId);
        return (boolean) goodsInfoCompletion.get("completion");
    }

    /**
     * Reads the policy-logo completion switch from the same per-org settings as getCompletion.
     */
    public static boolean getCompletionPolicylogo(long orgId) {
        Map<String, Object> goodsInfoCompletion = getGoodsInfoCompletion(orgId);
        return (boolean) goodsInfoCompletion.get("completion_policylogo");
    }

    /**
     * Returns the org's settings from the cache when a value is present; otherwise loads
     * completion and completion_policylogo from bdm_inv_item_setting and caches the result as
     * JSON. An org without a setting record caches both switches as false, so later calls no
     * longer query the table.
     */
    private static Map<String, Object> getGoodsInfoCompletion(long orgId) {
        String goodsInfoCompletionStr = CacheHelper.get(GOODSINFO_COMPLETION + orgId);

        if (StringUtils.isNotBlank(goodsInfoCompletionStr)) {
            return SerializationUtils.fromJsonString(goodsInfoCompletionStr, Map.class);
        }

        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bdm_inv_item_setting", String.join(",", "completion", "completion_policylogo"), new QFilter("org", "=", orgId).toArray());

        Map<String, Object> goodsInfoCompletionMap = new HashMap<>(4);
        if (null == dynamicObject) {
            goodsInfoCompletionMap.put("completion", Boolean.FALSE);
            goodsInfoCompletionMap.put("completion_policylogo", Boolean.FALSE);
        } else {
            goodsInfoCompletionMap = DynamicObjectUtil.dynamicObject2Map(dynamicObject);
        }
        CacheHelper.put(GOODSINFO_COMPLETION + orgId, SerializationUtils.toJsonString(goodsInfoCompletionMap));
        return goodsInfoCompletionMap;
    }

    /**
     * 通过fpy接口，根据名称获取是否存在商品编码
     *
     * @param detail       发票明细Vo
     * @param goodsCodeMap 名称编码的map
     */
    public static void setGoodsInfoByInstitute(Map<String, Object> detail, Map<String, String> goodsCodeMap) {
        //商品编码存在的不进行商品对应
        if (StringUtils.isNotBlank(detail.get("goodscode"))) {
            return;
        }
        OpenInvoiceService service = new OpenInvoiceService();
        // Only the first returned goods info is used, and the name-to-code pair is also stored in
        // goodsCodeMap for the caller's later lines.
        List<GoodsInfo> goodsList = service.queryGoodsInfoByFpy((String) detail.get("goodsname"));
        LOGGER.info(String.format("MaterialToGoodsInfoHelp setGoodsInfoByInstitute goodsList:%s", SerializationUtils.toJsonString(goodsList)));
        if (CollectionUtils.isEmpty(goodsList)) {
            return;
        }
        GoodsInfo goodsInfo = goodsList.get(0);
        String goodsCode = goodsInfo.getGoodsCode();
        detail.put("goodscode", goodsCode);
        goodsCodeMap.put((String) detail.get("goodsname"), goodsCode);
    }

    /**
     * 用开票项信息补全发票明细
     *
     * @param detail          发票明细
     * @param goodByMaterial 基础资料开票项目
     */
    private static void setDetail(Map<String, Object> detail, DynamicObject goodByMaterial) {
        // In this map "spbm" receives the goods info number and "goodscode" receives the tax class
        // merge code; the tax rate is filled only when blank, while the remaining fields are
        // overwritten.
        detail.put("spbm", goodByMaterial.get("number"));
        detail.put("goodsname", goodByMaterial.getString("name"));
        detail.put("specification", goodByMaterial.get("specifications"));
        detail.put("goodscode", goodByMaterial.getDynamicObject("taxcode").getString("mergecode"));
        detail.put("unit", goodByMaterial.get("unit"));
        Object taxRate = detail.get("taxrate");
        if (StringUtils.isBlank(taxRate)) {
            detail.put("taxrate", goodByMaterial.get("taxrate"));
        }
        detail.put("policylogo", goodByMaterial.get("privilegeflag"));
        detail.put("policycontants", goodByMaterial.get("privilegetype"));
        detail.put("goodsid", goodByMaterial.get("id"));
    }

    /**
     * 依次按商品名称、物料、物料类别、费用项目获取开票项
     *
     * @param detail       发票明细
     * @param spbm         商品编码
     * @param goodsName    商品名称
     */
    public static void matchGoodsInfoJournal(Map<String, Object> detail, String spbm, String goodsName) {
        // Blank code or name is passed as null, and the lookups are tried in order goods name,
        // material, material type, expense item; the first non-null result is written into the
        // detail, and with no match the detail is left unchanged.
        DynamicObject goodByMaterial = getGoodByNameNotFilter(StringUtils.isNotBlank(spbm) ? spbm : null, StringUtils.isNotBlank(goodsName) ? goodsName : null);
        if (null == goodByMaterial) {
            goodByMaterial = getGoodByMaterialNotFilter(StringUtils.isNotBlank(spbm) ? spbm : null, StringUtils.isNotBlank(goodsName) ? goodsName : null);
        }
        if (null == goodByMaterial) {
            goodByMaterial = getGoodByTypeNotFilter(StringUtils.isNotBlank(spbm) ? spbm : null, StringUtils.isNotBlank(goodsName) ? goodsName : null);
        }
        if (null == goodByMaterial) {
            goodByMaterial = getGoodByExpenseItemNotFilter(StringUtils.isNotBlank(spbm) ? spbm : null, StringUtils.isNotBlank(goodsName) ? goodsName : null);
        }
        if (null != goodByMaterial) {
            setDetail(detail, goodByMaterial);
        }
    }

    /**
     * 单位转换处理
     *
     * @param unitConversionConfig
     * @param goodByMaterial
     * @param billItem
     */
    public static void setUnitConversion(UnitConversionConfig unitConversionConfig, DynamicObject goodByMaterial, DynamicObject billItem) {
        // Each early return appends its reason to the shared description builder, so the caller
        // can see why no conversion happened.
        StringBuilder description = unitConversionConfig.getBuilder();
        if (!unitConversionConfig.getUnitToGoodsInfo()) {
            description.append(ResManager.loadKDString("计量单位没有取下游", "MaterialToGoodsInfoHelp_2", "imc-sim-service", new Object[0]));
            return;
        }
        // Only match rule types "01" and "00" allow conversion.
        if (!"01".equals(unitConversionConfig.getMatchRulesType()) && !"00".equals(unitConversionConfig.getMatchRulesType())) {
            description.append(ResManager.loadKDString("单位换算非物料匹配或者优先级匹配", "MaterialToGoodsInfoHelp_3", "imc-sim-service", new Object[0]));
            return;
        }
        String benchMark = billItem.getString("benchmark");
        // A bill item with benchmark "1" is skipped.
        if ("1".equals(benchMark)) {
            description.append(ResManager.loadKDString("金额基准不匹配", "MaterialToGoodsInfoHelp_4", "imc-sim-service", new Object[0]));
            return;
        }
        DynamicObject materielfield = billItem.getDynamicObject("materielfield");
        if (null == materielfield) {
            description.append(ResManager.loadKDString("单据的物料字段为空", "MaterialToGoodsInfoHelp_5", "imc-sim-service", new Object[0]));
            return;
        }
        // The bill item's material primary key is compared with each material item's material to
        // find the item holding the conversion rate.
        Object invoiceItemsCode = materielfield.getPkValue();

        DynamicObjectCollection items = goodByMaterial.getDynamicObjectCollection("bdm_goods_info_item");
        // Only material-source items are considered; a missing source unit or item base unit adds
        // a note and moves on to the next item.
        for (DynamicObject item : items) {
            if (!GoodsInfoConstant.SourceTypeEnum.MATERIAL.getCode().equals(item.getString("sourcetype"))) {
                continue;
            }
            String billItemUnit = billItem.getString("oriunit");
            if (StringUtils.isBlank(billItemUnit) || null == item.getDynamicObject("baseunit")) {
                description.append(ResManager.loadKDString("单据的原始计量单位字段为空或者开票项目的计量单位为空;", "MaterialToGoodsInfoHelp_6", "imc-sim-service", new Object[0]));
                continue;
            }
            DynamicObject material = item.getDynamicObject("material_no");
            if (invoiceItemsCode.equals(material.getPkValue())) {
                // The bill item's original unit name must equal the item's base unit name;
                // otherwise the item is skipped with a note.
                if (!billItemUnit.equals(item.getString("baseunit.name"))) {
                    description.append(ResManager.loadKDString("单据的原始计量单位名称和开票项的计量单位名称不等;", "MaterialToGoodsInfoHelp_7", "imc-sim-service", new Object[0]));
                    continue;
                }
                // An item with no model rate is skipped silently; otherwise the unit field is set
                // to the material's base unit and quantity and prices are rescaled by that rate.
                String modelnumRate = item.getString("modelnum_rate");
                if (StringUtils.isEmpty(modelnumRate)) {
                    continue;
                }
                billItem.set("unitfield", material.get("baseunit"));
                BigDecimal conversionRate = new BigDecimal(modelnumRate);
                description.append(ResManager.loadKDString("准备进入计量单位转换;", "MaterialToGoodsInfoHelp_8", "imc-sim-service", new Object[0]));
                //计算单价 数量
                setInvoiceUintPrice(conversionRate, billItem, "", unitConversionConfig.getPrecision());
            }
        }
    }

    /**
     * 设置计算好的单价 数量
     *
     * @param conversionRate 转换率
     * @param billItem
     * @param hsbz
     * @param precision
     */
    public static void setInvoiceUintPrice(BigDecimal conversionRate, DynamicObject billItem, String hsbz, Integer precision) {
        // Nothing is done when there is no quantity or rate, or when the rate equals 1 by value,
        // so 1.00 also counts as 1.
        if (StringUtils.isBlank(billItem.getString("num")) || StringUtils.isBlank(conversionRate) || conversionRate.compareTo(BigDecimal.ONE) == 0) {
            LOGGER.info("没有数量，不涉及计算换算率 换算率为1 不进行反算");
            return;
        }
        BigDecimal num = billItem.getBigDecimal("num");
        BigDecimal taxUnitPrice = billItem.getBigDecimal("taxunitprice");
        BigDecimal unitPrice = billItem.getBigDecimal("unitprice");

        // 数量为0不重新计算
        if (BigDecimalUtil.compareZero(num)) {
            return;
        }
        //新数量
        BigDecimal newNum = UnitPriceHelper.getValue(num.multiply(conversionRate), ResManager.loadKDString("经过单位转换率后计算的数量", "MaterialToGoodsInfoHelp_9", "imc-sim-service", new Object[0]));
        // Quantity is multiplied by the rate and both unit prices are divided by it at the given
        // precision, rounding half up. With num 10, rate 12 and unit price 100 at precision 2,
        // newNum is 120 and newUnitPrice 8.33, so newAmount is 999.60.
        BigDecimal newTaxUnitPrice = taxUnitPrice.divide(conversionRate, precision, RoundingMode.HALF_UP);
        BigDecimal newUnitPrice = unitPrice.divide(conversionRate, precision, RoundingMode.HALF_UP);
        //金额=数量*单价
        BigDecimal newAmount = newUnitPrice.multiply(newNum);
        BigDecimal abs = BigDecimalUtil.abs(newAmount.subtract(billItem.getBigDecimal("amount")));
        String conversionConfig = ImcConfigUtil.getValue(CALCULATION_UNIT_CONVERSION_RATE, CALCULATION_UNIT_CONVERSION_RATE);
        // In that example the gap to an amount of 1000 is 0.40, above 0.01, so when recalculation
        // is needed and allowed the prices are recomputed from the amount and tax amount over
        // newNum; at precision 6 the gap is 0.00004 and the divided prices stay.
        if (BotpHelper.needReCalAmount() && abs.compareTo(new BigDecimal("0.01")) > 0 && getConversionConfig(conversionConfig)) {
            LOGGER.info("执行反算----");
            newTaxUnitPrice = UnitPriceHelper.calcPriceOrNum(billItem.getBigDecimal("taxamount"), newNum);
            newUnitPrice = UnitPriceHelper.calcPriceOrNum(billItem.getBigDecimal("amount"), newNum);
        }
        billItem.set("num", newNum);
        billItem.set("taxunitprice", newTaxUnitPrice);
        billItem.set("unitprice", newUnitPrice);

        // The from-price pair is rescaled by the same rate and, under the same recalculation
        // conditions, recomputed by dividing the from amounts by newNum.
        BigDecimal newFromTaxPrice = billItem.getBigDecimal("fromtaxprice").divide(conversionRate, precision, RoundingMode.HALF_UP);
        BigDecimal newFromPrice = billItem.getBigDecimal("fromprice").divide(conversionRate, precision, RoundingMode.HALF_UP);

        abs = BigDecimalUtil.abs(newFromPrice.subtract(billItem.getBigDecimal("fromamount")));
        if (BotpHelper.needReCalAmount() && abs.compareTo(new BigDecimal("0.01")) > 0 && getConversionConfig(conversionConfig)) {
            newFromTaxPrice = billItem.getBigDecimal("fromtaxamount").divide(newNum, precision, RoundingMode.HALF_UP);
            newFromPrice = billItem.getBigDecimal("fromamount").divide(newNum, precision, RoundingMode.HALF_UP);
        }
        billItem.set("fromtaxprice", newFromTaxPrice);
        billItem.set("fromprice", newFromPrice);

        // The remaining valid quantity becomes the converted quantity, the applied rate is stored
        // in both rate fields, and the current rate is set to 1.
        billItem.set("remainvalidnum", newNum);
        billItem.set("modelnumrate", conversionRate);
        billItem.set("orimodelnumrate", conversionRate);
        billItem.set("CURRENTMODELNUMRATE", 1);

    }

    /*
     * 获取反算配置项，默认true
     * */
    private static boolean getConversionConfig(String conversionConfig) {
        // A blank setting enables recalculation; otherwise only text that Boolean.parseBoolean
        // reads as true, in any case, enables it.
        return StringUtils.isBlank(conversionConfig) || Boolean.parseBoolean(conversionConfig);
    }

    /*
        获取原始数量
     */
    public static BigDecimal gerOriNum(BigDecimal conversionRate, BigDecimal newNum) {
        // A null or zero quantity, or a null or zero rate, returns the quantity unchanged;
        // otherwise the result comes from calcPriceOrNum with the quantity and rate, the same
        // helper setInvoiceUintPrice uses to get a price from an amount and a quantity.
        if (null == newNum || BigDecimalUtil.compareZero(newNum)) {
            return newNum;
        }
        if (null == conversionRate || BigDecimalUtil.compareZero(conversionRate)) {
            return newNum;
        }
        return UnitPriceHelper.calcPriceOrNum(newNum, conversionRate);
    }
}
