/*
 * Prepares the invoice-issuing form from a scanned-invoice record. initScanInvoice loads the
 * record by primary key and limits the issue-type dropdown to positive invoices. It copies the
 * organisation and buyer details into the model and sends the buyer name to the title HTML
 * control. If the form carries a device number with a default goods setting, that goods record is
 * turned by buildGoodToItem into a one-row JSON item list for the line-item control. The
 * invoice-type view is refreshed last.
 */
package kd.imc.sim.formplugin.issuing.control;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;

public class CreateInvoiceScanControl extends CreateInvoiceBaseControl {
    /**
     * 加载扫码发票
     */
    public static void initScanInvoice(Object pk, AbstractFormPlugin formPlugin, IFormView view) {
        DynamicObject scanDynamicObject = BusinessDataServiceHelper.loadSingle(pk, "sim_scan_invoice");
        Map<String,String> issueTypeSelectMap =new HashMap<>();
        // The map has a single entry, so the dropdown offers only the positive-invoice option,
        // stored as "0".
        issueTypeSelectMap.put(ResManager.loadKDString("正数发票","CreateInvoiceScanControl_0", "imc-sim-service", new Object[0]),"0");
        ViewUtil.setDropDownViewData(formPlugin,"issuetype",issueTypeSelectMap);
        // The base initialisation runs first, so the setValue calls below overwrite anything it
        // set for the same fields.
        autoBaseInit(scanDynamicObject,formPlugin);
        view.getModel().setValue("orgid", scanDynamicObject.getDynamicObject("org"));
        view.getModel().setValue("remark", "");
        // String concatenation turns a null field into the text "null", so a missing address gives
        // "null 123".
        view.getModel().setValue("buyeraddr", scanDynamicObject.get("address") + " " + scanDynamicObject.get("invoicephone"));
        view.getModel().setValue("buyerbank", scanDynamicObject.get("bank") + " " + scanDynamicObject.get("bankaccount"));
        Map<String, Object> showDataMap = new HashMap<>(4);
        showDataMap.put("buyername",  scanDynamicObject.get("buyername"));
        showDataMap.put("isInit", "1");
        showDataMap.put("eventkey", "updateTitle");
        ViewUtil.bindDataToHtml(formPlugin, showDataMap,"querytitlediy");
        String deviceNo = (String) view.getModel().getValue("jqbh");
        // Without a device number, no default goods are looked up and the line-item control gets
        // no data.
        if (StringUtils.isNotBlank(deviceNo)) {
            QFilter filter = new QFilter("eqinfono", "=", deviceNo);
            filter.and("defaultgoods", "=", true);
            // Matches the setting row for this device that is flagged as default goods; null when
            // none exists.
            DynamicObject defaultGood = QueryServiceHelper.queryOne("bdm_scaninvoice_setting", "goodscode", filter.toArray());
            if (defaultGood != null) {
                String goodsCode = defaultGood.getString("goodscode");
                filter = new QFilter("number", "=", goodsCode);
                DynamicObject good = BusinessDataServiceHelper.loadSingle("bdm_goods_info", GoodsInfoConstant.SELECT_PROPERTIES, filter.toArray());
                JSONArray goodJsonArray = buildGoodToItem(good);
                // A fresh map is used so the title-control keys are not sent to the line-item
                // control; hsbz is taken from the current form.
                showDataMap = new HashMap<>(8);
                showDataMap.put("items", goodJsonArray);
                showDataMap.put("editType", "0");
                showDataMap.put("kplx", "0");
                showDataMap.put("taxAdjustMode", "-1");
                showDataMap.put("eventkey", "loadData");
                showDataMap.put("hsbz",view.getModel().getValue("hsbz"));
                ViewUtil.bindDataToHtml(formPlugin, showDataMap, "customcontrolap");
            }

        }
        // The type is read after the fields above are set, and isSpecialInvoice chooses the view
        // layout.
        String invoiceType = (String)formPlugin.getView().getModel().getValue("invoicetype");
        CreateInvoiceBaseControl.updateInvoiceTypeView(InvoiceUtils.isSpecialInvoice(invoiceType),invoiceType,view);
    }


