/*
 * Sets up a red (negative) invoice issuing form, either from a stored original blue invoice or
 * from the result of a blank-red dialog. initRedInvoice loads the original by id, fills the
 * dropdowns and page cache, then calls redInvoiceInitData. redInvoiceInitData calls
 * initRedInvoiceViewAndData, which calls fillOriginalInvoice2View and turns the blue items into
 * red items. confirmInputRedInvoice handles the dialog closing and sends each kind of return value
 * to the matching path. All state lives in the plugin's page cache and the view model, and the
 * helpers write to both.
 */
package kd.imc.sim.formplugin.issuing.control;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.invoice.RemarkTemplateHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ModelUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.dto.InvoiceDTO;
import kd.imc.sim.common.model.invoice.IssueTypeEnum;
import kd.imc.sim.formplugin.issuing.util.RedInvoiceUtil;

/**
 * Holds only static helpers and no fields, so every call works purely on the plugin and view
 * passed in.
 */
public class CreateInvoiceRedControl extends CreateInvoiceBaseControl {


    /**
     * The id is loaded as a sim_vatinvoice record and used as the original blue invoice for every
     * later step. For purchase invoices the invoice type dropdown offers only the two codes 026
     * and 007; any other special type gets the list from InvoiceUtils.getRedInvoiceType.
     */
    public static void initRedInvoice(AbstractFormPlugin plugin, Object redInvoiceFid) {
        // 读取原发票信息
        DynamicObject blueInvoiceDO = BusinessDataServiceHelper.loadSingle(redInvoiceFid, "sim_vatinvoice");
        if (TaxUtils.isPurchaseInvoice(blueInvoiceDO.getString("specialtype"))) {
            Map<String, String> invTypeSelectMap = new HashMap<>();
            invTypeSelectMap.put(ResManager.loadKDString("电子普通发票", "CreateInvoiceRedControl_0", "imc-sim-service"), "026");
            invTypeSelectMap.put(ResManager.loadKDString("纸质普通发票", "CreateInvoiceRedControl_1", "imc-sim-service"), "007");
            ViewUtil.setDropDownViewData(plugin, "invoicetype", invTypeSelectMap);
        } else {
            ViewUtil.setDropDownViewData(plugin, "invoicetype", InvoiceUtils.getRedInvoiceType());
        }

        // 初始化征税方式
        Map<String, String> taxedTypeSelectMap = new HashMap<>();
        taxedTypeSelectMap.put(ResManager.loadKDString("普通征税", "CreateInvoiceRedControl_2", "imc-sim-service"), "0");
        ViewUtil.setDropDownViewData(plugin, "taxedtype", taxedTypeSelectMap);

        // 初始化开票类型
        Map<String, String> issueTypeSelectMap = new HashMap<>();
        issueTypeSelectMap.put(ResManager.loadKDString("负数发票", "CreateInvoiceRedControl_3", "imc-sim-service"), "1");
        ViewUtil.setDropDownViewData(plugin, "issuetype", issueTypeSelectMap);

        // The save button is hidden, so this form offers no save action.
        plugin.getView().setVisible(Boolean.FALSE, new String[]{"btnsave"});
        plugin.getPageCache().put("red_blue_invoice_buyer_type", "0");//红票的购方类型默认0
        // The original's jqbh is cached before the equipment dropdown is initialised below.
        plugin.getPageCache().put("pageCacheEquipment", blueInvoiceDO.getString("jqbh"));
        showTobaccoLabel(plugin, blueInvoiceDO, Boolean.FALSE);
        plugin.getView().getModel().setValue("jqbh", blueInvoiceDO.getString("jqbh"));
        plugin.getView().getModel().setValue("terminalno", blueInvoiceDO.getString("terminalno"));
        // Runs after jqbh and terminalno are copied from the original, so those values are already
        // in the model when the equipment and terminal controls are initialised for the org.
        setEquipmentAndTerminaNo(plugin, blueInvoiceDO);
        // redInvoiceInitData copies most fields from the original through
        // fillOriginalInvoice2View. Because of that, specialtype, orgid and buyerproperty are
        // written after it, so these are the final values.
        redInvoiceInitData(blueInvoiceDO, plugin);
        plugin.getView().getModel().setValue("specialtype", blueInvoiceDO.getString("specialtype"));
        plugin.getView().setEnable(Boolean.FALSE, new String[]{"specialtype"});
        plugin.getView().setEnable(Boolean.FALSE, new String[]{"taxedtype"});
        plugin.getView().getModel().setValue("orgid", blueInvoiceDO.getDynamicObject("orgid"));
        plugin.getView().getModel().setValue("buyerproperty", blueInvoiceDO.getString("buyerproperty"));

        Object sellerTaxNo = blueInvoiceDO.get("salertaxno");
        String invoiceType = blueInvoiceDO.getString("invoicetype");
        // iselepaper is set to "1" only when the helper returns true for this seller tax number
        // and invoice type; otherwise it is left unchanged.
        if (AllEleAuthHelper.elePaperSetValue(sellerTaxNo, invoiceType)) {
            plugin.getView().getModel().setValue("iselepaper", "1");
        }

        CreateInvoiceEInvoiceControl.warpAllEData(plugin, blueInvoiceDO);
        // invoicetype is written last, after the all-electronic data, and the linkage call then
        // updates the fields that depend on it.
        plugin.getView().getModel().setValue("invoicetype", invoiceType);
        // 发票类型联动
        CreateInvoiceControl.changeInvoiceType(invoiceType, plugin);
    }

