/*
 * Matches bill lines to goods-info records and rescales a bill line's quantity and prices by a
 * unit conversion rate. The bill-list loader gathers the distinct codes, names and material types
 * of every detail line and passes them to MaterialInfoUtil2.getInstance. The lookup methods query
 * MaterialInfoUtil2 for candidates, sort most of them by control strategy and priority, and keep
 * those whose used items fit the lookup. They return the first candidate whose filter tag passes
 * ConditionMatchHelper against the bill. setUnitConversion checks the config and the bill line,
 * finds the used item for the line's material, sets the base unit and hands off to
 * setInvoiceUintPrice.
 */
package kd.imc.sim.common.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.dto.GoodsInfoItemVo;
import kd.imc.bdm.common.dto.GoodsInfoVo;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.MaterialInfoUtil2;
import kd.imc.sim.common.dto.goodsinfo.UnitConversionConfig;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.formplugin.match.ConditionMatchHelper;

import org.apache.commons.collections4.CollectionUtils;

public class MaterialToGoodsInfoHelp2 {

    private static final Log LOGGER = LogFactory.getLog(MaterialToGoodsInfoHelp2.class);

    /**
     * Used as both arguments of ImcConfigUtil.getValue; a blank or "true" value lets
     * setInvoiceUintPrice recompute source prices from amounts.
     */
    public static final String CALCULATION_UNIT_CONVERSION_RATE = "calculation_unit_conversion_rate";

    /**
     * Blank values are skipped and the sets drop duplicates, so each code, name or type is passed
     * once, however many lines share it.
     */
    public static void instanceMaterialInfoUtilByBillList2(List<BillVo> bills, long orgId, boolean isBotp) {

        Set<String> codeSet = Sets.newHashSet();
        Set<String> nameSet = Sets.newHashSet();
        Set<String> materialTypeSet=Sets.newHashSet();
        for (BillVo bill : bills) {
            for (BillDetailVo detailVo : bill.getBillDetail()) {
                String goodsCode= detailVo.getGoodsCode();
                String goodsName= detailVo.getGoodsName();
                String materialType=detailVo.getMaterialType();
                if (StringUtils.isNotBlank(goodsCode)) {
                    codeSet.add(goodsCode);
                }
                if (StringUtils.isNotBlank(goodsName)) {
                    nameSet.add(goodsName);
                }
                if(StringUtils.isNotBlank(materialType)){
                    materialTypeSet.add(materialType);
                }

            }
        }
        // 加载原始单据物料
        MaterialInfoUtil2.getInstance(orgId,nameSet, codeSet,materialTypeSet, isBotp);


    }


    /**
     * Lookups run in the order name, then material code or name, then material type; the first
     * non-null result is returned and later lookups are skipped.
     */
    @Deprecated
    public static GoodsInfoVo getGoodInfoByMaterial(BillVo bill, String code, String name, Long org) {

        //先查物料名称
        GoodsInfoVo goodByMaterial = getGoodByGoodName(bill, code, name);
        //查物料编码
        if (null == goodByMaterial) {
            goodByMaterial = getGoodByMaterial(bill, code, name);
        }
        //根据物料分类找对应的货品
        if (null == goodByMaterial) {
            goodByMaterial = getGoodByType(bill, code, name);

        }
        return goodByMaterial;

    }

    /**
     * Keeps a candidate when any of its used items has source type "2" and a material name equal
     * to name; the break adds each candidate at most once, keeping sorted order for the filter
     * pass.
     */
    public static GoodsInfoVo getGoodByGoodName(BillVo bill, String code, String name) {


        Set<GoodsInfoVo> goodsByMaterSet = MaterialInfoUtil2.getGoodsByMater(code, name);
        //按照优先级进行排序
        List<GoodsInfoVo> goodsByMaterList = sortedGoodsInfo(goodsByMaterSet);

        ArrayList<GoodsInfoVo> objects = Lists.newArrayListWithExpectedSize(goodsByMaterList.size());

        for (GoodsInfoVo goodsInfoVo : goodsByMaterList) {
            List<GoodsInfoItemVo> usedItems = goodsInfoVo.getUsedItems();
            for (GoodsInfoItemVo item : usedItems) {

                if (item.getSourcetype().equals("2") && item.getMaterialName().equals(name)) {
                    objects.add(goodsInfoVo);
                    break;
                }
            }
        }

        return getDynamicObject(bill, objects);


    }

