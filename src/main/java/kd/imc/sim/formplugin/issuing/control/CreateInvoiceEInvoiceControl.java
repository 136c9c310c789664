/*
 * Switches a VAT invoice form between a device-based layout and an all-electronic (digital)
 * invoice layout. The form counts as electronic when its invoice type is an all-e type or when its
 * iselepaper value is recognised as e-paper. updateViewByEInvoice shows or hides the device,
 * account and operator panels, clears fields that belong to the other mode, and in electronic mode
 * rebuilds the special-type dropdown. initAllEInvoice calls it first and then overrides some
 * visibility for edit or import, runs the matching special-type view builder, and locks fields
 * once an invoice batch id is known. Electronic mode also sets the page-cache flags oil_enterprise
 * and tobacco_enterprise to "1".
 */
package kd.imc.sim.formplugin.issuing.control;

import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.formplugin.bill.originalbill.util.SelectDeviceUtil;

public class CreateInvoiceEInvoiceControl {


    public final static String MORE = "more";
    public final static String FLEX_OPERATOR = "flexoperator";
    public final static String OPERATOR_NAME = "operatorname";
    public final static String OPERATOR_NO = "operatorno";
    public final static String OPERATOR_TAXNO = "operatortaxno";
    public final static String OPERATOR_CARD_TYPE = "operatorcardtype";
    public final static String OPERATOR_REGION = "operatorregion";