    /**
     * A sim_red_info record keeps its org in "org", and every other entity uses "orgid". When the
     * resolved id is 0, the current request's org is used instead. The seller tax number for that
     * org then drives the equipment and terminal setup.
     */
    public static void setEquipmentAndTerminaNo(AbstractFormPlugin formPlugin, DynamicObject originDynamicObject) {
        boolean isRedInfo = "sim_red_info".equals(originDynamicObject.getDynamicObjectType().getName());
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(originDynamicObject.get(isRedInfo ? "org" : "orgid"));
        orgId = orgId == 0L ? RequestContext.get().getOrgId() : orgId;
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
        EquipmentUtil.initEquipmentAndTerminal(formPlugin, orgId, saleInfo.getSaleTaxNo(), "jqbh", "terminalno", true);
    }



    /**
     * A null return value means the dialog closed without a choice. In that case the issue type is
     * restored from the cached issue_type_old_value, the custom buyer name field is shown again
     * and the page is refreshed.
     */
    public static void confirmInputRedInvoice(ClosedCallBackEvent event, AbstractFormPlugin formPlugin, IFormView view) {
        Object returnData = event.getReturnData();
        if (null == returnData) {
            formPlugin.getPageCache().put("has_change_issue_type", "yes");
            view.getModel().setValue("issuetype", formPlugin.getPageCache().get("issue_type_old_value"));
            view.setVisible(Boolean.TRUE, new String[]{"custombuyername"});
            view.setVisible(Boolean.FALSE, new String[]{"flexbuyername"});
            flushPageData(formPlugin);
            return;
        } else {
            formPlugin.getPageCache().put("has_change_zsfs", "yes");
            updateRedInvoiceView(Boolean.TRUE, view);
            // The paper ordinary type is the default. It stays in place for the InvoiceDTO path
            // and for any return value that is neither an InvoiceDTO nor a DynamicObject; only an
            // original invoice replaces it with its own type.
            String invoiceType = InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode();
            DynamicObject originalBlueInvoiceDO = null;
            // An InvoiceDTO starts a blank red invoice, while a DynamicObject is a full original
            // invoice and goes through redInvoiceInitData.
            if (returnData instanceof InvoiceDTO) {
                emptyRed(formPlugin, view, (InvoiceDTO) returnData);
            } else if (returnData instanceof DynamicObject) {
                originalBlueInvoiceDO = (DynamicObject) returnData;
                invoiceType = originalBlueInvoiceDO.getString("invoicetype");
                redInvoiceInitData(originalBlueInvoiceDO, formPlugin);
            }
            // The selector is rebuilt after either branch, so this three-option list replaces the
            // dropdown that emptyRed set.
            redInvoiceResetInvoiceTypeSelector(formPlugin, invoiceType);
            // This branch runs only for an original whose specialtype is "02". It locks
            // specialtype and copies the buyer address and bank plus the seller fields, including
            // the custom seller name title.
            if (null != originalBlueInvoiceDO && "02".equals(originalBlueInvoiceDO.getString("specialtype"))) {
                formPlugin.getView().setEnable(Boolean.FALSE, new String[]{"specialtype"});
                formPlugin.getView().getModel().setValue("buyeraddr", originalBlueInvoiceDO.getString("buyeraddr"));
                formPlugin.getView().getModel().setValue("buyerbank", originalBlueInvoiceDO.getString("buyerbank"));
                formPlugin.getView().getModel().setValue("salertaxno", originalBlueInvoiceDO.getString("salertaxno"));
                formPlugin.getView().getModel().setValue("saleraddr", originalBlueInvoiceDO.getString("saleraddr"));
                formPlugin.getView().getModel().setValue("salerbank", originalBlueInvoiceDO.getString("salerbank"));
                formPlugin.getView().getModel().setValue("salername", originalBlueInvoiceDO.getString("salername"));
                CreateInvoiceCustomViewControl.updateTitleToCustomView(formPlugin, "salernamediy", originalBlueInvoiceDO.getString("salername"));
            }
        }
    }

