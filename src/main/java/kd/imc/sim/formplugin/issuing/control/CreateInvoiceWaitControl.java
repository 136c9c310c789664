/*
 * Loads a pending VAT invoice record into an issuing form, caches its detail rows and sub-entries
 * as JSON in the page cache, and writes edits from that form back to the record.
 * initBatchJumpAndView drives loading: it copies the record into the model, sets up the
 * red-invoice, purchase, tax-difference and button state, and calls putItems2PageCache.
 * putItems2PageCache relies on getBatchItemInitCustomView, which throws KDBizException for an
 * unknown goods code, and the loader catches it. On save, batchEditSave reloads the record by the
 * id cached under "invoiceBatchFid" and passes it to batchEditBuildInvoiceDynamicObject. That
 * method refreshes header fields from the view, merges or rebuilds item rows from the cached
 * "issueItemData" JSON, rebuilds the other sub-entries, sets the inventory mark and saves.
 */
package kd.imc.sim.formplugin.issuing.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.fs.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.helper.ConfigCacheHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.ComboEditUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ModelUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.constant.BillConstant;
import kd.imc.sim.common.model.invoice.IssueTypeEnum;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.formplugin.issuing.helper.ViewBuildInvoiceHelper;

/**
 * Has no instance fields, so batchEditSave, its one instance method, behaves the same on any
 * instance.
 */
public class CreateInvoiceWaitControl {

    private static final Log LOGGER = LogFactory.getLog(CreateInvoiceWaitControl.class);

    /**
     * Returns true when the seller tax number equals one entry of the comma-separated config value
     * "sim_wait_edit_enable". Entries are not trimmed, so for the value "A, B" the number "B" does
     * not match, because the stored entry is " B". An empty value, or an exception while splitting
     * and comparing, yields false.
     */
    public static boolean isWaitNeedEditAll(String sellerTaxNo) {

        String cacheValue = ConfigCacheHelper.getCacheValue("sim_wait_edit_enable");
        boolean waitNeedEditAll = false;
        try {
            if (!StringUtils.isEmpty(cacheValue)) {
                String[] split = cacheValue.split(",");
                for (String taxNo : split) {
                    if (taxNo.equals(sellerTaxNo)) {
                        waitNeedEditAll = true;
                    }
                }
            }
        } catch (Exception e) {
            // Only a fixed message is logged, not the exception itself, and the method then
            // returns the flag as it stood.
            LOGGER.error("isWaitNeedEditAll获取配置失败");
        }
        return waitNeedEditAll;
    }

