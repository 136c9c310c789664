/*
 * Builds the field map used to refill one invoice detail row after a user picks either a tax
 * classification code or a goods record. Both builders parse the row's current JSON, load the
 * chosen record by primary key, and fill keys such as spbm, spmc, xmmc, sl and slText. They then
 * call warpTaxRate, so that a non-empty detail tax rate keeps the row's own sl and slText. Special
 * tax treatments applied afterwards can still overwrite slText with coded zero-rate values. Both
 * builders set hsbz to "1" in the map they return.
 */
package kd.imc.sim.formplugin.issuing.helper;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.sim.common.utils.MathUtils;

public class CreateInvoiceGoodsHelper {

    private static final Log LOGGER = LogFactory.getLog(CreateInvoiceGoodsHelper.class);

    /**
     * 弹窗分类信息
     *
     * @param rowData                行数据
     * @param currentRow             当前行index
     * @param billEditDetailTaxRate 税率
     * @param actionId               事件列标识
     * @param pkValue                pk
     * @return 分类信息
     */
    public Map<String, Object> goodsTreeCloseBack(String rowData, String currentRow,
                                                  String billEditDetailTaxRate, String actionId,
                                                  Object pkValue) {
        // Any exception in this block is caught below, including the summary-item KDBizException,
        // and is logged and rethrown with the generic queryGoods message.
        try {
            // 获取编码
            String filed = "id,name,taxrate,mergecode,simplename,sumitem,vatspecialmanagement";
            DynamicObject baseTaxCode =
                    BusinessDataServiceHelper.loadSingle(pkValue, "er_taxclasscode", filed);
            // 简称
            String simpleCodeName = baseTaxCode.getString("simplename");
            // 税目名称
            String goodsName = baseTaxCode.getString("name");
            // 税率
            BigDecimal taxRate = baseTaxCode.getBigDecimal("taxrate");
            // 判断当前条码是否存在汇总项
            String sumItem = baseTaxCode.getString("sumitem");
            // A code whose sumitem is "Y" is a summary item, and it is rejected before any row
            // data is parsed.
            if ("Y".equals(sumItem)) {
                throw new KDBizException(ResManager.loadKDString("不能选择商品编码为汇总项的",
                        "CreateInvoiceGoodsHelper_0", "imc-sim-service", new Object[] {}));
            }

            JSONObject json = JSONObject.parseObject(rowData);
            Map<String, Object> showDataMap = Maps.newHashMapWithExpectedSize(16);

            showDataMap.put("eventkey", actionId);
            showDataMap.put("rowid", currentRow);
            showDataMap.put("spbm", baseTaxCode.get("mergecode"));
            // The simple name is wrapped in asterisks, so simplename "X" gives spmc "*X*"; the
            // same prefix is later put in front of xmmc.
            showDataMap.put("spmc", "*" + simpleCodeName + "*");
            showDataMap.put("xmdj", json.getString("xmdj"));
            showDataMap.put("xmdjhs", json.getString("xmdjhs"));
            // A missing unit or specification becomes an empty string, not null.
            showDataMap.put("xmdw", json.getString("xmdw") == null ? "" : json.getString("xmdw"));
            showDataMap.put("ggxh", json.getString("ggxh") == null ? "" : json.getString("ggxh"));
            // 税率
            String taxRateStr = String.valueOf(taxRate.doubleValue());
            showDataMap.put("sl", taxRateStr);
            showDataMap.put("slText", taxRateStr);
            // This runs after the defaults above, so when a detail tax rate is given, the row's
            // existing sl and slText replace the code's rate.
            warpTaxRate(billEditDetailTaxRate,json,showDataMap);
            // 去掉项目名称中原有的简称前缀
            String xmmc = json.getString("xmmc");
            if (StringUtils.isEmpty(xmmc)) {
                xmmc = goodsName;
            } else if (xmmc.indexOf('*') != -1) {
                xmmc = xmmc.substring(xmmc.lastIndexOf('*') + 1);
            }
            // 不征税类型处理
            if ("不征税".equals(baseTaxCode.getString("vatspecialmanagement"))) {
                // This is applied after warpTaxRate, so a non-taxable code overrides even a kept
                // row slText.
                showDataMap.put("slText", "0.00Z2");
            }
            showDataMap.put("xmmc", "*" + simpleCodeName + "*" + xmmc);
            showDataMap.put("index", json.getString("index"));
            showDataMap.put("hsbz", "1");
            return showDataMap;
        } catch (Exception e) {
            LOGGER.error("queryGoods解析异常", e);
            throw new KDBizException(
                ResManager.loadKDString("queryGoods解析异常", "CreateInvoiceGoodsHelper_1", "imc-sim-service",
                    new Object[] {}));
        }
    }

