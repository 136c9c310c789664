/*
 * Fills defaults and adjusts the layout of an original-bill form, for bills that are newly added
 * and for bills generated from a source bill. initNewBill sets bill number, states, merge rule,
 * creator, drawer/payee/reviewer and field enablement. It builds the seller header through
 * getAddrAndPayee and getSaleAddrBankByOrg, and updateSellerInfo writes only the seller fields
 * that are still blank. initBotpBill keeps most carried-over values and fills only gaps. The two
 * caption methods swap buyer and seller labels, record the mode in the page cache under
 * BILL_PURCHASE, and limit or restore the invoice type options.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.SaleAddrAndPayeeDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.SchemeHelper;
import kd.imc.bdm.common.model.DrawerInfo;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.DrawerStrategyWithFilterHelper;
import kd.imc.sim.formplugin.match.ConditionMatchHelper;

/**
 * @description: 新增和源单生成做处理
 */
public class OriginalBillPluginAddControl extends OriginalBillPluginBaseControl{
    /**
     * Page cache key whose value is "true" after setPurchaseInvoiceCaption and "false" after
     * setNormalInvoiceCaption.
     */
    private static final String BILL_PURCHASE = "BILL_PURCHASE";
    /**
     * In purchase mode these two labels are swapped, so sellerName is shown on the buyer label and
     * buyerName on the seller label.
     */
    public final static String sellerName = ResManager.loadKDString("销售方","OriginalBillPluginAddControl_0","imc-sim-service",new Object[0]);
    public final static String buyerName = ResManager.loadKDString("购买方","OriginalBillPluginAddControl_1","imc-sim-service",new Object[0]);
    //来自新增
    public static final String  FROM_ADD_NEW = "FROM_ADD_NEW";

    /**
     * @Description   新增 billList弹框选择 源单生成
     * @方法名称 initNewBill
     */
    public static void initNewBill(AbstractFormPlugin formPlugin, IFormView view) {
        // A bill number is generated only when the field is blank, so a number that is already
        // present is kept; the generated form is "INV_" followed by a batch number.
        Object billNo = view.getModel().getValue("billno");
        if(StringUtils.isBlank(billNo)) {
            view.getModel().setValue("billno",new StringBuffer("INV_").append(UUID.getBatchNumber()));
        }
        // The seller header is derived from the bill's org, and updateSellerInfo leaves any seller
        // field that is already filled untouched.
        long orgId = getOrgId(formPlugin);
        SaleInfo saleInfoByOrg = TaxUtils.getSaleInfoByOrg(orgId);
        SaleAddrAndPayeeDTO addrAndPayee = getAddrAndPayee(saleInfoByOrg, formPlugin.getView().getModel().getDataEntity());
        updateSellerInfo(view, addrAndPayee);
        view.getModel().setValue("confirmstate","0");
        view.getModel().setValue("validstate","0");
        // Bill properties "1" and taxation style "0" are forced only when the page was not marked
        // as a copy and bill source is not "3", so those bills keep their own values.
        if(StringUtils.isEmpty(formPlugin.getPageCache().get("fromCopy")) && !"3".equals(formPlugin.getView().getModel().getValue("billsource"))) {
            view.getModel().setValue("billproperties","1");
            view.getModel().setValue("taxationstyle","0");
        }
        view.setEnable(Boolean.TRUE, new String[]{"billproperties"});
        view.getModel().setValue("split","1");
        view.getModel().setValue("priority","0");
        // Bill source falls back to "6" only when the value read here is blank.
        if(StringUtils.isBlank(view.getModel().getValue("BILLSOURCE"))) {
            view.getModel().setValue("billsource","6");
        }
        // Sequence pattern is "100_", a fresh batch number, then "_0001".
        view.getModel().setValue("originbillseq","100_"+ UUID.getBatchNumber()+"_0001");
        String billStatus =(String) view.getModel().getValue("billstatus");
        if(StringUtils.isBlank(billStatus)) {
            view.getModel().setValue("billstatus",billStatus);
        }
        // In the add flow the merge rule is always replaced with the org default, whereas
        // initBotpBill fills it only when it is null.
        view.getModel().setValue("mergerule", SchemeHelper.getDefaultMergeRuleByOrg(orgId));
        // Long.parseLong throws NumberFormatException if the context user id is not numeric.
        view.getModel().setValue("creator", Long.parseLong(RequestContext.get().getUserId()));
        view.setEnable(Boolean.FALSE, new String[]{"salername"});
        view.setEnable(Boolean.FALSE, new String[]{"salertaxno"});
        view.setEnable(Boolean.TRUE, new String[]{"saleraddr"});
        view.setEnable(Boolean.TRUE, new String[]{"salerbank"});
        view.setEnable(Boolean.FALSE, new String[]{"salerorbuyer"});
        // Marks the page as opened from the add flow so later handlers can tell this case apart by
        // reading the same cache key.
        view.getPageCache().put(FROM_ADD_NEW, FROM_ADD_NEW);
        view.setEnable(Boolean.TRUE, new String[]{"billproperties"});
        view.setEnable(Boolean.TRUE, new String[]{"taxationstyle"});
        view.setEnable(Boolean.FALSE, new String[]{"validstate"});
        view.setVisible(Boolean.TRUE, new String[]{"itemdel", "newdiscountrow"});
        // The drawer strategy depends on the device number in "jqbh" and on the whole bill entity;
        // here it always overwrites drawer, payee and reviewer.
        DrawerInfo drawerInfo = DrawerStrategyWithFilterHelper.getOriginalBillDrawerStrategy
                (view.getModel().getValue("jqbh"), view.getModel().getDataEntity());
        view.getModel().setValue("drawer", drawerInfo.getDrawer());
        view.getModel().setValue("payee", drawerInfo.getPayee());
        view.getModel().setValue("reviewer", drawerInfo.getReviewer());
        // 满足电子纸质发票条件时打上标记
        if (AllEleAuthHelper.elePaperSetValue(view.getModel())) {
            view.getModel().setValue("iselepaper", "1");
        }
    }