    /**
     * Replaces the invoicetype options with exactly the codes 026, 007 and 025, then selects the
     * given code.
     */
    public static void redInvoiceResetInvoiceTypeSelector(AbstractFormPlugin formPlugin, String invoiceType) {
        HashMap<String, String> invTypeSelectMap = new HashMap<>();
        invTypeSelectMap.put(ResManager.loadKDString("电子普通发票", "CreateInvoiceRedControl_0", "imc-sim-service"), "026");
        invTypeSelectMap.put(ResManager.loadKDString("纸质普通发票", "CreateInvoiceRedControl_1", "imc-sim-service"), "007");
        invTypeSelectMap.put(ResManager.loadKDString("增值税普通发票（卷票）", "CreateInvoiceRedControl_4", "imc-sim-service"), "025");
        ViewUtil.setDropDownViewData(formPlugin, "invoicetype", invTypeSelectMap);
        formPlugin.getView().getModel().setValue("invoicetype", invoiceType);
    }

    /**
     * Fills a blank red invoice from the dialog's invoice data. The custom buyer name input is
     * shown, and the tax mode is limited to ordinary taxation.
     */
    private static void emptyRed(AbstractFormPlugin formPlugin, IFormView view, InvoiceDTO invoice) {
        view.setVisible(Boolean.TRUE, new String[]{"custombuyername"});
        view.setVisible(Boolean.FALSE, new String[]{"flexbuyername"});
        // 初始化征税方式
        Map<String, String> taxedTypeSelectMap = new HashMap<>();
        taxedTypeSelectMap.put(ResManager.loadKDString("普通征税", "CreateInvoiceRedControl_2", "imc-sim-service"), "0");
        ViewUtil.setDropDownViewData(formPlugin, "taxedtype", taxedTypeSelectMap);
        // Cached as "code,number". For example, code 011001 and number 00012345 give
        // "011001,00012345", the same format redInvoiceInitData uses.
        formPlugin.getPageCache().put("originInvoice", invoice.getInvoiceCode() + "," + invoice.getInvoiceNo());
        String templateRemark = String.format("对应正数发票代码:%1$s号码:%2$s ", invoice.getInvoiceCode(), invoice.getInvoiceNo());
        view.getModel().setValue("redremark", templateRemark);
        view.getModel().setValue("originalinvoicecode", invoice.getInvoiceCode());
        view.getModel().setValue("originalinvoiceno", invoice.getInvoiceNo());
        view.getModel().setValue("originalissuetime", invoice.getIssueTime());
        view.getModel().setValue("originalinvoicetype", invoice.getInvoiceType());
        view.getModel().setValue("redreason", invoice.getRedReason());
        // A blank red invoice starts with hsbz "0", and its item view is built with the blankRed
        // issue type and qdhp "0".
        view.getModel().setValue("hsbz", "0");
        // 红票发票类型下拉
        ViewUtil.setDropDownViewData(formPlugin, "invoicetype", InvoiceUtils.getRedInvoiceType());
        updateItemsToCustomView(String.valueOf(IssueTypeEnum.blankRed.getValue()), "0", "0", formPlugin);
    }

