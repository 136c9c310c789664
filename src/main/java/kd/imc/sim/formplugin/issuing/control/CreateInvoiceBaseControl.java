/*
 * Static helpers for an invoice-issuing form plugin that read and reset fields of the form's data
 * model, show or hide controls, fill drop-downs and push JSON payloads to custom HTML controls.
 * Seller setup runs initSellerData, which fills device and terminal numbers first and then the
 * seller name, tax number, address and bank. Switching invoice type runs changeInvoiceType, which
 * chains special-type options, the electronic-paper flag, tip visibility, clearing of estate
 * fields, a client callback and the taxation-style options. The methods share state through the
 * form's page cache under string keys such as tobacco_enterprise, oil_enterprise, loadItems and
 * pageCacheEquipment. Some methods write these keys and others read them, so the order of calls
 * decides what the custom controls receive.
 */
package kd.imc.sim.formplugin.issuing.control;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.ComboEditUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ModelUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.model.invoice.IssueTypeEnum;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;

/**
 * Holds no instance state; every member is static and works only on the plugin, view or model
 * passed in.
 */
public class CreateInvoiceBaseControl {

    //设置下一张发票代码号码的客户端回调key
    public static final String SET_NEXT_INVOICE_CODE_NO = "setNextInvoiceCodeNo";

    //税控设备号码缓存key
    public static final String PAGE_CACHE_EQUIPMENT = "pageCacheEquipment";

    //税控设备类型缓存key
    public static final String PAGE_CACHE_NEW_EQUIPMENT_TYPE = "pageCacheNewEquipmentType";

    /**
     * Prefix for a per-user cache key; getSingleIssueCacheInvoiceTypeKey appends the current user
     * id, so user 1001 gets "fromSingleIssue1001".
     */
    public static final String FROM_SINGLE = "fromSingleIssue";

    /**
     * The form's entity id decides where the org comes from: the red-info edit page reads its
     * "org" field, the split-process page reads the "currentOrg" page-cache entry, and every other
     * page reads its "orgid" field.
     */
    public static Long getOrgIdByView(AbstractFormPlugin formPlugin) {
        String entityId = formPlugin.getView().getEntityId();
        long org;
        if ("sim_red_info_edit".equals(entityId)) {
            // The field value is cast to DynamicObject and its "id" is read as the org id.
            org = ((DynamicObject) formPlugin.getView().getModel().getValue("org")).getLong("id");
        } else if ("sim_split_process".equals(entityId)) {
            // 拆分处理页面的组织从缓存获取
            org = Long.parseLong(AbstractBillWorkbenchCustomEvent.getPageCacheVal(formPlugin, "currentOrg"));
        } else {
            org = ((DynamicObject) formPlugin.getView().getModel().getValue("orgid")).getLong("id");
        }
        // An id of 0 means no organisation was found, and a localized business exception stops the
        // caller.
        if (org == 0) {
            throw new KDBizException(ResManager.loadKDString("组织不存在", "CreateInvoiceBaseControl_0", "imc-sim-service", new Object[0]));
        }
        return org;
    }


    /**
     * 初始化页面特殊业务信息
     */
    public static void initSpecialTypeView(AbstractFormPlugin formPlugin, String saleTaxNo, Object invoiceType) {
        // Keys are the localized labels shown in the drop-down and values are the special-type
        // codes. "00" is always added, so the reset further down always targets an offered option.
        Map<String, String> selectMap = new HashMap<>();
        selectMap.put(ResManager.loadKDString("非特殊票种", "CreateInvoiceBaseControl_1", "imc-sim-service", new Object[0]), "00");
        // Besides adding the option, this records tobacco_enterprise as "0" or "1" in the page
        // cache for other code to read.
        if (!TaxUtils.isTobaccoEnterprise(saleTaxNo)) {
            formPlugin.getPageCache().put("tobacco_enterprise", "0");
        } else {
            selectMap.put(ResManager.loadKDString("卷烟类", "CreateInvoiceBaseControl_2", "imc-sim-service", new Object[0]), "11");
            formPlugin.getPageCache().put("tobacco_enterprise", "1");
        }
        if (TaxUtils.isPurchaseEnterpriseByTaxNo(saleTaxNo)) {
            //收购类
            selectMap.put(ResManager.loadKDString("收购类", "CreateInvoiceBaseControl_3", "imc-sim-service", new Object[0]), "02");
        }
        // The motor-vehicle option is offered only when an invoice type is given and InvoiceUtils
        // classes it as a special invoice.
        if (null != invoiceType && InvoiceUtils.isSpecialInvoice(invoiceType.toString())) {
            //机动车
            selectMap.put(ResManager.loadKDString("机动车", "CreateInvoiceBaseControl_4", "imc-sim-service", new Object[0]), "18");
        }
        // Oil sellers get the refined-oil option, and the oil_enterprise cache flag is set to "1"
        // or "0" in both branches.
        if (TaxUtils.isOilEnterpriseByTaxNo(saleTaxNo)) {
            //成品油类
            selectMap.put(ResManager.loadKDString("成品油类", "CreateInvoiceBaseControl_5", "imc-sim-service", new Object[0]), "08");
            formPlugin.getPageCache().put("oil_enterprise", "1");
        } else {
            formPlugin.getPageCache().put("oil_enterprise", "0");
        }
        ViewUtil.setDropDownViewData(formPlugin, "specialtype", selectMap);
        // If the current special type is no longer offered, it falls back to "00". For example, a
        // value of "11" left from a tobacco seller is reset for a non-tobacco seller. A null value
        // becomes the string "null", which is never a code, so null is reset too.
        if (!selectMap.values().contains(String.valueOf(formPlugin.getView().getModel().getValue("specialtype")))) {
            formPlugin.getView().getModel().setValue("specialtype", "00");
        }
    }