    /**
     * Fills the form from the pending invoice whose id is fid. editFlag unlocks the editable
     * fields and also chooses between edit-mode equipment handling and view-mode tax-difference
     * display. A KDBizException from any step, including an unknown goods code met while caching
     * item JSON, stops the rest of the setup and is shown as an error. Any other exception
     * propagates to the caller.
     */
    public static void initBatchJumpAndView(AbstractFormPlugin plugin, IFormView view, Object fid, boolean editFlag) {
        try {
            DynamicObject waitInvoice = BusinessDataServiceHelper.loadSingle(fid, "sim_vatinvoice");
            String issueType = waitInvoice.getString("issuetype");
            if (IssueType.RED_INVOICE.getTypeCode().equals(issueType)) {
                // For red pending invoices the page is flagged before issuetype is switched to the
                // red value. Both happen before the bulk copy further down.
                plugin.getPageCache().put("has_change_issue_type", "yes");
                plugin.getView().getModel().setValue("issuetype", IssueTypeEnum.red.getValue());

                // 红字专票隐藏编辑按钮
                if (InvoiceUtils.isSpecialInvoice(waitInvoice.getString("invoicetype"))) {
                    plugin.getView().setVisible(false, "edit");
                }
            }

            // The equipment number is cached here and again later under "waitInvoiceJQBH" and
            // "equipment_no", all from the same stored field.
            plugin.getPageCache().put("pageCacheEquipment", waitInvoice.getString("jqbh"));
            CreateInvoiceBaseControl.showTobaccoLabel(plugin, waitInvoice, false);
            view.setEnable(editFlag, "billno");
            view.setEnable(editFlag, "buyerphone");
            view.setEnable(editFlag, "buyeremail");
            view.setEnable(editFlag, "remark");
            view.setEnable(editFlag, "payee");
            view.setEnable(editFlag, "drawer");
            view.setEnable(editFlag, "reviewer");

            view.getModel().setValue("simpleaddress", waitInvoice.get("simpleaddress"));
            view.getModel().setValue("startleasedate", waitInvoice.get("startleasedate"));
            view.getModel().setValue("endleasedate", waitInvoice.get("endleasedate"));

            // These property-related fields follow editFlag, like the contact and signer fields
            // above.
            view.setEnable(editFlag, "simpleaddress", "rentdate", "crosscitysign", "areaunit", "buildingname",
                "landtaxno", "estateid", "detailaddress", "approvedprice", "actualturnover", "estatecode");

            // The bulk copy of header and entry values runs after the enable states are set. It
            // runs before the equipment check below, which reads the copied salertaxno and jqbh
            // from the model.
            ModelUtil.setModelAndEntryValueFromDynamicObject(waitInvoice, plugin, false);

            Object sellerTaxNo = view.getModel().getValue("salertaxno");
            Object jqbh = view.getModel().getValue("jqbh");
            // 判断不可开具的销方税号和机器编号组合不设置机器编号值
            if (EquipmentHelper.isDisableJQBH(sellerTaxNo, jqbh)) {
                view.getModel().setValue("jqbh", null);
                view.getModel().setValue("terminalno", null);
            }

            // 红票部分值设定
            if (IssueType.RED_INVOICE.getTypeCode().equals(waitInvoice.getString("issuetype"))) {
                initBatchViewRedInvoice(plugin, waitInvoice);
            }

            CreateInvoiceControl.updateInvoiceTypeView(Boolean.FALSE, waitInvoice.getString("invoicetype"), view);
            // 正负票
            // 默认给值
            Map<String, String> issueTypeSelectMap = new HashMap<>();
            issueTypeSelectMap
                .put(ResManager.loadKDString("正数发票", "CreateInvoiceWaitControl_0", "imc-sim-service", new Object[0]), "0");
            if (IssueType.RED_INVOICE.getTypeCode().equals(waitInvoice.getString("issuetype"))) {
                issueTypeSelectMap
                    .put(ResManager.loadKDString("负数发票", "CreateInvoiceWaitControl_1", "imc-sim-service", new Object[0]), "1");
            }
            ViewUtil.setDropDownViewData(plugin, "issuetype", issueTypeSelectMap);

            // An empty stored taxedtype is shown as "0".
            plugin.getView().getModel().setValue("taxedtype",
                StringUtils.isEmpty(waitInvoice.getString("taxedtype")) ? "0" : waitInvoice.getString("taxedtype"));

            // 差额征税
            if ("2".equals(waitInvoice.getString("taxedtype"))) {
                String templateRemark =
                    String.format("差额征税：%s。", waitInvoice.getBigDecimal("deduction").setScale(2, RoundingMode.HALF_UP));
                view.getModel().setValue("redremark", templateRemark);
                view.getModel().setValue("taxedtype", "2");
            }
            plugin.getPageCache().put("loadTaxFlag", waitInvoice.getString("hsbz"));

            plugin.getPageCache().put("batchOrderNo", waitInvoice.getString("orderno"));

            // taxDiff stays zero in edit mode, so the custom view receives zero there. Only view
            // mode looks up the tax difference and sets equipment and terminal from the record.
            BigDecimal taxDiff = BigDecimal.ZERO;
            if (!editFlag) {
                taxDiff = showTaxDiff(view, fid);
                CreateInvoiceBaseControl.setEquipmentAndTerminalNoByInvoiceDynamicObject(plugin, waitInvoice);
            } else {
                view.setEnable(true, "jqbh");
                view.updateView("jqbh");
            }
            plugin.getPageCache().put("waitInvoiceJQBH", waitInvoice.getString("jqbh"));
            plugin.getPageCache().put("waitInvoiceTerminalNo", waitInvoice.getString("terminalno"));

            // This can throw KDBizException when a goods code has no tax class code. The cache
            // keys written after it and the custom view initialisation are then skipped, and
            // control goes to the catch block.
            putItems2PageCache(plugin, waitInvoice);
            plugin.getPageCache().put("equipment_no", waitInvoice.getString("jqbh"));
            plugin.getPageCache().put("seller_tax_no", waitInvoice.getString("salertaxno"));
            CreateInvoiceCustomViewControl.initCustomViewData(plugin, plugin.getPageCache().get("editType"),
                waitInvoice.getString("issuetype"), taxDiff);

            // Statuses B and C hide edit, and statuses A and B hide openinvoice, so status B hides
            // both. cancel is hidden for every status.
            if ("B".equals(waitInvoice.getString("issuebillstatus")) || "C".equals(waitInvoice.getString("issuebillstatus"))) {
                view.setVisible(false, "edit");
            }

            if ("A".equals(waitInvoice.getString("issuebillstatus")) || "B".equals(waitInvoice.getString("issuebillstatus"))) {
                view.setVisible(false, "openinvoice");
            }

            view.setVisible(false, "cancel");

            // Issue type, tax-inclusive flag, tobacco checkbox and taxed type stay locked whatever
            // editFlag is.
            view.setEnable(false, "issuetype");
            view.setEnable(false, "hsbz");
            view.setEnable(false, "checkboxtobacco");
            view.setEnable(false, "taxedtype");

            // 初始化 - 收购处理
            handleViewPurchase(plugin, view, waitInvoice, true);
            view.setEnable(false, "specialtype");
            view.setEnable(false, "cardtype");
            ComboEditUtil.setComboEditDefault(plugin, "invoicetype");
            view.setEnable(false, "invoicetype");
            String buyerType = waitInvoice.getString("buyertype");
            // inventorymark is enabled for every buyer type except "4". For "4" its enable state
            // is left as it was.
            if (!"4".equals(buyerType)) {
                view.setEnable(true, "inventorymark");
            }

            // 初始化全电发票相关信息
            CreateInvoiceEInvoiceControl.warpAllEData(plugin, waitInvoice);
            view.getModel().setValue("buyerproperty", waitInvoice.getString("buyerproperty"));
            // The reduction tax type selector is shown only for the all-e reduced taxed type, and
            // it is editable only in edit mode.
            if (waitInvoice.get("taxedtype").equals(TaxedTypeEnum.all_e_reduced_tax.getValue())) {
                plugin.getView().setVisible(Boolean.TRUE, "reductiontaxtype");
                plugin.getView().setEnable(editFlag, "reductiontaxtype");
            }
        } catch (KDBizException e) {
            // Besides the message, the buyer name display switches from the custom control to the
            // flex panel.
            view.showErrorNotification(e.getMessage());
            view.setVisible(Boolean.FALSE, "custombuyername");
            view.setVisible(Boolean.TRUE, "flexbuyername");
        }
    }

