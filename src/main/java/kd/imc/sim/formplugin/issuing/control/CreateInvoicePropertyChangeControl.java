/*
 * Reacts to two kinds of field change on the invoice-issuing form: a change of special invoice
 * type and a change of issuing organization. For a special type, the new value is cached and the
 * land and card-type sections are hidden. It then branches to a view builder for that type.
 * Purchase type "02" swaps buyer and seller fields and locks the layout into purchase mode, and
 * moving away from "02" swaps them back. Every special-type change ends by clearing the detail
 * data through clearData. An organization change loads seller info and rebuilds the special-type
 * view, or, on failure, blanks the seller and terminal fields; in both cases the collection method
 * is refreshed afterwards.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.ComboEditUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;

/**
 * @description:开票属性变更控制类
 */
public class CreateInvoicePropertyChangeControl extends CreateInvoiceBaseControl {

    /**
     * 特殊票种变更
     */
    public static void changeSpecialType(AbstractFormPlugin plugin, PropertyChangedArgs e) {
        //缓存新选择的特殊票种
        Object changeNew = e.getChangeSet()[0].getNewValue();
        // String.valueOf stores a null new value as the text "null" rather than removing the cache
        // entry.
        plugin.getPageCache().put("hsbz", String.valueOf(changeNew));
        IDataModel model = plugin.getView().getModel();
        // The string checks below are called on the literals, so a null value falls through every
        // branch into the normal-mode else branch instead of throwing.
        String newSpecialType = (String) e.getChangeSet()[0].getNewValue();
        //隐藏土地信息
        plugin.getView().setVisible(Boolean.FALSE, "landinfo");
        //隐藏证件类型
        plugin.getView().setVisible(Boolean.FALSE, "cardtype");
        //特殊票种信息录入
        if ("E03".equalsIgnoreCase(newSpecialType)) {
            // E03, E06 and E05 are matched ignoring case, while the later codes must match
            // exactly.
            buildSpecialTypeView(plugin);
        } else if ("E06".equalsIgnoreCase(newSpecialType)) {
            estateSpecialType(plugin);
        } else if ("E05".equalsIgnoreCase(newSpecialType)) {
            estateSale(plugin);
        } else if ("02".equals(changeNew)) {
            //收购票，做一次购售方互换
            disposePurchase(plugin, model, model.getValue("buyername").toString(), true);
        } else if ("E09".equals(changeNew)) {
            // E09 and E07 set their own labels here, which is why the label refresh further down
            // skips them.
            CreateInvoiceControl.changeTravelerTypeLabel(plugin);
        } else if ("E07".equals(changeNew)) {
            CreateInvoiceControl.changeVesselVehicheTypeLabel(plugin);
        } else {
            // Any other value returns the layout to normal sale mode: buyer fields editable,
            // seller tax number locked, and the invoice-type dropdown restored to its default
            // items.
            disableBuyerLayoutByChangeSpecialTypePurchase(plugin, false);
            //由收购票转为常规发票，将之前的销售方转换为购买方
            if ("02".equals(e.getChangeSet()[0].getOldValue())) {
                // All four seller values are captured before any setValue, because the first
                // overwrite of the seller fields would otherwise lose them; this reverses the swap
                // done in disposePurchase.
                Object newSalerName = model.getValue("salername");
                Object newSalerId = model.getValue("salertaxno");
                Object newSalerAddr = model.getValue("saleraddr");
                Object newSalerBank = model.getValue("salerbank");
                //原购方转成销售方
                model.setValue("salername", model.getValue("buyername"));
                model.setValue("salertaxno", model.getValue("buyertaxno"));
                model.setValue("saleraddr", model.getValue("buyeraddr"));
                model.setValue("salerbank", model.getValue("buyerbank"));
                //原销方转成购买方
                model.setValue("buyername", newSalerName);
                //更新购方抬头自定义视图
                CreateInvoiceCustomViewControl.updateTitleToCustomView(plugin, "querytitlediy", (String) newSalerName);
                // The remaining buyer fields get the captured former seller values after the buyer
                // title view has been updated with the name.
                model.setValue("buyertaxno", newSalerId);
                model.setValue("buyeraddr", newSalerAddr);
                model.setValue("buyerbank", newSalerBank);
            }

            //成品油类提示只能使用"吨"或"升"为单位
            if ("08".equals(changeNew) || "E01".equals(changeNew)) {
                // The unit restriction is only announced here, for codes 08 and E01; nothing in
                // this method enforces it.
                plugin.getView().showMessage(ResManager.loadKDString("当前已切换\"成品油类\"特殊票种，只能使用“吨”或“升”为单位！", "CreateInvoicePropertyChangeControl_0", "imc-sim-service"));
            }
            //如果是红字,则重置发票种类下拉
            if (IssueType.RED_INVOICE.getTypeCode().equals(model.getValue("issuetype"))) {
                // This runs after the normal-mode reset of the invoice-type dropdown, so for red
                // invoices the red-specific selector is applied last.
                CreateInvoiceRedControl.redInvoiceResetInvoiceTypeSelector(plugin, (String) model.getValue("invoicetype"));
            }
        }

        //E09/E07之外的票种切换，刷新发票种类标签
        if (!("E09".equals(changeNew) || "E07".equals(changeNew))) {
            // The model's current invoice type is read here, so it reflects any reset made by the
            // branches above.
            String invoicetype = (String) plugin.getView().getModel().getValue("invoicetype");
            CreateInvoiceControl.bindInvoiceTypeLabel(plugin, invoicetype);
        }


        //清理掉之前填写的明细信息
        clearData(model);
    }