    /**
     * 功能描述：获取默认抬头信息
     *
     * @return 销方名称、税号、地址电话和开户行及账号
     */
    public static SaleAddrAndPayeeDTO getAddrAndPayee(SaleInfo saleInfo, DynamicObject bill) {
        // A null saleInfo falls back to the no-argument lookup before its name and tax number are
        // read.
        if (saleInfo == null) {
            saleInfo = TaxUtils.getSaleInfoByOrg();
        }
        DynamicObject invoiceSettingObj = getSaleAddrBankByOrg(saleInfo, bill);
        String invoiceAddr = "";
        String openuserbank = "";
        // When no setting is found, address and bank are returned as empty strings rather than
        // null.
        if (invoiceSettingObj != null) {
            invoiceAddr = invoiceSettingObj.getString("invoiceaddr");
            openuserbank = invoiceSettingObj.getString("openuserbank");
        }
        return new SaleAddrAndPayeeDTO(saleInfo.getSaleName(), saleInfo.getSaleTaxNo(), openuserbank, invoiceAddr);
    }

    /**
     * Tagged settings are tried first, in array order, and the first whose filter tag matches the
     * bill wins; settings without a tag are skipped in that pass. Only after all tags fail is the
     * first setting with ischeck "1" used, else null. Example: [A tagged no match, B untagged
     * checked, C tagged match] returns C, not B.
     */
    public static DynamicObject getSaleAddrBankByOrg(SaleInfo saleInfo, DynamicObject bill) {
        DynamicObject[] settings = TaxUtils.getSaleAddrBankArrByOrg(saleInfo);
        if (null == settings || 0 == settings.length) {
            return null;
        }
        // 先根据条件标签取值, 没有再根据默认值
        for (DynamicObject setting : settings) {
            String fiterTag = setting.getString("filter_tag");
            if (StringUtils.isEmpty(fiterTag)) {
                continue;
            }
            if (ConditionMatchHelper.verify(fiterTag, bill)) {
                return setting;
            }
        }

        List<DynamicObject> defaultSettings = Arrays.stream(settings).filter(e -> e.getString("ischeck").equals("1")).collect(Collectors.toList());
        if (defaultSettings.size() > 0) {
            return defaultSettings.get(0);
        }
        return null;
    }