    /**
     * 处理页面收购信息
     *
     * @param plugin
     * @param view
     * @param waitInvoice
     * @param needReverseBuyerSeller true 需要反销方，false 不需要反销方
     */
    public static void handleViewPurchase(AbstractFormPlugin plugin, IFormView view, DynamicObject waitInvoice,
                                          boolean needReverseBuyerSeller) {
        // An empty specialtype is stored in the model as "00". Only "02" enters the purchase
        // branch below.
        plugin.getView().getModel().setValue("specialtype",
            StringUtils.isEmpty(waitInvoice.getString("specialtype")) ? "00" : waitInvoice.getString("specialtype"));

        // 收购业务处理
        if ("02".equals(waitInvoice.getString("specialtype"))) {
            // 销方变反显示
            CreateInvoicePropertyChangeControl
                .disposePurchase(plugin, plugin.getView().getModel(), waitInvoice.getString("salername"), needReverseBuyerSeller);
            // 收购时反转购销方信息
            if (needReverseBuyerSeller) {
                // disposePurchase has already received salername, read before this reversal, so it
                // gets the original seller name. The reversal changes the passed record in memory;
                // this method does not save it.
                IssueInvoiceService.reverseBuyerSellerByPurchase(waitInvoice);
            }
            view.setEnable(false, "salertaxno");
            view.setEnable(false, "invoicetype");
            // Exactly one seller-name control is shown: customsalername when the parties are not
            // reversed, and flexsalername when they are.
            plugin.getView().setVisible(!needReverseBuyerSeller, "customsalername");
            plugin.getView().setVisible(needReverseBuyerSeller, "flexsalername");
        }
    }

    /**
     * Each sub-entry key is written only when its collection has rows, so an empty collection
     * leaves any earlier cached value under that key in place. loadItems is always written, even
     * as an empty array.
     */
    public static void putItems2PageCache(AbstractFormPlugin plugin, DynamicObject waitInvoice) {
        // 生成扣除项json
        DynamicObjectCollection deducItems = (DynamicObjectCollection)waitInvoice.get("deductions");
        if (null != deducItems && deducItems.size() > 0) {
            JSONArray deducArray = getDeducItemArray(deducItems);
            plugin.getPageCache().put("loadDeducItems", deducArray.toJSONString());
        }

        // 生成货物运输json
        DynamicObjectCollection freightsItems = (DynamicObjectCollection)waitInvoice.get("freights");
        if (null != freightsItems && freightsItems.size() > 0) {
            JSONArray freightArray = getFreightArray(freightsItems);
            plugin.getPageCache().put("loadFreightItems", freightArray.toJSONString());
        }

        // 生成客运服务json
        DynamicObjectCollection travelerItems = waitInvoice.getDynamicObjectCollection("travelers");
        if (travelerItems != null && travelerItems.size() > 0) {
            JSONArray travelerArray = getTravelerArray(travelerItems);
            plugin.getPageCache().put("loadTravelerItems", travelerArray.toJSONString());
        }

        // 生成车船票json
        DynamicObjectCollection vesselShipItems = waitInvoice.getDynamicObjectCollection("vehichevesselships");
        if (vesselShipItems != null && vesselShipItems.size() > 0) {
            JSONArray vesselShipArray = getVesselShipArray(vesselShipItems);
            plugin.getPageCache().put("loadVesselShipItems", vesselShipArray.toJSONString());
        }

        // 生成商品项json
        JSONArray batchItemJsonArray = getBatchItemInitCustomView(waitInvoice);
        plugin.getPageCache().put("loadItems", batchItemJsonArray.toJSONString());
    }