    /**
     * Reads invoicetype, iselepaper and salertaxno from the model, so these should be set before
     * the call. The non-electronic branch clears the operator and account and hands special-type
     * setup to CreateInvoiceBaseControl; the electronic branch clears the device numbers jqbh and
     * terminalno and loads the seller's accounts.
     */
    public static void updateViewByEInvoice(AbstractFormPlugin formPlugin) {
        String invoiceType = (String) formPlugin.getView().getModel().getValue("invoicetype");
        String isElePaper = (String) formPlugin.getView().getModel().getValue("iselepaper");
        boolean isEInvoice = InvoiceUtils.isAllEInvoice(invoiceType);
        if (AllEleAuthHelper.isElePaper(isElePaper)) {
            // The e-paper flag overrides the invoice type: a non-all-e type with iselepaper marked
            // as e-paper still takes the electronic branch.
            isEInvoice = true;
        }
        formPlugin.getView().setVisible(!isEInvoice, "flexdev");
        formPlugin.getView().setVisible(isEInvoice, MORE);
        // Read before branching because both branches need the seller tax number.
        String saleTaxNo = (String) formPlugin.getView().getModel().getValue("salertaxno");
        if (!isEInvoice) {
            formPlugin.getView().setVisible(Boolean.valueOf(false), FLEX_OPERATOR, "flexaccount");
            CreateInvoiceEInvoiceControl.setOperatorValue(formPlugin, null);
            CreateInvoiceBaseControl.initSpecialTypeView(formPlugin, saleTaxNo, invoiceType);
            formPlugin.getView().getModel().setValue("account", null);
        } else {
            formPlugin.getView().getModel().setValue("jqbh", null);
            formPlugin.getView().getModel().setValue("terminalno", null);
            formPlugin.getView().setVisible(Boolean.valueOf(true), "flexaccount");
            // 全电，需要设置账户布局
            SelectDeviceUtil.setAccount(formPlugin, saleTaxNo);
            // Keys are localized display labels loaded through ResManager and values are the codes
            // stored in specialtype, e.g. the construction-services label maps to "E03".
            HashMap<String, String> selectMap = new HashMap<>();
            selectMap.put(ResManager.loadKDString("建筑服务", "CreateInvoiceEInvoiceControl_0", "imc-sim-service"),
                    "E03");
            selectMap.put(ResManager.loadKDString("不动产经营租赁",
                            "CreateInvoiceEInvoiceControl_1", "imc-sim-service"),
                    "E06");
            selectMap.put(ResManager.loadKDString("非特殊行业票种",
                            "CreateInvoiceEInvoiceControl_2", "imc-sim-service"),
                    "00");
            selectMap.put(ResManager.loadKDString("不动产销售",
                            "CreateInvoiceEInvoiceControl_3", "imc-sim-service"),
                    "E05");
            selectMap.put(ResManager.loadKDString("货物运输",
                            "CreateInvoiceEInvoiceControl_4", "imc-sim-service"),
                    "E04");
            selectMap.put(ResManager.loadKDString("自产农产品销售",
                    "CreateInvoiceEInvoiceControl_9", "imc-sim-service"), "E12");
            selectMap.put(ResManager.loadKDString("旅客运输",
                    "CreateInvoiceEInvoiceControl_10", "imc-sim-service"), "E09");

            // The E07 entry is added only for the all-e normal type, so other electronic types
            // never offer it.
            if (InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
                // 代收车船税-特殊业务控制，只有数电普票支持
                selectMap.put(ResManager.loadKDString("代收车船税",
                        "CreateInvoiceEInvoiceControl_11", "imc-sim-service"), "E07");
            }

            // 机动车 E14
            selectMap.put(ResManager.loadKDString("机动车",
                    "CreateInvoiceEInvoiceControl_8", "imc-sim-service"), "E14");
            // 成品油 E01
            selectMap.put(ResManager.loadKDString("成品油", "CreateInvoiceEInvoiceControl_5", "imc-sim-service"), "E01");
            // 缓存成品油属性
            formPlugin.getPageCache().put("oil_enterprise", "1");
            // 卷烟 E18
            selectMap.put(ResManager.loadKDString("卷烟", "CreateInvoiceEInvoiceControl_6", "imc-sim-service"), "E18");
            // 缓存卷烟属性
            formPlugin.getPageCache().put("tobacco_enterprise", "1");

            selectMap.put(ResManager.loadKDString("收购类", "CreateInvoiceEInvoiceControl_7", "imc-sim-service"), "02");
            // Replaces the specialtype dropdown options. The oil and tobacco page-cache flags
            // above are set to "1" on every pass through this branch, with no check of the
            // organisation.
            ViewUtil.setDropDownViewData(formPlugin, "specialtype", selectMap);
        }
        // 对货物或应税行为标记可见性
        formPlugin.getView().setVisible(!isEInvoice, "inventorymark");

        // 数电普票且为收购类时可见cardtype
        if (InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)
                && "02".equals(formPlugin.getView().getModel().getValue("specialtype"))) {
            // cardtype appears only for the all-e normal type when specialtype is "02"; the value
            // is read after the dropdown rebuild, so it is whatever the model already holds.
            formPlugin.getView().setVisible(Boolean.valueOf(true), "cardtype");
        } else {
            formPlugin.getView().setVisible(Boolean.valueOf(false), "cardtype");
        }
    }


    /**
     * 数电主页面自定义控件赋值
     */
    public static void warpAllEData(AbstractFormPlugin formPlugin, DynamicObject invoiceBatch) {
        // The operator is copied and the name field locked only when the batch has an operator.
        // The address and lease dates below are copied unconditionally, so null values in the
        // batch clear the form fields.
        if (invoiceBatch.getDynamicObject("operator") != null) {
            DynamicObject operator = invoiceBatch.getDynamicObject("operator");
            setOperatorValue(formPlugin, operator);
            formPlugin.getView().setEnable(false, OPERATOR_NAME);
        }
        formPlugin.getView().getModel().setValue("simpleaddress", invoiceBatch.get("simpleaddress"));
        formPlugin.getView().getModel().setValue("startleasedate", invoiceBatch.get("startleasedate"));
        formPlugin.getView().getModel().setValue("endleasedate", invoiceBatch.get("endleasedate"));
    }

    /**
     * 给经办人自定义控件赋值
     */
    public static void setOperatorValue(AbstractFormPlugin formPlugin, Object operator) {
        // Passing null clears the operator name, as the non-electronic branch of
        // updateViewByEInvoice does.
        formPlugin.getView().getModel().setValue(OPERATOR_NAME, operator);
    }


    /**
     * 初始化数电控件
     *
     * @param newInitView       true 为新增  false为编辑与引入
     * @param invoiceBatchFid   发票批次id
     */
    public static void initAllEInvoice(AbstractFormPlugin formPlugin, boolean newInitView, Object copyIssueId, Object invoiceBatchFid) {
        // Runs first so the visibility set below overrides it; for example, MORE, which it shows
        // in electronic mode, is hidden again when editing or importing an all-e invoice.
        CreateInvoiceEInvoiceControl.updateViewByEInvoice(formPlugin);
        // For a new invoice the operator panel stays hidden; only edit or import of an all-e type
        // shows it again.
        formPlugin.getView().setVisible(Boolean.valueOf(false), FLEX_OPERATOR);


        if (!newInitView) {
            if (InvoiceUtils.isAllEInvoice((String) formPlugin.getView().getModel().getValue("invoicetype"))) {
                // 数电机数发票 只显示名称组件
                formPlugin.getView().setVisible(Boolean.valueOf(false), MORE, "specialtype");
                formPlugin.getView().setVisible(Boolean.valueOf(true), FLEX_OPERATOR);
            }
        }
        // Land info starts hidden; showLandInfo can show it again for E03 or E06.
        formPlugin.getView().setVisible(Boolean.valueOf(false), "landinfo");
        String specialType = (String) formPlugin.getView().getModel().getValue("specialtype");
        // Codes are compared case-insensitively. Any other value, such as "E04", "00" or null,
        // gets no extra view.
        if ("E03".equalsIgnoreCase(specialType)) {
            CreateInvoicePropertyChangeControl.buildSpecialTypeView(formPlugin);
        } else if ("E06".equalsIgnoreCase(specialType)) {
            CreateInvoicePropertyChangeControl.estateSpecialType(formPlugin);
        } else if ("E09".equalsIgnoreCase(specialType)) {
            CreateInvoicePropertyChangeControl.dealTravelerTypeMethod(formPlugin);
        } else if ("E05".equalsIgnoreCase(specialType)) {
            CreateInvoicePropertyChangeControl.estateSale(formPlugin);
        } else if ("E07".equalsIgnoreCase(specialType)) {
            CreateInvoicePropertyChangeControl.dealVesselVehicheMethod(formPlugin);
        }
        // The batch id doubles as the flag for setInventoryMarkView: a non-null id shows
        // specialtype but disables it.
        setInventoryMarkView(formPlugin, invoiceBatchFid);
        // Once a batch exists, both taxedtype and specialtype are locked.
        if (invoiceBatchFid != null) {
            formPlugin.getView().setEnable(Boolean.FALSE, "taxedtype");
        }
        if (null != invoiceBatchFid) {
            formPlugin.getView().setEnable(Boolean.FALSE, "specialtype");
        }
        // reductiontaxtype is only ever enabled here, when taxedtype holds the all-e reduced-tax
        // value; it is never disabled.
        if (TaxedTypeEnum.all_e_reduced_tax.getValue().equals(formPlugin.getView().getModel().getValue("taxedtype"))) {
            formPlugin.getView().setEnable(Boolean.TRUE, "reductiontaxtype");
        }
    }

    /**
     * 建筑服务或不动产经营租赁时显示土地信息
     */
    public static void showLandInfo(AbstractFormPlugin formPlugin) {
        String specialType = (String) formPlugin.getView().getModel().getValue("specialtype");
        // Case-insensitive, so "e06" also shows land info.
        boolean showLandInfo = "E03".equalsIgnoreCase(specialType) || "E06".equalsIgnoreCase(specialType);
        formPlugin.getView().setVisible(showLandInfo, "landinfo");
    }

    /**
     * 设置数电发票对货物或应税行为标记的可见性
     */
    public static void setInventoryMarkView(AbstractFormPlugin formPlugin, Object customParam) {
        // Non-all-e invoice types are left unchanged, so inventorymark visibility for them stays
        // with the caller.
        if (InvoiceUtils.isAllEInvoice((String) formPlugin.getView().getModel().getValue("invoicetype"))) {
            formPlugin.getView().setVisible(Boolean.FALSE, "inventorymark");
            if (null != customParam) {
                formPlugin.getView().setVisible(Boolean.TRUE, "specialtype");
                formPlugin.getView().setEnable(Boolean.FALSE, "specialtype");
            }
        }
    }

}