    /**
     * Caches the original's total amount, the "code,number" key and the remaining red limit before
     * the view is built. Both totalamount and remainredamount must be non-null, because toString
     * is called on them.
     */
    public static void redInvoiceInitData(DynamicObject originDynamicObject, AbstractFormPlugin formPlugin) {
        BigDecimal originTotalAmountBig = originDynamicObject.getBigDecimal("totalamount");
        formPlugin.getPageCache().put("originTotalAmount", originTotalAmountBig.toString());
        formPlugin.getPageCache().put("originInvoice", originDynamicObject.getString("invoicecode") + "," + originDynamicObject.getString("invoiceno"));
        // 获取红字额度
        BigDecimal remainAmount = originDynamicObject.getBigDecimal("remainredamount");
        formPlugin.getPageCache().put("redLimitAmount", remainAmount.toString());
        CreateInvoiceRedControl.initRedInvoiceViewAndData(originDynamicObject, formPlugin);
        String qdhp = "0";
        // 明细超过8行的纸质发票按清单开具
        if (originDynamicObject.getDynamicObjectCollection("items").size() > 8 && InvoiceUtils.isPaperInvoice(originDynamicObject.getString("invoicetype"))) {
            qdhp = "1";
        }
        formPlugin.getPageCache().put("qdhp", qdhp);
        formPlugin.getPageCache().put("buyertype", originDynamicObject.getString("buyertype"));
        // The red issue type, the original's hsbz and the computed qdhp decide how the item view
        // is built.
        updateItemsToCustomView(String.valueOf(IssueTypeEnum.red.getValue()), originDynamicObject.getString("hsbz"), qdhp, formPlugin);
    }

    /**
     * Offers ordinary (0) and difference (2) taxation but locks the choice, and disables the
     * seller and buyer blocks so the original's parties carry over. It returns the red items as
     * JSON and also caches them under loadItems.
     */
    public static JSONArray initRedInvoiceViewAndData(DynamicObject originDynamicObject, AbstractFormPlugin formPlugin) {

        // 初始化征税方式
        Map<String, String> taxedTypeSelectMap = new HashMap<>();
        taxedTypeSelectMap.put(ResManager.loadKDString("普通征税", "CreateInvoiceRedControl_2", "imc-sim-service"), "0");
        taxedTypeSelectMap.put(ResManager.loadKDString("差额征税", "CreateInvoiceRedControl_5", "imc-sim-service"), "2");
        ViewUtil.setDropDownViewData(formPlugin, "taxedtype", taxedTypeSelectMap);
        formPlugin.getView().setEnable(Boolean.FALSE, new String[]{"taxedtype"});
        formPlugin.getView().setEnable(Boolean.TRUE, new String[]{"remark"});
        updateRedInvoiceView(Boolean.TRUE, formPlugin.getView());

        String taxFlag = originDynamicObject.getString("hsbz");
        formPlugin.getPageCache().put("hsbz", taxFlag);
        // 开票信息
        disableOrEnableSaler(Boolean.FALSE, formPlugin.getView());
        disableOrEnableBuyer(Boolean.FALSE, formPlugin);

        // 开票类型
        formPlugin.getView().getModel().setValue("issuetype", IssueTypeEnum.red.getValue());
        formPlugin.getView().setEnable(Boolean.FALSE, new String[]{"issuetype"});
        // jqbh is locked only when the original has one; otherwise the user can still choose
        // equipment.
        String jqbh = originDynamicObject.getString("jqbh");
        if (StringUtils.isNotBlank(jqbh)) {
            formPlugin.getView().setEnable(Boolean.FALSE, new String[]{"jqbh"});
        }

        // 原发票信息
        fillOriginalInvoice2View(originDynamicObject, formPlugin);
        // Written after fillOriginalInvoice2View, so orgid holds the original org's primary key
        // value.
        formPlugin.getView().getModel().setValue("orgid", originDynamicObject.getDynamicObject("orgid").getPkValue());

        // 发票明细
        DynamicObjectCollection items = RedInvoiceUtil.convertItemsBlueToRed(originDynamicObject, originDynamicObject.getDynamicObjectCollection("items"), "sim_vatinvoice");
        JSONArray jsonArray = RedInvoiceUtil.convertRedDynamicObjectItemsToJsonArray(originDynamicObject, items);
        // 缓存红字明细
        formPlugin.getPageCache().put("loadItems", jsonArray.toJSONString());
        return jsonArray;
    }