    /**
     * A bill that is not already a DynamicObject is copied bean-to-entity into a new
     * "sim_original_bill" object, so filter tags are always checked against one entity type. The
     * first goods in list order whose filter passes wins, which is why callers sort first; an
     * empty list or no passing filter gives null.
     */
    private static GoodsInfoVo getDynamicObject(Object billObj, List<GoodsInfoVo> goodsByMaterList) {


        DynamicObject bill;
        if (billObj instanceof DynamicObject) {
            bill = (DynamicObject) billObj;
        } else {
            bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
            DynamicObjectUtil.bean2DynamicObject(billObj, bill);
        }
        //进行条件判断
        for (GoodsInfoVo good : goodsByMaterList) {


            String filterStr = good.getFilterTag();
            if (ConditionMatchHelper.verify(filterStr, bill)) {
                return good;
            }

        }
        return null;
    }

    public static GoodsInfoVo getGoodByMaterial(Object bill, String code, String name) {


        Set<GoodsInfoVo> goodsByMaterSet = MaterialInfoUtil2.getGoodsByMater(code, name);
        //按照优先级进行排序
        List<GoodsInfoVo> goodsByMaterList = sortedGoodsInfo(goodsByMaterSet);
        ArrayList<GoodsInfoVo> objects = Lists.newArrayListWithExpectedSize(goodsByMaterList.size());

        for (GoodsInfoVo goodsInfo : goodsByMaterList) {
            List<GoodsInfoItemVo> usedItems = goodsInfo.getUsedItems();
            for (GoodsInfoItemVo item : usedItems) {
                // A blank source type counts as material, like "0", so items saved without a type
                // still match by the material's number or name.
                boolean isMaterial = item.getSourcetype().equals("0") || StringUtils.isBlank(item.getSourcetype());
                if (isMaterial && (item.getMaterial().getString("number").equals(code)
                        || item.getMaterial().getString("name").equals(name))) {
                    objects.add(goodsInfo);
                    break;
                }

            }
        }

        return getDynamicObject(bill, objects);

    }

    /**
     * Both number and name must be present, else null is returned before any query; candidates are
     * not sorted, so the filter pass follows the set's iteration order.
     */
    public static GoodsInfoVo getGoodByExpenseItem(Object bill, String number, String name){

        LOGGER.info(String.format("MaterialToGoodsInfoHelp getGoodByExpenseItem bill:%s code:%s name:%s",
                SerializationUtils.toJsonString(bill), number, name));
        if (StringUtils.isBlank(number) || StringUtils.isBlank(name)) {
            LOGGER.info("getGoodByExpenseItem 费用项目名称或者编码为空，不进行匹配");
            return null;
        }

        //费用项目编码不为空
        Set<GoodsInfoVo> goodsByMaterSet = MaterialInfoUtil2.getGoodsByExpenseItem(number, name);
        return getDynamicObject(bill, Lists.newArrayList(goodsByMaterSet));
    }


    public static GoodsInfoVo getGoodByType(Object bill, String code, String type) {


        Set<GoodsInfoVo> goodsByMaterSet = MaterialInfoUtil2.getGoodsByMaterType(code, type);
        // An empty or null candidate set ends the lookup without building a bill entity.
        if (CollectionUtils.isEmpty(goodsByMaterSet)) {
            return null;
        }
        //按照优先级进行排序
        List<GoodsInfoVo> goodsByMaterList = sortedGoodsInfo(goodsByMaterSet);


        return getDynamicObject(bill, goodsByMaterList);

    }