    /**
     * 设备编号与终端号设值
     */
    public static void setEquipmentAndTerminalNoByInvoiceDynamicObject(AbstractFormPlugin plugin, DynamicObject originDynamicObject) {
        //设置设备编号，终端号
        //全电票种不进行赋值
        if (InvoiceUtils.isAllEInvoice((String) plugin.getView().getModel().getValue("invoicetype"))) {
            // All-electric invoice types carry no device or terminal number, so nothing is set.
            return;
        }
        //区分是发票还是红字信息
        boolean isRedInfo = "sim_red_info".equals(originDynamicObject.getDynamicObjectType().getName());
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(originDynamicObject.get(isRedInfo ? "org" : "orgid"));
        //没有组织信息时取当前登录组织
        orgId = orgId == 0 ? RequestContext.get().getOrgId() : orgId;
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
        // Fills the "jqbh" and "terminalno" fields for the seller tax number found from the org.
        EquipmentUtil.initEquipmentAndTerminal(plugin, orgId, saleInfo.getSaleTaxNo(), "jqbh", "terminalno", true);
    }


    /**
     * 设备编号与终端号设值，全电不允许填写
     */
    private static void setEquipmentAndTerminalNoBySaleInfo(AbstractFormPlugin plugin, SaleInfo saleInfo) {
        // Fills the device and terminal numbers for a seller. It returns early in two cases: when
        // AllEleAuthHelper.elePaperSetValue holds, and when the invoice type is all-electric or
        // the electronic-paper flag is set.
        Object isElePaper = plugin.getView().getModel().getValue("iselepaper");
        Object sellerTaxNo = saleInfo.getSaleTaxNo();
        Object invoiceType = plugin.getView().getModel().getValue("invoicetype");
        if (AllEleAuthHelper.elePaperSetValue(sellerTaxNo, invoiceType)) {
            return;
        }

        //全电票种不进行赋值
        if (InvoiceUtils.isAllEInvoice((String) plugin.getView().getModel().getValue("invoicetype")) || AllEleAuthHelper.isElePaper(isElePaper)) {
            return;
        }

        // Defaults from SaleInfo are written first; initEquipmentAndTerminal may then replace
        // them, and a cached device number may replace jqbh last.
        plugin.getView().getModel().setValue("jqbh", saleInfo.getDefaultDev());
        plugin.getView().getModel().setValue("terminalno", saleInfo.getDefaultTerminal());
        //初始化设备编号与终端号
        EquipmentUtil.initEquipmentAndTerminal(plugin, saleInfo.getOrgId(), saleInfo.getSaleTaxNo(), "jqbh", "terminalno", true);
        // A device number kept in the page cache wins only if EquipmentHelper reports it enabled
        // for the seller tax number currently in the model.
        String devNo = plugin.getPageCache().get(PAGE_CACHE_EQUIPMENT);
        if (!StringUtils.isEmpty(devNo)) {
            Object sellerTaxno = plugin.getView().getModel().getValue("salertaxno");
            if (EquipmentHelper.isEnable(sellerTaxno, devNo)) {
                //设备号可用，将设备号填写进界面
                plugin.getView().getModel().setValue("jqbh", plugin.getPageCache().get(PAGE_CACHE_EQUIPMENT));
            }
        }
    }


    /**
     * 初始化销售方组织信息
     */
    public static void initSellerData(AbstractFormPlugin formPlugin, SaleInfo saleInfo, boolean disableDevNo) {
        // Device and terminal fields are filled before they are disabled, so a disabled jqbh still
        // shows the seller's value.
        setEquipmentAndTerminalNoBySaleInfo(formPlugin, saleInfo);
        if (disableDevNo) {
            //禁用设备编号
            formPlugin.getView().setEnable(false, "jqbh");
            formPlugin.getView().updateView("jqbh");
        }
        formPlugin.getView().getModel().setValue("salername", saleInfo.getSaleName());
        formPlugin.getView().getModel().setValue("salertaxno", saleInfo.getSaleTaxNo());

        // When no address or bank record exists for the seller, both fields are blanked so values
        // from a previous seller do not remain.
        DynamicObject saleDynamicObject = TaxUtils.getSaleAddrBankByOrg(saleInfo);
        if (saleDynamicObject != null) {
            CreateInvoiceViewCloseCallBackControl.updateSaleAddressView(saleDynamicObject, formPlugin.getView());
        } else {
            formPlugin.getView().getModel().setValue("saleraddr", "");
            formPlugin.getView().getModel().setValue("salerbank", "");
        }
    }