    /**
     * 商品信息转换为发票明细行
     */
    public static JSONArray buildGoodToItem(DynamicObject good) {
        JSONArray jsonArray = new JSONArray();
        JSONObject item = new JSONObject();
        DynamicObject taxRateCodeDynamicObject = good.getDynamicObject("taxcode");
        // The goods code on the line is the tax code's mergecode, not the goods number.
        String taxCode = taxRateCodeDynamicObject.getString("mergecode");
        item.put("spbm", taxCode);
        String simpleCodeName = taxRateCodeDynamicObject.getString("simplename");
        // Wraps the short name in asterisks, for example "abc" becomes "*abc*".
        simpleCodeName = String.format("*%s*",simpleCodeName);
        item.put("spmc", simpleCodeName);
        String goodsName = good.getString("name");
        // The prefix is added only if it is absent, so "*abc*Tea" stays unchanged and "Tea"
        // becomes "*abc*Tea".
        if (!goodsName.contains(simpleCodeName)){
            goodsName = simpleCodeName + goodsName;
        }
        item.put("xmmc", goodsName);
        item.put("xmlx", "0");
        item.put("xmdw", good.get("unit"));
        String yhzcbs = good.getString("privilegeflag");
        String yhzcnr = good.getString("privilegetype");
        String slText = good.getString("taxrate");
        // Normalises only the display rate: "0.1" becomes "0.10", any zero spelling becomes
        // "0.00Z3", and other values pass through unchanged; sl keeps the raw rate.
        if("0.1".equals(slText)){
            slText = "0.10";
        }else if("0.00".equals(slText)||"0.0".equals(slText)||"0".equals(slText)){
            slText = "0.00Z3";
        }
        item.put("slText",slText);
        item.put("sl", good.getString("taxrate"));
        // With privilege flag "1", the privilege type overrides slText. Export types give 0.00Z0,
        // exempt gives 0.00Z1, non-taxable gives 0.00Z2, and the simplified-levy types give 0.03,
        // 0.015 or 0.05 and are recorded in zzstsgl. An unrecognised type keeps slText but is
        // still recorded.
        if("1".equals(yhzcbs)){
            if("出口退税".equals(yhzcnr)||"出口零税".equals(yhzcnr)){
                item.put("slText","0.00Z0");
            }else if("免税".equals(yhzcnr)){
                item.put("slText","0.00Z1");
            }else if("不征税".equals(yhzcnr)){
                item.put("slText","0.00Z2");
            } else if (StringUtils.equals("按3%简易征收", yhzcnr)) {
                item.put("slText", "0.03");
                item.put("zzstsgl", yhzcnr);
            }else if (StringUtils.equals("按5%简易征收减按1.5%计征", yhzcnr)) {
                item.put("slText", "0.015");
                item.put("zzstsgl", yhzcnr);
            }else if (StringUtils.equals("按5%简易征收", yhzcnr)) {
                item.put("slText", "0.05");
                item.put("zzstsgl", yhzcnr);
            }else{
                item.put("zzstsgl", yhzcnr);
            }
        } else {
            item.put("zzstsgl","");
        }
        item.put("ggxh", good.get("specifications"));
        item.put("kce","");
        String goodHsbz = good.getString("isinclusive");
        BigDecimal hsPrice,price;
        // When isinclusive is "0", prices is read as the tax-inclusive price and price as the
        // exclusive one; any other value swaps them.
        if("0".equals(goodHsbz)){
            hsPrice = good.getBigDecimal("prices");
            price = good.getBigDecimal("price");
        }else{
            hsPrice = good.getBigDecimal("price");
            price = good.getBigDecimal("prices");
        }
        // Quantity, tax and both amounts start empty; only unit prices may be prefilled.
        item.put("xmsl", "");
        item.put("se", "");
        item.put("xmje", "");
        item.put("xmjehs", "");
        // Both unit prices are filled only when the tax-inclusive price is non-zero; a zero price
        // leaves both blank.
        if (BigDecimal.ZERO.compareTo(hsPrice) != 0) {
            item.put("xmdj", price);
            item.put("xmdjhs", hsPrice);
        } else {
            item.put("xmdj", "");
            item.put("xmdjhs", "");
        }
        jsonArray.add(item);
        return jsonArray;
    }

}