    /**
     * The second sort sets the final order: control strategy descending. Priority ascending
     * decides ties only when the stream keeps the first sort's order, which Stream.sorted
     * guarantees just for ordered streams. Example: A(strategy 1, priority 2), B(1, 1), C(0, 0)
     * gives B, A, C.
     */
    private static List<GoodsInfoVo> sortedGoodsInfo(Set<GoodsInfoVo> goodsByMaterSet) {
        return goodsByMaterSet.stream()
                .sorted(Comparator.comparing(GoodsInfoVo::getPriority))
                .sorted(Comparator.comparing(GoodsInfoVo::getCtrlstrategy, Comparator.reverseOrder()))
                .collect(Collectors.toList());
    }


    /**
     * Each guard that stops the conversion appends a localized reason to the config's description
     * builder before returning, so the builder records why no conversion happened. The match rules
     * type must be "00" or "01", and benchmark "1" stops it.
     */
    public static void setUnitConversion(UnitConversionConfig unitConversionConfig,
                                         GoodsInfoVo goodByMaterial, DynamicObject billItem) {
        //计量单位取下游
        StringBuilder description = unitConversionConfig.getBuilder();
        if (!unitConversionConfig.getUnitToGoodsInfo()) {
            description.append(ResManager.loadKDString("计量单位没有取下游", "MaterialToGoodsInfoHelp_2", "imc-sim-service"));
            return;
        }
        //匹配上物料
        if (!"01".equals(unitConversionConfig.getMatchRulesType()) && !"00".equals(unitConversionConfig.getMatchRulesType())) {
            description.append(ResManager.loadKDString("单位换算非物料匹配或者优先级匹配", "MaterialToGoodsInfoHelp_3", "imc-sim-service"));
            return;
        }


        //【金额基准】
        String benchMark = billItem.getString("benchmark");
        if ("1".equals(benchMark)) {
            description.append(ResManager.loadKDString("金额基准不匹配", "MaterialToGoodsInfoHelp_4", "imc-sim-service"));
            return;
        }


        //单据的物料字段
        DynamicObject materielfield = billItem.getDynamicObject("materielfield");

        if (null == materielfield) {
            description.append(ResManager.loadKDString("单据的物料字段为空", "MaterialToGoodsInfoHelp_5", "imc-sim-service"));
            return;
        }
        Object invoiceItemsCode = materielfield.getPkValue();
        List<GoodsInfoItemVo> usedItems = goodByMaterial.getUsedItems();
        for (GoodsInfoItemVo item : usedItems) {

            if (!GoodsInfoConstant.SourceTypeEnum.MATERIAL.getCode().equals(item.getSourcetype())
                ) {
                continue;
            }


            //单据的计量单位
            String billItemUnit = billItem.getString("oriunit");


            // This note is appended per item, so it may appear several times in the description
            // for one bill line.
            if (StringUtils.isBlank(billItemUnit) || null == item.getBaseUnit()) {
                description.append(ResManager.loadKDString("单据的原始计量单位字段为空或者开票项目的计量单位为空;", "MaterialToGoodsInfoHelp_6", "imc-sim-service"));
                continue;
            }


            DynamicObject material = item.getMaterial();
            // Only the used item whose material has the same primary key as the bill line's
            // material is converted.
            if (!invoiceItemsCode.equals(material.getPkValue())) {
                continue;
            }
            // The bill's original unit text is compared with the base unit's zh_CN name, so a name
            // held only in another locale does not match.
            if (!billItemUnit.equals(item.getBaseUnit().getLocaleString("name").getLocaleValue_zh_CN())) {
                description.append(ResManager.loadKDString("单据的原始计量单位名称和开票项的计量单位名称不等;", "MaterialToGoodsInfoHelp_7", "imc-sim-service"));
                continue;
            }


            String modelnumRate = item.getModelnumRate();
            if (StringUtils.isEmpty(modelnumRate)) {
                continue;
            }


            //基本计量单位
            billItem.set("unitfield", material.get("baseunit"));


            // The rate string is parsed as a BigDecimal; a non-numeric rate throws
            // NumberFormatException here.
            BigDecimal conversionRate = new BigDecimal(modelnumRate);
            description.append(ResManager.loadKDString("准备进入计量单位转换;", "MaterialToGoodsInfoHelp_8", "imc-sim-service"));
            setInvoiceUintPrice(conversionRate,
                    billItem, "", unitConversionConfig.getPrecision(), unitConversionConfig.getFromPricePrecision());

        }


    }