    /**
     * Builds one JSON object per vehicle and vessel row. The three amounts keep their stored
     * BigDecimal scale and are not rounded.
     */
    private static JSONArray getVesselShipArray(DynamicObjectCollection dynamicObjectCollection) {
        JSONArray vesselShipArray = new JSONArray();
        for (DynamicObject vesselShipItemObject : dynamicObjectCollection) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("policyno", vesselShipItemObject.getString("policyno"));
            jsonObject.put("perioddate", vesselShipItemObject.getString("perioddate"));
            jsonObject.put("shipsno", vesselShipItemObject.getString("shipsno"));
            jsonObject.put("vehiclecode", vesselShipItemObject.getString("vehiclecode"));
            jsonObject.put("vehiclevesselamount", vesselShipItemObject.getBigDecimal("vehiclevesselamount"));
            jsonObject.put("vehiclelateamount", vesselShipItemObject.getBigDecimal("vehiclelateamount"));
            jsonObject.put("vehicletotalamount", vesselShipItemObject.getBigDecimal("vehicletotalamount"));
            vesselShipArray.add(jsonObject);
        }
        return vesselShipArray;
    }

    /**
     * traveldate uses DateUtils' default format. Deduction dates in getDeducItemArray use the
     * explicit pattern yyyy-MM-dd instead.
     */
    private static JSONArray getTravelerArray(DynamicObjectCollection travelerItems) {
        JSONArray travelerArray = new JSONArray();
        for (DynamicObject travelerItem : travelerItems) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("traveler", travelerItem.getString("traveler"));
            jsonObject.put("travelercardno", travelerItem.getString("travelercardno"));
            jsonObject.put("travelercardtype", travelerItem.getString("travelercardtype"));
            jsonObject.put("travelertransporttype", travelerItem.getString("travelertransporttype"));
            jsonObject.put("travelerstartplace", travelerItem.getString("travelerstartplace"));
            jsonObject.put("travelerendplace", travelerItem.getString("travelerendplace"));
            jsonObject.put("travelerseatclass", travelerItem.getString("travelerseatclass"));
            jsonObject.put("traveldate", DateUtils.format(travelerItem.getDate("traveldate")));
            travelerArray.add(jsonObject);
        }
        return travelerArray;
    }

    /**
     * Copies freight values as raw objects, without string conversion or formatting.
     */
    private static JSONArray getFreightArray(DynamicObjectCollection freightItems) {
        JSONArray freightArray = new JSONArray();
        for (DynamicObject freightItem : freightItems) {
            JSONObject item = new JSONObject();
            item.put("startplace", freightItem.get("startplace"));
            item.put("endplace", freightItem.get("endplace"));
            item.put("transporttype", freightItem.get("transporttype"));
            item.put("licenseplate", freightItem.get("licenseplate"));
            item.put("transportgoods", freightItem.get("transportgoods"));
            freightArray.add(item);
        }
        return freightArray;
    }

    /**
     * Copies deduction fields raw, except invoicedate, which is formatted as yyyy-MM-dd.
     */
    private static JSONArray getDeducItemArray(DynamicObjectCollection deducItems) {
        JSONArray deducArray = new JSONArray();
        for (DynamicObject deducItem : deducItems) {
            JSONObject item = new JSONObject();
            item.put("invoicedate", DateUtils.format(deducItem.getDate("invoicedate"), "yyyy-MM-dd"));
            item.put("deductioninvoicecode", deducItem.get("deductioninvoicecode"));
            item.put("etaxinvoiceno", deducItem.get("etaxinvoiceno"));
            item.put("deductioninvoiceno", deducItem.get("deductioninvoiceno"));
            item.put("evidenceno", deducItem.get("evidenceno"));
            item.put("evidenceamount", deducItem.get("evidenceamount"));
            item.put("deductionamount", deducItem.get("deductionamount"));
            item.put("deductionremark", deducItem.get("deductionremark"));// 扣除额备注
            item.put("orievidenceamount", deducItem.get("orievidenceamount"));
            item.put("evidencetype", deducItem.get("evidencetype"));
            deducArray.add(item);
        }
        return deducArray;
    }

    /**
     * Sums the taxdeviation of source-bill items linked to this pending invoice. Relation rows
     * whose tbillid is fid supply source bill ids (sbillid) and item ids (sdetailid). The source
     * bills are loaded, their items pooled, and only items whose id is listed are summed. With no
     * relation rows it returns zero and leaves taxdiffflex as it was.
     */
    private static BigDecimal showTaxDiff(IFormView view, Object fid) {
        BigDecimal taxDiff = BigDecimal.ZERO;
        QFilter filter = new QFilter("tbillid", "=", fid);
        DynamicObject[] relations = BusinessDataServiceHelper.load("sim_bill_inv_relation",
            PropertieUtil.getAllPropertiesSplitByComma("sim_bill_inv_relation", true), filter.toArray());

        if (relations.length > 0) {

            // The key array has one entry per relation row, so a bill linked by several rows
            // appears several times.
            Object[] sourceKey = Arrays.stream(relations).map(original -> original.getLong("sbillid")).collect(Collectors.toList()).toArray();
            List<Long> itemsId = Arrays.stream(relations).map(item -> item.getLong("sdetailid")).collect(Collectors.toList());

            DynamicObject[] sourceData = BusinessDataServiceHelper.load(sourceKey, EntityMetadataCache.getDataEntityType("sim_original_bill"));
            List<DynamicObject> items = Lists.newArrayListWithCapacity(sourceData.length);
            // Items from every loaded bill are pooled into one list before filtering by the
            // relation's detail ids.
            Arrays.stream(sourceData).map(originalBill -> originalBill.getDynamicObjectCollection("sim_original_bill_item")).forEach(items::addAll);

            List<DynamicObject> diffs = items.stream().filter(o -> itemsId.contains(o.getLong("id"))).collect(Collectors.toList());

            // For example, deviations of 0.01 and -0.03 sum to -0.02. Any nonzero sum, positive or
            // negative, shows the panel.
            taxDiff = diffs.stream().map(diff -> diff.getBigDecimal("taxdeviation")).reduce(BigDecimal.ZERO, BigDecimal::add);
            if (taxDiff.abs().compareTo(BigDecimal.ZERO) > 0) {
                // 业务单据税额尾差的值
                view.setVisible(Boolean.TRUE, "taxdiffflex");
                // tempTaxDiff keeps full precision without trailing zeros; for example, 0.0150 is
                // cached as "0.015". The label rounds with DecimalFormat's default half-even mode
                // to two places, giving "0.02".
                view.getPageCache().put("tempTaxDiff", taxDiff.stripTrailingZeros().toPlainString());
                DecimalFormat df = new DecimalFormat("0.00");
                view.getModel().setValue("taxdiff",
                    String.format(ResManager.loadKDString("业务单据税额尾差：%1$s", "CreateInvoiceWaitControl_5", "imc-sim-service", new Object[0]),
                        df.format(taxDiff.stripTrailingZeros())));
            } else {
                view.setVisible(Boolean.FALSE, "taxdiffflex");
            }
        }
        return taxDiff;
    }

    /**
     * Used only for red pending invoices. It unlocks billno, looks up the original blue invoice by
     * code and number, copies that invoice's deduction and original type, builds a reference
     * remark, and caches the pending invoice's inventory mark under "qdhp".
     */
    private static void initBatchViewRedInvoice(AbstractFormPlugin plugin, DynamicObject waitInvoiceDynamicObject) {
        plugin.getView().setEnable(true, "billno");
        String originalCode = waitInvoiceDynamicObject.getString("originalinvoicecode");
        String originalNo = waitInvoiceDynamicObject.getString("originalinvoiceno");
        QFilter qFilter = InvoiceQFilterUtil.getInvoiceByCodeAndNo(originalCode, originalNo);
        String templateRemark;
        DynamicObject originalDynamicObject =
            BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "id,taxedtype,deduction,originalinvoicetype", qFilter.toArray());
        // If no original invoice is found, the remark still cites the code and number, but
        // deduction and original type are not copied.
        if (originalDynamicObject != null) {
            String taxedType = originalDynamicObject.getString("taxedtype");
            plugin.getView().getModel().setValue("deduction", originalDynamicObject.get("deduction"));
            plugin.getView().getModel().setValue("originalinvoicetype", originalDynamicObject.get("originalinvoicetype"));
            // 备注关联（差额征税备注）
            if ("2".equals(taxedType)) {
                // For taxed type "2" the remark is prefixed with the original's deduction as
                // stored, without the two-place rounding that the main loader applies.
                templateRemark =
                    String.format("差额征税：%1$s。对应正数发票代码:%2$s号码:%3$s "
                        , originalDynamicObject.get("deduction"), originalCode, originalNo);
            } else {
                templateRemark = String.format("对应正数发票代码:%1$s号码:%2$s ", originalCode, originalNo);
            }
        } else {
            templateRemark = String.format("对应正数发票代码:%1$s号码:%2$s ", originalCode, originalNo);
        }

        // redremark is set only when the stored remark does not already contain the exact template
        // text, trailing space included.
        if (!waitInvoiceDynamicObject.getString("remark").contains(templateRemark)) {
            plugin.getView().getModel().setValue("redremark", templateRemark);
        }
        // Issue type and taxed type are locked again here; the main loader also locks them after
        // this call.
        plugin.getView().setEnable(Boolean.FALSE, "issuetype");
        plugin.getView().setEnable(Boolean.FALSE, "taxedtype");

        plugin.getView().getPageCache().put("qdhp", waitInvoiceDynamicObject.getString("inventorymark"));
    }

    /**
     * 将待开具发票的商品明细转换为自定义界面使用的json
     *
     * @param invoiceBatchDynamicObject
     * @return
     */
    public static JSONArray getBatchItemInitCustomView(DynamicObject invoiceBatchDynamicObject) {
        // Each row's id is the primary key as a string, which is what the merge in
        // batchEditBuildInvoiceDynamicObject compares against. The goods name is prefixed with the
        // tax class short name in asterisks unless already present. For example, short name "Food"
        // and goods name "Rice" give spmc "*Food*" and xmmc "*Food*Rice", while a name that
        // already contains "*Food*" is kept unchanged.
        DynamicObjectCollection batchItems = invoiceBatchDynamicObject.getDynamicObjectCollection("items");
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < batchItems.size(); i++) {
            DynamicObject itemDynamicObject = batchItems.get(i);
            JSONObject jsonItem = new JSONObject();
            jsonItem.put("id", itemDynamicObject.getPkValue().toString());
            String mergeCode = itemDynamicObject.getString("goodscode");
            jsonItem.put("spbm", mergeCode);
            // The lookup runs for every row, including tip rows where its result is ignored.
            DynamicObject taxClassCode = TaxClassCodeCheckHelper.geTaxCode(mergeCode);
            String goodsName = itemDynamicObject.getString("goodsname");
            // 负数发票的明细提示行不拼接商品简称
            if (BillConstant.TIP_ITEM_DETAIL.equals(goodsName) && BigDecimalUtil.lessZero(invoiceBatchDynamicObject.getBigDecimal("invoiceamount"))) {
                // On an invoice with a negative amount, a tip row gets an empty spmc and keeps its
                // name. A missing tax class code therefore does not throw for that row.
                jsonItem.put("spmc", "");
            } else {
                if (taxClassCode != null) {
                    String simplename = taxClassCode.getString("simplename");
                    simplename = String.format("*%s*", simplename);
                    jsonItem.put("spmc", simplename);
                    if (!goodsName.contains(simplename)) {
                        goodsName = simplename + goodsName;
                    }
                } else {
                    // For any other row, a goods code without a tax class code aborts the whole
                    // conversion, so no partial array is returned.
                    throw new KDBizException(
                        ResManager.loadKDString("批量数据商品编码不存在", "CreateInvoiceWaitControl_3", "imc-sim-service", new Object[0]));
                }
            }
            jsonItem.put("xmmc", goodsName);
            jsonItem.put("xmlx", itemDynamicObject.get("rowtype"));
            jsonItem.put("xmdw", itemDynamicObject.get("unit"));
            String yhzcbs = itemDynamicObject.getString("taxpremark");
            String yhzcnr = itemDynamicObject.getString("zzstsgl");
            String slText = itemDynamicObject.getString("taxrate");
            //  0.1 => 0.10 0.00/0/0.0 => 0.00Z3
            if ("0.1".equals(slText)) {
                slText = "0.10";
            } else if ("0.00".equals(slText) || "0.0".equals(slText) || "0".equals(slText)) {
                slText = "0.00Z3";
            }
            jsonItem.put("slText", slText);
            jsonItem.put("sl", "0.00Z3".equals(slText) ? "0" : slText);
            // When taxpremark is "1", the preference text overrides only slText. For example, rate
            // "0" with the exempt text gives slText "0.00Z1", while sl stays "0". The three
            // simplified-levy texts also keep zzstsgl, but the export, exempt and non-taxed texts
            // write no zzstsgl key at all.
            if ("1".equals(yhzcbs)) {
                if ("出口退税".equals(yhzcnr) || "出口零税".equals(yhzcnr)) {
                    jsonItem.put("slText", "0.00Z0");
                } else if ("免税".equals(yhzcnr)) {
                    jsonItem.put("slText", "0.00Z1");
                } else if ("不征税".equals(yhzcnr)) {
                    jsonItem.put("slText", "0.00Z2");
                } else if ("按3%简易征收".equals(yhzcnr)) {
                    jsonItem.put("slText", "0.03");
                    jsonItem.put("zzstsgl", yhzcnr);
                } else if ("按5%简易征收减按1.5%计征".equals(yhzcnr)) {
                    jsonItem.put("slText", "0.015");
                    jsonItem.put("zzstsgl", yhzcnr);
                } else if ("按5%简易征收".equals(yhzcnr)) {
                    jsonItem.put("slText", "0.05");
                    jsonItem.put("zzstsgl", yhzcnr);
                } else {
                    jsonItem.put("zzstsgl", yhzcnr);
                }
            } else {
                jsonItem.put("zzstsgl", "");
            }
            jsonItem.put("ggxh", itemDynamicObject.get("specification"));
            // The invoice-level deduction is repeated on every row.
            jsonItem.put("kce", invoiceBatchDynamicObject.get("deduction"));
            // Tax, amount and tax-inclusive amount are rounded half-up to two places and stored as
            // strings; for example, a tax of 1.235 becomes "1.24".
            jsonItem.put("se", String.valueOf(itemDynamicObject.getBigDecimal("tax").setScale(2, RoundingMode.HALF_UP)));
            jsonItem.put("xmje", itemDynamicObject.getBigDecimal("amount").setScale(2, BigDecimal.ROUND_HALF_UP).toString());
            jsonItem.put("xmjehs", itemDynamicObject.getBigDecimal("taxamount").setScale(2, BigDecimal.ROUND_HALF_UP).toString());
            BigDecimal num = itemDynamicObject.getBigDecimal("num");
            // 数量为0 处理逻辑
            jsonItem.put("xmsl",
                BigDecimal.ZERO.compareTo(num) == 0 ? "" : new BigDecimal(num.stripTrailingZeros().toPlainString()));

            BigDecimal unitPriceBigDecimal = itemDynamicObject.getBigDecimal("unitprice");
            // A zero unit price blanks both the net and tax-inclusive prices. Otherwise both are
            // copied unrounded.
            if (BigDecimal.ZERO.compareTo(unitPriceBigDecimal) != 0) {
                jsonItem.put("xmdj", itemDynamicObject.getBigDecimal("unitprice"));
                jsonItem.put("xmdjhs", itemDynamicObject.getBigDecimal("taxunitprice"));
            } else {
                jsonItem.put("xmdj", "");
                jsonItem.put("xmdjhs", "");
            }
            jsonItem.put("billsourceid", itemDynamicObject.getString("billsourceid"));
            jsonArray.add(jsonItem);
        }
        return jsonArray;
    }

    /**
     * Save entry point. It reloads the pending invoice by the long id cached under
     * "invoiceBatchFid" and builds and saves it with type 0. Only after a successful save does it
     * notify, refresh and lock equipment, terminal and buyer property. Only MsgException is shown
     * to the user; other exceptions propagate.
     */
    public void batchEditSave(AbstractFormPlugin plugin) {
        try {
            DynamicObject waitInvoiceDynamicObject =
                BusinessDataServiceHelper.loadSingle(Long.valueOf(plugin.getPageCache().get("invoiceBatchFid")), "sim_vatinvoice");
            // 构建发票信息 保存构建
            batchEditBuildInvoiceDynamicObject(plugin, plugin.getView(), waitInvoiceDynamicObject, 0);
            plugin.getView().showSuccessNotification(
                ResManager.loadKDString("保存成功", "CreateInvoiceWaitControl_4", "imc-sim-service", new Object[0]));
            plugin.getView().invokeOperation("refresh");
            plugin.getView().setEnable(false, "jqbh");
            plugin.getView().setEnable(false, "terminalno");
            plugin.getView().setEnable(false, "buyerproperty");
        } catch (MsgException e) {
            plugin.getView().showErrorNotification(e.getErrorMsg());
        }
    }

    /**
     * 根据界面数据构建待开具发票，type为1时仅校验，否则更新并保存
     *
     * @param plugin
     * @param view
     * @param waitInvoiceDynamicObject
     * @param type
     * @return
     */
    public static DynamicObject batchEditBuildInvoiceDynamicObject(AbstractFormPlugin plugin, IFormView view,
                                                                   DynamicObject waitInvoiceDynamicObject, int type) {
        // 1是校验
        if (type == 1) {
            // The validation path checks the record as passed in, not refreshed from the view. A
            // non-blank message is thrown as MsgException. When cached items exist, the inventory
            // mark is applied to the record, but nothing is saved.
            String errMsg = InvoiceCheckService.checkParams(waitInvoiceDynamicObject, false);
            if (!StringUtils.isBlank(errMsg)) {
                throw new MsgException(errMsg);
            }
            String itemJsonArray = plugin.getPageCache().get("issueItemData");
            if (itemJsonArray != null) {
                JSONArray itemJSONArray = JSON.parseArray(itemJsonArray);
                // 附注设定 - 为明细内容，直接修改待开具的InventoryMark
                setInventoryRemark(view, waitInvoiceDynamicObject, itemJSONArray);
            }
            return waitInvoiceDynamicObject;
        }
        //这是操作保存
        String itemJsonArray = plugin.getPageCache().get("issueItemData");
        // 更新待开具主表数据
        updateWaitInvoiceMainData(plugin, view, waitInvoiceDynamicObject, itemJsonArray);
        // Header fields are refreshed from the view before the item rows are changed, and the same
        // cached JSON string feeds both steps.
        DynamicObjectCollection waitInvoiceItems = waitInvoiceDynamicObject.getDynamicObjectCollection("items");
        JSONArray itemJSONArray = JSON.parseArray(itemJsonArray);
        // 买方类型为1时删除原明细后按界面数据重建
        if ("1".equals(waitInvoiceDynamicObject.get("buyertype"))) {
            deleteInvoiceItem(waitInvoiceDynamicObject, waitInvoiceItems, itemJSONArray);

        } else {

            // Merge rules: a JSON row whose id matches a stored key is updated in place and kept,
            // and a JSON row without a match is appended with a fresh global id. Stored rows
            // referenced by no JSON row are removed. For example, stored rows A and B with JSON
            // rows A and a new row leave A updated, the new row added and B dropped.
            HashSet<Object> allItemPkSet = new HashSet<>();
            for (int i = 0; i < itemJSONArray.size(); i++) {
                JSONObject jsonItem = (JSONObject)itemJSONArray.get(i);
                boolean isUpdate = false;
                for (DynamicObject waitInvoiceItem : waitInvoiceItems) {
                    if (waitInvoiceItem.getPkValue().toString().equals(jsonItem.get("id"))) {
                        allItemPkSet.add(waitInvoiceItem.getPkValue());
                        // The JSON index is passed as the row position on both the update and the
                        // insert path.
                        ViewBuildInvoiceHelper.buildItemData(i, waitInvoiceItem, jsonItem);
                        isUpdate = true;
                    }
                }
                if (!isUpdate) {
                    long globalLongId = DBServiceHelper.genGlobalLongId();
                    DynamicObject newItem = waitInvoiceItems.addNew();
                    ViewBuildInvoiceHelper.buildItemData(i, newItem, jsonItem);
                    // The id is set after buildItemData, and the same value goes into
                    // allItemPkSet, so the removeIf below keeps the new row.
                    newItem.set("id", globalLongId);
                    allItemPkSet.add(globalLongId);
                }
            }
            // The removal only changes the collection in memory; the save below persists the
            // result.
            waitInvoiceItems.removeIf(item -> !allItemPkSet.contains(item.getPkValue()));
        }

        // Cost-deduction, freight, traveler and vessel sub-entries are rebuilt next. After them
        // the inventory mark is set and the record is saved.
        ViewBuildInvoiceHelper.dealCEZSItems(plugin, waitInvoiceDynamicObject);
        ViewBuildInvoiceHelper.dealFreightItems(plugin, waitInvoiceDynamicObject);
        ViewBuildInvoiceHelper.dealTravelrItems(plugin, waitInvoiceDynamicObject);
        ViewBuildInvoiceHelper.dealVesselShipItems(plugin, waitInvoiceDynamicObject);

        // 附注设定 - 为明细内容，直接修改待开具的InventoryMark
        setInventoryRemark(view, waitInvoiceDynamicObject, itemJSONArray);
        // 保存
        ImcSaveServiceHelper.save(waitInvoiceDynamicObject);
        return waitInvoiceDynamicObject;
    }

    /**
     * 附注设定 大于8行-1
     *
     * @param view
     * @param waitInvoiceDynamicObject
     * @param itemJSONArray
     */
    private static void setInventoryRemark(IFormView view, DynamicObject waitInvoiceDynamicObject, JSONArray itemJSONArray) {
        // The mark is read from the view's inventorymark field. If reading it throws, the method
        // returns without changing the record.
        String inventoryMark = null;
        try {
            inventoryMark = (String)view.getModel().getValue("inventorymark");
        } catch (Exception e) {
            // 无此控件时直接返回无需设置
            return;
        }
        // More than eight rows force the mark to "1"; for example, 9 rows give "1". With exactly 8
        // rows the view value, possibly null, is written unchanged.
        if (itemJSONArray.size() > 8) {
            inventoryMark = "1";
        }
        waitInvoiceDynamicObject.set("inventorymark", inventoryMark);
    }

    /**
     * Every stored row is deleted from the database by primary key as a separate call, apart from
     * the caller's later save. The in-memory rows are then cleared and rebuilt from the JSON in
     * array order.
     */
    public static void deleteInvoiceItem(DynamicObject waitInvoiceDynamicObject, DynamicObjectCollection waitInvoiceItems,
                                         JSONArray itemJSONArray) {
        DeleteServiceHelper.delete(waitInvoiceItems.getDynamicObjectType(),
            waitInvoiceItems.stream().map(DataEntityBase::getPkValue).toArray());
        // New rows are added through the record's "items" collection. Their ids are left to
        // buildItemData.
        DynamicObjectCollection dynamicObjectCollection = waitInvoiceDynamicObject.getDynamicObjectCollection("items");
        waitInvoiceItems.clear();
        for (int i = 0; i < itemJSONArray.size(); i++) {
            JSONObject jsonItem = (JSONObject)itemJSONArray.get(i);
            ViewBuildInvoiceHelper.buildItemData(i, dynamicObjectCollection.addNew(), jsonItem);
        }
    }

    /**
     * 自定义界面刷新待开具数据
     *
     * @param plugin
     * @param view
     * @param waitInvoiceDynamicObject
     * @param itemJsonArray
     */
    public static void updateWaitInvoiceMainData(AbstractFormPlugin plugin, IFormView view, DynamicObject waitInvoiceDynamicObject,
                                                 String itemJsonArray) {
        // Builds a temporary invoice from the view and the item JSON and copies only the listed
        // header fields onto the stored record. Fields not listed keep their stored values.
        ViewBuildInvoiceHelper viewBuildInvoiceHelper = new ViewBuildInvoiceHelper();
        DynamicObject buildInvoiceDynamicObjectByView =
            viewBuildInvoiceHelper.buildInvoiceByView(plugin, view, itemJsonArray, "sim_vatinvoice");
        waitInvoiceDynamicObject.set("invoiceamount", buildInvoiceDynamicObjectByView.get("invoiceamount"));
        waitInvoiceDynamicObject.set("totaltax", buildInvoiceDynamicObjectByView.get("totaltax"));
        waitInvoiceDynamicObject.set("totalamount", buildInvoiceDynamicObjectByView.get("totalamount"));
        waitInvoiceDynamicObject.set("buyername", buildInvoiceDynamicObjectByView.get("buyername"));
        waitInvoiceDynamicObject.set("buyertaxno", buildInvoiceDynamicObjectByView.get("buyertaxno"));
        waitInvoiceDynamicObject.set("buyeraddr", buildInvoiceDynamicObjectByView.get("buyeraddr"));
        waitInvoiceDynamicObject.set("buyerbank", buildInvoiceDynamicObjectByView.get("buyerbank"));
        waitInvoiceDynamicObject.set("buyerphone", buildInvoiceDynamicObjectByView.get("buyerphone"));
        waitInvoiceDynamicObject.set("buyeremail", buildInvoiceDynamicObjectByView.get("buyeremail"));
        waitInvoiceDynamicObject.set("saleraddr", buildInvoiceDynamicObjectByView.get("saleraddr"));
        waitInvoiceDynamicObject.set("salerbank", buildInvoiceDynamicObjectByView.get("salerbank"));
        waitInvoiceDynamicObject.set("remark", buildInvoiceDynamicObjectByView.get("remark"));
        waitInvoiceDynamicObject.set("jqbh", buildInvoiceDynamicObjectByView.get("jqbh"));
        waitInvoiceDynamicObject.set("simpleaddress", buildInvoiceDynamicObjectByView.get("simpleaddress"));
        waitInvoiceDynamicObject.set("detailaddress", buildInvoiceDynamicObjectByView.get("detailaddress"));
        waitInvoiceDynamicObject.set("crosscitysign", buildInvoiceDynamicObjectByView.get("crosscitysign"));
        waitInvoiceDynamicObject.set("areaunit", buildInvoiceDynamicObjectByView.get("areaunit"));
        waitInvoiceDynamicObject.set("startleasedate", buildInvoiceDynamicObjectByView.get("startleasedate"));
        waitInvoiceDynamicObject.set("endleasedate", buildInvoiceDynamicObjectByView.get("endleasedate"));
        waitInvoiceDynamicObject.set("buildingname", buildInvoiceDynamicObjectByView.get("buildingname"));
        waitInvoiceDynamicObject.set("landtaxno", buildInvoiceDynamicObjectByView.get("landtaxno"));
        waitInvoiceDynamicObject.set("estateid", buildInvoiceDynamicObjectByView.get("estateid"));

        waitInvoiceDynamicObject.set("terminalno", buildInvoiceDynamicObjectByView.get("terminalno"));
        waitInvoiceDynamicObject.set("invoicetype", buildInvoiceDynamicObjectByView.get("invoicetype"));

        // Bill number, signers and buyer property are read straight from the model rather than
        // from the temporary invoice.
        Object billno = view.getModel().getValue("billno");
        waitInvoiceDynamicObject.set("billno", billno);
        waitInvoiceDynamicObject.set("drawer", view.getModel().getValue("drawer"));
        waitInvoiceDynamicObject.set("reviewer", view.getModel().getValue("reviewer"));
        waitInvoiceDynamicObject.set("payee", view.getModel().getValue("payee"));
        waitInvoiceDynamicObject.set("buyerproperty", view.getModel().getValue("buyerproperty"));
    }
}