    /**
     * 刷新发票界面信息
     */
    public static void flushPageData(AbstractFormPlugin formPlugin) {
        // Clears the form first, then sends the post-flush invoice type, special type and taxed
        // type (as "zsfs") to customcontrolap. Because the flush may reset specialtype to "00",
        // the payload reflects that reset.
        flushPageDataExceptCustomViewDetail(formPlugin);
        Map<String, Object> showDataMap = new HashMap<>();
        showDataMap.put("eventkey", "btnflush");
        IDataModel model = formPlugin.getView().getModel();
        showDataMap.put("invoicetype", model.getValue("invoicetype"));
        showDataMap.put("specialtype", model.getValue("specialtype"));
        showDataMap.put("zsfs", model.getValue("taxedtype"));
        ViewUtil.bindDataToHtml(formPlugin, showDataMap, "customcontrolap");
    }


    /**
     * 刷新发票界面信息(不刷新自定义控件)
     *
     * @param formPlugin 插件
     */
    public static void flushPageDataExceptCustomViewDetail(AbstractFormPlugin formPlugin) {
        // 非收购发票清空购方信息
        if (!TaxUtils.isPurchaseInvoice((String) formPlugin.getView().getModel().getValue("specialtype"))) {
            // Buyer fields are cleared only for non-purchase special types. A purchase invoice
            // keeps its buyer data, but its special type goes back to "00".
            formPlugin.getView().getModel().setValue("buyertaxno", "");
            formPlugin.getView().getModel().setValue("buyername", "");
            formPlugin.getView().getModel().setValue("buyeraddr", "");
            formPlugin.getView().getModel().setValue("buyerbank", "");
        } else {
            formPlugin.getView().getModel().setValue("specialtype", "00");
        }

        // 生成单据号
        formPlugin.getView().getModel().setValue("billno", "200_" + UUID.getBatchNumber() + "_" + "0001");
        // Every flush gets a new bill number built as "200_", a batch number from
        // UUID.getBatchNumber and the suffix "_0001".
        formPlugin.getView().getModel().setValue("buyerphone", "");
        formPlugin.getView().getModel().setValue("buyeremail", "");

        // 清除备注
        formPlugin.getView().getModel().setValue("remark", "");

        // 清除红字信息
        formPlugin.getView().getModel().setValue("redremark", null);
        // The red-invoice reference fields are set to null rather than to empty strings.
        formPlugin.getView().getModel().setValue("originalinvoicecode", null);
        formPlugin.getView().getModel().setValue("originalinvoiceno", null);
        formPlugin.getView().getModel().setValue("operatorname", null);

        formPlugin.getView().getModel().setValue("deduction", null);

        //清除合计金额展示
        formPlugin.getView().getModel().setValue("labelhjse", "");
        formPlugin.getView().getModel().setValue("labelhjje", "");
        formPlugin.getView().getModel().setValue("labeljshj", "");
        formPlugin.getView().getModel().setValue("labeljshjcn", "");

        //清除存在缓存清单
        formPlugin.getPageCache().put("loadItems", "");

        //更新表头显示信息
        Map<String, Object> showDataMap = new HashMap<>();
        // The header control only gets the "btnflush" event key; it receives no field values.
        showDataMap.put("eventkey", "btnflush");
        ViewUtil.bindDataToHtml(formPlugin, showDataMap, "querytitlediy");

        //更新卷烟片展示
        if (!TaxUtils.isTobaccoEnterprise((String) formPlugin.getView().getModel().getValue("salertaxno"))) {
            // The tobacco checkbox is shown only when the seller tax number currently in the model
            // belongs to a tobacco enterprise.
            formPlugin.getView().setVisible(false, "checkboxtobacco");
        } else {
            formPlugin.getView().setVisible(true, "checkboxtobacco");
        }
        //不动产明细清除
        if ("E05".equals(formPlugin.getView().getModel().getValue("specialtype"))) {
            // The special type is read after the purchase branch above may have reset it to "00".
            // Only the E05 type clears the estate-sales and co-buyer entry rows.
            DynamicObjectCollection dobjs = formPlugin.getView().getModel().getEntryEntity("estatesales");
            // Rows are deleted from the last index down, so deleting one does not shift the
            // indexes still to be visited. Going upward from 0 would skip every second row.
            for (int i = dobjs.size() - 1; i >= 0; i--) {
                formPlugin.getView().getModel().deleteEntryRow("estatesales", i);
            }
            //共同购买方
            dobjs = formPlugin.getView().getModel().getEntryEntity("cobuyers");
            // The co-buyer entry is re-read and emptied with the same backward loop.
            for (int i = dobjs.size() - 1; i >= 0; i--) {
                formPlugin.getView().getModel().deleteEntryRow("cobuyers", i);
            }
        }
    }


