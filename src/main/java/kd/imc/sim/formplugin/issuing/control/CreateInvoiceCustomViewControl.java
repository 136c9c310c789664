/*
 * Builds the payload maps that the invoice form sends to its custom HTML controls through
 * ViewUtil.bindDataToHtml. Each map carries an eventkey (updateTitle, loadData or
 * updateItemEnable) that tells the control what to do. initCustomInvalidViewData first puts an
 * existing invoice's lines and flags into the page cache, and initCustomViewData then reads them
 * back together with model values. The cache must therefore be filled before data is loaded.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 开票界面的自定义控件：明细控件（customcontrolap）与购方、销方抬头控件（querytitlediy、salernamediy）
 */
public class CreateInvoiceCustomViewControl {

    private static final String ITEMS_VIEW = "customcontrolap";

    /** 销方名称抬头控件，其余抬头控件为购方名称 */
    private static final String SALER_TITLE_VIEW = "salernamediy";

    /**
     * A private constructor, because the class holds only static helpers.
     */
    private CreateInvoiceCustomViewControl() {
    }

    /**
     * 更新抬头控件显示的名称
     */
    public static void updateTitleToCustomView(AbstractFormPlugin plugin, String customViewKey, String title) {
        Map<String, Object> showDataMap = new HashMap<>(4);
        showDataMap.put("eventkey", "updateTitle");
        // The name key depends on the target: salername for salernamediy and buyername for any
        // other key.
        showDataMap.put(SALER_TITLE_VIEW.equals(customViewKey) ? "salername" : "buyername", title);
        ViewUtil.bindDataToHtml(plugin, showDataMap, customViewKey);
    }

    /**
     * 按已有发票（复制开票、重新开具）初始化明细控件，明细可编辑
     */
    public static void initCustomInvalidViewData(AbstractFormPlugin plugin, DynamicObject invoice) {
        CreateInvoiceWaitControl.putItems2PageCache(plugin, invoice);
        // hsbz and inventorymark are cached under loadTaxFlag and qdhp, the keys that
        // initCustomViewData reads.
        plugin.getPageCache().put("loadTaxFlag", invoice.getString("hsbz"));
        plugin.getPageCache().put("qdhp", invoice.getString("inventorymark"));
        // Existing invoices always load with editType 0 and no tax difference.
        initCustomViewData(plugin, "0", invoice.getString("issuetype"), null);
    }

    /**
     * 把页面缓存的明细（商品、扣除项、货物运输、旅客运输、车船税）发给明细控件
     *
     * @param editType  编辑类型：0 可编辑，1、2 按税额调整方式受限
     * @param issueType 开票类型
     * @param taxDiff   业务单据税额尾差，没有时为null
     */
    public static void initCustomViewData(AbstractFormPlugin plugin, String editType, String issueType, BigDecimal taxDiff) {
        IPageCache pageCache = plugin.getPageCache();
        IDataModel model = plugin.getView().getModel();
        Map<String, Object> showDataMap = new HashMap<>(16);
        showDataMap.put("eventkey", "loadData");
        showDataMap.put("editType", editType);
        showDataMap.put("kplx", issueType);
        showDataMap.put("hsbz", pageCache.get("loadTaxFlag"));
        // Missing cache values get defaults, qdhp 0 and taxAdjustMode -1; hsbz is sent exactly as
        // cached.
        showDataMap.put("qdhp", StringUtils.isEmpty(pageCache.get("qdhp")) ? "0" : pageCache.get("qdhp"));
        String taxAdjustMode = pageCache.get("taxAdjustMode");
        showDataMap.put("taxAdjustMode", StringUtils.isEmpty(taxAdjustMode) ? "-1" : taxAdjustMode);
        if (taxDiff != null) {
            // Trailing zeros are stripped in plain notation, so 0.0500 becomes 0.05 and 100.00
            // becomes 100 rather than 1E+2.
            showDataMap.put("taxDiff", taxDiff.stripTrailingZeros().toPlainString());
        }
        showDataMap.put("zsfs", model.getValue("taxedtype"));
        showDataMap.put("invoicetype", model.getValue("invoicetype"));
        showDataMap.put("specialtype", model.getValue("specialtype"));
        // Each detail list is sent as a JSON array, and is empty when its cache key holds nothing.
        showDataMap.put("items", parseCacheArray(pageCache, "loadItems"));
        showDataMap.put("deducItems", parseCacheArray(pageCache, "loadDeducItems"));
        showDataMap.put("freightItems", parseCacheArray(pageCache, "loadFreightItems"));
        showDataMap.put("travelerItems", parseCacheArray(pageCache, "loadTravelerItems"));
        showDataMap.put("vesselShipItems", parseCacheArray(pageCache, "loadVesselShipItems"));
        ViewUtil.bindDataToHtml(plugin, showDataMap, ITEMS_VIEW);
    }

    /**
     * 数电特定业务编辑时，按特定业务类型刷新明细的可编辑状态
     */
    public static void updateItemEnable(AbstractFormPlugin plugin) {
        IDataModel model = plugin.getView().getModel();
        Map<String, Object> showDataMap = new HashMap<>(4);
        showDataMap.put("eventkey", "updateItemEnable");
        // editType is taken from the page cache, not passed in by the caller.
        showDataMap.put("editType", plugin.getPageCache().get("editType"));
        showDataMap.put("invoicetype", model.getValue("invoicetype"));
        showDataMap.put("specialtype", model.getValue("specialtype"));
        ViewUtil.bindDataToHtml(plugin, showDataMap, ITEMS_VIEW);
    }

    private static JSONArray parseCacheArray(IPageCache pageCache, String key) {
        String value = pageCache.get(key);
        // A null or empty cache value gives an empty array; anything else is parsed as JSON.
        return StringUtils.isEmpty(value) ? new JSONArray() : JSONArray.parseArray(value);
    }
}