    /**
     * Only a non-empty billEditDetailTaxRate triggers the copy; otherwise the values already in
     * showDataMap stay as they are.
     */
    public static void warpTaxRate(String billEditDetailTaxRate, JSONObject json, Map<String, Object> showDataMap) {
        // 明细已有税率时，保留行上原有税率
        if(!StringUtils.isEmpty(billEditDetailTaxRate)){
            showDataMap.put("sl", json.get("sl"));
            showDataMap.put("slText", json.get("slText"));
        }
    }

    /**
     * 按商品信息回填明细行数据
     */
    public Map<String, Object> customerGoodsCloseBack(String rowData, String currentRow,
                                                  String billEditDetailTaxRate, String actionId,
                                                  Object pkValue) {
        // The goods record's taxcode reference supplies mergecode and simplename, and the goods
        // record itself supplies the prices, tax rate, name, unit and privilege fields.
        DynamicObject markObj = BusinessDataServiceHelper.loadSingle(pkValue,
            "bdm_goods_info");
        DynamicObject dynamicObject = markObj.getDynamicObject("taxcode");

        JSONObject json = JSONObject.parseObject(rowData);
        Map<String, Object> showDataMap = Maps.newHashMapWithExpectedSize(16);
        // These row values are placeholders: xmdj is replaced by the price branch, and xmdw and
        // ggxh are replaced by the goods record further down.
        showDataMap.put("xmdj", json.getString("xmdj"));
        showDataMap.put("xmdw", json.getString("xmdw"));
        showDataMap.put("ggxh", json.getString("ggxh"));

        showDataMap.put("eventkey", actionId);
        showDataMap.put("rowid", currentRow);
        showDataMap.put("spbm", dynamicObject.getString("mergecode"));
        showDataMap.put("spmc", "*" + dynamicObject.get("simplename") + "*");
        showDataMap.put("zzstsgl", markObj.getString("privilegetype"));

        BigDecimal price = markObj.getBigDecimal("price");
        // A null or zero price gives "", while any other price loses trailing zeros, so 12.500
        // becomes "12.5".
        String xmdjStr = MathUtils.isNullOrZero(price)
                ? "" : price.stripTrailingZeros().toPlainString();
        BigDecimal prices = markObj.getBigDecimal("prices");
        String xmdjsStr = MathUtils.isNullOrZero(prices)
                ? "" : prices.stripTrailingZeros().toPlainString();
        String hsbz = markObj.getString("isinclusive");
        // When isinclusive is "1", xmdj takes prices and xmdjhs takes price; for any other value
        // the two are swapped.
        if ("1".equals(hsbz)) {
            showDataMap.put("xmdj", xmdjsStr);
            showDataMap.put("xmdjhs", xmdjStr);
        } else {
            showDataMap.put("xmdj", xmdjStr);
            showDataMap.put("xmdjhs", xmdjsStr);
        }

        String taxRate = markObj.getString("taxrate");
        // A rate of exactly "0" sets only sl and leaves slText unset. Any other non-blank rate is
        // reformatted through Double, so "0.13" stays "0.13" and "13" becomes "13.0".
        if ("0".equals(taxRate)) {
            showDataMap.put("sl", "0");
        } else if (StringUtils.isNotBlank(taxRate)) {
            showDataMap.put("sl", String.valueOf(Double.valueOf(taxRate)));
            showDataMap.put("slText", String.valueOf(Double.valueOf(taxRate)));
        }
        warpTaxRate(billEditDetailTaxRate,json,showDataMap);

        showDataMap.put("xmmc", "*" + dynamicObject.get("simplename") + "*" + markObj.getString("name"));
        showDataMap.put("xmdw", markObj.get("unit"));
        showDataMap.put("index", json.getString("index"));
        showDataMap.put("ggxh", markObj.get("specifications"));

        String privilegeFlag = markObj.getString("privilegeflag");
        String privilegeType = markObj.getString("privilegetype");
        // These codes are written after warpTaxRate, so they win over a kept row slText. With
        // privilegeflag "0", only 普通零税率 sets a code. Otherwise the three listed types map to their
        // codes, and any other type is written again into zzstsgl.
        if ("0".equals(privilegeFlag)) {
            // 普通零税率
            if ("普通零税率".equals(privilegeType)) {
                showDataMap.put("slText", "0.00Z3");
            }
        } else {
            switch (privilegeType) {
                case "免税":
                    showDataMap.put("slText", "0.00Z1");
                    break;
                case "不征税":
                    showDataMap.put("slText", "0.00Z2");
                    break;
                case "出口退税":
                    showDataMap.put("slText", "0.00Z0");
                    break;
                default:
                    showDataMap.put("zzstsgl", privilegeType);
            }
        }
        showDataMap.put("hsbz", "1");
        return showDataMap;
    }


}