    /**
     * 功能描述：更新销售方信息，仅填充为空的字段
     */
    public static void updateSellerInfo(IFormView view, SaleAddrAndPayeeDTO addrAndPayee) {
        // Each of the four fields is filled independently, so a bill with only a seller name keeps
        // it and still gets tax number, address and bank.
        if (StringUtils.isBlank(view.getModel().getValue("salername"))) {
            view.getModel().setValue("salername", addrAndPayee.getSaleName());
        }
        if (StringUtils.isBlank(view.getModel().getValue("salertaxno"))) {
            view.getModel().setValue("salertaxno", addrAndPayee.getSaleTaxNo());
        }
        if (StringUtils.isBlank(view.getModel().getValue("saleraddr"))) {
            view.getModel().setValue("saleraddr", addrAndPayee.getInvoiceAddr());
        }
        if (StringUtils.isBlank(view.getModel().getValue("salerbank"))) {
            view.getModel().setValue("salerbank", addrAndPayee.getOpenUserBank());
        }
    }

    /**
     * Prepares a bill produced from a source bill. Carried-over values win where checked: merge
     * rule only if null, drawer trio only if drawer is blank, taxation style only if blank. Split
     * rule, sequence, split flag, confirm and valid states are always overwritten.
     */
    public static void initBotpBill(AbstractFormPlugin formPlugin) {
        IFormView view = formPlugin.getView();
        view.setVisible(Boolean.TRUE,new String[]{"itemdel","newdiscountrow"});
        long orgId = getOrgId(formPlugin);
        // 合并规则
        Object mergeRule = view.getModel().getValue("mergerule");
        if (null == mergeRule){
            view.getModel().setValue("mergerule", SchemeHelper.getDefaultMergeRuleByOrg(orgId));
        }
        // Split rule is set unconditionally, replacing any value carried from the source bill.
        formPlugin.getView().getModel().setValue("splitrule", "000000_s");
        view.getModel().setValue("originbillseq", "100_"+UUID.getBatchNumber()+"_0001");
        view.getModel().setValue("split", "1");
        view.setEnable(Boolean.TRUE, new String[]{"billproperties"});
        view.getModel().setValue("confirmstate", "0");
        view.getModel().setValue("validstate", "0");
        if (StringUtils.isBlank(view.getModel().getValue("drawer"))) {
            DrawerInfo drawerInfo = DrawerStrategyWithFilterHelper.getOriginalBillDrawerStrategy
                    (view.getModel().getValue("jqbh"), view.getModel().getDataEntity());
            view.getModel().setValue("drawer", drawerInfo.getDrawer());
            view.getModel().setValue("payee", drawerInfo.getPayee());
            view.getModel().setValue("reviewer", drawerInfo.getReviewer());
        }
        if (StringUtils.isBlank(view.getModel().getValue("taxationstyle"))) {
            view.getModel().setValue("taxationstyle", "0");
        }
        // 设置默认主设备
        EquipmentUtil.bindDefaultDev(formPlugin, "jqbh", orgId, EquipmentUtil.getDefaultDevNoByOrg(orgId));

        // The seller header here comes from TaxUtils.getDefaultAddrAndPayee, not the filter-tag
        // matching in getAddrAndPayee. It is applied only when the seller name is blank, and then
        // only to the seller fields that are blank.
        if (StringUtils.isBlank(view.getModel().getValue("salername"))) {
            SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
            SaleAddrAndPayeeDTO addrAndPayee = TaxUtils.getDefaultAddrAndPayee(saleInfo);
            updateSellerInfo(view, addrAndPayee);
        }
    }