    /**
     * 展示卷烟片
     *
     * @param plugin
     * @param invoiceObj
     * @param editable
     */
    public static void showTobaccoLabel(AbstractFormPlugin plugin, DynamicObject invoiceObj, Boolean editable) {
        // Only special type "11" ticks the tobacco checkbox; a blank, null or any other code sets
        // "00".
        String specialType = invoiceObj.getString("specialtype");
        if (StringUtils.isBlank(specialType) || !("11".equals(specialType))) {
            plugin.getView().getModel().setValue("checkboxtobacco", "00");
        } else {
            plugin.getView().getModel().setValue("checkboxtobacco", "11");
        }
        // The editable argument decides whether the user may change the checkbox.
        plugin.getView().setEnable(editable, "checkboxtobacco");
    }


    /**
     * 基本赋值 包括页面主字段和表体信息
     *
     * @param obj        发票动态实体
     * @param formPlugin 父窗口
     */
    public static void autoBaseInit(DynamicObject obj, AbstractFormPlugin formPlugin) {
        //页面数据填充 主字段和表体
        ModelUtil.setModelAndEntryValueFromDynamicObject(obj, formPlugin, false);
    }

    /**
     * 切换票种
     *
     * @param invoiceType 票种代码
     * @param plugin
     */
    public static void changeInvoiceType(String invoiceType, AbstractFormPlugin plugin) {
        // The taxed type is captured before anything below changes it, so the subtract check uses
        // the value the user had.
        String taxedtype = (String) plugin.getView().getModel().getValue("taxedtype");
        String salerTaxNo = (String) plugin.getView().getModel().getValue("salertaxno");
        // Rebuilds the special-type options for the new invoice type, which may reset specialtype
        // to "00".
        initSpecialTypeView(plugin, (String) plugin.getView().getModel().getValue("salertaxno"), invoiceType);
        // 若销方是电子发票服务平台纳税人，则【是否电子票】置为是
        if (AllEleAuthHelper.elePaperSetValue(salerTaxNo, invoiceType)) {
            // The flag is stored as the string "1" or "0". It must be set before
            // initInvoiceTaxationStyle runs below, because that method reads iselepaper.
            plugin.getView().getModel().setValue("iselepaper", String.valueOf(1));
        } else {
            plugin.getView().getModel().setValue("iselepaper", String.valueOf(0));
        }
        if (InvoiceUtils.isSpecialInvoice(invoiceType)) {
            // Applies only when the current taxed type equals the subtract enum's value.
            if (TaxedTypeEnum.subtract.getValue().equals(taxedtype)) {
                plugin.getView().getModel().setValue("taxedtype", String.valueOf(TaxedTypeEnum.subtract));
            }

            // Special invoice types show the three buyer-detail tips; other types hide them.
            updateInvoiceTypeView(true, invoiceType, plugin.getView());
        } else {
            updateInvoiceTypeView(false, invoiceType, plugin.getView());
        }

        // The electronic-invoice view update runs after the type label and tips are set.
        CreateInvoiceEInvoiceControl.updateViewByEInvoice(plugin);
        //清除不动产明细
        clearData(plugin.getView().getModel());

        //通知前端设置下一张发票代码号码
        plugin.getView().addClientCallBack(SET_NEXT_INVOICE_CODE_NO, 100);
        // May reset taxedtype to "0", so the reduction-type check that follows sees the final
        // taxed type.
        initInvoiceTaxationStyle(plugin, invoiceType);
        //如果此时不是全电减按征收，则清空减按征收类型
        if (!TaxedTypeEnum.all_e_reduced_tax.getValue().equals(plugin.getView().getModel().getValue("taxedtype"))) {
            // A reduction tax type is kept only while the taxed type is the all-electric
            // reduced-tax value.
            plugin.getView().getModel().setValue("reductiontaxtype", null);
        }
    }