    public static void setInvoiceUintPrice(BigDecimal conversionRate, DynamicObject billItem, String hsbz, int precision, int fromPricePrecision) {

        // A rate of exactly 1 leaves the line untouched, since scaling would change nothing.
        if (StringUtils.isBlank(billItem.getString("num"))
                || StringUtils.isBlank(conversionRate)
                || conversionRate.compareTo(BigDecimal.ONE) == 0) {
            //没有数量或换算率为1时不换算
            LOGGER.info("没有数量，不涉及计算换算率 换算率为1 不进行反算");
            return;
        }


        BigDecimal num = billItem.getBigDecimal("num");
        if (BigDecimalUtil.compareZero(num)) {
            return;
        }
        //计量单位 取下游直接乘换算率
        BigDecimal newNum = UnitPriceHelper.getValue(num.multiply(conversionRate), ResManager.loadKDString("经过单位转换率后计算的数量", "MaterialToGoodsInfoHelp_9", "imc-sim-service"));
        String conversionConfig = ImcConfigUtil.getValue(CALCULATION_UNIT_CONVERSION_RATE, CALCULATION_UNIT_CONVERSION_RATE);
        //金额除以剩余数量得到单价（数量非负数时）
        BigDecimal newTaxUnitPrice = UnitPriceHelper.calcPriceOrNum(billItem.getBigDecimal("taxamount"), newNum);
        BigDecimal newUnitPrice = UnitPriceHelper.calcPriceOrNum(billItem.getBigDecimal("amount"), newNum);

        billItem.set("num", newNum);
        billItem.set("taxunitprice", newTaxUnitPrice);
        billItem.set("unitprice", newUnitPrice);


        // Source prices are divided by the rate at fromPricePrecision, rounding half up; e.g.
        // fromprice 120 at rate 12 and precision 4 gives 10.0000.
        BigDecimal newFromTaxPrice = billItem.getBigDecimal("fromtaxprice").divide(conversionRate, fromPricePrecision, RoundingMode.HALF_UP);
        BigDecimal newFromPrice = billItem.getBigDecimal("fromprice").divide(conversionRate, fromPricePrecision, RoundingMode.HALF_UP);


        // 偏差超过0.01且参数允许时，按金额除以换算后数量重算单价
        BigDecimal abs = BigDecimalUtil.abs(newFromPrice.subtract(billItem.getBigDecimal("fromamount")));

        if (abs.compareTo(new BigDecimal("0.01")) > 0 && getConversionConfig(conversionConfig)) {
            newFromTaxPrice = billItem.getBigDecimal("fromtaxamount").divide(newNum, fromPricePrecision, RoundingMode.HALF_UP);
            newFromPrice = billItem.getBigDecimal("fromamount").divide(newNum, fromPricePrecision, RoundingMode.HALF_UP);
        }
        billItem.set("fromtaxprice", newFromTaxPrice);
        billItem.set("fromprice", newFromPrice);
        // The remaining valid quantity is reset to the converted quantity, and both rate fields
        // store the rate used, so later steps see the line in base units.
        billItem.set("remainvalidnum", newNum);
        billItem.set("modelnumrate", conversionRate);
        billItem.set("orimodelnumrate", conversionRate);
        //此字段置为1
        billItem.set("CURRENTMODELNUMRATE", 1);
    }

    /**
     * Blank counts as enabled; otherwise only "true", in any letter case, enables recomputing.
     */
    private static boolean getConversionConfig(String conversionConfig) {
        return StringUtils.isBlank(conversionConfig) || Boolean.parseBoolean(conversionConfig);
    }


}