    /**
     * Purchase mode: the "salername" field is captioned as buyer name and "buyername" as seller
     * name. The card type field is shown for fully electronic or electronic-paper invoice types,
     * and this method never hides it.
     */
    public static void setPurchaseInvoiceCaption(AbstractFormPlugin formPlugin,IFormView view) {
        if(InvoiceUtils.isAllEInvoice((String) view.getModel().getValue("invoicetype"))
                || AllEleAuthHelper.isElePaper(view.getModel().getValue("invoicetype"))) {
            view.setVisible(Boolean.TRUE, new String[]{"cardtype"});
        }
        setCaptionByName(view,"salername", ResManager.loadKDString("购方名称","OriginalBillPluginAddControl_0","imc-sim-service",new Object[0]));
        Label buyernamelaber = (Label) view.getControl("buyernamelaber");
        buyernamelaber.setText(sellerName);
        Label selleramelaber = (Label) view.getControl("selleramelaber");
        selleramelaber.setText(buyerName);
        setCaptionByName(view,"buyername",ResManager.loadKDString("销方名称","OriginalBillPluginAddControl_1","imc-sim-service",new Object[0]));
        ComboEdit buyerProperty =(ComboEdit) view.getControl("buyerproperty");
        buyerProperty.setCaption(new LocaleString(ResManager.loadKDString("销方企业类型", "OriginalBillPluginAddControl_2", "imc-sim-service", new Object[0]) ));
        // The page cache flag is written before the invoice type options are narrowed.
        formPlugin.getPageCache().put(BILL_PURCHASE,"true");
        Set<String> onlyShowKey = Sets.newHashSet();
        // 只展示普通发票类型：电票、纸票、全电普票
        onlyShowKey.add(InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode());
        onlyShowKey.add(InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode());
        onlyShowKey.add(InvoiceType.ALL_E_NORMAL.getTypeCode());
        // The invoice type dropdown is limited to the three normal invoice codes in the set.
        ViewUtil.showComboEditByKey(formPlugin.getView(),"invoicetype",onlyShowKey, false,null);
    }

    /**
     * Restores the normal captions, sets the page cache flag to "false" and shows every invoice
     * type again; card type visibility is not changed here.
     */
    public static void setNormalInvoiceCaption(AbstractFormPlugin formPlugin,IFormView view) {
        setCaptionByName(view,"buyername", ResManager.loadKDString("购方名称","OriginalBillPluginAddControl_0","imc-sim-service",new Object[0]));
        Label buyernamelaber = (Label) view.getControl("buyernamelaber");
        Label selleramelaber = (Label) view.getControl("selleramelaber");
        buyernamelaber.setText(buyerName);
        selleramelaber.setText(sellerName);
        setCaptionByName(view,"salername", ResManager.loadKDString("销方名称","OriginalBillPluginAddControl_1","imc-sim-service",new Object[0]));
        ComboEdit buyerProperty = (ComboEdit)view.getControl("buyerproperty");
        buyerProperty.setCaption(new  LocaleString(ResManager.loadKDString("购方企业类型", "OriginalBillPluginAddControl_3", "imc-sim-service", new Object[0])));
        formPlugin.getPageCache().put(BILL_PURCHASE,"false");
        // 展示全部发票类型
        ViewUtil.showComboEditAll(view,"invoicetype",false,null);
    }

    /**
     * The control is cast to FieldEdit, so a name that refers to a different control type throws
     * ClassCastException.
     */
    public static void setCaptionByName(IFormView view,String name,String value) {
        FieldEdit control =(FieldEdit) view.getControl(name);
        control.setCaption(new LocaleString(value));
    }

    /**
     * Uses the form's orgid value when it is set, otherwise the org of the current request
     * context.
     */
    private static long getOrgId(AbstractFormPlugin plugin) {
        return plugin.getView().getModel().getValue("orgid") == null ? RequestContext.get().getOrgId() : DynamicObjectUtil.getDynamicObjectLongValue(plugin.getView().getModel().getValue("orgid"));
    }


}