    /**
     * 校验票种, 初始化征收方式view
     *
     * @param plugin      当前页面
     * @param invoiceType 票种
     */
    public static void initInvoiceTaxationStyle(AbstractFormPlugin plugin, String invoiceType) {
        // Builds the taxation-style drop-down from every item defined on the taxedtype combo
        // property, keyed by its localized name.
        ComboEdit taxationStyleComboEdit = plugin.getControl("taxedtype");
        ComboProp pros = (ComboProp) taxationStyleComboEdit.getProperty();
        List<ValueMapItem> comboItems = pros.getComboItems();
        Map<String, String> taxationStyleMap = new HashMap<>();

        // A form flagged as electronic paper is treated like an all-electric type here, even when
        // the invoice type code is not all-electric.
        boolean allEInvoice = InvoiceUtils.isAllEInvoice(invoiceType);
        Object isElePaper = plugin.getView().getModel().getValue("iselepaper");
        if (AllEleAuthHelper.isElePaper(isElePaper)) {
            allEInvoice = true;
        }
        // "0" is always offered. All-electric types get every value except "1" and "2", and other
        // types get only "1" and "2" besides "0". With combo values 0, 1, 2 and 3, all-electric
        // offers {0, 3} and others offer {0, 1, 2}. Items that share a localized name overwrite
        // each other in the map.
        for (ValueMapItem comboItem : comboItems) {
            String value = comboItem.getValue();
            if ("0".equals(value)) {
                taxationStyleMap.put(comboItem.getName().getLocaleValue(), value);
            }
            if (allEInvoice) {
                // 除去减按征收、差额征收
                if (!"1".equals(value) && !"2".equals(value)) {
                    taxationStyleMap.put(comboItem.getName().getLocaleValue(), value);
                }
            } else {
                // 只展示减按征收、差额征收
                if ("1".equals(value) || "2".equals(value)) {
                    taxationStyleMap.put(comboItem.getName().getLocaleValue(), value);
                }
            }
        }
        // A current value that is not offered, including null (read as "null"), is reset to "0"
        // before the new options are bound.
        String taxationStyle = String.valueOf(plugin.getView().getModel().getValue("taxedtype"));
        if (!taxationStyleMap.values().contains(taxationStyle)) {
            plugin.getView().getModel().setValue("taxedtype", "0");
        }
        ViewUtil.setDropDownViewData(plugin, "taxedtype", taxationStyleMap);
    }


    /**
     * 切换业务类型到蓝票
     */
    public static void selectBlueInvoice(String invoiceType, AbstractFormPlugin formPlugin, IFormView view) {
        // Resets the form to a positive (blue) invoice: issue type "0", tax-inclusive "1",
        // ordinary taxation "0", special type "00", and the given invoice type.
        view.getModel().setValue("issuetype", "0");
        view.getModel().setValue("hsbz", "1");
        view.getModel().setValue("taxedtype", "0");
        view.getModel().setValue("invoicetype", invoiceType);
        view.getModel().setValue("specialtype", "00");
        Map<String, String> hsbzSelectMap = new HashMap<>();
        // The drop-down maps use fixed labels as keys and codes as values. Here the taxed type
        // offers only ordinary ("0") and difference ("2").
        hsbzSelectMap.put("含税", "1");
        hsbzSelectMap.put("不含税", "0");
        ViewUtil.setDropDownViewData(formPlugin, "hsbz", hsbzSelectMap);
        Map<String, String> issueTypeSelectMap = new HashMap<>();
        issueTypeSelectMap.put("正数发票", "0");
        issueTypeSelectMap.put("负数发票", "1");
        ViewUtil.setDropDownViewData(formPlugin, "issuetype", issueTypeSelectMap);
        Map<String, String> taxedTypeSelectMap = new HashMap<>();
        taxedTypeSelectMap.put("普通征税", "0");
        taxedTypeSelectMap.put("差额征税", "2");
        ViewUtil.setDropDownViewData(formPlugin, "taxedtype", taxedTypeSelectMap);
        // Buyer and seller address/bank fields are all re-enabled, undoing any locking a
        // red-invoice flow applied.
        view.setEnable(true, "buyername");
        view.setEnable(true, "buyertaxno");
        view.setEnable(true, "buyeraddr");
        view.setEnable(true, "buyerbank");
        // 默认启用销方信息
        view.setEnable(true, "saleraddr");
        view.setEnable(true, "salerbank");
        //默认不展示红字（清单）信息列表、红字原因信息
        CreateInvoiceRedControl.updateRedInvoiceView(false, view);
        //清除界面原始发票选择发票代码和号码和单据集合
        formPlugin.getPageCache().put("originInvoice", "");
        //清除界面发票明细
        formPlugin.getPageCache().put("invoice_items", "");
        // The cached hsbz "1" matches the tax-inclusive value set on the model above.
        formPlugin.getPageCache().put("hsbz", "1");
        // Sends blue issue type, tax-inclusive and qdhp "0" to the custom item control. The
        // "loadItems" cache is not cleared here, so any cached items are sent with it.
        CreateInvoiceBaseControl.updateItemsToCustomView(String.valueOf(IssueTypeEnum.blue.getValue()), "1", "0", formPlugin);
        //清除变更记录缓存
        formPlugin.getPageCache().put("has_change_zsfs", "");
        // Clearing these change-tracking keys makes later changes to taxation, issue type and
        // invoice type count as fresh.
        formPlugin.getPageCache().put("has_change_issue_type", "");
        formPlugin.getPageCache().put("has_change_invoice_type", "");

        //重置票种下拉默认值
        ComboEditUtil.setComboEditDefault(formPlugin, "invoicetype");
    }