    /**
     * Copies every field of the original into the view except issuetype, invoicecode, invoiceno
     * and orderno, so the red invoice keeps its own values for those. The original's identifiers
     * then go into the original* fields, and issuetime is set to now.
     */
    public static void fillOriginalInvoice2View(DynamicObject originDynamicObject, AbstractFormPlugin formPlugin) {
        ImmutableSet<String> excludeSet = ImmutableSet.of("issuetype", "invoicecode", "invoiceno", "orderno");
        ModelUtil.fillDynamicObject2View(originDynamicObject, formPlugin.getView(), excludeSet);
        formPlugin.getView().getModel().setValue("issuetime", new Date());
        formPlugin.getView().getModel().setValue("originalinvoicecode", originDynamicObject.get("invoicecode"));
        formPlugin.getView().getModel().setValue("originalinvoiceno", originDynamicObject.get("invoiceno"));
        formPlugin.getView().getModel().setValue("originalinvoicetype", originDynamicObject.get("invoicetype"));
        formPlugin.getView().getModel().setValue("originalissuetime", originDynamicObject.get("issuetime"));
        formPlugin.getView().getModel().setValue("redreason", originDynamicObject.get("redreason"));
        formPlugin.getView().getModel().setValue("buyername", originDynamicObject.get("buyername"));
        formPlugin.getView().getModel().setValue("deduction", originDynamicObject.get("deduction"));
        // 填入备注
        String remark;
        // When deduction is greater than zero, the remark uses the deduction template and
        // has_change_zsfs is set to "yes". A null or zero deduction uses the plain template with
        // only the code and number.
        if (originDynamicObject.getBigDecimal("deduction") != null && originDynamicObject.getBigDecimal("deduction").compareTo(BigDecimal.ZERO) > 0) {
            formPlugin.getPageCache().put("has_change_zsfs", "yes");
            remark = RemarkTemplateHelper.getRedInvoiceWithDeductionRemarkTemplate(originDynamicObject.getBigDecimal("deduction"),
                    originDynamicObject.getString("invoicecode"), originDynamicObject.getString("invoiceno"));
        } else {
            remark = RemarkTemplateHelper.getRedInvoiceRemarkTemplate(originDynamicObject.getString("invoicecode"),
                    originDynamicObject.getString("invoiceno"));
        }

        formPlugin.getView().getModel().setValue("redremark", remark);

    }

    /**
     * When flag is true, btnred and flexbuyername are shown and custombuyername, openinvoice and
     * btnflush are hidden; false reverses every one of them. flag is unboxed, so it must not be
     * null.
     */
    public static void updateRedInvoiceView(Boolean flag, IFormView view) {
        view.setVisible(!flag, new String[]{"custombuyername"});
        view.setVisible(!flag, new String[]{"openinvoice"});
        view.setVisible(!flag, new String[]{"btnflush"});
        view.setVisible(flag, new String[]{"btnred"});
        view.setVisible(flag, new String[]{"flexbuyername"});
    }

}