    /**
     * 特殊票种-收购票
     */
    public static void disposePurchase(AbstractFormPlugin plugin, IDataModel model, String saleName, boolean needReverseBuyerSeller) {
        //启动收购票场景
        disableBuyerLayoutByChangeSpecialTypePurchase(plugin, true);
        //更新销方抬头自定义视图
        CreateInvoiceCustomViewControl.updateTitleToCustomView(plugin, "salernamediy", saleName);
        // When false, only the layout and the seller title view change, and the party fields keep
        // their values.
        if (needReverseBuyerSeller) {
            //记录原购方
            Object newBuyerName = model.getValue("buyername");
            // The buyer values are captured first so they survive the overwrite by the seller
            // values just below.
            Object newBuyerId = model.getValue("buyertaxno");
            Object newBuyerAddr = model.getValue("buyeraddr");
            Object newBuyerBank = model.getValue("buyerbank");
            //销售方转成购买方
            model.setValue("buyername", model.getValue("salername"));
            model.setValue("buyertaxno", model.getValue("salertaxno"));
            model.setValue("buyeraddr", model.getValue("saleraddr"));
            model.setValue("buyerbank", model.getValue("salerbank"));

            //原购方转成销售方
            model.setValue("salername", newBuyerName);
            model.setValue("salertaxno", newBuyerId);
            model.setValue("saleraddr", newBuyerAddr);
            model.setValue("salerbank", newBuyerBank);
        }
        // The invoice type is read after the purchase-mode setup, which may just have reset it to
        // paper normal.
        if (InvoiceUtils.isAllEInvoice((String) plugin.getView().getModel().getValue("invoicetype"))) {
            //全电发票时显示证件类型
            plugin.getView().setVisible(Boolean.TRUE, "cardtype");
        } else {
            plugin.getView().setVisible(Boolean.FALSE, "cardtype");
        }
    }