    /**
     * 更新发票种类界面显示
     */
    public static void updateInvoiceTypeView(Boolean flag, String invoiceType, IFormView view) {
        // The flag decides all three tip controls, and then the all-electric special type
        // overrides them to show only the tax-number tip.
        view.setVisible(flag, "tipnsrsbh");
        view.setVisible(flag, "tipdzdh");
        view.setVisible(flag, "tipyhzh");
        Label label = view.getControl("labeinvoicetype");
        // The label text comes from InvoiceType's description for the given code.
        label.setText(InvoiceType.getInvoiceDescription(invoiceType));
        if (InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType)) {
            view.setVisible(true, "tipnsrsbh");
            view.setVisible(false, "tipdzdh");
            view.setVisible(false, "tipyhzh");
        }
    }

    /**
     * 更新自定义清单
     *
     * @param issueType  发票类别
     * @param hsbz       含税不含税
     * @param qdhp       清单和票
     * @param formPlugin 页面
     */
    public static void updateItemsToCustomView(String issueType, String hsbz, String qdhp, AbstractFormPlugin formPlugin) {
        // Builds the "setkplx" payload for customcontrolap with issue type, tax-inclusive flag,
        // qdhp and an item list.
        HashMap<String, Object> showDataMap = new HashMap<>(8);
        showDataMap.put("eventkey", "setkplx");
        showDataMap.put("kplx", issueType);
        showDataMap.put("hsbz", hsbz);
        showDataMap.put("qdhp", qdhp);
        // Uses the cached "loadItems" JSON when present. When it is empty, one blank item row with
        // rate 0.13 is sent, so the control always receives at least one row.
        String invoiceItems = formPlugin.getPageCache().get("loadItems");
        if (StringUtils.isEmpty(invoiceItems)) {
            invoiceItems = "[{index:'',xmlx: '0',xmmc: '',ggxh: '',xmdw: '',xmsl: '',xmdj: '',xmdjhs: '',xmje: '',xmjehs: '',sl: '0.13',slText: '0.13',se: '',spbm:'',spmc:'',kce:''}]";
        }
        // The default string uses single quotes and unquoted keys, which fastjson's default
        // lenient parsing accepts.
        showDataMap.put("items", JSONArray.parseArray(invoiceItems));
        ViewUtil.bindDataToHtml(formPlugin, showDataMap, "customcontrolap");
    }


    /**
     * 禁用或者启用购方信息
     *
     * @param flag
     * @param formPlugin
     */
    public static void disableOrEnableBuyer(Boolean flag, AbstractFormPlugin formPlugin) {
        // The same flag applies to buyer name, tax number, address and bank.
        formPlugin.getView().setEnable(flag, "buyername");
        formPlugin.getView().setEnable(flag, "buyertaxno");
        formPlugin.getView().setEnable(flag, "buyeraddr");
        formPlugin.getView().setEnable(flag, "buyerbank");
    }

    /**
     * 启用或者禁止销方信息
     *
     * @param flag   是否禁用销售方信息
     * @param view   pageView
     */
    public static void disableOrEnableSaler(Boolean flag, IFormView view) {
        // Only the seller address and bank are toggled; seller name and tax number are left as
        // they are.
        view.setEnable(flag, "saleraddr");
        view.setEnable(flag, "salerbank");
    }

    /**
     * 根据组织，拿取销售方信息，并处理异常
     */
    public static SaleInfo getSaleInfoByOrg(Long orgId, IFormView view) {
        // Returns null when the lookup throws. It then shows the exception message and swaps the
        // buyer-name controls, so callers must handle a null result.
        SaleInfo saleInfoByOrg = null;
        try {
            saleInfoByOrg = TaxUtils.getSaleInfoByOrg(orgId);
            return saleInfoByOrg;
        } catch (Exception exception) {
            view.showErrorNotification(exception.getMessage());
            view.setVisible(false, "custombuyername");
            view.setVisible(true, "flexbuyername");
        }
        return saleInfoByOrg;
    }


    /**
     * 单张开具票种缓存key，按当前用户区分
     */
    public static String getSingleIssueCacheInvoiceTypeKey() {
        // The key is the FROM_SINGLE prefix followed by the current user's id.
        return FROM_SINGLE + RequestContext.get().getUserId();
    }

    /**
     * 启用 inventorymark 字段
     *
     * @param plugin
     */
    public static void enableInventoryMark(AbstractFormPlugin plugin) {
        // Only enables the field; its value is not changed.
        plugin.getView().setEnable(Boolean.TRUE, "inventorymark");
    }

    /**
     * 清空不动产明细
     *
     * @param model
     */
    public static void clearData(IDataModel model) {
        // Sets the twelve estate and construction header fields to null. The estatesales and
        // cobuyers entry rows are cleared only by the E05 branch of the flush.
        model.setValue("simpleaddress", null);
        model.setValue("detailaddress", null);
        model.setValue("crosscitysign", null);
        model.setValue("areaunit", null);
        model.setValue("startleasedate", null);
        model.setValue("endleasedate", null);
        model.setValue("buildingname", null);
        model.setValue("landtaxno", null);
        model.setValue("estateid", null);
        model.setValue("approvedprice", null);
        model.setValue("actualturnover", null);
        model.setValue("estatecode", null);
    }

    /**
     * 不动产
     *
     * @param plugin
     */
    public static void estateSpecialType(AbstractFormPlugin plugin) {
        // Shows the lease layout: rental time range and estate id are visible, and the building
        // name, land tax number and cross-city verification labels are hidden.
        Label control = plugin.getView().getControl("labelap6221");
        plugin.getView().setVisible(true, new String[]{"landinfo", "simpleaddresslable", "detailaddresslable", "crosscitysignlable", "estateidlable", "areaunitlable", "renttimerange", "labelap12111211112", "labelap12111211115"});
        plugin.getView().setVisible(false, new String[]{"buildingnamelable", "landtaxnolable", "areaunitlable11", "areaunitlable1", "areaunitlable1", "areaunitlable11", "flexpanelap28", "crosscitytaxverifynlable"});
        // Three labels are retitled for the lease case through localized strings.
        control.setText(ResManager.loadKDString("不动产经营租赁", "CreateInvoiceBaseControl_6", "imc-sim-service", new Object[0]));
        Label control2 = plugin.getView().getControl("labelap1311213121");
        control2.setText(ResManager.loadKDString("不动产地址：", "CreateInvoiceBaseControl_7", "imc-sim-service", new Object[0]));
        Label control3 = plugin.getView().getControl("labelap131121311111");
        control3.setText(ResManager.loadKDString("不动产详细地址：", "CreateInvoiceBaseControl_8", "imc-sim-service", new Object[0]));
    }

    /**
     * Hides all three land-info panels and clears the estate fields, so no estate data stays with
     * a traveller special type.
     */
    public static void dealTravelerTypeMethod(AbstractFormPlugin plugin) {
        plugin.getView().setVisible(false, new String[]{"landinfo", "landinfo11", "landinfo1"});
        clearData(plugin.getView().getModel());
    }

    /**
     * Does the same hiding and clearing as the traveller handler, for the vessel and vehicle
     * special type.
     */
    public static void dealVesselVehicheMethod(AbstractFormPlugin plugin) {
        plugin.getView().setVisible(false, new String[]{"landinfo", "landinfo11", "landinfo1"});
        clearData(plugin.getView().getModel());
    }


    /**
     * 不动产销售
     *
     * @param plugin
     */
    public static void estateSale(AbstractFormPlugin plugin) {
        // Sale layout: it retitles two labels and shows the co-buyer flag, land tax number and
        // area fields while hiding the building name and rental time range.
        Label control = plugin.getView().getControl("labelap6221");
        control.setText(ResManager.loadKDString("不动产销售", "CreateInvoiceBaseControl_9", "imc-sim-service", new Object[0]));
        Label control2 = plugin.getView().getControl("labelap1311213121");
        control2.setText(ResManager.loadKDString("不动产地址：", "CreateInvoiceBaseControl_7", "imc-sim-service", new Object[0]));
        // The visible list includes the "landinfo1" panel rather than "landinfo".
        plugin.getView().setVisible(true, new String[]{"landinfo1", "cobuyerflag", "areaunitlable11", "flexpanelap28", "simpleaddresslable", "detailaddresslable", "crosscitysignlable", "landtaxnolable", "areaunitlable11", "areaunitlable1", "estateidlable", "areaunitlable", "labelap12111211112"});
        plugin.getView().setVisible(false, new String[]{"buildingnamelable", "renttimerange", "labelap12111211115"});
    }


    /**
     * 建筑服务视图
     *
     * @param plugin
     */
    public static void buildSpecialTypeView(AbstractFormPlugin plugin) {
        // Construction-service layout: it retitles three labels and shows building name, land tax
        // number and cross-city verification, while hiding area, rent time and estate id.
        Label control = plugin.getView().getControl("labelap6221");
        control.setText(ResManager.loadKDString("建筑服务", "CreateInvoiceBaseControl_10", "imc-sim-service", new Object[0]));
        Label control2 = plugin.getView().getControl("labelap1311213121");
        control2.setText(ResManager.loadKDString("建筑服务发生地：", "CreateInvoiceBaseControl_11", "imc-sim-service", new Object[0]));
        Label control3 = plugin.getView().getControl("labelap131121311111");
        control3.setText(ResManager.loadKDString("发生地详细地址：", "CreateInvoiceBaseControl_12", "imc-sim-service", new Object[0]));
        plugin.getView().setVisible(true, new String[]{"landinfo", "simpleaddresslable", "detailaddresslable", "buildingnamelable", "landtaxnolable", "crosscitysignlable", "crosscitytaxverifynlable"});
        plugin.getView().setVisible(false, new String[]{"areaunitlable", "renttimerange", "estateidlable", "areaunitlable11", "areaunitlable1", "areaunitlable1", "areaunitlable11", "flexpanelap28", "labelap12111211112"});
    }


    /**
     * 从意图规则解析结果拿取缓存信息
     *
     * @param ars    意图规则
     * @param plugin 当前发票界面
     */
    public static void putItemsCacheFromArs(String ars, AbstractFormPlugin plugin) {
        // Parses the rule result once and copies each array it contains into its own page-cache
        // key; absent arrays leave their key untouched.
        JSONObject json = JSONObject.parseObject(ars);
        //解析商品明细
        JSONArray items = json.getJSONArray("items");
        if (null != items) {
            // Product items are stored under "issueItemData".
            plugin.getPageCache().put("issueItemData", items.toJSONString());
        }
        JSONArray freights = json.getJSONArray("freights");
        //解析抵扣凭证
        JSONArray deducItems = json.getJSONArray("deducItems");
        // A one-based row number used in error messages. It advances for every row, including rows
        // without a usable invoice number, so messages match the row position.
        int index = 1;

        if (null != deducItems) {
            //源票金额校验
            for (Object deducItem : deducItems) {
                JSONObject row = (JSONObject) deducItem;
                String deductioninvoicecode = row.getString("deductioninvoicecode");
                String deductioninvoiceno = row.getString("deductioninvoiceno");
                String etaxinvoiceno = row.getString("etaxinvoiceno");
                QFilter invoiceFilter = null;

                // Code plus number is preferred. Otherwise the electronic tax invoice number is
                // used, paired with whatever code the row has, which may be blank.
                if (StringUtils.isNotBlank(deductioninvoicecode) && StringUtils.isNotBlank(deductioninvoiceno)) {
                    invoiceFilter = InvoiceUtils.getInvoiceFilter(deductioninvoicecode, deductioninvoiceno);
                } else if (StringUtils.isNotBlank(etaxinvoiceno)) {
                    invoiceFilter = InvoiceUtils.getInvoiceFilter(deductioninvoicecode, etaxinvoiceno);
                }
                if (null != invoiceFilter) {
                    // This may throw and stop the whole parse, in which case the deduction items
                    // and the later arrays are not cached.
                    setOriInvoiceAmount(row, invoiceFilter, index);
                }
                index++;
            }
            // Rows were updated in place with "orievidenceamount", so the cached JSON carries the
            // system amounts.
            plugin.getPageCache().put("issueDeducItem", deducItems.toJSONString());

        }
        if (null != freights) {
            plugin.getPageCache().put("freightItem", freights.toJSONString());
        }
        JSONArray travelerList = json.getJSONArray("travels");
        if (null != travelerList) {
            plugin.getPageCache().put("travelerItem", travelerList.toJSONString());
        }
        JSONArray vesselVehicheList = json.getJSONArray("vehichevesselships");
        if (null != vesselVehicheList) {
            plugin.getPageCache().put("vesselShipItem", vesselVehicheList.toJSONString());
        }

    }

    private static void setOriInvoiceAmount(JSONObject row, QFilter invoiceFilter, int index) {
        // Loads matching sim_vatinvoice records with only the amount, total and issue-time fields
        // and uses the first match. When nothing matches, the row is left unchanged.
        DynamicObject[] dobj = BusinessDataServiceHelper.load("sim_vatinvoice", String.join(",", "invoiceamount", "totalamount", "issuetime"), invoiceFilter.toArray());
        if (dobj.length > 0) {
            row.put("orievidenceamount", dobj[0].getBigDecimal("invoiceamount"));
            BigDecimal evidenceamount = row.getBigDecimal("evidenceamount");
            BigDecimal totalamount = dobj[0].getBigDecimal("totalamount");
            // The check runs only when the row gives an evidence amount. compareTo ignores scale,
            // so 100.0 and 100.00 count as equal.
            if (null != evidenceamount && evidenceamount.compareTo(totalamount) != 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行凭证合计金额不等于系统内发票的合计金额请检查", "CreateInvoiceBaseControl_13", "imc-sim-service", new Object[0]), index));
            }
            String invoicedate = row.getString("invoicedate");
            if (StringUtils.isNotBlank(invoicedate)) {
                Date issuetime = dobj[0].getDate("issuetime");
                String issueTimeStr = DateUtils.format(issuetime, "yyyy-MM-dd");
                // Compares by containment, so an invoice date with a time part after the
                // yyyy-MM-dd date still passes.
                if (!invoicedate.contains(issueTimeStr)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("第%s行开具日期不等于系统内发票的开具日期请检查，格式：yyyy-MM-dd", "CreateInvoiceBaseControl_14", "imc-sim-service", new Object[0]), index));
                }
            }
        }
    }

    /**
     * 从意图规则拿取商品明细解析数据
     *
     * @param allArs 意图规则
     * @return 商品明细JSON，没有时返回空串
     */
    public static String getItemsArs(String allArs) {
        // Returns the "items" array as JSON text, or an empty string when the key is absent.
        JSONObject json = JSONObject.parseObject(allArs);
        JSONArray items = json.getJSONArray("items");
        if (null != items) {
            return items.toJSONString();
        }
        return "";
    }

}