    /**
     * 收购/销售票行场景
     */
    private static void disableBuyerLayoutByChangeSpecialTypePurchase(AbstractFormPlugin plugin, boolean isPurchase) {
        // isPurchase drives each toggle below in opposite directions for the seller and buyer
        // controls, so each name control and each tip has exactly one visible variant per mode.
        IDataModel model = plugin.getView().getModel();
        //切换购销方名称控件的显示
        plugin.getView().setVisible(isPurchase, "customsalername");
        plugin.getView().setVisible(!isPurchase, "flexsalername");
        plugin.getView().setVisible(isPurchase, "flexbuyername");
        plugin.getView().setVisible(!isPurchase, "custombuyername");
        //销方税号仅收购时可编辑
        plugin.getView().setEnable(isPurchase, "salertaxno");
        //购方名称和税号仅非收购时可编辑
        plugin.getView().setEnable(!isPurchase, "buyername", "buyertaxno");
        //切换提示控件的显示
        plugin.getView().setVisible(isPurchase, "tipnsrsbh");
        plugin.getView().setVisible(isPurchase, "tipdzdh");
        plugin.getView().setVisible(isPurchase, "tipyhzh");
        plugin.getView().setVisible(!isPurchase, "tipsaletaxno");
        plugin.getView().setVisible(!isPurchase, "tipsaleaddr");
        plugin.getView().setVisible(!isPurchase, "tipsalebank");
        //征税方式重置为普通
        model.setValue("taxedtype", TaxedTypeEnum.normal.getValue());
        // The taxed type is forced to normal in both modes, but it stays editable only outside
        // purchase mode.
        plugin.getView().setEnable(!isPurchase, "taxedtype");

        // Keys are display descriptions and values are type codes; the dropdown is rebuilt from
        // this map only in purchase mode.
        Map<String, String> invoiceTypeSelectMap = new HashMap<>();
        if (isPurchase) {
            //选中收购发票后只能选择的发票种类
            invoiceTypeSelectMap.put(InvoiceType.ELECTRICAL_NORMAL_INVOICE.getDescription(), InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode());
            invoiceTypeSelectMap.put(InvoiceType.PAPER_NOMAL_INVOICE.getDescription(), InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode());
            invoiceTypeSelectMap.put(InvoiceType.ALL_E_NORMAL.getDescription(), InvoiceType.ALL_E_NORMAL.getTypeCode());
            ViewUtil.setDropDownViewData(plugin, "invoicetype", invoiceTypeSelectMap);
            // For example, an invoice type whose code is none of the three allowed codes is
            // replaced with the paper normal code; a null value becomes "null" and is replaced
            // too.
            if (!invoiceTypeSelectMap.values().contains(String.valueOf(model.getValue("invoicetype")))) {
                //不在可选范围内时重置为纸质普票
                model.setValue("invoicetype", InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode());
            }
        } else {
            //还原票种类别为默认
            ComboEditUtil.setComboEditDefault(plugin, "invoicetype");
        }
    }

    /**
     * 开票组织变更
     */
    public static void changeOrg(AbstractFormPlugin plugin, PropertyChangedArgs e) {
        // Only the first change-set entry is used, cast to the selected organization record.
        DynamicObject orgid = (DynamicObject) e.getChangeSet()[0].getNewValue();
        try {
            // A missing organization is raised as KDBizException so that it follows the same catch
            // path that clears the seller and terminal data.
            if (orgid == null) {
                throw new KDBizException(ResManager.loadKDString("组织不存在", "CreateInvoicePropertyChangeControl_1", "imc-sim-service"));
            }
            // The balance area is shown before loading and hidden again if any step below fails.
            plugin.getView().setVisible(Boolean.TRUE, "surplus");
            //根据组织id 获取销方信息。
            SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(Long.valueOf(orgid.getLong("id")));
            //初始化销方信息
            initSellerData(plugin, saleInfo, false);
            //获取发票种类
            Object invoiceType = plugin.getView().getModel().getValue("invoicetype");
            //初始化特殊字段
            initSpecialTypeView(plugin, saleInfo.getSaleTaxNo(), invoiceType);
            //客户端回调设置下一张发票代码号码
            plugin.getView().addClientCallBack("setNextInvoiceCodeNo", 100);

        } catch (KDBizException exception) {
            //清理开票终端信息
            plugin.getView().showErrorNotification(exception.getMessage());
            //开票点
            plugin.getView().getModel().setValue("jqbh", "");
            // Both the selected value and the combo's item list are cleared, so no options from
            // the previous organization remain.
            ComboEdit comboEdit = (ComboEdit) plugin.getControl("jqbh");
            comboEdit.setComboItems(null);
            //银行账户
            plugin.getView().getModel().setValue("account", "");
            // The bank account combo is emptied the same way as the issuing point combo.
            ComboEdit comboEdit2 = (ComboEdit) plugin.getControl("account");
            comboEdit2.setComboItems(null);
            //开票余额
            plugin.getView().setVisible(Boolean.FALSE, "surplus");
            //销方
            plugin.getView().getModel().setValue("salername", "");
            // All four seller fields are blanked so that no data from the previous organization
            // stays on the form.
            plugin.getView().getModel().setValue("salertaxno", "");
            plugin.getView().getModel().setValue("saleraddr", "");
            plugin.getView().getModel().setValue("salerbank", "");
        }
        //刷新征收方式
        CreateInvoiceControl.changeZSFS(plugin, plugin.getView());
    }
}
